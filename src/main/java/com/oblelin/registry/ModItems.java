/*
 * Registers every item of the mod and its two creative tabs under one namespace, using NeoForge
 * deferred registers. Each static field holds a deferred handle whose supplier builds the item
 * only when the registry event fires, so nothing here constructs an item at class load. Block
 * items call into ModBlocks inside their suppliers, and the prop items are built in a loop over
 * ModBlocks.PROPS. The tab lambdas call get() on these handles when a tab's contents are built,
 * which happens after registration.
 */
package com.oblelin.registry;

import com.oblelin.boss.Difficulty;
import com.oblelin.item.BerserkerArmorItem;
import com.oblelin.item.CrescentRoseItem;
import com.oblelin.item.ExcaliburItem;
import com.oblelin.item.GrimoireItem;
import com.oblelin.item.HimmelsRingItem;
import com.oblelin.item.KingOfHeroesItem;
import com.oblelin.item.LoreItem;
import com.oblelin.item.ModRarity;
import com.oblelin.item.PouchItem;
import com.oblelin.item.TitanSerumItem;
import com.oblelin.item.WheelItem;
import com.oblelin.spells.SpellScrolls;
import com.oblelin.titan.TitanKind;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Static fields initialise in textual order, so the prop loop runs after all single items are
 * registered and before the two tabs that read the PROPS list.
 */
public class ModItems {
    /**
     * The namespace string prefixes every id below, so "excalibur" becomes
     * hyper_n_hieis_shenanigans:excalibur, and it must match the namespace used for TABS.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("hyper_n_hieis_shenanigans");
    /**
     * Creative tabs have no specialised register, so the generic create takes the vanilla registry
     * key for tabs.
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "hyper_n_hieis_shenanigans");

    // ── Ten Shadows ───────────────────────────────────────────────────────

    public static final DeferredItem<Item> TEN_SHADOWS_SCROLL = ITEMS.register("ten_shadows_scroll",
            () -> new Item(new Item.Properties().stacksTo(16).rarity(Rarity.EPIC)));

    /**
     * A constructor reference serves as the supplier, so WheelItem must supply its own properties;
     * the main tab also uses this item as its icon.
     */
    public static final DeferredItem<Item> MAHORAGA_WHEEL = ITEMS.register("mahoraga_wheel",
            WheelItem::new);

    // ── Summon pouches, one per difficulty ───────────────────────────────

