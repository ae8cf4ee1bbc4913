/*
 * Builds and animates the boss-power particles from one class, where the kind number chooses the
 * setup, the per-tick animation and the way the piece is drawn. Each Provider stores its sprite
 * set in a static table when it is constructed, and make needs that table before it can build a
 * piece. make then scales the size and applies a start delay, and the chainable setters adjust
 * lifetime, arc, wall, drift and colour. tick advances age and recomputes size, alpha and roll
 * from the age fraction. render reads those values to emit either the standard camera-facing quad
 * or hand-built two-sided geometry through put, and the shader flag read at construction keeps
 * some pieces opaque where they would otherwise fade.
 */
package com.oblelin.client.particle;

import com.oblelin.client.ShaderCompat;
import com.oblelin.client.boss.CityAir;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * One particle class for the boss powers' shapes. The builder-style setters tune a piece after it is
 * built; {@link #render} draws it as a camera-facing quad, a ribbon (cut), a flat disc (ring, air,
 * wheel), a velocity streak (line) or a ground band.
 */
public class BossParticle extends TextureSheetParticle {
    // kinds — the shape a piece is built and drawn as
    public static final int CUT = 0;   // slash: a ribbon along its direction
    public static final int RING = 1;  // a flat disc expanding in place
    public static final int AIR = 2;   // a shorter-lived full-bright ring
    public static final int DUST = 3;  // a round puff that drifts up
    public static final int FLECK = 4; // a spinning chip with physics
    public static final int SHARD = 5; // a smaller chip of the same scatter
    public static final int SPARK = 6; // a hot bright pop (additive)
    public static final int MOTE = 7;  // a small rising mote (additive)
    public static final int WHEEL = 8; // a flat wheel that spins as it expands (additive)
    public static final int LINE = 9;  // a streak stretched along its velocity
    public static final int BAND = 10; // a ground band swept around an arc

    /**
     * Must stay one more than the highest kind constant, because kinds index SPRITES directly; a
     * kind outside 0..10 throws in make or in the Provider.
     */
    private static final int KINDS = 11;
    /**
     * Filled only by Provider constructors; a slot stays null until its provider has been built,
     * and make reports that by returning null.
     */
    private static final SpriteSet[] SPRITES = new SpriteSet[KINDS]; // each registered sprite set, by kind

    private static final int BRIGHT = 0xF000F0; // the packed full-bright light parameter for hand-lit particles

    /**
     * When arc is at its π maximum, band draws the full circle in 56 segments, and narrower arcs
     * scale the count down: arc π/3 gives round(56/3) = 19, and never fewer than 6.
     */
    private static final int SEGMENTS = 56; // band segments over a half circle

    private final SpriteSet sprites;
    private final int kind;
    /**
     * Read once at construction, so turning shaders on or off only affects pieces made afterwards.
     */
    private final boolean packs; // shaders on: keep pieces opaque instead of fading them

    // flight and look
    private float baseSize;
    /**
     * A length scale that depends on the kind: the half-length factor for CUT, the streak length
     * for LINE and the final outer radius for BAND; make replaces it when given a positive value.
     */
    private float reach = 1f;
    private float start;        // BAND: radius at birth
    private float speed;        // BAND: blocks/tick of radius growth
    private float middle;       // BAND: centre of the arc (radians)
    private float arc = (float) Math.PI; // BAND: half-width of the arc (radians)
    private float wall;         // BAND: height of the standing wall
    private TextureAtlasSprite front; // BAND: the sprite of the standing wall
    private float spin;         // roll added per tick
    private Vec3 facing = new Vec3(0, 1, 0); // CUT: travel direction; discs: their normal
    private boolean ash;        // shrink by CityAir.room at the piece's position

