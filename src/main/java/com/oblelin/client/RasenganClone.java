/*
 * Draws a second copy of a player who is charging a Rasengan, posed by a keyframe animation from
 * the player animation library. render keeps one RemotePlayer per caster in CLONES. It builds the
 * clone from the caster's profile and starts the clone animation, mirrored for the left hand, the
 * first time or whenever the caster's level changes. Each render then refreshes worn gear,
 * advances the animation at most once per game tick through LAST_TICKED_GAME_TIME, fixes the
 * clone's rotation and draws it with the entity render dispatcher. isShown and
 * calculateClonePosition give the visible window and the standing point, and forget drops a
 * caster's entries.
 */
package com.oblelin.client;

import com.oblelin.ObleLinCommon;
import com.oblelin.entity.RasenganLogic;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.MirrorModifier;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/** A copy of the caster's player model that plays the Rasengan clone animation. */
public final class RasenganClone {

    /**
     * This key also names the data slot later read back through getPlayerAssociatedData.
     */
    private static final ResourceLocation LAYER = ObleLinCommon.id("rasengan_clone");
    private static final ResourceLocation CLONE_ANIMATION = ObleLinCommon.id("rasengan_clone");

    // How far in front of and beside the caster the clone stands.
    private static final double CLONE_FORWARD = 1.3;
    private static final double CLONE_SIDE = 0.375;

    // How many ticks into the charge the clone appears.
    private static final float SHOWN_AFTER_TICKS = 2.4F;

    // How often the caster's gear is copied onto the clone.
    private static final int COPY_EVERY_TICKS = 10;

    // Fixed downward pitch of the clone's look.
    private static final float CLONE_LOOK_DOWN_DEGREES = 20.0F;

    /**
     * Both maps have weak keys, so entries for collected casters or clones vanish even without
     * forget.
     */
    private static final Map<LivingEntity, RemotePlayer> CLONES = new WeakHashMap<>();
    private static final Map<RemotePlayer, Long> LAST_TICKED_GAME_TIME = new WeakHashMap<>();

    private RasenganClone() {}

    /** Registers the empty animation layer the clone's animation is later played into. */
    public static void register() {
        // Priority 44 orders it among each player's layers; it starts empty and playCloneAnimation
        // fills the clone's own instance.
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(LAYER, 44,
                player -> new ModifierLayer<>());
    }

    /**
     * Where the clone stands: in front of the caster, offset towards the side given by
     * {@link RasenganLogic#calculateHandSide}.
     */
    public static Vec3 calculateClonePosition(LivingEntity caster, float partialTicks) {
        // Interpolated body yaw with zero pitch, so forward stays horizontal.
        float bodyYaw = Mth.rotLerp(partialTicks, caster.yBodyRotO, caster.yBodyRot);
        Vec3 forward = Vec3.directionFromRotation(0, bodyYaw);
        // Horizontal and at right angles to forward: forward (0, 0, 1) gives (-1, 0, 0).
        Vec3 right = new Vec3(-forward.z, 0, forward.x);
        // The hand side's sign picks the side and its size scales the offset; a value of -1 gives
        // -0.375 along right.
        double cloneSide = CLONE_SIDE * RasenganLogic.calculateHandSide(caster);
        return caster.getPosition(partialTicks)
                .add(forward.scale(CLONE_FORWARD))
                .add(right.scale(cloneSide));
    }

    /** Whether the clone is visible at this point of the charge. */
    public static boolean isShown(float phaseTime, int chargeTicks) {
        // Visible for chargeTicks worth of time, shifted by the delay: with chargeTicks 20 that is
        // 2.4 ≤ phaseTime < 22.4.
        return phaseTime >= SHOWN_AFTER_TICKS && phaseTime < chargeTicks + SHOWN_AFTER_TICKS;
    }

    /**
     * Draws the clone: a remote player with the caster's profile, running the clone
     * animation.
     */
    public static void render(LivingEntity caster, float cloneYaw, float phaseTime,
                              float partialTicks, PoseStack poseStack,
                              MultiBufferSource buffers, int packedLight) {
        // Only client players in a client level get a clone; anything else draws nothing.
        if (!(caster instanceof AbstractClientPlayer player)
                || !(caster.level() instanceof ClientLevel level)) {
            return;
        }
        RemotePlayer clone = CLONES.get(caster);
        // A clone from another level is rebuilt, since a RemotePlayer is made for one level.
        boolean madeNow = clone == null || clone.level() != level;
        if (madeNow) {
            clone = new RemotePlayer(level, player.getGameProfile());
            CLONES.put(caster, clone);
            // The animation is mirrored when the caster uses the left hand.
            boolean leftHanded = RasenganLogic.calculateHandSide(caster) < 0;
            // If the animation or layer is missing the clone stays unanimated, and no retry
            // happens while this clone lives.
            playCloneAnimation(clone, leftHanded);
        }

        // Gear is copied when the clone is made and then every few ticks.
        if (madeNow || caster.tickCount % COPY_EVERY_TICKS == 0) {
            // The test uses the caster's tickCount, so every frame drawn during a tick divisible
            // by 10 copies again.
            copyWhatIsWorn(player, clone);
        }
        // The animation advances at most once per game tick, however often this renders.
        tickCloneOncePerGameTick(clone, level.getGameTime());

        // The draw uses offsets 0, 0, 0, so the caller's pose stack decides where the clone
        // appears; this position only keeps the clone with the caster.
        clone.setPos(caster.getX(), caster.getY(), caster.getZ());
        // Current and previous yaws for facing, body and head are all equal, so interpolation
        // cannot turn the clone between frames.
        clone.setYRot(cloneYaw);
        clone.yRotO = cloneYaw;
        clone.yBodyRot = cloneYaw;
        clone.yBodyRotO = cloneYaw;
        clone.yHeadRot = cloneYaw;
        clone.yHeadRotO = cloneYaw;
        clone.setXRot(CLONE_LOOK_DOWN_DEGREES);
        clone.xRotO = CLONE_LOOK_DOWN_DEGREES;
        // Copies the current position and rotation into the previous ones, so partial ticks cause
        // no drift.
        clone.setOldPosAndRot();

        clone.setShiftKeyDown(false);

        Minecraft minecraft = Minecraft.getInstance();
        // Hiding the GUI during the render keeps the name tag off the clone.
        boolean guiWasHidden = minecraft.options.hideGui;
        minecraft.options.hideGui = true;
        try {
            minecraft.getEntityRenderDispatcher().render(clone, 0, 0, 0, cloneYaw, partialTicks,
                    poseStack, buffers, packedLight);
        } finally {
            // Restored in finally so a failing render cannot leave the GUI hidden.
            minecraft.options.hideGui = guiWasHidden;
        }
    }

