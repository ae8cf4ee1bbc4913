// Stand-in for Minecraft: block states to and from NBT ({Name, Properties}).
package net.minecraft.nbt;

import java.util.Map;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() {
    }

    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        Map<Property<?>, Comparable<?>> values = state.getValues();
        if (!values.isEmpty()) {
            CompoundTag properties = new CompoundTag();
            values.forEach((property, value) -> properties.putString(property.getName(), name(property, value)));
            tag.put("Properties", properties);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    /** A state that does not parse (unknown block, property or value) reads as air. */
    public static BlockState readBlockState(HolderLookup<Block> blocks, CompoundTag tag) {
        StringBuilder text = new StringBuilder(tag.getString("Name")).append('[');
        CompoundTag properties = tag.getCompound("Properties");
        for (String key : properties.getAllKeys()) text.append(text.charAt(text.length() - 1) == '[' ? "" : ",").append(key).append('=').append(properties.getString(key));
        // One unknown property or value turns the whole state to air here, while the game skips
        // that property and keeps the block with its default value for it.
        try {
            return BlockStateParser.parseForBlock(blocks, text.append(']').toString(), false).blockState();
        } catch (IllegalArgumentException e) {
            return Blocks.AIR.defaultBlockState();
        }
    }
}
