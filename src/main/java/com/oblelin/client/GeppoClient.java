/*
 * Keeps the client's view of a geppo charge and turns fresh jump presses into mid-air kicks. A
 * type 2 message from the server starts a charge and sets the jump count, total, window and
 * tuning. onInput catches each new press and passes it to kick, which moves the player at once,
 * counts the jump down and sends the kick's direction to the server. Type 3 replies settle the
 * count and restart the window, while type 4, or the window running out in tick, ends the charge;
 * type 1 shows other entities' kicks. All state is static, and the HUD reads it through the
 * accessors and public time fields.
 */
package com.oblelin.client;

import com.oblelin.GeppoNet;
import com.oblelin.movement.GeppoMessage;
import com.oblelin.movement.GeppoShape;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The geppo on the client: own kicks and the charge state shown by the HUD.
 *
 * <p>Jump presses are read in {@link #onInput}, on the rising edge of the jump flag. An own
 * kick is applied at once with the same {@link GeppoShape} the server uses, then sent to the
 * server; the server's replies update the remaining jumps and the window.</p>
 */
public final class GeppoClient {

    private GeppoClient() {}

    /**
     * Whether a charge is running; cleared by finish, by a type 3 reply with no jumps left, by
     * type 4, or when no world is loaded.
     */
    private static boolean active;
    /**
     * Jumps left as seen here: counted down by each own kick before the server answers, and
     * replaced by the server's count only when no kick is pending.
     */
    private static int jumps;
    private static int total;
    /**
     * Game tick at which the window closes, set from the server's tick count on start and on every
     * kick reply.
     */
    private static long endsAt;
    /**
     * Window length in ticks, at least 1, kept as the HUD's denominator for the time ring.
     */
    private static int window;
    /**
     * Server-sent kick settings; both the kick shape and the minimum gap between presses come from
     * here.
     */
    private static GeppoShape.Tuning tuning = GeppoShape.Tuning.DEFAULT;

    /** Kicks already sent but not yet answered by the server. */
    private static int pending;

    /** Jump flag of the previous input - to see the edge of the press. */
    private static boolean wasJumping;

    /** Game time of the last own kick: the gap between kicks is counted from here. */
    private static long lastKick = Long.MIN_VALUE;

    /** Game time the current charge started. */
    public static long startedAt = Long.MIN_VALUE;

    /** Game time of the last own kick, for the HUD animation. */
    public static long usedAt = Long.MIN_VALUE;

    /** Game time the charge ran out or ended. */
    public static long finishedAt = Long.MIN_VALUE;

    /** Segment index of the jump used last. */
    public static int usedSlot;

    public static boolean active() {
        return active;
    }

    public static int jumps() {
        return jumps;
    }

    public static int total() {
        return total;
    }

    public static int window() {
        return window;
    }

    public static int ticksLeft(Level level) {
        // Clamped at zero so a passed deadline reads as no time left rather than a negative count.
        return (int) Math.max(0, endsAt - level.getGameTime());
    }

    // --- own input --------------------------------------------------------

    /**
     * Called from the movement input, so that a press released before the tick is still seen.
     *
     * <p>The jump is only taken when a geppo charge is up and nothing else uses the key:
     * spectating, riding, elytra, flying, dying, water, lava or climbing.</p>
     */
    public static void onInput(LocalPlayer player, Input input) {
        // A press counts only on the input where the flag turns from false to true, so holding the
        // key yields one kick. The previous flag is stored before any early return, which keeps
        // the edge correct even while kicks are refused.
        boolean pressed = input.jumping && !wasJumping;
        wasJumping = input.jumping;
        if (!pressed || !active || jumps <= 0 || !(player.level() instanceof ClientLevel level)) return;
        if (player.isSpectator() || player.isPassenger() || player.isFallFlying()
                || player.getAbilities().flying || player.isDeadOrDying()
                || player.isInWater() || player.isInLava() || player.onClimbable()) return;
        long now = level.getGameTime();
        // The window may close between ticks, before tick notices; in that case the press ends the
        // charge instead of kicking.
        if (now >= endsAt) {
            finish(now);
            return;
        }
        // Presses closer than the tuning's gap to the last kick are dropped; Long.MIN_VALUE marks
        // no kick yet in this charge and skips the subtraction.
        if (lastKick != Long.MIN_VALUE && now - lastKick < tuning.gap()) return;

        input.jumping = false;   // the press becomes a kick, not a normal jump
        // signum reduces the movement impulses to -1, 0 or 1, so only the direction of the held
        // keys shapes the kick.
        kick(player, level, Math.signum(input.forwardImpulse), Math.signum(input.leftImpulse), now);
    }

    /** Our own kick: applied at once, without waiting for the server. */
    public static void kick(LocalPlayer player, ClientLevel level, float forward, float left, long now) {
        // Uses the same shape function as the server, fed the current look angles and velocity, so
        // the local move matches what the server applies.
        GeppoShape.Kick kick = GeppoShape.kick(
                player.getYRot(), player.getXRot(), forward, left, player.getDeltaMovement(), tuning);
        player.setDeltaMovement(kick.velocity());

        lastKick = now;
        jumps = Math.max(0, jumps - 1);
        pending++;
        usedAt = now;
        // The slot is the count after the drop: with 3 jumps the kick leaves 2 and marks segment
        // 2, which the HUD stops lighting because it lights only indices below jumps.
        usedSlot = jumps;
        if (jumps == 0) finishedAt = now;

        Vec3 way = kick.velocity().normalize();
        GeppoNet.toServer(GeppoMessage.kick(kick.kind(), (float) way.x, (float) way.y, (float) way.z));
        GeppoVisuals.kick(player, way, kick.kind(), true);
    }

    // --- ticks ------------------------------------------------------------

    public static void tick() {
        GeppoVisuals.tick();

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            // No world: reset the charge.
            active = false;
            pending = 0;
            return;
        }
        // Ends the charge when its window passes with no press to notice it.
        if (active && minecraft.level.getGameTime() >= endsAt) finish(minecraft.level.getGameTime());
    }

    /** Ends the charge locally, keeping an earlier finish time of this charge. */
    private static void finish(long now) {
        active = false;
        pending = 0;
        // A finish time older than this charge's start belongs to an earlier charge, so it is
        // replaced; one set during this charge, such as by the last kick, is kept so the HUD's
        // hold timing does not restart.
        if (finishedAt == Long.MIN_VALUE || finishedAt < startedAt) finishedAt = now;
    }

    // --- from the server --------------------------------------------------

    public static void handle(GeppoMessage message) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) return;
        long now = level.getGameTime();

        switch (message.type) {
            case 2 -> {
                active = true;
                jumps = message.first;
                total = message.second;
                endsAt = now + message.third;
                // Kept at least 1 so the window never divides by zero.
                window = Math.max(1, message.third);
                tuning = message.tuning();
                pending = 0;
                // Clearing the gap and the pending count stops leftovers from an earlier charge
                // from blocking or skewing this one.
                lastKick = Long.MIN_VALUE;
                startedAt = now;
                finishedAt = Long.MIN_VALUE;
                usedAt = Long.MIN_VALUE;

                if (minecraft.player != null) GeppoVisuals.cast(minecraft.player);
            }
            case 3 -> {
                pending = Math.max(0, pending - 1);
                total = message.second;
                endsAt = now + message.third;    // the window is counted again from the server's answer
                // While other own kicks are still unanswered, the server's count lags behind the
                // local one, and taking it would briefly give back jumps already used.
                if (pending == 0) jumps = message.first;
                if (message.first <= 0) {
                    active = false;   // the server has no jumps left for us
                    if (finishedAt == Long.MIN_VALUE || finishedAt < startedAt) finishedAt = now;
                }
            }
            case 4 -> {
                // Taken before clearing so the end visuals play only for a charge that still had
                // jumps.
                boolean wasActive = active && jumps > 0;
                active = false;
                pending = 0;
                if (finishedAt == Long.MIN_VALUE || finishedAt < startedAt) finishedAt = now;

                if (wasActive && minecraft.player != null) GeppoVisuals.end(minecraft.player);
            }
            // A kick by another entity; our own kicks are already shown.
            case 1 -> {
                // Here a carries the entity id, b the kick kind and x, y, z its direction.
                Entity who = level.getEntity(message.first);
                if (who != null && who != minecraft.player) {
                    GeppoVisuals.kick(who, new Vec3(message.x, message.y, message.z), message.second, false);
                }
            }
            default -> { }
        }
    }
}
