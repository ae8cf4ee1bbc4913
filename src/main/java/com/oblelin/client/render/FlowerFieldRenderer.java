/*
 * Renders a whole flower field from one controller entity, rebuilding every flower's quads each
 * frame relative to the controller's position. shouldRender stores the engine's frustum and render
 * consumes it, so culling happens per 4-block cell instead of for the whole entity. render walks
 * the view's cell grid, drops cells out of range, behind the camera or off-screen, then filters
 * and scales flowers by distance band up to a per-frame budget. The solid pass also fills the
 * petals buffer and the shimmer list, which are replayed as glow layers afterwards. Bloom front,
 * shockwave, fade and wind all derive from tick time and the lock tick.
 */
package com.oblelin.client.render;

import com.oblelin.ClientConfig;
import com.oblelin.ObleLinCommon;
import com.oblelin.client.HollowPurplePose;
import com.oblelin.client.ShaderCompat;
import com.oblelin.entity.FlowerFieldEntity;
import com.oblelin.entity.FlowerFieldShape;
import com.oblelin.entity.FlowerFieldView;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Draws the whole flower field. Every flower renders as a small 3D model relative to the
 * controller, thinned and enlarged by distance band. Petal quads of near flowers gather into one
 * glow mesh, near low-tier flowers get a shimmer dot, and a sigil shows while the field is held.
 */
public class FlowerFieldRenderer extends EntityRenderer<FlowerFieldEntity> {

    private static final ResourceLocation FLOWERS =
            textureLocation("blue_moon_flowers");
    private static final ResourceLocation GLOW =
            textureLocation("glow");
    private static final ResourceLocation PETAL_GLOW =
            textureLocation("blue_moon_flowers_glow");
    private static final ResourceLocation SIGIL =
            textureLocation("sigil");

    private static ResourceLocation textureLocation(final String path) {
        return ObleLinCommon.id("textures/entity/flower_field/" + path + ".png");
    }

    /**
     * Height of one atlas row in UV space: a quad's v is (row + v) × ROW, so row 2 with model v
     * 0.5 maps to 0.3125.
     */
    private static final float ROW = 1.0F / 8.0F;

    /**
     * Eight rows indexed by kind >> 1 when a shimmer dot is drawn.
     */
    private static final float[][] TINT = {
            {0.30F, 0.62F, 1.00F}, {1.00F, 0.55F, 0.78F}, {1.00F, 0.85F, 0.40F}, {0.72F, 0.62F, 1.00F},
            {1.00F, 0.36F, 0.40F}, {1.00F, 0.62F, 0.26F}, {0.90F, 0.93F, 1.00F}, {0.40F, 0.90F, 1.00F},
    };

    /** Scale applied to the flower model. */
    private static final float MODEL_SCALE = 1.8F;
    /** Upper bound on flowers drawn per frame. */
    private static final int MODEL_BUDGET = 1500;

    /** Cell edge length in blocks. */
    private static final int CELL = 4;
    /** Most shimmer dots per frame. */
    private static final int SHIMMER_CAP = 360;

    /** Distance band limits, and per band the kept tier and the size boost. */
    private static final float[] BAND_RANGE = {18.0F, 34.0F, 52.0F};
    /**
     * A flower draws only if its tier is at most its band's value, so farther bands keep fewer
     * flowers.
     */
    private static final float[] BAND_KEEP = {0.30F, 0.17F, 0.09F, 0.05F};
    /**
     * Size multiplier per band, so the sparser far flowers are drawn larger.
     */
    private static final float[] BAND_SIZE = {1.0F, 1.3F, 1.65F, 2.1F};

    /** Most petal glow quads per frame, and floats per quad. */
    private static final int GLOW_CAP = 32000;
    /**
     * Per petal quad: four corners of x, y, z, u, v at offsets 0 to 19, then the glow strength at
     * offset 20.
     */
    private static final int GLOW_STRIDE = 22;

    /** Flowers that get a shimmer dot this frame. */
    private final int[] shimmer = new int[SHIMMER_CAP];
    /**
     * Valid entries in shimmer, reset every render; it cannot exceed SHIMMER_CAP because it only
     * grows while shimmerCandidates is below that cap.
     */
    private int shimmerCount;

