// Stand-in for Minecraft's client: holds the client level, the local player, the camera, options and the HUD; the host ticks it and draws frames that draw nothing.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;

/**
 * Unlike Minecraft's client, which is fed over a network connection and runs its own loop, this
 * one copies the in-process server's entities, block entities and local player state each tick,
 * and the host drives its ticks and frames.
 */
public class Minecraft {
    private static Minecraft instance;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final GameRenderer gameRenderer = new GameRenderer();
    private final TextureManager textureManager = new TextureManager();
    public final ParticleEngine particleEngine = new ParticleEngine(textureManager);
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private final ModelManager modelManager = new ModelManager();
    private final ItemRenderer itemRenderer = new ItemRenderer(modelManager);
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(new ItemInHandRenderer(itemRenderer));
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final Window window = new Window();
    private final DeltaTracker timer = new DeltaTracker();
    private final ResourceManager resourceManager = ResourceManager.classpathStandIn("assets");
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    public HitResult hitResult;
    private boolean attackWasDown, useWasDown;
    /** Host-only: true while the client plays on a server it doesn't host; the in-process server then stands for that one. */
    public boolean remoteStandIn;
    private final Map<Entity, Entity> mirrors = new HashMap<>();
    /** How many of the packets sent to the local player's server player the client has read. */
    private int packetsRead;
    private static final Map<Class<?>, List<EntityDataAccessor<?>>> DATA_KEYS = new HashMap<>();
    /** Entities and block entities drawn in the last frame, and the camera's last field of view. */
    public int renderedEntities, renderedBlockEntities;
    public double fov;

