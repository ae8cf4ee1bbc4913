/*
 * Two client-side particle variants share one class, chosen by a flag that each provider fixes
 * when it is made: falling, swaying, spinning petals tinted from a palette, and small rising blue
 * sparks. The constructor sets per-variant physics, size, lifetime and colour, and gives each
 * particle a random phase. Each tick then uses that phase and the particle's fraction of life to
 * drive motion and transparency. Light is overridden too, with petals kept at a minimum brightness
 * and sparks drawn at full brightness.
 */
package com.oblelin.client.particle;

import com.oblelin.ClientConfig;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

/**
 * Petals drifting and spinning downward, and faint blue sparks rising.
 * When the "other colors" roll hits, petals take one of the other palette
 * tints instead of the default one.
 */
public class BloomParticle extends TextureSheetParticle {

    private final SpriteSet sprites;
    private final boolean petal;
    /**
     * Random phase in [0, 2π) so the sway, spin and flicker of neighbouring particles stay out of
     * step.
     */
    private final float phase;

    // {r, g, b}: index 0 is the default petal tint, the rest are the rare tints.
    private static final float[][] PALETTE = {
            {0.62f, 0.80f, 1.00f}, // pale blue
            {1.00f, 0.62f, 0.80f}, // sakura pink
            {1.00f, 0.88f, 0.40f}, // golden yellow
            {0.80f, 0.70f, 1.00f}, // indigo violet
            {1.00f, 0.40f, 0.44f}, // crimson
            {1.00f, 0.68f, 0.30f}, // amber
            {0.97f, 0.97f, 1.00f}, // blossom white
            {0.50f, 0.92f, 1.00f}, // frost blue
    };

    protected BloomParticle(ClientLevel level, double x, double y, double z,
                            double xSpeed, double ySpeed, double zSpeed,
                            SpriteSet sprites, boolean petal) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.petal = petal;
        this.xd = xSpeed;
        this.yd = ySpeed;
        this.zd = zSpeed;
        this.hasPhysics = false;
        this.phase = random.nextFloat() * 6.2831855f;

        if (petal) {
            // Positive gravity makes petals fall; they live 50 to 89 ticks and are 0.09 to 0.18 in
            // size.
            this.friction = 0.96f;
            this.gravity = 0.012f;
            this.lifetime = 50 + random.nextInt(40);
            this.quadSize = 0.09f + random.nextFloat() * 0.09f;
            this.roll = random.nextFloat() * 6.2831855f;
            // Matching oRoll keeps the first frame from interpolating from a roll of zero.
            this.oRoll = this.roll;
            // ffOtherColors acts as a probability against nextFloat in [0, 1), so 0 always gives
            // the default tint and 1 or more always gives a rare one; a rare pick is uniform over
            // indices 1 to 7, never 0.
            float[] tint = random.nextFloat() < ClientConfig.ffOtherColors()
                    ? PALETTE[1 + random.nextInt(PALETTE.length - 1)] : PALETTE[0];
            this.rCol = tint[0];
            this.gCol = tint[1];
            this.bCol = tint[2];
        } else {
            // Faint blue spark.
            this.friction = 0.95f;
            // Negative gravity makes sparks rise; they live 30 to 59 ticks and are 0.05 to 0.11 in
            // size.
            this.gravity = -0.0015f;
            this.lifetime = 30 + random.nextInt(30);
            this.quadSize = 0.05f + random.nextFloat() * 0.06f;
            this.rCol = 0.72f;
            this.gCol = 0.88f;
            this.bCol = 1.0f;
        }
        this.pickSprite(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        if (this.removed) return;
        float t = (float) this.age / this.lifetime;
        if (petal) {
            // Soft sideways sway in flight.
            this.xd += Mth.sin(this.age * 0.18f + this.phase) * 0.0016;
            this.zd += Mth.cos(this.age * 0.15f + this.phase) * 0.0016;
            // The previous roll is saved before changing it, so rendering can interpolate the spin
            // between ticks.
            this.oRoll = this.roll;
            this.roll += 0.05f * Mth.sin(this.age * 0.2f + this.phase);
            // Fully opaque until 75% of life, then fades linearly: t = 0.875 gives alpha 0.5.
            this.alpha = t > 0.75f ? 1f - (t - 0.75f) / 0.25f : 1f;
        } else {
            // Sparks fade in over the first 20% of life and out after 60%, multiplied by a flicker
            // between 0.5 and 1.0; at t = 0.1, fadeIn is 0.5.
            float fadeIn = t < 0.2f ? t / 0.2f : 1f;
            this.alpha = (t > 0.6f ? 1f - (t - 0.6f) / 0.4f : 1f)
                    * fadeIn * (0.75f + 0.25f * Mth.sin(this.age * 0.7f + this.phase));
        }
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @Override
    protected int getLightColor(float partialTick) {
        if (petal) {
            // Petals keep a minimum block light so they stay visible in the dark.
            int light = super.getLightColor(partialTick);
            // In the packed value the high 16 bits hold sky light and the low 16 hold block light
            // shifted left by 4, so 0x90 is block level 9; sky light is kept as it is.
            return (light & 0xFFFF0000) | Math.max(light & 0xFFFF, 0x90);
        }
        // Sky and block light both at their maximum, so sparks glow even in darkness.
        return 0xF000F0; // fullbright
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        private final boolean petal;

        /**
         * The petal flag set here applies to every particle this provider creates.
         */
        public Provider(SpriteSet sprites, boolean petal) {
            this.sprites = sprites;
            this.petal = petal;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z,
                                       double xSpeed, double ySpeed, double zSpeed) {
            return new BloomParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites, this.petal);
        }
    }
}
