// Stand-in for Minecraft: a world generation structure, read from data/<ns>/worldgen/structure/<path>.json.
package net.minecraft.world.level.levelgen.structure;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import com.google.gson.JsonObject;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

public abstract class Structure {
    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) { this.settings = settings; }

    /** Host-only: declares the data-driven structure registry, each entry read through its type's codec. */
    public static void bootstrapStandIn() {
        RegistryAccess.dataRegistry(Registries.STRUCTURE, (key, json) -> {
            ResourceLocation typeId = ResourceLocation.parse(json.get("type").getAsString());
            StructureType<?> type = BuiltInRegistries.STRUCTURE_TYPE.get(typeId);
            if (type == null) throw new IllegalStateException("Unknown structure type " + typeId + " in " + key);
            return type.codec().decode(json);
        });
    }

    protected static <S extends Structure> MapCodec<S> simpleCodec(Function<StructureSettings, S> factory) {
        return new MapCodec<>(json -> factory.apply(StructureSettings.read(json)));
    }

    public abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    public abstract StructureType<?> type();

    /** The shared settings of a structure as its data file names them. */
    public record StructureSettings(String biomes, String step, String terrainAdaptation) {
        /**
         * Minecraft decodes biomes as a holder set, plus spawn overrides, a generation step and a
         * terrain adjustment; this stub keeps three plain strings, no spawn overrides, null for a
         * missing key and the JSON text of any non-primitive value.
         */
        static StructureSettings read(JsonObject json) {
            return new StructureSettings(text(json, "biomes"), text(json, "step"), text(json, "terrain_adaptation"));
        }

        private static String text(JsonObject json, String key) {
            if (!json.has(key)) return null;
            return json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : json.get(key).toString();
        }
    }

    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
    }

    public record GenerationContext(ChunkGenerator chunkGenerator, RandomState randomState, RandomSource random,
                                    ChunkPos chunkPos, LevelHeightAccessor heightAccessor) {
    }
}
