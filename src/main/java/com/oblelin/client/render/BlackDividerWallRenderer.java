/*
 * Renders the black divider wall as a tear that advances along the terrain. It also spawns ground
 * debris as the tip moves forward each client tick. Each frame, render works out how far the tear
 * has travelled, how much it has sealed and how much it has faded from the entity's age, then
 * buildOutline turns the cached ground heights into one bottom/top pair per column. Every draw
 * helper reads only that Outline, so all layers (void, rim, glow, tongues, bolts, embers, crack,
 * flakes) follow the same shape. Random choices are keyed by the entity id, so each wall keeps its
 * own pattern. Geometry is built relative to the wall's origin along its forward axis.
 */
package com.oblelin.client.render;

import com.oblelin.ClientConfig;
import com.oblelin.client.ShaderCompat;
import com.oblelin.entity.BlackDividerWallEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * 黒い分断壁の描画。地形に沿って前進する裂け目を描き、発光・稲妻・炎の舌・残り火・
 * 封鎖時の破片を重ねる。
 */
public class BlackDividerWallRenderer extends EntityRenderer<BlackDividerWallEntity> {

    // ==== レイアウトグリッド ====
    private static final float COLUMN_STEP  = 0.5f;   // 柱の間隔（ブロック）
    /**
     * Number of blocks below the wall's Y where the ground scan stops. When a column finds no
     * solid block, its ground sits at this depth.
     */
    private static final int   GROUND_SEARCH_BELOW = 16; // 壁の足元から下へ地面を探す深さ

    // ==== 輪郭: 地面から頂部まで（ピーク + 揺らぎ） ====
    private static final float TEXTURE_TILE_BLOCKS = 4f;       // テクスチャ1枚あたりのブロック数
    /**
     * Distance along the wall covered by one triangular roof peak. Each span has its own random
     * height, drawn from the seed and the span index.
     */
    private static final float TOP_PEAK_SPACING    = 1.5f;    // 頂部ピークの間隔
    private static final float TOP_PEAK_HEIGHT     = 0.9f;    // 頂部ピークの最大高さ
    private static final float TOP_CRACKLE         = 0.12f;    // 頂部の揺らぎ幅
    private static final float TEAR_RESHAPE_TICKS  = 2f;

    // ==== 封鎖 ====
    private static final float SEAL_SQUEEZE_SHARE = 0.5f;
    /**
     * Seal progress at which the whole wall starts to fade. Alpha stays 1 until this point and
     * reaches 0 only when sealing completes.
     */
    private static final float SEAL_FADE_START    = 0.6f;

    // ==== 虚空 ====
    private static final float VOID_VEIN_BRIGHTNESS = 0.18f;

    // ==== 縁 ====
    private static final float RIM_HALF_WIDTH = 0.18f;
    /**
     * Half width of the wide soft band drawn behind the thin rim.
     */
    private static final float NEON_HALF_WIDTH = 1.2f;
    private static final float NEON_BRIGHTNESS = 0.75f;
    /**
     * The arrival flash is drawn only while fewer than this many ticks have passed since the tip
     * reached full length.
     */
    private static final float FLASH_TICKS_AFTER = 6f;
    private static final float FLASH_HALF_WIDTH  = 1.0f;

    // ==== 内側の発光帯 ====
    private static final float INNER_GLOW_HALF_WIDTH = 0.9f;
    /**
     * Largest distance the inner glow bands sit inward from the top and the bottom. Short columns
     * use less (see drawInnerGlow).
     */
    private static final float INNER_GLOW_INSET      = 0.7f;
    private static final float INNER_GLOW_BRIGHTNESS = 0.9f;

    // ==== 到着パルス ====
    private static final float ARRIVAL_PULSE_TICKS    = 12f;
    /**
     * Extra rim brightness while the pulse is full. It is added as a fraction, so 0.8 makes the
     * rim 1.8 times as bright.
     */
    private static final float ARRIVAL_PULSE_STRENGTH = 0.8f;

    // ==== 流れる白い条痕 ====
    private static final int   FLOW_STREAK_COUNT        = 60;
    /**
     * Blocks per tick that each streak's phase advances along the wall.
     */
    private static final float FLOW_STREAK_SPEED        = 0.35f;
    private static final float FLOW_STREAK_SHORTEST     = 2f;
    private static final float FLOW_STREAK_LENGTH_SPREAD = 4f;
    private static final float FLOW_STREAK_HALF_WIDTH   = 0.1f;
    private static final float FLOW_STREAK_BRIGHTNESS   = 1.8f;

    // ==== 稲妻 ====
    private static final int   ARC_BOLT_COUNT             = 28;
    /**
     * Count of crawling bolts before the lightning setting and alpha scale it. Unlike the arc
     * count, it is not scaled by wall length.
     */
    private static final int   CRAWL_BOLT_COUNT           = 6;  // 頂部と足元に沿って這う稲妻
    private static final float BOLT_RESHAPE_TICKS         = 2f;
    private static final float BOLT_HALF_WIDTH            = 0.14f;
    private static final float ARC_SHORTEST               = 2f;
    private static final float ARC_LENGTH_SPREAD          = 3f;
    private static final float ARC_JAG_SHARE              = 0.12f;
    private static final float ARC_SIDEWAYS               = 1.6f;
    private static final float CRAWL_JITTER               = 0.35f;
    private static final float CRAWL_SHORTEST             = 4f;
    private static final float CRAWL_LENGTH_SPREAD        = 6f;

    // ==== 頂部の炎の舌 ====
    private static final int   TONGUE_COUNT         = 34;
    private static final float TONGUE_SHORTEST      = 0.8f;
    private static final float TONGUE_LENGTH_SPREAD = 1.4f;
    private static final float TONGUE_HALF_WIDTH    = 0.28f;
    private static final float TONGUE_LIFE_TICKS    = 16f;

    // ==== 立ち昇る残り火 ====
    private static final int   EMBER_COUNT    = 40;
    private static final float EMBER_LIFE_TICKS = 30f;
    private static final float EMBER_RISE       = 3f;
    private static final float EMBER_HALF_SIZE  = 0.09f;

    // ==== 封鎖時の破片 ====
    private static final int MOST_SEAL_FLAKES   = 160;  // 最大数
    /**
     * Flake count at the very start and end of sealing; the mid-seal bump is added on top of this.
     */
    private static final int FEWEST_SEAL_FLAKES = 10;   // 最小数
    private static final float SEAL_FLAKE_RISE  = 1.6f;

    // ==== 地面の亀裂 ====
    private static final float CRACK_HALF_WIDTH     = 0.14f;
    private static final float CRACK_JITTER         = 0.25f;
    private static final int   CRACK_BRANCH_COUNT   = 40;

