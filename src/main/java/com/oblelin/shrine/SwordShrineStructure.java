/*
 * Declares the shrine structure, which carries only the standard structure settings. It hands
 * placement to SwordShrineStart and reports its registered type.
 */
package com.oblelin.shrine;

import com.oblelin.registry.ModStructures;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/** The sword shrine structure; its placement is decided by {@link SwordShrineStart}. */
public class SwordShrineStructure extends Structure {

    /**
     * simpleCodec serialises only the StructureSettings, which matches the single-argument
     * constructor.
     */
    public static final MapCodec<SwordShrineStructure> CODEC = simpleCodec(SwordShrineStructure::new);

    public SwordShrineStructure(StructureSettings settings) {
        super(settings);
    }

    /**
     * An empty result means no shrine is placed in this chunk.
     */
    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        return SwordShrineStart.find(context);
    }

    @Override
    public StructureType<?> type() {
        return ModStructures.SHRINE.get();
    }
}
