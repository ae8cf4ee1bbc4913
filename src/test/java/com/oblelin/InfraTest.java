/*
 * Server-side infrastructure tests. They cover registration counts and loaded configs after boot,
 * ConfigFolder.moveOldFiles moving and splitting old TOML files, old defaults rewritten when a
 * config loads, spell JSON files tidied at server start and written at login, and Black Asta
 * parameters read from the spell file. Creative tab contents and the black form's refusal of use,
 * placing and mining are checked too. mod() boots the host and finds the mod's container; ours()
 * counts a registry's ids in the mod's namespace. The spell-file tests save each file's text and
 * write it back in a finally block.
 */
package com.oblelin;

import static org.junit.jupiter.api.Assertions.*;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.oblelin.armor.BerserkerKey;
import com.oblelin.entity.BlackAstaLogic;
import com.oblelin.item.CrescentRoseKey;
import com.oblelin.item.ExcaliburKey;
import com.oblelin.registry.AnimeSpells;
import com.oblelin.registry.ModBlocks;
import com.oblelin.registry.ModEntities;
import com.oblelin.registry.ModItems;
import com.oblelin.registry.ModParticles;
import com.oblelin.registry.ModStructures;
import com.oblelin.spells.BlackAstaSpell;
import com.oblelin.spells.SpellParams;
import io.redspace.ironsspellbooks.api.config.SpellConfigManager;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.ModLoaderStandIn;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.registries.DeferredRegister;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.CuriosStandIn;

class InfraTest {
    private static ModContainer mod() {
        Host.server();
        // orElseThrow fails the test outright if no loaded mod has the ConfigFolder.FOLDER id.
        return ModLoaderStandIn.mods().stream().filter(m -> m.getModId().equals(ConfigFolder.FOLDER)).findFirst().orElseThrow();
    }

