/*
 * Exercises the Berserker armour set, the titan serum recipes and slot rule, and the loot and
 * mob-drop additions on a running host, checking each result hit by hit or item by item.
 * berserker() builds a player in the full set, and hit() deals generic damage and then waits, so
 * rage, debt, fury, bleed and madness can be traced through each step. edit() rewrites one value
 * in a config file on disk, has the loader read it again and returns the old text. Every test that
 * calls edit() hands that text to restore() in a finally block, so a failed assertion does not
 * leave the changed value for later tests. craft() lays items on a 3 by 3 grid and asks the
 * server's recipe manager for a match.
 */
package com.oblelin.item;

import static org.junit.jupiter.api.Assertions.*;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;
import com.oblelin.BerserkerConfig;
import com.oblelin.ColossalTitanConfig;
import com.oblelin.CrescentRoseConfig;
import com.oblelin.GrimoireConfig;
import com.oblelin.Host;
import com.oblelin.KingConfig;
import com.oblelin.armor.BerserkerKey;
import com.oblelin.armor.BerserkerLogic;
import com.oblelin.entity.FiendEntity;
import com.oblelin.registry.ModEntities;
import com.oblelin.registry.ModItems;
import io.redspace.ironsspellbooks.api.events.SpellHealEvent;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.ModLoaderStandIn;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.CuriosStandIn;
import top.theillusivec4.curios.api.SlotContext;

