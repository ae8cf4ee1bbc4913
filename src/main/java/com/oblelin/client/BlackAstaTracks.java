/*
 * Loads the form's move-track JSON once, lazily, through get, and turns it into named clips plus
 * the resting book values. get caches the result, and after any read or parse failure remembers
 * the failure so the resource is never retried and null keeps coming back. Callers then look up a
 * clip by name and sample it into a PartPose for a moment in time, each channel eased between its
 * neighbouring keys.
 */
package com.oblelin.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.oblelin.ObleLinCommon;

import dev.kosmx.playerAnim.core.util.Ease;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * The move tracks of the black form, read once from the {@code black_asta/move_tracks.json}
 * resource.
 *
 * <p>The file holds the resting values of the form ({@code in_form}) and one clip per move
 * ({@code clips}). Each clip has a length, whether it holds, and a set of tracks, every
 * track a list of rows {@code [seconds, v0, v1, ...]}.
 *
 * <p>Tracks are sampled with {@code Ease.INOUTSINE} between keys and clamp to their first
 * and last keys outside their range.
 */
public final class BlackAstaTracks {

    private static final ResourceLocation DATA = ObleLinCommon.id("black_asta/move_tracks.json");

    /** The sword's rotation in degrees. */
    public static final String SWORD_ROTATION = "sword_rotation";

    /** The sword's uniform scale. */
    public static final String SWORD_SCALE = "sword_scale";

    /** The book's position. */
    public static final String BOOK_POSITION = "book_position";

    /** The book's rotation in degrees. */
    public static final String BOOK_ROTATION = "book_rotation";

    /** The book cover's rotation in degrees. */
    public static final String BOOK_COVER_ROTATION = "book_cover_rotation";

    /** The book back's rotation in degrees. */
    public static final String BOOK_BACK_ROTATION = "book_back_rotation";

    /** The position of the sword held in the book. */
    public static final String SWORD_IN_BOOK_POSITION = "sword_in_book_position";

    /** The scale of the sword held in the book. */
    public static final String SWORD_IN_BOOK_SCALE = "sword_in_book_scale";

    /** The wings' uniform scale. */
    public static final String WING_SCALE = "wing_scale";

    /** The horns' uniform scale. */
    public static final String HORN_SCALE = "horn_scale";

    /** A scale at or below this hides its part. */
    private static final float HIDDEN_BELOW_SCALE = 0.02f;

    /**
     * Filled by the first successful get and kept from then on.
     */
    @Nullable
    private static BlackAstaTracks instance;

    /**
     * Once true, get never tries to read the resource again.
     */
    private static boolean failed;

    /**
     * Clips keyed by their name in the JSON.
     */
    private final Map<String, Clip> clips = new HashMap<>();
    /**
     * Resting values keyed by channel name; these rows have no leading seconds column.
     */
    private final Map<String, float[]> inForm = new HashMap<>();

    /**
     * One move, its motion held as {@code [seconds, v0, v1, ...]} rows per channel.
     *
     * @param lengthSeconds
     *    how long the move runs, in seconds
     * @param holds
     *    whether the move holds its pose
     * @param tracks
     *    each channel's keys
     */
    public record Clip(String name, float lengthSeconds, boolean holds, Map<String, float[][]> tracks) {
    }

    /**
     * Every channel at one moment, the whole of what the form renders.
     *
     * @param swordFromClip
     *    whether the pose was sampled from a clip
     */
    public record PartPose(
        float[] swordRotationDegrees, float swordScale,
        float[] bookPosition, float[] bookRotationDegrees,
        float[] coverRotationDegrees, float[] backRotationDegrees,
        float[] swordInBookPosition, float swordInBookScale,
        float wingScale, float hornScale,
        boolean swordFromClip) {

        /** Whether the sword is shown at this moment. */
        public boolean showsSword() {
            // Strictly greater, so a scale of exactly 0.02 counts as hidden.
            return swordScale > HIDDEN_BELOW_SCALE;
        }

        /** Whether the sword in the book is shown at this moment. */
        public boolean showsSwordInBook() {
            return swordInBookScale > HIDDEN_BELOW_SCALE;
        }
    }

