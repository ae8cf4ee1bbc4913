/*
 * Works out how thick the smoke is at the camera from the altars in Altars.SEEN, easing a shared
 * value towards it each tick. From that value it spawns ash and embers and changes the fog
 * distance and colour. inside() and here() use the same square column around each altar that is
 * not alone. room() keeps particles out of a small sphere around the camera and out of the
 * short-lived clearings that clear() records.
 */
package com.oblelin.client.boss;

import com.oblelin.ClientConfig;
import com.oblelin.block.AltarBlockEntity;
import com.oblelin.boss.Altars;
import com.oblelin.client.particle.BossParticle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** The smoky air around the altars.
 *
 *  Everything here flows from one value, how thick the smoke is where the
 *  camera stands: ash and ember particles around the camera, a shorter fog
 *  distance and a fog colour pulled towards smoke. */
public final class CityAir {

    /**
     * The eased strength of the air at the camera, from 0 to 1. Only tick() writes it; the fog
     * methods read it through amount().
     */
    private static float thick;

    private static final float FRINGE = 14;   // blocks of fade at the edge of the air
    private static final float EYE_CLEAR = 9;
    /**
     * How many ticks a clearing lasts after its most recent clear() call.
     */
    private static final int KEEP = 6;
    /**
     * Each entry holds x, y, z, radius and its expiry game time, in that order.
     */
    private static final List<double[]> CLEARINGS = new ArrayList<>();

    private CityAir() {}

    /** Keeps particles out of a sphere around {@code centre} for the next few
     *  ticks. Calling again for the same spot refreshes that clearing. */
    public static void clear(Vec3 centre, double radius) {
        var level = Minecraft.getInstance().level;
        if (level == null) return;
        long until = level.getGameTime() + KEEP;
        // Expired entries are removed only here; room() skips them on its own in the meantime.
        CLEARINGS.removeIf(c -> c[4] < level.getGameTime());
        for (var c : CLEARINGS) {
            // One clearing per spot: a near-identical centre is refreshed
            // instead of added again.
            if (Math.abs(c[0] - centre.x) < 0.5 && Math.abs(c[1] - centre.y) < 0.5
                    && Math.abs(c[2] - centre.z) < 0.5) {
                c[0] = centre.x; c[1] = centre.y; c[2] = centre.z;
                c[3] = radius; c[4] = until; return;
            }
        }
        CLEARINGS.add(new double[] {centre.x, centre.y, centre.z, radius, until});
    }

    /** How much room there is for smoke at this point: 0 close to the camera
     *  or inside a clearing, 1 where nothing keeps it out. */
    public static float room(double x, double y, double z) {
        var mc = Minecraft.getInstance();
        // Keep the air clear right around the camera.
        float here = 1;
        var eye = mc.gameRenderer.getMainCamera().getPosition();
        double e = Math.sqrt((x - eye.x) * (x - eye.x) + (y - eye.y) * (y - eye.y)
                + (z - eye.z) * (z - eye.z));
        // Zero within 4.5 blocks of the camera, rising linearly to one at 9 blocks; for example,
        // 6.75 blocks gives 0.5.
        here = Mth.clamp((float) ((e - 4.5) / 4.5), 0, 1);
        if (mc.level == null || CLEARINGS.isEmpty()) return here;
        long now = mc.level.getGameTime();
        for (var c : CLEARINGS) {
            if (c[4] < now) continue;
            double d = Math.sqrt((x - c[0]) * (x - c[0]) + (y - c[1]) * (y - c[1])
                    + (z - c[2]) * (z - c[2]));
            // Soft at the edge of the hole, so the smoke comes back gradually
            // and not as a step.
            here = Math.min(here, Mth.clamp((float) ((d - c[3] * 0.6) / (c[3] * 0.4)), 0, 1));
        }
        return here;
    }

    // --- geometry ------------------------------------------------------

    private static boolean alone(BlockPos altar) {
        var level = Minecraft.getInstance().level;
        return level != null && level.getBlockEntity(altar) instanceof AltarBlockEntity found && found.alone();
    }

    /** Whether this point lies within the air of any known altar that is not
     *  alone: 56 blocks out to either side, from 30 below to 90 above it. */
    public static boolean inside(Vec3 at) {
        for (var altar : Altars.SEEN) {
            if (alone(altar)) continue;
            // The horizontal distance is the larger of the x and z offsets from the block centre,
            // so the region is a square column rather than a circle.
            double dh = Math.max(Math.abs(at.x - altar.getX() - 0.5), Math.abs(at.z - altar.getZ() - 0.5));
            double dv = at.y - altar.getY();
            if (dh <= 56 && dv >= -30 && dv <= 90) return true;
        }
        return false;
    }

