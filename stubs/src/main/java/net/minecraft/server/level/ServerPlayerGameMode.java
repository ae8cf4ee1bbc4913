// Stand-in for Minecraft (with NeoForge's hooks): what a server player does to blocks and with
// items; posts the interaction and block events where the game posts them.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType getGameModeForPlayer() { return gameModeForPlayer; }

    /** Switches the game mode and sets the player's abilities to match, as the game does. */
    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameModeForPlayer) return false;
        gameModeForPlayer = type;
        Abilities abilities = player.getAbilities();
        boolean creative = type == GameType.CREATIVE, spectator = type == GameType.SPECTATOR;
        abilities.mayfly = creative || spectator;
        abilities.instabuild = creative;
        abilities.invulnerable = creative || spectator;
        abilities.flying = spectator || creative && abilities.flying;
        abilities.mayBuild = type == GameType.SURVIVAL || creative;
        return true;
    }

    /**
     * Host: the player left-clicks a block and keeps digging until it breaks. Returns whether it broke;
     * a cancelled click or a dig speed of zero leaves the block.
     */
    public boolean digBlock(BlockPos pos) {
        Level level = player.level();
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos)).isCanceled()) return false;
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        if (!player.getAbilities().instabuild && !(state.getDestroyProgress(player, level, pos) > 0.0F)) return false;
        return destroyBlock(pos);
    }

    /** Breaks the block as this player: the break event may cancel it; survival players get the drops. */
    public boolean destroyBlock(BlockPos pos) {
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) return false;
        return level.destroyBlock(pos, !player.getAbilities().instabuild);
    }

    /** The player right-clicks with the item in the hand, not aimed at a block. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, hand);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return event.getCancellationResult();
        int count = stack.getCount();
        InteractionResultHolder<ItemStack> result = stack.getItem().use(level, player, hand);
        ItemStack out = result.getObject();
        if (out != stack || out.getCount() != count) player.setItemInHand(hand, out.isEmpty() ? ItemStack.EMPTY : out);
        return result.getResult();
    }

    /** The player right-clicks a block: the block's own use first, then a block item places. */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, pos);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return event.getCancellationResult();
        boolean suppress = player.isShiftKeyDown() && (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty());
        if (!suppress && hand == InteractionHand.MAIN_HAND) {
            InteractionResult used = level.getBlockState(pos).useWithoutItem(level, player, hit);
            if (used.consumesAction()) return used;
        }
        if (stack.getItem() instanceof BlockItem item && !player.getCooldowns().isOnCooldown(item))
            return item.place(new BlockPlaceContext(level, player, hand, stack, hit));
        return InteractionResult.PASS;
    }
}