    /**
     * Largest sideways reach of a crack branch from its anchor point. The forward drift is skewed
     * by the same factor.
     */
    private static final float CRACK_BRANCH_REACH   = 1.2f;

    // ==== 地面の発光 ====
    private static final float GROUND_GLOW_HALF_WIDTH = 1.1f;
    private static final float GROUND_GLOW_BRIGHTNESS = 0.55f;
    /**
     * Height by which ground strips are raised above the bottom line so they do not sit exactly on
     * the block surface.
     */
    private static final float GROUND_LIFT           = 0.03f;

    // ==== 地面の破片 ====
    private static final int   GROUND_BITS_PER_BLOCK = 1;
    private static final float GROUND_BITS_SPREAD    = 0.8f;

    /**
     * 実体ごとの地面の高さ — 壁ごとに1回だけ走査してキャッシュする。
     */
    private static final Map<BlackDividerWallEntity, float[]> GROUND_HEIGHTS = new WeakHashMap<>();

    /**
     * Needs no state of its own: all per-wall data comes from the entity or from the static
     * ground-height cache.
     */
    public BlackDividerWallRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Always returns true, ignoring the frustum and camera position, so the wall is drawn wherever
     * its geometry reaches.
     */
    @Override
    public boolean shouldRender(BlackDividerWallEntity entity, Frustum frustum, double camX,
                                double camY, double camZ) {
        return true;
    }

    @Override
    public ResourceLocation getTextureLocation(BlackDividerWallEntity entity) {
        return BlackAstaStrokes.TEAR_VOID;
    }

    // ==== クライアント tick ====

    /**
     * 前進中、この tick で先端が通過した区間に1ブロックごとに地面の破片を飛ばす。
     */
    public static void tickClient(BlackDividerWallEntity wall) {
        // Runs only while the tear is still advancing; once tickCount passes the travel time the
        // wall is full length and no more debris appears.
        int travel = wall.getTravelTicks();
        if (wall.tickCount > travel) {
            return;
        }
        // Uses the tip's position one tick earlier. At tickCount 0 the negative reveal is clamped
        // to 0, so prevFront and front are both 0 and nothing spawns.
        float prevFront = calculateFront(wall.getLength(), (wall.tickCount - 1f) / travel);
        float front = calculateFront(wall.getLength(), wall.tickCount / (float) travel);
        Vec3 forward = forwardOf(wall.getDirectionYaw());
        float[] grounds = groundHeightsOf(wall);
        // Steps one block at a time across the stretch the tip covered this tick. For example,
        // length 30 with travel 10 advances 3 blocks per tick, giving spawns at prevFront, +1 and
        // +2.
        for (float distance = prevFront; distance < front; distance += 1.0f) {
            double x = wall.getX() + forward.x * distance;
            double z = wall.getZ() + forward.z * distance;
            // Debris is placed on the cached ground height for that distance, so it follows the
            // terrain instead of the wall's own Y.
            double y = wall.getY() + groundAt(grounds, distance);
            BlackAstaMoveEffects.spawnGroundBits(wall.level(),
                    new Vec3(x, y, z), GROUND_BITS_PER_BLOCK, GROUND_BITS_SPREAD);
        }
    }

    /**
     * Draws every layer from one shared Outline. Most layers are skipped once alpha reaches 0, and
     * glow-only layers are skipped when the glow setting gives glowBrightness of 0 or less.
     */
    @Override
    public void render(BlackDividerWallEntity wall, float entityYaw, float tickDelta,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        // When Later.take returns true, the draw is deferred: the lambda calls this method again
        // later with the PoseStack and buffer source it is handed, and the current call does
        // nothing more.
        if (Later.take(wall, pose,
                (stack, late) -> render(wall, entityYaw, tickDelta, stack, late, light))) {
            return;
        }
        // Nothing is drawn into the shader pack's shadow pass.
        if (ShaderCompat.isShadowPass()) {
            return;
        }
        // Partial tick is added so that reveal, animation and sealing move smoothly between ticks.
        float age = wall.tickCount + tickDelta;
        int travel = wall.getTravelTicks();
        int stand = wall.getStandTicks();
        // Reveal climbs from 0 to 1 over the travel ticks and then stays at 1 while the wall
        // stands and seals.
        float reveal = Math.min(1f, age / travel);
        // 立ち時間の後、20 tick かけて封じる
        float seal = BlackAstaStrokes.progressBetween(age, travel + stand, travel + stand + 20);
        // Alpha follows seal progress instead of age directly, so it stays at 1 until seal reaches
        // SEAL_FADE_START.
        float alpha = 1f - BlackAstaStrokes.progressBetween(seal, SEAL_FADE_START, 1f);
        float front = calculateFront(wall.getLength(), reveal);
        // Below one column step the outline would be too short to draw, so the first frames draw
        // nothing.
        if (front < COLUMN_STEP) {
            return;
        }

        // クライアント設定の強度
        float glowBrightness = GlowLayers.boost((float) ClientConfig.blackAstaGlow());
        float lightning = (float) ClientConfig.blackAstaLightning();
        float level = (float) ClientConfig.blackAstaAura();

        // Negative while the tear is still advancing.
        float sinceArrival = age - travel;
        // The pulse holds at 1 for the whole advance, then drops off over ARRIVAL_PULSE_TICKS
        // after arrival. With glowBrightness 1 and alpha 1, rimBright is 1.8 during travel and ends at 1.
        float arrivePulse = sinceArrival < 0f ? 1f
                : 1f - BlackAstaStrokes.progressBetween(sinceArrival, 0f, ARRIVAL_PULSE_TICKS);
        float rimBright = glowBrightness * alpha * (1f + ARRIVAL_PULSE_STRENGTH * arrivePulse);

        Vec3 forward = forwardOf(wall.getDirectionYaw());
        float fwdX = (float) forward.x;
        float fwdZ = (float) forward.z;
        // The top height is stored relative to the wall's Y, like the ground heights, because all
        // geometry is offset from the wall's origin.
        float topY = (float) (wall.getTopY() - wall.getY());
        float[] grounds = groundHeightsOf(wall);

        // The camera is expressed relative to the wall's interpolated position, so camera-facing
        // strips and billboards can be compared with the wall-relative points.
        Vec3 eye = Minecraft.getInstance().gameRenderer.getMainCamera()
                .getPosition().subtract(wall.getPosition(tickDelta));
        Camera camera = new Camera((float) eye.x, (float) eye.y, (float) eye.z);
        // The entity id seeds every random draw, so each wall keeps a stable pattern across
        // frames, and two walls do not match.
        int seed = wall.getId();
        PoseStack.Pose mat = pose.last();

        // Steps once every BOLT_RESHAPE_TICKS, so the roof crackle changes in steps rather than
        // every frame.
        int jitterFrame = Mth.floor(age / BOLT_RESHAPE_TICKS);
        // The outline is rebuilt every frame because front, seal and the crackle frame all change
        // over time.
        Outline outline = buildOutline(grounds, front, topY, seal, seed, jitterFrame);

        // 地面の亀裂は壁が消えた後も描く
        drawGroundCrack(buffers, mat, outline, fwdX, fwdZ, seed, alpha, glowBrightness, light);

        // The void and every overlay are skipped once fully faded. Ground cracks and seal flakes
        // are handled outside this block.
        if (alpha > 0f) {
            drawVoid(buffers, mat, outline, fwdX, fwdZ, alpha, glowBrightness, light);
            if (glowBrightness > 0f) {
                drawFlowStreaks(buffers, mat, outline, fwdX, fwdZ, age, seed, camera, glowBrightness * alpha);
                drawInnerGlow(buffers, mat, outline, fwdX, fwdZ, rimBright);
                drawRim(buffers, mat, outline, fwdX, fwdZ, camera, rimBright);
                // Since sinceArrival is negative during travel, this branch also runs while the
                // tear advances, not only in the ticks right after arrival.
                if (sinceArrival < FLASH_TICKS_AFTER) {
                    float flash = 1f - BlackAstaStrokes.progressBetween(sinceArrival, 0f, FLASH_TICKS_AFTER);
                    drawFlash(buffers, mat, outline, fwdX, fwdZ, camera, glowBrightness * flash);
                }
            }
            // Tongues and bolts draw their dark strokes even when glow is off; the glow pass
            // inside drawStrokes is what depends on glowBrightness.
            drawTongues(buffers, mat, outline, fwdX, fwdZ, age, seed, camera, level, alpha, glowBrightness, light);
            drawBolts(buffers, mat, outline, fwdX, fwdZ, age, seed, camera, lightning, alpha, glowBrightness, light);
            if (glowBrightness > 0f) {
                drawEmbers(buffers, mat, outline, fwdX, fwdZ, age, seed, camera, glowBrightness * alpha);
            }
        }

        // Flakes start only once sealing has begun.
        if (seal > 0f) {
            drawSealFlakes(buffers, pose, outline, fwdX, fwdZ, seal, age, seed, light);
        }
    }