    /** How far the clone's animation has been ticked, or -1 without a clone. */
    public static int countCloneTicks(LivingEntity caster) {
        RemotePlayer clone = CLONES.get(caster);
        // tickCount rises only in tickCloneOncePerGameTick, so this counts game ticks in which the
        // clone was drawn.
        return clone == null ? -1 : clone.tickCount;
    }

    /** A short description of what is playing on the clone, if anything. */
    public static String describeClonePose(LivingEntity caster) {
        RemotePlayer clone = CLONES.get(caster);
        if (clone == null) {
            return "no clone";
        }
        // Unchecked cast: the entry under LAYER is the ModifierLayer built in register.
        ModifierLayer<IAnimation> layer = (ModifierLayer<IAnimation>)
                PlayerAnimationAccess.getPlayerAssociatedData(clone).get(LAYER);
        if (layer == null) {
            return "no layer";
        }
        return "animation " + (layer.getAnimation() != null)
                + ", layer active " + layer.isActive()
                + ", stack active " + PlayerAnimationAccess.getPlayerAnimLayer(clone).isActive();
    }

    /** Drops the caster's clone. */
    public static void forget(LivingEntity caster) {
        // Removes the tick record at once rather than waiting for the weak key to be collected.
        RemotePlayer clone = CLONES.remove(caster);
        if (clone != null) {
            LAST_TICKED_GAME_TIME.remove(clone);
        }
    }

    /** Ticks a clone's animation at most once per game tick, however many times it renders in between. */
    private static void tickCloneOncePerGameTick(RemotePlayer clone, long gameTime) {
        Long lastTicked = LAST_TICKED_GAME_TIME.get(clone);
        // The first call finds null and always ticks.
        if (lastTicked != null && lastTicked == gameTime) {
            return;
        }
        LAST_TICKED_GAME_TIME.put(clone, gameTime);
        // tickCount is raised here together with the animation stack's tick.
        clone.tickCount++;
        PlayerAnimationAccess.getPlayerAnimLayer(clone).tick();
    }

    private static void copyWhatIsWorn(AbstractClientPlayer player, RemotePlayer clone) {
        // Every equipment slot is overwritten, empty ones included, so removed gear disappears
        // from the clone too.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            clone.setItemSlot(slot, player.getItemBySlot(slot));
        }
        // Curios items are copied slot by slot wherever both have the slot.
        CuriosApi.getCuriosInventory(player).ifPresent(casterCurios ->
                CuriosApi.getCuriosInventory(clone).ifPresent(cloneCurios ->
                        casterCurios.getCurios().forEach((slotId, casterStacks) -> {
                            ICurioStacksHandler cloneStacks = cloneCurios.getCurios().get(slotId);
                            if (cloneStacks == null) {
                                return;
                            }
                            // Only slots both have are filled: a caster with 3 slots of an id and
                            // a clone with 2 fills the first 2; ids the clone lacks were skipped
                            // above.
                            int slots = Math.min(casterStacks.getStacks().getSlots(),
                                    cloneStacks.getStacks().getSlots());
                            for (int i = 0; i < slots; i++) {
                                cloneStacks.getStacks().setStackInSlot(i,
                                        casterStacks.getStacks().getStackInSlot(i));
                            }
                        })));
    }

    private static void playCloneAnimation(RemotePlayer clone, boolean mirrored) {
        Object raw = PlayerAnimationRegistry.getAnimation(CLONE_ANIMATION);
        // Nothing plays if the id is not registered or is not a keyframe animation.
        if (!(raw instanceof KeyframeAnimation animation)) {
            return;
        }
        ModifierLayer<IAnimation> layer = (ModifierLayer<IAnimation>)
                PlayerAnimationAccess.getPlayerAssociatedData(clone).get(LAYER);
        if (layer == null) {
            return;
        }
        KeyframeAnimationPlayer player = new KeyframeAnimationPlayer(animation);
        player.setFirstPersonMode(FirstPersonMode.DISABLED);
        // Mirroring wraps the animation in its own ModifierLayer with a MirrorModifier, so the
        // registered layer holds the wrapper.
        if (!mirrored) {
            layer.setAnimation(player);
        } else {
            ModifierLayer<IAnimation> wrapper = new ModifierLayer<>(player);
            wrapper.addModifierLast(new MirrorModifier(true));
            layer.setAnimation(wrapper);
        }
    }
}
