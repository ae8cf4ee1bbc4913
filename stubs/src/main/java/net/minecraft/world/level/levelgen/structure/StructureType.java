// Stand-in for Minecraft: a kind of structure, known by the codec that reads it from data.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.MapCodec;

public interface StructureType<S extends Structure> {
    MapCodec<S> codec();
}
