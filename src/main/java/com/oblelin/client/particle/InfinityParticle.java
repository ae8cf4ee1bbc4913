/*
 * Drives eight visual kinds from one particle class, picked by an integer that indexes both a
 * shared static sprite-set table and the per-kind branches in the constructor, tick and render.
 * Each Provider writes its kind's sprite set into that table when it is built, and make reads it
 * later to build particles with a scaled size, a peak opacity and a start delay held as negative
 * age. Most kinds move through vanilla physics and reshape size and alpha each tick from the
 * fraction of life used. Drops and flakes are moved by hand toward the caster set with around.
 * Ripples and streaks build their own quads; the rest use the billboard renderer.
 */
package com.oblelin.client.particle;

import com.oblelin.client.InfinityVisuals;
import com.oblelin.client.ShaderCompat;
import com.oblelin.entity.InfinityShape;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * One particle of the infinity effect. Every kind draws from its own sprite set
 * and carries its own motion: ripples lying flat on the barrier, bursts that grow
 * and fade, sparks and streaks, flickering arcs, soft wisps, and drops and flakes
 * that fall around the caster.
 *
 * <p>All kinds are drawn full-bright. Shader packs get a cooler tint on every
 * kind except the flake.</p>
 */
public class InfinityParticle extends TextureSheetParticle {

    // the eight kinds, in sprite-set order
    public static final int RIPPLE = 0;   // expanding ring lying flat on the barrier
    public static final int BURST = 1;    // grows and fades out
    public static final int SPARK = 2;    // quick ember that shrinks as it fades
    public static final int STREAK = 3;   // trail stretched along its motion
    public static final int ARC = 4;      // short-lived flickering arc
    public static final int WISP = 5;     // soft veil that eases in and out
    public static final int DROP = 6;     // fast drop falling around the caster
    public static final int FLAKE = 7;    // slow swaying flake falling around the caster

    /**
     * Shared by every instance and indexed by kind. A slot stays null until a Provider for that
     * kind is constructed, and a later Provider for the same kind overwrites it.
     */
    private static final SpriteSet[] SPRITES = new SpriteSet[8];

    /** full-bright packed light value */
    private static final int BRIGHT = 0xF000F0;

    private final SpriteSet sprites;
    private final int kind;
    /**
     * Size before the per-tick shaping; set once the constructor has picked quadSize, then
     * multiplied by make's size argument.
     */
    private float baseSize;
    /**
     * Scales every alpha formula in tick. Particles made by a Provider keep 1.
     */
    private float peak = 1f;
    /**
     * Read once at construction, so a particle keeps the tint and fall opacity it was born with
     * even if shaders are toggled while it lives.
     */
    private final boolean packs;
    /**
     * Normal of the ripple's plane. It stays straight up when the given velocity is too short to
     * normalize.
     */
    private Vec3 facing = new Vec3(0, 1, 0);
    /**
     * Caster that a drop or flake falls around. fall removes the particle on its first tick if
     * this was never set.
     */
    @Nullable
    private LivingEntity around;

    /**
     * Shared setup for all kinds: vanilla collision and gravity are off. Each branch then sets
     * lifetime, size, friction and sprite, so kind must be 0 to 7 or it falls to the default
     * branch.
     */
    protected InfinityParticle(ClientLevel level, double x, double y, double z,
                               double vx, double vy, double vz, SpriteSet sprites, int kind) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.kind = kind;
        this.xd = vx;
        this.yd = vy;
        this.zd = vz;
        this.hasPhysics = false;
        this.gravity = 0;

