/*
 * Gives the altar multiblock its shapes, placement, removal and display state. At class load, each
 * part's collision and outline shapes are cut from boxes drawn in pixels around the root's centre.
 * Placing a root on the server lays the eight parts and records the altar's site in the boss data.
 * Removing it clears only its own parts, ends any ritual and drops the site. On load, the root's
 * show is brought in line with the ritual record, and `showing` moves the timed shows on by their
 * age.
 */
package com.oblelin.boss;

import com.oblelin.BossStore;
import com.oblelin.block.AltarBlockEntity;
import com.oblelin.block.AltarPartBlock;
import com.oblelin.registry.ModBlocks;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The altar, a multiblock of one root block and eight part blocks around it on a
 * three-by-three footprint. The shapes of all nine are cut from one set of boxes given in
 * pixels relative to the root's centre, so the parts together form one altar.
 */
public final class Altars {
    /** The eight parts' offsets from the root, in x and z. */
    private static final int[][] OFFSETS = {
        {-1, -1}, {0, -1}, {1, -1},
        {-1, 0},           {1, 0},
        {-1, 1},  {0, 1},  {1, 1}
    };

    /** The stone body of the altar, in pixels around the root's centre. */
    private static final double[][] STONE = {
        {-17, 0, -17, 17, 12, 17},
        {-24, 0, -10, -17, 12, 10},
        {17, 0, -10, 24, 12, 10},
        {-10, 0, -24, 10, 12, -17},
        {-10, 0, 17, 10, 12, 24}
    };

    /** The posts standing on the stone, in pixels around the root's centre. */
    private static final double[][] POSTS = {
        {-20.9, 12, -9.8, -16.9, 20, -5.8}, {-20.9, 12, 5.8, -16.9, 20, 9.8},
        {16.9, 12, -9.8, 20.9, 20, -5.8}, {16.9, 12, 5.8, 20.9, 20, 9.8},
        {-9.8, 12, -20.9, -5.8, 20, -16.9}, {5.8, 12, -20.9, 9.8, 20, -16.9},
        {-9.8, 12, 16.9, -5.8, 20, 20.9}, {5.8, 12, 16.9, 9.8, 20, 20.9}
    };

    /** Each part's collision shape and its outline shape. */
    private static final VoxelShape[] SOLID = new VoxelShape[OFFSETS.length];
    private static final VoxelShape[] OUTLINE = new VoxelShape[OFFSETS.length];

    // How long each of the altar's timed shows runs, in ticks.
    private static final int REJECT_TICKS = 16;
    private static final int AWAKEN_TICKS = 60;
    private static final int RETURN_TICKS = 44;

    public static final Set<BlockPos> SEEN = ConcurrentHashMap.newKeySet();

    static {
        // Shapes are built once here, indexed in `OFFSETS` order; that same index is the `PART`
        // value stored in each part's state.
        for (int part = 0; part < OFFSETS.length; part++) {
            int dx = OFFSETS[part][0], dz = OFFSETS[part][1];
            SOLID[part] = cut(dx, dz, STONE);
            // `posts` holds only the posts' pieces for this part; the stone is already in
            // `SOLID[part]`.
            VoxelShape posts = cut(dx, dz, POSTS);
            // The outline is the stone with the posts over it; the solid shape is the stone only.
            OUTLINE[part] = Shapes.or(SOLID[part], posts).optimize();
        }
    }

    private Altars() {
    }

    /** The pieces of these boxes that lie inside the block at this offset from the root. */
    private static VoxelShape cut(int dx, int dz, double[][] pieces) {
        // The block at this offset spans x0 to x0 + 16 pixels, with the root's own block spanning
        // -8 to 8. For dx = -1, dz = 0, x0 is -24 and z0 is -8, so the stone box {-24, 0, -10,
        // -17, 12, 10} clips to x 0..7 and z 0..16 in block space.
        double x0 = dx * 16 - 8, z0 = dz * 16 - 8;
        VoxelShape shape = Shapes.empty();
        for (double[] p : pieces) {
            double minX = Math.max(p[0], x0) - x0, maxX = Math.min(p[3], x0 + 16) - x0;
            double minZ = Math.max(p[2], z0) - z0, maxZ = Math.min(p[5], z0 + 16) - z0;
            // A piece that doesn't overlap this block horizontally is skipped. Heights are never
            // clipped, so a post keeps its 12 to 20 pixel span even above the block's top.
            if (maxX <= minX || maxZ <= minZ) continue;
            shape = Shapes.or(shape, Block.box(minX, p[1], minZ, maxX, p[4], maxZ));
        }
        return shape.optimize();
    }

    /** The outline shape of a part, stone and posts. */
    public static VoxelShape outline(int part) {
        return OUTLINE[part];
    }

    /** The collision shape of a part, the stone only. */
    public static VoxelShape solid(int part) {
        return SOLID[part];
    }

    /** The root from a part and the part's index. */
    public static BlockPos centre(BlockPos part, int index) {
        // Undoes the part's offset. For example, part 0 at (5, 64, 5) has offset (-1, -1), so its
        // root is (6, 64, 6).
        return part.offset(-OFFSETS[index][0], 0, -OFFSETS[index][1]);
    }

    /** Whether this position holds an altar root. */
    public static boolean is(LevelReader level, BlockPos pos) {
        return level.getBlockState(pos).is(ModBlocks.ALTAR.get());
    }

