// Stand-in for Minecraft: a still liquid's block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.FluidState;

public class LiquidBlock extends Block {
    private final FluidState fluid = new FluidState(this);

    public LiquidBlock(Properties properties) { super(properties); }

    public FluidState fluid() { return fluid; }
}
