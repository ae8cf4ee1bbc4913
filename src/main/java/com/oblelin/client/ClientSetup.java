/*
 * Wires the mod's client side into the game: init must run once, with the mod event bus, and it
 * attaches every other method here as a listener, some on that bus and some on NeoForge.EVENT_BUS.
 * The mod-bus listeners run once at startup to register entity and block entity renderers,
 * particle providers, player and living-entity layers, curio renderers, an item property and an
 * arm pose. The game-bus listeners run every tick, frame or input and hand off to other client
 * classes for input, HUD, tooltip, camera, fog and in-world drawing. The class keeps two pieces of
 * state: worldDrawn, which limits in-world drawing to once per frame, and a cached reflective
 * Method used to move the camera.
 */
package com.oblelin.client;

import com.oblelin.ConfigSync;
import com.oblelin.FormLock;
import com.oblelin.client.boss.BossBar;
import com.oblelin.client.boss.BossCamera;
import com.oblelin.client.boss.BossClient;
import com.oblelin.client.boss.BossMusic;
import com.oblelin.client.boss.CityAir;
import com.oblelin.client.particle.AshParticle;
import com.oblelin.client.particle.BloomParticle;
import com.oblelin.client.particle.BossParticle;
import com.oblelin.client.particle.DebrisParticle;
import com.oblelin.client.particle.FlameParticle;
import com.oblelin.client.particle.GeppoParticle;
import com.oblelin.client.particle.GlowParticle;
import com.oblelin.client.particle.InfinityParticle;
import com.oblelin.client.particle.KiParticle;
import com.oblelin.client.particle.PlasmaParticle;
import com.oblelin.client.particle.SunGlowParticle;
import com.oblelin.client.particle.TitanParticle;
import com.oblelin.client.particle.WorldCutParticle;
import com.oblelin.client.render.AltarRenderer;
import com.oblelin.client.render.ApostleRenderer;
import com.oblelin.client.render.ArmoredTitanRenderer;
import com.oblelin.client.render.AttackTitanRenderer;
import com.oblelin.client.render.BlackAstaFirstPerson;
import com.oblelin.client.render.BlackAstaFormLayer;
import com.oblelin.client.render.BlackAstaFormRenderer;
import com.oblelin.client.render.BlackDividerWallRenderer;
import com.oblelin.client.render.BlackSlashRenderer;
import com.oblelin.client.render.ColossalTitanRenderer;
import com.oblelin.client.render.CruelSunRenderer;
import com.oblelin.client.render.DisintegrationRenderer;
import com.oblelin.client.render.ExcaliburBladeLayer;
import com.oblelin.client.render.ExcaliburGlowModel;
import com.oblelin.client.render.FiendRenderer;
import com.oblelin.client.render.FloraRenderer;
import com.oblelin.client.render.FlowerFieldRenderer;
import com.oblelin.client.render.GasterBlasterRenderer;
import com.oblelin.client.render.GrimoireCurioRenderer;
import com.oblelin.client.render.HellFlareRenderer;
import com.oblelin.client.render.HollowMaskLayer;
import com.oblelin.client.render.HollowMaskRenderer;
import com.oblelin.client.render.HollowPurpleRenderer;
import com.oblelin.client.render.InfinityAuraLayer;
import com.oblelin.client.render.InfinityRenderer;
import com.oblelin.client.render.KamehamehaRenderer;
import com.oblelin.client.render.Later;
import com.oblelin.client.render.MahoragaRenderer;
import com.oblelin.client.render.MahoragaShotRenderer;
import com.oblelin.client.render.RasenganRenderer;
import com.oblelin.client.render.RestingArmorRenderer;
import com.oblelin.client.render.SpiritRenderer;
import com.oblelin.client.render.SwordStoneRenderer;
import com.oblelin.client.render.WheelCurioRenderer;
import com.oblelin.client.render.WorldCutRenderer;
import com.oblelin.registry.ModBlocks;
import com.oblelin.registry.ModEntities;
import com.oblelin.registry.ModItems;
import com.oblelin.registry.ModParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client side wiring — renderers, particle sprites, layers, and the curio models. */
public final class ClientSetup {

    /**
     * Holds only static listeners, so the private constructor keeps it from being created.
     */
    private ClientSetup() {}

