/*
 * Mod entry point that, when the loader constructs it, connects the mod's registries, network
 * setup and config files to the mod event bus and attaches its gameplay handlers to the global
 * NeoForge bus. Most handlers are thin adapters: they filter an event by side or entity type, pass
 * its data to static logic classes, then write back the amount they return or cancel the event
 * when told to. Several events have more than one handler here, and these run in registration
 * order. A cancel by one handler hides the event from the later ones, because plain addListener
 * skips cancelled events. This class holds no state of its own.
 */
package com.oblelin;

import com.oblelin.armor.BerserkerKey;
import com.oblelin.armor.BerserkerLogic;
import com.oblelin.boss.Rituals;
import com.oblelin.client.ClientSetup;
import com.oblelin.entity.ApostleEntity;
import com.oblelin.entity.ArmoredTitanEntity;
import com.oblelin.entity.AttackTitanEntity;
import com.oblelin.entity.ColossalTitanEntity;
import com.oblelin.entity.CruelSunLogic;
import com.oblelin.entity.FiendEntity;
import com.oblelin.entity.FloraEntity;
import com.oblelin.entity.InfinityLogic;
import com.oblelin.entity.MahoragaEntity;
import com.oblelin.entity.SpiritEntity;
import com.oblelin.flora.FloraSleep;
import com.oblelin.flora.FloraTrials;
import com.oblelin.item.BerserkerArmorItem;
import com.oblelin.item.BlackCloverLoot;
import com.oblelin.item.CrescentRoseItem;
import com.oblelin.item.CrescentRoseLogic;
import com.oblelin.item.CrescentRoseParts;
import com.oblelin.item.ExcaliburItem;
import com.oblelin.item.ExcaliburLogic;
import com.oblelin.item.ExcaliburMoves;
import com.oblelin.item.KingOfHeroes;
import com.oblelin.item.KingOfHeroesMaterial;
import com.oblelin.item.ObtainLoot;
import com.oblelin.item.WheelLogic;
import com.oblelin.registry.AnimeSpells;
import com.oblelin.registry.ModArmorMaterials;
import com.oblelin.registry.ModBlocks;
import com.oblelin.registry.ModEffects;
import com.oblelin.registry.ModEntities;
import com.oblelin.registry.ModItems;
import com.oblelin.registry.ModParticles;
import com.oblelin.registry.ModRecipes;
import com.oblelin.registry.ModSounds;
import com.oblelin.registry.ModStructures;
import com.oblelin.registry.ScrollTabCleanup;
import com.oblelin.spells.BlackAstaHooks;
import com.oblelin.spells.SpellConfigFiles;
import com.oblelin.spells.SpellParams;
import com.oblelin.titan.TitanSkillBarHook;

import io.redspace.ironsspellbooks.api.events.ModifySpellLevelEvent;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.LootTableLoadEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The id must match the mod's metadata. The loader builds this class once and supplies the mod bus
 * and container to the constructor.
 */
