/*
 * Drives three particle kinds selected by an int constant: large spinning smoke that fades in and
 * cools from warm to grey, self-lit flickering sparks, and small blood drops that fall with
 * collisions enabled. The constructor fixes lifetime, size, friction, gravity and spin per kind.
 * tick then updates alpha, colour, size and roll from the elapsed life fraction. A caller holding
 * a particle can pin its colour with lock, which sets a flag that tick checks before writing
 * colour, and can nudge it upward with liftOffGround.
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
 * Steam, sparks and blood for the Colossal Titan effects.
 *
 * <p>Three kinds:
 * <ul>
 *   <li>{@link #SMOKE} - a large, slowly growing and spinning puff that cools from
 *       warm to grey and rises very slightly.</li>
 *   <li>{@link #SPARK} - a small additive, fully bright spark that flickers and fades
 *       from white-yellow to amber.</li>
 *   <li>{@link #BLOOD} - a tiny drop with physics that falls under heavy gravity.</li>
 * </ul>
 */
public class TitanParticle extends TextureSheetParticle {
    /** Particle kinds. */
    public static final int SMOKE = 0;
    public static final int SPARK = 1;
    public static final int BLOOD = 2;

    private final SpriteSet sprites;
    /**
     * This is compared against SMOKE, SPARK and BLOOD. Any other value takes the default branch in
     * the constructor and tick, but the smoke branch of getLightColor, and gets no collisions.
     */
    private final int kind;
    private final float spin;
    /** Set once a fixed colour has been applied via {@link #lock}, so the
     * colour curve in {@link #tick} does not overwrite it. */
    private boolean locked;

    protected TitanParticle(ClientLevel level, double x, double y, double z,
                            double dx, double dy, double dz, SpriteSet sprites, int kind) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.kind = kind;
        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
        // Blood is the exception: it falls and lands. Everything else ignores collisions.
        this.hasPhysics = kind == BLOOD;

