/*
 * Keeps a player's arm and held-item transforms at the values they had before other animation
 * layers changed them, while the Crescent Rose is in the main hand and Better Combat has no
 * attributes for it. Two instances of one layer class are registered with the player animation
 * library at opposite priority extremes. The bottom one writes each incoming transform into a
 * per-player array in SEEN. The top one reads that slot back, clears it and blends the current
 * transform towards it by one minus the rose's carry amount. The same held-item test also feeds an
 * Entity Model Features pause condition, and both that mod and Better Combat are reached only by
 * reflection.
 */
package com.oblelin.client;

import com.oblelin.ObleLinCommon;
import com.oblelin.item.CrescentRoseItem;
import com.oblelin.item.ExcaliburItem;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * While the Crescent Rose is held and Better Combat does not animate it, holds the arms
 * and held items at the pose they had before the other animation layers changed it.
 * <p>
 * A pair of layers does this: the lowest one records every arm and item transform as it
 * comes in, and the highest one blends the result back towards that recorded value,
 * weighted by how little the rose is being carried at the moment.
 */
public final class PoseLock {

    private static final ResourceLocation UNDER = ObleLinCommon.id("pose_under");
    private static final ResourceLocation OVER = ObleLinCommon.id("pose_over");
    /**
     * Priorities at opposite extremes put the recording layer below, and the blending layer above,
     * the other registered layers.
     */
    private static final int LOWEST = -1_000_000;
    private static final int HIGHEST = 1_000_000;

    /**
     * Added to the recorded X rotation only when the lock is at full weight.
     */
    private static final float HAIR = 0.0001F;

    private PoseLock() {}

    public static void register() {
        // The factories build one recording layer and one blending layer for each player; the
        // pause condition is registered after both.
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(UNDER, LOWEST,
                player -> new Layer(player, false));
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(OVER, HIGHEST,
                player -> new Layer(player, true));
        registerPauseCondition();
    }

    /**
     * Registers {@link #posed} as a pause condition with Entity Model Features, when that
     * mod is loaded.
     */
    private static void registerPauseCondition() {
        try {
            // Typed as Function<Object, Boolean> so it matches the parameter type passed to
            // getMethod.
            Function<Object, Boolean> ours = PoseLock::posed;
            // Any failure, from the class lookup to the invocation, is swallowed, so register
            // still completes without the mod.
            Class.forName("traben.entity_model_features.EMFAnimationApi")
                    .getMethod("registerPauseCondition", Function.class)
                    .invoke(null, ours);
        } catch (Throwable ignored) {
            // mod missing or its API unavailable: nothing to register
        }
    }

    /** Whether the given entity is a player currently held in a pose by one of the weapons. */
    private static Boolean posed(Object who) {
        // Non-players are never paused.
        if (!(who instanceof Player player)) {
            return false;
        }
        ItemStack stack = player.getMainHandItem();
        // The rose pauses unless Better Combat handles it, the same test Layer.isActive uses; the
        // Excalibur pauses only while ExcaliburVisuals reports a pose.
        if (stack.getItem() instanceof CrescentRoseItem) {
            return !taken(stack);
        }
        return stack.getItem() instanceof ExcaliburItem
                && ExcaliburVisuals.posing(player);
    }

    // Better Combat's WeaponRegistry.getAttributes, looked up by reflection only once.
    private static Method attributes;
    private static boolean looked;

    /**
     * Whether Better Combat has weapon attributes for this stack. Without the mod nothing
     * is taken; an error while asking counts as taken.
     */
    public static boolean taken(ItemStack stack) {
        // looked is set before the lookup, so a failed lookup is not retried and attributes stays
        // null, making every later call return false.
        if (!looked) {
            looked = true;
            try {
                attributes = Class.forName("net.bettercombat.logic.WeaponRegistry")
                        .getMethod("getAttributes", ItemStack.class);
            } catch (Throwable missing) {
                attributes = null;
            }
        }
        if (attributes == null) {
            return false;
        }
        try {
            // A non-null result means Better Combat treats the stack as one of its weapons, so the
            // lock stands down.
            return attributes.invoke(null, stack) != null;
        } catch (Throwable broken) {
            // A failing call counts as taken, which turns both the lock and the rose's pause
            // condition off.
            return true;
        }
    }

