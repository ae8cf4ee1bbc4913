/*
 * Makes stone particles with two behaviours chosen by a flag that each provider fixes: falling
 * chips and rising dust. The constructor sets physics, lifetime, size and colour for the chosen
 * mode. tick keeps animating dust by widening it, fading it and cycling its sprite by age, while
 * chips only slow down and fade once they are on the ground. Both draw in the translucent sheet so
 * their alpha fades show.
 */
package com.oblelin.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * Stone debris and dust. Two modes, picked by the provider:
 *
 * <ul>
 *   <li><b>shard</b>: a stone-coloured chip with physics on. It falls, slows down once on the ground
 *       and fades over its last quarter of life.</li>
 *   <li><b>dust</b>: a soft warm-grey cloud. No physics: it drifts up a touch, keeps widening and its
 *       alpha falls over its life.</li>
 * </ul>
 */
public class DebrisParticle extends TextureSheetParticle {
    private final SpriteSet sprites;
    private final boolean dust;

    protected DebrisParticle(ClientLevel level, double x, double y, double z,
                             double vx, double vy, double vz, SpriteSet sprites, boolean dust) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.dust = dust;
        this.xd = vx;
        this.yd = vy;
        this.zd = vz;

        if (dust) {
            this.hasPhysics = false;
            this.gravity = -0.01f;          // barely lifts: a low haze curling up off the stone
            this.friction = 0.88f;
            this.lifetime = 30 + random.nextInt(30);
            // Multiplies the base particle's default size by between 1.6 and 3.2.
            this.quadSize *= 1.6f + random.nextFloat() * 1.6f; // wide soft puffs
            // muted warm grey-brown
            float g = 0.45f + random.nextFloat() * 0.2f;
            // The +0.08, +0.03 and -0.04 offsets tint a grey level of 0.45 to 0.65 toward warm.
            this.rCol = g + 0.08f;
            this.gCol = g + 0.03f;
            this.bCol = g - 0.04f;
            this.alpha = 0.55f;             // translucent base; tick() drives the actual fade
            // Frames follow age, and tick keeps updating them; chips pick one random sprite and
            // keep it.
            setSpriteFromAge(sprites);
        } else {
            this.hasPhysics = true;
            this.gravity = 1.1f;             // falls fast
            this.friction = 0.98f;
            this.lifetime = 30 + random.nextInt(25);
            this.quadSize *= 0.9f + random.nextFloat() * 1.1f;
            // warm stone grey
            float g = 0.4f + random.nextFloat() * 0.25f;
            this.rCol = g + 0.06f;
            this.gCol = g;
            this.bCol = g - 0.06f;
            pickSprite(sprites);
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (removed) return;
        float t = (float) age / lifetime;
        if (dust) {
            setSpriteFromAge(sprites);
            // Compounds every tick: over 50 ticks the puff grows about 1.012^50 ≈ 1.82 times
            // wider.
            this.quadSize *= 1.012f;        // keeps widening as it rises off the floor
            // Overrides the starting 0.55 with a linear fade: half-way through life alpha is
            // 0.275.
            this.alpha = 0.55f * (1f - t);
        } else if (onGround) {
            // on the ground it slows down and fades over the last quarter of life
            this.xd *= 0.6;
            this.zd *= 0.6;
            // Example: at t 0.875 alpha is 0.5; before t 0.75 the chip keeps its default alpha.
            if (t > 0.75f) this.alpha = 1f - (t - 0.75f) / 0.25f;
        }
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    /** Stone chip provider. */
    public static class ShardProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        public ShardProvider(SpriteSet sprites) { this.sprites = sprites; }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double vx, double vy, double vz) {
            return new DebrisParticle(level, x, y, z, vx, vy, vz, sprites, false);
        }
    }

    /** Dust puff provider. */
    public static class DustProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        public DustProvider(SpriteSet sprites) { this.sprites = sprites; }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double vx, double vy, double vz) {
            return new DebrisParticle(level, x, y, z, vx, vy, vz, sprites, true);
        }
    }
}