    /** Whether every part position around this root can be replaced. */
    public static boolean fits(LevelReader level, BlockPos pos) {
        // Only the eight surrounding positions are checked; the root's own position is not.
        for (int[] offset : OFFSETS) {
            if (!level.getBlockState(pos.offset(offset[0], 0, offset[1])).canBeReplaced()) {
                return false;
            }
        }
        return true;
    }

    /** Receives the states of a laid altar, position by position. */
    public interface Layer {
        void put(int dx, int dz, BlockState state);
    }

    /** Hand the altar laid at a facing to a layer, the root first and then the parts in offset order. */
    public static void lay(Direction facing, Layer to) {
        // Only the root carries the facing; parts carry just their index.
        to.put(0, 0, ModBlocks.ALTAR.get().defaultBlockState()
            .setValue(BlockStateProperties.HORIZONTAL_FACING, facing));
        for (int part = 0; part < OFFSETS.length; part++) {
            to.put(OFFSETS[part][0], OFFSETS[part][1], part(part));
        }
    }

    /** A part's own state carrying its index. */
    private static BlockState part(int index) {
        return ModBlocks.ALTAR_PART.get().defaultBlockState()
            .setValue(AltarPartBlock.PART, index);
    }

    /** Place the eight parts around a newly placed root where there is room, and record the altar. */
    public static void placed(Level level, BlockPos root) {
        // Client-side calls do nothing; parts and the altar record are changed only on a server
        // level.
        if (!(level instanceof ServerLevel server)) return;
        for (int part = 0; part < OFFSETS.length; part++) {
            BlockPos pos = root.offset(OFFSETS[part][0], 0, OFFSETS[part][1]);
            // An occupied position is left as it is, so a root can stand with fewer than eight
            // parts.
            if (level.getBlockState(pos).canBeReplaced()) {
                level.setBlock(pos, part(part), Block.UPDATE_ALL);
            }
        }
        BossStore.of(server.getServer()).addAltar(Rituals.site(server, root));
    }

    /** Remove the root's own parts around it, end any ritual on the altar and forget the altar. */
    public static void removed(Level level, BlockPos root) {
        if (!(level instanceof ServerLevel server)) return;
        for (int part = 0; part < OFFSETS.length; part++) {
            BlockPos pos = root.offset(OFFSETS[part][0], 0, OFFSETS[part][1]);
            BlockState state = level.getBlockState(pos);
            // A part here is removed only if its stored index matches this offset, meaning it
            // leads back to this root through `centre`. A part belonging to a neighbouring altar
            // is left standing.
            if (state.is(ModBlocks.ALTAR_PART.get())
                && state.getValue(AltarPartBlock.PART) == part) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        BossData data = BossStore.of(server.getServer());
        BossData.Site altar = Rituals.site(server, root);
        // Any running ritual is ended before the site is dropped from the boss data.
        if (data.ritual(altar) != null) Rituals.end(server, altar, false);
        data.removeAltar(altar);
    }

    /**
     * Record a root that has just loaded, and settle its show to match whether a ritual is
     * running on it.
     */
    public static void loaded(ServerLevel level, AltarBlockEntity root, BlockPos pos) {
        BossData data = BossStore.of(level.getServer());
        BossData.Site altar = Rituals.site(level, pos);
        // Every load re-adds the site, so an altar recorded before the data was saved is restored.
        data.addAltar(altar);
        boolean ritual = data.ritual(altar) != null;
        // Shows 1 and 2 are the ones tied to a running ritual. With no ritual they settle to 0;
        // with a ritual, any other show (such as 0 or 3) settles to 2.
        boolean shut = root.shown() == Rituals.AWAKEN || root.shown() == Rituals.EMPTY;
        if (!ritual && shut) root.settle(Rituals.DORMANT);
        else if (ritual && !shut) root.settle(Rituals.EMPTY);
    }

    /**
     * Tell a loaded root what to show. Show 4 is ignored while the root is already showing
     * something.
     */
    public static void show(ServerLevel level, BlockPos root, int what) {
        // `isLoaded` is tested first, so a position in an unloaded chunk is never asked for its
        // block entity.
        if (!level.isLoaded(root) || !(level.getBlockEntity(root) instanceof AltarBlockEntity altar)) {
            return;
        }
        // Show 4 goes through only when the altar currently shows 0, so it never cuts into another
        // show.
        if (what == Rituals.REJECT && altar.showing() != Rituals.DORMANT) return;
        altar.show(what);
    }

    /**
     * What a root shows now, given what it was told to show and how long ago. The timed
     * shows 1, 3 and 4 move on to their next show once their time has run out.
     */
    public static int showing(int root, long age) {
        // For example, show 1 at age 59 is still 1, and from age 60 on it is 2. Show 3 becomes 0
        // from age 44, and show 4 becomes 0 from age 16. Shows 0, 2 and any other value never
        // change with age.
        return switch (root) {
            case Rituals.AWAKEN -> age < AWAKEN_TICKS ? Rituals.AWAKEN : Rituals.EMPTY;
            case Rituals.RETURN -> age < RETURN_TICKS ? Rituals.RETURN : Rituals.DORMANT;
            case Rituals.REJECT -> age < REJECT_TICKS ? Rituals.REJECT : Rituals.DORMANT;
            default -> root;
        };
    }
}
