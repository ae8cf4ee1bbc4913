/*
 * Spawns and animates one-shot effect particles of six kinds, each with its own lifetime, size
 * curve and fade. A particle comes either from Provider, whose constructor also records its sprite
 * set in a static table by kind, or from make. make reads that table and adds size scaling, a
 * streak length and an invisible start delay. tick updates size and alpha from the ratio of age to
 * lifetime. render sends ring kinds to a flat quad facing a fixed normal, streaks to a strip
 * stretched along the velocity, and the rest to the standard camera-facing billboard.
 */
package com.oblelin.client.particle;

import com.oblelin.client.ShaderCompat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 技エフェクト用パーティクル。種類（kind）ごとに形状・寿命・見え方を変える。
 *
 * 形状は種類ごとに使い分け:
 * - RING/RING_THIN: 急拡大する薄い平面リング（法線＝生成時の速度ベクトル）
 * - STREAK: 進行方向に引き伸ばした板
 * - FLASH/PUFF/SPARK: 通常のビルボード
 *
 * シェーダーパック有効時は、パック名に応じて白寄りの色を与え、不透明度を保つ。
 */
public class GeppoParticle extends TextureSheetParticle {

	/** kind の値 */
	public static final int RING = 0;
	public static final int RING_THIN = 1;
	public static final int FLASH = 2;
	public static final int STREAK = 3;
	public static final int PUFF = 4;
	public static final int SPARK = 5;

	/**
	 * Filled only by Provider constructors and indexed by the kind constants; a slot stays null
	 * until the provider for that kind exists.
	 */
	private static final SpriteSet[] SPRITES = new SpriteSet[6];
	private static final int BRIGHT = 0xF000F0;

	private final SpriteSet sprites;
	private final int kind;
	private float baseSize;
	/**
	 * Length in blocks by which a streak extends behind its position; it stays 1.0 unless make
	 * sets it.
	 */
	private float reach = 1.0F;
	/**
	 * Read once at construction, so a change in shader state affects only particles spawned
	 * afterwards.
	 */
	private final boolean packs;
	/**
	 * Unit normal of the ring quad; the default is +Y.
	 */
	private Vec3 facing = new Vec3(0, 1, 0);

	protected GeppoParticle(ClientLevel level, double x, double y, double z, double vx, double vy, double vz,
			SpriteSet sprites, int kind) {
		super(level, x, y, z);
		this.sprites = sprites;
		this.kind = kind;
		this.xd = vx;
		this.yd = vy;
		this.zd = vz;
		this.hasPhysics = false;
		this.gravity = 0.0F;
		// Friction 1 keeps velocity constant; PUFF and SPARK override it below so they slow down.
		this.friction = 1.0F;
		switch (kind) {
		case RING, RING_THIN -> {
			// velocity slot carries the ring normal
			Vec3 n = new Vec3(vx, vy, vz);
			// A near-zero vector keeps the +Y default instead of being normalised.
			this.facing = n.lengthSqr() > 1.0E-6 ? n.normalize() : this.facing;
			// The velocity is cleared so the ring stays where it spawned.
			this.xd = 0;
			this.yd = 0;
			this.zd = 0;
			this.lifetime = kind == RING ? 9 : 11;
			this.quadSize = 1.4F;
			this.pickSprite(sprites);
		}
		case FLASH -> {
			this.xd = 0;
			this.yd = 0;
			this.zd = 0;
			this.lifetime = 6;
			this.quadSize = 0.8F;
			this.roll = (this.random.nextFloat() - 0.5F) * 0.5F;
			this.oRoll = this.roll;
			this.setSpriteFromAge(sprites);
		}
		case STREAK -> {
			// 絵はランダムに選ぶ
			this.lifetime = 6 + this.random.nextInt(3);
			this.quadSize = 0.05F + this.random.nextFloat() * 0.03F;
			this.pickSprite(sprites);
		}
		case PUFF -> {
			this.friction = 0.88F;
			this.lifetime = 11 + this.random.nextInt(5);
			this.quadSize = 0.28F + this.random.nextFloat() * 0.14F;
			this.pickSprite(sprites);
		}
		default -> { // SPARK
			this.friction = 0.82F;
			this.lifetime = 6 + this.random.nextInt(4);
			this.quadSize = 0.10F + this.random.nextFloat() * 0.06F;
			this.roll = this.random.nextFloat() * (float) (Math.PI * 2);
			this.oRoll = this.roll;
			this.pickSprite(sprites);
		}
		}
		// The size chosen above becomes the base that tick scales every tick; make multiplies it
		// further.
		this.baseSize = this.quadSize;
		this.packs = ShaderCompat.shadersOn();
		if (this.packs) {
			// パック時は白寄りの物体色を与え、パック名ごとに明るさだけ変える
			float gain = ShaderCompat.packNameHas("solas") ? 0.95F
					: ShaderCompat.packNameHas("bsl") || ShaderCompat.packNameHas("makeup") ? 0.78F
							: ShaderCompat.packNameHas("complementary") || ShaderCompat.packNameHas("rethinking") ? 0.88F : 0.80F;
			// gain comes from the first pack-name test that matches, or 0.80 by default; blue can
			// pass 1 before the cap, e.g. 1.08 × 0.95 = 1.026 becomes 1.0.
			this.rCol = 0.94F * gain;
			this.gCol = 0.98F * gain;
			this.bCol = Math.min(1.0F, 1.08F * gain);
		}
	}

