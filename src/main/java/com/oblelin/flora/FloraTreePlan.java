/*
 * Reads the tree's JSON resource into flat arrays, a dense grid and a few shapes, and answers
 * position queries in plan coordinates. The constructor parses the palette and lists, measures the
 * plan's extent to size the grid, then stamps carved air and then blocks into it. cellAt,
 * insideClearing and insideVault only read that data. get loads the single instance lazily under a
 * lock, and burnableTops caches a derived list on first use.
 */
package com.oblelin.flora;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.oblelin.ObleLinCommon;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Flora's Tree as read from its JSON file: the palette, the blocks, the carved air, the clearing, the vault and the
 * named marks, in plan coordinates around the trunk's foot. Loaded once and shared; {@link FloraTreePiece} places it. */
public final class FloraTreePlan {

    /**
     * Read from the classpath, so the file must be packaged with the mod.
     */
    private static final String FILE = "/data/hyper_n_hieis_shenanigans/flora_tree/flora_tree.json";

    /** Block ids as they are named in older game versions, tried when the current name does not parse. */
    private static final Map<String, String> OLDER_NAMES = Map.of("short_grass", "grass");

    /** Values per entry: x, y, z and palette index for a block; x, y, z for a position. */
    private static final int VALUES_PER_BLOCK = 4, VALUES_PER_POSITION = 3;

    /** Grid cell values: {@code 0} is a cell the plan says nothing about, {@code -1} is air it carved out. Other cells
     * hold the palette index plus one. */
    public static final short NOTHING = 0, ROOM_AIR = -1;

    /**
     * Set only by get, and only after a load succeeds, so a failed load is tried again on the next
     * call.
     */
    private static FloraTreePlan loaded;
    /**
     * Null until burnableTops first runs, then it holds the trimmed result.
     */
    private long[] burnableTops;

    /** Parsed block states; a state that cannot be parsed becomes air. */
    public final BlockState[] palette;

    /** Palette entries that only fill where there is no ground yet. */
    public final boolean[] fillOnly;

    // Flat lists as in the file: blocks in fours, air and sealed positions in threes.
    public final int[] blocks, air, sealed;

    /** The clearing's circle, and the plan's lowest and highest block. */
    public final int clearingRadius, clearingCentreX, clearingCentreZ, lowestY, highestY;

    /** How far, on either horizontal axis, the tree or its clearing reaches from the trunk. */
    public final int farthestReach;

    /** The vault: an ellipse in plan coordinates between its floor and ceiling. */
    public final int vaultCentreX, vaultCentreZ, vaultRadiusX, vaultRadiusZ, vaultFloor, vaultCeiling;

    /**
     * The grid spans -reach to +reach on x and z, and lowestY to highestY on y.
     */
    private final int gridLowestX, gridLowestZ, gridWidthX, gridHeight, gridWidthZ;
    private final short[] grid;

    /** Named positions in the plan. */
    private final Map<String, BlockPos> marks = new HashMap<>();

