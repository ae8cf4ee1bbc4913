// Stand-in for Minecraft: parses "ns:block[prop=value,...]" into a block state.
package net.minecraft.commands.arguments.blocks;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockStateParser {
    private BlockStateParser() {
    }

    /** Throws IllegalArgumentException for an unknown block, property or value, or a malformed string. */
    public static BlockResult parseForBlock(HolderLookup<Block> blocks, String text, boolean allowNbt) {
        // The allowNbt argument is ignored and a trailing NBT part is always rejected, and every
        // error is an IllegalArgumentException, where Minecraft's parser throws
        // CommandSyntaxException.
        String s = text.trim();
        int open = s.indexOf('[');
        String name = open < 0 ? s : s.substring(0, open);
        ResourceLocation id = ResourceLocation.tryParse(name);
        if (id == null) throw new IllegalArgumentException("Invalid block id: " + name);
        Block block = blocks.get(ResourceKey.create(Registries.BLOCK, id)).map(Holder::value)
            .orElseThrow(() -> new IllegalArgumentException("Unknown block type '" + id + "'"));
        BlockState state = block.defaultBlockState();
        if (open >= 0) {
            if (!s.endsWith("]")) throw new IllegalArgumentException("Expected end of properties: " + text);
            String body = s.substring(open + 1, s.length() - 1).trim();
            if (!body.isEmpty()) {
                for (String pair : body.split(",")) {
                    int eq = pair.indexOf('=');
                    if (eq < 0) throw new IllegalArgumentException("Expected value for property: " + pair);
                    // A property given twice just takes the later value here, whereas Minecraft's
                    // parser rejects it as set more than once.
                    state = with(state, pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
        return new BlockResult(state);
    }

    private static BlockState with(BlockState state, String key, String value) {
        Property<?> property = state.getBlock().getStateDefinition().getProperty(key);
        if (property == null) throw new IllegalArgumentException("Block " + state.getBlock() + " does not have property '" + key + "'");
        return set(state, property, value);
    }

    private static <T extends Comparable<T>> BlockState set(BlockState state, Property<T> property, String value) {
        T parsed = property.getValue(value).orElseThrow(() -> new IllegalArgumentException("Invalid value '" + value + "' for property " + property.getName()));
        return state.setValue(property, parsed);
    }

    /**
     * Carries only the state, unlike Minecraft's result, which also holds the parsed properties
     * and NBT.
     */
    public record BlockResult(BlockState blockState) {
    }
}
