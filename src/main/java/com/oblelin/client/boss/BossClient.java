/*
 * Turns numbered boss messages from the server into client actions, and turns each fighting boss's
 * tick into bar and music state. The per-boss tick claims one watched boss, zeroes its quiet count
 * and copies its health, phase, seals and notches into BossBar. The global tick counts quiet ticks
 * and hides the bar after 30. Both ticks must run every client tick for the bar to hide on time.
 */
package com.oblelin.client.boss;

import com.oblelin.BossNet;
import com.oblelin.boss.BossMessage;
import com.oblelin.boss.Difficulty;
import com.oblelin.entity.MahoragaEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** The client half of all that: the screens, the bar, the overlay, the music. */
public final class BossClient {

    /**
     * Written from a type 0 message's info or a type 5 message's value; nothing shown here reads
     * it.
     */
    public static long seen;

    /** The boss whose bar is shown, and how many ticks it has been since it
     *  was last seen fighting. */
    private static int watched = -1;
    private static int quiet;

    private BossClient() {}

    public static void handle(BossMessage message) {
        var mc = Minecraft.getInstance();
        switch (message.type) {
            case 0 -> {
                if (message.info == null) return;
                seen = message.info.seen;
                // Held in a local so the screen's callback sends back the altar named by this
                // message, whatever arrives later.
                var altar = message.position;
                mc.setScreen(new SummonScreen(message.info) {
                    @Override protected void begun(Difficulty difficulty) {
                        BossNet.toServer(BossMessage.begin(altar, difficulty.seals()));
                    }
                });
            }
            case 4 -> BossEffects.play(message);
            case 3 -> BossEffects.ritual(message);
            case 6 -> BossEffects.over(message);
            case 5 -> seen = message.l;

            // The refusal value picks the key ending: 1 gives scroll, 2 gives under_way, any other
            // value gives altar.
            case 2 -> mc.gui.setOverlayMessage(Component.translatable(
                    "boss.hyper_n_hieis_shenanigans.mahoraga.refuse."
                    + (message.a == 1 ? "scroll" : message.a == 2 ? "under_way" : "altar")), false);

            case 7 -> BossWarning.heard(message.a);

            default -> {}
        }
    }

    /** Runs the boss's effects, and while it is alive and fighting, feeds the
     *  bar and keeps the music wanted. */
    public static void tick(MahoragaEntity boss) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || boss.view.display) return;
        BossEffects.tick(boss);
        if (!boss.fighting() || !boss.isAlive()) return;

        // Only one bar at a time: the watched boss keeps it while it still
        // fights and is no farther away than this one.
        if (watched != boss.getId()) {
            // A different boss takes over only when nothing is watched, the watched entity is
            // missing or not fighting, or this one is strictly closer; at an equal distance the
            // current one keeps the bar.
            if (watched >= 0 && mc.level != null
                    && mc.level.getEntity(watched) instanceof MahoragaEntity other
                    && other.fighting() && other.distanceToSqr(mc.player) <= boss.distanceToSqr(mc.player)) return;
            watched = boss.getId();
            BossBar.reset();
        }
        // Zeroed on every tick the watched boss fights, so the 30-tick count in tick() only counts
        // ticks without it.
        quiet = 0;
        // Music plays while the player is in the city air, or while the boss
        // is outside it.
        if (CityAir.inside(mc.player.getEyePosition()) || !CityAir.inside(boss.position()))
            BossMusic.want();

        BossBar.shown = true;
        // The max of 1 avoids dividing by zero; for example, 150 of 300 health gives 0.5.
        BossBar.health = boss.getHealth() / Math.max(1, boss.getMaxHealth());
        BossBar.phase = boss.phase();
        BossBar.enraged = boss.phase() >= 2;
        BossBar.seals = boss.seals();
        BossBar.notches = boss.notches();
    }

    /** Hides the bar once no watched boss has been seen fighting for 30 ticks. */
    public static void tick() {
        BossEffects.tick();
        BossWarning.tick();
        if (watched < 0 || ++quiet <= 30) return;
        watched = -1;
        BossBar.shown = false;
    }
}