    /**
     * Each call adds every listener again, so a second call would make each handler run twice per
     * event. Mod-bus listeners are registration and lifecycle hooks. The NeoForge.EVENT_BUS
     * listeners after them are per-frame, per-tick and per-input hooks.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener(ClientSetup::registerRenderers);
        modBus.addListener(ClientSetup::curioRenderers);
        modBus.addListener(ClientSetup::crescentRose);
        modBus.addListener(ClientSetup::crescentRoseArms);
        modBus.addListener(ClientSetup::registerParticles);
        modBus.addListener(ClientSetup::addLayers);
        // the glow model over Excalibur's blade
        modBus.addListener(ExcaliburGlowModel::register);

        // CameraHooks.overlay goes on the mod bus, while CameraHooks.angles and CameraHooks.fov go
        // on the game bus further down, so that class is split across both buses.
        modBus.addListener(CameraHooks::overlay);
        // These register calls run right away during init, not inside a setup event, so each one
        // only sets up its own hooks and does nothing that must wait for a later startup stage.
        GeppoAnimations.register();
        RasenganClone.register();
        RasenganPoses.register();
        BlackAstaPoses.register();
        TitanAnimations.register();
        ExcaliburAnimations.register();
        PoseLock.register();

        // wipe synced config and per-session client state on logout
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent
                .LoggingOut event) -> {
            // Synced config is cleared before the other session state, so nothing from the server
            // that was just left is kept for the next connection.
            ConfigSync.clearRemote();
            ClientSessionReset.clearAll();
        });
        // For events with the same priority, listeners are called in the order they are added, so
        // excaliburHand sees each RenderHandEvent before titanHand does.
        NeoForge.EVENT_BUS.addListener(ClientSetup::excaliburHand);
        NeoForge.EVENT_BUS.addListener(ClientSetup::excaliburFrame);
        NeoForge.EVENT_BUS.addListener(ClientSetup::crescentRoseClick);
        NeoForge.EVENT_BUS.addListener(ClientSetup::crescentRoseSpin);
        NeoForge.EVENT_BUS.addListener(ClientSetup::titanClick);
        NeoForge.EVENT_BUS.addListener(ClientSetup::titanRider);
        NeoForge.EVENT_BUS.addListener(ClientSetup::titanHearts);
        NeoForge.EVENT_BUS.addListener(ClientSetup::titanHand);
        NeoForge.EVENT_BUS.addListener(ClientSetup::geppoInput);
        NeoForge.EVENT_BUS.addListener(CameraHooks::angles);
        NeoForge.EVENT_BUS.addListener(CameraHooks::fov);
        NeoForge.EVENT_BUS.addListener(ClientSetup::drawHud);
        NeoForge.EVENT_BUS.addListener(ClientSetup::scrollTooltip);
        NeoForge.EVENT_BUS.addListener(ClientSetup::drawScreen);
        NeoForge.EVENT_BUS.addListener(ClientSetup::wheelTooltip);
        NeoForge.EVENT_BUS.addListener(ClientSetup::drawUnderHud);
        NeoForge.EVENT_BUS.addListener(ClientSetup::clientTick);
        NeoForge.EVENT_BUS.addListener(ClientSetup::shakeCamera);
        NeoForge.EVENT_BUS.addListener(ClientSetup::moveCamera);
        NeoForge.EVENT_BUS.addListener(ClientSetup::pullCameraBack);
        NeoForge.EVENT_BUS.addListener(ClientSetup::cityFog);
        NeoForge.EVENT_BUS.addListener(ClientSetup::otherBossBars);
        NeoForge.EVENT_BUS.addListener(ClientSetup::cityFogColour);
        NeoForge.EVENT_BUS.addListener(ClientSetup::drawInWorld);
        // At LOWEST priority these run after every other listener at a higher priority for the
        // same render event. hideHelmet in Pre and showHelmet in Post bracket one entity's render,
        // so whatever is hidden is shown again once that entity is drawn.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ClientSetup::hideHelmet);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ClientSetup::showHelmet);
    }

    /**
     * Blocks only the attack key, and only while a local player exists and
     * CrescentRoseVisuals.eatsAttack says that player's attack should be taken. The null check
     * comes first, so eatsAttack never gets a null player.
     */
    private static void crescentRoseClick(InputEvent.InteractionKeyMappingTriggered event) {
        if (event.isAttack() && Minecraft.getInstance().player != null
                && CrescentRoseVisuals.eatsAttack(Minecraft.getInstance().player)) {
            // Turning off the hand swing stops the arm animation. Cancelling stops the attack
            // itself, so the click has no effect at all in the world.
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    /**
     * Two separate checks that can both cancel the same event. The first lets TitanClient take an
     * attack or use click and tells it which kind it is. The second blocks use and pick-block, but
     * not attack, while FormLock reports the player as locked.
     */
    private static void titanClick(InputEvent.InteractionKeyMappingTriggered event) {
        if ((event.isAttack() || event.isUseItem()) && TitanClient.eatsClick(event.isAttack())) {
            event.setSwingHand(false);
            event.setCanceled(true);
        }
        // The second check reads the player on its own because TitanClient.eatsClick is called
        // without one. A null player, such as before joining a world, skips only this lock check.
        net.minecraft.client.player.LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && (event.isUseItem() || event.isPickBlock())
                && FormLock.locked(player)) {
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    /**
     * While TitanHud is active, the vanilla health, armour and vehicle health layers are cancelled
     * one by one. Other vanilla HUD layers still draw, and TitanHud.render draws after them in
     * drawHud.
     */
    private static void titanHearts(net.neoforged.neoforge.client.event.RenderGuiLayerEvent.Pre event) {
        if (TitanHud.active()
                && (event.getName().equals(net.neoforged.neoforge.client.gui.VanillaGuiLayers.PLAYER_HEALTH)
                || event.getName().equals(net.neoforged.neoforge.client.gui.VanillaGuiLayers.ARMOR_LEVEL)
                || event.getName().equals(net.neoforged.neoforge.client.gui.VanillaGuiLayers.VEHICLE_HEALTH)))
            event.setCanceled(true);
    }

    /**
     * Hides the whole first-person hand while TitanHud is active. excaliburHand is registered
     * earlier, so if it cancels the event first, this listener is not called for that frame.
     */
    private static void titanHand(net.neoforged.neoforge.client.event.RenderHandEvent event) {
        if (TitanHud.active()) event.setCanceled(true);
    }

    /**
     * The early return matters: a player whose render has been cancelled must not also have
     * shrinkRider change the pose stack it shares with the rest of this render pass.
     */
    private static void titanRider(net.neoforged.neoforge.client.event.RenderPlayerEvent.Pre event) {
        if (TitanClient.hidesPlayer(event.getEntity())) { event.setCanceled(true); return; }
        TitanClient.shrinkRider(event.getEntity(), event.getPoseStack());
    }

    /**
     * CrescentRoseVisuals gives a spin angle in degrees for each entity id, smoothed by the
     * partial tick. Zero means no spin, and the pose stack is then left alone.
     */
    private static void crescentRoseSpin(net.neoforged.neoforge.client.event.RenderPlayerEvent.Pre event) {
        float spin = CrescentRoseVisuals.spin(event.getEntity().getId(), event.getPartialTick());
        // The yaw rotation is multiplied into the pose stack before the player model is drawn, so
        // the whole body turns around the vertical axis. For example, a spin of 90 turns the
        // player a quarter turn.
        if (spin != 0f) event.getPoseStack().mulPose(com.mojang.math.Axis.YP.rotationDegrees(spin));
    }

    /**
     * FMLClientSetupEvent work can run off the main thread, so the item property is registered
     * inside enqueueWork, which defers it to the main thread.
     */
    private static void crescentRose(net.neoforged.fml.event.lifecycle.FMLClientSetupEvent event) {
        // The "rifle" property is 1 when CrescentRoseItem.rifle says the stack is in that state
        // and 0 otherwise. Item model overrides can use this value to switch models.
        event.enqueueWork(() -> net.minecraft.client.renderer.item.ItemProperties.register(ModItems.CRESCENT_ROSE.get(),
                com.oblelin.ObleLinCommon.id("rifle"),
                (stack, level, entity, seed) -> com.oblelin.item.CrescentRoseItem.rifle(stack) ? 1f : 0f));
    }

    /** The arm pose for Crescent Rose held in the main hand. */
    private static void crescentRoseArms(
            net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent event) {
        // One anonymous extension object is registered for the Crescent Rose item only, and it
        // overrides just the arm pose.
        event.registerItem(new net.neoforged.neoforge.client.extensions.common.IClientItemExtensions() {
            @Override
            public net.minecraft.client.model.HumanoidModel.ArmPose getArmPose(
                    net.minecraft.world.entity.LivingEntity entity,
                    net.minecraft.world.InteractionHand hand, net.minecraft.world.item.ItemStack stack) {
                // Returning null for the off hand leaves that arm's pose to the normal logic. Only
                // the main hand gets CrescentRoseArms.pose().
                return hand == net.minecraft.world.InteractionHand.MAIN_HAND
                        ? CrescentRoseArms.pose() : null;
            }
        }, ModItems.CRESCENT_ROSE.get());
    }

    /**
     * Curios renderers are also registered through enqueueWork, so they are added on the main
     * thread during client setup.
     */
    private static void curioRenderers(net.neoforged.fml.event.lifecycle.FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            top.theillusivec4.curios.api.client.CuriosRendererRegistry
                    .register(ModItems.ANTI_MAGIC_GRIMOIRE.get(), GrimoireCurioRenderer::new);
            top.theillusivec4.curios.api.client.CuriosRendererRegistry
                    .register(ModItems.MAHORAGA_WHEEL.get(), WheelCurioRenderer::new);
        });
    }

    /**
     * Each entity type is paired with the constructor of the renderer that draws it. Any entity
     * type the client needs to draw must have an entry here, since this is the only place these
     * renderers are registered.
     */
    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.DISINTEGRATION.get(), DisintegrationRenderer::new);
        event.registerEntityRenderer(ModEntities.HELL_FLARE.get(), HellFlareRenderer::new);
        event.registerEntityRenderer(ModEntities.HOLLOW_PURPLE.get(), HollowPurpleRenderer::new);
        event.registerEntityRenderer(ModEntities.FLOWER_FIELD.get(), FlowerFieldRenderer::new);
        event.registerEntityRenderer(ModEntities.KAMEHAMEHA.get(), KamehamehaRenderer::new);
        event.registerEntityRenderer(ModEntities.GASTER_BLASTER.get(), GasterBlasterRenderer::new);
        event.registerEntityRenderer(ModEntities.RASENGAN.get(), RasenganRenderer::new);
        event.registerEntityRenderer(ModEntities.CRUEL_SUN.get(), CruelSunRenderer::new);
        event.registerEntityRenderer(ModEntities.INFINITY.get(), InfinityRenderer::new);
        event.registerEntityRenderer(ModEntities.HOLLOW_MASK.get(), HollowMaskRenderer::new);
        event.registerEntityRenderer(ModEntities.BLACK_ASTA_FORM.get(), BlackAstaFormRenderer::new);
        event.registerEntityRenderer(ModEntities.BLACK_DIVIDER_WALL.get(), BlackDividerWallRenderer::new);
        event.registerEntityRenderer(ModEntities.BLACK_SLASH.get(), BlackSlashRenderer::new);
        event.registerEntityRenderer(ModEntities.WORLD_CUT.get(), WorldCutRenderer::new);
        event.registerEntityRenderer(ModEntities.MAHORAGA.get(), MahoragaRenderer::new);
        event.registerEntityRenderer(ModEntities.MAHORAGA_SHOT.get(), MahoragaShotRenderer::new);
        event.registerEntityRenderer(ModEntities.FLORA.get(), FloraRenderer::new);
        event.registerEntityRenderer(ModEntities.RESTING_ARMOR.get(), RestingArmorRenderer::new);
        event.registerEntityRenderer(ModEntities.BERSERK_SPIRIT.get(), SpiritRenderer::new);
        event.registerEntityRenderer(ModEntities.BERSERK_FIEND.get(), FiendRenderer::new);
        event.registerEntityRenderer(ModEntities.BERSERK_APOSTLE.get(), ApostleRenderer::new);
        event.registerEntityRenderer(ModEntities.ATTACK_TITAN.get(), AttackTitanRenderer::new);
        event.registerEntityRenderer(ModEntities.COLOSSAL_TITAN.get(), ColossalTitanRenderer::new);
        event.registerEntityRenderer(ModEntities.ARMORED_TITAN.get(), ArmoredTitanRenderer::new);

