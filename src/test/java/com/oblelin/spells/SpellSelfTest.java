/*
 * Covers four self-centred spells with the caster, dummy and near helpers from SpellBeamTest. Each
 * test casts at level 1, steps ticks while MagicData reports casting, finds the spell's entity
 * around the caster and then probes it. Shot is a minimal projectile with gravity off whose landed
 * flag is set only by a hit, so a shot that is gone with landed still false was removed by the
 * spell rather than by striking something.
 */
package com.oblelin.spells;

import static com.oblelin.spells.SpellBeamTest.caster;
import static com.oblelin.spells.SpellBeamTest.dummy;
import static com.oblelin.spells.SpellBeamTest.near;
import static org.junit.jupiter.api.Assertions.*;

import com.oblelin.Host;
import com.oblelin.entity.FiendEntity;
import com.oblelin.entity.HollowMaskEntity;
import com.oblelin.entity.InfinityEntity;
import com.oblelin.entity.RasenganEntity;
import com.oblelin.entity.RasenganLogic;
import com.oblelin.entity.WorldCutEntity;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Jobs 15, 16, 18, 19: Infinity, Hollow Mask, Rasengan, World Cutting Slash. */
class SpellSelfTest {
    /** A plain arrow-like shot, as another mod or a skeleton would fire at the caster. */
    static final class Shot extends Projectile {
        static final EntityType<Shot> TYPE = EntityType.Builder.<Shot>of(Shot::new, MobCategory.MISC).sized(0.25f, 0.25f).build("t2_shot");
        boolean landed;

        Shot(EntityType<? extends Shot> type, Level level) { super(type, level); }

        static Shot fire(double x, double y, double z, Vec3 motion) {
            Shot shot = new Shot(TYPE, Host.level());
            shot.moveTo(x, y, z, 0, 0);
            shot.setDeltaMovement(motion);
            shot.setNoGravity(true);
            Host.level().addFreshEntity(shot);
            return shot;
        }

        /**
         * Discarding on the hit leaves the landed flag as the only trace that a hit happened.
         */
        @Override protected void onHit(HitResult hit) { landed = true; discard(); }
        @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    }

    @Test
    void infinityStopsBlowsAndShotsDrainsManaAndBreaksAtTheFloor() {
        ServerPlayer p = caster("t2inf", 3800, 0);
        FiendEntity biter = dummy(3806.5, 0.5);
        assertTrue(Host.cast(p, "infinity", 1));
        while (MagicData.getPlayerMagicData(p).isCasting()) Host.tick(1);
        InfinityEntity field = near(InfinityEntity.class, p, 3).get(0);
        assertFalse(field.isCharging());
        float hp = p.getHealth(), mana = MagicData.getPlayerMagicData(p).getMana();
        // doHurtTarget is called directly, so the blow is attempted from 6 blocks away without the
        // Fiend, whose AI is off, having to walk in.
        biter.doHurtTarget(p);
        assertEquals(hp, p.getHealth());
        assertTrue(MagicData.getPlayerMagicData(p).getMana() < mana, "a stopped blow drains mana");
        // Aimed from 8.5 blocks ahead on +z back toward the caster at 0.8 per tick; 30 ticks at
        // that speed would cover 24 blocks, well past the caster.
        Shot shot = Shot.fire(3800.5, 65, 8.5, new Vec3(0, 0, -0.8));
        Host.tick(30);
        assertFalse(shot.landed);
        assertEquals(hp, p.getHealth());
        // The walker starts 2 blocks off on +x and is pushed 0.2 per tick toward the caster for 25
        // ticks, 5 blocks in all, so it would cross the caster's box unless the field presses it
        // back.
        FiendEntity walker = dummy(3802.5, 0.5);
        for (int i = 0; i < 25; i++) {
            walker.setDeltaMovement(-0.2, 0, 0);
            Host.tick(1);
        }
        // The boxes must stay more than 0.2 apart, since the caster's box is grown by 0.2 before
        // the intersect test.
        assertFalse(walker.getBoundingBox().intersects(p.getBoundingBox().inflate(0.2)), "pressed away");
        // With mana at zero the walker keeps pressing for up to 25 ticks, and the loop ends early
        // once the field is removed.
        MagicData.getPlayerMagicData(p).setMana(0);
        for (int i = 0; i < 25 && !field.isRemoved(); i++) {
            walker.setDeltaMovement(-0.2, 0, 0);
            Host.tick(1);
        }
        assertTrue(field.isRemoved(), "breaks at the mana floor");
        Host.logout(p);
    }

