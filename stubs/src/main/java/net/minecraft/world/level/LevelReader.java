// Stand-in for Minecraft: read access to a level's blocks, heights and biomes.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;

public interface LevelReader extends BlockGetter {
    RegistryAccess registryAccess();

    Holder<Biome> getBiome(BlockPos pos);

    int getHeight(Heightmap.Types type, int x, int z);

    boolean hasChunk(int chunkX, int chunkZ);

    default boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    default <T> HolderLookup<T> holderLookup(ResourceKey<? extends Registry<T>> registry) {
        return registryAccess().<T>registryOrThrow(registry).asLookup();
    }

    /** True when no block above the position is solid. */
    default boolean canSeeSky(BlockPos pos) {
        // Minecraft decides from full sky light instead; here only occluding blocks above count.
        BlockPos.MutableBlockPos at = pos.mutable();
        for (int y = pos.getY() + 1; y < getMaxBuildHeight(); y++) {
            if (getBlockState(at.setY(y)).canOcclude()) return false;
        }
        return true;
    }

    default boolean noCollision(AABB box) { return noCollision(null, box); }

    /** True when no block's collision shape overlaps the box. */
    default boolean noCollision(Entity entity, AABB box) {
        // Minecraft also counts colliding entities and the world border and uses the entity's
        // collision context; here only block shapes count.
        for (BlockPos at : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            for (AABB part : getBlockState(at).getCollisionShape(this, at, CollisionContext.empty()).toAabbs()) {
                if (part.move(at.getX(), at.getY(), at.getZ()).intersects(box)) return false;
            }
        }
        return true;
    }
}