    /** Petal-shell mesh: 22 floats per instance (4 verts x {pos3,uv2} + strength). */
    private final float[] petals = new float[GLOW_CAP * GLOW_STRIDE];
    /**
     * Petal quads written this frame; model stops adding at GLOW_CAP so the array cannot overflow.
     */
    private int petalCount;

    /** 4 quad corners (12 floats), reused per quad. */
    private final float[] corner = new float[12];

    /**
     * Wind state for the current frame, set at the start of render and read by flower: windX and
     * windZ form a unit direction, windPower scales the push and windAge drives the travelling
     * wave.
     */
    private float windX;
    private float windZ;
    private float windPower;
    private float windAge;
    /** The frustum the engine culls this controller with; null if unknown (then no culling). */
    private Frustum frustum;
    /** Reused vertex writer. */
    private final VertexHelper.Pen pen = new VertexHelper.Pen();
    /** Camera relative to the controller, for backface culling. */
    private float eyeX;
    private float eyeY;
    private float eyeZ;

    public FlowerFieldRenderer(final EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    /**
     * Always returns true so the engine never culls the whole field; the frustum is kept instead
     * and render uses it per cell.
     */
    @Override
    public boolean shouldRender(final FlowerFieldEntity entity, final Frustum frustum, final double camX,
            final double camY, final double camZ) {
        this.frustum = frustum;
        return true;
    }

    @Override
    public ResourceLocation getTextureLocation(final FlowerFieldEntity entity) {
        return FLOWERS;
    }

    @Override
    public void render(final FlowerFieldEntity entity, final float entityYaw, final float partialTick,
            final PoseStack pose, final MultiBufferSource buffers, final int packedLight) {
        final FlowerFieldView view = entity.view;
        if (view == null || !view.built || !ClientConfig.ffEffects() || ShaderCompat.isShadowPass()) {
            return;
        }

        final FlowerFieldShape shape = entity.getShape();
        // Tick time including the partial tick, so every animation below moves smoothly between
        // ticks.
        final float t = entity.tickCount + partialTick;
        final int lock = entity.lockTick();
        // front is how far from the controller the bloom has reached; flowers farther than it are
        // not drawn yet.
        final float front = shape.bloom(t, lock);
        // sinceLock stays −1 while the field is held (lock < 0); once locked, alive comes from the
        // shape and the whole render stops when it reaches zero.
        final float sinceLock = lock < 0 ? -1.0F : (t - lock);
        final float alive = lock < 0 ? 1.0F : shape.alive(sinceLock);
        if (alive <= 0.0F) {
            return;
        }

        final Vec3 cam = this.entityRenderDispatcher.camera.getPosition();
        final Vector3f lookV = this.entityRenderDispatcher.camera.getLookVector();
        // Horizontal look direction normalised in XZ; looking almost straight up or down makes it
        // zero, which turns the behind-camera cull off.
        final float lm = Mth.sqrt(lookV.x() * lookV.x() + lookV.z() * lookV.z());
        final float lookX = lm < 0.01F ? 0.0F : lookV.x() / lm;
        final float lookZ = lm < 0.01F ? 0.0F : lookV.z() / lm;
        // Shockwave radius: parked at −100 (no pulse) until expand ticks after the lock, then
        // grows 0.9 blocks per tick, e.g. 9 blocks at 10 ticks past expand.
        final float shock = sinceLock < shape.expand ? -100.0F : (sinceLock - shape.expand) * 0.9F;

        final float range = Math.min(ClientConfig.ffRange(), 128.0F);
        final float range2 = range * range;
        final FlowerModel mesh = FlowerModel.get();
        if (mesh == null) {
            return;
        }
        // Config budget, never more than MODEL_BUDGET.
        final int budget = Math.min(ClientConfig.ffMaxDrawn(), MODEL_BUDGET);

        // breeze swings between 0 and 1 and is cubed, so windPower runs from 0.035 when calm to
        // 0.175 at full gust; waft turns the wind angle slowly between 0.2 and 1.2 radians.
        final float breeze = 0.5F + 0.5F * Mth.sin(t * 0.039F);
        final float waft = 0.7F + 0.5F * Mth.sin(t * 0.004F);
        this.windX = Mth.cos(waft);
        this.windZ = Mth.sin(waft);
        this.windPower = 0.035F + 0.140F * breeze * breeze * breeze;
        this.windAge = t;
        // Keeps the sky light but lifts block light to at least 9, so flowers stay lit in dark
        // places.
        final int light = LightTexture.pack(Math.max(LightTexture.block(packedLight), 9), LightTexture.sky(packedLight));
        final double ox = entity.getX();
        final double oy = entity.getY();
        final double oz = entity.getZ();
        final double camX = cam.x;
        final double camZ = cam.z;
        // Camera relative to the controller, the same space as the corners model builds, so the
        // back-face test needs no further transform.
        this.eyeX = (float) (cam.x - ox);
        this.eyeY = (float) (cam.y - oy);
        this.eyeZ = (float) (cam.z - oz);
        // Counters reset every frame; petals and shimmer are refilled from scratch.
        this.shimmerCount = 0;
        int shimmerCandidates = 0;
        this.petalCount = 0;
        int drawn = 0;

        final PoseStack.Pose last = pose.last();
        // The pen takes the pose before any vertex, is bound to the cutout buffer here and
        // finished after the rooted flowers, before it is rebound to the petal glow layer.
        this.pen.set(last);
        // The frustum is only trusted for the frame it was handed in.
        final Frustum seen = this.frustum;
        this.frustum = null;
        final RenderType solid = RenderType.entityCutout(FLOWERS);
        final VertexConsumer tris = buffers.getBuffer(solid);
        this.pen.use(tris, solid);

        // cellStart holds prefix offsets into cellItems: cell ci owns items from cellStart[ci] up
        // to but not including cellStart[ci + 1], so equal offsets mean an empty cell; j steps
        // along z and k along x.
        final int wide = view.cellsWide;
        for (int j = 0; j < wide; j++) {
            for (int k = 0; k < wide; k++) {
                final int ci = j * wide + k;
                final int c0 = view.cellStart[ci];
                final int c1 = view.cellStart[ci + 1];
                if (c0 == c1) {
                    continue;
                }
                // Skip cells out of range, and cells more than 10 blocks away that lie behind the camera.
                final double cx = view.cellMinX + (k + 0.5) * CELL - camX;
                final double cz = view.cellMinZ + (j + 0.5) * CELL - camZ;
                final double d2c = cx * cx + cz * cz;
                if (d2c > range2) {
                    continue;
                }
                // Below −0.30 of the distance puts the cell centre more than about 107° from the
                // horizontal look; cells within 10 blocks (d2c ≤ 100) are never dropped this way.
                if (d2c > 100.0 && cx * lookX + cz * lookZ < -0.30 * Math.sqrt(d2c)) {
                    continue;
                }
                // Frustum test per cell, padded sideways and 48 blocks up and down.
                final boolean cellVisible = seen == null || seen.isVisible(new AABB(
                        view.cellMinX + k * CELL - 3.0, oy - 48.0, view.cellMinZ + j * CELL - 3.0,
                        view.cellMinX + (k + 1) * CELL + 3.0, oy + 48.0, view.cellMinZ + (j + 1) * CELL + 3.0));
                // Distance band decides which tiers are kept and how much they grow.
                final double bd = Math.sqrt(d2c);
                // Example: a cell centre 40 blocks away falls between 34 and 52, so band 2 keeps
                // tiers up to 0.09 and draws them at 1.65× size.
                final int b = bd < BAND_RANGE[0] ? 0 : bd < BAND_RANGE[1] ? 1 : bd < BAND_RANGE[2] ? 2 : 3;
                final float thin = BAND_KEEP[b];
                final float bs = BAND_SIZE[b];
                // Only the nearest band draws tail quads, stores petal glow quads and can pick
                // shimmer dots.
                final boolean dense = b == 0;
                for (int q = c0; q < c1; q++) {
                    final int i = view.cellItems[q];
                    // Skips flowers whose state is not 1, flowers the bloom front has not reached,
                    // and tiers above the band's keep threshold.
                    if (view.state[i] != 1 || view.distances[i] > front || view.tier[i] > thin) {
                        continue;
                    }
                    // Off-screen flowers still count against the budget.
                    if (drawn++ >= budget) {
                        // drawn is incremented even when this test fails, so after this break it
                        // exceeds budget and the checks below end both outer loops.
                        break;
                    }
                    if (cellVisible) {
                        flower(tris, last, mesh, view, i, t, front, alive, shock, bs, dense, light, dense,
                                (float) (view.x[i] - ox), (float) (view.y[i] - oy), (float) (view.z[i] - oz));
                    }
                    // Shimmer candidates must be in band 0, under 30 blocks, below tier 0.10, with
                    // fewer than SHIMMER_CAP already chosen.
                    if (!dense || bd >= 30.0 || !(view.tier[i] < 0.10F) || shimmerCandidates >= SHIMMER_CAP) {
                        continue;
                    }
                    // Counted even for off-screen cells, so the cap covers the whole near field
                    // rather than only visible flowers.
                    shimmerCandidates++;
                    if (cellVisible) {
                        this.shimmer[this.shimmerCount++] = i;
                    }
                }
                if (drawn >= budget) {
                    break;
                }
            }
            if (drawn >= budget) {
                break;
            }
        }

        // Rooted flowers come after the cell walk and do not count against the budget.
        rootedFlowers(tris, last, mesh, view, entity, t, light, ox, oy, oz);

        this.pen.finish();

        // Config glow times the shader-pack gain; at 0.01 or below, both glow passes and the sigil
        // are skipped.
        final float glow = (float) ClientConfig.ffGlow() * gain();
        // Petal glow mesh, brighter at night.
        if (this.petalCount > 0 && glow > 0.01F) {
            // getTimeOfDay gives a fraction of the day, so the cosine is 1 at 0 and −1 at 0.5;
            // doubled, plus 0.3 and clamped, dayLevel stays 1 through much of the day and 0
            // through much of the night, giving strength from 0.07 × glow by day to 0.27 × glow at
            // full night, times alive.
            final float dayLevel = Mth.clamp(Mth.cos(entity.level().getTimeOfDay(partialTick) * (Mth.PI * 2F)) * 2.0F + 0.3F, 0.0F, 1.0F);
            final float nightness = 1.0F - dayLevel;
            final float strength = glow * (0.07F + 0.20F * nightness) * alive;
            final RenderType layer = GlowLayers.glow(PETAL_GLOW);
            final VertexConsumer vc = buffers.getBuffer(layer);
            this.pen.use(vc, layer);
            // Petal quads were stored in final controller-relative positions, so they are replayed
            // unchanged with one shared strength.
            for (int i = 0; i < this.petalCount; i++) {
                petalQuad(this.pen, vc, this.petals, i * GLOW_STRIDE, strength);
            }
            this.pen.finish();
        }
        // Shimmer dots over near flowers.
        if (this.shimmerCount > 0 && glow > 0.01F) {
            final VertexConsumer vc = buffers.getBuffer(GlowLayers.glow(GLOW));
            final PoseStack.Pose lastPose = pose.last();
            for (int n = 0; n < this.shimmerCount; n++) {
                final int i = this.shimmer[n];
                // Each dot pulses on its flower's phase, fades in over the first 3 blocks after
                // the bloom front passes, and is dropped at alpha 0.01 or below.
                final float pulse = 0.5F + 0.5F * Mth.sin(t * 0.070F + view.phase[i] * 6.0F);
                final float a = Math.min(1.0F, glow * 0.22F * pulse * alive
                        * HollowPurplePose.smooth(front - view.distances[i], 0.0F, 3.0F));
                if (a > 0.01F) {
                    // The dot sits 0.2 of the flower's height above its base, with an edge of 1.5×
                    // the flower size.
                    glowQuad(vc, lastPose, (float) (view.x[i] - ox),
                            (float) (view.y[i] - oy) + 0.2F * view.height[i], (float) (view.z[i] - oz), view.size[i] * 1.5F, a,
                            TINT[view.kind[i] >> 1]);
                }
            }
        }

        // The sigil: fades in while held, fades out over 20 ticks once the bloom has expanded.
        if (lock < 0 || sinceLock < shape.expand + 20) {
            // While held, k follows the entity's first 30 ticks of age; after the lock it is 1
            // minus smooth over the window from expand to expand + 20.
            final float k = lock < 0
                    ? HollowPurplePose.smooth(t, 0.0F, 30.0F)
                    : 1.0F - HollowPurplePose.smooth(sinceLock, shape.expand, shape.expand + 20.0F);
            if (k > 0.01F && glow > 0.01F) {
                // Smaller while faint, full size once fully shown.
                final float small = 0.55F + 0.45F * k;
                // A third of the shape radius, capped at 3.4 blocks: radius 12 gives 3.96, capped
                // to 3.4, and shrunk toward 0.55× of that as k nears zero.
                sigil(buffers, pose, t, Math.min(shape.radius * 0.33F, 3.4F) * small, glow * k);
            }
        }
    }

    /**
     * Builds one field flower's growth factor g from reveal, fade, shockwave and band size, then
     * its wind bend, and passes the result to model; nothing is written when g ends at 0.02 or
     * below.
     */
    private void flower(final VertexConsumer vc, final PoseStack.Pose pose, final FlowerModel mesh,
            final FlowerFieldView v, final int i, final float t, final float front,
            final float alive, final float shock, final float bs, final boolean fine, final int light,
            final boolean withShells, final float sx, final float sy, final float sz) {
        // Grow in as the bloom front passes.
        final float reveal = Mth.clamp((front - v.distances[i]) / 2.5F, 0.0F, 1.0F);
        // reveal rises from 0 to 1 over the 2.5 blocks behind the front; a flower 1.25 blocks
        // inside the front gets 0.5.
        float g = HollowPurplePose.pop(reveal);

        // Fade out with the field, higher tiers first.
        if (alive < 1.0F) {
            // Example: alive 0.5 and tier 0.3 give 0.8 − 0.18 = 0.62; a tier-1 flower is gone once
            // alive drops to 0.375.
            g *= Mth.clamp(alive * 1.6F - v.tier[i] * 0.6F, 0.0F, 1.0F);
        }

        // Swell as the shockwave passes.
        final float from = (v.distances[i] - shock) / 2.2F;
        // Gaussian of the distance to the shock ring in units of 2.2 blocks, zero beyond 7 units
        // (about 15 blocks) and while the shock is parked negative; a flower right on the ring
        // gets pulse 1 and grows by 35%.
        final float pulse = shock < 0.0F || from > 7.0F || from < -7.0F ? 0.0F : (float) Math.exp(-from * from);
        g *= (1.0F + 0.35F * pulse) * bs;

        if (g <= 0.02F) {
            return;
        }

        final float ms = v.size[i] * g * MODEL_SCALE;
        // Per-flower shade from the fractional part of tier × 7.3, between 0.86 and just under
        // 0.98, plus up to 0.14 during the pulse, capped at 1.
        final float bright = Math.min(1.0F, 0.86F + 0.12F * ((v.tier[i] * 7.3F) % 1.0F) + 0.14F * pulse);
        // Height 0.7 gives stretch 0.8; the result is clamped to 0.75–1.5.
        final float stretch = Mth.clamp(0.8F + 0.45F * (v.height[i] - 0.7F), 0.75F, 1.5F);

        // Per-flower breeze: a travelling wave of the wind, so the field ripples across itself.
        final float travel = this.windAge * 0.05F - (sx * this.windX + sz * this.windZ) * 0.35F + v.phase[i] * Mth.TWO_PI;
        // The wave makes push vary between 0.1 and 1.0 of windPower across the field.
        final float push = this.windPower * (0.55F + 0.45F * Mth.sin(travel));
        final float hd = FlowerModel.HEIGHT * ms;
        final float lean = v.tilt[i] * 0.5F;
        // The bend adds the flower's fixed tilt, pointing along its lean angle, to the wind push,
        // scaled by hd (FlowerModel.HEIGHT × ms).
        final float bx = (Mth.cos(v.lean[i]) * lean + this.windX * push) * hd;
        final float bz = (Mth.sin(v.lean[i]) * lean + this.windZ * push) * hd;
        // Picks a model prototype from phase; the min keeps a phase of exactly 1 inside the last
        // variant.
        final int variant = Math.min((int) (v.phase[i] * mesh.variants()), mesh.variants() - 1);
        // Base raised 0.02 blocks; shell glow follows g capped at 1, boosted up to 1.2× by the
        // pulse.
        model(vc, pose, mesh, variant, sx, sy + 0.02F, sz, ms, stretch, v.turn[i], bx, bz,
                v.kind[i] >> 1, bright, light, fine, withShells,
                Math.min(1.0F, g) * (0.8F + 0.4F * pulse));
    }

    /**
     * Rooted flowers: a ring of flowers around each rooted spot, placed relative to the field's
     * current origin, growing in and fading out once the spot is no longer seen.
     */
    private void rootedFlowers(final VertexConsumer vc, final PoseStack.Pose pose, final FlowerModel mesh,
            final FlowerFieldView v, final FlowerFieldEntity entity, final float t, final int light,
            final double ox, final double oy, final double oz) {
        if (v.rooted.isEmpty()) {
            return;
        }
        for (final FlowerFieldView.Rooted r : v.rooted.values()) {
            // Grows in over the 12 ticks after r.since.
            float g = HollowPurplePose.pop(Mth.clamp((entity.tickCount - r.since) / 12F, 0.0F, 1.0F));
            if (r.seen < entity.tickCount - 12) { // not seen recently: fade over 10 ticks
                // Example: last seen 15 ticks ago gives 1 − 3/10 = 0.7; at 22 ticks the ring is
                // gone.
                g *= Mth.clamp(1.0F - (entity.tickCount - 12 - r.seen) / 10F, 0.0F, 1.0F);
            }
            if (g <= 0.02F) {
                continue;
            }
            for (int k = 0; k < r.angle.length; k++) {
                // Each flower sways ±0.04 radians about its ring angle and sits at 0.62, 0.68 or
                // 0.74 of the spot width, cycling with k.
                final float a = r.angle[k] + 0.04F * Mth.sin(t * 0.08F + k);
                final float d = r.width * (0.62F + 0.06F * (k % 3));
                final float sx = (float) (r.x - ox) + Mth.cos(a) * d;
                final float sz = (float) (r.z - oz) + Mth.sin(a) * d;
                final float sy = (float) (r.y - oy);
                final float ms = r.size[k] * g * MODEL_SCALE;
                // Applied against the flower's offset from the spot, so the ring leans in toward
                // its centre, with a small per-flower wobble.
                final float bend = (0.30F + 0.05F * Mth.sin(t * 0.10F + k * 1.7F)) * FlowerModel.HEIGHT * ms;
                // Every fifth flower (k % 5 == 3) uses atlas row 1 and the rest row 0; tails are
                // always drawn and no petal glow is stored.
                model(vc, pose, mesh, (k * 5) % mesh.variants(), sx, sy + 0.02F, sz, ms,
                        1.0F + r.lift[k] * 0.5F, a * 3.0F, -Mth.cos(a) * bend, -Mth.sin(a) * bend,
                        k % 5 == 3 ? 1 : 0, 1.0F, light, true, false, 0.0F);
            }
        }
    }

    /**
     * One flower model: turned, scaled, stretched and bent, with back faces culled against the eye.
     * Tail quads (flag 2) only emit for fine flowers; petal quads (flag 1) are kept for the glow mesh
     * when withShells is set.
     */
    private void model(final VertexConsumer vc, final PoseStack.Pose pose, final FlowerModel mesh,
            final int proto, final float sx, final float sy, final float sz, final float ms,
            final float stretch, final float spin, final float bx, final float bz, final int row,
            final float bright,
            final int light, final boolean fine, final boolean withShells, final float shellGlow) {
        // Each prototype holds 20 floats per quad (four corners of x, y, z, u, v) and one flag
        // byte per quad.
        final float[] mv = mesh.vertices[proto];
        final byte[] flg = mesh.flags[proto];
        final float cy = Mth.cos(spin);
        final float sn = Mth.sin(spin);
        // 1 / FlowerModel.HEIGHT: the bend grows with the square of the normalised height.
        final float hy = 1.0F / FlowerModel.HEIGHT;
        final float[] p = this.corner;
        for (int q = 0; q < flg.length; q++) {
            final int f = flg[q];
            if (!fine && (f & FlowerModel.FLAG_DETAIL) != 0) {
                continue;
            }
            final int b = q * 20;
            for (int c = 0; c < 4; c++) {
                final float x0 = mv[b + c * 5];
                final float y0 = mv[b + c * 5 + 1];
                final float z0 = mv[b + c * 5 + 2];
                final float yn = y0 * hy;
                // morph is the squared normalised height: the corner at y = 0.8125 takes the full
                // bend, half height a quarter of it.
                final float morph = yn * yn;
                // Corners are spun about the vertical axis, scaled by ms and offset by the flower
                // base, all relative to the controller.
                p[c * 3] = sx + (x0 * cy + z0 * sn) * ms + bx * morph;
                // Stretch scales only the part of y up to 0.59375; above that it becomes a
                // constant shift, so stretch 1.2 lifts a corner at y = 0.8 by 0.11875 × ms.
                p[c * 3 + 1] = sy + (y0 + (stretch - 1.0F) * Math.min(y0, FlowerModel.STEM)) * ms;
                p[c * 3 + 2] = sz + (z0 * cy - x0 * sn) * ms + bz * morph;
            }
            // Normal is the cross product of the edges from corner 0 to corner 1 and to corner 3,
            // so it follows the corner winding.
            final float ex = p[3] - p[0];
            final float ey = p[4] - p[1];
            final float ez = p[5] - p[2];
            final float fx = p[9] - p[0];
            final float fy = p[10] - p[1];
            final float fz = p[11] - p[2];
            float nx = ey * fz - ez * fy;
            float ny = ez * fx - ex * fz;
            float nz = ex * fy - ey * fx;
            final float l = Mth.sqrt(nx * nx + ny * ny + nz * nz);
            // Degenerate quads have no usable normal.
            if (l < 1.0e-8F) {
                continue;
            }
            // Back-face cull against the camera.
            if (nx * (this.eyeX - p[0]) + ny * (this.eyeY - p[1]) + nz * (this.eyeZ - p[2]) <= 0.0F) {
                continue;
            }
            // Normalised only after culling, since the cull test needs only the sign.
            nx /= l;
            ny /= l;
            nz /= l;
            for (int c = 0; c < 4; c++) {
                pen.vertex(vc,
                        p[c * 3], p[c * 3 + 1], p[c * 3 + 2], mv[b + c * 5 + 3], (row + mv[b + c * 5 + 4]) * ROW,
                        bright, bright, bright, 1.0F, light, nx, ny, nz);
            }
            // Petal glow quads, lifted slightly off their face to avoid depth fighting.
            if (withShells && (f & FlowerModel.FLAG_GLOW) != 0 && petalCount < GLOW_CAP) {
                // The copy holds final corners and atlas UVs, so petalQuad replays it without the
                // model transform.
                final int g = petalCount++ * GLOW_STRIDE;
                for (int c = 0; c < 4; c++) {
                    petals[g + c * 5] = p[c * 3] + nx * 0.004F;
                    petals[g + c * 5 + 1] = p[c * 3 + 1] + ny * 0.004F;
                    petals[g + c * 5 + 2] = p[c * 3 + 2] + nz * 0.004F;
                    petals[g + c * 5 + 3] = mv[b + c * 5 + 3];
                    petals[g + c * 5 + 4] = (row + mv[b + c * 5 + 4]) * ROW;
                }
                petals[g + 20] = shellGlow;
            }
        }
    }

    /** One petal glow quad at full brightness. */
    private static void petalQuad(final VertexHelper.Pen pen, final VertexConsumer vc,
            final float[] m, final int g, final float strength) {
        // Batch strength times the stored shell glow; quads at 0.01 or below are skipped.
        final float a = strength * m[g + 20];
        if (a <= 0.01F) {
            return;
        }
        final float c = tint(a);
        final int full = LightTexture.FULL_BRIGHT;
        for (int v = 0; v < 4; v++) {
            // Every glow quad uses an upward normal.
            pen.vertex(vc,
                    m[g + v * 5], m[g + v * 5 + 1], m[g + v * 5 + 2], m[g + v * 5 + 3], m[g + v * 5 + 4],
                    c, c, c, alpha(a), full, 0.0F, 1.0F, 0.0F);
        }
    }

    /** A shimmer dot: a full-bright horizontal quad tinted by flower kind. */
    private static void glowQuad(final VertexConsumer vc, final PoseStack.Pose pose, final float x, final float y,
            final float z, final float radius, final float alpha, final float[] tint) {
        // h is half the edge, so the square's full edge equals radius, centred on (x, z).
        final float h = radius * 0.5F;
        final float g = tint(alpha);
        // Each channel is lifted as 0.35 + 0.65 × tint, so none drops below 35% of the glow
        // brightness.
        final float rr = (0.35F + 0.65F * tint[0]) * g;
        final float rg = (0.35F + 0.65F * tint[1]) * g;
        final float rb = (0.35F + 0.65F * tint[2]) * g;
        final int full = LightTexture.FULL_BRIGHT;
        VertexHelper.vertex(vc, pose, x - h, y, z - h, 0.0F, 1.0F, rr, rg, rb, alpha(alpha), full, 0.0F, 1.0F, 0.0F);
        VertexHelper.vertex(vc, pose, x + h, y, z - h, 1.0F, 1.0F, rr, rg, rb, alpha(alpha), full, 0.0F, 1.0F, 0.0F);
        VertexHelper.vertex(vc, pose, x + h, y, z + h, 1.0F, 0.0F, rr, rg, rb, alpha(alpha), full, 0.0F, 1.0F, 0.0F);
        VertexHelper.vertex(vc, pose, x - h, y, z + h, 0.0F, 0.0F, rr, rg, rb, alpha(alpha), full, 0.0F, 1.0F, 0.0F);
    }

    /** The spinning sigil quad just above the ground. */
    private void sigil(final MultiBufferSource buffers, final PoseStack pose, final float t,
            final float radius, final float strength) {
        // Opacity is 0.7 of strength, capped at 1.
        final float a = Math.min(1.0F, strength * 0.7F);
        pose.pushPose();
        pose.translate(0.0D, 0.06D, 0.0D);
        // Spins 2.2 degrees per tick above a 0.06-block lift; the push and pop keep both
        // transforms off the caller's pose.
        pose.mulPose(Axis.YP.rotationDegrees(t * 2.2F));
        final PoseStack.Pose last = pose.last();
        final VertexConsumer vc = buffers.getBuffer(GlowLayers.glow(SIGIL));
        final float g = tint(a);
        final float op = alpha(a);
        final float rr = 0.62F * g;
        final float rg = 0.82F * g;
        final float rb = g;
        final int full = LightTexture.FULL_BRIGHT;
        VertexHelper.vertex(vc, last, -radius, 0.0F, -radius, 0.0F, 1.0F, rr, rg, rb, op, full, 0.0F, 1.0F, 0.0F);
        VertexHelper.vertex(vc, last, radius, 0.0F, -radius, 1.0F, 1.0F, rr, rg, rb, op, full, 0.0F, 1.0F, 0.0F);
        VertexHelper.vertex(vc, last, radius, 0.0F, radius, 1.0F, 0.0F, rr, rg, rb, op, full, 0.0F, 1.0F, 0.0F);
        VertexHelper.vertex(vc, last, -radius, 0.0F, radius, 0.0F, 0.0F, rr, rg, rb, op, full, 0.0F, 1.0F, 0.0F);
        pose.popPose();
    }

    /** Color brightness for glow geometry: full under shader packs other than Bliss, else the clamped strength. */
    private static float tint(final float a) {
        return ShaderCompat.shadersOn() && !bliss() ? 1.0F : Math.min(1.0F, a);
    }

    private static float alpha(final float a) {
        // When the pack name matches bliss, opacity stays full and tint carries the strength as
        // colour; otherwise opacity carries it.
        return bliss() ? 1.0F : Math.min(1.0F, a);
    }

    /** Whether the active shader pack is Bliss. */
    private static boolean bliss() {
        return ShaderCompat.packNameHas("bliss");
    }

    /**
     * Glow gain: 1 without shaders, otherwise a per-pack factor times the shader glow setting.
     */
    private static float gain() {
        // Example: a pack matching the first name gets 0.40 × the shader glow setting; packs
        // matching none of the names get 1 × the setting.
        if (!ShaderCompat.shadersOn()) {
            return 1.0F;
        }
        float family = 1.0F;
        if (ShaderCompat.packNameHas("bsl")) {
            family = 0.40F;
        } else if (ShaderCompat.packNameHas("makeup")) {
            family = 0.55F;
        } else if (ShaderCompat.packNameHas("solas")) {
            family = 0.80F;
        } else if (ShaderCompat.packNameHas("complementary") || ShaderCompat.packNameHas("rethinking")) {
            family = 1.30F;
        }
        return family * (float) ClientConfig.shaderGlow();
    }
}