    @Test
    void hollowMaskBuffsAttackUntilItShatters() {
        ServerPlayer p = caster("t2mask", 2000, 300);
        // Read before the cast, so the final check compares against the unbuffed value.
        double base = p.getAttributeValue(Attributes.ATTACK_DAMAGE);
        assertTrue(Host.cast(p, "hollow_mask", 1));
        while (MagicData.getPlayerMagicData(p).isCasting()) Host.tick(1);
        HollowMaskEntity mask = near(HollowMaskEntity.class, p, 3).get(0);
        assertTrue(p.getAttributeValue(Attributes.ATTACK_DAMAGE) > base);
        while (Host.level().getGameTime() < mask.getShatterAt()) Host.tick(1);
        Host.tick(1);
        assertEquals(base, p.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-6);
        // The entity outlives the buff: its removal is checked only after 60 further ticks.
        Host.tick(60);
        assertTrue(mask.isRemoved());
        Host.logout(p);
    }

    @Test
    void rasenganHeldTouchesGrindsThrowsAndBlastsBystanders() {
        ServerPlayer p = caster("t2rasen", 2200, 300);
        assertTrue(Host.cast(p, "rasengan", 1));
        while (MagicData.getPlayerMagicData(p).isCasting()) Host.tick(1);
        RasenganEntity ball = near(RasenganEntity.class, p, 3).get(0);
        assertEquals(RasenganLogic.PHASE_HELD, ball.getPhase());
        // Both Fiends are spawned only after six ticks of holding; the target at z 302.2 stands
        // just ahead of the caster and the bystander 2 blocks toward -x.
        Host.tick(6);
        FiendEntity target = dummy(2200.5, 302.2), bystander = dummy(2198.5, 302.5);
        Host.tick(1);
        assertEquals(RasenganLogic.PHASE_GRINDING, ball.getPhase());
        // One tick after contact the target has lost exactly one getDamage, within 0.01, and the
        // bystander must be hurt and moving toward -x, away from the contact.
        assertEquals(ball.getDamage(), 1000 - target.getHealth(), 0.01);
        assertTrue(bystander.getHealth() < 1000 && bystander.getDeltaMovement().x < 0);
        while (ball.getPhase() == RasenganLogic.PHASE_GRINDING) Host.tick(1);
        assertTrue(target.getDeltaMovement().y > 0 && target.getDeltaMovement().z > 0.2, "thrown");
        Host.logout(p);
    }

    @Test
    void worldCuttingSlashCutsEveryTargetOnceAndDestroysShots() {
        ServerPlayer p = caster("t2cut", 2400, 300);
        // Three Fiends stand 4 blocks apart along x, 12 blocks ahead at z 312.5.
        FiendEntity a = dummy(2396.5, 312.5), b = dummy(2400.5, 312.5), c = dummy(2404.5, 312.5);
        assertTrue(Host.cast(p, "world_cutting_slash", 1));
        Host.tick(3);
        // The cut entity is looked up after three ticks, while the cast may still be running; the
        // loop below waits the cast out.
        WorldCutEntity cut = near(WorldCutEntity.class, p, 4).get(0);
        while (MagicData.getPlayerMagicData(p).isCasting()) Host.tick(1);
        // Fired at z 311 with almost no motion, 0.01 per tick along x, so over the 40 ticks it
        // drifts only 0.4 blocks.
        Shot shot = Shot.fire(2400.5, 65, 311, new Vec3(0.01, 0, 0));
        Host.tick(40);
        // Exactly three entries in hitTargets means each Fiend was recorded once, with no repeats.
        assertEquals(3, cut.hitTargets().size());
        for (FiendEntity m : new FiendEntity[]{a, b, c}) assertTrue(m.getHealth() < 1000);
        assertTrue(shot.isRemoved() && !shot.landed);
        Host.logout(p);
    }
}
