/*
 * Runs the server side of Excalibur's slash, burst and guard, plus a small client-side refusal
 * record. begin judges a press from sneaking, cooldowns and mana and puts the player's State into
 * DRAWN or GUARDING. tick then starts charge displays, ends guards that time out or stop being
 * used, and sweeps slash waves forward. release turns a DRAWN press into a burst or a slash, or
 * lowers the guard. Effects reach clients as ExcaliburMessage values, and all players' states live
 * in one shared map keyed by UUID.
 */
package com.oblelin.item;

import com.oblelin.ExcaliburConfig;
import com.oblelin.ExcaliburNet;
import com.oblelin.FormLock;
import com.oblelin.ManaSync;

import io.redspace.ironsspellbooks.api.magic.MagicData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Excalibur's three moves, and the per-player state that keeps their costs and cooldowns.
 *
 * <p>A press without sneaking draws the blade: released early it slashes, held long enough it bursts. A press while
 * sneaking raises the guard until the use stops or its time runs out.</p>
 */
public final class ExcaliburMoves {
    // — Three move kinds. —

    public static final int SLASH = 0;
    /**
     * Move kinds double as indexes into State.used, into REFUSED and into the move value of
     * REFUSED and SMITE messages.
     */
    public static final int BURST = 1;
    public static final int GUARD = 2;

    // What the wielder is doing with the blade right now.
    private static final int NOTHING = 0;
    /** Drawn back to slash or to release a burst. */
    private static final int DRAWN = 1;
    private static final int GUARDING = 2;

    /** Ticks a press must last before a charge starts gathering. */
    private static final int TAP = 4;
    /** Ticks during which a new press is ignored after the guard is cut short; a press inside them extends them. */
    private static final int HELD_OVER = 7;

    /** Where the strikes start, this far below the eyes, in blocks. */
    private static final double BELOW_EYES = 0.3;
    /** Half the thickness of the slash wave, in blocks. */
    private static final double WAVE_THICK = 0.8;

    /**
     * Filled lazily by state() on the first press, read without creating entries elsewhere, and
     * emptied per player only by left().
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    /** Game time until which each move is refused on this client. Slash and burst share slot 0. */
    private static final long[] REFUSED = new long[3];
    /** When set, every move counts as refused on this client. */
    private static boolean heldOver;

    /** Slash waves in flight, each swept a slice further every tick. */
    private static final List<Wave> WAVES = new ArrayList<>();

    /**
     * Holds one player's moves. doing moves from NOTHING to DRAWN or GUARDING in begin, and back
     * to NOTHING in release, tick or lower's callers.
     */
    private static final class State {
        /** Tick each move last happened, by kind. Starts far enough back that the first is not on cooldown too. */
        final long[] used = {Long.MIN_VALUE / 2, Long.MIN_VALUE / 2, Long.MIN_VALUE / 2};
        int doing = NOTHING;
        /**
         * Server tick of the press that set doing; charge progress is measured from it.
         */
        long began;
        /** Ticks the press must last to release a burst; -1 when the burst was not ready at the press. */
        int full = -1;
        /**
         * True once a CHARGE start has been sent, so that a stop message with value 0 is owed if
         * the press ends before it is full.
         */
        boolean gathering;
        long guardEnds;
        long lastGuardHit;
        /**
         * Last tick a refusal was voiced; throttles refuse to one voiced notice per ten ticks.
         */
        long lastNotice;
        /** Server tick until which new presses are ignored. */
        long heldUntil;
    }

    /**
     * A slash in flight: a flat sheet running from its origin along way for reach blocks, swept
     * one slice per tick over ticks ticks.
     */
    private static final class Wave {
        final ServerPlayer wielder;
        final Vec3 from;
        final Vec3 way;
        final Vec3 side;
        final Vec3 up;
        final double reach;
        final double wide;
        final float damage;
        final long born;
        final int ticks;
        /**
         * Entity ids already damaged, so a victim standing across two slices is hit only once.
         */
        final Set<Integer> hit = new HashSet<>();

