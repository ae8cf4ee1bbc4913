/*
 * Runs one scripted camera shot at a time around a point, for a summon, a phase change or a death.
 * Starting a shot records the point, the start game time and the length, and switches to third
 * person. tick ends the shot and hands back the earlier camera type. Each frame, hold gives a 0 to
 * 1 weight, look computes the wanted eye and angles and stores the eye for place, and bars draws
 * letterboxing scaled by the same weight.
 */
package com.oblelin.client.boss;

import com.oblelin.ClientConfig;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The boss cinematic camera: scripted shots around the fight with letterbox bars. {@link #summon},
 * {@link #phase} and {@link #death} are the three shots.
 */
public final class BossCamera {
    private static final int SHOT_NONE = 0;

    private static final int SHOT_SUMMON = 1;

    private static final int SHOT_PHASE = 2;

    private static final int SHOT_DEATH = 3;

    /** Ticks to ease into the shot, and again to ease back out. */
    private static final float FADE_TICKS = 14F;
    /** Which shot is running, or {@link #SHOT_NONE}. */
    private static int shot;
    /** Game time the shot started at. */
    private static long began;
    /** The shot's length in ticks. */
    private static int length;
    /** The point the shot is framed around. */
    private static Vec3 middle = Vec3.ZERO;
    /** The starting angle around {@link #middle}, taken from the player's side of it. */
    private static float turn;
    /** The camera type before the shot, so it can be handed back afterwards. */
    private static CameraType before;
    /** Where the shot puts the camera this frame, or null. */
    private static Vec3 spot;

    private BossCamera() {
    }

    /**
     * The summon shot lasts 124 ticks and needs the player within 44 blocks. It is timed from the
     * given game time rather than the level clock.
     */
    public static void summon(Vec3 altar, long gameTime) {
        start(SHOT_SUMMON, altar, gameTime, 124, 44D);
    }

    public static void phase(Vec3 boss, int ticks) {
        start(SHOT_PHASE, boss, now(), ticks, 40D);
    }

    /**
     * The death shot runs 104 ticks within 48 blocks and is the only shot that can cut into one
     * already running.
     */
    public static void death(Vec3 boss) {
        start(SHOT_DEATH, boss, now(), 104, 48D);
    }

    private static long now() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.level == null ? 0L : minecraft.level.getGameTime();
    }

    /** Starts a shot when cinematics are on and the player is close enough; only a death shot may replace a running one. */
    private static void start(int what, Vec3 at, long gameTime, int ticks, double within) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!ClientConfig.bossCinematics() || minecraft.player == null || minecraft.level == null
            || minecraft.player.isSpectator()
            || minecraft.player.position().distanceTo(at) > within
            || (shot != SHOT_NONE && what != SHOT_DEATH)) {
            return;
        }
        // The earlier camera type is saved only when no shot was running. A death shot that
        // replaces another therefore still restores the view from before the first shot.
        if (shot == SHOT_NONE) before = minecraft.options.getCameraType();
        shot = what;
        began = gameTime;
        length = ticks;
        middle = at;
        Vec3 from = minecraft.player.position().subtract(at);
        // The angle from the point toward the player, plus 0.45 radians, so the orbit begins a
        // little to one side of the player.
        turn = (float) Math.atan2(from.z, from.x) + 0.45F;
        minecraft.options.setCameraType(CameraType.THIRD_PERSON_BACK);
    }

    public static void tick() {
        if (shot == SHOT_NONE) return;
        Minecraft minecraft = Minecraft.getInstance();
        // The shot ends once its length has passed, when the level or player is gone, or when the
        // clock reads more than 20 ticks before the start.
        if (minecraft.level == null || minecraft.player == null
            || now() - began > length || now() < began - 20L) {
            shot = SHOT_NONE;
            spot = null;
            // The old camera type comes back only if the view is still third-person back, so a
            // type picked during the shot is kept.
            if (before != null && minecraft.options.getCameraType() == CameraType.THIRD_PERSON_BACK) {
                minecraft.options.setCameraType(before);
            }
            before = null;
        }
    }

    /** How much the shot owns the view right now, eased in over {@code FADE_TICKS} and back out over the end. 0 means the camera is fully yours. */
    public static float hold(float partial) {
        // This is a smoothstep of the lesser of the ease-in and ease-out ramps. In a 104-tick
        // shot, tick 7 gives a ramp of 0.5 and a weight of 0.5, ticks 14 to 90 give 1, and the
        // weight returns to 0 at 104.
        if (shot == SHOT_NONE) return 0F;
        float time = (now() - began) + partial;
        float in = Mth.clamp(time / FADE_TICKS, 0F, 1F);
        float out = Mth.clamp((length - time) / FADE_TICKS, 0F, 1F);
        float hold = Math.min(in, out);
        return hold * hold * (3F - 2F * hold);
    }

    /** The camera angle the shot wants this frame (yaw degrees, then pitch), blended toward real yaw/pitch by {@link #hold}, or null to use yours. */
    public static float[] look(Camera camera, float yaw, float pitch, float partial) {
        spot = null;
        float hold = hold(partial);
        Minecraft minecraft = Minecraft.getInstance();
        if (hold <= 0.001F || minecraft.level == null) return null;
        float time = (now() - began) + partial;
        float progress = Mth.clamp(time / length, 0F, 1F);

        Vec3 to;
        Vec3 eye;
        switch (shot) {
            case SHOT_SUMMON -> {
                // The camera spends 52 ticks closing from 11 to 8 blocks while the aim climbs,
                // then 72 ticks swinging wider and higher, 124 in all.
                if (time < 52F) {
                    float rise = time / 52F;
                    eye = orbit(turn + rise * 0.9F, 11F - rise * 3F, 3.4F - rise * 1.2F);
                    to = middle.add(0D, 1.3D + rise * rise * 2.4D, 0D);
                } else {
                    float swing = (time - 52F) / 72F;
                    eye = orbit(turn + 0.9F + swing * 0.35F, 8F + swing * 4.5F, 1.5F + swing * 0.6F);
                    to = middle.add(0D, 3.2D + Math.min(1F, swing * 2.2F) * 1.6D, 0D);
                }
            }
            case SHOT_DEATH -> {
                // The death shot orbits 1.3 radians while backing from 9 to 13 blocks and rising,
                // with the aim sinking from 3.4 to 1.2 above the point.
                eye = orbit(turn + progress * 1.3F, 9F + progress * 4F, 3F + progress * 2.5F);
                to = middle.add(0D, 3.4D - progress * 2.2D, 0D);
            }
            default -> {
                Vec3 viewer = minecraft.player == null ? middle : minecraft.player.position();
                Vec3 back = viewer.subtract(middle).multiply(1D, 0D, 1D);
                // The shot goes over the shoulder only when the player is 3 to 28 blocks out
                // horizontally, checked against squared lengths 9 and 784. (-z, x) is the sideways
                // direction for the 1.5-block offset; otherwise the camera orbits.
                if (back.lengthSqr() > 9D && back.lengthSqr() < 784D) {
                    Vec3 away = back.normalize();
                    eye = viewer.add(away.scale(3.6D - progress * 0.8D)).add(-away.z * 1.5D, 2.3D, away.x * 1.5D);
                } else {
                    eye = orbit(turn - 0.45F + progress * 0.25F, 7.5F - progress * 1.5F, 2.2F);
                }
                to = middle.add(0D, 4.2D, 0D);
            }
        }

        // Never hang the lens inside your own head: pull it clear if it wandered onto you.
        if (minecraft.player != null && eye.distanceTo(minecraft.player.getEyePosition()) < 1.6D) {
            eye = eye.add(0D, 1.7D, 0D);
        }

        // Pull the camera in front of any wall between it and the subject.
        BlockHitResult hit = minecraft.level.clip(new ClipContext(to, eye, ClipContext.Block.VISUAL,
            ClipContext.Fluid.NONE, minecraft.player));
        // The clip runs from the target to the eye, and a hit puts the eye 0.6 blocks short of it
        // but never nearer than 10% of the way. A hit 3 blocks out gives 2.4 blocks.
        if (hit.getType() != HitResult.Type.MISS) {
            Vec3 way = hit.getLocation().subtract(to);
            eye = to.add(way.scale(Math.max(0.1D, 1D - 0.6D / Math.max(0.6D, way.length()))));
        }

        Vec3 own = camera.getPosition();
        // The stored spot is blended from the real camera position by the same weight as the
        // angles.
        spot = own.add(eye.subtract(own).scale(hold));

        Vec3 look = to.subtract(eye);
        // Yaw is the atan2 angle in degrees minus 90, and pitch is negated because positive pitch
        // looks down. wrapDegrees makes the yaw blend take the shorter way round.
        float wantYaw = (float) (Mth.atan2(look.z, look.x) * (180D / Math.PI)) - 90F;
        float wantPitch = (float) -(Mth.atan2(look.y, look.horizontalDistance()) * (180D / Math.PI));
        return new float[]{yaw + Mth.wrapDegrees(wantYaw - yaw) * hold, pitch + (wantPitch - pitch) * hold};
    }

    private static Vec3 orbit(float angle, float far, float high) {
        return middle.add(Math.cos(angle) * far, high, Math.sin(angle) * far);
    }

    /** Where the shot is putting the camera this frame, or null if not shooting. */
    public static Vec3 place() {
        return spot;
    }

    public static void bars(GuiGraphics graphics, float partial) {
        float hold = hold(partial);
        if (hold <= 0.01F) return;
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        // Each bar is 11.5% of the screen height at full weight, drawn at z 5000 to sit in front
        // of lower GUI layers.
        int bar = Math.round(height * 0.115F * hold);
        graphics.pose().pushPose();
        graphics.pose().translate(0F, 0F, 5000F);
        graphics.fill(0, 0, width, bar, 0xFF000000);
        graphics.fill(0, height - bar, width, height, 0xFF000000);
        graphics.pose().popPose();
    }
}
