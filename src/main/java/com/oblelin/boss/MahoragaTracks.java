/*
 * Loads baked per-tick positions of the boss's marker bones for every move and samples them at a
 * fractional tick. tracks picks the data set for the current model flag and loads each file lazily
 * on first use. local and smooth interpolate one marker, and place and toLocal convert between the
 * boss frame and the world. of turns the time since the move began into a tick, samples linearly
 * through world and rotates by body yaw.
 */
package com.oblelin.boss;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.oblelin.BossConfig;
import com.oblelin.ObleLinCommon;
import com.oblelin.entity.MahoragaEntity;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Where the boss's marker bones sit over each clip, baked ahead of time and read back here.
 *
 * <p>Points are in a frame fixed to the boss with the feet at zero. {@link #world} carries
 * them into the world for a given position and body yaw.
 */
public final class MahoragaTracks {
    /**
     * Row positions inside each move's JSON array; only these seven are read, in this order.
     */
    public static final int BLADE_BASE = 0;
    public static final int BLADE_TIP = 1;
    public static final int LEFT_PALM = 2;
    public static final int RIGHT_WRIST = 3;
    public static final int RIGHT_SOLE = 4;
    public static final int LEFT_SOLE = 5;
    public static final int WHEEL = 6;

    private static final int MARKERS = 7;
    private static final String FILE = "/data/hyper_n_hieis_shenanigans/boss/mahoraga_tracks.json";
    /** Tracks baked for the legacy model. */
    private static final String LEGACY_FILE = "/data/hyper_n_hieis_shenanigans/boss/mahoraga_legacy_tracks.json";

    private MahoragaTracks() {
    }

    /** Which model the tracks are read for, and therefore which file describes it. */
    public static boolean legacy() {
        return BossConfig.flag(BossKey.LEGACY_MODEL);
    }

    private static float[][][] tracks;
    private static float[][][] legacyTracks;

    /**
     * The flag is read on every call, so toggling it switches data at once. Each set is loaded
     * once and kept, even when loading failed and left it empty.
     */
    private static float[][][] tracks() {
        if (legacy()) {
            return legacyTracks == null ? (legacyTracks = load(LEGACY_FILE)) : legacyTracks;
        }
        return tracks == null ? (tracks = load(FILE)) : tracks;
    }

    // [move][marker] -> flat xyz samples, one per tick
    private static float[][][] load(String file) {
        float[][][] out = new float[MahoragaMove.values().length][][];
        try (InputStream in = MahoragaTracks.class.getResourceAsStream(file)) {
            if (in == null) {
                ObleLinCommon.LOGGER.error("{} is missing, the boss will not hit anything", file);
                return out;
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject all = root.getAsJsonObject("tracks");
            for (MahoragaMove move : MahoragaMove.values()) {
                // Cuts the key down to the clip name, so WALK_BACK is looked up as walk_back.
                String name = move.animation.substring(move.animation.lastIndexOf('.') + 1);
                JsonElement found = all.get(name);
                if (found == null) continue;
                JsonArray rows = found.getAsJsonArray();
                float[][] markers = new float[MARKERS][];
                // Rows past the seventh are ignored, and missing rows leave that marker null,
                // which local and smooth treat as absent.
                for (int m = 0; m < MARKERS && m < rows.size(); m++) {
                    JsonArray row = rows.get(m).getAsJsonArray();
                    markers[m] = new float[row.size()];
                    for (int i = 0; i < row.size(); i++) markers[m][i] = row.get(i).getAsFloat();
                }
                out[move.ordinal()] = markers;
            }
        } catch (Exception exception) {
            ObleLinCommon.LOGGER.error("could not read {}", file, exception);
        }
        return out;
    }

    /**
     * A marker in the boss's frame at {@code tick} into the clip, interpolated linearly.
     * Clips that do not loop pin to their last frame.
     */
    public static Vec3 local(MahoragaMove move, int marker, float tick) {
        float[][] m = tracks()[move.ordinal()];
        // An absent move or marker, or a row without one full xyz sample, yields the boss-frame
        // origin rather than throwing.
        if (m == null || m[marker] == null || m[marker].length < 3) return Vec3.ZERO;
        float[] row = m[marker];
        int last = row.length / 3 - 1;
        // A loop wraps by last rather than by the sample count, so the final sample marks the same
        // instant as the first: with 25 samples, tick 30 reads sample 6. Other kinds clamp, so
        // tick 40 reads sample 24 and stays there.
        float at = move.kind == MahoragaMove.Kind.LOOP && last > 0 ? tick % last : Mth.clamp(tick, 0, last);
        // Java's remainder keeps the sign, so a negative tick is shifted into range: -3 becomes 21
        // when last is 24.
        if (at < 0) at += last;
        int i = Math.min(last, (int) at);
        int j = Math.min(last, i + 1);
        float f = at - i;
        return new Vec3(Mth.lerp(f, row[i * 3], row[j * 3]), Mth.lerp(f, row[i * 3 + 1], row[j * 3 + 1]), Mth.lerp(f, row[i * 3 + 2], row[j * 3 + 2]));
    }

    /**
     * Like {@link #local}, but interpolated on a spline through the samples instead of
     * linearly between them.
     */
    public static Vec3 smooth(MahoragaMove move, int marker, float tick) {
        float[][] m = tracks()[move.ordinal()];
        if (m == null || m[marker] == null || m[marker].length < 3) return Vec3.ZERO;
        float[] row = m[marker];
        int last = row.length / 3 - 1;
        boolean loops = move.kind == MahoragaMove.Kind.LOOP && last > 0;
        float at = loops ? tick % last : Mth.clamp(tick, 0, last);
        if (at < 0) at += last;
        int i = Math.min(last, (int) at);
        float f = at - i;
        // Catmull-Rom needs one sample before and two after. A loop wraps them across the seam,
        // skipping the duplicated final sample, while other kinds repeat the end sample.
        int a = i - 1, b = i, c = i + 1, d = i + 2;
        if (loops) {
            a = Math.floorMod(a, last);
            c %= last;
            d %= last;
        } else {
            a = Math.max(0, a);
            c = Math.min(last, c);
            d = Math.min(last, d);
        }
        return new Vec3(
            spline(f, row[a * 3], row[b * 3], row[c * 3], row[d * 3]),
            spline(f, row[a * 3 + 1], row[b * 3 + 1], row[c * 3 + 1], row[d * 3 + 1]),
            spline(f, row[a * 3 + 2], row[b * 3 + 2], row[c * 3 + 2], row[d * 3 + 2]));
    }

    /** Catmull-Rom: a curve through every sample, between the ones either side. */
    private static double spline(float f, float s0, float s1, float s2, float s3) {
        // At f 0 this gives s1 and at f 1 it gives s2, so the curve passes through every sample.
        return 0.5 * (2 * s1 + (s2 - s0) * f + (2 * s0 - 5 * s1 + 4 * s2 - s3) * f * f + (3 * s1 - s0 - 3 * s2 + s3) * f * f * f);
    }

    /** A marker in the world while the boss plays {@code move}, facing as he does. */
    public static Vec3 world(MahoragaMove move, int marker, float tick, Vec3 feet, float yaw) {
        return place(local(move, marker, tick), feet, yaw);
    }

    /** A marker in the world for the boss's current move, at a partial tick. */
    public static Vec3 of(MahoragaEntity boss, int marker, float partial) {
        // Position and body yaw are the current values; only the tick takes the partial.
        float tick = boss.level().getGameTime() - boss.moveAt() + partial;
        return world(boss.move(), marker, tick, boss.position(), boss.yBodyRot);
    }

    /** A local point carried into the world, where the feet are and the way he turns. */
    public static Vec3 place(Vec3 local, Vec3 feet, float yaw) {
        float rad = (float) Math.PI / 180F * yaw;
        double sin = Mth.sin(rad), cos = Mth.cos(rad);
        // Local x runs the way the boss faces, local y to his right and local z up. At yaw 0,
        // local (1, 0, 2) lands one block toward +z and two above the feet, and local (0, 1, 0)
        // lands one block toward -x.
        return new Vec3(feet.x - sin * local.x - cos * local.y,
            feet.y + local.z,
            feet.z + cos * local.x - sin * local.y);
    }

    /** The inverse of {@link #place}: a world point read into the boss's frame. */
    public static Vec3 toLocal(Vec3 point, Vec3 feet, float yaw) {
        float rad = (float) Math.PI / 180F * yaw;
        double sin = Mth.sin(rad), cos = Mth.cos(rad);
        // Only the horizontal offset is rotated; the height difference becomes local z unchanged.
        double x = point.x - feet.x, z = point.z - feet.z;
        return new Vec3(
            -sin * x + cos * z,
            -cos * x - sin * z,
            point.y - feet.y);
    }
}
