/*
 * opening a pouch on the server rolls its contents from its difficulty, puts them in the player's
 * inventory, uses up one pouch unless in creative and plays a sound; a roll holding a scroll also
 * calls BossHooks.award with "mahoraga/world_cut".
 */
package com.oblelin.item;

import com.oblelin.BossHooks;
import com.oblelin.boss.Difficulty;
import com.oblelin.boss.Rituals;
import com.oblelin.registry.ModItems;
import com.oblelin.registry.ModSounds;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * the held pouch: opening one consumes it and hands out the contents rolled for its difficulty.
 */
public class PouchItem extends Item
{
    private final Difficulty difficulty;

    public PouchItem(Difficulty difficulty, Properties properties)
    {
        super(properties);
        this.difficulty = difficulty;
    }

    public Difficulty difficulty()
    {
        return difficulty;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand)
    {
        ItemStack held = player.getItemInHand(hand);
        // the client side returns without rolling; only the server hands out contents.
        if (!(player instanceof ServerPlayer sp)) return InteractionResultHolder.success(held);

        boolean wheel = false;
        boolean hadScroll = false;
        // both flags accumulate over the whole roll, so one wheel or one scroll anywhere among the
        // contents is enough.
        for (ItemStack stack : Rituals.contents(this.difficulty, player.getRandom()))
        {
            wheel |= stack.is(ModItems.MAHORAGA_WHEEL.get());
            hadScroll |= Rituals.isScroll(stack);
            // stacks that do not fit are dropped at the player by this inventory call.
            player.getInventory().placeItemBackInInventory(stack);
        }
        // creative players keep the pouch.
        if (!player.getAbilities().instabuild) held.shrink(1);

        // pitch rises to 1.25 when the roll held a wheel or a scroll.
        level.playSound(null, player.getX(), player.getY(), player.getZ(), ModSounds.POUCH_OPEN.get(),
            SoundSource.PLAYERS, 1f, wheel || hadScroll ? 1.25f : 1f);
        if (hadScroll) BossHooks.award(sp, "mahoraga/world_cut");

        // the 8 tick cooldown is set on the item, so every stack of this pouch item waits, not
        // just the one used.
        player.getCooldowns().addCooldown(this, 8);
        return InteractionResultHolder.consume(held);
    }
}
