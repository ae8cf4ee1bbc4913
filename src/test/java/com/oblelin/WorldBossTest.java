/*
 * Runs the Mahoraga fight end to end on a live test server. Each scenario lays a floor with an
 * altar, logs fighters in beside it and sends a BEGIN through Rituals.handle, then steps the
 * server with Host.tick while checking the brain state, health, phase and the stored ritual
 * record. The altar, fighter, summon and ritual helpers are shared by all the scenarios. Each
 * scenario uses its own z offset, at least 400 blocks apart, so the 60-block searches around one
 * altar never reach another. A static damage listener acts only while felledByHits is set, which
 * lets one scenario fell the boss from inside a damage event.
 */
package com.oblelin;

import static org.junit.jupiter.api.Assertions.*;

import com.oblelin.boss.Adaptation;
import com.oblelin.boss.BossData;
import com.oblelin.boss.BossMessage;
import com.oblelin.boss.MahoragaBrain;
import com.oblelin.boss.Rituals;
import com.oblelin.entity.MahoragaEntity;
import com.oblelin.registry.ModBlocks;
import com.oblelin.registry.ModEntities;
import com.oblelin.registry.ModItems;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import org.junit.jupiter.api.Test;

/** Job 38, the Mahoraga fight, from a ritual begun at an altar (the BEGIN payload's server side). */
class WorldBossTest {
    /**
     * Every arena shares this x, so the scenarios differ only in z.
     */
    static final int X = 11200;

    /** A floor with an altar on it at (X, 64, z). */
    static BlockPos altar(int z) {
        Host.floor(X, z, 64);
        BlockPos altar = new BlockPos(X, 64, z);
        // Flag 3 notifies neighbours and sends the change to clients, so the altar is placed as a
        // full block update.
        Host.level().setBlock(altar, ModBlocks.ALTAR.get().defaultBlockState(), 3);
        return altar;
    }

    /**
     * Stands the player dx blocks across from the altar and six and a half blocks toward positive
     * z, at height 64. The extra 0.5 puts them at the block's centre: with dx -5 they stand at x
     * 11195.5. The game mode decides whether the boss's blows can hurt them.
     */
    static ServerPlayer fighter(String name, BlockPos altar, int dx, GameType mode) {
        ServerPlayer player = Host.server().login(name);
        player.moveTo(altar.getX() + dx + 0.5, 64, altar.getZ() + 6.5, 0, 0);
        player.setGameMode(mode);
        return player;
    }

    /** The starter's BEGIN with one seal, handled as the server handles the payload; returns the risen boss. */
    static MahoragaEntity summon(ServerPlayer starter, BlockPos altar) {
        // One seal is passed. The 60 ticks that follow must be enough for the boss to rise before
        // the search runs.
        Rituals.handle(starter, BossMessage.begin(altar, 1));
        Host.tick(60);
        // Searches 60 blocks in every direction from the altar block. Exactly one boss must be
        // found, so both a second rise and no rise fail here.
        List<MahoragaEntity> found = Host.level().getEntitiesOfClass(MahoragaEntity.class, new AABB(altar).inflate(60), e -> true);
        assertEquals(1, found.size(), "no Mahoraga rose");
        return found.get(0);
    }

    /**
     * Looks up the stored ritual by the level's dimension id and the altar position. The scenarios
     * read null as meaning no ritual is under way.
     */
    static BossData.Ritual ritual(BlockPos altar) {
        return BossStore.of(Host.server()).ritual(new BossData.Site(Host.level().dimension().location().toString(), altar));
    }

