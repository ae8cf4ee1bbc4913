// Stand-in for Minecraft: a barrel.
package net.minecraft.world.level.block;


public class BarrelBlock extends Block {

    public BarrelBlock(Properties properties) { super(properties); }
}