        Wave(ServerPlayer wielder, Vec3 from, Vec3 way, double reach, double wide, float damage, long born, int ticks) {
            this.wielder = wielder;
            this.from = from;
            this.way = way;
            // side is horizontal and at right angles to way, and way is a unit look vector, so up
            // is a unit vector at right angles to both. This makes the dot products in sweep
            // distances in blocks.
            this.side = side(way);
            this.up = side.cross(way);
            this.reach = reach;
            this.wide = wide;
            this.damage = damage;
            this.born = born;
            this.ticks = ticks;
        }
    }

    private ExcaliburMoves() {}

    /** A horizontal right at right angles to the look; the x axis when the look is straight up or down. */
    public static Vec3 side(Vec3 way) {
        // Example: looking along (0,0,1) gives (-1,0,0); looking straight up gives a zero flat
        // vector, so the x axis is used instead.
        Vec3 flat = new Vec3(-way.z, 0, way.x);
        return flat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    private static State state(Player player) {
        return STATES.computeIfAbsent(player.getUUID(), id -> new State());
    }

    private static double cost(int move) {
        // Any move other than SLASH or BURST reads the guard's mana key.
        return ExcaliburConfig.number(move == SLASH ? ExcaliburKey.SLASH_MANA
                : move == BURST ? ExcaliburKey.RELEASE_MANA : ExcaliburKey.GUARD_MANA);
    }

    private static long cooldown(int move) {
        // Configured seconds become ticks at 20 per second, rounded: 1.5 s gives 30 ticks.
        return Math.round(ExcaliburConfig.number(move == SLASH ? ExcaliburKey.SLASH_COOLDOWN
                : move == BURST ? ExcaliburKey.RELEASE_COOLDOWN : ExcaliburKey.GUARD_COOLDOWN) * 20);
    }

    private static boolean hasMana(ServerPlayer player, int move) {
        // Creative players always pass the mana check.
        return player.isCreative() || MagicData.getPlayerMagicData(player).getMana() >= cost(move);
    }

    /** Ticks until the move can be used again. */
    private static long waits(ServerPlayer player, State state, int move) {
        // Example: used at 100 with a 30-tick cooldown, at tick 120 it waits 10; past tick 130 it
        // clamps to 0.
        return Math.max(0, state.used[move] + cooldown(move) - player.server.getTickCount());
    }

    private static boolean ready(ServerPlayer player, State state, int move) {
        return waits(player, state, move) == 0L && hasMana(player, move);
    }

    private static void pay(ServerPlayer player, int move) {
        double cost = cost(move);
        // Creative players and zero or negative costs spend nothing and send no mana sync.
        if (player.isCreative() || cost <= 0) return;
        MagicData magic = MagicData.getPlayerMagicData(player);
        // Mana is clamped at zero and stored as a float, then the new value is sent to the player.
        magic.setMana((float) Math.max(0, magic.getMana() - cost));
        ManaSync.send(player, magic);
    }

    /**
     * Tells the player a move was refused: which one, whether for its cooldown or for mana, and for how many more ticks.
     * The refusal is voiced at most once every ten ticks.
     */
    private static void refuse(ServerPlayer player, State state, int move) {
        long now = player.server.getTickCount();
        long waits = waits(player, state, move);
        // refuse is only reached after a ready check fails, so zero waiting means mana was the
        // reason; cut becomes 1 then.
        ExcaliburMessage message = ExcaliburMessage.of(ExcaliburMessage.REFUSED, player.getId(), move, waits > 0 ? 0 : 1);
        message.waits = (int) waits;
        // Example: voiced at tick 50, another refusal at 55 is silent, and one at 60 is voiced
        // again.
        message.notice = now - state.lastNotice >= 10 ? 1 : 0;
        if (message.notice == 1) state.lastNotice = now;
        ExcaliburNet.toPlayer(player, message);
    }

    /** Whether the move the player would use now is refused on this client: the guard while sneaking, else the
     *  slash and burst slot. Always true while {@link #heldOver()} is set. */
    public static boolean refusedHere(Player player) {
        if (heldOver) return true;
        // Sneaking picks the guard's slot; otherwise the shared slash-and-burst slot.
        return player.level().getGameTime() < REFUSED[player.isShiftKeyDown() ? GUARD : SLASH];
    }

    /** Records, by move, the game time a refusal lasts until. Out-of-range moves are ignored. */
    public static void refusedUntil(int move, long gameTime) {
        if (move < 0 || move >= REFUSED.length) return;
        REFUSED[move == BURST ? SLASH : move] = gameTime; // The blade's slash and burst share one slot.
    }

    public static void heldOver(boolean on) {
        heldOver = on;
    }

    public static boolean heldOver() {
        return heldOver;
    }

    // — Inputs. —

    /** A key-held use began. Decide what it was meant to be and whether anything can start. */
    public static boolean begin(ServerPlayer player) {
        // Nothing starts while FormLock.locked reports the player locked, and no refusal is sent.
        if (FormLock.locked(player)) return false;
        State state = state(player);
        long now = player.server.getTickCount();

        // A press inside the hold-over window starts nothing and only extends the window.
        if (now < state.heldUntil) {
            state.heldUntil = now + HELD_OVER;
            return false;
        }

        if (player.isShiftKeyDown()) {
            // The guard is paid for at the press, unlike the strikes, which pay at release.
            if (!ready(player, state, GUARD)) { refuse(player, state, GUARD); return false; }
            pay(player, GUARD);
            int lasts = (int) Math.round(ExcaliburConfig.number(ExcaliburKey.GUARD_SECONDS) * 20);
            state.doing = GUARDING;
            state.began = now;
            state.guardEnds = now + lasts;
            // value carries the stance's length in ticks; cut 0 marks a raise.
            ExcaliburNet.toWatchers(player, ExcaliburMessage.of(ExcaliburMessage.GUARD, player.getId(), lasts, 0));
            return true;
        }

        // Burst readiness at the press decides whether a charge can build. If only the slash is
        // ready, full stays -1 and the press can only slash; if neither is ready, the refusal
        // names the slash slot.
        boolean burstReady = ready(player, state, BURST);
        if (!burstReady && !ready(player, state, SLASH)) { refuse(player, state, SLASH); return false; }

        state.doing = DRAWN;
        state.began = now;
        state.full = burstReady ? holdTicks(player) : -1;
        state.gathering = false;
        return true;
    }

    /** The ticks a press must last to release a burst, scaled by the wielder's cast time; never under five. */
    public static int holdTicks(LivingEntity wielder) {
        // Example: RELEASE_HOLD 1 and cast time 0.5 give 10 ticks; a cast time of 0.1 gives 2,
        // raised to 5.
        return Math.max(5, (int) Math.round(ExcaliburConfig.number(ExcaliburKey.RELEASE_HOLD) * 20 * ExcaliburItem.castTime(wielder)));
    }

    /** The key came up. Whatever was going on stops, and is judged as what it was. */
    public static void release(ServerPlayer player) {
        // get instead of state(), so a release with no earlier press creates nothing.
        State state = STATES.get(player.getUUID());
        if (state == null || state.doing == NOTHING) return;
        int was = state.doing;
        // Cleared before judging, so tick does not also act on the same press.
        state.doing = NOTHING;
        if (was == GUARDING) { lower(player, state, false); return; }

        // Example: full 30 and began 100, so a release at tick 131 has held 31 ticks and is full;
        // a full of -1 is never full.
        boolean full = state.full >= 0 && player.server.getTickCount() - state.began >= state.full;
        // A charge released before it is full is stopped for watchers with value 0.
        if (state.gathering && !full) ExcaliburNet.toWatchers(player, ExcaliburMessage.of(ExcaliburMessage.CHARGE, player.getId(), 0, 0));
        state.gathering = false;

        // A full charge bursts if it can; anything else slashes, or is refused.
        if (full && ready(player, state, BURST)) burst(player, state);
        else if (ready(player, state, SLASH)) slash(player, state);
        else refuse(player, state, SLASH);
    }

    // — The two strikes. —

    private static Vec3 start(ServerPlayer player) {
        return player.getEyePosition().add(0, -BELOW_EYES, 0);
    }

    /** How far along {@code way} the open space runs, up to {@code range}; never less than half a block. */
    private static double clear(ServerPlayer player, Vec3 from, Vec3 way, double range) {
        HitResult wall = player.level().clip(new ClipContext(
                from, from.add(way.scale(range)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Example: a wall 0.2 blocks ahead still gives a reach of 0.5.
        return wall.getType() == HitResult.Type.MISS ? range : Math.max(0.5, wall.getLocation().distanceTo(from));
    }

    private static void slash(ServerPlayer player, State state) {
        long now = player.server.getTickCount();
        pay(player, SLASH);
        // The slash's cooldown counts from the moment it is thrown.
        state.used[SLASH] = now;

        Vec3 from = start(player);
        Vec3 way = player.getLookAngle();
        double range = ExcaliburConfig.number(ExcaliburKey.SLASH_RANGE);
        // Example: SLASH_TICKS 10, range 16 and a wall at 4 give ceil(2.5) = 3 ticks, never fewer
        // than 2.
        double reach = clear(player, from, way, range);
        // Paced over the reach it actually has, so a short cut still travels at the same speed and lands sooner.
        int ticks = Math.max(2, (int) Math.ceil(ExcaliburConfig.number(ExcaliburKey.SLASH_TICKS) * reach / range));

        double wide = ExcaliburConfig.number(ExcaliburKey.SLASH_WIDTH);
        WAVES.add(new Wave(player, from, way, reach, wide,
                ExcaliburLogic.holy(player, ExcaliburConfig.number(ExcaliburKey.SLASH_DAMAGE)), now, ticks));

        // along carries the way scaled by reach, so the client gets direction and distance in one
        // vector, and spread carries the width.
        ExcaliburMessage message = ExcaliburMessage.of(ExcaliburMessage.WAVE, player.getId(), ticks, 0).from(from).along(way.scale(reach));
        message.spread = (float) wide;
        ExcaliburNet.toWatchers(player, message);
    }

    private static void burst(ServerPlayer player, State state) {
        pay(player, BURST);
        state.used[BURST] = player.server.getTickCount();
        // The charge count returned by ExcaliburLogic.spend feeds the reach, the damage and the
        // BURST message's value.
        int charges = ExcaliburLogic.spend(player);

        Vec3 from = start(player);
        Vec3 way = player.getLookAngle();
        // Charges buy reach here as well as damage.
        double reach = ExcaliburConfig.number(ExcaliburKey.RELEASE_RANGE)
                + charges * ExcaliburConfig.number(ExcaliburKey.RELEASE_REACH_PER_CHARGE);
        double spread = ExcaliburConfig.number(ExcaliburKey.RELEASE_ANGLE);
        // spread is the half-angle from the look. Example: at 30 degrees the least cosine is about
        // 0.866, so a target 40 degrees off (0.766) is skipped.
        double least = Math.cos(Math.toRadians(spread));

        // The burst is shown before its hits are worked out.
        ExcaliburMessage eruption = ExcaliburMessage.of(ExcaliburMessage.BURST, player.getId(), charges, 0).from(from).along(way.scale(reach));
        eruption.spread = (float) spread;
        ExcaliburNet.toWatchers(player, eruption);

        // Example: base 10, three charges and 20 per charge give 10 × 1.6 = 16 before
        // ExcaliburLogic.holy is applied.
        float damage = ExcaliburLogic.holy(player,
                ExcaliburConfig.number(ExcaliburKey.RELEASE_DAMAGE) * (1 + charges * ExcaliburConfig.number(ExcaliburKey.RELEASE_PER_CHARGE) / 100.0));
        double push = ExcaliburConfig.number(ExcaliburKey.RELEASE_PUSH);

        // A coarse box around the origin; the distance, cone and line-of-sight checks below do the
        // real filtering.
        for (Entity entity : player.level().getEntities(player, new AABB(from, from).inflate(reach + 1))) {
            if (!(entity instanceof LivingEntity victim) || !hits(player, victim)) continue;
            Vec3 middle = victim.position().add(0, victim.getBbHeight() * 0.5, 0);
            Vec3 to = middle.subtract(from);
            double far = to.length();
            // Half the victim's width is allowed, so a large body whose edge reaches the burst is
            // still caught.
            if (far > reach + victim.getBbWidth() * 0.5) continue;
            // Anything this close counts as inside the cone whatever its direction.
            if (far > 1.2 && to.scale(1.0 / far).dot(way) < least) continue;
            // Blocks between the blade and the target stop the burst.
            if (player.level().clip(new ClipContext(from, middle, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType() != HitResult.Type.MISS) continue;

            // Full damage at the blade, down to two thirds at the edge of the reach.
            double near = 1.0 - Math.min(1.0, far / reach) / 3.0;
            // near also scales the push. Example: at half the reach it is 1 − 0.5/3 ≈ 0.83; at the
            // edge it is 0.67.
            smite(player, victim, (float) (damage * near), BURST);
            // Written as !(push > 0) so that a NaN push also skips the knockback.
            if (!(push > 0)) continue;

            Vec3 flat = new Vec3(to.x, 0, to.z);
            // A target straight above or below the blade has no flat direction, so the look's flat
            // part is used. If that is also near zero, the push is vertical only.
            flat = flat.lengthSqr() < 1.0e-4 ? new Vec3(way.x, 0, way.z) : flat;
            flat = flat.lengthSqr() < 1.0e-4 ? Vec3.ZERO : flat.normalize();
            // Example: push 1, near 1 and knockback resistance 0 give 1.0; full resistance gives
            // 0, cancelling the lift too.
            double strength = push * (0.6 + 0.4 * near) * (1.0 - victim.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
            victim.setDeltaMovement(victim.getDeltaMovement().add(flat.scale(strength)).add(0, 0.3 * strength, 0));
            // Marks the velocity change so that it is sent to clients.
            victim.hurtMarked = true;
        }
    }

    /** A hit: the victim's watchers are told which move landed it, then the damage is dealt. */
    private static void smite(ServerPlayer wielder, LivingEntity victim, float damage, int move) {
        // The SMITE message goes out before the damage is dealt. Move 1 is a burst and move 0 is a
        // slash wave.
        ExcaliburNet.toWatchers(victim, ExcaliburMessage.of(ExcaliburMessage.SMITE, victim.getId(), move, 0));
        ExcaliburLogic.smite(wielder, victim, damage);
    }

    /** What the blade will reach: anything alive that isn't on our side and isn't an armour stand. */
    private static boolean hits(ServerPlayer wielder, LivingEntity victim) {
        // Spectators, armour stands, invulnerable entities and the wielder are never hit.
        if (victim == wielder || !victim.isAlive() || victim.isSpectator() || victim instanceof ArmorStand || victim.isInvulnerable()) return false;
        // Creative players are always spared; other players only when the server allows PvP.
        if (victim instanceof Player other && (other.isCreative() || !wielder.server.isPvpAllowed())) return false;
        return !KingOfHeroes.friend(wielder, victim);
    }

    // — The guard. —

    /** End the stance: its cooldown starts and the watchers are told. */
    private static void lower(ServerPlayer player, State state, boolean timeUp) {
        // The guard's cooldown starts when it is lowered, not when it is raised. cut is 1 when its
        // time ran out.
        state.used[GUARD] = player.server.getTickCount();
        ExcaliburNet.toWatchers(player, ExcaliburMessage.of(ExcaliburMessage.GUARD, player.getId(), 0, timeUp ? 1 : 0));
    }

    /**
     * A blow falling on a guarding wielder is reduced. Blows that bypass invulnerability pass untouched. When
     * {@code lands} is set, the watchers are shown the hit, at most once every three ticks.
     */
    public static float guard(LivingEntity victim, DamageSource source, float amount, boolean lands) {
        // Zero or negative blows, non-players and damage that bypasses invulnerability return
        // amount unchanged.
        if (amount <= 0 || !(victim instanceof ServerPlayer player) || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return amount;
        State state = STATES.get(player.getUUID());
        if (state == null || state.doing != GUARDING) return amount;

        long now = player.server.getTickCount();
        // When lands is false, or inside the three-tick throttle, the blow is still reduced but
        // nothing is shown.
        if (lands && now - state.lastGuardHit >= 3) {
            state.lastGuardHit = now;
            Vec3 at = source.getSourcePosition();
            // The direction is flattened toward the source's position. A source with no position,
            // or one directly above, sends a zero vector.
            Vec3 way = at == null ? Vec3.ZERO : at.subtract(player.position()).multiply(1, 0, 1);
            ExcaliburNet.toWatchers(player, ExcaliburMessage.of(ExcaliburMessage.GUARD_HIT, player.getId(), 0, 0)
                    .along(way.lengthSqr() < 1.0e-4 ? Vec3.ZERO : way.normalize()));
        }
        // Example: a reduction of 40 turns a blow of 10 into 6; a reduction of 100 blocks it
        // fully.
        return (float) (amount * (1 - ExcaliburConfig.number(ExcaliburKey.GUARD_REDUCTION) / 100.0));
    }

    // — Ticking. —

    public static void tick(MinecraftServer server) {
        long now = server.getTickCount();
        if (!STATES.isEmpty()) {
            for (Map.Entry<UUID, State> entry : STATES.entrySet()) {
                State state = entry.getValue();
                if (state.doing == NOTHING) continue;
                // A player no longer online has their state reset quietly, with no messages to
                // watchers.
                ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
                if (player == null) { state.doing = NOTHING; continue; }

                // Use counts only while the held item is Excalibur and the player is alive, so
                // swapping items or dying ends a move.
                boolean using = player.isUsingItem() && player.getUseItem().getItem() instanceof ExcaliburItem && player.isAlive();
                if (state.doing == GUARDING) {
                    boolean timeUp = now >= state.guardEnds;
                    // The guard stays up while it is used and its time remains; tick makes no
                    // change that tick.
                    if (using && !timeUp) continue;
                    state.doing = NOTHING;
                    // A guard that times out while the key is still held stops the use and opens
                    // the hold-over window, so a press arriving right after is ignored.
                    if (using) { player.stopUsingItem(); state.heldUntil = now + HELD_OVER; }
                    lower(player, state, timeUp);
                    continue;
                }

                // The use ended without release being called: the press is dropped with no strike,
                // and any gathering charge is stopped for watchers.
                if (!using) {
                    state.doing = NOTHING;
                    if (state.gathering) {
                        state.gathering = false;
                        ExcaliburNet.toWatchers(player, ExcaliburMessage.of(ExcaliburMessage.CHARGE, player.getId(), 0, 0));
                    }
                    continue;
                }

                // Example: full 30, began 100, and at tick 104 the CHARGE message reports 26 ticks
                // left, never less than 1. Only presses that saw a ready burst ever gather.
                if (!state.gathering && state.full >= 0 && now - state.began >= TAP) {
                    state.gathering = true;
                    ExcaliburNet.toWatchers(player, ExcaliburMessage.of(ExcaliburMessage.CHARGE, player.getId(),
                            (int) Math.max(1, state.full - (now - state.began)), 0));
                }
            }
        }

        if (WAVES.isEmpty()) return;
        Iterator<Wave> waves = WAVES.iterator();
        while (waves.hasNext()) {
            Wave wave = waves.next();
            long age = now - wave.born;
            // The last slice is swept when age equals ticks, so a wave lives one tick past that;
            // its wielder's removal drops it at once.
            if (age > wave.ticks || wave.wielder.isRemoved()) { waves.remove(); continue; }
            // A wave born this tick sweeps nothing until the next tick.
            if (age <= 0) continue;
            // Sweep the slice of the tube the front crossed since last tick.
            sweep(wave, wave.reach * (age - 1) / wave.ticks, wave.reach * age / wave.ticks);
        }
    }

    private static void sweep(Wave wave, double from, double to) {
        Vec3 start = wave.from.add(wave.way.scale(from));
        Vec3 end = wave.from.add(wave.way.scale(to));
        // The box pads the slice by the wave's width plus 1.5 blocks, leaving the exact tests
        // below to decide.
        for (Entity entity : wave.wielder.level().getEntities(wave.wielder, new AABB(start, end).inflate(wave.wide + 1.5))) {
            if (!(entity instanceof LivingEntity victim) || wave.hit.contains(victim.getId()) || !hits(wave.wielder, victim)) continue;

            // The victim's middle, measured from the wave's origin, so that projections onto way,
            // side and up give its place in the sheet.
            Vec3 middle = victim.position().add(0, victim.getBbHeight() * 0.5, 0).subtract(wave.from);
            double girth = victim.getBbWidth() * 0.5;
            double along = middle.dot(wave.way);
            // An extra half block of slack behind the slice keeps a victim on the boundary between
            // two ticks from slipping through both.
            if (along < from - girth - 0.5 || along > to + girth) continue;
            if (Math.abs(middle.dot(wave.side)) > wave.wide + girth) continue;
            // Too far up or down to be in the sheet at all: the wave is flat.
            if (Math.abs(middle.dot(wave.up)) > WAVE_THICK + victim.getBbHeight() * 0.5) continue;

            // Recorded before the damage, so later slices skip this victim.
            wave.hit.add(victim.getId());
            smite(wave.wielder, victim, wave.damage, SLASH);
        }
    }

    // — What other systems ask. —

    /** Ticks until the move can be used again; zero means it can, or that there is no server state to ask. */
    public static int waits(Player player, int move) {
        // Client-side players have no server, so this returns 0 there; REFUSED and refusedHere
        // hold the client's own view.
        State state = STATES.get(player.getUUID());
        return state == null || player.getServer() == null ? 0
                : (int) Math.max(0L, state.used[move] + cooldown(move) - player.getServer().getTickCount());
    }

    /** Whether the player's guard stance is up. */
    public static boolean guarding(Player player) {
        State state = STATES.get(player.getUUID());
        return state != null && state.doing == GUARDING;
    }

    /** Shows a guard stance that is already up to a player who has just started watching its wielder. */
    static void watched(ServerPlayer watcher, ServerPlayer wielder) {
        // The remaining time is kept at least 1, because a GUARD message with value 0 means the
        // stance was lowered.
        State state = STATES.get(wielder.getUUID());
        if (state == null || state.doing != GUARDING) return;
        ExcaliburNet.toPlayer(watcher, ExcaliburMessage.of(ExcaliburMessage.GUARD, wielder.getId(),
                (int) Math.max(1, state.guardEnds - wielder.server.getTickCount()), 0));
    }

    /** The player is gone: their state is dropped, a raised guard or gathering charge is ended for the watchers, and
     *  their waves in flight are removed. */
    static void left(Player player) {
        // A guard is ended with value 0 and cut 0, the same as a normal lowering, and no cooldown
        // is recorded since the state is gone.
        State state = STATES.remove(player.getUUID());
        if (state != null && player instanceof ServerPlayer wielder) {
            if (state.doing == GUARDING) {
                ExcaliburNet.toWatchers(wielder, ExcaliburMessage.of(ExcaliburMessage.GUARD, wielder.getId(), 0, 0));
            } else if (state.gathering) {
                ExcaliburNet.toWatchers(wielder, ExcaliburMessage.of(ExcaliburMessage.CHARGE, wielder.getId(), 0, 0));
            }
        }
        // Waves are matched by reference and removed even when the player had no state.
        WAVES.removeIf(wave -> wave.wielder == player);
    }
}