    /**
     * One class serves both roles; top picks blending (true) or recording (false).
     */
    private static final class Layer implements IAnimation {

        private final AbstractClientPlayer player;
        private final boolean top;

        Layer(AbstractClientPlayer player, boolean top) {
            this.player = player;
            this.top = top;
        }

        @Override
        public boolean isActive() {
            // Both instances share this test, so the recorder and the blender switch on and off
            // together.
            ItemStack stack = player.getMainHandItem();
            return stack.getItem() instanceof CrescentRoseItem
                    && !taken(stack);
        }

        @Override
        public Vec3f get3DTransform(String name, TransformType type, float tickDelta, Vec3f value) {
            // Only the two arms and two held items are handled; every other part passes through
            // unchanged.
            int part = name.equals("rightArm") ? 0 : name.equals("leftArm") ? 1
                    : name.equals("rightItem") ? 2 : name.equals("leftItem") ? 3 : -1;
            if (part < 0) {
                return value;
            }
            // Each part owns eight consecutive slots indexed by transform type ordinal; leftItem
            // (3) with ordinal 1 lands in slot 25 of the 32-slot array.
            int at = part * 8 + type.ordinal();
            // Created per player on first use and shared by that player's two layers.
            Vec3f[] kept = SEEN.computeIfAbsent(player, who -> new Vec3f[8 * 4]);

            if (!top) {
                // Record the transform as it reaches the lowest layer.
                kept[at] = value;
                return value;
            }

            Vec3f was = kept[at];
            // Clearing after reading means a recorded value is used once; if the bottom layer
            // recorded nothing for this part since, the top layer sees null and passes the current
            // value through.
            kept[at] = null;
            // Weight of the recorded transform; less the more the rose is being carried.
            float ours = 1f - CrescentRoseVisuals.carry(player.getId(), tickDelta);
            // A weight of zero or less means the rose is fully carried, so the other layers keep
            // full control.
            if (was == null || ours <= 0f) {
                return value;
            }
            // At full weight the recorded transform replaces the current one; rotation gets a new
            // Vec3f with X offset by HAIR, other types return the stored object itself.
            if (ours >= 1f) {
                // The recorded rotation, nudged by a hair.
                return type == TransformType.ROTATION
                        ? new Vec3f(was.getX() + HAIR, was.getY(), was.getZ()) : was;
            }
            if (type == TransformType.ROTATION) {
                // Angles blend along the shorter way around.
                return new Vec3f(turn(value.getX(), was.getX(), ours),
                        turn(value.getY(), was.getY(), ours), turn(value.getZ(), was.getZ(), ours));
            }
            // Mth.lerp goes from value towards was: with value 0, recorded 4 and ours 0.75 the
            // result is 0 + 0.75 × (4 − 0) = 3.
            return new Vec3f(Mth.lerp(ours, value.getX(), was.getX()),
                    Mth.lerp(ours, value.getY(), was.getY()),
                    Mth.lerp(ours, value.getZ(), was.getZ()));
        }

        @Override
        public void setupAnim(float tickDelta) {}
    }

    /**
     * The difference is converted to degrees so Mth.wrapDegrees folds it into -180..180, then back
     * to radians and scaled; from 170° to -170° the raw -340° wraps to 20°, so amount 0.5 reaches
     * 180° instead of swinging back through 0°.
     */
    private static float turn(float from, float to, float amount) {
        return from + Mth.wrapDegrees((to - from) * 57.295776F) * 0.017453292F * amount;
    }

    /**
     * Weak keys let a player's array go once that player object is collected.
     */
    private static final Map<AbstractClientPlayer, Vec3f[]> SEEN =
            new WeakHashMap<>();
}
