// Stand-in for Minecraft: a quarter-turn rotation about the vertical axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    public Direction rotate(Direction facing) {
        if (facing.getAxis() == Direction.Axis.Y) return facing;
        for (int i = 0; i < ordinal(); i++) facing = facing.getClockWise();
        return facing;
    }

    public static Rotation getRandom(RandomSource random) { return values()[random.nextInt(4)]; }
}