    /**
     * Eye position relative to the wall's origin. It is passed to every camera-facing draw.
     */
    private record Camera(float x, float y, float z) {}

    /**
     * COLUMN_STEP 間隔の柱で表した壁の輪郭。columnAt は距離に最も近い柱を返す。
     */
    private record Outline(float[] distances, float[] bottoms, float[] tops) {
        /**
         * Always at least 2, because buildOutline never makes fewer columns.
         */
        int columnCount() {
            return distances.length;
        }

        /**
         * Snaps a distance to the nearest column and clamps it into range. For example, 1.3 / 0.5
         * = 2.6 rounds to column 3, and a negative distance gives column 0.
         */
        int columnAt(float distance) {
            return Mth.clamp(Math.round(distance / COLUMN_STEP), 0, distances.length - 1);
        }

        /**
         * The last column is clamped to the tip, so this equals the front passed to buildOutline,
         * not a multiple of COLUMN_STEP.
         */
        float front() {
            return distances[distances.length - 1];
        }
    }

    /**
     * Builds one column every COLUMN_STEP from 0 to front. Bottoms follow the ground and tops sit
     * near topY plus roof peaks and per-frame crackle. Both are then pulled toward their midpoint
     * as sealing proceeds.
     */
    private static Outline buildOutline(float[] grounds, float front, float topY,
                                        float seal, int seed, int jitterFrame) {
        // Front 5 gives ceil(10) + 1 = 11 columns at 0, 0.5 … 5. Front 5.2 gives 12 columns, and
        // the last one at 5.5 is clamped back to 5.2, so the tip is always a column.
        int count = Math.max(2, Mth.ceil(front / COLUMN_STEP) + 1);
        float[] distances = new float[count];
        float[] bottoms = new float[count];
        float[] tops = new float[count];
        for (int i = 0; i < count; i++) {
            // The min only affects the last column, keeping it at the tip.
            float distance = Math.min(front, i * COLUMN_STEP);
            float ground = groundAt(grounds, distance);
            // ピークの形は固定、揺らぎは jitterFrame ごとに変わる
            float peaks = distance / TOP_PEAK_SPACING;
            // For example, distance 2.25 gives peaks 1.5, so bin 1 and within 0.5; that is the
            // middle of the span, where the triangle reaches its full roofRise.
            int bin = Mth.floor(peaks);
            float within = peaks - bin;
            // Peak height depends only on the seed and the span index, so peaks stay fixed while
            // the wall grows. Each peak keeps between 0.3 and the full TOP_PEAK_HEIGHT.
            float roofRise = TOP_PEAK_HEIGHT * (0.3f + 0.7f * BlackAstaStrokes.random(seed, bin, 0, 300));
            // 三角形のピーク
            float peakHeight = roofRise * (1f - Math.abs(within * 2f - 1f));
            // Keyed by jitterFrame and column, so the crackle changes together across the whole
            // roof every few ticks.
            float burr = (BlackAstaStrokes.random(seed, jitterFrame, i, 301) * 2f - 1f) * TOP_CRACKLE;
            // Subtracting ground here and adding it back below makes the top independent of the
            // ground: top is topY plus peak plus crackle. The 0.2 minimum only applies where
            // ground comes within 0.2 of that.
            float height = Math.max(0.2f, topY - ground + peakHeight + burr);
            float top = ground + height;
            float middle = (top + ground) * 0.5f;
            distances[i] = distance;
            // 封鎖に応じて上下を中央へ寄せる
            bottoms[i] = Mth.lerp(seal * SEAL_SQUEEZE_SHARE, ground, middle);
            // At full seal the share is 0.5, so each edge moves halfway to the middle. Ground 0
            // and top 4 end at 1 and 3.
            tops[i] = Mth.lerp(seal * SEAL_SQUEEZE_SHARE, top, middle);
        }
        return new Outline(distances, bottoms, tops);
    }

    /** 進行度に応じた先端までの距離 */
    private static float calculateFront(float length, float reveal) {
        // Clamps reveal, so a negative or overshooting reveal still gives a tip between 0 and the
        // full length. Length 20 at reveal 0.25 gives 5.
        return length * Mth.clamp(reveal, 0f, 1f);
    }

    /**
     * ヨー角から水平の前方ベクトルを求める。
     */
    private static Vec3 forwardOf(float yawDeg) {
        // Yaw 0 points along +Z, and yaw 90 along −X. Y is always 0, so the wall runs level and
        // its height comes only from the outline.
        float yaw = yawDeg * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
    }

