// Stand-in for Minecraft: a lectern.
package net.minecraft.world.level.block;


public class LecternBlock extends Block {

    public LecternBlock(Properties properties) { super(properties); }
}
