/*
 * Client-side ember particle: the nested provider builds one per spawn request from a shared
 * sprite set, the constructor randomizes its lifetime and size and gives it a slight upward pull,
 * and each tick after the base movement it grows, fades and wanders sideways until the base class
 * removes it.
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
 * Slow-drifting ember that rises, grows and fades out quietly.
 */
public class AshParticle extends TextureSheetParticle {

    private final SpriteSet sprites;

    protected AshParticle(ClientLevel level, double x, double y, double z,
                          double xSpeed, double ySpeed, double zSpeed, SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.xd = xSpeed;
        this.yd = ySpeed;
        this.zd = zSpeed;
        this.hasPhysics = false;
        // The base tick subtracts gravity from the vertical speed, so a negative value lifts the
        // ember slowly; friction 0.93 then damps all velocity each tick, spawn speed included.
        this.gravity = -0.004f;
        this.friction = 0.93f;
        // Lifetime is 50 to 99 ticks, and size scales the inherited quad size by 2.4 to 5.0.
        this.lifetime = 50 + random.nextInt(50);
        this.quadSize *= 2.4f + random.nextFloat() * 2.6f;
        this.alpha = 0.8f;
        this.pickSprite(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        // super.tick() ages the particle and removes it once its age reaches its lifetime, so
        // nothing is updated after that.
        if (this.removed) return;
        float t = (float) this.age / this.lifetime;
        // Growth of 1% per tick compounds to about 2.7 times the start size over 99 ticks.
        this.quadSize *= 1.01f;
        // Alpha falls quadratically toward 0 at end of life, e.g. t = 0.5 gives 0.8 × 0.75 = 0.6.
        this.alpha = 0.8f * (1f - t * t);
        // Small random nudges of at most ±0.002 per tick on x and z make the drift wander.
        this.xd += (random.nextFloat() - 0.5f) * 0.004f;
        this.zd += (random.nextFloat() - 0.5f) * 0.004f;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z,
                                       double xSpeed, double ySpeed, double zSpeed) {
            return new AshParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites);
        }
    }
}
