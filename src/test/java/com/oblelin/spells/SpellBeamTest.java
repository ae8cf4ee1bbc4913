/*
 * Each test builds a small scene of a caster and still Fiends, casts one beam spell at level 1
 * through Host.cast, then advances the shared server level with Host.tick and checks health,
 * effects and motion. dummy, caster and near are the building blocks here, and SpellSelfTest
 * reuses them. Timing follows the spell entity's own clock: the loops compare its tickCount with
 * the tick numbers its getShape() reports, so each check lands just before or just after a chosen
 * beat. Each test works at its own coordinates and ends by logging its player out.
 */
package com.oblelin.spells;

import static org.junit.jupiter.api.Assertions.*;

import com.oblelin.Host;
import com.oblelin.entity.DisintegrationEntity;
import com.oblelin.entity.FiendEntity;
import com.oblelin.entity.GasterBlasterEntity;
import com.oblelin.entity.KamehamehaEntity;
import com.oblelin.registry.ModEntities;
import io.redspace.ironsspellbooks.IronsSpellbooksStandIn;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** Jobs 7, 11, 12, 13: the beam spells, cast by a player at a standing target. */
class SpellBeamTest {
    /** A still Fiend with 1000 health at (x, 64, z). */
    static FiendEntity dummy(double x, double z) {
        // Saving the new Fiend to a tag, setting NoAI and loading it back turns its AI off through
        // the same NBT path Minecraft reads that flag from.
        FiendEntity mob = ModEntities.BERSERK_FIEND.get().create(Host.level());
        CompoundTag tag = mob.saveWithoutId(new CompoundTag());
        tag.putBoolean("NoAI", true);
        mob.load(tag);
        // The attribute goes first because setHealth clamps to the current max health, so
        // setHealth(1000) under the default max would stop short of 1000.
        mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        mob.setHealth(1000);
        mob.moveTo(x, 64, z, 0, 0);
        Host.level().addFreshEntity(mob);
        return mob;
    }

    /** A player with 10000 mana (and as much max mana) on a wide stone floor at (x, 64, z), facing +z. */
    static ServerPlayer caster(String name, int x, int z) {
        // The floor is asked for at z + 16, ahead on +z, where the tests put their targets between
        // 6.5 and 20.5 blocks out.
        Host.floor(x, z + 16, 40);
        ServerPlayer p = Host.player(name, x, z);
        p.getAttribute(AttributeRegistry.MAX_MANA).setBaseValue(10_000);
        return p;
    }

    /**
     * Searches the block at the entity's block position grown by r on every side, so r = 4 spans 9
     * blocks per axis; callers take get(0), which throws if the spell entity is not inside that
     * box.
     */
    static <T extends Entity> List<T> near(Class<T> type, Entity at, double r) {
        return Host.level().getEntitiesOfClass(type, new AABB(at.blockPosition()).inflate(r));
    }

    @Test
    void disintegrationSlowsThenStrikesCoreHarderThanRing() {
        ServerPlayer p = caster("t2dis", 2000, 0);
        FiendEntity core = dummy(2000.5, 10.5), ring = dummy(2005, 10.5);
        assertTrue(Host.cast(p, "disintegration", 1));
        Host.tick(45);
        DisintegrationEntity beam = near(DisintegrationEntity.class, core, 4).get(0);
        Host.tick(10);
        assertTrue(core.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        while (beam.tickCount <= beam.getShape().release()) Host.tick(1);
        float coreLoss = 1000 - core.getHealth(), ringLoss = 1000 - ring.getHealth();
        // Core loss must reach the beam's full damage, and the ring must take some but less; the
        // message prints both losses if this fails.
        assertTrue(coreLoss >= beam.getDamage() && ringLoss > 0 && ringLoss < coreLoss, coreLoss + " / " + ringLoss);
        Host.logout(p);
    }

    @Test
    void kamehamehaStopsAtWallPushesRecoilsAndDetonates() {
        ServerPlayer p = caster("t2kame", 3000, 0);
        // front stands 6 blocks ahead, short of the wall built at z 12; behind stands at z 20.5,
        // past the wall, and must keep full health.
        FiendEntity front = dummy(3000.5, 6.5), behind = dummy(3000.5, 20.5);
        SpellAreaTest.wall(3000, 12, 3, 6);
        assertTrue(Host.cast(p, "kamehameha", 1));
        Host.tick(2);
        KamehamehaEntity beam = near(KamehamehaEntity.class, p, 3).get(0);
        while (beam.isCharging()) Host.tick(1);
        // The caster faces +z, so recoil shows as negative z motion once charging ends.
        assertTrue(p.getDeltaMovement().z < 0, "recoil");
        while (beam.tickCount < beam.getShape().beamEnd() - 1) Host.tick(1);
        float burst = 1000 - front.getHealth();
        assertTrue(beam.getReach() < 12, "beam ends at the wall");
        // The beam's damage scaled by the tuning's burstDamage factor is the least that front must
        // have lost.
        assertTrue(burst >= beam.getDamage() * beam.getTuning().burstDamage());
        assertEquals(1000, behind.getHealth());
        assertTrue(front.getDeltaMovement().z > 0, "pushed along the beam");
        Host.tick(2);
        assertTrue(1000 - front.getHealth() > burst, "detonation");
        Host.logout(p);
    }

    @Test
    void kamehamehaCancelledChargeLeavesNoOrb() {
        // Placed at z 300, apart from the other kamehameha scene at z 0.
        ServerPlayer p = caster("t2kamestop", 3000, 300);
        assertTrue(Host.cast(p, "kamehameha", 1));
        Host.tick(2);
        KamehamehaEntity orb = near(KamehamehaEntity.class, p, 3).get(0);
        // Only one tick passes after cancelCast before the orb must report itself removed.
        IronsSpellbooksStandIn.cancelCast(p);
        Host.tick(1);
        assertTrue(orb.isRemoved());
        Host.logout(p);
    }

    @Test
    void gasterBlasterBesideCasterFiresAndKnocksBack() {
        ServerPlayer p = caster("t2gaster", 3200, 0);
        FiendEntity mob = dummy(3200.5, 12.5);
        assertTrue(Host.cast(p, "gaster_blaster", 1));
        // No tick runs between the cast and this search, so the blaster has to exist as soon as
        // Host.cast returns.
        GasterBlasterEntity blaster = near(GasterBlasterEntity.class, p, 6).get(0);
        // More than half a block off the caster's x counts as standing beside the caster rather
        // than on it.
        assertTrue(Math.abs(blaster.getX() - p.getX()) > 0.5, "beside the caster");
        while (blaster.tickCount < blaster.getShape().hit()) Host.tick(1);
        Host.tick(1);
        assertTrue(mob.getHealth() < 1000);
        assertTrue(mob.getDeltaMovement().z > 0, "knocked away");
        Host.logout(p);
    }

    @Test
    void badTimeCallsItsChainOfBlasters() {
        ServerPlayer p = caster("t2badtime", 3400, 0);
        FiendEntity mob = dummy(3400.5, 12.5);
        assertTrue(Host.cast(p, "bad_time", 1));
        java.util.Set<GasterBlasterEntity> seen = new java.util.HashSet<>();
        // Blasters near the target are gathered every tick for 200 ticks, so the check counts
        // blasters seen over the whole chain, even if only one exists at a time.
        for (int i = 0; i < 200; i++) {
            Host.tick(1);
            seen.addAll(near(GasterBlasterEntity.class, mob, 24));
        }
        assertTrue(seen.size() > 1);
        assertTrue(mob.getHealth() < 1000);
        Host.logout(p);
    }
}
