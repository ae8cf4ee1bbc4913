// Stand-in for NeoForge: block break and place events.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.util.BlockSnapshot;

public abstract class BlockEvent extends Event {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    protected BlockEvent(LevelAccessor level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public LevelAccessor getLevel() { return level; }
    public BlockPos getPos() { return pos; }
    public BlockState getState() { return state; }

    public static class BreakEvent extends BlockEvent implements ICancellableEvent {
        private final Player player;

        public BreakEvent(Level level, BlockPos pos, BlockState state, Player player) {
            super(level, pos, state);
            this.player = player;
        }

        public Player getPlayer() { return player; }
    }

    public static class EntityPlaceEvent extends BlockEvent implements ICancellableEvent {
        private final BlockSnapshot snapshot;
        private final Entity entity;

        /** The snapshot holds the replaced state; the event's state is the placed one. */
        public EntityPlaceEvent(BlockSnapshot replaced, BlockState placedBlock, Entity entity) {
            // The second argument becomes the event's state in this stub. In NeoForge that
            // argument is the block placed against, and the event's state is read from the
            // snapshot instead.
            super(replaced.getLevel(), replaced.getPos(), placedBlock);
            this.snapshot = replaced;
            this.entity = entity;
        }

        public BlockSnapshot getBlockSnapshot() { return snapshot; }
        public Entity getEntity() { return entity; }
    }
}