class ItemMoreTest {
    /**
     * Sets the base max health and the current health to the same value before dressing the
     * player, then ticks once so all four pieces are seen before the caller's first hit.
     */
    static ServerPlayer berserker(String name, int x, float health) {
        ServerPlayer p = Host.player(name, x, 0);
        p.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
        p.setHealth(health);
        p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.BERSERKER_HELMET.get()));
        p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.BERSERKER_CHESTPLATE.get()));
        p.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.BERSERKER_LEGGINGS.get()));
        p.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.BERSERKER_BOOTS.get()));
        Host.tick(1);
        return p;
    }

    static void hit(ServerPlayer p, float amount) {
        p.hurt(p.damageSources().generic(), amount);
        // Waits 11 ticks so the next call comes after the 10 ticks in which vanilla's hurt
        // cooldown would cut a further hit down, which keeps each call's amount whole.
        Host.tick(11);
    }

    /** Sets one value in a config file as a player edits it and has the loader read it again; gives back the former text. */
    static String edit(ModConfigSpec spec, String section, String name, Object value) throws Exception {
        // The whole file is parsed as TOML, the value at the path [section, name] is set, and the
        // config is written back over the file before the reload. The untouched text is returned
        // so restore() can write it back exactly.
        Path file = file(spec);
        String before = Files.readString(file);
        CommentedConfig toml = new TomlParser().parse(new StringReader(before));
        toml.set(List.of(section, name), value);
        try (var out = Files.newBufferedWriter(file)) {
            new TomlWriter().write(toml, out);
        }
        reload(spec);
        return before;
    }

    /**
     * Writes the saved text back and reloads. With the text from the first edit() on a spec, this
     * also undoes any later edits to the same file.
     */
    static void restore(ModConfigSpec spec, String text) throws Exception {
        Files.writeString(file(spec), text);
        reload(spec);
    }

    static ModConfig config(ModConfigSpec spec) {
        Host.server();
        // Searches the configs of every loaded mod for the one whose spec is this exact object,
        // compared with ==. orElseThrow fails the test when none matches.
        return ModLoaderStandIn.mods().stream().flatMap(m -> m.getConfigs().stream()).filter(c -> c.getSpec() == spec).findFirst().orElseThrow();
    }

    static Path file(ModConfigSpec spec) {
        // The path is the config's own file name under the loader's config folder.
        return FMLPaths.CONFIGDIR.get().resolve(config(spec).getFileName());
    }

    static void reload(ModConfigSpec spec) {
        // Reloads through the same ModConfig found above, so the spec reads the file just written.
        ModLoaderStandIn.reloadConfig(config(spec));
    }

    @Test
    void berserkerRageFuryBleedAndSplint() {
        ServerPlayer p = berserker("BerserkA", 12000, 100);
        assertEquals(1.16, p.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-6);
        // Hits raise rage by 4 a point and set a fifth of each aside as debt; 100 rage starts the fury.
        hit(p, 10);
        // Trace: 10 then 15 give 40 + 60 = 100 rage, which reaches the fury. 2 + 3 = 5 of the 25
        // go to debt, so 20 is taken and health is 80.
        hit(p, 15);
        assertEquals(80, p.getHealth(), 1e-4);
        assertTrue(BerserkerLogic.active(p));
        assertEquals(1.16 + 0.43, p.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-6);
        // In the fury three fifths of a hit go to the debt.
        hit(p, 10);
        // Of the 10, 6 go to debt and 4 are taken, so health is 80 - 4 = 76 and debt is 5 + 6 =
        // 11.
        assertEquals(76, p.getHealth(), 1e-4);
        // A piece off ends the fury and the debt of 11 bleeds out over 15 seconds.
        p.setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
        // One tick lets the missing boots register, which ends the fury and its 0.43 attack bonus.
        Host.tick(1);
        assertFalse(BerserkerLogic.active(p));
        assertTrue(BerserkerLogic.bleeding(p));
        assertEquals(1.16, p.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-6);
        // 1 + 299 ticks make the 300 ticks of 15 seconds. When the bleed is over, the whole debt
        // of 11 has brought health from 76 to 65.
        Host.tick(299);
        assertFalse(BerserkerLogic.bleeding(p));
        assertEquals(65, p.getHealth(), 1e-3);
        // The Iron Splint leaves one point of a lethal blow, starts the fury and shields the wearer.
        p.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.BERSERKER_BOOTS.get()));
        // The boots go back on and get a tick before the 1000-damage blow, which is far past the
        // 65 health left.
        Host.tick(1);
        p.hurt(p.damageSources().generic(), 1000);
        assertEquals(1, p.getHealth(), 1e-4);
        assertTrue(BerserkerLogic.active(p));
        assertTrue(p.hasEffect(MobEffects.DAMAGE_RESISTANCE));
        Host.logout(p);
    }

    @Test
    void berserkerBleedBlocksHealingAndAnotherHealerCalms() throws Exception {
        // The heal block is switched on through the config file first, and the finally block puts
        // the old file back.
        String before = edit(BerserkerConfig.SPEC, BerserkerKey.BLOCK_HEAL.section, BerserkerKey.BLOCK_HEAL.name, true);
        ServerPlayer p = berserker("BerserkC", 12200, 100);
        ServerPlayer friend = Host.player("BerserkF", 12203, 0);
        try {
            hit(p, 25);
            // hit() already waited 11 ticks, so 29 more make 40 ticks of fury since rage reached
            // 25 × 4 = 100.
            Host.tick(29);
            // Forty ticks of fury make one point of madness; another player's healing spell takes two a health.
            assertEquals(1.0f, BerserkerLogic.madness(p), 1e-3);
            NeoForge.EVENT_BUS.post(new SpellHealEvent(p, p, 0.25f));
            assertEquals(1.0f, BerserkerLogic.madness(p), 1e-3);
            // A 0.25 heal from the friend costs 0.25 × 2 = 0.5 madness and leaves 0.5. The same
            // heal cast by the wearer on itself, just above, costs nothing.
            NeoForge.EVENT_BUS.post(new SpellHealEvent(friend, p, 0.25f));
            assertEquals(0.5f, BerserkerLogic.madness(p), 1e-3);
            // Taking the helmet off ends the fury and calls the debt in as a bleed. While the
            // config blocks healing, heal(5) changes nothing.
            p.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
            Host.tick(1);
            assertTrue(BerserkerLogic.bleeding(p));
            float health = p.getHealth();
            p.heal(5);
            assertEquals(health, p.getHealth());
        } finally {
            restore(BerserkerConfig.SPEC, before);
        }
        // Once the former file is loaded again, the same heal of 5 lands in full, so the block
        // follows the config value in force when the heal happens.
        float health = p.getHealth();
        p.heal(5);
        assertEquals(health + 5, p.getHealth(), 1e-4);
        Host.logout(p);
        Host.logout(friend);
    }

    @Test
    void berserkerBootsHalveFalls() {
        ServerPlayer p = Host.player("BerserkB", 12400, 0);
        p.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.BERSERKER_BOOTS.get()));
        Host.tick(1);
        // A plain player wearing only the boots is expected to end the 20-block fall with 11 of 20
        // health.
        p.causeFallDamage(20, 1, p.damageSources().fall());
        assertEquals(20 - 9, p.getHealth(), 1e-4);
        Host.logout(p);
    }

    @Test
    void berserkerStateOutlivesARelogButNotDeath() {
        ServerPlayer p = berserker("BerserkS", 12600, 100);
        // One hit of 10 leaves 40 rage and 2 debt, which are saved with the player at logout.
        hit(p, 10);
        Host.logout(p);
        // Back in, the saved rage is there, and the saved debt is called in as a bleed.
        p = berserker("BerserkS", 12600, 100);
        // By the time of the check, the rage has gone from 40 down to about 39.6.
        assertTrue(BerserkerLogic.describe(p).startsWith("rage 39.6"), BerserkerLogic.describe(p));
        assertTrue(BerserkerLogic.bleeding(p));
        // Damage from falling out of the world kills the player, and death wipes the state, so
        // describe() reports none.
        p.hurt(p.damageSources().fellOutOfWorld(), 1000);
        assertEquals("no state", BerserkerLogic.describe(p));
        Host.logout(p);
        // Logging in again after the death starts from rage 0 and debt 0.
        p = berserker("BerserkS", 12600, 100);
        assertTrue(BerserkerLogic.describe(p).startsWith("rage 0.0 debt 0.00"), BerserkerLogic.describe(p));
        Host.logout(p);
    }

    static ItemStack craft(Item middle, Item... round) {
        List<ItemStack> grid = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        // Round items fill slots 0 to 8 in order and skip the centre slot 4, which then takes
        // middle. Eight round items fill the grid, and with fewer the last slots stay empty. A
        // ninth would reach slot 9 and make List.set throw.
        for (int i = 0, slot = 0; i < round.length; i++, slot++) {
            if (slot == 4) slot++;
            grid.set(slot, new ItemStack(round[i]));
        }
        grid.set(4, new ItemStack(middle));
        CraftingInput input = CraftingInput.of(3, 3, grid);
        // The first recipe that matches is assembled with the level's registry access. When no
        // recipe matches, the result is ItemStack.EMPTY.
        return Host.server().getRecipeManager().getRecipeFor(input, Host.level())
                .map(r -> r.assemble(input, Host.level().registryAccess())).orElse(ItemStack.EMPTY);
    }

    @Test
    void serumRecipeGivesColossalOrArmoredAndOneSyringeIsWorn() {
        Host.server();
        Item echo = Items.ECHO_SHARD, tear = Items.GHAST_TEAR, blaze = Items.BLAZE_POWDER;
        Item netherite = Items.NETHERITE_INGOT, breath = Items.DRAGON_BREATH;
        Item attack = ModItems.ATTACK_TITAN_SERUM.get(), colossal = ModItems.COLOSSAL_TITAN_SERUM.get();
        // An Attack serum in the centre with four echo shards, two ghast tears and two blaze
        // powder makes the Colossal serum. A Colossal serum with four netherite ingots and four
        // dragon's breath makes the Armored one.
        assertSame(colossal, craft(attack, echo, echo, echo, echo, tear, tear, blaze, blaze).getItem());
        assertSame(ModItems.ARMORED_TITAN_SERUM.get(),
                craft(colossal, netherite, netherite, netherite, netherite, breath, breath, breath, breath).getItem());
        // The first line must sit in the middle, and nothing else may be in the grid.
        assertTrue(craft(echo, attack, echo, echo, echo, tear, tear, blaze, blaze).isEmpty());
        // Swapping one blaze powder for a third ghast tear is enough to match no recipe.
        assertTrue(craft(attack, echo, echo, echo, echo, tear, tear, blaze, tear).isEmpty());
        ServerPlayer p = Host.player("Syringe", 12800, 0);
        ItemStack worn = new ItemStack(attack);
        // With an Attack serum already worn, a Colossal serum is refused at slot index 1 and
        // accepted at index 0, so no more than one serum is worn.
        assertTrue(CuriosStandIn.equip(p, worn));
        TitanSerumItem serum = (TitanSerumItem) colossal;
        assertFalse(serum.canEquip(new SlotContext("curio", p, 1), new ItemStack(colossal)));
        assertTrue(serum.canEquip(new SlotContext("curio", p, 0), new ItemStack(colossal)));
        Host.logout(p);
    }

    @Test
    void lootAddsCloverSerumAndSeal() throws Exception {
        // Each of the three chances is raised so the test can expect the drop every time. The
        // serum key takes 1.0, where the other two take 100.0.
        String clover = edit(GrimoireConfig.SPEC, GrimoireKey.BLACK_CLOVER_CHANCE.section, GrimoireKey.BLACK_CLOVER_CHANCE.name, 100.0);
        String serum = edit(ColossalTitanConfig.SPEC, "serum", "lootChance", 1.0);
        String seal = edit(KingConfig.SPEC, KingKey.SEAL_CHANCE.section, KingKey.SEAL_CHANCE.name, 100.0);
        ServerPlayer p = Host.player("Looter", 13000, 0);
        try {
            BlockPos at = new BlockPos(13002, 64, 0);
            Host.level().setBlock(at, Blocks.CHEST.defaultBlockState(), 3);
            ChestBlockEntity chest = (ChestBlockEntity) Host.level().getBlockEntity(at);
            // The vanilla ancient city table is set on a new chest and unpacked for the player.
            chest.setLootTable(ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.parse("minecraft:chests/ancient_city")));
            chest.unpackLootTable(p);
            List<Item> found = new ArrayList<>();
            for (int i = 0; i < chest.getContainerSize(); i++) if (!chest.getItem(i).isEmpty()) found.add(chest.getItem(i).getItem());
            // Exactly two stacks are expected: the clover and the Colossal serum.
            assertEquals(2, found.size());
            assertTrue(found.containsAll(List.of(ModItems.BLACK_CLOVER.get(), ModItems.COLOSSAL_TITAN_SERUM.get())), found.toString());
            // The piglin bartering table, rolled with the fixed seed 7, is expected to give a
            // single stack, the King's Seal.
            List<ItemStack> barter = LootTable.byKeyStandIn(ResourceKey.create(Registries.LOOT_TABLE,
                    ResourceLocation.parse("minecraft:gameplay/piglin_bartering"))).getRandomItems(RandomSource.create(7));
            assertEquals(1, barter.size());
            assertSame(ModItems.KINGS_SEAL.get(), barter.get(0).getItem());
        } finally {
            // The three restores run in every case, one file per spec, and the player logs out
            // last.
            restore(GrimoireConfig.SPEC, clover);
            restore(ColossalTitanConfig.SPEC, serum);
            restore(KingConfig.SPEC, seal);
            Host.logout(p);
        }
    }

    @Test
    void crescentRosePartsDropFromConfiguredMobs() throws Exception {
        // The blade's drop list is set to the Berserk Fiend alone.
        String before = edit(CrescentRoseConfig.SPEC, CrescentRoseKey.BLADE_FROM.section, CrescentRoseKey.BLADE_FROM.name,
                List.of("hyper_n_hieis_shenanigans:berserk_fiend"));
        ServerPlayer p = Host.player("PartsHunter", 13200, 0);
        try {
            // Both fiends take 1000 damage, one from the player's attack and one from generic
            // damage. Only one blade should drop, at the x of the fiend the player struck, so a
            // kill with no player gives no part.
            FiendEntity hit = spawnFiend(13203.5), unhit = spawnFiend(13206.5);
            hit.hurt(p.damageSources().playerAttack(p), 1000);
            unhit.hurt(p.damageSources().generic(), 1000);
            List<ItemEntity> drops = Host.level().getEntitiesOfClass(ItemEntity.class, new AABB(13200, 60, -3, 13210, 70, 3),
                    e -> e.getItem().is(ModItems.CRESCENT_ROSE_BLADE.get()));
            assertEquals(1, drops.size());
            assertEquals(13203.5, drops.get(0).getX(), 1e-6);
            // The blades found are discarded so they don't remain in the shared level.
            drops.forEach(ItemEntity::discard);
        } finally {
            restore(CrescentRoseConfig.SPEC, before);
            Host.logout(p);
        }
    }

    static FiendEntity spawnFiend(double x) {
        // No NoAI tag is set here, unlike ItemRestTest.dummy. The fiend is placed at y 64, z 0.5
        // before it is added.
        FiendEntity fiend = ModEntities.BERSERK_FIEND.get().create(Host.level());
        fiend.moveTo(x, 64, 0.5, 0, 0);
        Host.level().addFreshEntity(fiend);
        return fiend;
    }
}
