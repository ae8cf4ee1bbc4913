/*
 * Spawns sun-coloured particles in two flavours chosen by a boolean: additive sparks that fall and
 * are drawn as streaks along their velocity, and translucent wisps that rise slowly and swell.
 * Both take the spawn speed as their starting velocity. shade recomputes colour and alpha from the
 * elapsed life fraction, once in the constructor and then after every tick. render builds the
 * spark streak by hand through ParticleSheets.vertex, and falls back to the standard camera-facing
 * quad for wisps and near-stationary sparks. SparkProvider and WispProvider each fix the flavour.
 */
package com.oblelin.client.particle;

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

/**
 * Sun glow motes that inherit the spawner's velocity.
 *
 * <p>Two flavours:
 * <ul>
 *   <li>{@link #spark} - a small warm streak rendered with {@link ParticleSheets#ADDITIVE},
 *       stretched along its motion.</li>
 *   <li>{@link #spark} off - a soft translucent gas puff that grows as it ages.</li>
 * </ul>
 * Both fade from warm white towards red as they age.
 */
public class SunGlowParticle extends TextureSheetParticle {
    private final boolean spark;
    private final float startScale;

    protected SunGlowParticle(ClientLevel level, double x, double y, double z,
                              double vx, double vy, double vz, SpriteSet sprites, boolean spark) {
        // The zero speeds given here are replaced just below by the caller's velocity.
        super(level, x, y, z, 0.0D, 0.0D, 0.0D);
        this.spark = spark;
        // Inherit the spawner's velocity.
        this.xd = vx;
        this.yd = vy;
        this.zd = vz;
        this.hasPhysics = false;
        if (spark) {
            // Positive gravity pulls sparks down, while the wisp's small negative value makes it
            // drift upwards.
            this.gravity = 0.25F;
            this.friction = 0.95F;
            // Sparks are 0.05 to 0.10 across and live 14 to 27 ticks; wisps are 0.6 to 1.5 across
            // and live 16 to 29 ticks.
            this.startScale = 0.05F + this.random.nextFloat() * 0.05F;
            this.lifetime = 14 + this.random.nextInt(14);
        } else {
            this.gravity = -0.01F;
            this.friction = 0.9F;
            this.startScale = 0.6F + this.random.nextFloat() * 0.9F;
            this.lifetime = 16 + this.random.nextInt(14);
        }
        this.quadSize = this.startScale;
        this.pickSprite(sprites);
        // Colour is set now with t = 0, so the particle is already tinted and has its starting
        // alpha before its first tick.
        shade(0.0F);
    }

    @Override
    public void tick() {
        super.tick();
        shade((float) this.age / (float) this.lifetime);
    }

    private void shade(float t) {
        // Hot white-yellow at birth, dropping through orange towards red.
        this.rCol = 1.0F;
        if (this.spark) {
            // Worked example for a spark at t = 0.5: green is 0.95 - 0.375 = 0.575, blue is 0.7 -
            // 0.8, which clamps to 0.02, and alpha is 1 - 0.125 = 0.875.
            this.gCol = Mth.clamp(0.95F - t * 0.75F, 0.2F, 1.0F);
            this.bCol = Mth.clamp(0.7F - t * 1.6F, 0.02F, 1.0F);
            // Stays bright for most of its life, then fades quickly at the end.
            this.alpha = 1.0F - t * t * t;
        } else {
            // A wisp's size runs from half its start scale at birth to twice it at the end of
            // life. Its alpha sine peaks near t = 0.43, and because t is stretched by 1.15 it
            // reaches zero at about t = 0.87 and stays there, so the last part of a wisp's life is
            // invisible.
            this.gCol = Mth.clamp(0.72F - t * 0.5F, 0.2F, 1.0F);
            this.bCol = Mth.clamp(0.25F - t * 0.4F, 0.02F, 1.0F);
            // Gas spreads as it cools.
            this.quadSize = this.startScale * (0.5F + 1.5F * t);
            // Fades in and back out over its life.
            this.alpha = 0.55F * Mth.sin((float) Math.PI * Math.min(1.0F, t * 1.15F));
        }
    }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTick) {
        if (!this.spark) {
            super.render(buffer, camera, partialTick);
            return;
        }
        // Sparks are stretched along their motion instead of facing the camera.
        Vec3 cam = camera.getPosition();
        // This is the interpolated position relative to the camera, the same coordinate space the
        // vertices are written in.
        Vec3 a = new Vec3(Mth.lerp(partialTick, this.xo, this.x) - cam.x,
                Mth.lerp(partialTick, this.yo, this.y) - cam.y,
                Mth.lerp(partialTick, this.zo, this.z) - cam.z);
        Vec3 vel = new Vec3(this.xd, this.yd, this.zd);
        double speed = vel.length();
        // With almost no velocity there is no direction to stretch along, so an ordinary billboard
        // is drawn instead.
        if (speed < 0.0001D) {
            super.render(buffer, camera, partialTick);
            return;
        }
        Vec3 dir = vel.scale(1.0D / speed);
        // Crossing the motion direction with the camera-to-particle vector gives a width axis
        // perpendicular to both. The streak therefore lies along its motion while showing its
        // broad side to the viewer.
        Vec3 side = dir.cross(a);
        if (side.lengthSqr() < 1.0e-8D) {
            return; // moving straight towards or away from the camera
        }
        side = side.normalize().scale(this.quadSize);
        // The faster the spark is moving, the longer the streak.
        Vec3 tail = a.subtract(dir.scale(this.quadSize * 2.0D + speed * 2.2D));
        // The head lies one size ahead of the particle and the tail two sizes plus 2.2 times speed
        // behind it; for size 0.075 and speed 0.3 that is 0.075 ahead and 0.81 behind.
        Vec3 head = a.add(dir.scale(this.quadSize));
        float u0 = this.getU0();
        float u1 = this.getU1();
        float v0 = this.getV0();
        float v1 = this.getV1();
        // Vertices run tail-left, tail-right, head-right, head-left, so texture v goes from v1 at
        // the tail to v0 at the head.
        vertex(buffer, tail.subtract(side), u0, v1);
        vertex(buffer, tail.add(side), u1, v1);
        vertex(buffer, head.add(side), u1, v0);
        vertex(buffer, head.subtract(side), u0, v0);
    }

    private void vertex(VertexConsumer buffer, Vec3 p, float u, float v) {
        ParticleSheets.vertex(buffer, (float) p.x, (float) p.y, (float) p.z,
                u, v, this.rCol, this.gCol, this.bCol, this.alpha, 0xF000F0);
    }

    @Override
    public int getLightColor(float partialTick) {
        return 0xF000F0; // self-lit; do not read ambient light
    }

    @Override
    public ParticleRenderType getRenderType() {
        return this.spark ? ParticleSheets.ADDITIVE : ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    /** Sparks: additive streaks. */
    public static class SparkProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public SparkProvider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            return new SunGlowParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites, true);
        }
    }

    /** Gas puffs: translucent wisps. */
    public static class WispProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public WispProvider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            return new SunGlowParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites, false);
        }
    }
}
