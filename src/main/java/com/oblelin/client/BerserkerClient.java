/*
 * Holds the client's copy of the set's server state in static fields that the HUD reads. handle
 * copies each BerserkerMessage into those fields; for event types it stamps the event tick and may
 * start a BerserkerBanner callout. tick runs once per client tick: it advances clock, counts the
 * berserk, bleed and splint timers down and plays the heartbeat. It also wipes the state whenever
 * the local player changes, leaves the world or dies. presence turns the worn and busy state into
 * a 0–1 fade for the counter, and steady clears the hurt flash for sourceless damage around a
 * bleed.
 */
package com.oblelin.client;

import com.oblelin.BerserkerConfig;
import com.oblelin.armor.BerserkerKey;
import com.oblelin.armor.BerserkerLogic;
import com.oblelin.armor.BerserkerMessage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

/**
 * Client HUD state for the set, driven by the server's message and a per-tick
 * countdown.
 */
public final class BerserkerClient {

    public static boolean worn;
    public static float rage;
    public static float debt;
    /** The scale the debt bar is drawn against. */
    public static float debtCap = 1.0f;
    public static int berserk;
    public static int berserkTotal = 1;
    public static int bleed;
    public static int bleedTotal = 1;
    public static int splint;
    public static int splintTotal = 1;
    public static float madness;
    /**
     * Counts calls to tick; BerserkerBanner uses it as its time base.
     */
    public static long clock;

    /** Clock tick at which each event last fired; Long.MIN_VALUE = never. */
    public static long berserkAt = Long.MIN_VALUE;
    public static long splintAt = Long.MIN_VALUE;
    public static long bleedAt = Long.MIN_VALUE;
    /** Clock tick at which the bleed was last seen running. */
    private static long bledAt = Long.MIN_VALUE / 2;
    /** When the counter last held anything worth showing; the HUD lingers for it. */
    private static long busyAt = Long.MIN_VALUE / 2;
    /** Who the client state last belonged to; reset when that changes. */
    private static LocalPlayer owner;

    /** The counter's presence: slides in when there is something to show, lingers 90 ticks after it
     *  stops mattering, then eases away over 10 ticks. */
    private static boolean shown;
    /**
     * Long.MIN_VALUE here means the presence has never toggled.
     */
    private static long shownChange = Long.MIN_VALUE;

    private BerserkerClient() {
    }

    /** True while anything is on the counter: rage up, debt accruing, an effect running. */
    private static boolean busy() {
        // Unlike active, counts high rage but not wearing the set; both share the same thresholds
        // for debt and madness.
        return berserk > 0 || bleed > 0 || debt > 0.05f || rage > 1.5f || madness > 3f;
    }

    /** The counter may show while the set is worn, or any effect is still running. */
    public static boolean active() {
        return owner != null && (worn || berserk > 0 || bleed > 0 || debt > 0.05f || madness > 3f);
    }

    /** 0→1 presence fade, so the counter glides in and out rather than popping. */
    public static float presence(float partialTick) {
        if (!active()) {
            return 0;
        }
        // Always shown while worn if configured; otherwise only while busy and shortly after.
        boolean want = (BerserkerConfig.flag(BerserkerKey.HUD_ALWAYS) && worn)
                || clock - busyAt < 90 || busy();
        if (want != shown) {
            shown = want;
            shownChange = clock;
        }
        // Before the first toggle there is no fade to play, so the target state is returned at
        // once.
        if (shownChange == Long.MIN_VALUE) {
            return want ? 1 : 0;
        }
        // Ramps over 10 ticks from the toggle; 5 ticks after hiding, the presence is 1 - 0.5 =
        // 0.5.
        float v = Mth.clamp((clock + partialTick - shownChange) / 10.0f, 0, 1);
        return shown ? v : 1 - v;
    }

    /** Wipe the client's view of the set. */
    public static void reset() {
        worn = false;
        rage = 0;
        debt = 0;
        berserk = 0;
        bleed = 0;
        splint = 0;
        madness = 0;
        berserkAt = Long.MIN_VALUE;
        splintAt = Long.MIN_VALUE;
        bleedAt = Long.MIN_VALUE;
        busyAt = Long.MIN_VALUE / 2;
        shown = false;
        shownChange = Long.MIN_VALUE;
        // owner, debtCap and the totals are left as they are; the totals and the cap stay at least
        // 1.
        BerserkerBanner.clear();
    }