        // Block entity renderers are registered through the same event, for the altar and
        // sword-stone block entity types.
        event.registerBlockEntityRenderer(ModBlocks.ALTAR_ENTITY.get(), AltarRenderer::new);
        event.registerBlockEntityRenderer(ModBlocks.SWORD_STONE_ENTITY.get(), SwordStoneRenderer::new);
    }

    /**
     * Player renderers are reached per skin model, not through getEntityTypes, so player layers
     * are added in the first loop. Within one renderer, layers are added in order: form, aura,
     * mask, blade.
     */
    private static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model skin : event.getSkins()) {
            if (event.getSkin(skin) instanceof PlayerRenderer renderer) {
                // The form layer gets a flag that is true only for the slim skin model, so it can
                // match narrow and wide arms. The other three layers are built the same way for
                // both models.
                renderer.addLayer(new BlackAstaFormLayer(renderer, skin == PlayerSkin.Model.SLIM));
                renderer.addLayer(new InfinityAuraLayer(renderer));
                renderer.addLayer(new HollowMaskLayer(renderer));
                renderer.addLayer(new ExcaliburBladeLayer(renderer));
            }
        }
        // Every entity type whose renderer is a LivingEntityRenderer gets one StoneLayer.
        // Renderers of any other kind are skipped by the instanceof test.
        for (EntityType<?> type : event.getEntityTypes()) {
            if (event.getRenderer(type) instanceof net.minecraft.client.renderer.entity.LivingEntityRenderer<?, ?> living) {
                stone(living);
            }
        }
    }

    /**
     * The raw LivingEntityRenderer parameter lets a single call add a StoneLayer to renderers
     * whose entity and model type arguments are only known as wildcards. The suppressed warnings
     * cover that unchecked raw use.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void stone(net.minecraft.client.renderer.entity.LivingEntityRenderer living) {
        living.addLayer(new StoneLayer<>(living));
    }

    /**
     * Each particle type gets a provider factory that receives that type's sprite set. Types that
     * share a provider class behave the same way but draw from their own sprites.
     */
    private static void registerParticles(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(ModParticles.MOTE.get(), GlowParticle.MoteProvider::new);
        event.registerSpriteSet(ModParticles.SPARK.get(), GlowParticle.SparkProvider::new);
        event.registerSpriteSet(ModParticles.DUST.get(), DebrisParticle.DustProvider::new);
        event.registerSpriteSet(ModParticles.SHARD.get(), DebrisParticle.ShardProvider::new);
        // The HP_ types reuse the dust, shard and spark providers of the plain types above, so
        // only their particle type and sprite set differ.
        event.registerSpriteSet(ModParticles.HP_DUST.get(), DebrisParticle.DustProvider::new);
        event.registerSpriteSet(ModParticles.HP_SHARD.get(), DebrisParticle.ShardProvider::new);
        event.registerSpriteSet(ModParticles.HP_SPARK.get(), GlowParticle.SparkProvider::new);
        event.registerSpriteSet(ModParticles.EMBER.get(), FlameParticle.EmberProvider::new);
        event.registerSpriteSet(ModParticles.DARK_FLAME.get(), FlameParticle.DarkFlameProvider::new);
        event.registerSpriteSet(ModParticles.ASH.get(), AshParticle.Provider::new);
        // When several particle types share one provider class, the second constructor argument is
        // the only thing that tells them apart. Changing or reusing one of these numbers changes
        // which variant that particle type produces.
        event.registerSpriteSet(ModParticles.TITAN_SMOKE.get(), s -> new TitanParticle.Provider(s, 0));
        event.registerSpriteSet(ModParticles.TITAN_SPARK.get(), s -> new TitanParticle.Provider(s, 1));
        event.registerSpriteSet(ModParticles.TITAN_BLOOD.get(), s -> new TitanParticle.Provider(s, 2));
        event.registerSpriteSet(ModParticles.PLASMA_BLUE.get(),
                s -> new PlasmaParticle.Provider(s, PlasmaParticle.Kind.BLUE));
        event.registerSpriteSet(ModParticles.PLASMA_RED.get(),
                s -> new PlasmaParticle.Provider(s, PlasmaParticle.Kind.RED));
        event.registerSpriteSet(ModParticles.PLASMA_VIOLET.get(),
                s -> new PlasmaParticle.Provider(s, PlasmaParticle.Kind.VIOLET));
        event.registerSpriteSet(ModParticles.BUBBLE.get(),
                s -> new PlasmaParticle.Provider(s, PlasmaParticle.Kind.BUBBLE));
        event.registerSpriteSet(ModParticles.BLOOM_MOTE.get(), s -> new BloomParticle.Provider(s, false));
        event.registerSpriteSet(ModParticles.PETAL.get(), s -> new BloomParticle.Provider(s, true));
        event.registerSpriteSet(ModParticles.KI.get(), KiParticle.MoteProvider::new);
        event.registerSpriteSet(ModParticles.KI_BOLT.get(), KiParticle.BoltProvider::new);
        event.registerSpriteSet(ModParticles.PEBBLE.get(), KiParticle.PebbleProvider::new);
        event.registerSpriteSet(ModParticles.SUN_SPARK.get(), SunGlowParticle.SparkProvider::new);
        event.registerSpriteSet(ModParticles.SUN_WISP.get(), SunGlowParticle.WispProvider::new);
        // INFINITY_CONTACT is registered with registerSpecial and a single provider instance, so
        // it gets no sprite set, unlike every other type here.
        event.registerSpecial(ModParticles.INFINITY_CONTACT.get(),
                new InfinityParticle.ContactProvider());
        event.registerSpriteSet(ModParticles.INFINITY_RIPPLE.get(), s -> new InfinityParticle.Provider(s, 0));
        event.registerSpriteSet(ModParticles.INFINITY_BURST.get(), s -> new InfinityParticle.Provider(s, 1));
        event.registerSpriteSet(ModParticles.INFINITY_SPARK.get(), s -> new InfinityParticle.Provider(s, 2));
        event.registerSpriteSet(ModParticles.INFINITY_STREAK.get(), s -> new InfinityParticle.Provider(s, 3));
        event.registerSpriteSet(ModParticles.INFINITY_ARC.get(), s -> new InfinityParticle.Provider(s, 4));
        event.registerSpriteSet(ModParticles.INFINITY_WISP.get(), s -> new InfinityParticle.Provider(s, 5));
        event.registerSpriteSet(ModParticles.INFINITY_DROP.get(), s -> new InfinityParticle.Provider(s, 6));
        event.registerSpriteSet(ModParticles.INFINITY_FLAKE.get(), s -> new InfinityParticle.Provider(s, 7));
        event.registerSpriteSet(ModParticles.GEPPO_RING.get(), s -> new GeppoParticle.Provider(s, 0));
        event.registerSpriteSet(ModParticles.GEPPO_RING_THIN.get(), s -> new GeppoParticle.Provider(s, 1));
        event.registerSpriteSet(ModParticles.GEPPO_FLASH.get(), s -> new GeppoParticle.Provider(s, 2));
        event.registerSpriteSet(ModParticles.GEPPO_STREAK.get(), s -> new GeppoParticle.Provider(s, 3));
        event.registerSpriteSet(ModParticles.GEPPO_PUFF.get(), s -> new GeppoParticle.Provider(s, 4));
        event.registerSpriteSet(ModParticles.GEPPO_SPARK.get(), s -> new GeppoParticle.Provider(s, 5));
        event.registerSpriteSet(ModParticles.WCS_SPARK.get(), s -> new WorldCutParticle.Provider(s, 0));
        event.registerSpriteSet(ModParticles.WCS_STREAK.get(), s -> new WorldCutParticle.Provider(s, 1));
        event.registerSpriteSet(ModParticles.WCS_MOTE.get(), s -> new WorldCutParticle.Provider(s, 2));
        event.registerSpriteSet(ModParticles.WCS_FLECK.get(), s -> new WorldCutParticle.Provider(s, 3));
        event.registerSpriteSet(ModParticles.BOSS_CUT.get(), s -> new BossParticle.Provider(s, 0));
        event.registerSpriteSet(ModParticles.BOSS_RING.get(), s -> new BossParticle.Provider(s, 1));
        event.registerSpriteSet(ModParticles.BOSS_AIR.get(), s -> new BossParticle.Provider(s, 2));
        event.registerSpriteSet(ModParticles.BOSS_DUST.get(), s -> new BossParticle.Provider(s, 3));
        event.registerSpriteSet(ModParticles.BOSS_FLECK.get(), s -> new BossParticle.Provider(s, 4));
        event.registerSpriteSet(ModParticles.BOSS_SHARD.get(), s -> new BossParticle.Provider(s, 5));
        event.registerSpriteSet(ModParticles.BOSS_SPARK.get(), s -> new BossParticle.Provider(s, 6));
        event.registerSpriteSet(ModParticles.BOSS_MOTE.get(), s -> new BossParticle.Provider(s, 7));
        event.registerSpriteSet(ModParticles.BOSS_WHEEL.get(), s -> new BossParticle.Provider(s, 8));
        event.registerSpriteSet(ModParticles.BOSS_LINE.get(), s -> new BossParticle.Provider(s, 9));
        event.registerSpriteSet(ModParticles.BOSS_BAND.get(), s -> new BossParticle.Provider(s, 10));
    }

    /**
     * Runs after the vanilla HUD, so everything here draws on top of it, and later calls draw over
     * earlier ones. The boss bar and boss camera bars are drawn last.
     */
    private static void drawHud(net.neoforged.neoforge.client.event.RenderGuiEvent.Post event) {
        TitanHud.render(event.getGuiGraphics());
        ChantHud.render(event.getGuiGraphics());
        CalloutHud.render(event.getGuiGraphics());
        WorldCutHud.render(event.getGuiGraphics(), event.getPartialTick().getGameTimeDeltaPartialTick(false));
        GeppoHud.render(event.getGuiGraphics(), event.getPartialTick().getGameTimeDeltaPartialTick(false));
        BerserkerHud.render(event.getGuiGraphics(), event.getPartialTick().getGameTimeDeltaPartialTick(false));
        BerserkerBanner.render(event.getGuiGraphics(), event.getPartialTick().getGameTimeDeltaPartialTick(false));
        // The two boss calls get getGameTimeDeltaPartialTick(true). All the other HUD calls here
        // and in drawUnderHud pass false.
        BossBar.render(event.getGuiGraphics(), event.getPartialTick().getGameTimeDeltaPartialTick(true));
        BossCamera.bars(event.getGuiGraphics(), event.getPartialTick().getGameTimeDeltaPartialTick(true));
    }

    /**
     * Both helpers add to the same tooltip list, so any lines from ScrollTooltip come before any
     * lines from BossTooltips.
     */
    private static void scrollTooltip(net.neoforged.neoforge.event.entity.player.ItemTooltipEvent event) {
        ScrollTooltip.add(event.getItemStack(), event.getToolTip());
        com.oblelin.client.boss.BossTooltips.add(event.getItemStack(), event.getToolTip());
    }

    /**
     * When TooltipScroll reports that it used the vertical wheel delta, the event is cancelled so
     * the open screen does not scroll as well.
     */
    private static void wheelTooltip(net.neoforged.neoforge.client.event.ScreenEvent.MouseScrolled.Pre event) {
        if (TooltipScroll.scroll(event.getScrollDeltaY())) event.setCanceled(true);
    }

    /**
     * Runs after the screen has finished drawing, so HopeTooltip draws over the screen at the
     * current mouse position.
     */
    private static void drawScreen(net.neoforged.neoforge.client.event.ScreenEvent.Render.Post event) {
        HopeTooltip.draw(event.getGuiGraphics(), event.getScreen(),
                event.getMouseX(), event.getMouseY());
    }

    /**
     * Runs before the vanilla HUD, so these overlays sit underneath it. The partial tick is read
     * once and shared by all four calls.
     */
    private static void drawUnderHud(net.neoforged.neoforge.client.event.RenderGuiEvent.Pre event) {
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        BerserkerHud.renderUnder(event.getGuiGraphics(), partial);
        CruelSunCinematics.drawOverlay(event.getGuiGraphics(), partial);
        InfinityEdge.render(event.getGuiGraphics(), partial);
        WorldCutHud.renderUnder(event.getGuiGraphics(), partial);
    }

    /**
     * Set when the in-world effects have been drawn in the current frame. It is cleared again at
     * the AFTER_ENTITIES stage, which marks the start of the next frame's pass.
     */
    private static boolean worldDrawn;

    /**
     * Hides helmet or form parts on the entity just before it is drawn.
     */
    private static void hideHelmet(
            net.neoforged.neoforge.client.event.RenderLivingEvent.Pre<?, ?> event) {
        HollowMaskVisuals.hideHelmet(event.getEntity());
        BlackAstaHiding.hide(event.getEntity());
    }

    /**
     * Shows again what hideHelmet hid, once that entity's render is finished.
     */
    private static void showHelmet(
            net.neoforged.neoforge.client.event.RenderLivingEvent.Post<?, ?> event) {
        HollowMaskVisuals.showHelmet(event.getEntity());
        BlackAstaHiding.show(event.getEntity());
    }

    /**
     * Runs once per client tick after the game's own tick. The helmet and Black Asta restore calls
     * come first, before any of the visual and boss ticks.
     */
    private static void clientTick(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
        // Brings back helmets and hidden parts in bulk each tick, on top of the per-entity
        // showHelmet in render Post.
        HollowMaskVisuals.restoreHelmets();
        BlackAstaHiding.showAll();
        CruelSunCinematics.tick();
        TitanClient.tick();
        TitanShiftVisuals.tick();
        ColossalShiftVisuals.tick();
        ArmoredShiftVisuals.tick();
        GeppoClient.tick();
        UndertaleTargetPreview.tick();
        BerserkerClient.tick();
        CastSpeed.tick();
        BossBar.tick();
        BossClient.tick();
        BossCamera.tick();
        BossMusic.tickAll();
        CityAir.tick();
        KingOfHeroesVisuals.tick();
        ExcaliburVisuals.tick();
        CrescentRoseVisuals.tick();
    }

    /**
     * Only the local player's movement input is passed on. The three handlers share the same
     * mutable input object in this order, so each one sees any change the ones before it made.
     */
    private static void geppoInput(net.neoforged.neoforge.client.event.MovementInputUpdateEvent event) {
        if (event.getEntity() instanceof net.minecraft.client.player.LocalPlayer player) {
            GeppoClient.onInput(player, event.getInput());
            KingOfHeroesVisuals.onInput(player, event.getInput());
            ExcaliburVisuals.onInput(player, event.getInput());
        }
    }

    /**
     * Excalibur is checked first, so its colours win. Crescent Rose uses its own frame only when
     * the item is not Excalibur, and tooltips for any other item keep their colours.
     */
    private static void excaliburFrame(net.neoforged.neoforge.client.event.RenderTooltipEvent.Color event) {
        boolean excalibur = event.getItemStack().getItem() instanceof com.oblelin.item.ExcaliburItem;
        if (excalibur || event.getItemStack().getItem() instanceof com.oblelin.item.CrescentRoseItem) {
            // The frame array must have at least four entries, in this order: background start,
            // background end, border start, border end.
            int[] frame = excalibur
                    ? com.oblelin.item.ExcaliburTooltip.frame()
                    : com.oblelin.item.CrescentRoseTooltip.frame();
            event.setBackgroundStart(frame[0]);
            event.setBackgroundEnd(frame[1]);
            event.setBorderStart(frame[2]);
            event.setBorderEnd(frame[3]);
        }
    }

    /**
     * The first-person renderers are tried in order. The first one that returns true has drawn the
     * hand itself, so the vanilla hand is cancelled and the rest are skipped. With no local
     * player, nothing is drawn or cancelled.
     */
    private static void excaliburHand(net.neoforged.neoforge.client.event.RenderHandEvent event) {
        if (Minecraft.getInstance().player == null) return;
        if (BlackAstaFirstPerson.render(event.getPoseStack(), event.getMultiBufferSource(),
                event.getPackedLight(), Minecraft.getInstance().player,
                event.getHand(), event.getEquipProgress(), event.getPartialTick())) {
            event.setCanceled(true);
            return;
        }
        // CrescentRoseHand and ExcaliburHand also get the held stack and swing progress.
        // BlackAstaFirstPerson does not get them.
        if (CrescentRoseHand.render(event.getPoseStack(), event.getMultiBufferSource(),
                event.getPackedLight(), Minecraft.getInstance().player,
                event.getHand(), event.getItemStack(),
                event.getSwingProgress(), event.getEquipProgress(), event.getPartialTick())) {
            event.setCanceled(true);
            return;
        }
        if (ExcaliburHand.render(event.getPoseStack(), event.getMultiBufferSource(),
                event.getPackedLight(), Minecraft.getInstance().player,
                event.getHand(), event.getItemStack(),
                event.getSwingProgress(), event.getEquipProgress(), event.getPartialTick())) {
            event.setCanceled(true);
            return;
        }
        // Reached only when no earlier renderer took over. The blade layer draws in addition to
        // the vanilla hand, without cancelling it.
        ExcaliburBladeLayer.firstPerson(event.getPoseStack(), event.getMultiBufferSource(),
                Minecraft.getInstance().player, event.getHand(), event.getItemStack(),
                event.getSwingProgress(), event.getEquipProgress(), event.getPartialTick());
    }

    /** Draws the world effects once per frame and flushes the deferred translucent work. */
    private static void drawInWorld(
            net.neoforged.neoforge.client.event.RenderLevelStageEvent event) {
        // Several stages of the same frame each call this method. The stage decides whether it
        // resets the guard, draws the effects, flushes Later, or does nothing.
        var stage = event.getStage();
        // Resetting at AFTER_ENTITIES happens before the draw check in the same call. So when
        // Later.world() is false, the effects are drawn at this same stage.
        if (stage == net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage
                .AFTER_ENTITIES) worldDrawn = false;
        boolean flush = stage == net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage
                .AFTER_PARTICLES;
        // Draws at most once per frame, at AFTER_TRANSLUCENT_BLOCKS when Later.world() is true, or
        // at AFTER_ENTITIES otherwise. AFTER_PARTICLES also triggers a draw when the guard is
        // still clear. For example, with Later.world() true, AFTER_ENTITIES only clears the guard,
        // and AFTER_TRANSLUCENT_BLOCKS then draws and sets it.
        if (!worldDrawn && (flush || stage == (Later.world()
                ? net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                : net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_ENTITIES))) {
            // The guard is set before drawing, so later stages in the same frame skip the draw
            // even if one of these renderers throws.
            worldDrawn = true;
            KingOfHeroesVisuals.render(event.getPoseStack(), event.getCamera(),
                    event.getPartialTick().getGameTimeDeltaPartialTick(false));
            ExcaliburVisuals.render(event.getPoseStack(), event.getCamera(),
                    event.getPartialTick().getGameTimeDeltaPartialTick(false));
            CrescentRoseVisuals.render(event.getPoseStack(), event.getCamera(),
                    event.getPartialTick().getGameTimeDeltaPartialTick(false));
            TitanShiftVisuals.render(event.getPoseStack(), event.getCamera(),
                    event.getPartialTick().getGameTimeDeltaPartialTick(false));
            ColossalShiftVisuals.render(event.getPoseStack(), event.getCamera(),
                    event.getPartialTick().getGameTimeDeltaPartialTick(false));
            ArmoredShiftVisuals.render(event.getPoseStack(), event.getCamera(),
                    event.getPartialTick().getGameTimeDeltaPartialTick(false));
            TitanGround.render(event.getPoseStack(), event.getCamera(),
                    event.getPartialTick().getGameTimeDeltaPartialTick(false));
        }
        // Later is flushed at AFTER_TRANSLUCENT_BLOCKS and again at AFTER_PARTICLES, so it can be
        // flushed twice per frame. On a stage that both draws and flushes, the draw comes first,
        // so anything it hands to Later goes out in that same flush.
        if (flush || stage == net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage
                .AFTER_TRANSLUCENT_BLOCKS) Later.flush();
    }

    /**
     * Holds the Camera.setPosition method, found by reflection on first use and kept for later
     * calls. It stays null until a camera position override is first needed.
     */
    private static java.lang.reflect.Method setPosition;

    /**
     * Uses the FOV event as its per-frame hook. It first lets BerserkerClient steady itself, then
     * adjusts the FOV, then may move the camera to a new position.
     */
    private static void moveCamera(net.neoforged.neoforge.client.event.ViewportEvent.ComputeFov event) {
        BerserkerClient.steady();
        float partial = (float) event.getPartialTick();
        // The Cruel Sun FOV bonus applies only when the configured FOV is in use, and the total is
        // capped at 150. For example, a base of 70 plus a bonus of 100 gives min(150, 170), which
        // is 150.
        if (event.usedConfiguredFov()) {
            event.setFOV(Math.min(150.0, event.getFOV() + CruelSunCinematics.fov(partial)));
        }
        net.minecraft.world.phys.Vec3 to = KamehamehaCamera.place(event.getCamera());
        // A position from BossCamera replaces the Kamehameha one. With neither one set, the camera
        // is left where it is.
        net.minecraft.world.phys.Vec3 shot = com.oblelin.client.boss.BossCamera.place();
        if (shot != null) to = shot;
        if (to == null) return;
        try {
            // The first successful lookup is stored in setPosition, so later calls skip the
            // lookup. If the lookup throws, the field stays null and the lookup is tried again
            // next time.
            if (setPosition == null) {
                setPosition = net.minecraft.client.Camera.class.getDeclaredMethod(
                        "setPosition", double.class, double.class, double.class);
                setPosition.setAccessible(true);
            }
            // The position is set on the event's camera while the FOV is being computed. Any
            // ReflectiveOperationException is swallowed, and the camera then keeps its normal
            // position for that frame.
            setPosition.invoke(event.getCamera(), to.x, to.y, to.z);
        } catch (ReflectiveOperationException ignored) {}
    }

    /**
     * Makes the third-person camera distance longer by the Cruel Sun pull-back amount. The partial
     * tick comes from the game timer because this event does not carry one.
     */
    private static void pullCameraBack(
            net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent event) {
        float partial = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true);
        // The pull-backs are added to whatever distance earlier listeners left. For example, a
        // distance of 4 with a pull-back of 6 becomes 10.
        event.setDistance(event.getDistance() + (float) (CruelSunCinematics.pullBack(partial)
                + TitanShiftVisuals.pull(partial) + ColossalShiftVisuals.pull(partial)
                + ArmoredShiftVisuals.pull(partial)));
    }

    /**
     * The order matters. BossCamera.look can replace yaw and pitch outright, and the shake and
     * Cruel Sun offsets are added after that, so they shake the boss view too.
     */
    private static void shakeCamera(net.neoforged.neoforge.client.event.ViewportEvent.ComputeCameraAngles event) {
        float[] look = BossCamera.look(event.getCamera(),
                event.getYaw(), event.getPitch(), (float) event.getPartialTick());
        // A null result from look keeps the event's yaw and pitch. A non-null one must hold yaw at
        // index 0 and pitch at index 1.
        if (look != null) {
            event.setYaw(look[0]);
            event.setPitch(look[1]);
        }
        // ScreenShake offsets and Cruel Sun angles stack together. For example, a yaw of 90 with
        // shakes of 1.5 and 2 ends at 93.5.
        add(event, ScreenShake.offsets());
        add(event, CruelSunCinematics.angles((float) event.getPartialTick()));
    }

    /**
     * Runs once for each vanilla boss bar drawn in a frame. Apostle bars get a custom drawing in
     * place of the vanilla one.
     */
    private static void otherBossBars(
            net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent.BossEventProgress event) {
        if (com.oblelin.client.boss.ApostleBossBar.isApostleBar(event.getBossEvent())) {
            event.setCanceled(true);
            // Cancelling stops the vanilla bar from drawing, and the increment sets how far down
            // the next bar starts. So the custom Apostle row gets its own height in the stack of
            // bars.
            event.setIncrement(com.oblelin.client.boss.ApostleBossBar.rowHeight());
            com.oblelin.client.boss.ApostleBossBar.draw(event.getGuiGraphics(),
                    event.getBossEvent(), event.getX(), event.getY());
        }
        // BossBar.others is counted for every bar event that reaches this listener, including
        // Apostle bars.
        com.oblelin.client.boss.BossBar.others++;
    }

    /**
     * Changes only terrain fog, and only while CityAir.inSmoke is true. Sky fog and out-of-smoke
     * frames keep their normal settings.
     */
    private static void cityFog(
            net.neoforged.neoforge.client.event.ViewportEvent.RenderFog event) {
        // The mode is checked before inSmoke, so the smoke check is skipped for non-terrain fog.
        if (event.getMode() != net.minecraft.client.renderer.FogRenderer.FogMode.FOG_TERRAIN
                || !CityAir.inSmoke()) return;
        event.setFarPlaneDistance(CityAir.far(event.getFarPlaneDistance()));
        // The near plane is capped at 45 percent of the new far plane, so fog starts before the
        // far distance. For example, a far plane of 32 with a near plane of 20 gives min(20,
        // 14.4), which is 14.4.
        event.setNearPlaneDistance(Math.min(event.getNearPlaneDistance(),
                event.getFarPlaneDistance() * 0.45f));
        // For RenderFog, the new far and near planes are applied only when the event is cancelled,
        // so leaving out this line would throw both changes away.
        event.setCanceled(true);
    }

    /**
     * Tints the fog colour only while in smoke, so it matches the shorter fog planes from cityFog.
     */
    private static void cityFogColour(
            net.neoforged.neoforge.client.event.ViewportEvent.ComputeFogColor event) {
        if (!CityAir.inSmoke()) return;
        // CityAir.tint gets each channel together with its index, with 0 for red, 1 for green and
        // 2 for blue.
        event.setRed(CityAir.tint(event.getRed(), 0));
        event.setGreen(CityAir.tint(event.getGreen(), 1));
        event.setBlue(CityAir.tint(event.getBlue(), 2));
    }

    /**
     * Adds a yaw, pitch and roll offset to the camera angles. When the source has nothing to add,
     * it returns null and the angles are left unchanged.
     */
    private static void add(net.neoforged.neoforge.client.event.ViewportEvent.ComputeCameraAngles event,
                            float[] shake) {
        // A non-null array must have at least three entries, in the order yaw, pitch, roll.
        if (shake == null) return;
        event.setYaw(event.getYaw() + shake[0]);
        event.setPitch(event.getPitch() + shake[1]);
        event.setRoll(event.getRoll() + shake[2]);
    }
}
