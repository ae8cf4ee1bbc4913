/*
 * Buffers textured, tinted effect quads per texture sheet and draws them in a few batched passes.
 * A frame runs begin, then any mix of quad, billboard, plate, streak and ribbon, then flush. The
 * shape helpers all reduce to quad, which appends one fixed-size float row to the sheet's array.
 * The arrays and counts are static, so every instance shares them, and begin on any instance
 * discards what all of them have recorded. flush asks ShaderCompat whether shaders are on and
 * picks between depth-only copies plus beacon-beam layers, or translucent plus eyes layers, scaled
 * by a per-pack gain.
 */
package com.oblelin.client.render;

import com.oblelin.ClientConfig;
import com.oblelin.ObleLinCommon;
import com.oblelin.client.ShaderCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Collects effect quads per texture sheet and draws every sheet as one batch in {@link #flush}.
 */
public final class ExcaliburPaint {

  /** Brightness factor for non-soft sheets when no shader pack is active. */
  private static final float LIGHT = 0.55f;
  /** Scale applied to depth-only copies so they sit slightly behind the coloured quads. */
  private static final float BEHIND = 1.01f;
  /** Minimum alpha for a quad to get a depth-only copy under shader packs. */
  private static final float SOLID = 0.30f;

  /** How many floats one quad occupies. */
  private static final int ROW = 4 * 5 + 4 /* tint */ + 1 /* depth copy flag */;
  /** Offset of the depth copy flag inside a row. */
  private static final int DEPTH_COPY_SLOT = 24;

  /**
   * Each constant is one texture plus its drawing flags, and its ordinal indexes QUADS and COUNT.
   * ROSE_SLASH and ROSE_BODY share a texture, as do SILVER_BEAM and SILVER_BODY, but their flags
   * differ, so they are batched apart.
   */
  public enum Sheet {
    SLASH("slash", false), SWEEP("sweep", false), STREAK("streak", false), WAVE("wave", false),
    BEAM("beam", false), LINE("line", false), STAR("star", false), RING("ring", false),
    BAND("band", false), SWIRL("swirl", false), RIBBON("ribbon", false),
    RUNE("rune", false), HEX("hex", false),
    PETAL("crescent_rose/petal", false), ROSE_SLASH("crescent_rose/slash", false, false, true),
    ROSE_STREAK("crescent_rose/streak", false), ROSE_BODY("crescent_rose/slash", false, true),
    SILVER_BEAM("crescent_rose/silver_beam", false, false, true), SILVER_LINE("crescent_rose/silver_line", false),
    SILVER_GLOW("crescent_rose/silver_glow", true), SILVER_BODY("crescent_rose/silver_beam", false, true),
    TITAN_BOLT("titan/bolt", false), TITAN_BALL("titan/ball", false), TITAN_RAYS("titan/rays", true),
    TITAN_RING("titan/ring", true), GLOW("glow", true);

    public final ResourceLocation texture;
    /**
     * Soft sheets skip the depth and base passes, and are drawn in the emissive pass only when
     * shaders are off, at full rather than LIGHT-scaled alpha.
     */
    final boolean soft;
    /**
     * Over sheets get no depth copy and no emissive pass, but without shaders they are still drawn
     * in the translucent base pass.
     */
    final boolean over;
    /**
     * When the pack name contains "photon", this sheet's emissive pass uses the opaque beam
     * variant with alpha cut to 0 or 1.
     */
    final boolean solidOnPhoton;

    Sheet(String path, boolean soft) {
      this(path, soft, false, false);
    }

    Sheet(String path, boolean soft, boolean over) {
      this(path, soft, over, false);
    }

    /**
     * For example, "slash" becomes textures/entity/excalibur/slash.png, while "titan/bolt" is kept
     * as given, producing textures/entity/titan/bolt.png.
     */
    Sheet(String path, boolean soft, boolean over, boolean solidOnPhoton) {
      // Paths without a folder live under excalibur/.
      this.texture = ObleLinCommon.id(
          "textures/entity/" + (path.contains("/") ? path : "excalibur/" + path) + ".png");
      this.soft = soft;
      this.over = over;
      this.solidOnPhoton = solidOnPhoton;
    }
  }

  /**
   * Cached because values() builds a new array on every call; index i matches the constant with
   * ordinal i.
   */
  private static final Sheet[] SHEETS = Sheet.values();
  /**
   * One growable array per sheet, starting with room for 64 rows (64 * 25 = 1600 floats) and
   * doubled by quad when full.
   */
  private static final float[][] QUADS = new float[SHEETS.length][ROW * 16 * 4];
  /**
   * Rows recorded per sheet since the last begin; only the first COUNT[s] rows of QUADS[s] are
   * valid.
   */
  private static final int[] COUNT = new int[SHEETS.length];

  /**
   * Billboard axes captured by begin and read only by billboard; plate takes its own axes as
   * parameters that shadow these.
   */
  private float lx, ly, lz, ux, uy, uz;

  /** Whether quads added from now on also get a depth-only copy under shader packs. */
  private boolean depthCopies = true;

  /**
   * The flag is stamped into every later quad until the next call or begin, which resets it to
   * true; flush reads it only when shaders are on.
   */
  public void depthCopies(boolean on) {
    this.depthCopies = on;
  }

  /**
   * Copies the axes component by component, so later changes to the passed vectors have no effect.
   * The float arrays keep their size and old contents; new rows simply overwrite them.
   */
  public void begin(Vector3f billboardLeft, Vector3f billboardUp) {
    lx = billboardLeft.x();
    ly = billboardLeft.y();
    lz = billboardLeft.z();
    ux = billboardUp.x();
    uy = billboardUp.y();
    uz = billboardUp.z();
    depthCopies = true;
    Arrays.fill(COUNT, 0);
  }

  /**
   * Records one quad. Corners a..d get the UVs (minU, maxV), (maxU, maxV), (maxU, minV) and
   * (minU, minV); nearly invisible quads are skipped.
   */
  public void quad(Sheet sheet,
      float ax, float ay, float az, float bx, float by, float bz,
      float cx, float cy, float cz, float dx, float dy, float dz,
      float minU, float minV, float maxU, float maxV,
      float r, float g, float b, float alpha) {
    // Rows at or below this alpha never reach a buffer; ribbon uses the same threshold.
    if (alpha <= 0.004f) return;
    int s = sheet.ordinal();
    // Grows before writing so the new row fits. For example, the 65th quad needs 65 * 25 = 1625
    // floats against 1600, so the array doubles to 3200; one doubling always suffices because the
    // array already holds at least one row.
    if ((COUNT[s] + 1) * ROW > QUADS[s].length) QUADS[s] = Arrays.copyOf(QUADS[s], QUADS[s].length * 2);
    float[] q = QUADS[s];
    int i = COUNT[s] * ROW;
    // Row layout: four corners of x, y, z, u, v at offsets 0, 5, 10 and 15, then r, g, b at 20 to
    // 22, alpha at 23, and the flag at 24, which must stay equal to ROW - 1.
    put(q, i, ax, ay, az, minU, maxV);
    put(q, i + 5, bx, by, bz, maxU, maxV);
    put(q, i + 10, cx, cy, cz, maxU, minV);
    put(q, i + 15, dx, dy, dz, minU, minV);
    q[i + 20] = r;
    q[i + 21] = g;
    q[i + 22] = b;
    // Alpha is capped only from above, since the early return already keeps it above 0.004; tint
    // values are stored as given.
    q[i + 23] = Math.min(1, alpha);
    q[i + DEPTH_COPY_SLOT] = depthCopies ? 1f : 0f;
    COUNT[s]++;
  }

  private static final float BALL_DEPTH_RADIUS_SHARE = 0.4f;
  private static final int BALL_DEPTH_SIDE_COUNT = 16;

  /**
   * Writes a 16-sided disc around the quad's centre, at a share of its half size, as the depth
   * copy of a ball quad. Each wedge is written in both windings.
   */
  private static void writeBallDepth(VertexConsumer consumer, PoseStack.Pose pose, float[] q, int i) {
    // The centre is the mean of the four stored corners.
    float centerX = 0, centerY = 0, centerZ = 0;
    for (int corner = 0; corner < 4; corner++) {
      centerX += q[i + corner * 5] * 0.25f;
      centerY += q[i + corner * 5 + 1] * 0.25f;
      centerZ += q[i + corner * 5 + 2] * 0.25f;
    }
    // The radius axes are edge a→b and edge a→d, each halved and scaled by 0.4, so a square quad
    // of side 2 yields a disc of radius 0.4. The disc is only round if those two edges are
    // perpendicular and equally long.
    float spanX = (q[i + 5] - q[i]) * 0.5f * BALL_DEPTH_RADIUS_SHARE;
    float spanY = (q[i + 6] - q[i + 1]) * 0.5f * BALL_DEPTH_RADIUS_SHARE;
    float spanZ = (q[i + 7] - q[i + 2]) * 0.5f * BALL_DEPTH_RADIUS_SHARE;
    float upX = (q[i + 15] - q[i]) * 0.5f * BALL_DEPTH_RADIUS_SHARE;
    float upY = (q[i + 16] - q[i + 1]) * 0.5f * BALL_DEPTH_RADIUS_SHARE;
    float upZ = (q[i + 17] - q[i + 2]) * 0.5f * BALL_DEPTH_RADIUS_SHARE;
    // Every disc vertex samples the single texture point (0.5, 0.5).
    float cu = 0.5f, cv = 0.5f;
    for (int side = 0; side < BALL_DEPTH_SIDE_COUNT; side++) {
      // Angles step by 2π/16, i.e. 22.5°, and the last wedge ends at 2π, which closes the disc.
      float lowAngle = side * Mth.TWO_PI / BALL_DEPTH_SIDE_COUNT;
      float highAngle = (side + 1) * Mth.TWO_PI / BALL_DEPTH_SIDE_COUNT;
      float lowX = centerX + spanX * Mth.cos(lowAngle) + upX * Mth.sin(lowAngle);
      float lowY = centerY + spanY * Mth.cos(lowAngle) + upY * Mth.sin(lowAngle);
      float lowZ = centerZ + spanZ * Mth.cos(lowAngle) + upZ * Mth.sin(lowAngle);
      float highX = centerX + spanX * Mth.cos(highAngle) + upX * Mth.sin(highAngle);
      float highY = centerY + spanY * Mth.cos(highAngle) + upY * Mth.sin(highAngle);
      float highZ = centerZ + spanZ * Mth.cos(highAngle) + upZ * Mth.sin(highAngle);
      // A triangle written as a quad with its last corner repeated.
      float[][] wedge = {{centerX, centerY, centerZ}, {lowX, lowY, lowZ}, {highX, highY, highZ},
        {highX, highY, highZ}};
      for (int corner = 0; corner < 4; corner++) {
        VertexHelper.vertex(consumer, pose,
            wedge[corner][0] * BEHIND, wedge[corner][1] * BEHIND, wedge[corner][2] * BEHIND,
            cu, cv, 1, 1, 1, 1, 0xF000F0, 0, 1, 0);
      }
      for (int corner = 3; corner >= 0; corner--) {
        VertexHelper.vertex(consumer, pose,
            wedge[corner][0] * BEHIND, wedge[corner][1] * BEHIND, wedge[corner][2] * BEHIND,
            cu, cv, 1, 1, 1, 1, 0xF000F0, 0, 1, 0);
      }
    }
  }

  private static void put(float[] q, int i, float x, float y, float z, float u, float v) {
    q[i] = x;
    q[i + 1] = y;
    q[i + 2] = z;
    q[i + 3] = u;
    q[i + 4] = v;
  }

  /** Paints a camera-facing quad, turned by {@code spin} radians. */
  public void billboard(Sheet sheet, float cx, float cy, float cz, float radius, float spin,
      float r, float g, float b, float alpha) {
    // a and b are the left and up axes turned by spin and scaled by radius; at spin 0 they are
    // left*radius and up*radius. Corners sit at ±a±b, so with unit axes the quad is 2*radius on a
    // side.
    float c = Mth.cos(spin) * radius;
    float s = Mth.sin(spin) * radius;
    float ax = lx * c + ux * s, ay = ly * c + uy * s, az = lz * c + uz * s;
    float bx = ux * c - lx * s, by = uy * c - ly * s, bz = uz * c - lz * s;
    // Uses the whole texture: the corner at -a-b gets UV (0, 1) and the corner at +a+b gets (1,
    // 0).
    quad(sheet, cx - ax - bx, cy - ay - by, cz - az - bz,
        cx + ax - bx, cy + ay - by, cz + az - bz,
        cx + ax + bx, cy + ay + by, cz + az + bz,
        cx - ax + bx, cy - ay + by, cz - az + bz,
        0, 0, 1, 1, r, g, b, alpha);
  }

  /** Like {@link #billboard}, but in the plane spanned by the given axes. */
  public void plate(Sheet sheet, float cx, float cy, float cz,
      float lx, float ly, float lz, float ux, float uy, float uz,
      float radius, float spin, float r, float g, float b, float alpha) {
    // Same corner math as billboard, but built from the axes passed in rather than those set by
    // begin.
    float c = Mth.cos(spin) * radius;
    float s = Mth.sin(spin) * radius;
    float ax = lx * c + ux * s, ay = ly * c + uy * s, az = lz * c + uz * s;
    float bx = ux * c - lx * s, by = uy * c - ly * s, bz = uz * c - lz * s;
    quad(sheet, cx - ax - bx, cy - ay - by, cz - az - bz,
        cx + ax - bx, cy + ay - by, cz + az - bz,
        cx + ax + bx, cy + ay + by, cz + az + bz,
        cx - ax + bx, cy - ay + by, cz - az + bz,
        0, 0, 1, 1, r, g, b, alpha);
  }

  /** A quad from tail to head, widened sideways to the line between them and its midpoint. */
  public void streak(Sheet sheet, float tx, float ty, float tz, float hx, float hy, float hz,
      float halfWidth, float uLow, float uHigh, float r, float g, float b, float alpha) {
    float dx = hx - tx, dy = hy - ty, dz = hz - tz;
    float mx = (hx + tx) * 0.5f, my = (hy + ty) * 0.5f, mz = (hz + tz) * 0.5f;
    // p is the cross product of the tail-to-head vector and the midpoint, so it is perpendicular
    // to both before being scaled to halfWidth.
    float px = dy * mz - dz * my, py = dz * mx - dx * mz, pz = dx * my - dy * mx;
    float len = Mth.sqrt(px * px + py * py + pz * pz);
    // p is near zero when head equals tail, or when the midpoint lies along the line's direction
    // (including a midpoint at the origin); nothing is drawn then.
    if (len < 1e-5f) return;
    px *= halfWidth / len;
    py *= halfWidth / len;
    pz *= halfWidth / len;
    // Corners run tail−p, head−p, head+p, tail+p, so U goes from uLow at the tail to uHigh at the
    // head, and V spans the width.
    quad(sheet, tx - px, ty - py, tz - pz, hx - px, hy - py, hz - pz,
        hx + px, hy + py, hz + pz, tx + px, ty + py, tz + pz,
        uLow, 0, uHigh, 1, r, g, b, alpha);
  }

  /**
   * A curved band swept around a pivot.
   *
   * <ul>
   *   <li>{@code frame} holds two axes (x3 each) and the pivot (x3).</li>
   *   <li>Each of the 44 segments turns from {@code turnFrom} to {@code turnTo} degrees, starting
   *       at {@code from} and taking {@code lasts}, delayed along the band by up to {@code life}.</li>
   *   <li>The band runs from radius {@code out} inward by a tapering share of {@code wide}, raised
   *       by {@code lift}.</li>
   *   <li>{@code flow} shifts the texture U; every segment is painted {@code times} times.</li>
   * </ul>
   */
  public void ribbon(Sheet sheet, float[] frame,
      float age, float from, float lasts,
      float life, float turnFrom, float turnTo,
      float out, float wide, float lift,
      float r, float g, float b, float alpha,
      float flow, int times) {
    // Nothing is drawn before from; after that, 45 sample points are joined into 44 segments.
    if (alpha <= 0.004f || age < from) return;
    final int segments = 44;
    float pc = 0f, ps = 0f, pu = 0f, pin = 0f;
    for (int i = 0; i <= segments; i++) {
      float part = (float) i / segments;
      // The point at part 1 uses age directly, while point 0 lags by the full life, so the band's
      // far end leads the sweep.
      float emitted = age - life * (1f - part);
      float t = Mth.clamp((emitted - from) / lasts, 0f, 1f);
      float eased = 1f - (1f - t) * (1f - t) * (1f - t);
      // Progress blends 25% cubic ease-out with 75% linear. At t = 0.5, eased is 0.875 and the
      // blend is 0.21875 + 0.375 = 0.59375 of the way from turnFrom to turnTo.
      float angle = Mth.lerp(eased * 0.25f + t * 0.75f, turnFrom, turnTo);
      float c = Mth.cos(angle * Mth.DEG_TO_RAD), s = Mth.sin(angle * Mth.DEG_TO_RAD);
      // U falls from 1 at point 0 to 0 at point 44, before flow is added.
      float u = 1f - part;
      // Width is 0.12*wide at point 0 and grows as part^0.7 to the full wide at point 44; at part
      // 0.5 it is about 0.12 + 0.88*0.616 ≈ 0.66 of wide.
      float inner = out - wide * (0.12f + 0.88f * (float) Math.pow(part, 0.7));
      // Skips segments whose ends have nearly the same angle, which happens while both points are
      // clamped at t = 0 or t = 1, so no zero-width quads are written. The previous values below
      // are still updated, so the next drawn segment starts from the latest point.
      if (i > 0 && Math.abs(c - pc) + Math.abs(s - ps) > 1e-4f) {
        // a1 is the in-plane direction at the previous angle and b1 the one at the current angle:
        // frame axis 0 times cos plus frame axis 1 times sin.
        float a1x = frame[0] * pc + frame[3] * ps, a1y = frame[1] * pc + frame[4] * ps, a1z = frame[2] * pc + frame[5] * ps;
        float b1x = frame[0] * c + frame[3] * s, b1y = frame[1] * c + frame[4] * s, b1z = frame[2] * c + frame[5] * s;
        // Repeats the identical quad times times; a value of 0 or less draws nothing.
        for (int k = times; k > 0; k--) {
          // Corners go previous-inner, current-inner, current-outer, previous-outer, all offset
          // from the pivot in frame[6..8] and raised by lift on Y.
          quad(sheet,
              frame[6] + a1x * pin, frame[7] + a1y * pin + lift, frame[8] + a1z * pin,
              frame[6] + b1x * inner, frame[7] + b1y * inner + lift, frame[8] + b1z * inner,
              frame[6] + b1x * out, frame[7] + b1y * out + lift, frame[8] + b1z * out,
              frame[6] + a1x * out, frame[7] + a1y * out + lift, frame[8] + a1z * out,
              pu + flow, 0, u + flow, 1, r, g, b, alpha);
        }
      }
      pc = c;
      ps = s;
      pu = u;
      pin = inner;
    }
  }

  /**
   * Counts are shared, so this reflects quads recorded through any instance since the last begin.
   */
  public boolean empty() {
    for (int count : COUNT) if (count > 0) return false;
    return true;
  }

  /** Draws every grid that has quads — one batch each. */
  public void flush(PoseStack.Pose pose, MultiBufferSource buffers) {
    // Counts are not reset here, so flushing twice without begin draws the same quads again.
    boolean shaders = ShaderCompat.shadersOn();
    if (shaders) {
      // Depth-only copies; the ball only gets one under Solas.
      boolean solas = ShaderCompat.packNameHas("solas");
      for (Sheet sheet : SHEETS) {
        if (sheet == Sheet.TITAN_BALL && !solas) continue;
        if (sheet.soft || sheet.over) {
          continue;
        }
        float[] q = QUADS[sheet.ordinal()];
        VertexConsumer consumer = null;
        for (int i = 0; i < COUNT[sheet.ordinal()]; i++) {
          int o = i * ROW;
          // Quads below SOLID, or recorded while depthCopies was off, get no copy; alpha 0.25 is
          // skipped and 0.30 is kept.
          if (q[o + 23] < SOLID || q[o + DEPTH_COPY_SLOT] == 0) continue;
          // The buffer is requested lazily, so a sheet with no qualifying quad opens no layer.
          if (consumer == null) {
            consumer = buffers.getBuffer(DepthOnly.of(GlowLayers.straight(sheet.texture)));
          }
          if (sheet == Sheet.TITAN_BALL) {
            writeBallDepth(consumer, pose, q, o);
          } else {
            for (int v = 0; v < 4; v++) {
              int j = o + v * 5;
              // Depth copies keep the quad's UVs but write plain white at full alpha.
              VertexHelper.vertex(consumer, pose,
                  q[j] * BEHIND, q[j + 1] * BEHIND, q[j + 2] * BEHIND,
                  q[j + 3], q[j + 4], 1, 1, 1, 1, 0xF000F0, 0, 1, 0);
            }
          }
        }
      }
    } else {
      // Without shaders, every non-soft sheet is drawn with its stored tint and alpha, in a single
      // winding.
      for (Sheet sheet : SHEETS) {
        int count = COUNT[sheet.ordinal()];
        if (count == 0 || sheet.soft) continue;
        float[] q = QUADS[sheet.ordinal()];
        VertexConsumer consumer = buffers.getBuffer(
            RenderType.entityTranslucentEmissive(GlowLayers.straight(sheet.texture)));
        for (int i = 0; i < count; i++) {
          int o = i * ROW;
          for (int v = 0; v < 4; v++) {
            int j = o + v * 5;
            VertexHelper.vertex(consumer, pose, q[j], q[j + 1], q[j + 2], q[j + 3], q[j + 4],
                q[o + 20], q[o + 21], q[o + 22], q[o + 23], 0xF000F0, 0, 1, 0);
          }
        }
      }
    }

    // Emissive pass: beacon beam layers under shader packs, eyes layers otherwise.
    float gain = shaders ? gain() : 1;
    // gain stays 1 without shaders, where the last branch below ignores it anyway.
    boolean bliss = shaders && ShaderCompat.packNameHas("bliss");
    boolean photon = shaders && ShaderCompat.packNameHas("photon");
    for (Sheet sheet : SHEETS) {
      int count = COUNT[sheet.ordinal()];
      if (count == 0) continue;
      // Soft sheets reach this pass only without shaders, and over sheets never do.
      if (shaders && sheet.soft) continue;
      if (sheet.over) continue;
      float[] q = QUADS[sheet.ordinal()];
      boolean solidOn = photon && sheet.solidOnPhoton;
      // The second beaconBeam argument is false only for photon-solid sheets, which selects the
      // opaque beam variant.
      VertexConsumer consumer = buffers.getBuffer(shaders
          ? RenderType.beaconBeam(GlowLayers.straight(sheet.texture), !solidOn)
          : RenderType.eyes(sheet.texture));
      for (int i = 0; i < count; i++) {
        int o = i * ROW;
        float r, g, b, a;
        if (solidOn) {
          // Opaque beam: the fade darkens the colour and alpha is cut to 0 or 1.
          float f = Math.min(1, q[o + 23] * 1.25f);
          float edge = 0.5f + 0.5f * f;
          r = q[o + 20] * gain * edge;
          g = q[o + 21] * gain * edge;
          b = q[o + 22] * gain * edge;
          a = f > 0.12f ? 1 : 0;
        } else if (shaders) {
          r = q[o + 20] * gain;
          g = q[o + 21] * gain;
          b = q[o + 22] * gain;
          // The 1.25 boost makes any alpha of 0.8 or more fully opaque.
          a = bliss ? 1f : Math.min(1f, q[o + 23] * 1.25f);
        } else {
          // Colour is premultiplied by v and alpha equals v, so a non-soft quad at alpha 1 writes
          // 0.55 times its tint with alpha 0.55.
          float v = sheet.soft ? q[o + 23] : q[o + 23] * LIGHT;
          r = q[o + 20] * v;
          g = q[o + 21] * v;
          b = q[o + 22] * v;
          a = v;
        }
        // Written in both windings so the quad shows from either side.
        for (int v = 0; v < 4; v++) {
          int j = o + v * 5;
          VertexHelper.vertex(consumer, pose, q[j], q[j + 1], q[j + 2], q[j + 3], q[j + 4],
              r, g, b, a, 0xF000F0, 0, 1, 0);
        }
        for (int v = 3; v >= 0; v--) {
          int j = o + v * 5;
          VertexHelper.vertex(consumer, pose, q[j], q[j + 1], q[j + 2], q[j + 3], q[j + 4],
              r, g, b, a, 0xF000F0, 0, 1, 0);
        }
      }
    }
  }

  /**
   * Each of these static checks first requires shaders to be on, so all return false without them.
   */
  public static boolean flattensFaintGlow() {
    return ShaderCompat.shadersOn()
        && (ShaderCompat.packNameHas("complementary") || ShaderCompat.packNameHas("voxels"));
  }

  public static boolean photon() {
    return ShaderCompat.shadersOn() && ShaderCompat.packNameHas("photon");
  }

  public static boolean voxels() {
    return ShaderCompat.shadersOn() && ShaderCompat.packNameHas("voxels");
  }

  /** Brightness factor for the active shader pack, scaled by the shader glow setting. */
  public static float gain() {
    // Name substrings are tested in the order below and the first match wins; a name containing
    // both "bliss" and "photon" gets 0.6. With no match the base stays 1, and a shaderGlow of 0
    // makes the gain 0.
    float base = 1f;
    if (ShaderCompat.packNameHas("bsl")) {
      base = 0.5f;
    } else if (ShaderCompat.packNameHas("makeup")) {
      base = 0.4f;
    } else if (ShaderCompat.packNameHas("solas")) {
      base = 0.5f;
    } else if (ShaderCompat.packNameHas("bliss")) {
      base = 0.6f;
    } else if (ShaderCompat.packNameHas("photon")) {
      base = 0.55f;
    } else if (ShaderCompat.packNameHas("voxels")) {
      base = 0.75f;
    } else if (ShaderCompat.packNameHas("complementary")) {
      base = 0.82f;
    }
    return base * (float) ClientConfig.shaderGlow();
  }

}