    /**
     * Ten creative players take turns striking for 10,000 every 11 ticks, for at most 4000 ticks
     * or until the brain reaches DYING. Afterwards it checks that the boss was held at 1 health,
     * reached phase 3 and turned its wheel. After 300 more ticks the boss must be removed, with
     * one grade-one pouch dropped for each player who earned the advancement.
     */
    @Test
    void boundPlayersWearItDownThroughPhasesAndAdaptationToVictory() {
        BlockPos altar = altar(0);
        List<ServerPlayer> party = new ArrayList<>();
        // The offset i - 5 puts the ten players at dx -5 through 4, in a row one block apart.
        for (int i = 0; i < 10; i++) party.add(fighter("Sorcerer" + i, altar, i - 5, GameType.CREATIVE));
        MahoragaEntity boss = summon(party.get(0), altar);
        MahoragaBrain brain = boss.brain();
        assertTrue(brain.fighting());
        Host.tick(40);
        int highestPhase = 1, hits = 0;
        for (int t = 0; t < 4000 && brain.state() != MahoragaBrain.State.DYING; t++) {
            if (t % 11 == 0) {
                // hits % 10 picks each party member in turn, and hits / 10 counts completed
                // rounds. Even rounds use a player attack and odd rounds use indirect magic. For
                // example, hit 13 is Sorcerer3 in round 1, so it is magic.
                ServerPlayer who = party.get(hits % party.size());
                var sources = who.damageSources();
                var source = switch ((hits / party.size()) % 2) {
                    case 0 -> sources.playerAttack(who);
                    default -> sources.source(net.minecraft.world.damagesource.DamageTypes.INDIRECT_MAGIC, who, who);
                };
                boss.hurt(source, 10_000);
                hits++;
            }
            Host.tick(1);
            // Phase is sampled after every tick, so a phase the boss passes through only briefly
            // still counts toward the highest.
            highestPhase = Math.max(highestPhase, boss.phase());
        }
        assertEquals(MahoragaBrain.State.DYING, brain.state());
        assertEquals(1f, boss.getHealth(), "not held at 1 for the death animation");
        assertFalse(boss.isRemoved());
        assertEquals(3, highestPhase);
        assertTrue(boss.notches() > 0, "the wheel never turned");
        // After 300 more ticks the body must be gone and the ritual record cleared.
        Host.tick(300);
        assertTrue(boss.isRemoved());
        assertNull(ritual(altar));
        // Pouches are counted within the same 60-block reach as the summon search. The count must
        // equal the number of players holding the advancement, so each winner gets exactly one
        // pouch.
        List<ItemEntity> pouches = Host.level().getEntitiesOfClass(ItemEntity.class, new AABB(altar).inflate(60),
                e -> e.getItem().is(ModItems.POUCH_GRADE_ONE.get()));
        int winners = 0;
        for (ServerPlayer p : party) if (BossHooks.has(p, "mahoraga/grade_one")) winners++;
        assertTrue(winners > 0);
        assertEquals(winners, pouches.size());
        party.forEach(Host::logout);
    }

    /** Its blows land on a bound player (tracks give the reach); a bound player's death restores it whole. */
    @Test
    void blowsLandAndAFallenBoundPlayerRestoresIt() {
        // The victim is the starter, carries the scroll and plays in survival so its health can
        // drop. The creative helper only lands the opening blow.
        BlockPos altar = altar(400);
        ServerPlayer helper = fighter("Helper", altar, 0, GameType.CREATIVE);
        ServerPlayer victim = fighter("Victim", altar, 2, GameType.SURVIVAL);
        victim.getInventory().add(new net.minecraft.world.item.ItemStack(ModItems.TEN_SHADOWS_SCROLL.get()));
        MahoragaEntity boss = summon(victim, altar);
        Host.tick(200);
        // Wounding the boss first makes the later full restore measurable.
        boss.hurt(helper.damageSources().playerAttack(helper), 10_000);
        assertTrue(boss.getHealth() < boss.getMaxHealth());
        float before = victim.getHealth();
        boolean struck = false;
        // Waits up to 2000 ticks for the victim to die. struck records any drop below the starting
        // health along the way.
        for (int t = 0; t < 2000 && !victim.isDeadOrDying(); t++) {
            Host.tick(1);
            struck |= victim.getHealth() < before;
        }
        assertTrue(struck, "no blow landed");
        assertTrue(victim.isDeadOrDying());
        boolean restoring = false;
        // Runs until RESTORE has been seen and the brain has since gone back to STALK, or for 400
        // ticks. Health is compared with the maximum only after that.
        for (int t = 0; t < 400 && !(restoring && boss.brain().state() == MahoragaBrain.State.STALK); t++) {
            Host.tick(1);
            restoring |= boss.brain().state() == MahoragaBrain.State.RESTORE;
        }
        assertTrue(restoring);
        assertEquals(boss.getMaxHealth(), boss.getHealth());
        Rituals.end(Host.level(), new BossData.Site(Host.level().dimension().location().toString(), altar), false);
        Host.logout(helper);
        Host.logout(victim);
    }

    /** The leash: knocked out of the arena it leaps back in from where it stands. */
    @Test
    void outsideTheArenaItLeapsBackFromWhereItStands() {
        BlockPos altar = altar(800);
        ServerPlayer starter = fighter("Leasher", altar, 0, GameType.CREATIVE);
        MahoragaEntity boss = summon(starter, altar);
        Host.tick(120);
        // This point is seventy blocks east of the altar, where the arena is expected not to
        // reach.
        Vec3 out = new Vec3(altar.getX() + 70.5, 64, altar.getZ() + 0.5);
        boss.moveTo(out.x, out.y, out.z, 0, 0);
        // A single tick must be enough for the brain to notice and switch to RETURN.
        Host.tick(1);
        assertEquals(MahoragaBrain.State.RETURN, boss.brain().state());
        // Being still within 4 blocks of where it was placed shows the leap begins from its
        // current spot.
        assertTrue(boss.position().distanceTo(out) < 4, "leapt from elsewhere: " + boss.position());
        // Twenty ticks later it must stand inside the arena and have left RETURN.
        Host.tick(20);
        assertTrue(boss.brain().arena().holds(boss.position()));
        assertNotEquals(MahoragaBrain.State.RETURN, boss.brain().state());
        Rituals.end(Host.level(), new BossData.Site(Host.level().dimension().location().toString(), altar), false);
        Host.logout(starter);
    }

