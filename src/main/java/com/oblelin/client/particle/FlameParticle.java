/*
 * Builds short-lived flame sprites that light themselves and drift on their spawn velocity, with
 * no collision or gravity. One class serves two particle types, and the provider that creates a
 * particle fixes its ember flag. The constructor picks lifetime, size and tint once. tick then
 * sets the sprite frame, the alpha and, for plain flames, the size from the ratio of age to
 * lifetime.
 */
package com.oblelin.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

public class FlameParticle extends TextureSheetParticle {

	private final SpriteSet sprites;
	private final boolean ember;

	protected FlameParticle(ClientLevel level, double x, double y, double z, double vx, double vy, double vz,
			SpriteSet sprites, boolean ember) {
		super(level, x, y, z);
		this.sprites = sprites;
		this.ember = ember;
		this.xd = vx;
		this.yd = vy;
		this.zd = vz;
		this.hasPhysics = false;
		this.gravity = 0.0F;
		if (ember) {
			this.friction = 0.95F;
			// nextInt(22) yields 0 to 21, so embers live 16 to 37 ticks; plain flames below live
			// 14 to 27.
			this.lifetime = 16 + this.random.nextInt(22);
			this.quadSize *= 0.5F + this.random.nextFloat() * 0.6F;
			// ember: pale bluish tint
			this.rCol = 0.66F + this.random.nextFloat() * 0.18F;
			this.gCol = 0.68F + this.random.nextFloat() * 0.16F;
			this.bCol = 1.0F;
		} else {
			this.friction = 0.92F;
			this.lifetime = 14 + this.random.nextInt(14);
			this.quadSize *= 1.5F + this.random.nextFloat() * 1.3F;
		}
		// Sets the first frame now so the particle has a sprite before its first tick.
		this.setSpriteFromAge(sprites);
	}

	@Override
	public void tick() {
		super.tick();
		// super.tick can remove the particle once its age reaches lifetime, and the animation is
		// skipped then.
		if (this.removed) {
			return;
		}
		this.setSpriteFromAge(this.sprites);
		float life = (float) this.age / this.lifetime;
		if (this.ember) {
			// Fades from the start, slowly at first: at life 0.5 alpha is 0.75, and at the end it
			// reaches 0.
			this.alpha = 1.0F - life * life;
		} else {
			// Rises over the first fifth of the life, then falls linearly to zero: life 0.1 gives
			// 0.5, and life 0.6 gives 1 - 0.4/0.8 = 0.5.
			this.alpha = life < 0.2F ? life / 0.2F : 1.0F - (life - 0.2F) / 0.8F;
			// The shrink compounds each tick, so after 14 ticks the size is about 0.65 of its
			// start.
			this.quadSize *= 0.97F;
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

	public static class EmberProvider implements ParticleProvider<SimpleParticleType> {

		private final SpriteSet sprites;

		public EmberProvider(SpriteSet sprites) {
			this.sprites = sprites;
		}

		@Override
		public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
				double vx, double vy, double vz) {
			return new FlameParticle(level, x, y, z, vx, vy, vz, this.sprites, true);
		}
	}

	public static class DarkFlameProvider implements ParticleProvider<SimpleParticleType> {

		private final SpriteSet sprites;

		public DarkFlameProvider(SpriteSet sprites) {
			this.sprites = sprites;
		}

		@Override
		public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
				double vx, double vy, double vz) {
			return new FlameParticle(level, x, y, z, vx, vy, vz, this.sprites, false);
		}
	}
}
