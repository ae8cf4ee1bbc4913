// Stand-in for Minecraft: a mob now and then looks in a random direction.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.Mob;

/**
 * Does not override requiresUpdateEveryTick, which Minecraft's version sets to true.
 */
public class RandomLookAroundGoal extends Goal {
    private final Mob mob;
    private double dx, dz;
    private int time;

    public RandomLookAroundGoal(Mob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override public boolean canUse() { return mob.getRandom().nextFloat() < 0.02F; }
    @Override public boolean canContinueToUse() { return time >= 0; }

    @Override
    public void start() {
        double a = Math.PI * 2 * mob.getRandom().nextDouble();
        dx = Math.cos(a);
        dz = Math.sin(a);
        time = 20 + mob.getRandom().nextInt(20);
    }

    @Override
    public void tick() {
        time--;
        mob.getLookControl().setLookAt(mob.getX() + dx, mob.getEyeY(), mob.getZ() + dz);
    }
}
