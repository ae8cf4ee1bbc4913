// Stand-in for Minecraft: the structures generated in a level, found by position.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

public class StructureManager {
    private final WorldGenLevel level;
    private final List<StructureStart> starts = new ArrayList<>();

    public StructureManager(WorldGenLevel level) { this.level = level; }

    /**
     * Host-only: generates the structure as if its start were tried at the chunk, with the seed: finds the
     * generation point, collects the pieces, records the start and builds every chunk the pieces reach.
     */
    public StructureStart generateStandIn(Structure structure, ChunkPos chunk, long seed) {
        ChunkGenerator generator = new ChunkGenerator(level);
        RandomSource random = RandomSource.create(seed ^ chunk.x * 341873128712L ^ chunk.z * 132897987541L);
        Optional<Structure.GenerationStub> stub = structure.findGenerationPoint(
                new Structure.GenerationContext(generator, new RandomState(seed), random, chunk, level));
        if (stub.isEmpty()) return StructureStart.INVALID_START;
        StructurePiecesBuilder builder = new StructurePiecesBuilder();
        stub.get().generator().accept(builder);
        StructureStart start = new StructureStart(structure, builder.build());
        if (!start.isValid()) return start;
        starts.add(start);
        BoundingBox all = start.getBoundingBox(), first = start.getPieces().get(0).getBoundingBox();
        BlockPos pivot = new BlockPos(first.getCenter().getX(), first.minY(), first.getCenter().getZ());
        for (int cx = all.minX() >> 4; cx <= all.maxX() >> 4; cx++) {
            for (int cz = all.minZ() >> 4; cz <= all.maxZ() >> 4; cz++) {
                ChunkPos at = new ChunkPos(cx, cz);
                BoundingBox chunkBox = new BoundingBox(cx << 4, level.getMinBuildHeight(), cz << 4,
                        (cx << 4) + 15, level.getMaxBuildHeight() - 1, (cz << 4) + 15);
                RandomSource pieceRandom = RandomSource.create(seed ^ cx * 341873128712L ^ cz * 132897987541L);
                for (StructurePiece piece : start.getPieces()) {
                    if (piece.getBoundingBox().intersects(chunkBox)) piece.postProcess(level, this, generator, pieceRandom, chunkBox, at, pivot);
                }
            }
        }
        return start;
    }

    /** The start of this structure whose bounds hold the position, or the invalid start. */
    public StructureStart getStructureAt(BlockPos pos, Structure structure) {
        for (StructureStart start : starts) {
            if (start.getStructure() == structure && start.getBoundingBox().isInside(pos)) return start;
        }
        return StructureStart.INVALID_START;
    }

    /** The start of this structure with a piece whose box holds the position, or the invalid start. */
    public StructureStart getStructureWithPieceAt(BlockPos pos, Structure structure) {
        for (StructureStart start : starts) {
            if (start.getStructure() != structure) continue;
            for (StructurePiece piece : start.getPieces()) if (piece.getBoundingBox().isInside(pos)) return start;
        }
        return StructureStart.INVALID_START;
    }
}
