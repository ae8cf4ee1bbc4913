// Stand-in for Minecraft: the vanilla blocks the mod names, registered under their vanilla ids.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air().replaceable().noCollission()));
    public static final LiquidBlock WATER = register("water", new LiquidBlock(Properties.of().mapColor(MapColor.WATER).replaceable().noCollission().strength(100f)));
    public static final LiquidBlock LAVA = register("lava", new LiquidBlock(Properties.of().mapColor(MapColor.FIRE).replaceable().noCollission().strength(100f)));
    public static final Block STONE = register("stone", new Block(rock(MapColor.STONE, 1.5f)));
    /**
     * Cobblestone and mossy cobblestone get hardness 1.5 from the shared preset here, while
     * vanilla gives them 2.
     */
    public static final Block COBBLESTONE = register("cobblestone", new Block(rock(MapColor.STONE, 1.5f)));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(rock(MapColor.STONE, 1.5f)));
    public static final Block CRACKED_STONE_BRICKS = register("cracked_stone_bricks", new Block(rock(MapColor.STONE, 1.5f)));
    public static final Block MOSSY_STONE_BRICKS = register("mossy_stone_bricks", new Block(rock(MapColor.STONE, 1.5f)));
    public static final Block CHISELED_STONE_BRICKS = register("chiseled_stone_bricks", new Block(rock(MapColor.STONE, 1.5f)));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", new Block(rock(MapColor.STONE, 1.5f)));
    public static final Block ANDESITE = register("andesite", new Block(rock(MapColor.STONE, 1.5f)));
    public static final Block POLISHED_ANDESITE = register("polished_andesite", new Block(rock(MapColor.STONE, 1.5f)));
    public static final Block POLISHED_DIORITE = register("polished_diorite", new Block(rock(MapColor.STONE, 1.5f)));
    public static final Block SMOOTH_STONE = register("smooth_stone", new Block(rock(MapColor.STONE, 1.5f)));
    /**
     * Vanilla sandstone has hardness 0.8 and a sand map colour, not the stone preset used here.
     */
    public static final Block SANDSTONE = register("sandstone", new Block(rock(MapColor.STONE, 1.5f)));
    public static final Block BRICKS = register("bricks", new Block(rock(MapColor.STONE, 1.5f)));
    public static final Block MUD_BRICKS = register("mud_bricks", new Block(rock(MapColor.STONE, 1.5f)));
    public static final Block TUFF = register("tuff", new Block(rock(MapColor.STONE, 1.5f)));
    /**
     * A plain block in this stub, so it has no slab type or waterlogged state, unlike the vanilla
     * slab.
     */
    public static final Block MOSSY_STONE_BRICK_SLAB = register("mossy_stone_brick_slab", new Block(rock(MapColor.STONE, 1.5f)));
    /**
     * Also a plain block, without the side and post states of the vanilla wall.
     */
    public static final Block MOSSY_COBBLESTONE_WALL = register("mossy_cobblestone_wall", new Block(rock(MapColor.STONE, 1.5f)));
    public static final Block DEEPSLATE = register("deepslate", new Block(rock(MapColor.DEEPSLATE, 3f)));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", new Block(rock(MapColor.DEEPSLATE, 3f)));
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", new Block(rock(MapColor.DEEPSLATE, 3f)));
    public static final Block DEEPSLATE_TILES = register("deepslate_tiles", new Block(rock(MapColor.DEEPSLATE, 3f)));
    public static final Block SMOOTH_BASALT = register("smooth_basalt", new Block(rock(MapColor.DEEPSLATE, 3f)));
    public static final Block NETHERRACK = register("netherrack", new Block(Properties.of().mapColor(MapColor.COLOR_RED).strength(0.4f).sound(SoundType.STONE)));
    public static final Block COAL_BLOCK = register("coal_block", new Block(Properties.of().mapColor(MapColor.COLOR_BLACK).strength(5f).sound(SoundType.STONE)));
    public static final Block PACKED_ICE = register("packed_ice", new Block(Properties.of().mapColor(MapColor.ICE).strength(0.5f).sound(SoundType.GLASS)));
    /**
     * Every concrete here shares one map colour, while each vanilla concrete has its dye's colour.
     */
    public static final Block WHITE_CONCRETE = register("white_concrete", new Block(rock(MapColor.QUARTZ, 1.8f)));
    public static final Block GRAY_CONCRETE = register("gray_concrete", new Block(rock(MapColor.QUARTZ, 1.8f)));
    public static final Block LIGHT_GRAY_CONCRETE = register("light_gray_concrete", new Block(rock(MapColor.QUARTZ, 1.8f)));
    public static final Block BLACK_CONCRETE = register("black_concrete", new Block(rock(MapColor.QUARTZ, 1.8f)));
    public static final Block RED_CONCRETE = register("red_concrete", new Block(rock(MapColor.QUARTZ, 1.8f)));
    public static final Block YELLOW_CONCRETE = register("yellow_concrete", new Block(rock(MapColor.QUARTZ, 1.8f)));
    public static final Block CYAN_CONCRETE = register("cyan_concrete", new Block(rock(MapColor.QUARTZ, 1.8f)));
    /**
     * Every terracotta here has an orange map colour and blast resistance 6, while vanilla gives
     * each its own colour and resistance 4.2.
     */
    public static final Block ORANGE_TERRACOTTA = register("orange_terracotta", new Block(rock(MapColor.COLOR_ORANGE, 1.25f)));
    public static final Block GREEN_TERRACOTTA = register("green_terracotta", new Block(rock(MapColor.COLOR_ORANGE, 1.25f)));
    public static final Block CYAN_TERRACOTTA = register("cyan_terracotta", new Block(rock(MapColor.COLOR_ORANGE, 1.25f)));
    public static final Block RED_TERRACOTTA = register("red_terracotta", new Block(rock(MapColor.COLOR_ORANGE, 1.25f)));
    public static final Block YELLOW_TERRACOTTA = register("yellow_terracotta", new Block(rock(MapColor.COLOR_ORANGE, 1.25f)));
    public static final Block MAGENTA_TERRACOTTA = register("magenta_terracotta", new Block(rock(MapColor.COLOR_ORANGE, 1.25f)));
    public static final Block BLUE_TERRACOTTA = register("blue_terracotta", new Block(rock(MapColor.COLOR_ORANGE, 1.25f)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.5f).sound(SoundType.GRAVEL)));
    /**
     * Grass, podzol and mycelium are plain blocks here, without vanilla's snowy state.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().mapColor(MapColor.GRASS).strength(0.6f).sound(SoundType.GRASS)));
    public static final Block PODZOL = register("podzol", new Block(Properties.of().mapColor(MapColor.PODZOL).strength(0.5f).sound(SoundType.GRAVEL)));
    public static final Block MYCELIUM = register("mycelium", new Block(Properties.of().mapColor(MapColor.COLOR_GRAY).strength(0.6f).sound(SoundType.GRASS)));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.5f).sound(SoundType.GRAVEL)));
    public static final Block ROOTED_DIRT = register("rooted_dirt", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.5f).sound(SoundType.GRAVEL)));
    public static final Block MUD = register("mud", new Block(Properties.of().mapColor(MapColor.COLOR_GRAY).strength(0.5f).sound(SoundType.GRAVEL)));
    public static final Block GRAVEL = register("gravel", new Block(Properties.of().mapColor(MapColor.STONE).strength(0.6f).sound(SoundType.GRAVEL)));
    public static final Block MOSS_BLOCK = register("moss_block", new Block(Properties.of().mapColor(MapColor.PLANT).strength(0.1f).sound(SoundType.GRASS)));
    public static final Block LIGHT_BLUE_STAINED_GLASS = register("light_blue_stained_glass", new Block(glass()));
    public static final Block BLACK_STAINED_GLASS = register("black_stained_glass", new Block(glass()));
    public static final Block GRAY_STAINED_GLASS = register("gray_stained_glass", new Block(glass()));
    public static final Block LIGHT_GRAY_STAINED_GLASS = register("light_gray_stained_glass", new Block(glass()));
    public static final IronBarsBlock GLASS_PANE = register("glass_pane", new IronBarsBlock(glass()));
    public static final IronBarsBlock GRAY_STAINED_GLASS_PANE = register("gray_stained_glass_pane", new IronBarsBlock(glass()));
    public static final IronBarsBlock WHITE_STAINED_GLASS_PANE = register("white_stained_glass_pane", new IronBarsBlock(glass()));
    public static final IronBarsBlock LIGHT_GRAY_STAINED_GLASS_PANE = register("light_gray_stained_glass_pane", new IronBarsBlock(glass()));
    public static final IronBarsBlock LIGHT_BLUE_STAINED_GLASS_PANE = register("light_blue_stained_glass_pane", new IronBarsBlock(glass()));
    public static final IronBarsBlock BLACK_STAINED_GLASS_PANE = register("black_stained_glass_pane", new IronBarsBlock(glass()));
    public static final BushBlock POPPY = register("poppy", new BushBlock(plant().noCollission()));
    public static final BushBlock OXEYE_DAISY = register("oxeye_daisy", new BushBlock(plant().noCollission()));
    public static final BushBlock DANDELION = register("dandelion", new BushBlock(plant().noCollission()));
    public static final BushBlock CORNFLOWER = register("cornflower", new BushBlock(plant().noCollission()));
    public static final BushBlock AZURE_BLUET = register("azure_bluet", new BushBlock(plant().noCollission()));
    public static final BushBlock FERN = register("fern", new BushBlock(plant().noCollission().replaceable()));
    /**
     * A plain block, so it lacks the vanilla vine's per-side states.
     */
    public static final Block VINE = register("vine", new Block(plant().noCollission().replaceable()));
    public static final Block MOSS_CARPET = register("moss_carpet", new Block(plant()));
    /**
     * Bamboo and cocoa are plain blocks here, without the age and other states they have in
     * vanilla.
     */
    public static final Block BAMBOO = register("bamboo", new Block(plant().strength(1f).noOcclusion()));
    public static final Block COCOA = register("cocoa", new Block(plant().strength(0.2f).noOcclusion()));
    /**
     * The mushroom blocks lack the six side flags of the vanilla huge mushroom block.
     */
    public static final Block BROWN_MUSHROOM_BLOCK = register("brown_mushroom_block", new Block(wood(0.2f)));
    public static final Block RED_MUSHROOM_BLOCK = register("red_mushroom_block", new Block(wood(0.2f)));
    public static final Block MUSHROOM_STEM = register("mushroom_stem", new Block(wood(0.2f)));
    /**
     * No axis state here, so unlike the vanilla log it cannot lie on its side.
     */
    public static final Block DARK_OAK_LOG = register("dark_oak_log", new Block(wood(2f)));
    /**
     * A plain block, without the distance and persistent states of vanilla leaves.
     */
    public static final Block DARK_OAK_LEAVES = register("dark_oak_leaves", new Block(plant().strength(0.2f).noOcclusion()));
    public static final Block BOOKSHELF = register("bookshelf", new Block(wood(1.5f)));
    /**
     * The chiseled bookshelf, loom and composter are plain blocks here, without vanilla's facing,
     * slot or fill-level states.
     */
    public static final Block CHISELED_BOOKSHELF = register("chiseled_bookshelf", new Block(wood(1.5f)));
    public static final Block LOOM = register("loom", new Block(wood(2.5f)));
    public static final Block COMPOSTER = register("composter", new Block(wood(0.6f).noOcclusion()));
    public static final LadderBlock LADDER = register("ladder", new LadderBlock(wood(0.4f).noOcclusion()));
    public static final ChestBlock CHEST = register("chest", new ChestBlock(wood(2.5f)));
    public static final CampfireBlock CAMPFIRE = register("campfire", new CampfireBlock(wood(2f).noOcclusion()));
    public static final CandleBlock RED_CANDLE = register("red_candle", new CandleBlock(Properties.of().strength(0.1f).noOcclusion()));
    public static final CandleBlock BLACK_CANDLE = register("black_candle", new CandleBlock(Properties.of().strength(0.1f).noOcclusion()));
    public static final BaseFireBlock FIRE = register("fire", new BaseFireBlock(Properties.of().mapColor(MapColor.FIRE).replaceable().noCollission()));
    public static final LightBlock LIGHT = register("light", new LightBlock(Properties.of().replaceable().noCollission().strength(-1f, 3600000f)));

    private Blocks() {}

    private static <B extends Block> B register(String id, B block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }

    private static Properties rock(MapColor color, float hardness) { return Properties.of().mapColor(color).strength(hardness, 6f); }

    private static Properties glass() { return Properties.of().strength(0.3f).noOcclusion().sound(SoundType.GLASS); }

    private static Properties plant() { return Properties.of().mapColor(MapColor.PLANT).sound(SoundType.GRASS).ignitedByLava(); }

    private static Properties wood(float hardness) { return Properties.of().mapColor(MapColor.WOOD).strength(hardness).sound(SoundType.WOOD).ignitedByLava(); }
}
