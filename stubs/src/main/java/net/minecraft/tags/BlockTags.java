// Stand-in for Minecraft: the vanilla block tags the mod checks, with their vanilla members.
package net.minecraft.tags;

import java.util.Arrays;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Members are fixed when the class loads, while in Minecraft data packs fill tags.
 */
public final class BlockTags {
    private static final String[] WOODS = {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry"};
    public static final TagKey<Block> FIRE = tag("fire", "fire", "soul_fire");
    public static final TagKey<Block> ICE = tag("ice", "ice", "packed_ice", "blue_ice", "frosted_ice");
    public static final TagKey<Block> LEAVES = tag("leaves", wood("%s_leaves", "azalea_leaves", "flowering_azalea_leaves"));
    /**
     * Lacks the stripped stems and the hyphae that Minecraft's logs tag gets through its crimson
     * and warped stem tags.
     */
    public static final TagKey<Block> LOGS = tag("logs", wood("%s_log", "crimson_stem", "warped_stem"), wood("stripped_%s_log"), wood("%s_wood"), wood("stripped_%s_wood"));
    public static final TagKey<Block> PLANKS = tag("planks", wood("%s_planks", "bamboo_planks", "crimson_planks", "warped_planks"));

    private BlockTags() {
    }

    private static String[] wood(String pattern, String... extra) {
        String[] out = Arrays.copyOf(extra, extra.length + WOODS.length);
        for (int i = 0; i < WOODS.length; i++) out[extra.length + i] = pattern.formatted(WOODS[i]);
        return out;
    }

    private static TagKey<Block> tag(String name, String[]... members) {
        TagKey<Block> tag = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name));
        for (String[] group : members) Registry.builtInTag(tag, group);
        return tag;
    }

    private static TagKey<Block> tag(String name, String first, String... rest) {
        TagKey<Block> tag = Registry.builtInTag(TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name)), first);
        return Registry.builtInTag(tag, rest);
    }
}