    // ==== 地面の高さ ====

    /**
     * 壁に沿って COLUMN_STEP ごとに、頂部から下へ当たり判定のあるブロックを探し、
     * 地面の高さを壁の Y からの相対値で記録する。
     */
    private static float[] groundHeightsOf(BlackDividerWallEntity wall) {
        // Scanned once per entity and then reused. The weak keys let an entry go once the entity
        // is no longer referenced. Blocks that change after the first scan are not picked up.
        return GROUND_HEIGHTS.computeIfAbsent(wall, key -> {
            Level level = wall.level();
            Vec3 forward = forwardOf(wall.getDirectionYaw());
            // Two extra columns beyond the length, so that rounding in groundAt near the tip never
            // lands past the end.
            int count = Mth.ceil(wall.getLength() / COLUMN_STEP) + 2;
            float[] heights = new float[count];
            // The scan runs from the block containing the wall's top down to the block just above
            // bottomBlock.
            int topBlock = Mth.floor(wall.getTopY());
            int bottomBlock = Mth.floor(wall.getY()) - GROUND_SEARCH_BELOW;
            for (int i = 0; i < count; i++) {
                double x = wall.getX() + forward.x * i * COLUMN_STEP;
                double z = wall.getZ() + forward.z * i * COLUMN_STEP;
                BlockPos.MutableBlockPos cursor = BlockPos.containing(x, topBlock, z).mutable();
                // Default for columns where no block with a collision shape is found. Blocks
                // without collision, such as grass, are passed over.
                float ground = (float) (bottomBlock - wall.getY());
                while (cursor.getY() > bottomBlock) {
                    if (!level.getBlockState(cursor).getCollisionShape(level, cursor).isEmpty()) {
                        // Ground is the top face of the first colliding block. For example, with
                        // the wall at Y 64.0 and a solid block at 63, ground becomes 0.
                        ground = (float) (cursor.getY() + 1 - wall.getY());
                        break;
                    }
                    cursor.move(0, -1, 0);
                }
                heights[i] = ground;
            }
            return heights;
        });
    }

    private static float groundAt(float[] grounds, float distance) {
        // Same nearest-column rounding as Outline.columnAt, clamped to the cache, so any distance
        // gives a valid height.
        int column = Mth.clamp(Math.round(distance / COLUMN_STEP), 0, grounds.length - 1);
        return grounds[column];
    }

    // ==== 虚空 ====

    /**
     * 輪郭の内側を両面の四角形で埋める。
     */
    private static void drawVoid(MultiBufferSource buffers, PoseStack.Pose mat, Outline outline,
                                 float fwdX, float fwdZ, float alpha, float glowBrightness, int light) {
        // 1パス目は暗い面、発光が有効なら2パス目で発光を重ねる
        int passes = glowBrightness > 0f ? 2 : 1;
        // Pass 0 is the dark body, which uses world light and the wall's alpha. Pass 1 adds a
        // faint full-bright glow whose strength goes into the tint, with alpha left at 1.
        for (int layerPass = 0; layerPass < passes; layerPass++) {
            boolean additive = layerPass == 1;
            VertexConsumer voidMatter = buffers.getBuffer(additive
                    ? GlowLayers.glow(BlackAstaStrokes.TEAR_VOID_GLOW)
                    : GlowLayers.dark(BlackAstaStrokes.TEAR_VOID));
            // With glowBrightness 1 and alpha 1, the glow is tinted at 0.18.
            float tint = additive ? glowBrightness * VOID_VEIN_BRIGHTNESS * alpha : 1f;
            for (int i = 0; i < outline.columnCount() - 1; i++) {
                int near = i;
                int far = i + 1;
                float d0 = outline.distances()[near];
                float d1 = outline.distances()[far];
                // U follows distance, so the texture repeats every TEXTURE_TILE_BLOCKS along the
                // wall and does not stretch as the wall grows.
                float u0 = d0 / TEXTURE_TILE_BLOCKS;
                float u1 = d1 / TEXTURE_TILE_BLOCKS;
                // V is 0 at the top and grows with the column's height, so the texture is anchored
                // to the top edge.
                float v0 = (outline.tops()[near] - outline.bottoms()[near]) / TEXTURE_TILE_BLOCKS;
                float v1 = (outline.tops()[far] - outline.bottoms()[far]) / TEXTURE_TILE_BLOCKS;
                // Each quad joins two neighbouring columns. The last three arguments are the
                // wall's horizontal perpendicular (−fwdZ, 0, fwdX).
                BlackAstaFormRenderer.drawQuadBothSides(voidMatter, mat,
                        d0 * fwdX, outline.bottoms()[near], d0 * fwdZ, u0, v0,
                        d1 * fwdX, outline.bottoms()[far], d1 * fwdZ, u1, v1,
                        d1 * fwdX, outline.tops()[far], d1 * fwdZ, u1, 0f,
                        d0 * fwdX, outline.tops()[near], d0 * fwdZ, u0, 0f,
                        tint, additive ? 1f : alpha,
                        additive ? LightTexture.FULL_BRIGHT : light,
                        -fwdZ, 0f, fwdX);
            }
        }
    }

    // ==== 流れる白い条痕 ====

    private static void drawFlowStreaks(MultiBufferSource buffers, PoseStack.Pose mat, Outline outline,
                                        float fwdX, float fwdZ, float age, int seed, Camera camera,
                                        float glowBrightness) {
        // Sixty streaks slide from the start toward the tip at a height fixed per streak. They run
        // full bright and are scaled only by glowBrightness times alpha.
        VertexConsumer glow = buffers.getBuffer(GlowLayers.glow(BlackAstaStrokes.WHITE_STREAK));
        float front = outline.front();
        for (int i = 0; i < FLOW_STREAK_COUNT; i++) {
            // Streak length is FLOW_STREAK_SHORTEST plus up to FLOW_STREAK_LENGTH_SPREAD times its
            // own draw.
            float streakLength = FLOW_STREAK_SHORTEST
                    + FLOW_STREAK_LENGTH_SPREAD * BlackAstaStrokes.random(seed, i, 0, 310);
            // Each streak cycles over front + its length, so it enters from behind the start and
            // leaves past the tip before wrapping.
            float cycleLength = front + streakLength;
            float phase0 = BlackAstaStrokes.random(seed, i, 0, 311) * cycleLength + age * FLOW_STREAK_SPEED;
            // d0 runs from −streakLength up to front. With front 10, length 4 and phase 30: 30 %
            // 14 = 2, so d0 = −2 and the points fall at −2, −0.67, 0.67, 2, which clamp to 0, 0,
            // 0.67, 2.
            float d0 = phase0 % cycleLength - streakLength;
            // Fixed fraction of the column height for this streak. It leaves bands near the bottom
            // and top edges clear.
            float along = 0.12f + 0.76f * BlackAstaStrokes.random(seed, i, 0, 312);
            int pointCount = 4;
            BlackAstaStrokes.Path streak = new BlackAstaStrokes.Path(pointCount);
            for (int s = 0; s < pointCount; s++) {
                // With four points, t is 0, 1/3, 2/3 and 1. sin(t·π) gives strength 0 at both ends
                // and about 0.87 at the inner points, so streaks taper.
                float t = (float) s / (pointCount - 1);
                // Clamping squeezes any part beyond either end onto that end, where it stacks on
                // one column.
                float distance = Mth.clamp(d0 + streakLength * t, 0f, front);
                int column = outline.columnAt(distance);
                float y = Mth.lerp(along, outline.bottoms()[column], outline.tops()[column]);
                float strength = Mth.sin(t * Mth.PI);
                streak.set(s, distance * fwdX, y, distance * fwdZ, FLOW_STREAK_HALF_WIDTH, strength);
            }
            BlackAstaStrokes.drawFacingStrip(glow, mat, streak, camera.x, camera.y, camera.z,
                    FLOW_STREAK_BRIGHTNESS * glowBrightness, true, LightTexture.FULL_BRIGHT);
        }
    }

