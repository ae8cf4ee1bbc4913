// Stand-in for Minecraft: a brewing stand.
package net.minecraft.world.level.block;


public class BrewingStandBlock extends Block {

    public BrewingStandBlock(Properties properties) { super(properties); }
}
