// Stand-in for Minecraft: a placeable world generation feature; the vanilla dark oak is built in.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.features.TreeFeatures;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class ConfiguredFeature<FC, F> {
    private static boolean booted;
    private final Placer placer;

    private ConfiguredFeature(Placer placer) { this.placer = placer; }

    /** Host-only: declares the configured feature registry with the vanilla features the mod looks up. */
    public static synchronized void bootstrapStandIn() {
        if (booted) return;
        booted = true;
        Registry<ConfiguredFeature<?, ?>> registry = RegistryAccess.dataRegistry(Registries.CONFIGURED_FEATURE, (key, json) -> {
            throw new IllegalStateException("The stand-in reads no configured feature files: " + key);
        });
        Registry.register(registry, TreeFeatures.DARK_OAK, new ConfiguredFeature<>(ConfiguredFeature::darkOak));
    }

    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return placer.place(level, random, origin);
    }

    /** A 2x2 trunk with a crown of leaves over its top, set only into air or replaceable blocks. */
    private static boolean darkOak(WorldGenLevel level, RandomSource random, BlockPos origin) {
        // The trunk always stands straight at 6 to 8 blocks, under a fixed crown; Minecraft's dark
        // oak uses its own trunk and foliage placers, whose trunks can lean.
        int height = 6 + random.nextInt(3);
        if (origin.getY() + height + 2 >= level.getMaxBuildHeight()) return false;
        BlockState log = Blocks.DARK_OAK_LOG.defaultBlockState(), leaves = Blocks.DARK_OAK_LEAVES.defaultBlockState();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int y = 0; y < height; y++)
            for (int dx = 0; dx <= 1; dx++)
                for (int dz = 0; dz <= 1; dz++) put(level, at.set(origin.getX() + dx, origin.getY() + y, origin.getZ() + dz), log);
        for (int y = height - 3; y <= height + 1; y++) {
            int r = y > height ? 2 : 3;
            for (int dx = -r; dx <= r + 1; dx++)
                for (int dz = -r; dz <= r + 1; dz++)
                    if (Math.abs(dx * 2 - 1) + Math.abs(dz * 2 - 1) <= r * 3) put(level, at.set(origin.getX() + dx, origin.getY() + y, origin.getZ() + dz), leaves);
        }
        return true;
    }

    private static void put(WorldGenLevel level, BlockPos at, BlockState state) {
        BlockState there = level.getBlockState(at);
        if (there.isAir() || there.canBeReplaced()) level.setBlock(at, state, Block.UPDATE_CLIENTS);
    }

    private interface Placer {
        boolean place(WorldGenLevel level, RandomSource random, BlockPos origin);
    }
}