    public static final DeferredItem<Item> POUCH_GRADE_ONE = ITEMS.register("mahoraga_pouch_grade_one",
            () -> new PouchItem(Difficulty.GRADE_ONE,
                    new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON)));

    /**
     * The three pouches differ only in Difficulty and rarity, rising from UNCOMMON to RARE to
     * EPIC, and each stacks to 16.
     */
    public static final DeferredItem<Item> POUCH_SPECIAL_GRADE = ITEMS.register("mahoraga_pouch_special_grade",
            () -> new PouchItem(Difficulty.SPECIAL_GRADE,
                    new Item.Properties().stacksTo(16).rarity(Rarity.RARE)));

    public static final DeferredItem<Item> POUCH_DIVINE_GENERAL = ITEMS.register("mahoraga_pouch_divine_general",
            () -> new PouchItem(Difficulty.DIVINE_GENERAL,
                    new Item.Properties().stacksTo(16).rarity(Rarity.EPIC)));

    /**
     * The ring is declared after the pouches but is the first entry shown in the main tab, because
     * tab order comes only from the accept calls.
     */
    public static final DeferredItem<Item> HIMMELS_RING = ITEMS.register("himmels_ring",
            HimmelsRingItem::new);

    // ── Titan serums ──────────────────────────────────────────────────────

    public static final DeferredItem<Item> ATTACK_TITAN_SERUM = ITEMS.register("attack_titan_serum",
            () -> new TitanSerumItem(TitanKind.ATTACK, Rarity.RARE));

    /**
     * ModRarity.legendary() runs inside the supplier, so it is evaluated when the serum is
     * constructed, not when this class loads; the attack serum uses vanilla RARE instead.
     */
    public static final DeferredItem<Item> COLOSSAL_TITAN_SERUM = ITEMS.register("colossal_titan_serum",
            () -> new TitanSerumItem(TitanKind.COLOSSAL, ModRarity.legendary()));

    public static final DeferredItem<Item> ARMORED_TITAN_SERUM = ITEMS.register("armored_titan_serum",
            () -> new TitanSerumItem(TitanKind.ARMORED, ModRarity.legendary()));

    // ── Black Clover ────────────────────────────────────────────────────────

    public static final DeferredItem<GrimoireItem> ANTI_MAGIC_GRIMOIRE = ITEMS.register(
            "anti_magic_grimoire", GrimoireItem::new);

    /**
     * A plain Item with no behaviour of its own beyond a stack limit of 16 and RARE rarity.
     */
    public static final DeferredItem<Item> BLACK_CLOVER = ITEMS.register("black_clover",
            () -> new Item(new Item.Properties().stacksTo(16).rarity(Rarity.RARE)));

    // ── King Arthur ───────────────────────────────────────────────────────

    public static final DeferredItem<ExcaliburItem> EXCALIBUR = ITEMS.register("excalibur",
            ExcaliburItem::new);

    // ── RWBY ────────────────────────────────────────────────────────────────

    public static final DeferredItem<CrescentRoseItem> CRESCENT_ROSE = ITEMS.register(
            "crescent_rose", CrescentRoseItem::new);

    /**
     * No stacksTo is set, so the default stack size of 64 applies; in every LoreItem here the
     * string argument repeats the registry name.
     */
    public static final DeferredItem<Item> DUST_CRYSTAL = ITEMS.register("dust_crystal",
            () -> new LoreItem(
                    new Item.Properties().rarity(Rarity.RARE),
                    "dust_crystal"));

    // ── Crescent Rose components ──────────────────────────────────────────

    public static final DeferredItem<Item> CRESCENT_ROSE_BLUEPRINT = ITEMS.register(
            "crescent_rose_blueprint",
            () -> new LoreItem(
                    new Item.Properties().stacksTo(1).rarity(Rarity.EPIC),
                    "crescent_rose_blueprint"));

    /**
     * Blade, barrel, core and frame are all single-stack and fireResistant, so dropped copies
     * survive fire and lava; the blueprint above is not fire resistant.
     */
    public static final DeferredItem<Item> CRESCENT_ROSE_BLADE = ITEMS.register(
            "crescent_rose_blade",
            () -> new LoreItem(
                    new Item.Properties().stacksTo(1).rarity(Rarity.RARE).fireResistant(),
                    "crescent_rose_blade"));

    public static final DeferredItem<Item> CRESCENT_ROSE_BARREL = ITEMS.register(
            "crescent_rose_barrel",
            () -> new LoreItem(
                    new Item.Properties().stacksTo(1).rarity(Rarity.RARE).fireResistant(),
                    "crescent_rose_barrel"));

    public static final DeferredItem<Item> CRESCENT_ROSE_CORE = ITEMS.register(
            "crescent_rose_core",
            () -> new LoreItem(
                    new Item.Properties().stacksTo(1).rarity(Rarity.RARE).fireResistant(),
                    "crescent_rose_core"));

    public static final DeferredItem<Item> CRESCENT_ROSE_FRAME = ITEMS.register(
            "crescent_rose_frame",
            () -> new LoreItem(
                    new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant(),
                    "crescent_rose_frame"));

    // ── Gilgamesh ─────────────────────────────────────────────────────────

    public static final DeferredItem<KingOfHeroesItem> KING_OF_HEROES_HELMET = ITEMS.register(
            "king_of_heroes_helmet", () -> new KingOfHeroesItem(ArmorItem.Type.HELMET));
    /**
     * The Gilgamesh fields are typed as KingOfHeroesItem, so callers get the subtype without a
     * cast, unlike the Berserker pieces, which are typed as Item.
     */
    public static final DeferredItem<KingOfHeroesItem> KING_OF_HEROES_CHESTPLATE = ITEMS.register(
            "king_of_heroes_chestplate", () -> new KingOfHeroesItem(ArmorItem.Type.CHESTPLATE));
    public static final DeferredItem<KingOfHeroesItem> KING_OF_HEROES_LEGGINGS = ITEMS.register(
            "king_of_heroes_leggings", () -> new KingOfHeroesItem(ArmorItem.Type.LEGGINGS));
    public static final DeferredItem<KingOfHeroesItem> KING_OF_HEROES_BOOTS = ITEMS.register(
            "king_of_heroes_boots", () -> new KingOfHeroesItem(ArmorItem.Type.BOOTS));

    // ── Berserker ─────────────────────────────────────────────────────────

    public static final DeferredItem<Item> BERSERKER_HELMET = ITEMS.register("berserker_helmet",
            () -> new BerserkerArmorItem(ArmorItem.Type.HELMET));
    /**
     * Each armour piece is the same class with a different slot; the slot passed in picks which
     * equipment slot the item occupies.
     */
    public static final DeferredItem<Item> BERSERKER_CHESTPLATE = ITEMS.register("berserker_chestplate",
            () -> new BerserkerArmorItem(ArmorItem.Type.CHESTPLATE));
    public static final DeferredItem<Item> BERSERKER_LEGGINGS = ITEMS.register("berserker_leggings",
            () -> new BerserkerArmorItem(ArmorItem.Type.LEGGINGS));
    public static final DeferredItem<Item> BERSERKER_BOOTS = ITEMS.register("berserker_boots",
            () -> new BerserkerArmorItem(ArmorItem.Type.BOOTS));

    /**
     * Stacks to 16 and is fire resistant, the same settings as the king's seal.
     */
    public static final DeferredItem<Item> BEHELIT = ITEMS.register("behelit",
            () -> new LoreItem(
                    new Item.Properties().stacksTo(16).rarity(Rarity.EPIC).fireResistant(),
                    "behelit"));

    // ── Crafting materials ────────────────────────────────────────────────

    public static final DeferredItem<Item> URUK_GOLD_BLEND = ITEMS.register("uruk_gold_blend",
            () -> new LoreItem(new Item.Properties(), "uruk_gold_blend"));

    /**
     * The ingot adds UNCOMMON rarity and fire resistance; the blend above uses bare properties, so
     * it is common, stacks to 64 and burns.
     */
    public static final DeferredItem<Item> URUK_GOLD_INGOT = ITEMS.register("uruk_gold_ingot",
            () -> new LoreItem(
                    new Item.Properties().rarity(Rarity.UNCOMMON).fireResistant(),
                    "uruk_gold_ingot"));

    /**
     * Only rarity differs from the defaults; not fire resistant.
     */
    public static final DeferredItem<Item> ROYAL_LAPIS = ITEMS.register("royal_lapis",
            () -> new LoreItem(new Item.Properties().rarity(Rarity.UNCOMMON), "royal_lapis"));

    /**
     * Same settings as the ingot: UNCOMMON and fire resistant with the default stack size.
     */
    public static final DeferredItem<Item> HEAVENS_CHAIN = ITEMS.register("heavens_chain",
            () -> new LoreItem(
                    new Item.Properties().rarity(Rarity.UNCOMMON).fireResistant(),
                    "heavens_chain"));

    /**
     * The only crafting material limited to 16 per stack and marked EPIC.
     */
    public static final DeferredItem<Item> KINGS_SEAL = ITEMS.register("kings_seal",
            () -> new LoreItem(
                    new Item.Properties().stacksTo(16).rarity(Rarity.EPIC).fireResistant(),
                    "kings_seal"));

    // ── Block items ───────────────────────────────────────────────────────

    public static final DeferredItem<BlockItem> SWORD_STONE = ITEMS.register("sword_stone",
            () -> new BlockItem(ModBlocks.SWORD_STONE.get(),
                    new Item.Properties().rarity(Rarity.EPIC)));

    /**
     * ModBlocks.ALTAR.get() is called inside the supplier, because a deferred block can only be
     * resolved after block registration, which NeoForge runs before item registration.
     */
    public static final DeferredItem<BlockItem> SHIBUYA_ALTAR = ITEMS.register("shibuya_altar",
            () -> new BlockItem(ModBlocks.ALTAR.get(),
                    new Item.Properties().rarity(Rarity.EPIC)));

    /** One block item per Shibuya prop block, registered as "shibuya_<name>". */
    public static final List<DeferredItem<BlockItem>> PROPS = new ArrayList<>();
    static {
        // Reading ModBlocks.PROPS forces ModBlocks to load first. Its key order becomes both the
        // registration order and the order in the Shibuya tab, and a key such as "dog_statue"
        // yields the item id "shibuya_dog_statue".
        for (String name : ModBlocks.PROPS.keySet()) {
            // The enhanced-for variable is effectively final, so each supplier captures its own
            // name and resolves that prop's block only when the item is built.
            PROPS.add(ITEMS.register("shibuya_" + name,
                    () -> new BlockItem(ModBlocks.prop(name), new Item.Properties())));
        }
    }

    /** Two tabs: the main tab for items and spell scrolls, the Shibuya tab for the props. */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB =
            TABS.register("main", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.hyper_n_hieis_shenanigans"))
                    .icon(() -> new ItemStack(MAHORAGA_WHEEL.get()))
                    .displayItems((parameters, output) -> {
                        // Accept order is display order. Vanilla's tab builder rejects the same
                        // stack added twice, so each item must appear exactly once in this list.
                        output.accept(HIMMELS_RING.get());
                        output.accept(ATTACK_TITAN_SERUM.get());
                        output.accept(COLOSSAL_TITAN_SERUM.get());
                        output.accept(ARMORED_TITAN_SERUM.get());
                        output.accept(BLACK_CLOVER.get());
                        output.accept(EXCALIBUR.get());
                        output.accept(SWORD_STONE.get());
                        output.accept(CRESCENT_ROSE.get());
                        output.accept(DUST_CRYSTAL.get());
                        // Crescent Rose components
                        output.accept(CRESCENT_ROSE_BLUEPRINT.get());
                        // The components follow the blueprint in the order blade, barrel, core,
                        // frame, keeping the recipe parts together after the finished scythe.
                        output.accept(CRESCENT_ROSE_BLADE.get());
                        output.accept(CRESCENT_ROSE_BARREL.get());
                        output.accept(CRESCENT_ROSE_CORE.get());
                        output.accept(CRESCENT_ROSE_FRAME.get());
                        // The grimoire sits after the scythe parts, not beside the black clover,
                        // because its position comes from this call alone.
                        output.accept(ANTI_MAGIC_GRIMOIRE.get());
                        output.accept(BERSERKER_HELMET.get());
                        output.accept(BERSERKER_CHESTPLATE.get());
                        output.accept(BERSERKER_LEGGINGS.get());
                        output.accept(BERSERKER_BOOTS.get());
                        output.accept(BEHELIT.get());
                        output.accept(TEN_SHADOWS_SCROLL.get());
                        output.accept(MAHORAGA_WHEEL.get());
                        // The four Gilgamesh pieces are listed head to feet, matching the order of
                        // the Berserker set above.
                        output.accept(KING_OF_HEROES_HELMET.get());
                        output.accept(KING_OF_HEROES_CHESTPLATE.get());
                        output.accept(KING_OF_HEROES_LEGGINGS.get());
                        output.accept(KING_OF_HEROES_BOOTS.get());
                        output.accept(KINGS_SEAL.get());
                        // Crafting materials
                        output.accept(URUK_GOLD_BLEND.get());
                        // The blend comes before the ingot, so the raw material precedes its
                        // product.
                        output.accept(URUK_GOLD_INGOT.get());
                        output.accept(ROYAL_LAPIS.get());
                        output.accept(HEAVENS_CHAIN.get());
                        // Pouches
                        output.accept(POUCH_GRADE_ONE.get());
                        output.accept(POUCH_SPECIAL_GRADE.get());
                        // After the altar, SpellScrolls.fill receives every entry in
                        // AnimeSpells.SPELLS, each resolved and cast to AbstractSpell, so a newly
                        // registered spell gets its scroll here with no edit to this list.
                        output.accept(POUCH_DIVINE_GENERAL.get());
                        output.accept(SHIBUYA_ALTAR.get());
                        // Scrolls for every spell this mod registers.
                        SpellScrolls.fill(output,
                                AnimeSpells.SPELLS.getEntries().stream()
                                        .map(spell -> (AbstractSpell) spell.get()).toList());
                    })
                    .build());

    /**
     * The icon passes the prop block as an ItemLike, which resolves to its block item, so a prop
     * keyed "dog_statue" must exist. Contents are the PROPS list in registration order.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> CITY_TAB =
            TABS.register("shibuya", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.hyper_n_hieis_shenanigans.shibuya"))
                    .icon(() -> new ItemStack(ModBlocks.prop("dog_statue")))
                    .displayItems((parameters, output) ->
                            PROPS.forEach(prop -> output.accept(prop.get())))
                    .build());
}
