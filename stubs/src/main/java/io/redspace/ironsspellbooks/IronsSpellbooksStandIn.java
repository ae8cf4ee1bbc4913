// Stand-in for Iron's Spells 'n Spellbooks: the mod's own start (registries, listeners) and a player's cast path.
package io.redspace.ironsspellbooks;

import io.redspace.ironsspellbooks.api.events.ModifySpellLevelEvent;
import io.redspace.ironsspellbooks.api.events.SpellOnCastEvent;
import io.redspace.ironsspellbooks.api.events.SpellPreCastEvent;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastResult;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.IPresetSpellContainer;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellAnimations;
import io.redspace.ironsspellbooks.config.ServerConfigs;
import io.redspace.ironsspellbooks.item.Scroll;
import io.redspace.ironsspellbooks.network.SyncManaPacket;
import io.redspace.ironsspellbooks.player.ClientMagicData;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class IronsSpellbooksStandIn {
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "irons_spellbooks");
    private static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "irons_spellbooks");
    private static ModContainer container;

    static {
        var scroll = ITEMS.register("scroll", Scroll::new);
        // The inks, which the mod's pouches name by id.
        for (String ink : new String[]{"common", "uncommon", "rare", "epic", "legendary"})
            ITEMS.register(ink + "_ink", () -> new Item(new Item.Properties()));
        // The scrolls tab: one scroll of every registered spell at each of its levels.
        TABS.register("scrolls", () -> CreativeModeTab.builder().displayItems((parameters, output) -> {
            for (AbstractSpell spell : SpellRegistry.REGISTRY)
                for (int level = 1; level <= spell.getMaxLevel(); level++) {
                    ItemStack stack = new ItemStack(scroll.get());
                    ISpellContainer.createScrollContainer(spell, level, stack);
                    output.accept(stack);
                }
        }).build());
    }

    private IronsSpellbooksStandIn() {
    }

    /**
     * Host: what the loader does for this mod: its registries on the mod bus, its game listeners on NeoForge's bus;
     * gives back its container, whose server config the loader loads with the others.
     */
    public static synchronized ModContainer load(IEventBus modBus) {
        if (container != null) return container;
        container = new ModContainer("irons_spellbooks", modBus);
        // Only the server config is registered here, whereas the mod also registers a client
        // config.
        container.registerConfig(ModConfig.Type.SERVER, ServerConfigs.SPEC, "irons_spellbooks-server.toml");
        SpellRegistry.REGISTRY.key();
        AttributeRegistry.ATTRIBUTES.register(modBus);
        ITEMS.register(modBus);
        TABS.register(modBus);
        modBus.addListener(IronsSpellbooksStandIn::playerAttributes);
        modBus.addListener(IronsSpellbooksStandIn::payloads);
        NeoForge.EVENT_BUS.addListener(IronsSpellbooksStandIn::tick);
        NeoForge.EVENT_BUS.addListener(IronsSpellbooksStandIn::loggedOut);
        if (FMLEnvironment.dist.isClient()) {
            PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(SpellAnimations.ANIMATION_RESOURCE, 42, player -> new ModifierLayer<>());
        }
        return container;
    }

    private static void playerAttributes(EntityAttributeModificationEvent event) {
        AttributeRegistry.ATTRIBUTES.getEntries().forEach(attribute -> event.add(EntityType.PLAYER, attribute));
    }

    private static void payloads(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToClient(SyncManaPacket.TYPE, SyncManaPacket.STREAM_CODEC, SyncManaPacket::handle);
    }

    /**
     * Host: a player casts a spell as from the spell bar: level through ModifySpellLevelEvent, the spell's
     * canBeCastedBy, SpellPreCastEvent, checkPreCastConditions and onServerPreCast; an instant cast then
     * finishes at once, a long one after its cast time in player ticks. False when the cast did not start.
     */
    public static boolean startCast(ServerPlayer player, AbstractSpell spell, int spellLevel, CastSource source) {
        MagicData data = MagicData.getPlayerMagicData(player);
        if (data.isCasting()) return false;
        int level = NeoForge.EVENT_BUS.post(new ModifySpellLevelEvent(spell, player, spellLevel)).getLevel();
        CastResult result = spell.canBeCastedBy(level, source, data, player);
        if (!result.isSuccess()) {
            if (result.message != null) player.displayClientMessage(result.message, true);
            return false;
        }
        if (NeoForge.EVENT_BUS.post(new SpellPreCastEvent(player, spell.getSpellId())).isCanceled()
                || !spell.checkPreCastConditions(player.level(), level, player, data)) {
            data.resetCastingState();
            return false;
        }
        int duration = spell.getCastType() == CastType.LONG ? spell.getEffectiveCastTime(level, player) : 0;
        data.initiateCast(spell, level, duration, source);
        spell.onServerPreCast(player.level(), level, player, data);
        mirror(player, data);
        if (duration <= 0) finish(player, data, spell);
        return true;
    }

    /** Host: stops a running cast without its effect, mana or cooldown. */
    public static void cancelCast(ServerPlayer player) {
        MagicData data = MagicData.getPlayerMagicData(player);
        AbstractSpell spell = SpellRegistry.getSpell(data.getCastingSpellId());
        if (spell != null) spell.onServerCastComplete(player.level(), data.getCastingSpellLevel(), player, data, true);
        data.resetCastingState();
        mirror(player, data);
    }

    private static void finish(ServerPlayer player, MagicData data, AbstractSpell spell) {
        int level = data.getCastingSpellLevel();
        CastSource source = data.getCastSource();
        spell.onCast(player.level(), level, player, source, data);
        spell.onServerCastComplete(player.level(), level, player, data, false);
        if (source == CastSource.SPELLBOOK && !player.isCreative()) data.addMana(-spell.getManaCost(level));
        data.getPlayerCooldowns().addCooldown(spell, spell.getSpellCooldown());
        data.getPlayerCooldowns().syncToPlayer(player);
        NeoForge.EVENT_BUS.post(new SpellOnCastEvent(player));
        data.resetCastingState();
        mirror(player, data);
    }

    private static void mirror(ServerPlayer player, MagicData data) {
        MagicData twin = ClientMagicData.twinOf(player);
        if (twin != null) twin.copyCastStateFrom(data);
    }

    /** Per server player tick: mana regeneration up to max mana, cooldowns, preset containers, the running cast. */
    private static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MagicData data = MagicData.getPlayerMagicData(player);
        float max = (float) player.getAttributeValue(AttributeRegistry.MAX_MANA);
        if (data.getMana() > max) {
            data.setMana(max);
        } else if (data.getMana() < max) {
            data.addMana(Math.min(max - data.getMana(), max * 0.0025f * (float) player.getAttributeValue(AttributeRegistry.MANA_REGEN)));
        }
        data.getPlayerCooldowns().tick();
        for (ItemStack held : new ItemStack[]{player.getMainHandItem(), player.getOffhandItem()}) {
            if (held.getItem() instanceof IPresetSpellContainer preset) preset.initializeSpellContainer(held);
        }
        if (!data.isCasting()) return;
        AbstractSpell spell = SpellRegistry.getSpell(data.getCastingSpellId());
        if (spell == null) {
            data.resetCastingState();
            return;
        }
        spell.onServerCastTick(player.level(), data.getCastingSpellLevel(), player, data);
        data.setCastDurationRemaining(data.getCastDurationRemaining() - 1);
        if (data.getCastDurationRemaining() <= 0) finish(player, data, spell);
    }

    private static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && MagicData.getPlayerMagicData(player).isCasting()) cancelCast(player);
    }
}