    public static synchronized Minecraft getInstance() {
        // Creates the instance on the first call, whereas Minecraft's getInstance returns the one
        // made at startup.
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public static boolean useShaderTransparency() {
        // Always false here, whereas Minecraft returns true under Fabulous graphics.
        return false;
    }

    /** Host-only: builds the registered entity and block entity renderers (the loader then posts AddLayers). */
    public void createRenderersStandIn() {
        entityRenderDispatcher.createRenderersStandIn(new EntityRendererProvider.Context(this));
        blockEntityRenderDispatcher.createRenderersStandIn(new BlockEntityRendererProvider.Context(this));
    }

    /** Host-only: joins a world; creates the client level and the local player in it (as the integrated server's first player, when there is one). */
    public void joinStandIn() {
        level = new ClientLevel(this, Level.OVERWORLD);
        particleEngine.setLevel(level);
        gameMode = new MultiPlayerGameMode();
        var server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        var same = server == null || server.getPlayerList().getPlayers().isEmpty() ? null : server.getPlayerList().getPlayers().get(0);
        if (server != null) level.setGameTime(server.overworld().getGameTime());
        player = new LocalPlayer(level, same != null ? same.getGameProfile() : new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes()), "Player"));
        if (same != null) {
            player.setId(same.getId());
            player.moveTo(same.getX(), same.getY(), same.getZ(), same.getYRot(), same.getXRot());
            same.clientMovesStandIn = true;
            packetsRead = same.connection.sentStandIn().size();
        }
        level.addFreshEntity(player);
        net.neoforged.neoforge.network.PacketDistributor.deliverPendingStandIn();
    }

    /** Host-only: one client tick. */
    public void tickStandIn() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) screen.tick();
        if (player != null && level != null) {
            clicks();
            player.input.jumping = options.keyJump.isDown();
            player.input.shiftKeyDown = options.keyShift.isDown();
            player.input.tickStandIn();
            NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(player, player.input));
            level.tickStandIn();
            mirror();
            pick();
            for (AbstractClientPlayer p : level.players()) dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess.getPlayerAnimLayer(p).tick();
            particleEngine.tick();
        }
        soundManager.tickStandIn();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /**
     * The integrated server's entities reach the client level as client copies, as entity tracking does: a new one is
     * made from the server entity's saved data with its id (another player as a remote player), then follows its position,
     * rotation, motion, synched data, and for a living one its attributes and equipment; it leaves when the server entity
     * does. Who rides what follows the server, as passenger packets do. Block entities come as client copies, made from
     * their type and update tag and loaded on the client, as chunk data brings them; update packets refresh them.
     */
    private void mirror() {
        var server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        Level source = server == null ? null : server.getLevel(level.dimension());
        if (source == null) return;
        ServerPlayer self = server.getPlayerList().getPlayer(player.getUUID());
        // The server's clock, as its time updates give it.
        level.setGameTime(source.getGameTime());
        level.setDayTime(source.getDayTime());
        for (Entity entity : source.entitiesStandIn()) {
            if (entity == self || entity.isRemoved()) continue;
            Entity copy = mirrors.get(entity);
            if (copy == null) {
                copy = entity instanceof Player other ? new RemotePlayer(level, other.getGameProfile()) : entity.getType().create(level);
                if (copy == null) continue;
                // Loads the entity's full saved data, which is more than Minecraft's spawn packet
                // gives a client copy.
                copy.load(entity.saveWithoutId(new CompoundTag()));
                copy.setId(entity.getId());
                copy.absMoveTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot());
                mirrors.put(entity, copy);
                level.addFreshEntity(copy);
            } else {
                // Snaps the copy to the server position each tick, whereas Minecraft's client
                // eases tracked entities towards it over a few ticks.
                copy.moveTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot());
            }
            copy.setDeltaMovement(entity.getDeltaMovement());
            for (EntityDataAccessor<?> key : dataKeys(entity.getClass())) copyData(key, entity, copy);
            if (entity instanceof LivingEntity living) {
                copyAttributes(living, (LivingEntity) copy);
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    ItemStack stack = living.getItemBySlot(slot);
                    if (!ItemStack.matches(stack, ((LivingEntity) copy).getItemBySlot(slot))) ((LivingEntity) copy).setItemSlot(slot, stack.copy());
                }
            }
        }
        mirrors.entrySet().removeIf(pair -> {
            if (!pair.getKey().isRemoved() && pair.getKey().level() == source) return false;
            pair.getValue().remove(Entity.RemovalReason.DISCARDED);
            return true;
        });
        for (Entity entity : source.entitiesStandIn()) {
            Entity rider = entity == self ? player : mirrors.get(entity);
            Entity vehicle = entity.getVehicle() == null ? null : mirrors.get(entity.getVehicle());
            if (rider == null || rider.getVehicle() == vehicle) continue;
            if (vehicle == null) rider.stopRiding(); else rider.startRiding(vehicle, true);
        }
        for (BlockEntity entity : source.blockEntitiesStandIn()) {
            BlockEntity copy = level.getBlockEntity(entity.getBlockPos());
            if (copy != null && copy.getType() == entity.getType()) {
                copy.setBlockState(entity.getBlockState());
                continue;
            }
            copy = entity.getType().create(entity.getBlockPos(), entity.getBlockState());
            copy.loadStandIn(entity.getUpdateTag(level.registryAccess()), level.registryAccess());
            level.setBlockEntity(copy);
        }
        for (BlockEntity copy : level.blockEntitiesStandIn())
            if (source.getBlockEntity(copy.getBlockPos()) == null) level.removeBlockEntity(copy.getBlockPos());
        if (self != null) syncLocal(self);
    }

    /**
     * The local player and its server player, as the host's packets keep them: the server's teleports and set velocities,
     * the update packets of block entities, the inventory with the held slot, the effects and the attributes reach the
     * client; then the client's movement packet gives the server player where the client moved it.
     */
    private void syncLocal(ServerPlayer self) {
        if (self.connection.teleportedStandIn) {
            self.connection.teleportedStandIn = false;
            player.moveTo(self.getX(), self.getY(), self.getZ(), self.getYRot(), self.getXRot());
            player.setDeltaMovement(Vec3.ZERO);
        }
        if (self.hurtMarked) {
            self.hurtMarked = false;
            player.setDeltaMovement(self.getDeltaMovement());
        }
        List<Packet<?>> sent = self.connection.sentStandIn();
        for (; packetsRead < sent.size(); packetsRead++) {
            if (!(sent.get(packetsRead) instanceof ClientboundBlockEntityDataPacket data)) continue;
            BlockEntity copy = level.getBlockEntity(data.pos());
            if (copy != null) copy.loadStandIn(data.tag(), level.registryAccess());
        }
        Inventory theirs = self.getInventory(), mine = player.getInventory();
        // The server's held slot overwrites the client's every tick, whereas in Minecraft the
        // client picks the slot and tells the server.
        mine.selected = theirs.selected;
        for (int i = 0; i < theirs.getContainerSize(); i++)
            if (!ItemStack.matches(theirs.getItem(i), mine.getItem(i))) mine.setItem(i, theirs.getItem(i).copy());
        for (MobEffectInstance effect : self.getActiveEffects()) {
            MobEffectInstance had = player.getEffect(effect.getEffect());
            if (had != null && had.getAmplifier() == effect.getAmplifier() && had.getDuration() == effect.getDuration()) continue;
            if (had != null) player.removeEffect(effect.getEffect());
            player.addEffect(new MobEffectInstance(effect));
        }
        for (MobEffectInstance had : List.copyOf(player.getActiveEffects()))
            if (!self.hasEffect(had.getEffect())) player.removeEffect(had.getEffect());
        copyAttributes(self, player);
        self.movedStandIn(player.position(), player.getYRot(), player.getXRot(), player.getDeltaMovement(), player.onGround());
    }

    /** A living entity's attribute base values and modifiers, as the server's attribute updates give them. */
    private static void copyAttributes(LivingEntity from, LivingEntity to) {
        for (AttributeInstance theirs : from.getAttributes().instancesStandIn()) {
            AttributeInstance mine = to.getAttribute(theirs.getAttribute());
            if (mine == null) continue;
            mine.setBaseValue(theirs.getBaseValue());
            for (AttributeModifier had : mine.getModifiers()) if (theirs.getModifier(had.id()) == null) mine.removeModifier(had.id());
            for (AttributeModifier modifier : theirs.getModifiers()) mine.addOrUpdateTransientModifier(modifier);
        }
    }

    private static <T> void copyData(EntityDataAccessor<T> key, Entity from, Entity to) {
        to.getEntityData().set(key, from.getEntityData().get(key));
    }

    /** The synched data keys an entity class and its supers declare as static fields. */
    private static List<EntityDataAccessor<?>> dataKeys(Class<?> type) {
        return DATA_KEYS.computeIfAbsent(type, t -> {
            List<EntityDataAccessor<?>> keys = new ArrayList<>();
            for (Class<?> c = t; c != null; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) || field.getType() != EntityDataAccessor.class) continue;
                    try {
                        field.setAccessible(true);
                        keys.add((EntityDataAccessor<?>) field.get(null));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            return keys;
        });
    }

    /** What the player looks at: the nearest entity within reach along the view, else the block hit. */
    private void pick() {
        Vec3 eye = player.getEyePosition(1.0F);
        // Uses a fixed reach of 4.5 for blocks and 3.0 for entities, whereas Minecraft reads the
        // player's interaction range attributes.
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(4.5));
        BlockHitResult block = level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        double reach = block.getType() == HitResult.Type.MISS ? 3.0 : Math.min(3.0, block.getLocation().distanceTo(eye));
        Entity best = null;
        double bestDistance = reach;
        for (Entity entity : level.getEntities(player, player.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1), e -> !e.isSpectator() && e.isPickable())) {
            // Boxes are not grown by the entity's pick radius, as Minecraft's picking grows them.
            var hit = entity.getBoundingBox().clip(eye, end);
            if (hit.isPresent() && hit.get().distanceTo(eye) < bestDistance) {
                best = entity;
                bestDistance = hit.get().distanceTo(eye);
            }
        }
        // The hit location is the entity's position, not the point where the view ray met its box
        // as in Minecraft.
        hitResult = best != null ? new EntityHitResult(best) : block;
    }

    private void clicks() {
        boolean attack = options.keyAttack.isDown(), use = options.keyUse.isDown();
        if (attack && !attackWasDown && screen == null) click(0);
        // Acts only on the tick a key goes down, with no repeated use while held and no held
        // attack for breaking blocks.
        if (use && !useWasDown && screen == null) click(1);
        attackWasDown = attack;
        useWasDown = use;
    }

    private void click(int button) {
        var event = NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(button, InteractionHand.MAIN_HAND));
        // Only the swing follows; Minecraft performs the attack, block break or item use when the
        // event is not cancelled, and none of these happen here.
        if (!event.isCanceled() && event.shouldSwingHand()) player.swing(InteractionHand.MAIN_HAND);
    }

    /** Host-only: one frame; camera and fog events, renderers for the level's entities and block entities, level stages, hands and HUD. */
    public void frameStandIn(float partialTick) {
        timer.partialTick = partialTick;
        timer.paused = isPaused();
        MultiBufferSource.BufferSource buffers = renderBuffers.bufferSource();
        PoseStack pose = new PoseStack();
        Camera camera = gameRenderer.getMainCamera();
        renderedEntities = renderedBlockEntities = 0;
        if (level != null && player != null) {
            Entity viewer = getCameraEntity();
            boolean detached = !options.getCameraType().isFirstPerson();
            float distance = detached ? NeoForge.EVENT_BUS.post(new CalculateDetachedCameraDistanceEvent(4.0F)).getDistance() : 0;
            camera.setupStandIn(viewer, detached, options.getCameraType().isMirrored(), partialTick, distance);
            var angles = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(camera, partialTick, camera.getYRot(), camera.getXRot(), 0));
            // The roll that the event returns is not applied, unlike in Minecraft's renderer.
            camera.setRotation(angles.getYaw(), angles.getPitch());
            // Starts from the raw option value, without the speed and effect FOV modifier that
            // Minecraft applies first.
            fov = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(camera, partialTick, options.fov().get(), true)).getFOV();
            // The fog colour and fog distances are fixed here, not derived from biome, weather or
            // render distance as in Minecraft.
            NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(camera, partialTick, 0.5F, 0.7F, 1.0F));
            NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(FogRenderer.FogMode.FOG_SKY, camera, partialTick, 0, 192));
            NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(FogRenderer.FogMode.FOG_TERRAIN, camera, partialTick, 180, 192));
            Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(fov), (float) window.getWidth() / window.getHeight(), 0.05F, 768);
            Frustum frustum = new Frustum(new Matrix4f().rotation(new org.joml.Quaternionf(camera.rotation()).conjugate()).rotateY((float) Math.PI), projection);
            Vec3 cam = camera.getPosition();
            frustum.prepare(cam.x, cam.y, cam.z);
            entityRenderDispatcher.prepare(camera);
            for (Entity entity : level.entitiesForRendering()) renderEntity(entity, frustum, cam, partialTick, pose, buffers, viewer, detached);
            for (BlockEntity blockEntity : level.blockEntitiesStandIn()) {
                if (blockEntityRenderDispatcher.render(blockEntity, partialTick, pose, buffers, camera)) renderedBlockEntities++;
            }
            buffers.endBatch();
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, pose, timer, camera));
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, pose, timer, camera));
            particleEngine.render(camera, partialTick);
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES, pose, timer, camera));
            buffers.endBatch();
            if (!detached && !options.hideGui) renderHands(partialTick, buffers);
        }
        GuiGraphics graphics = new GuiGraphics(window.getGuiScaledWidth(), window.getGuiScaledHeight(), buffers);
        if (level != null && player != null) gui.render(graphics, timer);
        if (screen != null) {
            screen.render(graphics, graphics.guiWidth() / 2, graphics.guiHeight() / 2, partialTick);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, graphics.guiWidth() / 2, graphics.guiHeight() / 2));
        }
        graphics.flush();
    }

    private void renderEntity(Entity entity, Frustum frustum, Vec3 cam, float partialTick, PoseStack pose, MultiBufferSource buffers, Entity viewer, boolean detached) {
        if (entity == viewer && !detached) return;
        EntityRenderer<? super Entity> renderer = entityRenderDispatcher.getRenderer(entity);
        if (renderer == null || !renderer.shouldRender(entity, frustum, cam.x, cam.y, cam.z)) return;
        double x = Mth.lerp(partialTick, entity.xOld, entity.getX()) - cam.x;
        double y = Mth.lerp(partialTick, entity.yOld, entity.getY()) - cam.y;
        double z = Mth.lerp(partialTick, entity.zOld, entity.getZ()) - cam.z;
        entityRenderDispatcher.render(entity, x, y, z, Mth.lerp(partialTick, entity.yRotO, entity.getYRot()), partialTick, pose, buffers,
                renderer.getPackedLightCoords(entity, partialTick));
        renderedEntities++;
    }

    private void renderHands(float partialTick, MultiBufferSource.BufferSource buffers) {
        int light = LevelRenderer.getLightColor(level, player.blockPosition());
        for (InteractionHand hand : InteractionHand.values()) {
            PoseStack pose = new PoseStack();
            ItemStack stack = player.getItemInHand(hand);
            var event = new RenderHandEvent(hand, pose, buffers, light, partialTick, player.getAttackAnim(partialTick), 0, stack);
            if (NeoForge.EVENT_BUS.post(event).isCanceled()) continue;
            boolean right = (hand == InteractionHand.MAIN_HAND) == (player.getMainArm() == net.minecraft.world.entity.HumanoidArm.RIGHT);
            entityRenderDispatcher.getItemInHandRenderer().renderItem(player, stack,
                    right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND, !right, pose, buffers, light);
        }
        buffers.endBatch();
    }

    /** Host-only: leaves the world. */
    public void leaveStandIn() {
        if (player != null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        setScreen(null);
        var server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        var self = server == null || player == null ? null : server.getPlayerList().getPlayer(player.getUUID());
        if (self != null) self.clientMovesStandIn = false;
        level = null;
        player = null;
        mirrors.clear();
        gameMode = null;
        particleEngine.setLevel(null);
        soundManager.playing.clear();
    }

    /** Host-only: the mouse wheel over the open screen. */
    public void scrollStandIn(double delta) {
        // Only the Pre event is posted; the screen's own scroll handler and the Post event, which
        // Minecraft runs next, are not.
        if (screen != null) NeoForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(screen, delta));
    }

    /**
     * No ScreenEvent.Opening or Closing is posted here, unlike NeoForge's client, where Opening
     * can cancel or replace the screen.
     */
    public void setScreen(Screen screen) {
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /**
     * Always the local player, whereas Minecraft returns the camera entity, which can be another
     * entity while spectating.
     */
    public Entity getCameraEntity() {
        return player;
    }

    public boolean isPaused() {
        // Pauses whenever the screen asks, even with remoteStandIn set, whereas Minecraft pauses
        // only in an unpublished singleplayer world.
        return screen != null && screen.isPauseScreen();
    }

    public boolean isLocalServer() {
        return !remoteStandIn;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }
}