	/**
	 * バースト生成用。size は基準サイズへの倍率、reach は STREAK の引き伸ばし長さ。
	 * delayTicks の間は不可視で待つ。スプライト未登録の kind では null を返す。
	 */
	@Nullable
	public static GeppoParticle make(ClientLevel level, int kind, Vec3 world, Vec3 worldNormal, float size,
			float reach, int delayTicks) {
		// kind indexes the table directly, so it must be one of the constants 0 to 5.
		SpriteSet s = SPRITES[kind];
		if (s == null) {
			return null;
		}
		// velocity 枠を流用（リングでは法線、他は移動方向）
		GeppoParticle p = new GeppoParticle(level, world.x, world.y, world.z, worldNormal.x, worldNormal.y, worldNormal.z, s, kind);
		p.baseSize *= size;
		p.quadSize = p.baseSize;
		p.reach = reach;
		// A negative age counts down the delay: delayTicks 3 gives three hidden ticks before
		// normal aging starts from 0.
		p.age = -delayTicks;
		// With no delay the particle is visible from the first frame.
		p.alpha = delayTicks > 0 ? 0.0F : 1.0F;
		return p;
	}

	@Override
	public void tick() {
		if (this.age < 0) { // 遅延待ち（不可視）
			// Only age advances here; super.tick is skipped, so the particle neither moves nor
			// expires while it waits.
			this.age++;
			this.alpha = 0.0F;
			return;
		}
		super.tick(); // age++ と移動
		if (this.removed) {
			return;
		}
		float life = (float) this.age / this.lifetime;
		// fade stays 1 until 70% of the life, then drops linearly to 0; life 0.85 gives 0.5.
		float fade = life < 0.7F ? 1.0F : 1.0F - (life - 0.7F) / 0.3F;
		switch (this.kind) {
		case RING, RING_THIN -> {
			// 急拡大して終盤で消える
			float e = 1.0F - (1.0F - life) * (1.0F - life) * (1.0F - life);
			this.quadSize = this.baseSize * (0.3F + 0.7F * e);
			if (this.packs) {
				this.alpha = 1.0F; // パック時は不透明のまま
				// fade reaches 0 at the end, so the ring finishes at 80% of its grown size instead
				// of vanishing.
				this.quadSize *= 0.8F + 0.2F * fade; // 終盤は控えめに収縮
			} else {
				this.alpha = fade;
			}
		}
		case FLASH -> {
			this.setSpriteFromAge(this.sprites); // 寿命に応じて絵を進める
			// Grows from 0.6 to 1.3 times the base over the life.
			this.quadSize = this.baseSize * (0.6F + 0.7F * life);
			this.alpha = 1.0F;
		}
		case STREAK -> {
			// The width stays fixed; stretched takes the length from reach.
			this.alpha = this.packs ? 1.0F : fade;
		}
		case PUFF -> {
			this.quadSize = this.baseSize * (0.7F + 0.8F * (1.0F - (1.0F - life) * (1.0F - life))); // 膨張しつつ拡散
			this.alpha = this.packs ? 1.0F : fade * 0.95F; // パック時は不透明のまま
			if (this.packs && life > 0.8F) {
				// At life 0.9 the factor is 0.8, and it falls to 0.6 at the end.
				this.quadSize *= 1.0F - (life - 0.8F) * 2.0F; // パック時は終盤に縮めて消す
			}
		}
		default -> { // SPARK: 小さく消えていく
			this.quadSize = this.baseSize * (1.0F - 0.7F * life);
			this.alpha = 1.0F;
		}
		}
	}

	@Override
	public void render(VertexConsumer buffer, Camera camera, float partialTick) {
		// Skips particles still in their delay as well as nearly transparent ones.
		if (this.age < 0 || this.alpha <= 0.01F) {
			return;
		}
		if (this.kind == RING || this.kind == RING_THIN) {
			this.flat(buffer, camera, partialTick);
		} else if (this.kind == STREAK) {
			this.stretched(buffer, camera, partialTick);
		} else {
			super.render(buffer, camera, partialTick); // 通常ビルボード
		}
	}

