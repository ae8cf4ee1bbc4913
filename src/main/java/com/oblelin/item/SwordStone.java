/*
 * drives the sword in the stone while a player holds use on it: pull is called every such tick and
 * returns one of the four result codes. per-player progress sits in a map keyed by UUID, recording
 * which block is pulled, when the pull began and when it was last sampled. a worthy player who
 * holds long enough gets Excalibur and the block loses its sword; an unworthy one is knocked back
 * after about a second and kept waiting for a short rest.
 */
package com.oblelin.item;

import com.oblelin.ExcaliburConfig;
import com.oblelin.registry.ModItems;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * the sword in the stone: a player holds use on the block, and a worthy one pulls the
 * sword free once the configured time has passed; an unworthy one is pushed back.
 */
public final class SwordStone
{
    /** whether the sword is still in the stone */
    public static final BooleanProperty SWORD = BooleanProperty.create("sword");

    public static final int NOTHING = 0;  // no sword, or nothing happened
    public static final int STRAINS = 1;  // still pulling
    public static final int REFUSED = 2;  // unworthy: the shrine says no
    public static final int FREED = 3;    // the sword came free

    private static final int GAP = 8;  // ticks that may pass between samples of one pull
    private static final int REST = 30; // cooldown after being refused, before a new try

    private static final class Pull
    {
        BlockPos position;
        long began;
        long last;
    }

    /**
     * per-player pull state; entries go when a pull frees the sword or sit idle over 1200 ticks.
     */
    private static final Map<UUID, Pull> PULLS = new HashMap<>();

    private SwordStone() {}

    /** enough holy power, or else a slain ender dragon when the config allows that instead */
    public static boolean worthy(ServerPlayer player)
    {
        // holy of zero or less makes everyone worthy; otherwise holy power above 1 counts as
        // percent: power 1.5 gives 50, which meets a threshold of 50, and the tiny epsilon keeps
        // float rounding from failing an exact match.
        double holy = ExcaliburConfig.number(ExcaliburKey.SHRINE_HOLY);
        if (holy <= 0 || (ExcaliburItem.holyPower(player) - 1) * 100 >= holy - 1.0e-6) return true;
        // the dragon route applies only when its flag is on and the player's kill stat for the
        // ender dragon is above zero.
        return ExcaliburConfig.flag(ExcaliburKey.SHRINE_DRAGON)
            && player.getStats().getValue(Stats.ENTITY_KILLED.get(EntityType.ENDER_DRAGON)) > 0;
    }

    /**
     * called every tick a player holds use on the block. advances the pull, or settles it
     * once enough time has been held; a pause longer than GAP or another block starts over.
     */
    public static int pull(ServerPlayer player, ServerLevel level, BlockPos position, BlockState state)
    {
        // a stone whose sword is gone does nothing and keeps no state.
        if (!state.getValue(SWORD)) return NOTHING;
        long now = level.getGameTime();

        PULLS.values().removeIf(p -> now - p.last > 1200); // forget pulls idle for a minute
        Pull pull = PULLS.get(player.getUUID());
        // a pull restarts when there is none, the block differs, or more than GAP ticks passed
        // since the last sample.
        if (pull == null || !pull.position.equals(position) || now - pull.last > GAP)
        {
            // after a refusal began lies REST ticks in the future; letting go or switching blocks
            // during that time keeps the old entry, so the rest cannot be dodged.
            if (pull != null && pull.began > now) { pull.last = now; return NOTHING; } // still owing a cooldown
            pull = new Pull();
            // copied as immutable because the caller's position may be a mutable one that changes
            // later.
            pull.position = position.immutable();
            pull.began = now;
            PULLS.put(player.getUUID(), pull);
        }
        pull.last = now;
        // ticks to seconds; held is negative while a refusal rest is still running, the pull
        // reports nothing until it ends and then counts from zero.
        double held = (now - pull.began) / 20.0;
        if (held < 0) return NOTHING;

        double needed = ExcaliburConfig.number(ExcaliburKey.SHRINE_PULL);
        boolean worthy = worthy(player);

        // needed seconds of holding free the sword: with needed 5, at 100 ticks; a needed of 0
        // frees on the first sample.
        if (worthy && held >= needed) { PULLS.remove(player.getUUID()); free(player, level, position, state); return FREED; }
        // the unworthy are turned away after one second, or sooner if needed is shorter; with
        // needed 0 one of these two branches always fires, so the strain step below never divides
        // by zero.
        if (!worthy && held >= Math.min(1, needed)) { pull.began = now + REST; refuse(player, level, position); return REFUSED; }
        // part is the fraction held so far, e.g. 2.5 of 5 seconds gives 0.5.
        strain(player, level, position, (float) (held / needed));
        return STRAINS;
    }

    private static void strain(ServerPlayer player, ServerLevel level, BlockPos position, float part)
    {
        // pitch climbs from 0.6 to 1.1 and the particle count from 2 to 8 as part goes from 0 to
        // 1; at 0.5 that is 0.85 and 5.
        level.playSound(null, position, SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 0.5f, 0.6f + 0.5f * part);
        level.sendParticles(ParticleTypes.END_ROD, position.getX() + 0.5, position.getY() + 1, position.getZ() + 0.5,
            2 + (int) (6 * part), 0.2, 0.4, 0.2, 0.01);
        player.displayClientMessage(Component.translatable("message.hyper_n_hieis_shenanigans.sword_stone.pulling"), true);
    }

    private static void refuse(ServerPlayer player, ServerLevel level, BlockPos position)
    {
        // push the player away from the stone
        double ox = position.getX() + 0.5 - player.getX();
        double oz = position.getZ() + 0.5 - player.getZ();
        player.knockback(1.2, ox, oz);
        // marks the velocity change so it is sent to the player's client.
        player.hurtMarked = true;
        level.playSound(null, position, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 1, 1.4f);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, position.getX() + 0.5, position.getY() + 1.2,
            position.getZ() + 0.5, 30, 0.3, 0.5, 0.3, 0.2);
        player.displayClientMessage(Component.translatable("message.hyper_n_hieis_shenanigans.sword_stone.unworthy"), true);
    }

    private static void free(ServerPlayer player, ServerLevel level, BlockPos position, BlockState state)
    {
        // flag 3 notifies neighbours and sends the change to clients, so the empty stone shows at
        // once and later pulls return NOTHING.
        level.setBlock(position, state.setValue(SWORD, false), 3);

        ItemStack blade = new ItemStack(ModItems.EXCALIBUR.get());
        // into an empty main hand, else the inventory, else dropped at the player's feet
        if (player.getMainHandItem().isEmpty()) player.setItemInHand(InteractionHand.MAIN_HAND, blade);
        else if (!player.getInventory().add(blade)) player.drop(blade, false);

        level.playSound(null, position, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.2f, 1.3f);
        level.playSound(null, position, SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 0.8f, 0.8f);
        level.sendParticles(ParticleTypes.FLASH, position.getX() + 0.5, position.getY() + 1.5, position.getZ() + 0.5, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.END_ROD, position.getX() + 0.5, position.getY() + 2, position.getZ() + 0.5, 90, 0.25, 1.6, 0.25, 0.06);
        player.displayClientMessage(Component.translatable("message.hyper_n_hieis_shenanigans.sword_stone.freed"), true);
    }
}