    private static long ours(net.minecraft.core.Registry<?> registry) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(ConfigFolder.FOLDER)).count();
    }

    @Test
    void modLoadsWithEveryRegisterFilled() {
        mod();
        // Every entry of each listed DeferredRegister must be bound after boot.
        for (DeferredRegister<?> register : List.of(AnimeSpells.SPELLS, ModEntities.ENTITIES, ModBlocks.BLOCKS, ModBlocks.BLOCK_ENTITIES,
                ModItems.ITEMS, ModItems.TABS, ModParticles.PARTICLES, ModStructures.TYPES, ModStructures.PIECES))
            register.getEntries().forEach(holder -> assertTrue(holder.isBound(), holder + " is registered"));
        // Exact counts: adding or removing a spell, entity type, particle type, tab or structure
        // type in the mod must change the matching number here.
        assertEquals(38, ours(io.redspace.ironsspellbooks.api.registry.SpellRegistry.REGISTRY));
        assertEquals(24, ours(BuiltInRegistries.ENTITY_TYPE));
        assertEquals(54, ours(BuiltInRegistries.PARTICLE_TYPE));
        assertEquals(2, ours(BuiltInRegistries.CREATIVE_MODE_TAB));
        assertEquals(4, ours(BuiltInRegistries.STRUCTURE_TYPE));
        // The mod registers exactly one recipe serializer; the other registries only need at least
        // one entry.
        assertTrue(ours(BuiltInRegistries.MOB_EFFECT) > 0 && ours(BuiltInRegistries.SOUND_EVENT) > 0 && ours(BuiltInRegistries.ARMOR_MATERIAL) > 0
                && ours(BuiltInRegistries.RECIPE_SERIALIZER) == 1 && ours(BuiltInRegistries.BLOCK_ENTITY_TYPE) > 0);
        // Creating each living type and reading a max health above 1 shows its attribute set is
        // attached.
        for (Supplier<? extends EntityType<?>> type : List.<Supplier<? extends EntityType<?>>>of(ModEntities.MAHORAGA, ModEntities.ATTACK_TITAN,
                ModEntities.COLOSSAL_TITAN, ModEntities.ARMORED_TITAN, ModEntities.FLORA, ModEntities.BERSERK_SPIRIT, ModEntities.BERSERK_FIEND,
                ModEntities.BERSERK_APOSTLE))
            assertTrue(((LivingEntity) type.get().create(Host.level())).getMaxHealth() > 1, type + " has its attributes");
        // 20 configs in all, and every one except CLIENT-type configs must already be loaded on
        // the server.
        assertEquals(20, mod().getConfigs().size());
        assertTrue(mod().getConfigs().stream().allMatch(c -> c.getType() == ModConfig.Type.CLIENT || c.getSpec().isLoaded()));
    }

    private static void write(Path file, String text) throws Exception {
        // Parent folders are created first, so nested paths such as spells/client.toml can be
        // written into a fresh temp dir.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    private static CommentedConfig toml(Path file) throws Exception {
        return new TomlParser().parse(new StringReader(Files.readString(file)));
    }

    @Test
    void oldConfigFilesMoveSplitAndBackupsGoAtCommonSetup(@TempDir Path dir) throws Exception {
        mod();
        // The same excalibur file exists under two old prefixes; the value 2.0 from the
        // hyper_n_hieis_shenanigans- file must win, and the iron_n_anime- file must be gone.
        write(dir.resolve("iron_n_anime-excalibur.toml"), "damage = 1.0\n");
        write(dir.resolve("hyper_n_hieis_shenanigans-excalibur.toml"), "damage = 2.0\n");
        // The old boss file is split by section: health goes to bosses/mahoraga.toml, [wheel] to
        // accessories/mahoragas_wheel.toml, and [kingOfHeroes] to armor/king_of_heroes.toml under
        // the section "set".
        write(dir.resolve("iron_n_anime-boss.toml"), "health = 900.0\n[wheel]\nturns = 3\n[kingOfHeroes]\ngate = true\n");
        // The old client file keeps only screenShake in client.toml; [mahoraga] goes to
        // bosses/mahoraga-client.toml and [hollowPurple] joins geppo from spells/client.toml in
        // spell_effects.toml.
        write(dir.resolve("iron_n_anime-client.toml"), "screenShake = false\n[mahoraga]\nmusic = true\n[hollowPurple]\nglow = 2\n");
        write(dir.resolve("hyper_n_hieis_shenanigans/spells/client.toml"), "[geppo]\ncard = true\n");
        ConfigFolder.moveOldFiles(dir);
        Path folder = dir.resolve(ConfigFolder.FOLDER);
        assertEquals(2.0, toml(folder.resolve("weapons/excalibur.toml")).<Number>get("damage").doubleValue(), "the current id wins");
        assertFalse(Files.exists(dir.resolve("iron_n_anime-excalibur.toml")));
        assertFalse(Files.exists(folder.resolve("boss.toml")));
        assertEquals(900.0, toml(folder.resolve("bosses/mahoraga.toml")).<Number>get("health").doubleValue());
        assertEquals(3, toml(folder.resolve("accessories/mahoragas_wheel.toml")).<Number>get("wheel.turns").intValue());
        assertEquals(true, toml(folder.resolve("armor/king_of_heroes.toml")).get("set.gate"));
        CommentedConfig client = toml(folder.resolve("client.toml"));
        assertEquals(Set.of("screenShake"), client.valueMap().keySet());
        assertEquals(true, toml(folder.resolve("bosses/mahoraga-client.toml")).get("mahoraga.music"));
        CommentedConfig effects = toml(folder.resolve("spell_effects.toml"));
        assertEquals(true, effects.get("geppo.card"));
        assertEquals(2, effects.<Number>get("hollowPurple.glow").intValue());
        // Once spells/client.toml is merged, the spells folder must be removed.
        assertFalse(Files.exists(folder.resolve("spells")));

        // Three backups: "fresh" with the current time, "old" set an hour back (3_600_000 ms), and
        // "other" under the excalibur-client name.
        Path fresh = folder.resolve("weapons/excalibur-1.toml.bak"), old = folder.resolve("weapons/excalibur-2.toml.bak"),
                other = folder.resolve("weapons/excalibur-client-1.toml.bak");
        for (Path backup : List.of(fresh, old, other)) write(backup, "x = 1\n");
        Files.setLastModifiedTime(old, FileTime.fromMillis(System.currentTimeMillis() - 3_600_000));
        // Common setup must delete only the fresh excalibur backup; the hour-old one and the one
        // for excalibur-client stay.
        mod().getEventBus().post(new FMLCommonSetupEvent());
        assertFalse(Files.exists(fresh), "a backup made since the move goes");
        assertTrue(Files.exists(old) && Files.exists(other));
    }

    /** A target file with a typo is left as it is, and so are the keys bound for it in the old file. */
    @Test
    void anUnreadableTargetLeavesTheSplitUndone(@TempDir Path dir) throws Exception {
        write(dir.resolve("iron_n_anime-client.toml"), "screenShake = false\n[mahoraga]\nmusic = true\n");
        Path typo = dir.resolve("hyper_n_hieis_shenanigans/bosses/mahoraga-client.toml");
        // "tru" is not a TOML value, so the target cannot be read.
        write(typo, "[mahoraga]\nmusic = tru\n");
        ConfigFolder.moveOldFiles(dir);
        // The unreadable target is left byte for byte, and the [mahoraga] keys meant for it stay
        // in the moved client.toml.
        assertEquals("[mahoraga]\nmusic = tru\n", Files.readString(typo));
        assertEquals(true, toml(dir.resolve("hyper_n_hieis_shenanigans/client.toml")).get("mahoraga.music"));
    }

    /**
     * rows pairs each key (row[0]) with the old default written into the file (row[1]); path gives
     * the key's TOML path, value its new default, and read its live config value.
     */
    private record Moved<K>(ModConfigSpec spec, Object[][] rows, Function<K, String[]> path, Function<K, Double> value, Function<K, Double> read) {}

    @Test
    void oldDefaultsAreRewrittenWhenTheFileLoads() throws Exception {
        List<Moved<?>> all = List.of(
                new Moved<CrescentRoseKey>(CrescentRoseConfig.SPEC, CrescentRoseKey.MOVED, k -> new String[]{k.section, k.name}, k -> k.value, CrescentRoseConfig::number),
                new Moved<ExcaliburKey>(ExcaliburConfig.SPEC, ExcaliburKey.MOVED, k -> new String[]{k.section, k.name}, k -> k.value, ExcaliburConfig::number),
                new Moved<BerserkerKey>(BerserkerConfig.SPEC, BerserkerKey.MOVED, k -> new String[]{k.section, k.name}, k -> k.value, BerserkerConfig::number));
        for (Moved<?> moved : all) reload(moved);
    }

    @SuppressWarnings("unchecked")
    private static <K> void reload(Moved<K> moved) throws Exception {
        // Works on the real config file of the matching spec, not a temp copy.
        ModConfig config = mod().getConfigs().stream().filter(c -> c.getSpec() == moved.spec()).findFirst().orElseThrow();
        Path file = FMLPaths.CONFIGDIR.get().resolve(config.getFileName());
        CommentedConfig toml = toml(file);
        // The unchecked cast relies on each MOVED table holding keys of the record's own key type.
        for (Object[] row : moved.rows()) toml.set(List.of(moved.path().apply((K) row[0])), row[1]);
        try (var out = Files.newBufferedWriter(file)) {
            new TomlWriter().write(toml, out);
        }
        // The spec is loaded from the edited file before the Loading event is posted, so the
        // handler sees the old defaults it must rewrite.
        config.getSpec().load(file);
        mod().getEventBus().post(new ModConfigEvent.Loading(config));
        CommentedConfig saved = toml(file);
        for (Object[] row : moved.rows()) {
            K key = (K) row[0];
            // Both the live value and the saved file must now hold the new default, to within
            // 1e-9.
            assertEquals(moved.value().apply(key), moved.read().apply(key), 1e-9, key + " takes its new default");
            assertEquals(moved.value().apply(key), saved.<Number>get(List.of(moved.path().apply(key))).doubleValue(), 1e-9, key + " in the file");
        }
    }

    private static Path spellFile(String spell) {
        // Each spell's JSON sits in Iron's spell config folder, under a subfolder named
        // ConfigFolder.FOLDER.
        return SpellConfigManager.getSpellConfigDir().toPath().resolve(ConfigFolder.FOLDER).resolve(spell + ".json");
    }

    private static JsonObject json(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    @Test
    void spellFilesAreCleanedAtStartAndWrittenAtLogin() throws Exception {
        // One login and logout first leaves the spell files written, so geppo and hollow_mask can
        // be read and saved.
        Host.logout(Host.player("InfraSpells0", 1000, 0));
        Path geppo = spellFile("geppo"), mask = spellFile("hollow_mask"), kame = spellFile("kamehameha");
        String geppoWas = Files.readString(geppo), maskWas = Files.readString(mask);
        try {
            Files.delete(geppo);
            Files.delete(kame);
            Path old = SpellConfigManager.getSpellConfigDir().toPath().resolve("iron_n_anime/geppo.json");
            // An old-folder file under the iron_n_anime namespace: 120.0 and 7.5 must become 40.0
            // and 2.0, while 0.9 stays, all under the hyper_n_hieis_shenanigans namespace.
            write(old, "{\"irons_spellbooks:cooldown_in_seconds\": 120.0, \"iron_n_anime:duration_seconds_per_level\": 7.5, \"iron_n_anime:kick_up\": 0.9}");
            JsonObject crowded = json(mask);
            // Adds a key the spell does not read and one it does, to see which survive the login
            // tidy.
            crowded.addProperty("hyper_n_hieis_shenanigans:blast_radius", 3.0);
            crowded.addProperty("hyper_n_hieis_shenanigans:buff_percent", 77.0);
            write(mask, crowded.toString());

            // Starting a new server runs the start-time cleanup; kamehameha's deleted file must
            // still be missing afterward, because files are written only at login.
            MinecraftServer reopened = new MinecraftServer();
            reopened.startStandIn();
            JsonObject moved = json(geppo);
            assertFalse(Files.exists(old.getParent()), "the old folder is emptied and removed");
            assertEquals(40.0, moved.get("irons_spellbooks:cooldown_in_seconds").getAsDouble(), "old default brought up");
            assertEquals(2.0, moved.get("hyper_n_hieis_shenanigans:duration_seconds_per_level").getAsDouble());
            assertEquals(0.9, moved.get("hyper_n_hieis_shenanigans:kick_up").getAsDouble(), "a changed number stays");
            assertFalse(Files.exists(kame));

            ServerPlayer player = reopened.login("InfraSpells");
            JsonObject written = json(kame);
            var spell = AnimeSpells.KAMEHAMEHA.get();
            // A freshly written file holds 8 keys plus one per SpellParams entry of the spell, and
            // the range entry equals the spell's default.
            assertEquals(8 + SpellParams.of(spell).size(), written.size());
            assertEquals(SpellConfigManager.getSpellDefaultConfigValue(spell, SpellParams.RANGE), written.get("hyper_n_hieis_shenanigans:range").getAsDouble());
            JsonObject tidied = json(mask);
            // blast_radius is dropped while buff_percent keeps its edited 77.0.
            assertFalse(tidied.has("hyper_n_hieis_shenanigans:blast_radius"), "a key the spell doesn't read goes");
            assertEquals(77.0, tidied.get("hyper_n_hieis_shenanigans:buff_percent").getAsDouble());
            reopened.stopStandIn();
            // Stopping the reopened server must remove the player it logged in.
            assertTrue(player.isRemoved());
        } finally {
            write(geppo, geppoWas);
            write(mask, maskWas);
        }
    }

    @Test
    void blackFormParamsAreReadFromTheSpellFile() throws Exception {
        Host.logout(Host.player("InfraParams", 1100, 0));
        Path file = spellFile("black_asta");
        String was = Files.readString(file);
        BlackAstaSpell spell = BlackAstaLogic.castSpell();
        // 2.0 and 40.0 are the file's values before editing.
        assertEquals(2.0, spell.param(SpellParams.PHYSICAL_POWER_MULTIPLIER));
        assertEquals(40.0, spell.param(SpellParams.SPELL_DAMAGE_TAKEN_PERCENT));
        try {
            JsonObject json = json(file);
            json.addProperty("hyper_n_hieis_shenanigans:physical_power_multiplier", 3.0);
            json.addProperty("hyper_n_hieis_shenanigans:spell_damage_taken_percent", 25.0);
            // No reload happens between writing the file and the next param calls, so param must
            // read the current file contents.
            write(file, json.toString());
            assertEquals(3.0, spell.param(SpellParams.PHYSICAL_POWER_MULTIPLIER));
            assertEquals(25.0, spell.param(SpellParams.SPELL_DAMAGE_TAKEN_PERCENT));
        } finally {
            write(file, was);
        }
    }

    private static List<String> scrolls(CreativeModeTab tab) {
        // For each spell container stack in a tab, takes the path of the spell at index 0, without
        // duplicates.
        return tab.getDisplayItems().stream().filter(ISpellContainer::isSpellContainer)
                .map(s -> ISpellContainer.get(s).getSpellAtIndex(0).getSpell().getSpellResource().getPath()).distinct().toList();
    }

    @Test
    void creativeTabsHoldItemsAndOnlyUsefulScrolls() {
        mod();
        List<ItemStack> main = ModItems.TAB.get().getDisplayItems();
        // Himmel's ring must be the first item in the mod's main tab.
        assertEquals(ModItems.HIMMELS_RING.get(), main.get(0).getItem());
        List<String> ownScrolls = scrolls(ModItems.TAB.get());
        assertTrue(ownScrolls.containsAll(List.of("geppo", "hollow_purple", "titan_transformation")), ownScrolls.toString());
        // These spells must have no scroll in the mod's own tab.
        for (String none : List.of("black_asta", "black_slash", "crescent_shift", "crimson_requiem", "silver_eyes"))
            assertFalse(ownScrolls.contains(none), none);
        // The city tab holds exactly one display item per entry in ModItems.PROPS.
        assertEquals(ModItems.PROPS.size(), ModItems.CITY_TAB.get().getDisplayItems().size());
        List<String> irons = scrolls(BuiltInRegistries.CREATIVE_MODE_TAB.get(ResourceLocation.parse("irons_spellbooks:scrolls")));
        assertTrue(irons.containsAll(ownScrolls), "Iron's own tab lists every spell's scroll");
        Set<String> anywhere = BuiltInRegistries.CREATIVE_MODE_TAB.stream().flatMap(tab -> scrolls(tab).stream()).collect(Collectors.toSet());
        // These four must show no scroll in any tab at all, Iron's scroll tab included.
        for (String none : List.of("black_asta", "bull_thrust", "crescent_shift", "silver_eyes"))
            assertFalse(anywhere.contains(none), none + " shows no scroll in any tab");
    }

    private static boolean noticed(ServerPlayer player) {
        // Matches an overlay system chat packet whose translation key ends in
        // form_lock_black_asta.
        return player.connection.sentStandIn().stream().anyMatch(p -> p instanceof ClientboundSystemChatPacket chat && chat.overlay()
                && chat.content().getContents() instanceof TranslatableContents t && t.getKey().endsWith("form_lock_black_asta"));
    }

    @Test
    void blackFormLocksClicksUseMiningAndPlacing() {
        ServerPlayer player = Host.player("InfraLock", 1200, 0);
        BlockPos below = player.blockPosition().below();
        // Holding stone means a use on a block would normally place one.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Blocks.STONE));
        assertTrue(CuriosStandIn.equip(player, new ItemStack(ModItems.ANTI_MAGIC_GRIMOIRE.get())));
        assertTrue(Host.cast(player, "black_asta", 1));
        // 80 ticks lets the cast finish, after which the player must have an active black form.
        Host.tick(80);
        assertNotNull(BlackAstaLogic.activeFormOf(player));
        // Two blocks east of the block under the player's feet, a stone floor block at y 63.
        BlockPos side = below.east(2);
        for (int i = 0; i < 20; i++) {
            // Each of 20 ticks, plain use and use on the top face of side must both return FAIL.
            assertEquals(InteractionResult.FAIL, player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND));
            assertEquals(InteractionResult.FAIL, player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(side), Direction.UP, side, false)));
            Host.tick(1);
        }
        assertTrue(noticed(player), "the refusal is told on the action bar");
        // The air above side shows no block was placed.
        assertTrue(Host.level().getBlockState(side.above()).isAir(), "nothing placed");
        // Neither digging nor destroying side is allowed, and the stone must still be there.
        assertFalse(player.gameMode.digBlock(side));
        assertFalse(player.gameMode.destroyBlock(side));
        assertEquals(Blocks.STONE, Host.level().getBlockState(side).getBlock());
        Host.logout(player);
    }
}
