/*
 * Runs the server side of a Geppo window. start() stores a per-player State and tells the owner;
 * each KICK reaching handle() is rate-checked, spends one jump, may arm a one-shot fall-damage
 * cushion, and is rebroadcast as visuals while the owner gets fresh jump and tick counts. tick()
 * must run every server tick to close windows whose player left, died or ran out of time. A window
 * also closes inside handle() on its last jump.
 */
package com.oblelin.movement;

import com.oblelin.GeppoNet;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side Geppo. A window opens with a number of jumps; each received
 * kick is rate-checked, spends a jump and is broadcast to trackers, and the
 * window ends when its jumps run out, its own timer expires, or the player
 * dies/disconnects.
 */
public final class GeppoLogic {

    /**
     * Per-player window: jumps counts down from total, endsAt is an absolute game time, and
     * lastKick holds Long.MIN_VALUE until the first accepted kick so the rate guard skips that
     * kick.
     */
    private static final class State {
        int jumps;
        final int total;
        final long endsAt;
        final GeppoShape.Tuning tuning;
        long lastKick = Long.MIN_VALUE;

        State(int jumps, long endsAt, GeppoShape.Tuning tuning) {
            this.jumps = jumps;
            this.total = jumps;
            this.endsAt = endsAt;
            this.tuning = tuning;
        }
    }

    /**
     * An entry exists only while a window is live, so has() and jumpsLeft() read presence
     * directly.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * Game time up to which the next fall-damage check is waived, per player.
     */
    private static final Map<UUID, Long> CUSHION = new HashMap<>();
    /**
     * Server seen on the previous tick; a different instance means both maps hold entries from an
     * earlier world and are cleared.
     */
    private static net.minecraft.server.MinecraftServer lastServer;

    private GeppoLogic() {
    }

    /** Consume a grace window for fall-damage immunity (clear or fail — one shot). */
    public static boolean cushions(ServerPlayer player) {
        // The entry is removed whether or not it is still valid, so one call uses it up: armed at
        // time 1000, it holds until 1080, and a check at 1081 returns false and clears it as well.
        Long until = CUSHION.remove(player.getUUID());
        return until != null && player.level().getGameTime() <= until;
    }

    public static boolean has(ServerPlayer player) {
        return STATES.containsKey(player.getUUID());
    }

    public static int jumpsLeft(ServerPlayer player) {
        State s = STATES.get(player.getUUID());
        return s == null ? 0 : s.jumps;
    }

    /** Open (or refresh) a window that plays out over {@code ticks}. */
    public static void start(ServerPlayer player, int jumps, int ticks, GeppoShape.Tuning tuning) {
        long now = player.level().getGameTime();
        // Replaces any existing window, so jumps, total and the rate guard all restart.
        STATES.put(player.getUUID(), new State(jumps, now + ticks, tuning));
        GeppoNet.toPlayer(player, GeppoMessage.start(jumps, jumps, ticks, tuning));
    }

    public static void stop(ServerPlayer player) {
        if (STATES.remove(player.getUUID()) != null) {
            GeppoNet.toPlayer(player, GeppoMessage.end());
        }
    }

    public static void handle(ServerPlayer player, GeppoMessage m) {
        if (m.type != GeppoMessage.KICK) {
            return;
        }
        State state = STATES.get(player.getUUID());
        if (state == null || state.jumps <= 0 || !player.isAlive() || player.isSpectator()) {
            return;
        }
        long now = player.level().getGameTime();
        // Rate guard: kicks must respect the tuned gap.
        if (state.lastKick != Long.MIN_VALUE && now - state.lastKick < Math.max(1, state.tuning.gap() - 1)) {
            return;
        }
        state.lastKick = now;
        state.jumps--;

        // Clamped to 0..4, the FORWARD..UP range of GeppoShape, because the kind arrives from the
        // client.
        int kind = Math.max(GeppoShape.FORWARD, Math.min(GeppoShape.UP, m.first));
        // A kick close to the ground (within the tuning's save distance, or
        // while standing) resets the fall distance and grants an 80-tick
        // fall-immunity window, consumed once by cushions().
        if (state.tuning.save() > 0
                && groundWithin(player, state.tuning.save())) {
            player.fallDistance = 0;
            CUSHION.put(player.getUUID(), now + 80L);
        }

        // Sanitize the direction: degenerate or oversized vectors fall back
        // to straight up, anything else is normalized.
        Vec3 dir = new Vec3(m.x, m.y, m.z);
        // Squared bounds: lengths under 0.001 or over 10 are replaced.
        if (dir.lengthSqr() < 1.0E-6 || dir.lengthSqr() > 100.0) {
            dir = new Vec3(0, 1, 0);
        } else {
            dir = dir.normalize();
        }

        GeppoNet.toTracking(player, GeppoMessage.visuals(player.getId(), kind,
                (float) dir.x, (float) dir.y, (float) dir.z));
        // Floored at 0 so a kick after endsAt never reports negative time.
        int left = (int) Math.max(0, state.endsAt - now);
        if (state.jumps <= 0) {
            // Last jump: close the window now, but give the air-walk at most
            // 1.5s (30 ticks) of remaining time.
            GeppoNet.toPlayer(player, GeppoMessage.state(0, state.total, Math.min(left, 30)));
            // Because the entry is removed here, tick() never sends END for this window; the
            // client gets the capped STATE instead. Example: endsAt 1200 and now 1100 give left
            // 100, sent as 30.
            STATES.remove(player.getUUID());
        } else {
            GeppoNet.toPlayer(player, GeppoMessage.state(state.jumps, state.total, left));
        }
    }

    /** Is there a surface below the feet within a downward ray of {@code blocks}, or is the player on the ground? */
    private static boolean groundWithin(ServerPlayer player, double blocks) {
        Vec3 from = player.position();
        Vec3 to = from.add(0, -blocks, 0);
        net.minecraft.world.phys.HitResult hit = player.level().clip(
                new net.minecraft.world.level.ClipContext(from, to,
                        net.minecraft.world.level.ClipContext.Block.COLLIDER,
                        net.minecraft.world.level.ClipContext.Fluid.ANY, player));
        // Collider shapes and any fluid count as a hit, and standing on ground counts even when
        // the ray misses.
        return hit.getType() != net.minecraft.world.phys.HitResult.Type.MISS
                || player.onGround();
    }

    public static void tick(net.minecraft.server.MinecraftServer server) {
        if (server != lastServer) {
            STATES.clear();
            CUSHION.clear();
            lastServer = server;
        }
        // Every 40 server ticks, judged by overworld game time, drops cushions that expired
        // without being consumed.
        if (!CUSHION.isEmpty() && server.getTickCount() % 40 == 0) {
            long now = server.overworld().getGameTime();
            CUSHION.values().removeIf(until -> until < now);
        }
        if (STATES.isEmpty()) {
            return;
        }
        // Uses an explicit iterator so entries can be removed mid-loop; offline players are
        // dropped without a message, while dead or expired ones also get END.
        var it = STATES.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
            if (player == null) {
                it.remove(); // offline: client state died with the client
            } else if (!player.isAlive() || player.level().getGameTime() >= e.getValue().endsAt) {
                it.remove();
                GeppoNet.toPlayer(player, GeppoMessage.end());
            }
        }
    }
}