    private FloraTreePlan(JsonObject json) {
        // Palette order matters, because block entries and fill indices refer to it by position.
        JsonArray states = json.getAsJsonArray("palette");
        palette = new BlockState[states.size()];
        for (int i = 0; i < palette.length; i++) palette[i] = parseState(states.get(i).getAsString());
        fillOnly = new boolean[palette.length];
        // Each fill entry is a palette index; an index outside the palette throws, and load turns
        // that into IllegalStateException.
        for (JsonElement index : json.getAsJsonArray("fill")) fillOnly[index.getAsInt()] = true;
        // The loops below read these lists four or three values at a time, so a trailing partial
        // entry makes them read past the end and throw.
        blocks = ints(json.getAsJsonArray("blocks"));
        air = ints(json.getAsJsonArray("air"));
        sealed = ints(json.getAsJsonArray("sealed"));

        JsonObject clearing = json.getAsJsonObject("clearing");
        clearingRadius = clearing.get("radius").getAsInt();
        clearingCentreX = clearing.get("centreX").getAsInt();
        clearingCentreZ = clearing.get("centreZ").getAsInt();

        JsonObject vault = json.getAsJsonObject("vault");
        vaultCentreX = vault.get("centreX").getAsInt();
        vaultCentreZ = vault.get("centreZ").getAsInt();
        vaultRadiusX = vault.get("radiusX").getAsInt();
        vaultRadiusZ = vault.get("radiusZ").getAsInt();
        vaultFloor = vault.get("floor").getAsInt();
        vaultCeiling = vault.get("ceiling").getAsInt();

        // Marks are stored by name; a name not listed here reads as the origin through mark.
        for (Map.Entry<String, JsonElement> mark : json.getAsJsonObject("marks").entrySet()) {
            JsonArray point = mark.getValue().getAsJsonArray();
            marks.put(mark.getKey(), new BlockPos(point.get(0).getAsInt(), point.get(1).getAsInt(),
                    point.get(2).getAsInt()));
        }

        // Both start at 0, so lowestY is never above 0 and highestY never below 0, and the grid
        // always includes the trunk's foot layer.
        int mostBelow = 0, mostAbove = 0;
        // The reach starts with the clearing's far edge, so the grid covers the clearing too.
        int reach = clearingRadius + Math.max(Math.abs(clearingCentreX), Math.abs(clearingCentreZ));
        // Only block entries set the height range and widen the reach; carved air and sealed
        // positions do not.
        for (int i = 0; i < blocks.length; i += VALUES_PER_BLOCK) {
            mostBelow = Math.min(mostBelow, blocks[i + 1]);
            mostAbove = Math.max(mostAbove, blocks[i + 1]);
            reach = Math.max(reach, Math.max(Math.abs(blocks[i]), Math.abs(blocks[i + 2])));
        }
        lowestY = mostBelow;
        highestY = mostAbove;
        farthestReach = reach;

        // One dense grid over the whole plan, centred on the trunk.
        gridLowestX = -reach;
        gridLowestZ = -reach;
        gridWidthX = 2 * reach + 1;
        gridWidthZ = 2 * reach + 1;
        // Example: reach 10 and heights -8 to 21 give 21 by 30 by 21 cells, which is 13230 shorts.
        gridHeight = mostAbove - mostBelow + 1;
        grid = new short[gridWidthX * gridHeight * gridWidthZ];
        // Cells named by neither list keep the array default of 0, which is NOTHING.
        for (int i = 0; i < air.length; i += VALUES_PER_POSITION) {
            grid[gridIndex(air[i], air[i + 1], air[i + 2])] = ROOM_AIR;
        }
        for (int i = 0; i < blocks.length; i += VALUES_PER_BLOCK) {
            // Written after the air, so a block wins over air at the same position.
            grid[gridIndex(blocks[i], blocks[i + 1], blocks[i + 2])] = (short) (blocks[i + 3] + 1);
        }
    }

    /** The grid cell at this plan position, or {@link #NOTHING} outside the grid. */
    public short cellAt(int dx, int dy, int dz) {
        // Every axis is checked first, so a position outside the plan reads as NOTHING instead of
        // throwing or landing in a neighbouring cell.
        int ix = dx - gridLowestX, iy = dy - lowestY, iz = dz - gridLowestZ;
        if (ix < 0 || ix >= gridWidthX || iy < 0 || iy >= gridHeight || iz < 0 || iz >= gridWidthZ) {
            return NOTHING;
        }
        return grid[gridIndex(dx, dy, dz)];
    }

    /** Plan positions, packed as longs, of the burnable blocks (logs, leaves, planks, moss) at or above the trunk's foot
     * with nothing of the plan above them. Computed once. */
    public long[] burnableTops() {
        if (burnableTops != null) return burnableTops;
        // Fill-only entries are never fuel, even when they are logs or leaves.
        boolean[] fuel = new boolean[palette.length];
        for (int i = 0; i < palette.length; i++) {
            fuel[i] = !fillOnly[i] && (palette[i].is(BlockTags.LOGS) || palette[i].is(BlockTags.LEAVES)
                    || palette[i].is(BlockTags.PLANKS) || palette[i].is(Blocks.MOSS_BLOCK));
        }
        // Sized for the case where every block qualifies; copyOf trims it to the number found.
        long[] tops = new long[blocks.length / VALUES_PER_BLOCK];
        int count = 0;
        for (int i = 0; i < blocks.length; i += VALUES_PER_BLOCK) {
            int x = blocks[i], y = blocks[i + 1], z = blocks[i + 2];
            // Carved air above counts as open because ROOM_AIR is below NOTHING; any plan block
            // above, burnable or not, closes the top.
            boolean openAbove = cellAt(x, y + 1, z) <= NOTHING;
            // The y >= 0 test drops everything below the trunk's foot layer.
            if (fuel[blocks[i + 3]] && openAbove && y >= 0) tops[count++] = BlockPos.asLong(x, y, z);
        }
        // Every call returns this same cached array, so callers share it.
        return burnableTops = Arrays.copyOf(tops, count);
    }