    // ==== 縁: 足元から頂部を通って反対側の足元まで ====

    private static void drawRim(MultiBufferSource buffers, PoseStack.Pose mat, Outline outline,
                                float fwdX, float fwdZ, Camera camera, float glowBrightness) {
        // Both paths have columns + 2 points: one foot point at the start, one point per column
        // top, and one foot point at the tip. This closes the outline.
        int columns = outline.columnCount();
        BlackAstaStrokes.Path dark = new BlackAstaStrokes.Path(columns + 2);
        BlackAstaStrokes.Path neon = new BlackAstaStrokes.Path(columns + 2);
        // 最初と最後の点を足元へ下ろして輪郭を閉じる
        dark.set(0, 0f, outline.bottoms()[0], 0f, RIM_HALF_WIDTH * 0.5f, 1f);
        // The end points of the neon band are narrower (0.4 of the width) and at half strength, so
        // the glow tapers toward the ground.
        neon.set(0, 0f, outline.bottoms()[0], 0f, NEON_HALF_WIDTH * 0.4f, 0.5f);
        for (int i = 0; i < columns; i++) {
            float distance = outline.distances()[i];
            dark.set(i + 1, distance * fwdX, outline.tops()[i], distance * fwdZ,
                    RIM_HALF_WIDTH, 1f);
            neon.set(i + 1, distance * fwdX, outline.tops()[i], distance * fwdZ,
                    NEON_HALF_WIDTH, 1f);
        }
        float front = outline.front();
        // The closing point uses the last column's bottom at the tip distance, bringing the rim
        // down the leading edge.
        dark.set(columns + 1, front * fwdX, outline.bottoms()[columns - 1], front * fwdZ,
                RIM_HALF_WIDTH * 0.5f, 1f);
        neon.set(columns + 1, front * fwdX, outline.bottoms()[columns - 1], front * fwdZ,
                NEON_HALF_WIDTH * 0.4f, 0.5f);

        // ネオンを先に描く
        float neonBright = glowBrightness * NEON_BRIGHTNESS;
        // Neon is drawn first and the thin edge after it, which puts the edge on top of the wide
        // soft band.
        BlackAstaStrokes.drawFacingStrip(buffers.getBuffer(GlowLayers.glow(BlackAstaStrokes.SOFT_GLOW)),
                mat, neon, camera.x, camera.y, camera.z, neonBright, true, LightTexture.FULL_BRIGHT);
        // その上に細い縁を描く
        BlackAstaStrokes.drawFacingStrip(buffers.getBuffer(GlowLayers.glow(BlackAstaStrokes.TEAR_EDGE)),
                mat, dark, camera.x, camera.y, camera.z, glowBrightness, true, LightTexture.FULL_BRIGHT);
    }

    private static void drawFlash(MultiBufferSource buffers, PoseStack.Pose mat, Outline outline,
                                  float fwdX, float fwdZ, Camera camera, float bright) {
        int columns = outline.columnCount();
        BlackAstaStrokes.Path top = new BlackAstaStrokes.Path(columns + 1);
        for (int i = 0; i < columns; i++) {
            float distance = outline.distances()[i];
            top.set(i, distance * fwdX, outline.bottoms()[i] + 0.2f, distance * fwdZ,
                    FLASH_HALF_WIDTH, 1f);
        }
        float front = outline.front();
        // The last point is half width and at 0.6 strength, so the flash tapers as it reaches the
        // top.
        top.set(columns, front * fwdX, outline.tops()[columns - 1], front * fwdZ,
                FLASH_HALF_WIDTH * 0.5f, 0.6f);
        BlackAstaStrokes.drawFacingStrip(buffers.getBuffer(GlowLayers.glow(BlackAstaStrokes.TEAR_EDGE)),
                mat, top, camera.x, camera.y, camera.z, bright, true, LightTexture.FULL_BRIGHT);
    }

    private static void drawInnerGlow(MultiBufferSource buffers, PoseStack.Pose mat, Outline outline,
                                      float fwdX, float fwdZ, float bright) {
        // Two flat bands run along the wall face, one just under the top and one just over the
        // bottom. The bottom band is at 0.7 strength.
        int columns = outline.columnCount();
        BlackAstaStrokes.Path top = new BlackAstaStrokes.Path(columns);
        BlackAstaStrokes.Path bottom = new BlackAstaStrokes.Path(columns);
        for (int i = 0; i < columns; i++) {
            float distance = outline.distances()[i];
            float height = outline.tops()[i] - outline.bottoms()[i];
            // 低い柱では帯を高さに合わせて縮める
            float inset = Math.min(INNER_GLOW_INSET, height * 0.4f);
            // Inset and half width both shrink to 0.4 of the column height when that is smaller. A
            // column 1 high gets inset 0.4 and half width 0.4, so the bands do not cross the
            // middle.
            float half = Math.min(INNER_GLOW_HALF_WIDTH, height * 0.4f);
            top.set(i, distance * fwdX, outline.tops()[i] - inset, distance * fwdZ,
                    half, 1f);
            bottom.set(i, distance * fwdX, outline.bottoms()[i] + inset, distance * fwdZ,
                    half, 0.7f);
        }
        VertexConsumer glow = buffers.getBuffer(GlowLayers.glow(BlackAstaStrokes.SOFT_GLOW));
        // The flat strips use the same horizontal perpendicular as drawVoid, so they lie on the
        // wall face instead of turning toward the camera.
        BlackAstaStrokes.drawFlatStrip(glow, mat, top, -fwdZ, 0f, fwdX,
                bright * INNER_GLOW_BRIGHTNESS, true, LightTexture.FULL_BRIGHT);
        BlackAstaStrokes.drawFlatStrip(glow, mat, bottom, -fwdZ, 0f, fwdX,
                bright * INNER_GLOW_BRIGHTNESS, true, LightTexture.FULL_BRIGHT);
    }

