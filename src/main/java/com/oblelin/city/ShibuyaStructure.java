/*
 * Registers the city as a world-generation structure whose placement is decided entirely by
 * CityStart, which also supplies the piece that builds it.
 */
package com.oblelin.city;

import com.oblelin.registry.ModStructures;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * The city as a world generation structure.
 */
public class ShibuyaStructure extends Structure {
    /**
     * Builds the structure from the shared structure settings alone, since it has no fields of its
     * own to encode.
     */
    public static final MapCodec<ShibuyaStructure> CODEC = simpleCodec(ShibuyaStructure::new);

    public ShibuyaStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        return CityStart.find(context);
    }

    @Override
    public StructureType<?> type() {
        return ModStructures.CITY.get();
    }
}
