// Stand-in for Minecraft: a mob that flies.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class FlyingMob extends Mob {
    protected FlyingMob(EntityType<? extends FlyingMob> type, Level level) { super(type, level); }

    @Override
    protected double getDefaultGravity() { return 0.0; }
}