	/** facing に垂直な平面上の四角板を両面で描く */
	private void flat(VertexConsumer buf, Camera camera, float partialTick) {
		Vec3 cam = camera.getPosition();
		float cx = (float) (Mth.lerp(partialTick, this.xo, this.x) - cam.x);
		float cy = (float) (Mth.lerp(partialTick, this.yo, this.y) - cam.y);
		float cz = (float) (Mth.lerp(partialTick, this.zo, this.z) - cam.z);
		Vec3 n = this.facing;
		// The reference axis must not be parallel to the normal or the cross product would vanish,
		// so a near-vertical normal uses X instead of Y.
		Vec3 ref = Math.abs(n.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
		Vec3 right = n.cross(ref).normalize();
		// n and right are perpendicular unit vectors, so up is unit length without normalising.
		Vec3 up = n.cross(right);
		// size is a half-extent, so the quad spans 2 × size along each axis.
		float size = this.getQuadSize(partialTick);
		float qx = (float) right.x * size, qy = (float) right.y * size, qz = (float) right.z * size;
		float ux = (float) up.x * size, uy = (float) up.y * size, uz = (float) up.z * size;
		float u0 = this.getU0(), u1 = this.getU1(), v0 = this.getV0(), v1 = this.getV1();
		for (int side = 0; side < 2; side++) { // 表 / 裏
			// Mirroring the right axis reverses the vertex winding, so the second pass faces the
			// other way and the ring shows from both sides.
			float rs = side == 0 ? 1.0F : -1.0F;
			vertex(buf, cx - qx * rs - ux, cy - qy * rs - uy, cz - qz * rs - uz, u1, v1);
			vertex(buf, cx - qx * rs + ux, cy - qy * rs + uy, cz - qz * rs + uz, u1, v0);
			vertex(buf, cx + qx * rs + ux, cy + qy * rs + uy, cz + qz * rs + uz, u0, v0);
			vertex(buf, cx + qx * rs - ux, cy + qy * rs - uy, cz + qz * rs - uz, u0, v1);
		}
	}

	/** 進行方向に reach の長さだけ後ろへ伸ばし、視線に対し横に幅を取った板を両面で描く */
	private void stretched(VertexConsumer buf, Camera camera, float partialTick) {
		Vec3 cam = camera.getPosition();
		// Vertices are placed relative to the camera, as in flat.
		Vec3 rel = new Vec3(Mth.lerp(partialTick, this.xo, this.x) - cam.x,
				Mth.lerp(partialTick, this.yo, this.y) - cam.y,
				Mth.lerp(partialTick, this.zo, this.z) - cam.z);
		Vec3 vel = new Vec3(this.xd, this.yd, this.zd);
		double len = vel.length();
		// A stopped streak has no direction to stretch along, so nothing is drawn.
		if (len < 1.0E-5) {
			return;
		}
		Vec3 axis = vel.scale(1.0 / len);
		double width = this.quadSize; // 板の横幅
		// Perpendicular to both the motion and the view ray, so the strip shows its width toward
		// the camera.
		Vec3 side = axis.cross(rel).normalize().scale(width);
		Vec3 front = rel;
		// The tail lies reach blocks behind the current position, opposite to the motion; the
		// front end gets u1 and the tail u0.
		Vec3 back = rel.subtract(axis.scale(this.reach));
		float u0 = this.getU0(), u1 = this.getU1(), v0 = this.getV0(), v1 = this.getV1();
		for (int h = 0; h < 2; h++) { // 両面描き
			Vec3 hs = h == 0 ? side : side.scale(-1.0);
			vertex(buf, (float) (back.x - hs.x), (float) (back.y - hs.y), (float) (back.z - hs.z), u0, v1);
			vertex(buf, (float) (back.x + hs.x), (float) (back.y + hs.y), (float) (back.z + hs.z), u0, v0);
			vertex(buf, (float) (front.x + hs.x), (float) (front.y + hs.y), (float) (front.z + hs.z), u1, v0);
			vertex(buf, (float) (front.x - hs.x), (float) (front.y - hs.y), (float) (front.z - hs.z), u1, v1);
		}
	}

	private void vertex(VertexConsumer buf, float x, float y, float z, float u, float v) {
		// Every custom quad uses the particle's current tint and alpha and the fixed BRIGHT light
		// value.
		ParticleSheets.vertex(buf, x, y, z, u, v, this.rCol, this.gCol, this.bCol, this.alpha, BRIGHT);
	}

	@Override
	public ParticleRenderType getRenderType() {
		return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
	}

	@Override
	protected int getLightColor(float partialTick) {
		return BRIGHT;
	}

	public static class Provider implements ParticleProvider<SimpleParticleType> {

		private final SpriteSet sprites;
		private final int kind;

		public Provider(SpriteSet sprites, int kind) {
			this.sprites = sprites;
			this.kind = kind;
			// This registration is what lets make work for this kind; a later provider for the
			// same kind replaces the entry.
			SPRITES[kind] = sprites;
		}

		@Override
		public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
				double vx, double vy, double vz) {
			return new GeppoParticle(level, x, y, z, vx, vy, vz, this.sprites, this.kind);
		}
	}
}
