/*
 * Breaks crushable blocks around the apostle's body, dropping them as items. It does nothing on
 * the client or when APOSTLE_BREAKS_TREES is off. Otherwise it walks every block in his box,
 * widened sideways, and destroys leaves, logs and replaceable solid plants. Any position a Flora
 * tree at his block position plans a state for is skipped.
 */
package com.oblelin.flora;

import com.oblelin.BerserkerConfig;
import com.oblelin.armor.BerserkerKey;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Breaks leaves, logs and replaceable plants that the apostle's body overlaps, dropping them as
 * items, when the config allows it. Blocks planned by a Flora tree at his position are spared.
 */
public final class ApostleCrush {
    /** How far past his body, sideways, he crushes. */
    private static final double REACH_PAST_BODY = 0.8;

    private ApostleCrush() {
    }

    public static void crushWhatBlocks(Mob apostle) {
        if (!(apostle.level() instanceof ServerLevel level) || !BerserkerConfig.flag(BerserkerKey.APOSTLE_BREAKS_TREES)) {
            return;
        }
        // The tree is looked up once per call, from his own block position only.
        Optional<FloraTreePiece> tree = FloraVault.treeAt(level, apostle.blockPosition());
        // Only the sides are widened, not the height. For example, a body spanning x 10 to 12
        // sweeps 9.2 to 12.8, covering block columns 9 through 12.
        AABB sweep = apostle.getBoundingBox().inflate(REACH_PAST_BODY, 0.0, REACH_PAST_BODY);
        int lowY = Mth.floor(sweep.minY);
        int highY = Mth.floor(sweep.maxY);
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int x = Mth.floor(sweep.minX); x <= Mth.floor(sweep.maxX); x++) {
            for (int z = Mth.floor(sweep.minZ); z <= Mth.floor(sweep.maxZ); z++) {
                for (int y = lowY; y <= highY; y++) {
                    at.set(x, y, z);
                    BlockState state = level.getBlockState(at);
                    boolean crushable = state.is(BlockTags.LEAVES)
                            || state.is(BlockTags.LOGS)
                            || state.canBeReplaced() && state.getFluidState().isEmpty() && !state.isAir();
                    if (crushable && (tree.isEmpty() || tree.get().plannedState(at) == null)) {
                        // Drops are on, and the apostle is passed as the breaker.
                        level.destroyBlock(at, true, apostle);
                    }
                }
            }
        }
    }
}
