/*
 * A block entity with no state of its own, bound to the registered SWORD_STONE_ENTITY type so that
 * the sword stone block has an entity.
 */
package com.oblelin.block;

import com.oblelin.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class SwordStoneEntity extends BlockEntity {
    public SwordStoneEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.SWORD_STONE_ENTITY.get(), pos, state);
    }
}