    // ==== 頂部の炎の舌 ====

    /**
     * 頂部から立ち上る炎の舌。数はオーラ設定と壁の長さに比例し、それぞれ一定の寿命で生まれ変わる。
     */
    private static void drawTongues(MultiBufferSource buffers, PoseStack.Pose mat, Outline outline,
                                    float fwdX, float fwdZ, float age, int seed, Camera camera,
                                    float level, float alpha, float glowBrightness, int light) {
        // With level 1: a front of 10 gives factor 0.2 and 6.8, so 7 tongues; a front of 50 or
        // more gives all 34. A level of 0 draws none.
        int count = Math.round(TONGUE_COUNT * level * Mth.clamp(outline.front() / 50f, 0.2f, 1f));
        if (count <= 0) {
            return;
        }
        List<BlackAstaStrokes.Path> tongues = new ArrayList<>();
        float sideX = -fwdZ;
        float sideZ = fwdX;
        for (int i = 0; i < count; i++) {
            // Each tongue's life offset is keyed with 0 instead of gen, so tongues stay out of
            // step with each other.
            float life = age / TONGUE_LIFE_TICKS
                    + BlackAstaStrokes.random(seed, i, 0, 320);
            // gen counts completed lives. Every key below uses it, so each new life picks a fresh
            // spot, length, side offset and lean.
            int gen = Mth.floor(life);
            float t = life - gen;
            // Strength swells from 0 to full at mid-life and back to 0, scaled by the wall's fade.
            float envelope = Mth.sin(t * Mth.PI) * alpha;
            // The tongue is rooted 0.15 below the top of the nearest column.
            float distance = BlackAstaStrokes.random(seed, i, gen, 321) * outline.front();
            int column = outline.columnAt(distance);
            float baseY = outline.tops()[column] - 0.15f;
            // Full length is up to TONGUE_SHORTEST + TONGUE_LENGTH_SPREAD. It grows from 0.4 to
            // the full value over the tongue's life.
            float length = (TONGUE_SHORTEST + TONGUE_LENGTH_SPREAD
                    * BlackAstaStrokes.random(seed, i, gen, 322)) * (0.4f + 0.6f * t);
            // Side offset up to ±0.35 across the wall, and lean up to ±0.5 of the length along it.
            float side = (BlackAstaStrokes.random(seed, i, gen, 323) * 2f - 1f) * 0.35f;
            float lean = (BlackAstaStrokes.random(seed, i, gen, 324) * 2f - 1f) * 0.5f;
            int pointCount = 5;
            BlackAstaStrokes.Path tongue = new BlackAstaStrokes.Path(pointCount);
            for (int s = 0; s < pointCount; s++) {
                float t1 = (float) s / (pointCount - 1);
                // 先端ほど大きく揺れる
                float flicker = Mth.sin(t1 * Mth.PI * 1.5f + age * 0.3f + i) * 0.15f * t1;
                // Lean tilts the tongue along the wall in proportion to height, so the base stays
                // at distance.
                float alongDistance = distance + lean * t1 * length;
                tongue.set(s,
                        alongDistance * fwdX + sideX * (side + flicker),
                        baseY + length * t1,
                        alongDistance * fwdZ + sideZ * (side + flicker),
                        TONGUE_HALF_WIDTH, envelope);
            }
            tongues.add(tongue);
        }
        drawStrokes(buffers, mat, tongues,
                BlackAstaStrokes.WING_STRIP, BlackAstaStrokes.WING_STRIP_GLOW,
                camera, glowBrightness, light);
    }

    // ==== 稲妻: 壁から飛び出す弧と、頂部・足元を這う稲妻 ====