    protected BossParticle(ClientLevel level, double x, double y, double z,
                           double vx, double vy, double vz, SpriteSet sprites, int kind) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.kind = kind;
        this.xd = vx;
        this.yd = vy;
        this.zd = vz;
        // Defaults for every kind; the switch below only overrides what a kind needs, for example
        // chips turning physics on.
        this.hasPhysics = false;
        this.gravity = 0f;
        this.friction = 1f;
        this.packs = ShaderCompat.shadersOn();
        // The velocity arguments double as a direction: the still kinds take it as their facing
        // and then zero it.
        Vec3 out = new Vec3(vx, vy, vz);
        switch (kind) {
            case CUT -> {
                // One slash: thin, a little long, drawn as a ribbon in render.
                this.facing = out.lengthSqr() > 1e-6 ? out.normalize() : new Vec3(1, 0, 0);
                still(); // ribbons don't translate; they extend by age
                // With a 6-tick life and the 1.5-tick growth in cut, a slash reaches full length
                // within its first quarter of life.
                this.lifetime = 6;
                this.quadSize = 0.42f;
                this.reach = 1.5f;
                pickSprite(sprites);
            }
            case RING, AIR, WHEEL -> {
                // A flat disc facing along the given direction; it stays in place and grows in tick.
                // Wheels also spin about their normal.
                this.facing = out.lengthSqr() > 1e-6 ? out.normalize() : this.facing;
                still();
                // Wheel 16 ticks, air 10, ring 12; wheels start smaller (1.6) but grow further in
                // tick.
                this.lifetime = kind == WHEEL ? 16 : kind == AIR ? 10 : 12;
                this.quadSize = kind == WHEEL ? 1.6f : 2.2f;
                this.spin = kind == WHEEL ? 0.16f : 0f; // rad/tick
                pickSprite(sprites);
            }
            case DUST -> {
                // The round puff: drifts up, grows and fades.
                this.friction = 0.9f;
                // Negative gravity makes the base tick push the puff upward, while friction 0.9
                // damps its launch speed.
                this.gravity = -0.012f;
                this.lifetime = 14 + random.nextInt(10);
                this.quadSize = 0.2f + random.nextFloat() * 0.14f;
                this.roll = (random.nextFloat() - 0.5f) * 0.8f;
                this.oRoll = this.roll;
                pickSprite(sprites);
            }
            case SPARK -> {
                // Full-bright and additive; falls on a short arc.
                this.friction = 0.86f;
                this.gravity = 0.25f;
                this.lifetime = 6 + random.nextInt(6);
                this.quadSize = 0.16f + random.nextFloat() * 0.12f;
                pickSprite(sprites);
            }
            case FLECK, SHARD -> {
                // A chip of debris: launched by velocity, falling to the ground, then shrinking away.
                // Rotates while in the air (spin) — handled in tick/render.
                this.friction = 0.97f;
                this.gravity = 0.9f;
                this.hasPhysics = true;  // collides with blocks
                this.lifetime = 14 + random.nextInt(10);
                this.quadSize = (kind == FLECK ? 0.16f : 0.12f) + random.nextFloat() * 0.08f;
                this.roll = random.nextFloat() * (float) (Math.PI * 2);
                this.oRoll = this.roll;
                this.spin = (random.nextFloat() - 0.5f) * 0.7f; // ±0.35 rad/tick, settles to 0 on landing
                pickSprite(sprites);
            }
            case MOTE -> {
                // Small rising motes, additive and full-bright.
                this.friction = 0.94f;
                this.gravity = -0.02f;
                this.lifetime = 14 + random.nextInt(12);
                this.quadSize = 0.07f + random.nextFloat() * 0.05f;
                pickSprite(sprites);
            }
            case BAND -> {
                // A ground band swept around an arc, growing outward from 'start' at 'speed' until 'reach'.
                still();
                this.speed = 0.75f;   // blocks/tick
                this.reach = 17f;     // outer radius
                this.lifetime = 23;   // 17 blocks at 0.75/tick
                this.quadSize = 1f;
                // Picks frames by age fraction: 0 of 1 is the set's first sprite for the ground
                // and 1 of 1 its last for the wall, which is the same sprite when the set holds
                // only one.
                setSprite(sprites.get(0, 1)); // the ground band
                this.front = sprites.get(1, 1); // the standing wall
            }
            default -> { // LINE
                this.lifetime = 5 + random.nextInt(4);
                this.quadSize = 0.07f + random.nextFloat() * 0.04f;
                this.reach = 1.6f;         // stretch: quadSize across, 'reach' along the way
                pickSprite(sprites);
            }
        }
        // Captured after the switch, so each kind's base size, including the randomised ones, is
        // what make scales.
        this.baseSize = this.quadSize;
    }

    /**
     * Zeroes velocity so the base tick never moves the piece; these shapes grow through quadSize
     * or render maths instead.
     */
    private void still() {
        this.xd = this.yd = this.zd = 0;
    }

    /** Build one piece of a run. A positive {@code reach} overrides the kind's own. Returns null if the
     *  provider for this kind didn't register. */
    @Nullable
    public static BossParticle make(ClientLevel level, int kind, Vec3 at, Vec3 out,
                                    float size, float reach, int delay) {
        // A kind outside the table throws here instead of returning null.
        SpriteSet sprites = SPRITES[kind];
        if (sprites == null) return null;
        BossParticle p = new BossParticle(level, at.x, at.y, at.z, out.x, out.y, out.z, sprites, kind);
        // size multiplies the kind's own base: a RING made with size 0.5 starts from 1.1 blocks.
        p.baseSize *= size; // scale the kind's base size
        p.quadSize = p.baseSize;
        if (reach > 0) p.reach = reach;
        // tick counts age up from minus delay without moving or animating the piece, so delay 3
        // keeps it hidden for three ticks and its lifetime only starts once age reaches zero.
        p.age = -delay; // a delayed piece stays hidden until its turn
        p.alpha = delay > 0 ? 0f : 1f;
        return p;
    }

    /** BAND: grow the radius from 'from' at 'speed' blocks per tick until 'to', living just long
     *  enough to get there. */
    public BossParticle running(float from, float speed, float to) {
        this.start = from;
        this.speed = speed;
        this.reach = to;
        // Example: from 2 to 17 at 0.75 gives ceil(20) = 20 ticks; the floor of 2 covers tiny or
        // inverted spans, and speed must be positive.
        this.lifetime = Math.max(2, Mth.ceil((to - from) / speed));
        return this;
    }

    /** The part of the ring this piece sits on, and how much of its circumference it draws. */
    public BossParticle arc(float middleDeg, float arcDeg) {
        // Angles run in the horizontal plane from +x toward +z, matching the cos/sin use in band.
        this.middle = middleDeg * Mth.DEG_TO_RAD;
        // arcDeg is a half-width: arc(90, 60) covers 30° to 150°, and anything over 180 is capped,
        // so a piece at most closes the full circle.
        this.arc = Math.min((float) Math.PI, arcDeg * Mth.DEG_TO_RAD);
        return this;
    }

    /** BAND: raise a wall this many blocks tall at the outer edge. */
    public BossParticle standing(float height) {
        this.wall = height;
        return this;
    }

    /** Keep the piece alive this many ticks. */
    public BossParticle lasting(int ticks) {
        this.lifetime = ticks;
        return this;
    }

    /** Slow drift: no collision, light damping, {@code fall} as gravity, a new lifetime and a quarter
     *  of the spin. */
    public BossParticle drifting(float fall, int ticks) {
        // Collision goes off even for chips, so a drifting piece never lands and tick never zeroes
        // its spin.
        this.hasPhysics = false;
        this.friction = 0.985f;
        this.gravity = fall;
        this.lifetime = ticks;
        this.spin *= 0.25f;
        return this;
    }

    /** Shrink the piece by {@code CityAir.room} at its position (flecks, shards, sparks, motes). */
    public BossParticle ash() {
        ash = true;
        return this;
    }

    /** Set the colour. */
    public BossParticle tinted(float r, float g, float b) {
        this.rCol = r;
        this.gCol = g;
        this.bCol = b;
        return this;
    }

    @Override
    public void tick() {
        // During the delay super.tick is skipped, so the piece neither moves nor uses up lifetime
        // until age reaches 0.
        if (age < 0) { age++; alpha = 0; return; } // waiting on its turn
        oRoll = roll; // previous roll, for interpolation in render
        // The base tick advances age, applies gravity and friction, moves the particle and removes
        // it at the end of its lifetime, which is why the removed check follows.
        super.tick();
        if (removed) return;
        roll += spin;
        // Read after super.tick has advanced age, so t runs from near 0 up to 1 over the lifetime.
        float t = (float) age / lifetime;
        // Example: at t 0.8, fadeT is 1 - 0.15/0.35 ≈ 0.57, and it reaches 0 at t 1.
        float fadeT = t < 0.65f ? 1f : 1f - (t - 0.65f) / 0.35f; // hold strong, then fade out
        switch (kind) {
            case CUT -> alpha = 1f;
            case RING, AIR -> {
                // At t 0.5 grow is 0.875, so the size is base × (0.25 + 0.656) ≈ 0.91 base; the
                // disc starts at a quarter of its base size.
                float grow = 1f - (float) Math.pow(1f - t, 3); // fast open, slow settle
                quadSize = baseSize * (0.25f + 0.75f * grow);
                alpha = packs ? 1f : fadeT;
            }
            case DUST -> { // the puff: a quick soft bloom, then it sheds alpha and drifts off
                float grow = 1f - (float) Math.pow(1f - t, 2);
                // Blooms from 0.6 to 1.5 times the base.
                quadSize = baseSize * (0.6f + 0.9f * grow);
                if (packs) { alpha = 1f; quadSize *= fadeT; } // see-through sprite reads as thinner, not fainter: shrink out instead
                else alpha = fadeT;
            }
            case FLECK, SHARD -> {
                alpha = 1f;
                // Example: at t 0.85 the chip is at half its base size.
                quadSize = baseSize * (t < 0.7f ? 1f : 1f - (t - 0.7f) / 0.3f); // hold, then shrink to nothing
                if (ash) {
                    // Multiplied by whatever CityAir.room returns at the current position, on top
                    // of the age shrink.
                    quadSize *= CityAir.room(x, y, z);
                }
                if (onGround) spin = 0f; // a chip at rest doesn't keep tumbling on the stone
            }
            case SPARK, MOTE -> {
                alpha = 1f;
                // Ends at 0.15 of the base size.
                quadSize = baseSize * (1f - 0.85f * t); // dwindle over life
                if (ash) quadSize *= CityAir.room(x, y, z);
            }
            case WHEEL -> {
                float grow = 1f - (float) Math.pow(1f - t, 2);
                // Grows from 0.7 to 2.0 times the base; this alpha ignores packs, so wheels fade
                // even with shaders on.
                quadSize = baseSize * (0.7f + 1.3f * grow);
                alpha = fadeT;
            }
            case BAND -> { // fade only over the last sixth of life
                // Example: at t 0.9 alpha is 0.6.
                alpha = packs ? 1f : Math.min(1f, (1f - t) * 6f);
            }
            default -> alpha = packs ? 1f : fadeT;
        }
    }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTicks) {
        // A delayed piece also has alpha 0 from make and from tick, so either test keeps it
        // hidden.
        if (age < 0 || alpha <= 0.01f) return; // still waiting out its delay: not visible yet
        switch (kind) {
            case CUT -> cut(buffer, camera, partialTicks);
            case RING, AIR, WHEEL -> flat(buffer, camera, partialTicks);
            case LINE -> stretched(buffer, camera, partialTicks);
            case BAND -> band(buffer, camera, partialTicks);
            default -> super.render(buffer, camera, partialTicks); // quad, face camera, roll, light
        }
    }

    /**
     * The interpolated position relative to the camera; all hand-built geometry below lives in
     * this space, which is why crossing with it gives directions that face the viewer.
     */
    private Vec3 seen(Camera camera, float pt) {
        Vec3 cam = camera.getPosition();
        return new Vec3(Mth.lerp(pt, xo, x) - cam.x, Mth.lerp(pt, yo, y) - cam.y, Mth.lerp(pt, zo, z) - cam.z);
    }

    /** A slash: a camera-facing ribbon along {@code facing} that lengthens as it ages, with width
     *  tapering over life. Vertices emitted directly (the same path stretched uses). */
    private void cut(VertexConsumer buffer, Camera camera, float pt) {
        Vec3 at = seen(camera, pt);
        float t = Mth.clamp((age + pt) / lifetime, 0f, 1f);
        // half-length: scaled by reach and size, growing over the first ticks
        float reach = this.reach * this.baseSize / 0.42f * (0.55f + 0.45f * Math.min(1f, (age + pt) / 1.5f));
        // half-width: holds, then tapers to nothing by the end of life
        float width = baseSize * (t < 0.35f ? 1f : 1f - (t - 0.35f) / 0.65f);
        // The cross with the line of sight makes the width perpendicular to both the slash and the
        // view, so the ribbon shows its face; when the view runs along the slash the cross
        // vanishes and world up is used instead.
        Vec3 across = facing.cross(at);
        if (across.lengthSqr() < 1e-8) across = facing.cross(new Vec3(0, 1, 0));
        across = across.normalize().scale(width);
        Vec3 from = at.subtract(facing.scale(reach));
        Vec3 to = at.add(facing.scale(reach));
        float u0 = getU0(), u1 = getU1(), vl = getV0(), vh = getV1();
        // Only the middle of the sprite's height, from 0.34 to 0.66, is mapped across the width.
        float mid1 = Mth.lerp(0.34f, vl, vh), mid2 = Mth.lerp(0.66f, vl, vh);
        for (int side = 0; side < 2; side++) { // front and back so it doesn't vanish edge-on
            Vec3 w = side == 0 ? across : across.scale(-1);
            // The back winding negates the width and swaps mid1 and mid2 together, so each corner
            // keeps the same texture coordinate on both faces.
            put(buffer, from.subtract(w), u0, side == 0 ? mid2 : mid1);
            put(buffer, from.add(w), u0, side == 0 ? mid1 : mid2);
            put(buffer, to.add(w), u1, side == 0 ? mid1 : mid2);
            put(buffer, to.subtract(w), u1, side == 0 ? mid2 : mid1);
        }
    }

    /** A disc lying in the plane whose normal is {@code facing}, drawn both ways and turned by its roll. */
    private void flat(VertexConsumer buffer, Camera camera, float pt) {
        Vec3 at = seen(camera, pt);
        // Any helper axis that is not parallel to facing works; x is used when facing is near
        // vertical so the cross product stays nonzero, and a and b become the disc's in-plane
        // axes.
        Vec3 a = facing.cross(Math.abs(facing.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        Vec3 b = facing.cross(a);
        float roll = Mth.lerp(pt, oRoll, this.roll);
        if (roll != 0) { // wheels turn about their normal (roll)
            // A 2D rotation of the in-plane axes by roll; b must use the old a, hence the
            // temporary na.
            Vec3 na = a.scale(Mth.cos(roll)).add(b.scale(Mth.sin(roll)));
            b = b.scale(Mth.cos(roll)).subtract(a.scale(Mth.sin(roll)));
            a = na;
        }
        float s = getQuadSize(pt); // quadSize already grew in tick()
        a = a.scale(s);
        b = b.scale(s);
        float u0 = getU0(), u1 = getU1(), v0 = getV0(), v1 = getV1();
        for (int side = 0; side < 2; side++) { // faced both ways: it reads from below too
            Vec3 aa = side == 0 ? a : a.scale(-1);
            put(buffer, at.subtract(aa).subtract(b), u1, v1);
            put(buffer, at.subtract(aa).add(b), u1, v0);
            put(buffer, at.add(aa).add(b), u0, v0);
            put(buffer, at.add(aa).subtract(b), u0, v1);
        }
    }

    /** Flat ground band: an annulus segment on the horizontal plane, growing outward over life, with an
     *  optional standing wall at its outer edge. */
    private void band(VertexConsumer buffer, Camera camera, float pt) {
        Vec3 at = seen(camera, pt);
        // Example: start 0 and speed 0.75 at age 4 give 3 blocks, capped at reach.
        float extent = Math.min(reach, start + (age + pt) * speed); // outer radius so far, in blocks
        if (extent < 0.4f) return;               // too small to draw yet
        // Example: baseSize 1 at extent 2 gives a thickness of 0.775, so the inner edge sits at
        // 1.225; the band is at full thickness from 4 blocks out.
        float thick = baseSize * (0.55f + 0.45f * Math.min(1f, extent / 4f));    // widens as it grows
        float inner = Math.max(0.05f, extent - thick);                          // never a degenerate ring
        // texture repeats around the full circle, about one per 4 blocks
        float repeats = Math.max(1f, Math.round(extent * (float) (Math.PI * 2) / 4f));

        // v spans the sprite once across the thickness; u repeats along the ring.
        float u0 = getU0(), u1 = getU1(), v0 = getV0(), v1 = getV1();
        // A small vertical offset shared by every band and wall vertex.
        float lift = 0.06f;

        // [middle - arc, middle + arc], with the piece count scaled to the arc
        int segs = Math.max(6, Math.round(SEGMENTS * arc / (float) Math.PI));
        float step = 2f * arc / segs;
        // The fraction of one sprite repeat that a single segment covers.
        float uPer = repeats * step / (float) (Math.PI * 2);
        for (int i = 0; i < segs; i++) {
            float a0 = middle - arc + i * step, a1 = a0 + step;
            // Each segment restarts at the fraction where it begins, so one that would cross the
            // sprite's edge is cut short: with uPer 0.3, segment 3 starts at 0.9 and its end of
            // 1.2 is clamped to 1.
            float ua = Mth.frac(i * uPer), ub = ua + uPer;
            if (ub > 1.0001f) ub = 1f; // never wrap through a seam inside a piece
            float uaw = Mth.lerp(ua, u0, u1), ubw = Mth.lerp(ub, u0, u1);
            // cos gives the x offset and sin the z offset at each edge angle.
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            for (int side = 0; side < 2; side++) {
                if (side == 0) { // face up
                    put(buffer, at.add(c0 * inner, lift, s0 * inner), uaw, v1);
                    put(buffer, at.add(c0 * extent, lift, s0 * extent), uaw, v0);
                    put(buffer, at.add(c1 * extent, lift, s1 * extent), ubw, v0);
                    put(buffer, at.add(c1 * inner, lift, s1 * inner), ubw, v1);
                } else {       // face down
                    // Reverse winding with the same texture per corner, so the band also shows
                    // from below.
                    put(buffer, at.add(c1 * inner, lift, s1 * inner), ubw, v1);
                    put(buffer, at.add(c1 * extent, lift, s1 * extent), ubw, v0);
                    put(buffer, at.add(c0 * extent, lift, s0 * extent), uaw, v0);
                    put(buffer, at.add(c0 * inner, lift, s0 * inner), uaw, v1);
                }
            }
        }
        // The wall is drawn only once a standing height is set and the second sprite exists, at
        // the current outer radius.
        if (wall > 0 && front != null) standing(buffer, at, extent, lift);
    }

    /** The wall a band raises at its outer edge: vertical panels around the arc, drawn both ways,
     *  rising with age and sinking at the end of life. */
    private void standing(VertexConsumer buffer, Vec3 at, float ring, float lift) {
        float t = (float) age / lifetime;
        // rises over the first ticks and sinks over the last fifth of life
        float h = wall * Math.min(1f, (age + 1f) / 3f) * Math.min(1f, (1f - t) * 5f);
        if (h < 0.05f) return;

        // The sprite repeats about every 'cellLen' blocks of arc; each repeat is cut into a few panels.
        float cellLen = Math.max(1.5f, wall * 2.667f);
        // Example: wall 1, full circle and ring 10 give cellLen 2.667 and 24 slabs; perSlab is
        // round(56/24) = 2 within 2..12, so there are 48 panels, each showing half the sprite.
        int slabs = Math.max(1, Math.round(2f * arc * ring / cellLen));
        int perSlab = Mth.clamp(Math.round(SEGMENTS * (arc / (float) Math.PI) / slabs), 2, 12);
        int segs = slabs * perSlab;
        float step = 2f * arc / segs;

        float u0 = front.getU0(), u1 = front.getU1(), v0 = front.getV0(), v1 = front.getV1();
        for (int i = 0; i < segs; i++) {
            float a0 = middle - arc + i * step, a1 = a0 + step;
            // us is the panel's index within its slab, so u spans the front sprite exactly once
            // per slab.
            float us = i % perSlab, um = Mth.lerp(us / perSlab, u0, u1), un = Mth.lerp((us + 1) / perSlab, u0, u1);
            Vec3 lo0 = at.add(Mth.cos(a0) * ring, lift, Mth.sin(a0) * ring), lo1 = at.add(Mth.cos(a1) * ring, lift, Mth.sin(a1) * ring);
            // skip panels that pass close to the camera
            if (nearCamera(lo0, lo1)) continue;
            Vec3 hi0 = lo0.add(0, h, 0), hi1 = lo1.add(0, h, 0);
            // Both windings, so it shows from either side.
            put(buffer, lo0, um, v1); put(buffer, hi0, um, v0); put(buffer, hi1, un, v0); put(buffer, lo1, un, v1);
            put(buffer, lo1, un, v1); put(buffer, hi1, un, v0); put(buffer, hi0, um, v0); put(buffer, lo0, um, v1);
        }
    }

    // squared horizontal distance from the camera within which wall panels are skipped
    private static final double INNER_RING = 1.5 * 1.5;

    /** Whether the camera-relative segment from lo0 to lo1 passes within 1.5 blocks of the camera,
     *  measured horizontally. */
    private static boolean nearCamera(Vec3 lo0, Vec3 lo1) {
        double dx = lo1.x - lo0.x, dz = lo1.z - lo0.z, len = dx * dx + dz * dz;
        // The camera is the origin in this space; t projects it onto the segment and is clamped to
        // the segment's ends.
        double t = len < 1e-6 ? 0 : Mth.clamp(-(lo0.x * dx + lo0.z * dz) / len, 0, 1);
        double nx = lo0.x + dx * t, nz = lo0.z + dz * t;
        // The nearest point is compared against 1.5 squared, using x and z only.
        return nx * nx + nz * nz < INNER_RING;
    }

    /** A velocity streak: a camera-facing quad stretched back along its world velocity. Drawn with
     *  vertex emit so it orients along motion, not the camera roll. */
    private void stretched(VertexConsumer buffer, Camera camera, float pt) {
        Vec3 at = seen(camera, pt);
        Vec3 v = new Vec3(xd, yd, zd);
        double speed = v.length();
        // With no velocity the streak has no direction, so nothing is drawn.
        if (speed < 1e-5) return;
        Vec3 dir = v.scale(1 / speed);
        // quadSize is the half-width; the head sits at the particle's position and the tail reach
        // blocks behind it.
        Vec3 side = dir.cross(at).normalize().scale(quadSize); // half-width, face the camera
        Vec3 tail = at.subtract(dir.scale(reach)); // stretch back along motion
        float u0 = getU0(), u1 = getU1(), v0 = getV0(), v1 = getV1();
        // front and back so it doesn't vanish edge-on
        for (int s = 0; s < 2; s++) {
            Vec3 w = s == 0 ? side : side.scale(-1);
            put(buffer, tail.subtract(w), u0, v1);
            put(buffer, tail.add(w), u0, v0);
            put(buffer, at.add(w), u1, v0);
            put(buffer, at.subtract(w), u1, v1);
        }
    }

    private void put(VertexConsumer c, Vec3 p, float u, float v) {
        // Every vertex carries the particle's current colour and alpha and the light chosen by
        // kind.
        ParticleSheets.vertex(c, (float) p.x, (float) p.y, (float) p.z, u, v, rCol, gCol, bCol, alpha, light());
    }

    /** Kinds drawn additive and full-bright. */
    private boolean isLight() {
        // These three kinds go to the additive sheet in getRenderType.
        return kind == SPARK || kind == MOTE || kind == WHEEL;
    }

    /** Full-bright for additive kinds and for cuts, lines and air waves; world light otherwise. */
    private int light() {
        // Matches getLightColor: six kinds get BRIGHT, and the rest sample the world light at the
        // particle.
        return kind == SPARK || kind == MOTE || kind == WHEEL ? BRIGHT
                : kind == CUT || kind == LINE || kind == AIR ? BRIGHT : getLightColor(0f);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return isLight()
                ? ParticleSheets.ADDITIVE
                : ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @Override
    protected int getLightColor(float pt) {
        // Overriding this also brightens the default quad path in render, so sparks and motes are
        // full-bright there while dust and chips use world light.
        return isLight() || kind == CUT || kind == LINE || kind == AIR ? BRIGHT : super.getLightColor(pt);
    }

    /** Provider for one kind; also records its sprite set for {@link #make}. */
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        private final int kind;

        public Provider(SpriteSet sprites, int kind) {
            this.sprites = sprites;
            this.kind = kind;
            // Building a provider is what registers the set; a later provider for the same kind
            // replaces it.
            SPRITES[kind] = sprites; // make() looks the set up here
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double vx, double vy, double vz) {
            // Particles spawned through the normal particle system bypass make, so they get no
            // delay and keep the kind's own size and reach.
            return new BossParticle(level, x, y, z, vx, vy, vz, sprites, kind);
        }
    }
}