        switch (kind) {
            case RIPPLE -> {
                // For a ripple the velocity arguments carry the plane normal, not motion. They are
                // read here and then zeroed so the ring does not drift.
                Vec3 n = new Vec3(vx, vy, vz);
                this.facing = n.lengthSqr() > 1.0E-6 ? n.normalize() : this.facing;
                this.xd = this.yd = this.zd = 0;
                this.lifetime = 13;
                this.quadSize = 0.9f;
                pickSprite(sprites);
            }
            case BURST -> {
                this.xd = this.yd = this.zd = 0;
                this.lifetime = 8;
                this.quadSize = 0.7f;
                this.roll = this.random.nextFloat() * Mth.TWO_PI;
                this.oRoll = this.roll;
                // Bursts animate through the sprite set by age, so the first frame is chosen here
                // and tick advances it.
                setSpriteFromAge(sprites);
            }
            case SPARK -> {
                this.friction = 0.84f;
                // Random spans give each spark 7 to 14 ticks and a size from 0.035 to 0.08, so a
                // cluster does not die out in step.
                this.lifetime = 7 + this.random.nextInt(8);
                this.quadSize = 0.035f + this.random.nextFloat() * 0.045f;
                pickSprite(sprites);
            }
            case STREAK -> {
                this.friction = 0.78f;
                this.lifetime = 5 + this.random.nextInt(4);
                this.quadSize = 0.035f + this.random.nextFloat() * 0.03f;
                pickSprite(sprites);
            }
            case ARC -> {
                this.xd = this.yd = this.zd = 0;
                this.friction = 1f;
                this.lifetime = 3 + this.random.nextInt(4);
                this.quadSize = 0.22f + this.random.nextFloat() * 0.26f;
                this.roll = this.random.nextFloat() * Mth.TWO_PI;
                this.oRoll = this.roll;
                pickSprite(sprites);
            }
            case WISP -> {
                this.friction = 0.95f;
                this.lifetime = 9 + this.random.nextInt(8);
                this.quadSize = 0.16f + this.random.nextFloat() * 0.16f;
                // Wisps start invisible and tick fades them in, so there is no pop on the first
                // drawn frame.
                this.alpha = 0f;
                pickSprite(sprites);
            }
            default -> {
                // drop or flake
                this.friction = 1f;
                this.lifetime = 90;
                this.quadSize = kind == DROP ? 0.10f : 0.06f + this.random.nextFloat() * 0.03f;
                this.alpha = 0f;
                this.rCol = 0.8f;
                this.gCol = 0.95f;
                this.bCol = 1f;
                pickSprite(sprites);
            }
        }
        // Captured after the switch so make's size factor and every tick formula scale from the
        // kind's own starting size.
        this.baseSize = this.quadSize;

