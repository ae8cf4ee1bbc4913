/*
 * Registers the workshop ruin as a structure whose codec reads only the standard structure
 * settings, and hands the choice of where to build to WorkshopStart.
 */
package com.oblelin.workshop;

import com.oblelin.registry.ModStructures;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/** The workshop ruin structure; where it goes is decided by {@link WorkshopStart}. */
public class WorkshopStructure extends Structure {
    /**
     * The codec rebuilds the structure through the one-argument settings constructor.
     */
    public static final MapCodec<WorkshopStructure> CODEC = simpleCodec(WorkshopStructure::new);

    public WorkshopStructure(StructureSettings settings) { super(settings); }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        return WorkshopStart.find(context);
    }

    @Override
    public StructureType<?> type() { return ModStructures.WORKSHOP.get(); }
}
