// Stand-in for NeoForge: explosion events.
package net.neoforged.neoforge.event.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class ExplosionEvent extends Event {
    private final Level level;

    protected ExplosionEvent(Level level) { this.level = level; }

    public Level getLevel() { return level; }

    public static class Detonate extends ExplosionEvent {
        private final List<BlockPos> blocks;

        public Detonate(Level level, List<BlockPos> affectedBlocks) {
            super(level);
            this.blocks = affectedBlocks;
        }

        public List<BlockPos> getAffectedBlocks() { return blocks; }
    }
}
