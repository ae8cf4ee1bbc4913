/*
 * Loads the workshop build from a JSON resource into arrays that WorkshopPiece indexes during
 * generation, and measures the build's extent for the piece's bounding box. get() loads on first
 * use and then returns the same instance. A failed load throws and caches nothing, so the next
 * call tries again. Palette strings are parsed into block states up front, so generation never
 * parses text.
 */
package com.oblelin.workshop;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.oblelin.ObleLinCommon;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The workshop ruin's build.
 *
 *  The build lives as a data file in the jar,
 *  {@code data/hyper_n_hieis_shenanigans/crescent_rose/workshop.json}; it is read once and kept.
 *
 *  All coordinates are plan-space: offsets from the structure piece's middle, before rotation.
 *  {@code blocks} packs four numbers to a block (x, y, z, palette index), {@code air} three
 *  (x, y, z), {@code chest} is the loot chest's position and {@code yard} the yard's x/z bounds.
 */
public final class WorkshopPlan {
    /**
     * Absolute classpath path, resolved from the jar root by getResourceAsStream.
     */
    private static final String FILE = "/data/hyper_n_hieis_shenanigans/crescent_rose/workshop.json";

    /**
     * Block names mapped to the names older game versions use, tried when a palette entry does not parse.
     */
    private static final Map<String, String> OLDER_NAMES = Map.of(
            "short_grass", "grass");

    /**
     * Stays null until the first successful get().
     */
    private static WorkshopPlan loaded;

    /**
     * One {@link BlockState} per palette entry.
     */
    public final BlockState[] palette;
    /**
     * Packed four per block: x, y, z, palette index, in plan space.
     */
    public final int[] blocks;
    /**
     * Where the build stands empty, three plan-space numbers a block.
     */
    public final int[] air;
    /**
     * Where the loot is, in plan-space.
     */
    public final BlockPos chest;
    /**
     * The yard's plan-space x/z bounds.
     */
    public final int yardMinX, yardMinZ, yardMaxX, yardMaxZ;
    /**
     * The build's own extent, for the bounding box.
     */
    public final int highestY, lowestY, reach;

    /**
     * Every key except air is required; a missing key or a value of the wrong type throws, and
     * load wraps that exception.
     */
    private WorkshopPlan(JsonObject json) {
        JsonArray states = json.getAsJsonArray("palette");
        this.palette = new BlockState[states.size()];
        for (int i = 0; i < this.palette.length; i++) {
            this.palette[i] = parseState(states.get(i).getAsString());
        }

        JsonArray flat = json.getAsJsonArray("blocks");
        this.blocks = new int[flat.size()];
        // The extents start at 0, so highestY is never below 0, lowestY never above 0 and reach
        // never negative, even for an empty block list.
        int top = 0;
        int bottom = 0;
        int far = 0;
        for (int i = 0; i < this.blocks.length; i++) {
            this.blocks[i] = flat.get(i).getAsInt();
        }
        // Assumes the array length is a multiple of four. reach is the largest |x| or |z|, so a
        // square of that half-width holds every block under any quarter-turn.
        for (int i = 0; i < this.blocks.length; i += 4) {
            top = Math.max(top, this.blocks[i + 1]);
            bottom = Math.min(bottom, this.blocks[i + 1]);
            far = Math.max(far, Math.max(Math.abs(this.blocks[i]), Math.abs(this.blocks[i + 2])));
        }

        // The air list is optional.
        JsonArray hollow = json.has("air") ? json.getAsJsonArray("air") : new JsonArray();
        this.air = new int[hollow.size()];
        for (int i = 0; i < this.air.length; i++) {
            this.air[i] = hollow.get(i).getAsInt();
        }

        this.highestY = top;
        this.lowestY = bottom;
        this.reach = far;

        // Only the first three numbers are read; any extra ones are ignored.
        JsonArray at = json.getAsJsonArray("chest");
        this.chest = new BlockPos(at.get(0).getAsInt(), at.get(1).getAsInt(), at.get(2).getAsInt());

        JsonArray yard = json.getAsJsonArray("yard");
        this.yardMinX = yard.get(0).getAsInt();
        this.yardMinZ = yard.get(1).getAsInt();
        this.yardMaxX = yard.get(2).getAsInt();
        this.yardMaxZ = yard.get(3).getAsInt();
    }

    public static WorkshopPlan get() {
        if (loaded == null) {
            loaded = load();
        }
        return loaded;
    }

    private static WorkshopPlan load() {
        // try-with-resources closes the stream even when parsing throws.
        try (InputStream in = WorkshopPlan.class.getResourceAsStream(FILE)) {
            if (in == null) {
                throw new IllegalStateException(FILE + " is missing from the jar");
            }
            return new WorkshopPlan(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject());
        } catch (Exception exception) {
            throw new IllegalStateException("could not read the workshop ruin from " + FILE, exception);
        }
    }

    /**
     * A palette entry's block state. A name the game does not know is retried under its older name,
     * and otherwise logged and replaced by air instead of crashing the generator.
     */
    private static BlockState parseState(String text) {
        try {
            // false forbids NBT in the string; an unknown block or a bad property makes the parser
            // throw.
            return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK.asLookup(), text, false).blockState();
        } catch (Exception exception) {
            // Example: for minecraft:short_grass the bare name short_grass maps to grass, and the
            // retry parses minecraft:grass with any bracketed properties appended unchanged.
            String name = text.contains("[") ? text.substring(0, text.indexOf('[')) : text;
            String bare = name.startsWith("minecraft:") ? name.substring("minecraft:".length()) : name;
            String olderName = OLDER_NAMES.get(bare);
            if (olderName != null) {
                // The retry cannot loop, because grass is not itself a key, so a second failure
                // goes to the log.
                return parseState("minecraft:" + olderName + text.substring(name.length()));
            }
            ObleLinCommon.LOGGER.error("The workshop ruin has a block this game does not know: {}", text);
            // Air keeps the palette index usable, so the build still places, only without that
            // block.
            return Blocks.AIR.defaultBlockState();
        }
    }
}
