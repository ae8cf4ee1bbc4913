/*
 * Implements the Ki Blast particle: one class with three kinds, fixed by whichever provider
 * created it. The constructor sets each kind's physics, lifetime, size and tint on top of
 * vanilla's randomized defaults. tick then reshapes size and alpha from the fraction of life used
 * after vanilla movement. Only debris collides with blocks, and it switches gravity on midway
 * through its life.
 */
package com.oblelin.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

/**
 * One particle of the Ki Blast: a small glowing mote, a flickering bolt, or a
 * piece of debris that later falls under gravity.
 */
public class KiParticle extends TextureSheetParticle {

    /**
     * Private kind codes, reachable only through the three providers below.
     */
    private static final int MOTE = 0;   // small bright mote that fades at the end
    private static final int BOLT = 1;   // short flickering bolt
    private static final int PEBBLE = 2; // debris with physics that later falls

    private final SpriteSet sprites;
    private final int kind;
    /**
     * Size after the constructor's scaling, kept so tick can shrink motes from a fixed starting
     * point.
     */
    private final float baseSize;

    protected KiParticle(ClientLevel level, double x, double y, double z,
                         double vx, double vy, double vz, SpriteSet sprites, int kind) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.kind = kind;
        this.xd = vx;
        this.yd = vy;
        this.zd = vz;

        if (kind == MOTE) {
            this.hasPhysics = false;
            this.gravity = 0;
            this.friction = 0.93f;
            this.lifetime = 12 + this.random.nextInt(16);
            // Multiplies vanilla's randomized default size by 0.8 to 1.9 rather than replacing it.
            this.quadSize *= 0.8f + this.random.nextFloat() * 1.1f;
            // a random slight cool tint
            float cool = this.random.nextFloat();
            // A cool value of 1 gives red 0.4 and green 0.88. At 0 the mote stays white.
            this.rCol = 1.0f - 0.6f * cool;
            this.gCol = 1.0f - 0.12f * cool;
            this.bCol = 1.0f;
            // Motes animate through the sprite set by age, and tick keeps advancing the frame.
            setSpriteFromAge(sprites);
        } else if (kind == BOLT) {
            this.hasPhysics = false;
            this.gravity = 0;
            this.friction = 1.0f;
            this.lifetime = 3 + this.random.nextInt(4);
            this.quadSize *= 2.0f + this.random.nextFloat() * 2.4f;
            this.roll = this.random.nextFloat() * Mth.TWO_PI;
            this.oRoll = this.roll;
            pickSprite(sprites);
        } else {
            // debris: flies with its initial motion, then gravity catches it
            this.hasPhysics = true;
            // Starting with zero gravity lets the first half of the flight follow the launch
            // velocity in a straight, slowly damped line.
            this.gravity = 0;            // turned on later, see tick()
            this.friction = 0.97f;
            this.lifetime = 34 + this.random.nextInt(30);
            this.quadSize *= 0.35f + this.random.nextFloat() * 0.6f;
            this.roll = this.random.nextFloat() * Mth.TWO_PI;
            this.oRoll = this.roll;
            // brightness varies per piece
            float glint = 0.75f + this.random.nextFloat() * 0.25f;
            this.rCol = this.gCol = this.bCol = glint;
            pickSprite(sprites);
        }
        this.baseSize = this.quadSize;
    }

    @Override
    public void tick() {
        // Vanilla tick moves the particle, applies friction and gravity, collides debris with
        // blocks and removes the particle at the end of its lifetime.
        super.tick();
        if (removed) return;
        float t = this.age / (float) this.lifetime;

        if (kind == MOTE) {
            setSpriteFromAge(sprites);
            // bright the whole way; only the end fades
            this.alpha = t > 0.6f ? 1f - (t - 0.6f) / 0.4f : 1f;
            this.quadSize = this.baseSize * (1f - 0.5f * t);
        } else if (kind == BOLT) {
            // flicker; re-pick the sprite and spin on even ticks
            this.alpha = (this.age % 2 == 0) ? 1f : 0.55f;
            if (this.age % 2 == 0) {
                pickSprite(sprites);
                this.roll += 1.3f;
                this.oRoll = this.roll;
            }
        } else {
            // the debris starts falling past the middle of its life
            this.gravity = t > 0.55f ? 0.9f : 0f;
            // Saving the old roll before adding the spin lets the angle interpolate smoothly
            // between frames.
            this.oRoll = this.roll;
            this.roll += 0.05f;
            // slows down on the ground
            if (this.onGround) {
                // Applied on top of the 0.97 friction, so a landed piece quickly stops sliding.
                this.xd *= 0.6;
                this.zd *= 0.6;
            }
            if (t > 0.8f) this.alpha = 1f - (t - 0.8f) / 0.2f;
        }
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @Override
    protected int getLightColor(float partialTick) {
        // debris takes the world's light; the other kinds are full-bright
        return this.kind == PEBBLE ? super.getLightColor(partialTick) : (15 << 20) | (15 << 4);
    }

    public static class MoteProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public MoteProvider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double vx, double vy, double vz) {
            return new KiParticle(level, x, y, z, vx, vy, vz, this.sprites, MOTE);
        }
    }

    public static class BoltProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public BoltProvider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double vx, double vy, double vz) {
            return new KiParticle(level, x, y, z, vx, vy, vz, this.sprites, BOLT);
        }
    }

    public static class PebbleProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public PebbleProvider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double vx, double vy, double vz) {
            return new KiParticle(level, x, y, z, vx, vy, vz, this.sprites, PEBBLE);
        }
    }
}