    private static void drawBolts(MultiBufferSource buffers, PoseStack.Pose mat, Outline outline,
                                  float fwdX, float fwdZ, float age, int seed, Camera camera,
                                  float lightning, float alpha, float glowBrightness, int light) {
        // Same length factor as the tongues: 0.2 below 10 blocks, full at 50 and beyond.
        float lengthShare = Mth.clamp(outline.front() / 50f, 0.2f, 1f);
        // Arc count scales with lightning, alpha and length. For example, lightning 1, alpha 1 and
        // a front of 25 give round(28 × 0.5) = 14 arcs.
        int arcCount = Math.round(ARC_BOLT_COUNT * lightning * alpha * lengthShare);
        // Crawl count depends only on lightning and alpha. At full strength there are 6 crawls.
        int crawlCount = Math.round(CRAWL_BOLT_COUNT * lightning * alpha);
        if (arcCount + crawlCount <= 0) {
            return;
        }
        // BOLT_RESHAPE_TICKS ごとに形を変える
        int reshape = Mth.floor(age / BOLT_RESHAPE_TICKS);
        // Unit vector across the wall, used to throw bolts off to either side.
        float sideX = -fwdZ;
        float sideZ = fwdX;
        float front = outline.front();
        List<BlackAstaStrokes.Path> bolts = new ArrayList<>();
        // 弧: 多くは頂部から、残りは側面の途中から出る
        for (int i = 0; i < arcCount; i++) {
            // Every arc key includes reshape, so all arcs jump to new shapes together every
            // BOLT_RESHAPE_TICKS.
            float distance = BlackAstaStrokes.random(seed, reshape, i, 340) * front;
            int column = outline.columnAt(distance);
            // Draws below 0.7 start on the roof. The rest start at a random height on the face.
            boolean crown = BlackAstaStrokes.random(seed, reshape, i, 341) < 0.7f;
            float startY = crown
                    ? outline.tops()[column]
                    : Mth.lerp(BlackAstaStrokes.random(seed, reshape, i, 342),
                    outline.bottoms()[column], outline.tops()[column]);
            float length = ARC_SHORTEST + ARC_LENGTH_SPREAD * BlackAstaStrokes.random(seed, reshape, i, 343);
            float side = (BlackAstaStrokes.random(seed, reshape, i, 344) * 2f - 1f) * ARC_SIDEWAYS;
            float alongDistance = (BlackAstaStrokes.random(seed, reshape, i, 345) * 2f - 1f)
                    * length * 0.6f;
            // Roof arcs climb by 0.4 to 1.0 of their length. Side arcs rise by only 0.2 of it and
            // mostly spread sideways, by up to ARC_SIDEWAYS.
            float endY = crown ? startY + length
                    * (0.4f + 0.6f * BlackAstaStrokes.random(seed, reshape, i, 346)) : startY + length * 0.2f;
            // Seven-point jagged path whose jag scale is 0.12 of the arc length. The key reshape ×
            // 23 + i separates the arcs within a frame.
            bolts.add(BlackAstaStrokes.buildJaggedPath(7,
                    distance * fwdX, startY, distance * fwdZ,
                    (distance + alongDistance) * fwdX + sideX * side, endY,
                    (distance + alongDistance) * fwdZ + sideZ * side,
                    length * ARC_JAG_SHARE, BOLT_HALF_WIDTH,
                    seed, reshape * 23 + i, 347));
        }
        // 這う稲妻: 3本に1本は足元、それ以外は頂部に沿う
        for (int i = 0; i < crawlCount; i++) {
            // Length 4 to 10 blocks. The start is kept at least a length short of the front when
            // possible, and the floor of 0.1 covers walls shorter than a crawl.
            float length = CRAWL_SHORTEST + CRAWL_LENGTH_SPREAD
                    * BlackAstaStrokes.random(seed, reshape, i, 350);
            // d1 is clamped to the tip, so on a short wall the crawl is shortened rather than
            // running past the front.
            float d0 = BlackAstaStrokes.random(seed, reshape, i, 351) * Math.max(0.1f, front - length);
            float d1 = Math.min(front, d0 + length);
            // Indices 2 and 5 run along the foot. With the default six crawls, that is four along
            // the roof and two along the foot.
            boolean ceiling = i % 3 != 2;
            int pointCount = 10;
            BlackAstaStrokes.Path crawl = new BlackAstaStrokes.Path(pointCount);
            for (int s = 0; s < pointCount; s++) {
                float t = (float) s / (pointCount - 1);
                float distance = Mth.lerp(t, d0, d1);
                int column = outline.columnAt(distance);
                // Both end points have no jitter, so each crawl starts and ends exactly on the
                // outline.
                float jitter = s == 0 || s == pointCount - 1 ? 0f
                        : (BlackAstaStrokes.random(seed, reshape * 29 + i, s, 352) * 2f - 1f)
                        * CRAWL_JITTER;
                // Foot crawls sit 0.15 above the bottom and use the absolute jitter, so they only
                // bounce upward.
                float y = ceiling
                        ? outline.tops()[column] + jitter
                        : outline.bottoms()[column] + 0.15f + Math.abs(jitter);
                // Half of the same jitter also pushes the point sideways, which keeps the zigzag
                // from lying flat in the wall's plane.
                crawl.set(s, distance * fwdX + sideX * jitter * 0.5f, y,
                        distance * fwdZ + sideZ * jitter * 0.5f, BOLT_HALF_WIDTH, 1f);
            }
            bolts.add(crawl);
        }
        // Arcs and crawls share one list, so both are drawn in one dark pass and one glow pass.
        // Glow strength is glowBrightness × alpha.
        drawStrokes(buffers, mat, bolts,
                BlackAstaStrokes.BOLT, BlackAstaStrokes.BOLT_GLOW,
                camera, glowBrightness * alpha, light);
    }

    // ==== 残り火 ====

    private static void drawEmbers(MultiBufferSource buffers, PoseStack.Pose mat, Outline outline,
                                   float fwdX, float fwdZ, float age, int seed, Camera camera,
                                   float bright) {
        VertexConsumer emberBuffer = buffers.getBuffer(GlowLayers.glow(BlackAstaStrokes.EMBER));
        float sideX = -fwdZ;
        float sideZ = fwdX;
        for (int i = 0; i < EMBER_COUNT; i++) {
            // Each ember lives EMBER_LIFE_TICKS. Its offset is keyed with 0, so embers stay out of
            // step, and the spot is drawn again for each generation.
            float life = age / EMBER_LIFE_TICKS
                    + BlackAstaStrokes.random(seed, i, 0, 360);
            int gen = Mth.floor(life);
            float t = life - gen;
            // Embers start at a random height within the nearest column and up to ±0.8 to either
            // side of the wall.
            float distance = BlackAstaStrokes.random(seed, i, gen, 361) * outline.front();
            int column = outline.columnAt(distance);
            // Over one life the ember rises EMBER_RISE blocks while its brightness follows
            // sin(t·π), fading in and out.
            float baseY = Mth.lerp(BlackAstaStrokes.random(seed, i, gen, 362),
                    outline.bottoms()[column], outline.tops()[column]);
            float side = (BlackAstaStrokes.random(seed, i, gen, 363) * 2f - 1f) * 0.8f;
            // Billboards face the wall-relative camera and are always full bright.
            BlackAstaStrokes.drawBillboard(emberBuffer, mat,
                    distance * fwdX + sideX * side,
                    baseY + t * EMBER_RISE,
                    distance * fwdZ + sideZ * side,
                    EMBER_HALF_SIZE, camera.x, camera.y, camera.z,
                    bright * Mth.sin(t * Mth.PI), 1f, LightTexture.FULL_BRIGHT);
        }
    }

    // ==== 地面の亀裂: 暗い線と枝、発光が有効なら足元の発光 ====