    @Nullable
    public static BlackAstaTracks get() {
        if (instance == null && !failed) {
            try (InputStream stream = Minecraft.getInstance().getResourceManager().open(DATA)) {
                // The root must be a JSON object; any mismatch or missing section throws, and the
                // catch below handles it.
                instance = new BlackAstaTracks(JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (IOException | RuntimeException exception) {
                // Catches runtime errors too, so a missing key or wrong type in the JSON also sets
                // failed.
                failed = true;
                ObleLinCommon.LOGGER.error("Could not read the move tracks of the black form", exception);
            }
        }

        return instance;
    }

    private BlackAstaTracks(JsonObject root) {
        // Each in_form value is stored whole, since these rows carry values only.
        for (var entry : root.getAsJsonObject("in_form").entrySet()) {
            inForm.put(entry.getKey(), readValues(entry.getValue().getAsJsonArray(), 0));
        }

        for (var entry : root.getAsJsonObject("clips").entrySet()) {
            JsonObject clip = entry.getValue().getAsJsonObject();
            Map<String, float[][]> tracks = new HashMap<>();
            for (var trackEntry : clip.getAsJsonObject("tracks").entrySet()) {
                // Each key row keeps its seconds at index 0, followed by the values.
                JsonArray keys = trackEntry.getValue().getAsJsonArray();
                float[][] rows = new float[keys.size()][];
                for (int i = 0; i < keys.size(); i++)
                    rows[i] = readValues(keys.get(i).getAsJsonArray(), 0);
                tracks.put(trackEntry.getKey(), rows);
            }

            // length and holds must be present; a missing one throws, which get turns into a
            // failure.
            clips.put(entry.getKey(), new Clip(entry.getKey(), clip.get("length").getAsFloat(),
                clip.get("holds").getAsBoolean(), tracks));
        }
    }

    /**
     * Copies the numbers from index firstValue onward; every call here passes 0, so the whole
     * array is copied.
     */
    private static float[] readValues(JsonArray numbers, int firstValue) {
        float[] values = new float[numbers.size() - firstValue];
        for (int i = 0; i < values.length; i++)
            values[i] = numbers.get(i + firstValue).getAsFloat();

        return values;
    }

    @Nullable
    public Clip clip(String name) {
        // Null for a name no clip has.
        return clips.get(name);
    }

    /** The resting pose of the form, built from the in-form book values. */
    public PartPose restingPose() {
        // The resting pose has the drawn sword at full scale and the sword in the book at scale 0,
        // so the latter is hidden; the book arrays are null for any channel absent from in_form.
        return new PartPose(new float[3], 1f,
            inForm.get(BOOK_POSITION), inForm.get(BOOK_ROTATION),
            inForm.get(BOOK_COVER_ROTATION), inForm.get(BOOK_BACK_ROTATION),
            new float[3], 0f,
            1f, 1f, false);
    }

    /** Every channel of the clip at the given time. */
    public PartPose sample(Clip clip, float seconds) {
        // Every one of the ten channels must exist in the clip; a missing channel makes
        // sampleTrack throw a NullPointerException.
        return new PartPose(
            sampleTrack(clip, SWORD_ROTATION, seconds), sampleTrack(clip, SWORD_SCALE, seconds)[0],
            sampleTrack(clip, BOOK_POSITION, seconds), sampleTrack(clip, BOOK_ROTATION, seconds),
            sampleTrack(clip, BOOK_COVER_ROTATION, seconds), sampleTrack(clip, BOOK_BACK_ROTATION, seconds),
            sampleTrack(clip, SWORD_IN_BOOK_POSITION, seconds), sampleTrack(clip, SWORD_IN_BOOK_SCALE, seconds)[0],
            sampleTrack(clip, WING_SCALE, seconds)[0], sampleTrack(clip, HORN_SCALE, seconds)[0],
            true);
    }

    /**
     * One track at a moment, eased between keys with playerAnim's INOUTSINE. Outside its
     * keys the track holds the values of its first or last key; keys at equal times jump
     * straight to the later one.
     */
    private static float[] sampleTrack(Clip clip, String name, float seconds) {
        float[][] keys = clip.tracks().get(name);
        // The number of values is the first row's length minus its seconds column; a row [0.5, 10,
        // 20, 30] gives 3.
        int valueCount = keys[0].length - 1;
        float[] values = new float[valueCount];
        int lastKey = keys.length - 1;
        // Outside the keys, or exactly on the first or last key time, the edge key's values are
        // returned unchanged.
        if (seconds <= keys[0][0] || seconds >= keys[lastKey][0]) {
            float[] edge = seconds <= keys[0][0] ? keys[0] : keys[lastKey];
            System.arraycopy(edge, 1, values, 0, valueCount);

            return values;
        }

        // Finds the first segment whose end time is at or after the given time; keys at 0, 1 and 2
        // with time 1.5 skip the first segment and use the second.
        for (int segment = 0; segment < lastKey; segment++) {
            float[] before = keys[segment], after = keys[segment + 1];
            if (seconds > after[0])
                continue;

            float span = after[0] - before[0];
            // A zero-length segment gives fraction 1, so equal key times jump to the later key.
            float fraction = span <= 0f ? 1f : (seconds - before[0]) / span;
            // INOUTSINE maps 0.5 to 0.5, so at 1.5 s between keys at 1 and 2 the values land
            // halfway.
            float eased = Ease.INOUTSINE.invoke(fraction);
            for (int v = 0; v < valueCount; v++)
                values[v] = before[v + 1] + (after[v + 1] - before[v + 1]) * eased;

            return values;
        }

        // Reached only if no segment covers the time, as with keys out of order, and then the
        // values are all zero.
        return values;
    }

}