@Mod("hyper_n_hieis_shenanigans")
public class ObleLin
{
    /**
     * Everything must be wired here, during construction. If a deferred register is added later,
     * its RegisterEvent has already fired and its entries never exist.
     */
    public ObleLin(IEventBus modBus, ModContainer container)
    {
        // Each deferred register listens on the mod bus for its registry's RegisterEvent. The
        // order of these calls does not decide the order in which registries are filled.
        AnimeSpells.SPELLS.register(modBus);
        ModEffects.EFFECTS.register(modBus);
        ModEntities.ENTITIES.register(modBus);

        ModBlocks.BLOCKS.register(modBus);
        ModBlocks.BLOCK_ENTITIES.register(modBus);

        KingOfHeroesMaterial.MATERIALS.register(modBus);
        ModArmorMaterials.MATERIALS.register(modBus);
        ModItems.ITEMS.register(modBus);
        ModItems.TABS.register(modBus);

        ModParticles.PARTICLES.register(modBus);
        ModSounds.SOUNDS.register(modBus);

        ModRecipes.SERIALIZERS.register(modBus);
        ModStructures.TYPES.register(modBus);
        ModStructures.PIECES.register(modBus);
        // Listeners on the mod bus only receive mod lifecycle events such as payload, config or
        // attribute events. Each method reference's event type is inferred from its single
        // parameter.
        modBus.addListener(GeppoNet::register);
        // LOWEST priority makes this run after every higher-priority listener of the same event,
        // so it sees everything those listeners added first.
        modBus.addListener(EventPriority.LOWEST, ScrollTabCleanup::removeUselessScrolls);
        modBus.addListener(ConfigSyncNet::register);
        modBus.addListener(ConfigSyncNet::reloaded);
        modBus.addListener(TitanNet::register);
        modBus.addListener(BossNet::register);
        modBus.addListener(KingOfHeroesNet::register);
        modBus.addListener(BerserkerNet::register);
        modBus.addListener(ExcaliburNet::register);
        modBus.addListener(CrescentRoseNet::register);
        // Must be on the mod bus, because EntityAttributeCreationEvent is a mod-bus event. It
        // would never reach a listener on the game bus.
        modBus.addListener(ObleLin::attributes);
        // Common setup comes after the startup configs have loaded and made their backups.
        modBus.addListener(
            (net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent event) -> ConfigFolder.dropBackups());
        // Listeners from here on go to the game bus and receive world, player, tick and server
        // events.
        NeoForge.EVENT_BUS.addListener(GeppoNet::serverTick);
        NeoForge.EVENT_BUS.addListener(ConfigSyncNet::joined);
        NeoForge.EVENT_BUS.addListener(FloraSleep::onCanSleep);
        // Shares LivingFallEvent with berserkerFall, which is registered later. A multiplier of 0
        // set here stays 0 after berserkerFall multiplies it, so the two cannot undo each other.
        NeoForge.EVENT_BUS.addListener(ObleLin::landSoftly);
        NeoForge.EVENT_BUS.addListener(ObleLin::refuseTitanTeleport);
        NeoForge.EVENT_BUS.addListener(SpellParams::register);
        NeoForge.EVENT_BUS.addListener(SpellParams::defaults);
        // Registered before wheelTurns and excaliburSwings on LivingIncomingDamageEvent, so it
        // sees the raw amount. If it cancels, both later handlers are skipped for that hit.
        NeoForge.EVENT_BUS.addListener(ObleLin::shieldCasters);
        NeoForge.EVENT_BUS.addListener(ObleLin::cloverLoot);
        NeoForge.EVENT_BUS.addListener(ObleLin::wheelTurns);
        NeoForge.EVENT_BUS.addListener(ObleLin::wheelDies);
        NeoForge.EVENT_BUS.addListener(ObleLin::wheelLevels);
        NeoForge.EVENT_BUS.addListener(ObleLin::turnProjectiles);
        NeoForge.EVENT_BUS.addListener(ObleLin::bossTick);
        NeoForge.EVENT_BUS.addListener(ObleLin::holdFast);
        NeoForge.EVENT_BUS.addListener(ObleLin::titanHoldsRider);
        NeoForge.EVENT_BUS.addListener(ObleLin::titanRiderLeaves);
        TitanSkillBarHook.listen(NeoForge.EVENT_BUS);
        BlackAstaHooks.listen(NeoForge.EVENT_BUS);
        FormLockHooks.listen(NeoForge.EVENT_BUS);
        NeoForge.EVENT_BUS.addListener(ObleLin::cityBreak);
        NeoForge.EVENT_BUS.addListener(ObleLin::cityPlace);
        NeoForge.EVENT_BUS.addListener(ObleLin::cityBlast);
        NeoForge.EVENT_BUS.addListener(ObleLin::cityGround);
        NeoForge.EVENT_BUS.addListener(ObleLin::spellFiles);
        NeoForge.EVENT_BUS.addListener(ObleLin::spellLogin);
        NeoForge.EVENT_BUS.addListener(ObleLin::kingStrikes);
        NeoForge.EVENT_BUS.addListener(ObleLin::kingCasts);
        NeoForge.EVENT_BUS.addListener(ObleLin::kingShoves);
        NeoForge.EVENT_BUS.addListener(ObleLin::kingFalls);
        NeoForge.EVENT_BUS.addListener(ObleLin::kingLeaves);
        NeoForge.EVENT_BUS.addListener(ObleLin::kingSeen);
        NeoForge.EVENT_BUS.addListener(ObleLin::berserkerTick);
        NeoForge.EVENT_BUS.addListener(ObleLin::berserkerDamage);
        NeoForge.EVENT_BUS.addListener(ObleLin::berserkerFall);
        NeoForge.EVENT_BUS.addListener(ObleLin::berserkerHeal);
        NeoForge.EVENT_BUS.addListener(ObleLin::berserkerCalmed);
        NeoForge.EVENT_BUS.addListener(ObleLin::berserkerDeath);
        NeoForge.EVENT_BUS.addListener(ObleLin::berserkerLogout);
        NeoForge.EVENT_BUS.addListener(BerserkerArmorItem::modifiers);
        NeoForge.EVENT_BUS.addListener(ObleLin::excaliburSwings);
        NeoForge.EVENT_BUS.addListener(ObleLin::excaliburLands);
        NeoForge.EVENT_BUS.addListener(ObleLin::excaliburFalls);
        NeoForge.EVENT_BUS.addListener(ObleLin::crescentRoseParts);
        NeoForge.EVENT_BUS.addListener(ObleLin::excaliburLeaves);
        NeoForge.EVENT_BUS.addListener(ObleLin::excaliburSeen);
        NeoForge.EVENT_BUS.addListener(ExcaliburItem::modifiers);
        NeoForge.EVENT_BUS.addListener(CrescentRoseItem::modifiers);
        // Runs before the registerConfig calls below, which resolve their paths through
        // ConfigFolder. Any file it relocates is then already in place when the config system
        // reads it.
        ConfigFolder.moveOldFiles(FMLPaths.CONFIGDIR.get());
        // CLIENT configs are loaded only on the physical client. The COMMON ones below load on
        // both sides.
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC,
                ConfigFolder.file("client.toml"));
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPELLS_SPEC,
                ConfigFolder.file("spell_effects.toml"));
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.BOSS_SPEC,
                ConfigFolder.file("bosses/mahoraga-client.toml"));
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.KING_SPEC,
                ConfigFolder.file("armor/king_of_heroes-client.toml"));
        container.registerConfig(ModConfig.Type.COMMON, BossConfig.SPEC, BossConfig.FILE);
        container.registerConfig(ModConfig.Type.COMMON,
                AttackTitanConfig.SPEC, AttackTitanConfig.FILE);
        container.registerConfig(ModConfig.Type.CLIENT,
                AttackTitanClientConfig.SPEC, AttackTitanClientConfig.FILE);
        container.registerConfig(ModConfig.Type.COMMON,
                ColossalTitanConfig.SPEC, ColossalTitanConfig.FILE);
        container.registerConfig(ModConfig.Type.CLIENT,
                ColossalTitanClientConfig.SPEC, ColossalTitanClientConfig.FILE);
        container.registerConfig(ModConfig.Type.COMMON,
                ArmoredTitanConfig.SPEC, ArmoredTitanConfig.FILE);
        container.registerConfig(ModConfig.Type.CLIENT,
                ArmoredTitanClientConfig.SPEC, ArmoredTitanClientConfig.FILE);
        container.registerConfig(ModConfig.Type.COMMON,
                BerserkerConfig.SPEC, BerserkerConfig.FILE);
        container.registerConfig(ModConfig.Type.COMMON, HimmelConfig.SPEC, HimmelConfig.FILE);
        container.registerConfig(ModConfig.Type.COMMON,
                ExcaliburConfig.SPEC, ExcaliburConfig.FILE);
        container.registerConfig(ModConfig.Type.COMMON,
                CrescentRoseConfig.SPEC, CrescentRoseConfig.FILE);
        // These listen for mod-bus config events for this mod's configs. Those events fire after
        // construction, so registering the specs first is enough.
        modBus.addListener(CrescentRoseConfig::loaded);
        modBus.addListener(ExcaliburConfig::movedDefaults);
        modBus.addListener(BerserkerConfig::movedDefaults);
        container.registerConfig(ModConfig.Type.COMMON, KingConfig.SPEC, KingConfig.FILE);
        container.registerConfig(ModConfig.Type.COMMON, WheelConfig.SPEC, WheelConfig.FILE);
        container.registerConfig(ModConfig.Type.COMMON, GrimoireConfig.SPEC, GrimoireConfig.FILE);
        container.registerConfig(ModConfig.Type.CLIENT,
                BerserkerConfig.CLIENT_SPEC, BerserkerConfig.CLIENT_FILE);
        container.registerConfig(ModConfig.Type.CLIENT,
                ExcaliburConfig.CLIENT_SPEC, ExcaliburConfig.CLIENT_FILE);

        // ClientSetup is referenced only inside this branch, so a dedicated server never reaches
        // client-only code through it.
        if (FMLEnvironment.dist == Dist.CLIENT)
        {
            ClientSetup.init(modBus);
        }
    }

    /**
     * Every living entity type in ModEntities needs a default attribute map supplied here. A type
     * left out would have no attributes when it spawns.
     */
    private static void attributes(EntityAttributeCreationEvent event)
    {
        event.put(ModEntities.MAHORAGA.get(), MahoragaEntity.attributes().build());
        event.put(ModEntities.ATTACK_TITAN.get(), AttackTitanEntity.attributes().build());
        event.put(ModEntities.COLOSSAL_TITAN.get(), ColossalTitanEntity.attributes().build());
        event.put(ModEntities.ARMORED_TITAN.get(), ArmoredTitanEntity.attributes().build());
        event.put(ModEntities.FLORA.get(), FloraEntity.attributes().build());
        event.put(ModEntities.BERSERK_SPIRIT.get(), SpiritEntity.attributes().build());
        event.put(ModEntities.BERSERK_FIEND.get(), FiendEntity.attributes().build());
        event.put(ModEntities.BERSERK_APOSTLE.get(), ApostleEntity.attributes().build());
    }

    /**
     * Fires once for every loot table as it loads. Both helpers get the table's name and the table
     * itself, and each decides from the name whether to add anything.
     */
    private static void cloverLoot(LootTableLoadEvent event)
    {
        BlackCloverLoot.add(event.getName(), event.getTable());
        ObtainLoot.add(event.getName(), event.getTable());
    }

    /**
     * Server-side players only. The last argument is true once invulnerableTime has dropped to 10
     * or below, meaning the hurt cooldown's first half is over. A player hit 5 ticks ago has about
     * 15, so the flag is false; a player hit 12 ticks ago has about 8, so it is true.
     */
    private static void wheelTurns(LivingIncomingDamageEvent event)
    {
        if (event.getEntity() instanceof Player player && !player.level().isClientSide)
        {
            // The returned amount replaces the event's amount as it stands after any earlier
            // handler.
            event.setAmount(WheelLogic.reduce(player, event.getSource(), event.getAmount(),
                    player.invulnerableTime <= 10));
        }
    }

    /**
     * Matching ServerPlayer limits this to real players on the server. Client copies and mobs are
     * skipped.
     */
    private static void wheelDies(LivingDeathEvent event)
    {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)
        {
            WheelLogic.died(player);
        }
    }

    /**
     * Runs for every spell level query, for any caster, on either side. Whatever extraLevels
     * returns, including 0, is added to the level.
     */
    private static void wheelLevels(ModifySpellLevelEvent event)
    {
        event.addLevels(WheelLogic.extraLevels(event.getSpell(), event.getEntity()));
    }

    /**
     * Checks run in a fixed order, and the first one that matches cancels the whole hit. The
     * CruelSun check runs on both sides but lets through damage tagged BYPASSES_INVULNERABILITY.
     * The Infinity check is server-only. KingOfHeroes.shields is called only when neither earlier
     * check matched, so any side effect it has happens only then.
     */
    private static void shieldCasters(LivingIncomingDamageEvent event)
    {
        if (CruelSunLogic.shields(event.getEntity())
                && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY))
        {
            event.setCanceled(true);
        }
        else if (!event.getEntity().level().isClientSide
                && InfinityLogic.blocks(event.getEntity(), event.getSource()))
        {
            event.setCanceled(true);
        }
        else if (KingOfHeroes.shields(event.getEntity(), event.getSource(), event.getAmount(), false))
        {
            event.setCanceled(true);
        }
    }

    /**
     * LivingDamageEvent.Post carries the final damage after all reductions. Damage of the HOLY or
     * BLOOD type is skipped, so KingOfHeroes.landed never sees hits from those sources.
     */
    private static void kingStrikes(LivingDamageEvent.Post event)
    {
        if (!event.getSource().is(ExcaliburLogic.HOLY)
                && !event.getSource().is(CrescentRoseLogic.BLOOD))
        {
            KingOfHeroes.landed(event.getEntity(), event.getSource(), event.getNewDamage());
        }
    }

    private static void kingCasts(io.redspace.ironsspellbooks.api.events.SpellOnCastEvent event)
    {
        KingOfHeroes.cast(event.getEntity());
    }

    /**
     * The three quiet() calls take no entity. While any of them is true, every knockback on every
     * entity is cancelled.
     */
    private static void kingShoves(net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent
                                       event)
    {
        if (KingOfHeroes.quiet() || ExcaliburLogic.quiet() || CrescentRoseLogic.quiet())
        {
            event.setCanceled(true);
        }
    }

    /**
     * Runs for every living death on both sides. KingOfHeroes.died does its own filtering.
     */
    private static void kingFalls(LivingDeathEvent event)
    {
        KingOfHeroes.died(event.getEntity());
    }

    private static void kingLeaves(
            net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event)
    {
        KingOfHeroes.left(event.getEntity());
    }

    /**
     * StartTracking fires when a player begins receiving updates for the target entity. This is
     * the moment to send that player any state of the target it would otherwise lack.
     */
    private static void kingSeen(
            net.neoforged.neoforge.event.entity.player.PlayerEvent.StartTracking event)
    {
        KingOfHeroes.watched(event.getEntity(), event.getTarget());
    }

    /**
     * The three calls are chained, so each one receives the amount the previous call returned.
     * Reordering them changes which result the guard sees. The guard's last argument uses the same
     * cooldown test as wheelTurns, here on the entity being hurt.
     */
    private static void excaliburSwings(LivingIncomingDamageEvent event)
    {
        if (!event.getEntity().level().isClientSide)
        {
            event.setAmount(ExcaliburLogic.strike(event.getEntity(), event.getSource(),
                    event.getAmount()));
            event.setAmount(CrescentRoseLogic.strike(event.getEntity(), event.getSource(),
                    event.getAmount()));
            event.setAmount(ExcaliburMoves.guard(event.getEntity(), event.getSource(),
                    event.getAmount(), event.getEntity().invulnerableTime <= 10));
        }
    }

    /**
     * Both calls get the same final damage, with no side check, so any filtering happens inside
     * them.
     */
    private static void excaliburLands(LivingDamageEvent.Post event)
    {
        ExcaliburLogic.landed(event.getEntity(), event.getSource(), event.getNewDamage());
        CrescentRoseLogic.landed(event.getEntity(), event.getSource(), event.getNewDamage());
    }

    private static void excaliburFalls(LivingDeathEvent event)
    {
        ExcaliburLogic.died(event.getEntity());
        CrescentRoseLogic.died(event.getEntity());
    }

    /**
     * CrescentRoseParts.drops decides which parts drop, if any, using the dying mob's random
     * source and whether a player recently hit it. An empty result adds nothing.
     */
    private static void crescentRoseParts(LivingDropsEvent event)
    {
        net.minecraft.world.entity.LivingEntity dead = event.getEntity();
        for (net.minecraft.world.item.ItemStack part : CrescentRoseParts.drops(dead,
                event.isRecentlyHit(), dead.getRandom()))
        {
            // Each part spawns at the mob's position raised by 0.5 blocks. A mob dying at y=64.0
            // drops its parts at y=64.5.
            event.getDrops().add(new net.minecraft.world.entity.item.ItemEntity(dead.level(),
                    dead.getX(), dead.getY() + 0.5, dead.getZ(), part));
        }
    }

    private static void excaliburLeaves(
            net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event)
    {
        ExcaliburLogic.left(event.getEntity());
        CrescentRoseLogic.left(event.getEntity());
    }

    private static void excaliburSeen(
            net.neoforged.neoforge.event.entity.player.PlayerEvent.StartTracking event)
    {
        ExcaliburLogic.watched(event.getEntity(), event.getTarget());
    }

    /**
     * EntityTeleportEvent covers several teleport causes, such as commands and ender pearls. Any
     * of them is cancelled while refuseTeleport returns true for the entity.
     */
    private static void refuseTitanTeleport(EntityTeleportEvent event)
    {
        if (com.oblelin.titan.TitanTeleports.refuseTeleport(event.getEntity()))
        {
            event.setCanceled(true);
        }
    }

    /**
     * Server players only. A multiplier of 0 removes fall damage entirely. If GeppoLogic.cushions
     * is already true, TitanLanding.cushions is not called at all.
     */
    private static void landSoftly(LivingFallEvent event)
    {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player
                && (com.oblelin.movement.GeppoLogic.cushions(player)
                || com.oblelin.titan.TitanLanding.cushions(player)))
        {
            event.setDamageMultiplier(0f);
        }
    }

    /**
     * Only hits on entities are considered; block hits always pass. Cancelling stops the
     * projectile's impact with the entity.
     */
    private static void turnProjectiles(ProjectileImpactEvent event)
    {
        if (event.getRayTraceResult() instanceof net.minecraft.world.phys.EntityHitResult hit
                && !hit.getEntity().level().isClientSide
                && InfinityLogic.turnsAway(hit.getEntity(), event.getProjectile()))
        {
            event.setCanceled(true);
        }
    }

    /**
     * ServerTickEvent.Post fires once per server tick, after the worlds have ticked. The calls run
     * in this fixed order each tick, so each sees what the ones before it changed in the same
     * tick.
     */
    private static void bossTick(ServerTickEvent.Post event)
    {
        Rituals.tick(event.getServer());
        WheelLogic.tick(event.getServer());
        KingOfHeroes.tick(event.getServer());
        ExcaliburLogic.tick(event.getServer());
        ExcaliburMoves.tick(event.getServer());
        CrescentRoseLogic.tick(event.getServer());
        FloraTrials.tick(event.getServer());
    }

    /**
     * Only dismounts from a Mahoraga are considered. brain() may be null, so it is checked before
     * letsGo. Cancelling keeps the rider mounted.
     */
    private static void holdFast(net.neoforged.neoforge.event.entity.EntityMountEvent event)
    {
        if (event.isDismounting()
                && event.getEntityBeingMounted() instanceof MahoragaEntity boss
                && boss.brain() != null
                && !boss.brain().letsGo(event.getEntityMounting()))
        {
            event.setCanceled(true);
        }
    }

    /**
     * Mounting returns at once. For dismounts, each titan class gets its own independent check,
     * and any one that refuses cancels the dismount.
     */
    private static void titanHoldsRider(net.neoforged.neoforge.event.entity.EntityMountEvent event)
    {
        if (!event.isDismounting())
        {
            return;
        }
        if (event.getEntityBeingMounted() instanceof com.oblelin.entity.AttackTitanEntity titan
                && !titan.letsGo(event.getEntityMounting()))
        {
            event.setCanceled(true);
        }
        if (event.getEntityBeingMounted() instanceof com.oblelin.entity.ColossalTitanEntity
                        colossal
                && !colossal.letsGo(event.getEntityMounting()))
        {
            event.setCanceled(true);
        }
        if (event.getEntityBeingMounted() instanceof com.oblelin.entity.ArmoredTitanEntity armored
                && !armored.letsGo(event.getEntityMounting()))
        {
            event.setCanceled(true);
        }
    }

    /**
     * Ends a logging-out player's state in all three titan classes, so none of it carries over to
     * a player who is no longer online.
     */
    private static void titanRiderLeaves(
            net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event)
    {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)
        {
            com.oblelin.entity.AttackTitanEntity.endFor(player);
            com.oblelin.entity.ColossalTitanEntity.endFor(player);
            com.oblelin.entity.ArmoredTitanEntity.endFor(player);
        }
    }

    /**
     * The FloraVault check runs first, for any level, and returns early. When it refuses,
     * CityMender is never consulted.
     */
    private static void cityBreak(net.neoforged.neoforge.event.level.BlockEvent.BreakEvent event)
    {
        if (com.oblelin.flora.FloraVault.refusesBreaking(event.getState()))
        {
            event.setCanceled(true);
            return;
        }
        // CityMender only runs in a ServerLevel. A true result means the break is cancelled and
        // the block stays.
        if (event.getLevel() instanceof net.minecraft.server.level.ServerLevel level
                && com.oblelin.boss.CityMender.onBreak(level, event.getPlayer(), event.getPos(),
                        event.getState()))
        {
            event.setCanceled(true);
        }
    }

    private static void cityPlace(
            net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent event)
    {
        // Placements with no placing entity are skipped. The snapshot's state is the block as
        // placed.
        if (event.getLevel() instanceof net.minecraft.server.level.ServerLevel level
                && event.getEntity() != null)
        {
            com.oblelin.boss.CityMender.onPlace(level, event.getEntity(), event.getPos(),
                    event.getBlockSnapshot().getState());
        }
    }

    /**
     * getAffectedBlocks is the list of positions the explosion is about to destroy. CityMender
     * receives that list as the explosion holds it.
     */
    private static void cityBlast(net.neoforged.neoforge.event.level.ExplosionEvent.Detonate event)
    {
        if (event.getLevel() instanceof net.minecraft.server.level.ServerLevel level)
        {
            com.oblelin.boss.CityMender.onExplode(level, event.getAffectedBlocks());
        }
    }

    /**
     * Runs after each player's tick, server players only. FloraVault.guard shares this listener
     * rather than having its own.
     */
    private static void berserkerTick(
            net.neoforged.neoforge.event.tick.PlayerTickEvent.Post event)
    {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)
        {
            BerserkerLogic.tick(player);
            com.oblelin.flora.FloraVault.guard(player);
        }
    }

    /**
     * Pre runs before the damage is applied, for every living entity. The first block changes the
     * damage only when the target is a server player. The dealt check below then uses the possibly
     * changed amount.
     */
    private static void berserkerDamage(LivingDamageEvent.Pre event)
    {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)
        {
            float lands = BerserkerLogic.hurt(player, event.getSource(), event.getNewDamage());
            // The amount is written back only when BerserkerLogic.hurt returned a different value.
            if (lands != event.getNewDamage())
            {
                event.setNewDamage(lands);
            }
        }
        // Only direct melee hits by a player count as dealt damage
        if (event.getNewDamage() > 0
                && event.getSource().getEntity() instanceof net.minecraft.server.level.ServerPlayer
                attacker
                && event.getSource().getDirectEntity() == attacker)
        {
            BerserkerLogic.dealt(attacker, event.getEntity(), event.getNewDamage());
        }
    }

    /**
     * Multiplies the existing multiplier, so it stacks with other reductions. With BOOTS_FALL at
     * 40, a multiplier of 1.0 becomes 1.0 × (1 − 0.4) = 0.6.
     */
    private static void berserkerFall(
            net.neoforged.neoforge.event.entity.living.LivingFallEvent event)
    {
        if (event.getEntity() instanceof net.minecraft.world.entity.player.Player player
                && BerserkerLogic.wears(player,
                net.minecraft.world.entity.EquipmentSlot.FEET))
        {
            event.setDamageMultiplier(event.getDamageMultiplier()
                    * (1f - (float) BerserkerConfig.number(BerserkerKey.BOOTS_FALL) / 100f));
        }
    }

    /**
     * Every heal is cancelled, from any source, while the entity is bleeding and BLOCK_HEAL is on.
     * This is server-side only.
     */
    private static void berserkerHeal(
            net.neoforged.neoforge.event.entity.living.LivingHealEvent event)
    {
        if (!event.getEntity().level().isClientSide
                && BerserkerLogic.bleeding(event.getEntity())
                && BerserkerConfig.flag(BerserkerKey.BLOCK_HEAL))
        {
            event.setCanceled(true);
        }
    }

    /**
     * Reacts only when both the spell's caster and its target are server players. The heal amount
     * is passed on unchanged.
     */
    private static void berserkerCalmed(io.redspace.ironsspellbooks.api.events.SpellHealEvent event)
    {
        if (event.getTargetEntity() instanceof net.minecraft.server.level.ServerPlayer target
                && event.getEntity() instanceof net.minecraft.server.level.ServerPlayer healer)
        {
            BerserkerLogic.calmed(target, healer, event.getHealAmount());
        }
    }

    private static void berserkerDeath(LivingDeathEvent event)
    {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)
        {
            BerserkerLogic.died(player);
        }
    }

    private static void berserkerLogout(
            net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event)
    {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)
        {
            BerserkerLogic.loggedOut(player);
        }
    }

    /**
     * ServerStartedEvent fires once the server is running. Every registered spell is resolved and
     * cast to AbstractSpell before the list is handed over.
     */
    private static void spellFiles(ServerStartedEvent event)
    {
        SpellConfigFiles.clean(AnimeSpells.SPELLS.getEntries().stream()
                .map(s -> (AbstractSpell) s.get()).toList());
    }

    /**
     * Clears any stale pilot state for a server player first. getServer is null on a client-side
     * player, so the file step only runs on the server.
     */
    private static void spellLogin(PlayerEvent.PlayerLoggedInEvent event)
    {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)
        {
            AttackTitanEntity.releaseStalePilot(player);
        }
        if (event.getEntity().getServer() != null)
        {
            SpellConfigFiles.onLogin(event.getEntity().getServer(),
                    AnimeSpells.SPELLS.getEntries().stream().map(s -> (AbstractSpell) s.get())
                            .toList());
        }
    }

    /**
     * BreakSpeed fires repeatedly while a block is being mined, and cancelling it stops mining
     * progress. Creative players with instabuild are exempt. An empty position is skipped before
     * held is asked.
     */
    private static void cityGround(PlayerEvent.BreakSpeed event)
    {
        if (!event.getEntity().getAbilities().instabuild && event.getPosition().isPresent()
                && com.oblelin.boss.CityMender.held(event.getEntity().level(),
                event.getPosition().get()))
        {
            event.setCanceled(true);
        }
    }
}
