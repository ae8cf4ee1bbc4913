// Stand-in for Minecraft (with NeoForge's place event): the item form of a block, placing it on use.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() { return block; }

    /** A block item is named by its block. */
    @Override
    public String getDescriptionId() { return block.getDescriptionId(); }

    /** Places the block where the context points; a cancelled place event puts the old block back. */
    public InteractionResult place(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (!level.getBlockState(pos).canBeReplaced()) return InteractionResult.FAIL;
        BlockState placed = block.getStateForPlacement(context);
        if (placed == null) return InteractionResult.FAIL;
        BlockSnapshot replaced = new BlockSnapshot(level, pos, level.getBlockState(pos));
        if (!level.setBlock(pos, placed, Block.UPDATE_ALL | Block.UPDATE_IMMEDIATE)) return InteractionResult.FAIL;
        Player player = context.getPlayer();
        if (!level.isClientSide() && NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(replaced, placed, player)).isCanceled()) {
            level.setBlock(pos, replaced.getState(), Block.UPDATE_ALL | Block.UPDATE_IMMEDIATE);
            return InteractionResult.FAIL;
        }
        if (player == null || !player.getAbilities().instabuild) context.getItemInHand().shrink(1);
        return InteractionResult.sidedSuccess(level.isClientSide());
    }
}
