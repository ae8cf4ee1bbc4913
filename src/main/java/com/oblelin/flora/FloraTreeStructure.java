/*
 * Structure type for the flora tree. The codec builds it from the shared structure settings alone,
 * placement is delegated to FloraTreeStart.find, and type() ties it to the registered FLORA_TREE
 * structure type.
 */
package com.oblelin.flora;

import com.oblelin.registry.ModStructures;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/** The structure that grows the spirit tree. All it decides is whether the tree
    generates there. */
public class FloraTreeStructure extends Structure {
  /**
   * The class has no fields beyond the standard settings, so simpleCodec is enough.
   */
  public static final MapCodec<FloraTreeStructure> CODEC = simpleCodec(FloraTreeStructure::new);

  public FloraTreeStructure(StructureSettings settings) {
    super(settings);
  }

  @Override
  public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
    return FloraTreeStart.find(context);
  }

  @Override
  public StructureType<?> type() {
    return ModStructures.FLORA_TREE.get();
  }
}
