/*
 * Creates short-lived, self-lit motes in one of four variants. The constructor fixes each mote's
 * lifetime and base size, scaled by the configured particle size, and picks a colour through
 * HollowPurpleStyle. tick then reshapes size and alpha from the fraction of life that has passed.
 * BUBBLE motes drift with a sideways wobble and swell, while the other three shrink and fade.
 * Provider binds one sprite set and one Kind, so each registered particle type always spawns the
 * same variant.
 */
package com.oblelin.client.particle;

import com.oblelin.ClientConfig;
import com.oblelin.client.HollowPurpleStyle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

/**
 * Small self-lit hollow purple glow. Tiny, fast, never affected by gravity.
 */
public class PlasmaParticle extends TextureSheetParticle {
    /** Colour and behaviour variant of the particle. */
    public enum Kind { BLUE, RED, VIOLET, BUBBLE }

    private final SpriteSet sprites;
    private final Kind kind;
    private final float baseSize;

    protected PlasmaParticle(ClientLevel level, double x, double y, double z,
                             double dx, double dy, double dz, SpriteSet sprites, Kind kind) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.kind = kind;
        // The spawn offsets are used directly as the initial velocity.
        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
        this.hasPhysics = false;
        this.gravity = 0.0F;

        // The configured value multiplies every base size below, so 1.0 keeps the ranges as
        // written and 2.0 doubles them.
        float size = (float) ClientConfig.hollowPurpleParticleSize();
        if (kind == Kind.BUBBLE) {
            this.friction = 0.90F;
            // nextInt(22) yields 0 to 21, so bubbles live 16 to 37 ticks and measure 0.045 to
            // 0.135 times the configured size.
            this.lifetime = 16 + this.random.nextInt(22);
            this.baseSize = (0.045F + this.random.nextFloat() * 0.09F) * size;
            float[] c = HollowPurpleStyle.hot(HollowPurpleStyle.purple(), 0.25F);
            this.rCol = c[0];
            this.gCol = c[1];
            this.bCol = c[2];
        } else {
            this.friction = 0.93F;
            this.lifetime = 12 + this.random.nextInt(16);
            this.baseSize = (0.028F + this.random.nextFloat() * 0.05F) * size;
            var c = switch (kind) {
                case BLUE -> HollowPurpleStyle.blue();
                case RED -> HollowPurpleStyle.red();
                default -> HollowPurpleStyle.purple();
            };
            // About one mote in four passes 0.7 to hot and the rest pass 0.15, giving an uneven
            // mix within a single burst.
            c = HollowPurpleStyle.hot(c, this.random.nextFloat() < 0.25F ? 0.7F : 0.15F);
            this.rCol = c[0];
            this.gCol = c[1];
            this.bCol = c[2];
        }
        this.quadSize = this.baseSize;
        this.pickSprite(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        // super.tick ends the particle once age reaches lifetime, so returning here keeps t below
        // 1 in the calculations that follow.
        if (this.removed) {
            return;
        }
        float t = (float) this.age / (float) this.lifetime;
        // The bubble wobble phase mixes age with the current position, so nearby bubbles wobble
        // out of step. Each tick adds at most 0.003 to horizontal speed, which friction 0.90 then
        // damps.
        if (this.kind == Kind.BUBBLE) {
            // bubbles wobble and swell as they drift
            this.xd += Mth.sin(this.age * 0.5F + (float) this.y) * 0.003D;
            this.zd += Mth.cos(this.age * 0.45F + (float) this.x) * 0.003D;
            this.quadSize = this.baseSize * (1.0F + t * 0.35F);
            // Alpha holds at 0.75 until 80 percent of life, then falls linearly; at t = 0.9 it is
            // 0.75 * 0.5 = 0.375.
            this.alpha = 0.75F * (t > 0.8F ? 1.0F - (t - 0.8F) / 0.2F : 1.0F);
        } else {
            this.quadSize = this.baseSize * (1.0F - t * 0.55F); // shrink as it cools
            // Opacity stays full until 55 percent of life, then drops linearly to zero. At t =
            // 0.775 alpha is 1 - 0.225/0.45 = 0.5, and size has shrunk to 1 - 0.775 * 0.55 ≈ 0.57
            // of base.
            this.alpha = (t > 0.55F) ? 1.0F - (t - 0.55F) / 0.45F : 1.0F;
        }
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @Override
    protected int getLightColor(float partialTick) {
        return 0xF000F0; // self-lit
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        private final Kind kind;

        public Provider(SpriteSet sprites, Kind kind) {
            this.sprites = sprites;
            this.kind = kind;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            return new PlasmaParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites, this.kind);
        }
    }
}
