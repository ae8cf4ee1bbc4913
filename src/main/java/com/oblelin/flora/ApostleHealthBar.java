/*
 * Wraps one server boss bar for a single apostle: a red progress bar whose title is a translation
 * frame around his name. update refreshes the fill from health and the visibility from config.
 * show and hide add and remove viewers, and isShownTo needs both visibility and membership.
 */
package com.oblelin.flora;

import com.oblelin.BerserkerConfig;
import com.oblelin.armor.BerserkerKey;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.LivingEntity;

/**
 * The boss bar for one apostle's health, shown to the players added to it; its visibility
 * follows the config.
 */
public class ApostleHealthBar {
    /** Translation key for the bar's title; the apostle's name is its argument. */
    public static final String NAME_KEY = "bar.hyper_n_hieis_shenanigans.apostle";

    /**
     * The boss event also holds the set of players who see it.
     */
    private final ServerBossEvent bar;

    public ApostleHealthBar(Component name) {
        this.bar = new ServerBossEvent(wrapped(name), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
    }

    /** The fixed translatable frame around the name, so a rename swaps only the name argument. */
    private static Component wrapped(Component name) {
        return Component.translatable(NAME_KEY, name);
    }

    /**
     * Set the fill from the apostle's health and the visibility from config (so toggling
     * the flag takes effect without touching the bar's players).
     */
    public void update(LivingEntity apostle) {
        float max = apostle.getMaxHealth();
        // A max health of zero or less gives an empty bar instead of dividing by zero. For
        // example, 150 of 300 gives 0.5.
        float share = max <= 0.0F ? 0.0F : apostle.getHealth() / max;
        // Clamped so health above max or below zero still fits the bar's 0 to 1 range.
        this.bar.setProgress(Math.max(0.0F, Math.min(1.0F, share)));
        this.bar.setVisible(BerserkerConfig.flag(BerserkerKey.APOSTLE_HEALTH_BAR));
    }

    /** Swap only the name, keeping the frame and the health fill. */
    public void rename(Component name) {
        this.bar.setName(wrapped(name));
    }

    public void show(ServerPlayer player) {
        this.bar.addPlayer(player);
    }

    public void hide(ServerPlayer player) {
        this.bar.removePlayer(player);
    }

    /** True while the bar is visible and the player is among its viewers. */
    public boolean isShownTo(ServerPlayer player) {
        // A bar hidden by config counts as not shown, even to a player who was added.
        return this.bar.isVisible() && this.bar.getPlayers().contains(player);
    }
}
