/*
 * Draws self-lit glow particles that drift on their spawn velocity with friction and no gravity or
 * collision. The provider picks one of two variants: long-lived gold motes that flicker, and short
 * white sparks. Lifetime, size and tint are set once in the constructor. tick then advances the
 * sprite frame and derives alpha from the ratio of age to lifetime.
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

public class GlowParticle extends TextureSheetParticle {

	private final SpriteSet sprites;
	private final boolean twinkle;

	protected GlowParticle(ClientLevel level, double x, double y, double z, double vx, double vy, double vz,
			SpriteSet sprites, boolean twinkle) {
		super(level, x, y, z);
		this.sprites = sprites;
		this.twinkle = twinkle;
		this.xd = vx;
		this.yd = vy;
		this.zd = vz;
		this.hasPhysics = false;
		this.gravity = 0.0F;
		if (twinkle) {
			this.friction = 0.94F;
			// Motes live 18 to 37 ticks; sparks below live 8 to 15.
			this.lifetime = 18 + this.random.nextInt(20);
			this.quadSize *= 0.7F + this.random.nextFloat() * 0.7F;
			// 金色寄りの色ばらつき
			float warm = this.random.nextFloat();
			this.rCol = 1.0F;
			// As warm goes from 0 to 1, green moves from 0.93 to 0.73 and blue from 0.62 to 0.27,
			// while red stays at 1.
			this.gCol = 0.93F - warm * 0.20F;
			this.bCol = 0.62F - warm * 0.35F;
		} else {
			this.friction = 0.90F;
			this.lifetime = 8 + this.random.nextInt(8);
			this.quadSize *= 1.1F + this.random.nextFloat() * 0.8F;
			this.rCol = 1.0F;
			this.gCol = 0.98F;
			this.bCol = 0.86F;
		}
		this.setSpriteFromAge(sprites);
	}

	@Override
	public void tick() {
		super.tick();
		// Once super.tick has ended the particle's life, the animation is skipped.
		if (this.removed) {
			return;
		}
		this.setSpriteFromAge(this.sprites);
		float life = (float) this.age / this.lifetime;
		// Full opacity until 70% of the life, then a linear fade to 0; life 0.85 gives 0.5.
		this.alpha = life > 0.7F ? 1.0F - (life - 0.7F) / 0.3F : 1.0F;
		// The flicker factor ranges from 0.5 to 1.0, and adding the x coordinate to the phase
		// keeps nearby motes from pulsing in step.
		if (this.twinkle) {
			// ちらつき
			this.alpha *= 0.75F + 0.25F * Mth.sin(this.age * 0.9F + (float) this.x);
		}
	}

	@Override
	public ParticleRenderType getRenderType() {
		return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
	}

	@Override
	protected int getLightColor(float partialTick) {
		return 0xF000F0;
	}

	/** ちらつく光の粒（twinkle 有り） */
	public static class MoteProvider implements ParticleProvider<SimpleParticleType> {

		private final SpriteSet sprites;

		public MoteProvider(SpriteSet sprites) {
			this.sprites = sprites;
		}

		@Override
		public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
				double vx, double vy, double vz) {
			return new GlowParticle(level, x, y, z, vx, vy, vz, this.sprites, true);
		}
	}

	/** 短命な火花（twinkle 無し） */
	public static class SparkProvider implements ParticleProvider<SimpleParticleType> {

		private final SpriteSet sprites;

		public SparkProvider(SpriteSet sprites) {
			this.sprites = sprites;
		}

		@Override
		public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
				double vx, double vy, double vz) {
			return new GlowParticle(level, x, y, z, vx, vy, vz, this.sprites, false);
		}
	}
}
