/*
 * Loads the city's props from a JSON resource once, when the class is first used, and lists them
 * both in order and by name. Each prop lists its cells as block offsets and its boxes in pixels.
 * The constructor cuts those boxes into a collision shape and an outline for every cell under each
 * of the four horizontal facings. cell and first turn a part index and a facing into world
 * positions, and solid and outline return the shapes that were worked out in advance.
 */
package com.oblelin.block;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.oblelin.ObleLinCommon;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

//  A prop of the city, read from props.json: the cells it takes up and the shape of each cell
//  for every horizontal facing

public final class Prop {

    private static final String FILE = "/data/hyper_n_hieis_shenanigans/boss/props.json";

    /**
     * a missing or unreadable file leaves this list empty or cut short, and of() then throws for
     * every name that was not read.
     */
    public static final List<Prop> ALL = Collections.unmodifiableList(load());

    /**
     * static parts run in the order written, so ALL is loaded before the block below fills this
     * map; for a repeated name the later entry wins.
     */
    private static final Map<String, Prop> BY_NAME = new HashMap<>();

    static {
        for (Prop prop : ALL)
            BY_NAME.put(prop.name, prop);
    }

    private Prop(JsonObject entry) {
        // a missing key throws here; load catches that, keeping the props read before it and
        // dropping that entry and all the ones after it.
        name = entry.get("name").getAsString();
        kind = entry.get("kind").getAsString();

        cells = ints(entry.getAsJsonArray("cells"));
        boxes = doubles(entry.getAsJsonArray("boxes"));
        bounds = doubles(entry.getAsJsonArray("bounds"));

        styles = entry.get("styles").getAsInt();

        glow = entry.get("glow").getAsBoolean();
        light = entry.get("light").getAsInt();

        sound = entry.get("sound").getAsString();
        hard = entry.get("hard").getAsFloat();

        //  the shapes of every cell for every facing, worked out once
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // south 0, west 1, north 2, east 3, used as the first index into solid and outline.
            int direction = facing.get2DDataValue();

            solid[direction] = new VoxelShape[cells.length];
            outline[direction] = new VoxelShape[cells.length];

            for (int part = 0; part < cells.length; part++) {
                solid[direction][part] = cut(part, facing);

                //  a cell with nothing solid in it is outlined by its bounds instead
                outline[direction][part] = solid[direction][part].isEmpty()
                        ? turned(bounds[part], facing)
                        : solid[direction][part];
            }
        }
    }

    public final String name;
    public final String kind;

    /**
     * each row is an x, y, z offset in blocks for one part, in the unturned north-facing layout.
     */
    public final int[][] cells;
    public final int styles;

    public final boolean glow;
    public final int light;

    public final String sound;
    public final float hard;

    //  in pixels, relative to the first cell

    private final double[][] boxes;
    private final double[][] bounds;

    private final VoxelShape[][] solid = new VoxelShape[4][];
    private final VoxelShape[][] outline = new VoxelShape[4][];

    public static Prop of(String name) {

        Prop prop = BY_NAME.get(name);

        if (prop == null)
            throw new IllegalArgumentException("there is no prop called " + name);

        return prop;
    }

    private static List<Prop> load() {

        List<Prop> props = new ArrayList<>();

        // an absolute classpath path; a null stream means the resource is not packaged.
        try (InputStream in = Prop.class.getResourceAsStream(FILE)) {
            if (in == null) {
                ObleLinCommon.LOGGER.error("{} is missing, the city will have nothing standing in it", FILE);
                return props;
            }

            JsonArray all = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                                      .getAsJsonArray();

            for (JsonElement entry : all)
                props.add(new Prop(entry.getAsJsonObject()));
        } catch (Exception exception) {
            // one catch covers read errors and bad JSON alike, so a broken file costs props rather
            // than the class.
            ObleLinCommon.LOGGER.error("could not read {}", FILE, exception);
        }

        return props;
    }

    private static int[][] ints(JsonArray rows) {

        int[][] out = new int[rows.size()][];

        for (int i = 0; i < out.length; i++) {
            JsonArray row = rows.get(i).getAsJsonArray();

            out[i] = new int[row.size()];

            for (int j = 0; j < out[i].length; j++)
                out[i][j] = row.get(j).getAsInt();
        }

        return out;
    }

    private static double[][] doubles(JsonArray rows) {

        double[][] out = new double[rows.size()][];

        for (int i = 0; i < out.length; i++) {
            JsonArray row = rows.get(i).getAsJsonArray();

            out[i] = new double[row.size()];

            for (int j = 0; j < out[i].length; j++)
                out[i][j] = row.get(j).getAsDouble();
        }

        return out;
    }

    //  where a cell falls once the prop has been turned
    public BlockPos cell(BlockPos first, Direction facing, int part) {

        // a quarter turn about the vertical axis per facing; cell {1, 0, 2} facing east lands at
        // first plus (-2, 0, 1).
        int[] cell = cells[part];

        return switch (facing) {
            case EAST -> first.offset(-cell[2], cell[1], cell[0]);
            case SOUTH -> first.offset(-cell[0], cell[1], -cell[2]);
            case WEST -> first.offset(cell[2], cell[1], -cell[0]);

            // north is the unturned layout, and up or down fall through to it as well.
            default -> first.offset(cell[0], cell[1], cell[2]);
        };
    }

    //  where the first cell goes so that the given part lands on position
    public BlockPos first(BlockPos position, Direction facing, int part) {

        // with part {1, 0, 0} facing north and position P, the first cell goes at P minus (1, 0,
        // 0).
        BlockPos offset = cell(BlockPos.ZERO, facing, part);

        return position.offset(-offset.getX(), -offset.getY(), -offset.getZ());
    }

    //  the collision shape of one cell, turned the way the prop is facing
    public VoxelShape solid(Direction facing, int part) {

        // vertical facings give -1, so they fall back to index 0, the shapes worked out for south.
        return solid[Math.max(0, facing.get2DDataValue())][part];
    }

    //  the outline of one cell, turned the way the prop is facing
    public VoxelShape outline(Direction facing, int part) {

        return outline[Math.max(0, facing.get2DDataValue())][part];
    }

    /**
     * Takes each box and clips it to this cell's range, shifts it into the cell's own pixels, then
     * keeps up to two slabs of it that stay inside the cell on one horizontal axis each. For a
     * prop with cells at x 0 and 1, the cell at x 1 gets low 16 and high 48. A box from x 4 to 40
     * then becomes 0 to 24 in local pixels.
     */
    private VoxelShape cut(int part, Direction facing) {

        int[] cell = cells[part];

        VoxelShape shape = Shapes.empty();

        for (double[] source : boxes) {
            double[] b = new double[6];
            boolean full = true;

            for (int axis = 0; axis < 3; axis++) {
                int least = Integer.MAX_VALUE, most = Integer.MIN_VALUE;

                for (int[] c : cells) {
                    least = Math.min(least, c[axis]);
                    most = Math.max(most, c[axis]);
                }

                //  the outermost cells also take what sticks out past the edge
                double low = cell[axis] == least ? 16.0 * (cell[axis] - 1) : 16.0 * cell[axis];
                double high = cell[axis] == most ? 16.0 * (cell[axis] + 2) : 16.0 * (cell[axis] + 1);

                b[axis] = Math.max(source[axis], low) - 16.0 * cell[axis];
                b[axis + 3] = Math.min(source[axis + 3], high) - 16.0 * cell[axis];

                // a box that misses this cell's range on any axis adds nothing to it.
                full &= b[axis + 3] > b[axis];
            }

            if (!full)
                continue;

            //  no higher than the top of the cell
            double head = Math.min(b[4], 16.0);

            if (head <= b[1])
                continue;

            double near = Math.max(b[2], 0.0);
            double far = Math.min(b[5], 16.0);

            double west = Math.max(b[0], 0.0);
            double east = Math.min(b[3], 16.0);

            //  two slabs: one clipped to the cell in depth, one clipped to the cell in width

            if (far > near)
                shape = Shapes.or(shape, turned(new double[] {b[0], b[1], near, b[3], head, far}, facing));
            if (east > west)
                shape = Shapes.or(shape, turned(new double[] {west, b[1], b[2], east, head, b[5]}, facing));
        }

        // merges the joined boxes into a simpler shape for faster collision tests.
        return shape.optimize();
    }

    /**
     * Turns a north-facing pixel box inside the 16-pixel cube to another facing. Facing east, box
     * {0, 0, 0, 4, 16, 2} becomes x 14 to 16 and z 0 to 4.
     */
    private static VoxelShape turned(double[] b, Direction facing) {

        return switch (facing) {
            case EAST -> Block.box(16.0 - b[5], b[1], b[0], 16.0 - b[2], b[4], b[3]);
            case SOUTH -> Block.box(16.0 - b[3], b[1], 16.0 - b[5], 16.0 - b[0], b[4], 16.0 - b[2]);
            case WEST -> Block.box(b[2], b[1], 16.0 - b[3], b[5], b[4], 16.0 - b[0]);

            default -> Block.box(b[0], b[1], b[2], b[3], b[4], b[5]);
        };
    }
}