    /** How much of the city air is over this point: one up to 50 blocks from
     *  an altar, fading to zero at 64. */
    private static float here(Vec3 eye) {
        float best = 0;
        for (var altar : Altars.SEEN) {
            if (alone(altar)) continue;
            double dh = Math.max(Math.abs(eye.x - altar.getX() - 0.5), Math.abs(eye.z - altar.getZ() - 0.5));
            double dv = eye.y - altar.getY();
            if (dv < -30 || dv > 90) continue;
            // Full strength when dh is 50 or less, then fading over FRINGE; 57 blocks gives 7/14 =
            // 0.5, and 64 or more gives 0.
            best = Math.max(best, Mth.clamp((float) (64 - dh) / FRINGE, 0, 1));
        }
        return best;
    }

    // --- the tick ------------------------------------------------------

    public static void tick() {
        var mc = Minecraft.getInstance();
        var level = mc.level;
        // Zeroing here instead of easing means the air builds up again from nothing after a pause
        // or a change of world.
        if (level == null || mc.player == null || mc.isPaused()) { thick = 0; return; }
        var eye = mc.gameRenderer.getMainCamera().getPosition();

        // Ease towards the air at the camera, both in and out, so it never
        // snaps.
        float want = here(eye);
        // Each tick closes 4% of the gap, so about 17 ticks cover half the distance to the target.
        thick += (want - thick) * 0.04f;

        // Both settings scale the spawning on top of thick; below 0.02, nothing spawns.
        float k = thick * (float) ClientConfig.cityAir() * (float) ClientConfig.particleDensity();
        if (k < 0.02f) return;
        var rand = level.random;

        // Ash flakes drifting around the camera, more the thicker the air.
        float n = 6 * k;
        // Spawns floor(n) flakes, plus one more with a chance equal to the fraction, so the
        // average is n; for example, n = 2.4 gives 2 flakes, or 3 with probability 0.4.
        for (int i = Mth.floor(n) + (rand.nextFloat() < n - Mth.floor(n) ? 1 : 0); i > 0; i--) {
            var at = eye.add((rand.nextDouble() - 0.5) * 30, -1 + rand.nextDouble() * 11, (rand.nextDouble() - 0.5) * 30);
            var p = BossParticle.make(level, BossParticle.FLECK, at,
                    new Vec3(0.03 + rand.nextDouble() * 0.02, -0.03, (rand.nextDouble() - 0.5) * 0.02),
                    0.32f + rand.nextFloat() * 0.2f, 0, 0);
            // Skip flakes too close to the camera or inside a clearing.
            if (p == null || !(room(at.x, at.y, at.z) > 0.5f)) continue;
            // Grey in varying shades.
            float g = 0.36f + rand.nextFloat() * 0.2f;
            mc.particleEngine.add(p.drifting(0.025f, 90 + rand.nextInt(70)).tinted(g, g, g).ash());
        }

        // Now and then an ember rising past the camera.
        if (rand.nextFloat() < 0.4f * k) {
            var at = eye.add((rand.nextDouble() - 0.5) * 26, -2 + rand.nextDouble() * 5, (rand.nextDouble() - 0.5) * 26);
            var p = BossParticle.make(level, BossParticle.SPARK, at,
                    new Vec3((rand.nextDouble() - 0.5) * 0.03, 0.04, (rand.nextDouble() - 0.5) * 0.03),
                    0.45f, 0, 0);
            if (p != null && room(at.x, at.y, at.z) > 0.5f) mc.particleEngine.add(p.drifting(-0.03f, 36 + rand.nextInt(30))
                    .tinted(1, 0.55f + rand.nextFloat() * 0.2f, 0.15f).ash());
        }

    }

    /** The air's strength with the city air setting applied. */
    private static float amount() {
        return thick * (float) ClientConfig.cityAir();
    }

    /** Why the air is or is not there, when you cannot see it for yourself. */
    public static String report() {
        var eye = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        return String.format("thick %.2f, eye %.0f %.0f %.0f, altars %s",
                thick, eye.x, eye.y, eye.z, Altars.SEEN);
    }

    // --- the fog -------------------------------------------------------

    /** The fog distance, shortened by the air but never below 72. */
    public static float far(float wanted) {
        float k = amount();
        // At full strength the distance shrinks by 35%: 256 becomes 166.4, while 96 would give
        // 62.4 and is held at 72.
        return k < 0.01f ? wanted : Math.min(wanted, Math.max(72, wanted * (1 - 0.35f * k)));
    }

    /** A fog colour channel pulled towards the colour of the smoke. */
    public static float tint(float colour, int channel) {
        // Moves at most 55% of the way to the target, which is 0.24, 0.20 or 0.19 for channel 0, 1
        // or any other; a red of 0.8 at full strength becomes 0.492.
        float k = amount() * 0.55f;
        float smoke = channel == 0 ? 0.24f : channel == 1 ? 0.20f : 0.19f;
        return colour + (smoke - colour) * k;
    }

    /** True when the air is thick enough to matter. */
    public static boolean inSmoke() {
        // Uses the same 0.01 cutoff as far(), so both agree on when the air takes effect.
        return amount() >= 0.01f;
    }

}