        this.packs = ShaderCompat.shadersOn();
        // Runs after the switch, so under shaders this cool tint also replaces the drop's colour.
        // Only the flake keeps 0.8, 0.95, 1.
        if (packs && kind != FLAKE) {           // flake keeps its own tone
            this.rCol = 0.30f;
            this.gCol = 0.86f;
            this.bCol = 1.0f;
        }
    }

    /** Builds a particle of the given kind, or null if its sprites are not registered yet. */
    @Nullable
    public static InfinityParticle make(ClientLevel level, int kind, Vec3 at, Vec3 vel,
                                        float size, float peak, int delay) {
        // A kind outside 0 to 7 throws here before the null check.
        SpriteSet set = SPRITES[kind];
        if (set == null) return null;           // provider not created yet
        InfinityParticle p = new InfinityParticle(level, at.x, at.y, at.z,
                vel.x, vel.y, vel.z, set, kind);
        p.baseSize *= size;
        p.quadSize = p.baseSize;
        p.peak = peak;
        // tick counts this up to zero before any motion or fading. For drops and flakes, fall
        // counts it instead.
        p.age = -delay;                         // negative age = not started yet
        return p;
    }

    /** Tag a falling particle with the caster it falls around. */
    public InfinityParticle around(LivingEntity entity) {
        // Returns this so it can be chained onto make. Only fall reads the field.
        this.around = entity;
        return this;
    }

    @Override
    public void tick() {
        // Drops and flakes skip both the delay wait below and super.tick, so their age, motion and
        // removal all come from fall.
        if (this.kind == DROP || this.kind == FLAKE) {
            fall();
            return;
        }
        if (age < 0) {                          // still waiting its turn; invisible until then
            age++;
            return;
        }
        // Vanilla tick moves the particle by its velocity, applies friction, advances age and
        // removes the particle once age reaches lifetime.
        super.tick();
        if (removed) return;

        // Fraction of life used, from just above 0 up to below 1 after the age increment. Every
        // formula below shapes size and alpha from it.
        float t = age / (float) lifetime;
        switch (kind) {
            case RIPPLE -> {
                // the ring reaches outward quickly while it fades
                float reach = 1f - (1f - t) * (1f - t);
                // Ease-out growth. At t = 0.5, reach is 0.75, so the size is 0.25 + 0.5625 =
                // 0.8125 of baseSize, while alpha has dropped to peak × 0.25.
                this.quadSize = this.baseSize * (0.25f + 0.75f * reach);
                this.alpha = peak * (1f - t) * (1f - t);
            }
            case BURST -> {
                setSpriteFromAge(sprites);
                this.quadSize = this.baseSize * (0.7f + 0.6f * t);
                // Holds full peak for the first half, then falls linearly. At t = 0.75 alpha is
                // peak × 0.5. Meanwhile the size grows from 0.7 to 1.3 of baseSize.
                this.alpha = peak * (t < 0.5f ? 1f : 1f - (t - 0.5f) / 0.5f);
            }
            case SPARK -> {
                // Quadratic fade that stays bright longer than a linear one. At t = 0.5 alpha is
                // 0.75 × peak and the size is 0.7 of baseSize.
                this.alpha = peak * (1f - t * t);
                this.quadSize = this.baseSize * (1f - 0.6f * t);
            }
            case STREAK -> this.alpha = peak * (1f - t);
            case ARC -> {
                // flicker; re-spin and re-pick the sprite on even ticks
                this.alpha = peak * (age % 2 == 0 ? 1f : 0.5f);
                if (age % 2 == 0) {
                    pickSprite(sprites);
                    this.roll += 1.1f;
                    this.oRoll = this.roll;
                }
            }
            default -> {                               // WISP: eases in and out
                // The sine of π·t is zero at birth and death and 1 at mid-life, so a wisp peaks at
                // 0.8 × peak while shrinking to 0.6 of baseSize.
                this.alpha = peak * Mth.sin(Mth.PI * t) * 0.8f;
                this.quadSize = this.baseSize * (1f - 0.4f * t);
            }
        }
    }

    /**
     * Drops and flakes move by hand instead of through vanilla physics: they fall
     * around the caster and are slowed so they stop at its inflated bounding box.
     */
    private void fall() {
        // super.tick is never called here, so the previous position must be saved by hand for
        // render's interpolation.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        if (age < 0 && around != null && around.isAlive()) {  // still delayed: hold still
            age++;
            return;
        }
        // Tests age before incrementing it, and any delay's negative age counts up here too, so a
        // delayed drop lives delay + lifetime ticks. It also dies once its caster is gone.
        if (age++ >= lifetime || around == null || !around.isAlive()) {
            remove();
            return;
        }
        AABB shell = around.getBoundingBox().inflate(0.32);
        Vec3 here = new Vec3(this.x, this.y, this.z);
        // Vector from the particle to the point InfinityShape.closest gives for the inflated box.
        // gap is its length.
        Vec3 bearing = InfinityShape.closest(shell, here).subtract(here);
        double gap = bearing.length();

        double speed = this.kind == DROP ? 0.70 : 0.08;
        // never carry a drop through the shell: cap the step at what closes the gap
        double downShare = gap > 1.0E-4 ? -bearing.y / gap : 1.0;
        if (downShare > 0.05) {
            speed = Math.min(speed, InfinityShape.step(gap, 2.4) / downShare);
        }
        this.y -= speed;
        if (this.kind == FLAKE) {  // little horizontal sway on the flakes
            // The hashCode remainder offsets the sway phase per flake; it can be negative, which
            // only shifts the phase. Each tick moves the flake up to 0.004 sideways.
            this.x += Math.sin((age + (this.hashCode() % 40)) * 0.2) * 0.004;
        }

        float t = age / (float) lifetime;
        // Ramps in over 3 ticks and fades out over the last quarter of life. For lifetime 90 at
        // age 81, t is 0.9, so the fade factor is 0.4, giving 0.36 without shaders.
        this.alpha = (packs ? 0.5f : 0.9f) * Math.min(1f, age / 3f) * (t > 0.75f ? (1f - t) / 0.25f : 1f);

        // Removes the particle once it falls 0.1 below the caster's feet or enters any non-air
        // block.
        if (this.y < around.getY() - 0.1 || !this.level.getBlockState(
                BlockPos.containing(this.x, this.y, this.z)).isAir()) {
            remove();
        }
    }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTick) {
        // Shown particles are at age 0 or more, so this only hides ones still counting out make's
        // delay.
        if (age < 0) return;                    // still delayed: draw nothing
        if (kind == RIPPLE) {
            flat(buffer, camera, partialTick);
        } else if (kind == STREAK) {
            stretched(buffer, camera, partialTick);
        } else {
            super.render(buffer, camera, partialTick);
        }
    }

    /** A quad lying in the plane at right angles to {@code facing}. */
    private void flat(VertexConsumer buffer, Camera camera, float partialTick) {
        Vec3 cam = camera.getPosition();
        float px = (float) (Mth.lerp(partialTick, xo, x) - cam.x);
        float py = (float) (Mth.lerp(partialTick, yo, y) - cam.y);
        float pz = (float) (Mth.lerp(partialTick, zo, z) - cam.z);

        // A facing close to vertical would give a near-zero cross product with Y, so X is used as
        // the helper axis instead.
        Vec3 helper = Math.abs(facing.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 right = facing.cross(helper).normalize();
        Vec3 top = facing.cross(right);
        float s = getQuadSize(partialTick);
        float rx = (float) right.x * s, ry = (float) right.y * s, rz = (float) right.z * s;
        float ux = (float) top.x * s, uy = (float) top.y * s, uz = (float) top.z * s;

        float u0 = getU0(), u1 = getU1(), v0 = getV0(), v1 = getV1();
        // The second pass negates the right vector. That mirrors the quad and reverses the vertex
        // order, so one of the two windings always faces the camera.
        for (int side = 0; side < 2; side++) {   // both windings, so it shows from either side
            float f = side == 0 ? 1f : -1f;
            put(buffer, px - rx * f - ux, py - ry * f - uy, pz - rz * f - uz, u1, v1);
            put(buffer, px - rx * f + ux, py - ry * f + uy, pz - rz * f + uz, u1, v0);
            put(buffer, px + rx * f + ux, py + ry * f + uy, pz + rz * f + uz, u0, v0);
            put(buffer, px + rx * f - ux, py + ry * f - uy, pz + rz * f - uz, u0, v1);
        }
    }

    /** A quad stretched back along the direction of motion. */
    private void stretched(VertexConsumer buffer, Camera camera, float partialTick) {
        Vec3 cam = camera.getPosition();
        Vec3 at = new Vec3(Mth.lerp(partialTick, xo, x) - cam.x,
                Mth.lerp(partialTick, yo, y) - cam.y,
                Mth.lerp(partialTick, zo, z) - cam.z);
        Vec3 heading = new Vec3(xd, yd, zd);
        double speed = heading.length();
        // Uses the current velocity, not an interpolated one; a streak that has nearly stopped is
        // not drawn at all.
        if (speed < 1.0E-4) return;
        heading = heading.scale(1.0 / speed);

        // The cross product of motion with the camera-to-particle vector gives a width axis that
        // keeps the ribbon turned toward the viewer.
        Vec3 side = heading.cross(at).normalize().scale(quadSize);   // at right angles to motion and view
        // With friction 0.78 the speed drops each tick, so the trail shortens. At speed 0.1 the
        // tail sits 0.18 + 0.26 = 0.44 blocks behind the head.
        Vec3 tail = at.subtract(heading.scale(0.18 + speed * 2.6));  // the trail length tracks speed

        float u0 = getU0(), u1 = getU1(), v0 = getV0(), v1 = getV1();
        for (int pass = 0; pass < 2; pass++) {   // both windings, so it shows from either side
            Vec3 s = pass == 0 ? side : side.scale(-1);
            put(buffer, (float) (tail.x - s.x), (float) (tail.y - s.y), (float) (tail.z - s.z), u0, v1);
            put(buffer, (float) (tail.x + s.x), (float) (tail.y + s.y), (float) (tail.z + s.z), u0, v0);
            put(buffer, (float) (at.x + s.x), (float) (at.y + s.y), (float) (at.z + s.z), u1, v0);
            put(buffer, (float) (at.x - s.x), (float) (at.y - s.y), (float) (at.z - s.z), u1, v1);
        }
    }

    private void put(VertexConsumer buffer, float x, float y, float z, float u, float v) {
        // The custom quads skip super.render, so colour, alpha and full-bright light are written
        // on every vertex here.
        ParticleSheets.vertex(buffer, x, y, z, u, v, rCol, gCol, bCol, alpha, BRIGHT);
    }

    @Override
    public ParticleRenderType getRenderType() {
        // flakes blend as translucent; everything else stacks additively
        return kind == FLAKE ? ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT
                : ParticleSheets.ADDITIVE;
    }

    @Override
    protected int getLightColor(float partialTick) {
        // 0xF000F0 packs block light 15 and sky light 15, so billboarded kinds ignore the world's
        // lighting.
        return BRIGHT;
    }

    /* ------------------------------------------------------------------
     * Providers
     * ------------------------------------------------------------------ */

    /** Creates particles of one kind and registers that kind's sprite set for {@link #make}. */
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        private final int kind;

        public Provider(SpriteSet sprites, int kind) {
            this.sprites = sprites;
            this.kind = kind;
            // Registering in the constructor is what makes make return non-null for this kind.
            SPRITES[kind] = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z, double vx, double vy, double vz) {
            return new InfinityParticle(level, x, y, z, vx, vy, vz, sprites, kind);
        }
    }

    /** Spawns a whole contact effect instead of a particle of its own. */
    public static class ContactProvider implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y,
                                       double z, double vx, double vy, double vz) {
            // Spawns the effect through InfinityVisuals.contact with a last argument of 1f; the
            // position and velocity arguments are passed on as vectors.
            InfinityVisuals.contact(level, new Vec3(x, y, z), new Vec3(vx, vy, vz), 1f);
            // Null means the particle engine adds nothing of its own for this type.
            return null;
        }
    }
}