    public static void handle(BerserkerMessage message) {
        // Type 4 drops all client state; 1-3 are the berserk, splint and bleed events.
        if (message.type == 4) {
            reset();
            return;
        }
        rage = message.rage;
        debt = message.debt;
        // Scales and totals are floored at 1, matching their initial values, so they are never
        // zero.
        debtCap = Math.max(1, message.debtCap);
        berserk = message.berserk;
        berserkTotal = Math.max(1, message.berserkTotal);
        bleed = message.bleed;
        bleedTotal = Math.max(1, message.bleedTotal);
        splint = message.splint;
        splintTotal = Math.max(1, message.splintTotal);
        madness = message.madness;

        // Any update that leaves something on the counter restarts the 90-tick linger.
        if (busy()) {
            busyAt = clock;
        }
        // Each event stamps its own tick and forces busyAt, so the counter lingers even if the
        // numbers alone are not busy; the banner also needs its config flag.
        switch (message.type) {
            case 1 -> {
                berserkAt = clock;
                busyAt = clock;
                if (BerserkerConfig.flag(BerserkerKey.BANNER)) {
                    BerserkerBanner.show("hud.hyper_n_hieis_shenanigans.berserk", BerserkerBanner.BLOOD);
                }
            }
            case 2 -> {
                splintAt = clock;
                busyAt = clock;
                if (BerserkerConfig.flag(BerserkerKey.BANNER)) {
                    BerserkerBanner.show("hud.hyper_n_hieis_shenanigans.splint", BerserkerBanner.IRON);
                }
            }
            case 3 -> {
                bleedAt = clock;
                busyAt = clock;
                if (BerserkerConfig.flag(BerserkerKey.BANNER)) {
                    BerserkerBanner.show("hud.hyper_n_hieis_shenanigans.due", BerserkerBanner.DARK);
                }
            }
            default -> {
            }
        }
    }

    /** Suppresses the hurt flash for damage with no source while bleeding, and for
     *  10 ticks after the bleed ends. */
    public static void steady() {
        LocalPlayer lp = Minecraft.getInstance().player;
        // Only a live hurt flash caused by damage with no source is handled.
        if (lp == null || lp.hurtTime <= 0 || lp.getLastDamageSource() != null) {
            return;
        }
        if (bleed > 0) {
            bledAt = clock;
        }
        // bledAt updates only past the earlier check, so the 10-tick window counts from the last
        // sourceless hit seen while bleeding.
        if (clock - bledAt <= 10) {
            lp.hurtTime = 0;
        }
    }

    /** Per-tick countdowns and the berserk heartbeat. */
    public static void tick() {
        // The clock advances even outside a world, so banner and fade timing never stalls.
        clock++;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer lp = mc.player;
        if (lp == null || mc.level == null) {
            // Out of a world: drop the previous player's state.
            if (owner != null) {
                owner = null;
                reset();
            }
            return;
        }
        // Any new LocalPlayer instance gets fresh state, so nothing carries over from the previous
        // one.
        if (lp != owner) {
            owner = lp;
            reset();
        }
        // A dead player is wiped once and skips the countdowns until alive again.
        if (!lp.isAlive() || lp.isDeadOrDying()) {
            if (active() || busy()) {
                reset();
            }
            return;
        }

        // Only all four pieces count as worn, and taking one off ends berserk at once.
        worn = BerserkerLogic.pieces(lp) == 4;
        if (!worn && berserk > 0) {
            berserk = 0;
        }

        if (berserk > 0) {
            berserk--;
            double v = BerserkerConfig.number(BerserkerKey.HEARTBEAT);
            // Plays every 18 ticks while berserk, using the config value as pitch; a value of 0 or
            // less silences it.
            if (clock % 18 == 0 && v > 0) {
                mc.getSoundManager().play(SimpleSoundInstance.forUI(
                        SoundEvents.WARDEN_HEARTBEAT, 0.9f, (float) v));
            }
        }
        if (bleed > 0) {
            bleed--;
        }
        if (splint > 0) {
            splint--;
        }
        // Refreshing busyAt every busy tick makes presence's 90-tick linger start when the counter
        // goes idle.
        if (busy()) {
            busyAt = clock;
        }
    }
}