    /** Whether this plan column lies inside the clearing's circle. */
    public boolean insideClearing(int dx, int dz) {
        int offX = dx - clearingCentreX, offZ = dz - clearingCentreZ;
        // Squared distances avoid a square root, and the edge is included: radius 3 covers (3, 0)
        // but not (3, 1), since 10 is more than 9.
        return offX * offX + offZ * offZ <= clearingRadius * clearingRadius;
    }

    /** Whether this plan position is inside the vault's ellipse, between its floor and ceiling, or in the doorway that
     * runs from the {@code vault_door} mark to the vault's edge. */
    public boolean insideVault(int dx, int dy, int dz) {
        // The half-block slack widens each radius. With both radii 4, the offset (4, 1) sums to
        // 1.0625 without slack but about 0.84 with it, so it counts as inside.
        double slack = 0.5;
        double acrossX = (dx - vaultCentreX) / (vaultRadiusX + slack);
        double acrossZ = (dz - vaultCentreZ) / (vaultRadiusZ + slack);
        boolean inRoom = dy >= vaultFloor && dy <= vaultCeiling && acrossX * acrossX + acrossZ * acrossZ <= 1.0;
        // A missing vault_door mark falls back to the origin, so the doorway then runs along x 0.
        BlockPos door = mark("vault_door");
        int doorwayHeight = 3;
        // The doorway is a line at the door's x, from just past the door's z to the vault's near
        // edge on z, three blocks tall from the floor.
        boolean inDoorway = dx == door.getX() && dz > door.getZ() && dz <= vaultCentreZ - vaultRadiusZ
                && dy >= vaultFloor && dy < vaultFloor + doorwayHeight;
        return inRoom || inDoorway;
    }

    private int gridIndex(int dx, int dy, int dz) {
        // x varies slowest and z fastest; at reach 10, height 30 and lowestY -8, plan (0, 0, 0)
        // maps to (10 * 30 + 8) * 21 + 10 = 6478.
        return ((dx - gridLowestX) * gridHeight + (dy - lowestY)) * gridWidthZ + (dz - gridLowestZ);
    }

    public static synchronized FloraTreePlan get() {
        // The method is synchronized, so two callers at once never both run load.
        if (loaded == null) loaded = load();
        return loaded;
    }

    /** A named position in plan coordinates, or the origin for a name the file does not have. */
    public BlockPos mark(String name) { return marks.getOrDefault(name, BlockPos.ZERO); }

    /**
     * Entries in each flat list, counted by its stride.
     */
    public int blockCount() { return blocks.length / VALUES_PER_BLOCK; }
    public int airCount() { return air.length / VALUES_PER_POSITION; }
    public int sealedCount() { return sealed.length / VALUES_PER_POSITION; }

    private static FloraTreePlan load() {
        // The try-with-resources closes the stream whether parsing succeeds or fails.
        try (InputStream in = FloraTreePlan.class.getResourceAsStream(FILE)) {
            if (in == null) {
                throw new IllegalStateException(FILE + " is missing from the jar");
            }
            return new FloraTreePlan(JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (Exception exception) {
            // Any failure is rethrown as IllegalStateException with its cause kept. That includes
            // the missing-file exception above, malformed JSON and a missing key.
            throw new IllegalStateException("could not read Flora's tree from " + FILE, exception);
        }
    }

    private static BlockState parseState(String text) {
        try {
            return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK.asLookup(), text, false).blockState();
        } catch (Exception exception) {
            // Strips any [properties] to find the bare id, then parses the replacement with the
            // same properties, so "short_grass" is retried as "grass".
            String bareId = text.contains("[") ? text.substring(0, text.indexOf('[')) : text;
            String olderName = OLDER_NAMES.get(bareId);
            // The recursion ends because a replacement that also fails has no entry of its own
            // here and falls through to air.
            if (olderName != null) return parseState(olderName + text.substring(bareId.length()));
            ObleLinCommon.LOGGER.error("Flora's tree has a block this game does not know: {}", text);
            // Using air keeps every palette index in place, so the plan still loads without that
            // block.
            return Blocks.AIR.defaultBlockState();
        }
    }

    private static int[] ints(JsonArray array) {
        int[] values = new int[array.size()];
        for (int i = 0; i < values.length; i++) values[i] = array.get(i).getAsInt();
        return values;
    }
}
