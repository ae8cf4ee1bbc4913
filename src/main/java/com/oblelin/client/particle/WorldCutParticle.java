/*
 * Provides four particle kinds for one effect, fixing lifetime, size, spin, gravity and the fade
 * and growth curves for each kind in the constructor. Particles come either from a Provider, whose
 * construction also records its sprite set in a static per-kind array, or from make. make reads
 * that array and additionally applies a scale, the configured size, a tint, an optional rainbow
 * hue walk and a lifetime override, and reach and pullTo can then be chained on. Each tick applies
 * any pull, moves the particle, and recomputes alpha, size and colour. render dims particles near
 * the camera and draws streaks as quads aligned with their velocity.
 */
package com.oblelin.client.particle;

import com.oblelin.ClientConfig;
import com.oblelin.client.WorldCutPose;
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
 * Sparks, streaks, motes and flecks for the world cut effect.
 *
 * <p>One class, four kinds. Particles can be spawned through a {@link Provider} or
 * directly via {@link #make}, optionally tinted, cycling through a rainbow, or pulled
 * towards a point.
 */
public class WorldCutParticle extends TextureSheetParticle {

    /**
     * These values index SPRITES directly, so a kind outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException in make or in Provider's constructor.
     */
    public static final int SPARK = 0;
    public static final int STREAK = 1;
    public static final int MOTE = 2;
    public static final int FLECK = 3;

    /** Registered by {@link Provider}, read by {@link #make}. */
    private static final SpriteSet[] SPRITES = new SpriteSet[4];

    private static final int BRIGHT = 0xF000F0;

    private final int kind;
    /**
     * This is the size before growth is applied. tick derives quadSize from it every time, so a
     * direct change to quadSize lasts at most one tick.
     */
    private float baseSize;
    /** Only a streak cares about this: how long it is, relative to its own speed. */
    private float reach = 1.0F;

    /** The rainbow, when this particle walks it instead of sitting on a fixed colour. */
    private float hue = -1.0F;
    /**
     * A negative hue means no rainbow. make sets hue to a random value in 0 to 1 only when
     * hueSpeed is non-zero, and tick then advances it by hueSpeed each tick.
     */
    private float hueSpeed;
    /**
     * The tint is multiplied into the colour and stays white unless make is given one.
     */
    private final float[] tint = {1.0F, 1.0F, 1.0F};

    /** The point this particle is pulled towards, or {@code null} if none. */
    @Nullable
    private Vec3 pullTo;
    /**
     * The pull strength factor set by pullTo; it has no effect while pullTo is null.
     */
    private float pull;
    private float spin;
    /**
     * fadeIn and fadeOut are fractions of lifetime spent fading. growth is the relative size
     * change reached at the end of life, so -0.6 ends at 40 percent of base size.
     */
    private float fadeIn = 0.1F;
    private float fadeOut = 0.45F;
    private float growth = -0.6F;

    protected WorldCutParticle(ClientLevel level, double x, double y, double z,
                               double xSpeed, double ySpeed, double zSpeed, SpriteSet sprites, int kind) {
        super(level, x, y, z);
        this.kind = kind;
        this.xd = xSpeed;
        this.yd = ySpeed;
        this.zd = zSpeed;
        this.hasPhysics = false;
        this.gravity = 0.0F;
        // These are the default friction and zero gravity; the kind cases below override them
        // where needed.
        this.friction = 0.96F;

        switch (kind) {
            case SPARK -> {
                // Sparks live 12 to 21 ticks and spin up to 0.15 radians per tick either way.
                // oRoll is set to match roll so the first frame is not interpolated from zero.
                this.lifetime = 12 + this.random.nextInt(10);
                this.quadSize = 0.12F + this.random.nextFloat() * 0.10F;
                this.roll = this.random.nextFloat() * (float) Math.PI * 2.0F;
                this.oRoll = this.roll;
                this.spin = (this.random.nextFloat() - 0.5F) * 0.30F;
            }
            case STREAK -> {
                // Streaks live only 6 to 11 ticks and neither shrink nor slow down.
                this.lifetime = 6 + this.random.nextInt(6);
                this.quadSize = 0.035F + this.random.nextFloat() * 0.03F;
                this.friction = 1.0F; // a streak does not slow down
                this.reach = 1.4F;
                this.growth = 0.0F;
            }
            case MOTE -> {
                // Dust that hangs around a little longer.
                this.lifetime = 24 + this.random.nextInt(18);
                this.quadSize = 0.20F + this.random.nextFloat() * 0.20F;
                this.fadeIn = 0.25F;
                this.fadeOut = 0.50F;
                this.growth = -0.3F;
            }
            default -> {
                // Ejecta: heavier, and it falls.
                this.lifetime = 40 + this.random.nextInt(30);
                this.quadSize = 0.07F + this.random.nextFloat() * 0.10F;
                this.roll = this.random.nextFloat() * (float) Math.PI * 2.0F;
                this.oRoll = this.roll;
                this.spin = (this.random.nextFloat() - 0.5F) * 0.45F;
                this.gravity = 0.012F;
                this.friction = 0.97F;
                this.fadeIn = 0.04F;
                this.fadeOut = 0.35F;
                this.growth = -0.35F;
            }
        }
        // Captured after the switch so baseSize holds the kind's rolled size; make scales it
        // further.
        this.baseSize = this.quadSize;
        this.pickSprite(sprites);
    }

    /**
     * Creates one particle of the given kind without going through the particle engine.
     *
     * @return the particle, or {@code null} if no {@link Provider} has registered sprites
     *     for this kind yet.
     */
    @Nullable
    public static WorldCutParticle make(ClientLevel level, int kind, Vec3 pos, Vec3 vel,
                                        float scale, @Nullable float[] tint, float hueSpeed, int lifetime) {
        // SPRITES is static and shared across levels, and an entry stays null until a Provider for
        // that kind has been constructed.
        SpriteSet sprites = SPRITES[kind];
        if (sprites == null) {
            return null;
        }
        WorldCutParticle p = new WorldCutParticle(level, pos.x, pos.y, pos.z, vel.x, vel.y, vel.z, sprites, kind);
        // For example, a scale of 2 with a configured size of 0.5 leaves the rolled size
        // unchanged.
        p.baseSize *= scale * (float) ClientConfig.worldCutParticleSize();
        p.quadSize = p.baseSize;

        // Only the first three entries of tint are read, and a null tint keeps the colour white.
        if (tint != null) {
            p.tint[0] = tint[0];
            p.tint[1] = tint[1];
            p.tint[2] = tint[2];
        }
        p.hueSpeed = hueSpeed;
        if (hueSpeed != 0.0F) {
            // Starting at a random point on the rainbow keeps the particles of one burst out of
            // step.
            p.hue = level.random.nextFloat();
        }
        // A lifetime of zero or less keeps the random lifetime rolled by the constructor.
        if (lifetime > 0) {
            p.lifetime = lifetime;
        }

        // The initial colour is the tint alone; a rainbow particle overwrites it from its first
        // tick onwards.
        p.rCol = p.tint[0];
        p.gCol = p.tint[1];
        p.bCol = p.tint[2];
        return p;
    }

    /** How long the tracer is, as a multiple of how fast it is going. */
    public WorldCutParticle reach(float r) {
        // Only the streak drawing reads reach, so other kinds ignore it.
        this.reach = r;
        return this;
    }

    /**
     * Pulls this particle towards {@code anchor} every tick; {@code snap} scales the
     * strength of the pull.
     */
    public WorldCutParticle pullTo(Vec3 anchor, float snap) {
        // Vec3 is immutable, so the target point is fixed once set.
        this.pullTo = anchor;
        this.pull = snap;
        return this;
    }

    @Override
    public void tick() {
        // The pull runs before super.tick, so the added velocity moves the particle in this same
        // tick before friction damps it.
        if (this.pullTo != null) {
            Vec3 off = this.pullTo.subtract(this.x, this.y, this.z);
            // d is the straight-line distance to the anchor and is used below to turn the offset
            // into a unit direction.
            double d = off.length();
            // Skip once close enough, so the direction is not divided by a near-zero length.
            if (d > 0.05D) {
                // Older means pulled harder.
                float h = this.pull * (0.4F + 1.6F * this.age / this.lifetime);
                // h runs from 0.4 times pull at birth to 2.0 times pull at the end of life, and
                // each tick adds 0.02 * h along the unit direction; with pull 1 at half life that
                // is 0.024 per tick.
                this.xd += off.x / d * 0.02D * h;
                this.yd += off.y / d * 0.02D * h;
                this.zd += off.z / d * 0.02D * h;
            }
        }
        super.tick();
        if (this.removed) {
            return;
        }
        this.oRoll = this.roll;
        this.roll += this.spin;
        float t = (float) this.age / (float) this.lifetime;
        // fadeIn is floored at 0.001 to avoid dividing by zero; with fadeIn 0.1, t = 0.05 gives in
        // = 0.5.
        float in = Math.min(1.0F, t / Math.max(0.001F, this.fadeIn));
        // With fadeOut 0.45 the fade starts at t = 0.55, and at t = 0.775 out is 1 - 0.225/0.45 =
        // 0.5.
        float out = t < 1.0F - this.fadeOut ? 1.0F : 1.0F - (t - (1.0F - this.fadeOut)) / this.fadeOut;
        this.alpha = Mth.clamp(in * out, 0.0F, 1.0F);
        // Growth scales with t squared, so size barely changes early on; a spark with growth -0.6
        // is at 0.85 of base at t = 0.5 and 0.4 at t = 1.
        this.quadSize = this.baseSize * (1.0F + this.growth * t * t);

        // Only particles made through make with a non-zero hueSpeed enter this branch; the rest
        // keep the colour set when they were created.
        if (this.hue >= 0.0F) {
            this.hue += this.hueSpeed;
            float[] c = WorldCutPose.spectrum(this.hue);
            // The rainbow is multiplied by the tint, not replacing it.
            this.rCol = c[0] * this.tint[0];
            this.gCol = c[1] * this.tint[1];
            this.bCol = c[2] * this.tint[2];
        }
    }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTick) {
        // Nearly invisible particles are skipped before any distance work is done.
        if (this.alpha <= 0.01F) {
            return;
        }
        // Fade out particles that come too close to the camera.
        Vec3 cam = camera.getPosition();
        double distance = cam.distanceTo(new Vec3(this.x, this.y, this.z));
        // Opacity ramps from 0 at a distance of 0.6 to full at 2.2; at a distance of 1.4, keep is
        // 0.5.
        float keep = (float) Mth.clamp((distance - 0.6D) / 1.6D, 0.0D, 1.0D);
        if (keep <= 0.02F) {
            return;
        }
        // alpha is scaled only for this draw and restored afterwards, so several frames within one
        // tick do not compound the dimming.
        float saved = this.alpha;
        this.alpha *= keep;
        if (this.kind == STREAK) {
            streak(buffer, camera, partialTick);
        } else {
            super.render(buffer, camera, partialTick);
        }
        this.alpha = saved;
    }

    /** Stretched along where it is going, not facing the camera. */
    private void streak(VertexConsumer buffer, Camera camera, float partialTick) {
        Vec3 cam = camera.getPosition();
        Vec3 a = new Vec3(Mth.lerp(partialTick, this.xo, this.x) - cam.x,
                Mth.lerp(partialTick, this.yo, this.y) - cam.y,
                Mth.lerp(partialTick, this.zo, this.z) - cam.z);
        Vec3 v = new Vec3(this.xd, this.yd, this.zd);
        double speed = v.length();
        // A streak with no velocity draws nothing at all, because its shape comes entirely from
        // its direction.
        if (speed < 1.0e-5D) {
            return;
        }
        Vec3 along = v.scale(1.0D / speed);
        // The width axis is perpendicular to both the motion and the line of sight. When the
        // motion is nearly parallel to the view line the axis vanishes and the streak is skipped.
        Vec3 side = along.cross(a);
        if (side.lengthSqr() < 1.0e-9D) {
            return;
        }
        side = side.normalize().scale(this.quadSize);

        // Length grows with speed, capped so a very fast streak stays bounded.
        float len = this.reach * (float) Math.min(2.5D, 0.35D + speed * 2.2D);
        // The head sits at the particle itself and the tail behind it. For speed 0.5 and reach 1.4
        // the length is 1.4 * (0.35 + 1.1) = 2.03, and the 2.5 cap takes over from a speed of
        // about 0.98 upward.
        Vec3 tail = a.subtract(along.scale(len));

        float u0 = this.getU0();
        float u1 = this.getU1();
        float v0 = this.getV0();
        float v1 = this.getV1();

        // Drawn from both sides so it does not vanish when seen from behind.
        for (int pass = 0; pass < 2; pass++) {
            // Flipping side reverses the winding order, so one of the two quads faces the camera
            // whichever side it is viewed from.
            Vec3 s = pass == 0 ? side : side.scale(-1.0D);
            // Texture u runs along the length of the streak, from u0 at the tail to u1 at the
            // particle.
            vertex(buffer, (float) (tail.x - s.x), (float) (tail.y - s.y), (float) (tail.z - s.z), u0, v1);
            vertex(buffer, (float) (tail.x + s.x), (float) (tail.y + s.y), (float) (tail.z + s.z), u0, v0);
            vertex(buffer, (float) (a.x + s.x), (float) (a.y + s.y), (float) (a.z + s.z), u1, v0);
            vertex(buffer, (float) (a.x - s.x), (float) (a.y - s.y), (float) (a.z - s.z), u1, v1);
        }
    }

    private void vertex(VertexConsumer buffer, float x, float y, float z, float u, float v) {
        ParticleSheets.vertex(buffer, x, y, z, u, v, this.rCol, this.gCol, this.bCol, this.alpha, BRIGHT);
    }

    @Override
    protected int getLightColor(float partialTick) {
        return BRIGHT; // this one never dims into shadow
    }

    @Override
    public ParticleRenderType getRenderType() {
        return this.kind == FLECK ? ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT : ParticleSheets.ADDITIVE;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        private final int kind;

        public Provider(SpriteSet sprites, int kind) {
            this.sprites = sprites;
            this.kind = kind;
            // Registering here is what lets make produce particles of this kind, and a later
            // Provider for the same kind replaces the entry.
            SPRITES[kind] = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z, double vx, double vy, double vz) {
            return new WorldCutParticle(level, x, y, z, vx, vy, vz, this.sprites, this.kind);
        }
    }
}