    /** Damage that bypasses invulnerability kills it the plain way, with no victory; the ritual then ends as gone. */
    @Test
    void theVoidKillsItWithoutAVictory() {
        BlockPos altar = altar(1200);
        ServerPlayer starter = fighter("Witness", altar, 0, GameType.CREATIVE);
        MahoragaEntity boss = summon(starter, altar);
        Host.tick(40);
        // fellOutOfWorld bypasses invulnerability, and a million is far past any pool used here.
        boss.hurt(boss.damageSources().fellOutOfWorld(), 1_000_000);
        assertTrue(boss.isDeadOrDying());
        // The boss is dead, but the brain never entered the victory state.
        assertNotEquals(MahoragaBrain.State.DYING, boss.brain().state());
        // The ritual record outlives the body at first and must clear within 400 ticks.
        assertNotNull(ritual(altar));
        for (int t = 0; t < 400 && ritual(altar) != null; t++) Host.tick(1);
        assertNull(ritual(altar));
        assertFalse(BossHooks.has(starter, "mahoraga/grade_one"));
        // No item entity of any kind may lie within 60 blocks, so neither a pouch nor any other
        // drop appeared.
        assertTrue(Host.level().getEntitiesOfClass(ItemEntity.class, new AABB(altar).inflate(60), e -> true).isEmpty());
        Host.logout(starter);
    }

    /** A light hit still teaches it a little: the first one is raised to the least gain. */
    @Test
    void aLightHitIsRaisedToTheLeastGain() {
        // Uses a bare Adaptation with no world. One learn of 0.001 for a single player and key,
        // with 100 as the last argument, must read back as 0.1 within 1e-6.
        Adaptation adaptation = new Adaptation();
        UUID who = UUID.randomUUID();
        adaptation.learn(who, "blade", 0.001f, 100);
        assertEquals(0.1f, adaptation.level(who, "blade", 100), 1e-6);
    }

    /** Saved and loaded with its chunk, a Special Grade boss keeps its pool of 3000. */
    @Test
    void aLoadedBossKeepsItsHealthPool() {
        BlockPos altar = altar(2400);
        ServerPlayer starter = fighter("Keeper", altar, 0, GameType.CREATIVE);
        Rituals.handle(starter, BossMessage.begin(altar, 2));
        Host.tick(60);
        MahoragaEntity boss = Host.level().getEntitiesOfClass(MahoragaEntity.class, new AABB(altar).inflate(60), e -> true).get(0);
        assertEquals(3000f, boss.wholeHealth());
        MahoragaEntity loaded = ModEntities.MAHORAGA.get().create(Host.level());
        loaded.load(boss.saveWithoutId(new CompoundTag()));
        assertEquals(3000f, loaded.wholeHealth());
        Rituals.end(Host.level(), new BossData.Site(Host.level().dimension().location().toString(), altar), false);
        Host.logout(starter);
    }

    /** Whoever it strikes when hurt fells it (thorns, say); set only by the test below. */
    static MahoragaEntity felledByHits;

    static {
        // Registered once when the class loads and left on the bus for every later test. It acts
        // only while felledByHits is set, and only for damage whose source entity is that boss. In
        // that case it calls fall() from inside the damage event.
        NeoForge.EVENT_BUS.addListener(LivingDamageEvent.Post.class, e -> {
            if (felledByHits != null && e.getSource().getEntity() == felledByHits) felledByHits.brain().fall();
        });
    }

    /** Felled by the very player its ring strikes: the ring stops there and the server ticks on. */
    @Test
    void felledWhileItsRingStrikesItDiesCleanly() {
        BlockPos altar = altar(2800);
        ServerPlayer starter = fighter("Thorns", altar, 0, GameType.SURVIVAL);
        starter.getInventory().add(new net.minecraft.world.item.ItemStack(ModItems.TEN_SHADOWS_SCROLL.get()));
        MahoragaEntity boss = summon(starter, altar);
        boss.brain().tame(true);
        Host.tick(160);
        // Armed just around the ring call and cleared in finally, so a failing step cannot leave
        // the listener active for later tests.
        felledByHits = boss;
        try {
            // The ring is centred on the starter. In the next three ticks its strike on the
            // starter fires the listener, which fells the boss while the ring is still running.
            boss.brain().ring(starter.position(), 0, 0.8f, 3, 0.1f, null);
            Host.tick(3);
        } finally {
            felledByHits = null;
        }
        // DYING shows the fall inside the event took the victory path. The 300 ticks that follow
        // must end with the body removed.
        assertEquals(MahoragaBrain.State.DYING, boss.brain().state());
        Host.tick(300);
        assertTrue(boss.isRemoved());
        Host.logout(starter);
    }
}
