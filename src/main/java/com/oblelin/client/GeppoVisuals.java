/*
 * Plays the client-side Geppo effects: kick and cast emit sounds and particles, end plays only a
 * sound, and all three return at once unless the entity is in a ClientLevel. kick also stamps a
 * body-facing deadline into FACING and bumps the entity's TURNS count to choose an animation;
 * tick, which has to run every client tick, reads FACING to pin body yaw to head yaw and prunes
 * it. Particle counts scale with particle density and the effects multiplier (capped at 1.5 for
 * counts), and sound volume with the Geppo volume setting. clearForNewSession empties both maps,
 * whose entries are keyed by entity id.
 */
package com.oblelin.client;

import com.oblelin.ClientConfig;
import com.oblelin.client.particle.GeppoParticle;
import com.oblelin.movement.GeppoShape;
import com.oblelin.registry.ModSounds;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Client side of Geppo: the cast/kick/end sounds, particles, animation and camera pulse.
 *
 * <p>Everything is cosmetic: with {@link ClientConfig#geppoEffects()} at 0 no particles are emitted.
 */
public final class GeppoVisuals {
    private GeppoVisuals() {}

    /** Per-entity kick count, fed to the kick animation so consecutive kicks can vary. */
    private static final Map<Integer, Integer> TURNS = new HashMap<>();
    /**
     * Client-only body-facing lock per entity, expiring at an absolute game time. While active the body
     * rotation is pinned to the head rotation.
     */
    private static final Map<Integer, Long> FACING = new HashMap<>();
    /**
     * Length of the facing lock in game ticks. kick stores now+24 as the expiry, and tick keeps
     * pinning until the game time passes it, so the lock covers game times now through now+24.
     */
    private static final int FACING_TICKS = 24;

    /**
     * Launch effect for a Geppo kick: the kick sound, a burst under the foot, streaks around the body in
     * third person and speedlines in first person. {@code own} gates the camera pulse (caster only).
     */
    public static void kick(Entity host, Vec3 dir, int shape, boolean own) {
        // Only a client level offers the particle engine and local sound playback used below, so
        // other levels get no effect at all.
        if (!(host.level() instanceof ClientLevel level)) return;
        Minecraft mc = Minecraft.getInstance();
        RandomSource rnd = level.random;
        // A near-zero direction (squared length under 1e-6) falls back to straight up. This keeps
        // normalize from dividing by roughly zero and gives every offset below a usable axis.
        Vec3 d = dir.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : dir.normalize();
        // Chooses the motion cue: body streaks for other viewers or third person, and screen-space
        // speedlines for a caster looking through their own eyes.
        boolean firstPersonSelf = own && mc.options.getCameraType().isFirstPerson();

        // Pin the displayed body facing to the head for a short window, and count this entity's kicks
        // for the animation.
        FACING.put(host.getId(), level.getGameTime() + FACING_TICKS);
        if (host instanceof Player p) {
            // merge starts at 1 and adds one per kick (1, 2, 3...), and only clearForNewSession
            // resets it, so the animation picked can differ from one kick to the next.
            int jump = TURNS.merge(host.getId(), 1, Integer::sum);
            GeppoAnimations.play(p, GeppoShape.animation(shape, jump));
        }
        // Pitch is randomised between 0.92 and 1.08 so repeated kicks don't sound identical.
        play(level, host.position().add(0, 0.6, 0), ModSounds.GEPPO_KICK.get(), 0.9F, 0.92F + rnd.nextFloat() * 0.16F);
        double mul = ClientConfig.geppoEffects();
        double density = ClientConfig.particleDensity();
        // An effects setting at or below 0.01 skips every particle, including the speedlines gated
        // further down, but not the sound or the camera pulse.
        if (mul > 0.01) {
            Vec3 away = d.scale(-1.0);                        // opposite the kick direction
            // The foot point sits 0.3 up and 0.3 back along the reverse kick direction, so a kick
            // toward east puts the burst just west of the feet.
            Vec3 foot = host.position().add(0, 0.3, 0).add(away.scale(0.3));

            // Burst under the foot.
            add(GeppoParticle.make(level, GeppoParticle.RING, foot, away, (float) mul, 1.0f, 0));
            add(GeppoParticle.make(level, GeppoParticle.RING_THIN, foot.add(away.scale(0.2)), away, (float) mul * 1.25f, 1.0f, 2));
            add(GeppoParticle.make(level, GeppoParticle.FLASH, foot.add(0, 0.1, 0), Vec3.ZERO, (float) mul, 1.0f, 0));

            // Worked count: with density 1.0 and effects 2.0, the cap gives 1.5, so 4 or 5 base
            // puffs become round(6.0)=6 or round(7.5)=8. The same cap gives sparks round(10.5)=11
            // and streaks 12.
            int puffs = (int) Math.round((4 + rnd.nextInt(2)) * density * Math.min(1.5, mul));
            for (int i = 0; i < puffs; i++) {
                Vec3 sd = new Vec3(rnd.nextGaussian(), rnd.nextGaussian() * 0.5, rnd.nextGaussian()).scale(0.05);
                Vec3 pos = foot.add(rnd.nextGaussian() * 0.2, rnd.nextGaussian() * 0.12, rnd.nextGaussian() * 0.2);
                add(GeppoParticle.make(level, GeppoParticle.PUFF, pos, away.scale(0.07).add(sd), (float) mul, 1.0f, rnd.nextInt(2)));
            }
            int sparks = (int) Math.round(7 * density * Math.min(1.5, mul));
            for (int i = 0; i < sparks; i++) {
                // A random unit vector scaled to 0.18 to 0.30 sprays sparks out from the foot in
                // every direction.
                Vec3 sd = new Vec3(rnd.nextGaussian(), rnd.nextGaussian(), rnd.nextGaussian()).normalize().scale(0.18 + rnd.nextFloat() * 0.12);
                add(GeppoParticle.make(level, GeppoParticle.SPARK, foot, sd, (float) mul, 1.0f, 0));
            }

            // Streaks around the body in third person only; a first-person caster gets the speedlines below.
            if (!firstPersonSelf) {
                int lines = (int) Math.round(8 * density * Math.min(1.5, mul));
                for (int i = 0; i < lines; i++) {
                    Vec3 pos = host.position().add(rnd.nextGaussian() * 0.28, 0.1 + rnd.nextFloat() * 1.7, rnd.nextGaussian() * 0.28);
                    // Streaks drift slowly along the kick direction. Where the other particles
                    // pass the effects multiplier, these pass a fixed 1.0.
                    add(GeppoParticle.make(level, GeppoParticle.STREAK, pos, d.scale(0.04), 1.0f, 0.9f + rnd.nextFloat() * 0.9f, rnd.nextInt(2)));
                }
            }
        }

        if (firstPersonSelf && ClientConfig.geppoSpeedLines() && mul > 0.01) speedLines(level, mc, d, rnd, density);

        // Only the caster's own client pulses its camera; other viewers of the kick get none.
        if (own) CameraVisuals.pulse((float) (5.0 * ClientConfig.geppoFov()), 9);   // brief camera pulse, scaled by the FOV setting
    }

    /**
     * Per-tick follow-through: pins the body rotation to the head rotation while an entity's facing lock is
     * active, and drops expired entries and entries for entities that are gone.
     */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, any remaining locks are dropped rather than kept, since their ids
        // and deadlines refer to a world that is no longer present.
        if (FACING.isEmpty() || mc.level == null) { if (!FACING.isEmpty()) FACING.clear(); return; }
        long now = mc.level.getGameTime();
        FACING.entrySet().removeIf(e -> {
            Entity ent = mc.level.getEntity(e.getKey());
            // An entry is removed when its id no longer resolves to a living entity or the game
            // time is past its deadline. Otherwise it stays and pins the body.
            if (!(ent instanceof LivingEntity le) || now > e.getValue()) return true;
            le.yBodyRot = le.yHeadRot;                       // pin the body to the head over the lock window
            // The previous-tick values are copied too, so render interpolation between the old and
            // new body yaw can't swing away from the head.
            le.yBodyRotO = le.yHeadRotO;
            return false;
        });
    }

    /**
     * Speedlines around the player's own view: streaks placed in a ring ahead of the eye that move back
     * against the kick direction. Cosmetic, first-person only.
     */
    private static void speedLines(ClientLevel level, Minecraft mc, Vec3 d, RandomSource rnd, double density) {
        // Camera-space basis: fwd = where we're looking, right/up = the screen axes.
        Vec3 eye = mc.player.getEyePosition();
        Vec3 fwd = mc.player.getViewVector(1.0f);
        // World up crossed with the view direction gives a horizontal right axis. Looking straight
        // up or down makes it vanish, which is why +X is the fallback.
        Vec3 right = new Vec3(0, 1, 0).cross(fwd);
        right = right.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : right.normalize();
        // fwd and right are perpendicular unit vectors here, so their cross product completes an
        // orthonormal screen basis without normalising.
        Vec3 up = fwd.cross(right);
        // Twelve lines at density 1.0, 6 at density 0.5, and none at density 0.
        int n = (int) Math.round(12 * density);
        for (int i = 0; i < n; i++) {
            double a = rnd.nextFloat() * (float) (Math.PI * 2);
            double r = 0.9 + rnd.nextFloat() * 1.6;                                              // off-centre ring, not the view axis
            double ahead = 2.4 + rnd.nextFloat() * 2.2;                                          // out ahead of the eye
            // Combining the ranges, each line lands 0.9 to 2.5 blocks from the view axis and 2.4
            // to 4.6 blocks ahead, leaving the middle of the screen clear.
            Vec3 pos = eye.add(fwd.scale(ahead)).add(right.scale(Math.cos(a) * r)).add(up.scale(Math.sin(a) * r));
            Vec3 sd = d.scale(-0.9);                                                             // streak back against the kick direction
            add(GeppoParticle.make(level, GeppoParticle.STREAK, pos, sd, 0.8f, 2.2f + rnd.nextFloat() * 1.4f, 0));
        }
    }

    // --- cast + end -------------------------------------------------------------------------

    /** Cast effect at the feet: the cast sound, two ring particles and a ring of puffs. */
    public static void cast(Entity host) {
        if (!(host.level() instanceof ClientLevel level)) return;
        RandomSource rnd = level.random;
        play(level, host.position().add(0, 0.6, 0), ModSounds.GEPPO_CAST.get(), 0.9F, 1.0F);
        double mul = ClientConfig.geppoEffects();
        // The cast sound has already played at this point, so a zero effects setting still leaves
        // it audible.
        if (mul <= 0.01) return;
        Vec3 base = host.position().add(0, 0.12, 0);
        add(GeppoParticle.make(level, GeppoParticle.RING, base, new Vec3(0, 1, 0), (float) mul * 0.9f, 1.0f, 0));
        add(GeppoParticle.make(level, GeppoParticle.RING_THIN, base, new Vec3(0, 1, 0), (float) mul, 1.0f, 3));
        // At density 1.0 and effects 1.0 this gives 6 puffs; effects settings above 1.5 add no
        // more.
        int n = (int) Math.round(6 * ClientConfig.particleDensity() * Math.min(1.5, mul));
        for (int i = 0; i < n; i++) {
            double a = rnd.nextFloat() * (float) (Math.PI * 2);
            // Each puff gets a horizontal direction at a random angle with a slight rise, moving
            // at speed 0.07. It starts twice that far out (0.14) and keeps moving outward.
            Vec3 sd = new Vec3(Math.cos(a), 0.05, Math.sin(a)).scale(0.07);
            add(GeppoParticle.make(level, GeppoParticle.PUFF, base.add(sd.scale(2.0)), sd, (float) mul, 1.0f, 0));
        }
    }

    /** End effect: plays the end sound at the entity. */
    public static void end(Entity host) {
        if (!(host.level() instanceof ClientLevel level)) return;
        // This is sound only, so it plays even with effects at 0. Its base volume is 0.8, against
        // 0.9 for cast and kick.
        play(level, host.position().add(0, 0.6, 0), ModSounds.GEPPO_END.get(), 0.8F, 1.0F);
    }

    // --- helpers ----------------------------------------------------------------------------

    /** Local client-side sound, scaled by the Geppo volume setting; skipped when nearly silent. */
    private static void play(ClientLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        float v = volume * (float) ClientConfig.geppoVolume();
        // Example: base 0.9 with the volume setting at 0.5 plays at 0.45; a setting of 0 skips
        // playback entirely.
        if (v <= 0.01f) return;
        // The final false plays the sound without distance delay.
        level.playLocalSound(at.x, at.y, at.z, sound, SoundSource.PLAYERS, v, pitch, false);
    }

    /** Spawn into the particle engine, ignoring null particles. */
    private static void add(GeppoParticle p) {
        // Null results from make are dropped rather than handed to the particle engine.
        if (p != null) Minecraft.getInstance().particleEngine.add(p);
    }

    /** Drop all visual state for a new session. */
    public static void clearForNewSession() {
        // Both maps are keyed by entity id, and ids from the old session say nothing about
        // entities in the new one.
        TURNS.clear();
        FACING.clear();
    }
}
