/*
 * Static helpers that read the Crescent Rose's transform state, the game time stored on the stack
 * when it last shifted, and turn it into an elapsed time in animation ticks scaled by the
 * configured speed. From that value they decide whether a transform is still running, how far the
 * scythe model has blended in, and whether a skill may fire. shift starts a new transform only
 * when the last one has finished.
 */
package com.oblelin.item;

import com.oblelin.CrescentRoseConfig;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

// the crescent rose's transform state, read from the item

public final class CrescentRose {
    /**
     * How long each transform lasts in animation ticks: the unfold to scythe takes 21.5 and the
     * fold to rifle takes 19.5.
     */
    public static final double UNFOLD = 21.5;
    public static final double FOLD = 19.5;

    // windows in animation ticks over which the scythe blends in or out
    private static final double UNFOLD_FROM = 1.6, UNFOLD_TO = 11.2;
    private static final double FOLD_FROM = 6.8, FOLD_TO = 16.8;

    private CrescentRose() { }

    public static double speed() {
        return CrescentRoseConfig.number(CrescentRoseKey.SPEED);
    }

    // checks both hands
    public static ItemStack held(LivingEntity user) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = user.getItemInHand(hand);
            if (stack.getItem() instanceof CrescentRoseItem) return stack;
        }
        return ItemStack.EMPTY;
    }

    // how far into the transform it is, in animation ticks
    // 0 on the tick it starts
    public static double since(ItemStack rose, double gameTime) {
        // A negative shiftedAt means the stack never shifted, so a huge value makes it count as
        // settled.
        long shiftedAt = CrescentRoseItem.shifted(rose);
        // At speed 1.5, ten game ticks after the shift gives 15 animation ticks.
        return shiftedAt < 0 ? 1e6 : Math.max(0, (gameTime - shiftedAt) * speed());
    }
    public static boolean changing(ItemStack rose, double gameTime) {
        // While the stack is in rifle form, it counts as changing until FOLD has passed.
        return since(rose, gameTime) < (CrescentRoseItem.rifle(rose) ? FOLD : UNFOLD);
    }

    /**
     * Returns the scythe's weight from 0 to 1. For example, 6.4 ticks into an unfold gives (6.4 -
     * 1.6) / 9.6 = 0.5, which smooths to 0.5.
     */
    public static float scythe(ItemStack rose, double gameTime) {
        double ticks = since(rose, gameTime);
        return CrescentRoseItem.rifle(rose)
            ? 1 - smooth((ticks - FOLD_FROM) / (FOLD_TO - FOLD_FROM))
            : smooth((ticks - UNFOLD_FROM) / (UNFOLD_TO - UNFOLD_FROM));
    }

    private static float smooth(double raw) {
        float value = (float) Mth.clamp(raw, 0.0, 1.0);
        // Smoothstep, 3v² − 2v³, eases both ends of the blend; an input of 0.25 gives 0.15625.
        return value * value * (3.0F - 2.0F * value);
    }

    // not mid-transform and not busy, so a skill can fire now
    public static boolean ready(LivingEntity user) {
        ItemStack rose = held(user);
        return !rose.isEmpty() && !changing(rose, user.level().getGameTime()) && !CrescentRoseLogic.busy(user);
    }

    public static void shift(ServerPlayer player) {
        ItemStack rose = held(player);
        // a transform already running finishes first
        if (rose.isEmpty() || changing(rose, player.level().getGameTime())) return;

        // Each shift flips the form and stamps the current game time.
        boolean intoRifle = !CrescentRoseItem.rifle(rose);
        CrescentRoseItem.shift(rose, intoRifle, player.level().getGameTime());
    }
}