    private static void drawGroundCrack(MultiBufferSource buffers, PoseStack.Pose mat, Outline outline,
                                        float fwdX, float fwdZ, int seed, float alpha, float glowBrightness,
                                        int light) {
        // Builds a wobbling dark line along the bottom plus branches forking off it. A matching
        // glow band and glow strokes are added only when glowBrightness is positive.
        int columns = outline.columnCount();
        // Unit vector across the wall, used for the wobble and for branch reach.
        float sideX = -fwdZ;
        float sideZ = fwdX;
        List<BlackAstaStrokes.Path> strokes = new ArrayList<>();
        BlackAstaStrokes.Path main = new BlackAstaStrokes.Path(columns);
        BlackAstaStrokes.Path glow = new BlackAstaStrokes.Path(columns);
        for (int i = 0; i < columns; i++) {
            float distance = outline.distances()[i];
            // Wobble is keyed only by column, so the line holds still from frame to frame instead
            // of flickering like the bolts.
            float wobble = (BlackAstaStrokes.random(seed, i, 0, 370) * 2f - 1f) * CRACK_JITTER;
            float y = outline.bottoms()[i] + GROUND_LIFT;
            main.set(i, distance * fwdX + sideX * wobble, y, distance * fwdZ + sideZ * wobble,
                    CRACK_HALF_WIDTH, alpha);
            // The glow band follows the bottom without wobble, so the crack zigzags inside the
            // band.
            glow.set(i, distance * fwdX, y, distance * fwdZ, GROUND_GLOW_HALF_WIDTH, alpha);
        }
        strokes.add(main);
        // 主線から伸びる枝。数は壁の長さに比例する
        int forks = Math.round(CRACK_BRANCH_COUNT * Mth.clamp(outline.front() / 50f, 0.2f, 1f));
        // Branch count scales with length: 0.2 of 40 (8) for a front of 10, all 40 from 50 blocks
        // on.
        for (int i = 0; i < forks; i++) {
            // The anchor is picked from the first columns−1 points of the main line.
            int anchor = Mth.floor(BlackAstaStrokes.random(seed, i, 0, 371) * (columns - 1));
            float ax = main.pointsX[anchor];
            float ay = main.pointsY[anchor];
            float az = main.pointsZ[anchor];
            // Sideways reach up to ±CRACK_BRANCH_REACH.
            float out = (BlackAstaStrokes.random(seed, i, 0, 372) * 2f - 1f) * CRACK_BRANCH_REACH;
            // Drift along the wall spans −0.36 to 0.84 blocks, so most branches lean toward the
            // tip.
            float drift = (BlackAstaStrokes.random(seed, i, 0, 373) - 0.3f) * CRACK_BRANCH_REACH;
            // Four-point jagged branch from the anchor. Its height is overwritten below anyway.
            BlackAstaStrokes.Path branch = BlackAstaStrokes.buildJaggedPath(4,
                    ax, ay, az,
                    ax + sideX * out + fwdX * drift, ay, az + sideZ * out + fwdZ * drift,
                    0.125f, CRACK_HALF_WIDTH * 0.5f,
                    seed, i, 374);
            // 枝は分岐点と同じ高さに揃える
            for (int s = 0; s < branch.pointCount(); s++) {
                // Flattening every point to the anchor height keeps the branch on the ground
                // plane. Strength is reset to alpha to match the main line's fade.
                branch.pointsY[s] = ay;
                branch.strengths[s] = alpha;
            }
            strokes.add(branch);
        }
        // 暗い線はワールドの光を受ける
        VertexConsumer cracks = buffers.getBuffer(GlowLayers.dark(BlackAstaStrokes.BOLT));
        // The dark strokes use world light and an up normal, so they lie flat on the ground.
        for (BlackAstaStrokes.Path path : strokes) {
            BlackAstaStrokes.drawFlatStrip(cracks, mat, path, 0f, 1f, 0f,
                    1f, false, light);
        }
        // With glow off, only the dark lines are drawn.
        if (glowBrightness <= 0f) {
            return;
        }
        // 足元の発光と、亀裂の発光
        BlackAstaStrokes.drawFlatStrip(
                buffers.getBuffer(GlowLayers.glow(BlackAstaStrokes.SOFT_GLOW)), mat, glow,
                0f, 1f, 0f, glowBrightness * GROUND_GLOW_BRIGHTNESS, true,
                LightTexture.FULL_BRIGHT);
        // The same paths are drawn again, full bright at glowBrightness, as the glowing core of the crack.
        VertexConsumer crackGlow = buffers.getBuffer(GlowLayers.glow(BlackAstaStrokes.BOLT_GLOW));
        for (BlackAstaStrokes.Path path : strokes) {
            BlackAstaStrokes.drawFlatStrip(crackGlow, mat, path, 0f, 1f, 0f,
                    glowBrightness, true, LightTexture.FULL_BRIGHT);
        }
    }

    // ==== 封鎖時の破片: 上へ昇りながら消えていく ====

    private static void drawSealFlakes(MultiBufferSource buffers, PoseStack pose, Outline outline,
                                       float fwdX, float fwdZ, float seal, float age, int seed,
                                       int light) {
        // 封鎖の途中で最も多く、始まりと終わりは最小数
        int flakes = Math.min(MOST_SEAL_FLAKES,
                Math.round(640f * seal * (1f - seal)) + FEWEST_SEAL_FLAKES);
        // Uses the entity translucent render type directly, not a GlowLayers layer, and world
        // light, so flakes are lit like the world.
        VertexConsumer flakeBuffer = buffers.getBuffer(RenderType.entityTranslucent(BlackAstaStrokes.CHUNK));
        // Flakes fade out as sealing completes.
        float fade = 1f - seal;
        for (int i = 0; i < flakes; i++) {
            // Flake keys use 0 rather than a generation, so each flake keeps its spot for the
            // whole seal and only its height, spread and fade change.
            float distance = BlackAstaStrokes.random(seed, i, 0, 380) * outline.front();
            int column = outline.columnAt(distance);
            float baseY = Mth.lerp(BlackAstaStrokes.random(seed, i, 0, 381),
                    outline.bottoms()[column], outline.tops()[column]);
            // Flakes climb up to SEAL_FLAKE_RISE as seal goes from 0 to 1.
            float y = baseY + seal * SEAL_FLAKE_RISE;
            // The sideways spread grows with seal, up to ±0.6 at the end.
            float side = (BlackAstaStrokes.random(seed, i, 0, 382) * 2f - 1f) * 0.6f * seal;
            // Takes the full PoseStack instead of a Pose, unlike the other helpers. The age × 0.3
            // + i argument gives each cube its own value that changes over time.
            BlackAstaStrokes.drawCube(flakeBuffer, pose, distance * fwdX - fwdZ * side, y,
                    distance * fwdZ + fwdX * side,
                    0.05f, age * 0.3f + i, 1f, fade, light);
        }
    }

    /** 各 Path を暗い線で描き、発光が有効なら発光を重ねる。 */
    private static void drawStrokes(MultiBufferSource buffers, PoseStack.Pose mat,
                                    List<BlackAstaStrokes.Path> paths,
                                    ResourceLocation dark, ResourceLocation glow,
                                    Camera camera, float glowBrightness, int light) {
        // An empty list needs no buffer, so neither pass is opened.
        if (paths.isEmpty()) {
            return;
        }
        // The dark pass is drawn at strength 1 with world light. The glow pass below is full
        // bright and scaled by glowBrightness.
        VertexConsumer buffer = buffers.getBuffer(GlowLayers.dark(dark));
        for (BlackAstaStrokes.Path path : paths) {
            BlackAstaStrokes.drawFacingStrip(buffer, mat, path, camera.x, camera.y, camera.z, 1f,
                    false, light);
        }
        // With glow off, only the dark pass is drawn.
        if (glowBrightness <= 0f) {
            return;
        }
        // The same paths are drawn a second time on the glow layer, on top of the dark strokes.
        buffer = buffers.getBuffer(GlowLayers.glow(glow));
        for (BlackAstaStrokes.Path path : paths) {
            BlackAstaStrokes.drawFacingStrip(buffer, mat, path, camera.x, camera.y, camera.z, glowBrightness,
                    true, LightTexture.FULL_BRIGHT);
        }
    }
}
