// Stand-in for Minecraft: a mob targets the nearest attackable entity of a class within its follow range.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import javax.annotation.Nullable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends Goal {
    protected final Mob mob;
    protected final Class<T> targetType;
    protected final boolean mustSee;
    @Nullable protected LivingEntity target;

    public NearestAttackableTargetGoal(Mob mob, Class<T> type, boolean mustSee) {
        this.mob = mob;
        this.targetType = type;
        this.mustSee = mustSee;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    private double range() { return mob.getAttributeValue(Attributes.FOLLOW_RANGE); }

    @Override
    public boolean canUse() {
        if (mob.getRandom().nextInt(adjustedTickDelay(10)) != 0) return false;
        target = null;
        double best = range() * range();
        for (T e : mob.level().getEntitiesOfClass(targetType, mob.getBoundingBox().inflate(range(), 4.0, range()), e -> e != mob)) {
            double d = mob.distanceToSqr(e);
            if (d <= best && mob.canAttack(e) && (!mustSee || mob.hasLineOfSight(e))) {
                best = d;
                target = e;
            }
        }
        return target != null;
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity t = mob.getTarget();
        // Keeps a target however long it stays unseen; Minecraft drops a must-see target after 60
        // ticks out of sight and also checks teams.
        return t != null && t.isAlive() && mob.canAttack(t) && mob.distanceToSqr(t) <= range() * range();
    }

    @Override public void start() { mob.setTarget(target); }
    @Override public void stop() { mob.setTarget(null); }
}