        switch (kind) {
            case SMOKE -> {
                // Smoke lives 50 to 89 ticks and starts 1.6 to 3.0 across; its small negative
                // gravity gives a very slight rise.
                this.lifetime = 50 + this.random.nextInt(40);
                this.quadSize = 1.6F + this.random.nextFloat() * 1.4F;
                this.friction = 0.93F;
                this.gravity = -0.0006F;
                // Starts invisible and fades in during tick.
                this.alpha = 0.0F;
                this.roll = this.random.nextFloat() * (float) Math.PI * 2.0F;
                // Spin is up to 0.015 radians per tick in either direction, and tick adds it to
                // roll.
                this.spin = (this.random.nextFloat() - 0.5F) * 0.03F;
            }
            case SPARK -> {
                // Sparks live 24 to 53 ticks and are 0.12 to 0.32 across.
                this.lifetime = 24 + this.random.nextInt(30);
                this.quadSize = 0.12F + this.random.nextFloat() * 0.20F;
                this.friction = 0.94F;
                this.gravity = -0.004F; // rises slightly
                this.spin = 0.0F;
            }
            default -> {
                // Blood drops live 18 to 31 ticks. Gravity 0.9 is far stronger than the other
                // kinds' near-zero values, so drops arc down quickly.
                this.lifetime = 18 + this.random.nextInt(14);
                this.quadSize = 0.035F + this.random.nextFloat() * 0.04F;
                this.friction = 0.98F;
                this.gravity = 0.9F;
                this.spin = 0.0F;
            }
        }
        if (kind == SPARK) {
            // Sparks always use the first sprite of the set.
            this.setSprite(sprites.get(0, 1));
        } else {
            this.pickSprite(sprites);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // super.tick removes the particle once age reaches lifetime, and returning here keeps t
        // below 1.
        if (this.removed) {
            return;
        }
        float t = (float) this.age / (float) this.lifetime;

        switch (this.kind) {
            // Smoke growth compounds per tick, so after 60 ticks a puff is 1.007^60 ≈ 1.52 times
            // its starting size.
            case SMOKE -> {
                // Grows slowly as it goes.
                this.quadSize *= 1.007F;
                // Fade in over the first ticks, fade out over the last stretch only.
                float out = Mth.clamp((t - 0.45F) / 0.55F, 0.0F, 1.0F);
                // Alpha climbs to its 0.6 cap by age 5. The fade-out starts at t = 0.45 and is
                // quadratic, so at t = 0.725 out is 0.5 and alpha is 0.6 * 0.75 = 0.45.
                this.alpha = Math.min(1.0F, (float) this.age / 5.0F) * 0.6F * (1.0F - out * out);
                // Cools from warm to grey after the first ticks.
                if (!this.locked) {
                    // The blend stays at 0 for the first 14 ticks and reaches 1 after a further 70
                    // percent of lifetime; with lifetime 60 the puff is fully grey from age 56.
                    float cooled = Mth.clamp(((float) this.age - 14.0F) / ((float) this.lifetime * 0.7F), 0.0F, 1.0F);
                    this.rCol = Mth.lerp(cooled, 1.0F, 0.60F);
                    this.gCol = Mth.lerp(cooled, 0.80F, 0.56F);
                    this.bCol = Mth.lerp(cooled, 0.52F, 0.52F);
                }
                // The previous roll is saved first so rendering can interpolate between the two
                // angles across partial ticks.
                this.oRoll = this.roll;
                this.roll += this.spin;
            }
            case SPARK -> {
                // Flickers, then fades out over the last 40% of its life.
                this.alpha = (t < 0.6F ? 1.0F : 1.0F - (t - 0.6F) / 0.4F)
                        * (0.7F + 0.3F * Mth.sin((float) this.age * 1.7F + (float) this.x));
                // The flicker factor swings between 0.7 and 1.0, with its phase offset by x so
                // sparks do not pulse together. Colour is left alone once lock has been called.
                if (!this.locked) {
                    this.rCol = 1.0F;
                    this.gCol = Mth.lerp(t, 0.95F, 0.45F); // white-yellow -> amber
                    this.bCol = Mth.lerp(t, 0.60F, 0.10F);
                }
            }
            // Blood stays opaque until 80 percent of life, then fades linearly. Its colour is
            // never touched here, so it keeps whatever was set at spawn or through lock.
            default -> this.alpha = t < 0.8F ? 1.0F : 1.0F - (t - 0.8F) / 0.2F;
        }
    }

    /** Raises the particle by its own size. */
    public void liftOffGround() {
        // The lift uses the current quadSize, which keeps growing for smoke, so how far the
        // particle moves depends on when this is called.
        this.setPos(this.x, this.y + this.quadSize * 1.0D, this.z);
    }

    /** Pins the colour that {@link #tick} would otherwise reshape. */
    public TitanParticle lock(float r, float g, float b) {
        // Returning this lets a caller chain the call onto a freshly spawned particle; nothing in
        // the class clears the flag again.
        this.locked = true;
        this.setColor(r, g, b);
        return this;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return this.kind == SPARK ? ParticleSheets.ADDITIVE : ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @Override
    protected int getLightColor(float partialTick) {
        if (this.kind == SPARK) {
            return 0xF000F0; // the heat is the light
        }
        // Smoke starts with a raised block light that decays towards the ambient
        // value over its lifetime; blood uses the ambient light as is.
        int packed = super.getLightColor(partialTick);
        if (this.kind == BLOOD) {
            return packed;
        }
        // Block light sits in bits 4 to 7 of the packed value, and clearing the low 16 bits keeps
        // only the sky part.
        int block = packed >> 4 & 15;
        int sky = packed & ~0xFFFF;
        // The floor drops from 14 at birth to 6 at the end of life, and the brighter of the floor
        // and the real block light wins; halfway through a life the floor is 14 - 4 = 10.
        int floor = Math.max(block, 14 - (int) ((8.0F * this.age) / this.lifetime));
        return sky | (floor << 4);
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        private final int kind;

        public Provider(SpriteSet sprites, int kind) {
            this.sprites = sprites;
            this.kind = kind;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            return new TitanParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites, this.kind);
        }
    }
}
