/*
 * A target-only goal that acts for a single tick per activation. With no live target, canUse scans
 * for prey at most every 10 ticks and activates when any is found. With a target, the first check
 * only starts the switch clock; later checks activate once that time arrives. start reschedules
 * the next switch and picks a random prey, leaving out the current target when others exist.
 */
package com.oblelin.flora;

import com.oblelin.BerserkerConfig;
import com.oblelin.armor.BerserkerKey;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * Picks the apostle's target: with no live target he looks for prey every few ticks and takes a
 * random one; while hunting he switches to a random other prey every
 * {@link #WAIT_LOWEST_SHARE}-{@link #WAIT_HIGHEST_SHARE} times the
 * {@code apostle_switch_target_seconds} dial.
 * <p>
 * "Worth hunting" means a PLAYER within his follow range, or whoever has hurt him lately.
 */
public class ApostleHuntGoal extends Goal {
    private static final int TICKS_PER_SECOND = 20;

    /** Interval spread around the config dial. */
    private static final double WAIT_LOWEST_SHARE = 0.6;
    /**
     * For example, a 10-second dial gives a switch every 120 to 280 ticks.
     */
    private static final double WAIT_HIGHEST_SHARE = 1.4;

    /** How recently somebody must have hit him to count as prey. */
    private static final int HURT_MEMORY_TICKS = 200;

    /** While idle, how often the goal LOOKS for prey (the wait itself is the config dial's, not this). */
    private static final int NOTHING_TO_HUNT_CHECK_TICKS = 10;

    private final Mob apostle;
    /**
     * Zero means no switch has been scheduled yet.
     */
    private long nextSwitchTick;
    private long nextLookTick;

    public ApostleHuntGoal(Mob apostle) {
        this.apostle = apostle;
        this.setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        long now = apostle.level().getGameTime();
        LivingEntity current = apostle.getTarget();
        // Nothing to hunt: look every few ticks, and only act when there's prey.
        if (current == null || !current.isAlive()) {
            if (now < nextLookTick) {
                return false;
            }
            // The next scan is pushed back whether or not prey is found.
            nextLookTick = now + NOTHING_TO_HUNT_CHECK_TICKS;
            return !preyNearby().isEmpty();
        }
        // Hunting: the first time only start the clock, then switch on schedule.
        if (nextSwitchTick == 0L) {
            // Returning false keeps the current target for at least one full wait before the first
            // switch.
            nextSwitchTick = now + waitTicks();
            return false;
        }
        return now >= nextSwitchTick;
    }

    /** One switch per activation. */
    @Override
    public boolean canContinueToUse() {
        // Returning false means start runs once and the goal stops; the next switch goes through
        // canUse again.
        return false;
    }

    @Override
    public void start() {
        // The clock is reset on every activation, whether this picks a first target or switches.
        this.nextSwitchTick = apostle.level().getGameTime() + waitTicks();
        List<LivingEntity> prey = preyNearby();
        // With more than one choice, leave out the current target so the switch picks someone else.
        LivingEntity current = apostle.getTarget();
        if (prey.size() > 1 && current != null) {
            // When the current target is the only prey it stays in the list and may be picked
            // again.
            prey.remove(current);
        }
        if (!prey.isEmpty()) {
            // Every remaining prey has an equal chance.
            apostle.setTarget(prey.get(apostle.getRandom().nextInt(prey.size())));
        }
        // With no prey nearby the current target stays.
    }

    private List<LivingEntity> preyNearby() {
        double followRange = apostle.getAttributeValue(Attributes.FOLLOW_RANGE);
        double followRangeSq = followRange * followRange;
        LivingEntity hurtBy = apostle.getLastHurtByMob();
        // The attack counts only if it landed fewer than 200 of his ticks ago.
        boolean recentlyHurt = hurtBy != null && apostle.tickCount - apostle.getLastHurtByMobTimestamp() < HURT_MEMORY_TICKS;
        List<LivingEntity> prey = new ArrayList<>();
        // The inflated box is a cube; the distance check below trims it to a sphere of follow
        // range.
        for (LivingEntity entity : apostle.level().getEntitiesOfClass(LivingEntity.class, apostle.getBoundingBox().inflate(followRange), e ->
                e != apostle
                        && e.isAlive()
                        && EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(e))) {
            // Players always qualify; any other entity qualifies only as his recent attacker.
            boolean worthHunting = entity instanceof Player || recentlyHurt && entity == hurtBy;
            if (!worthHunting || apostle.distanceToSqr(entity) > followRangeSq || !apostle.canAttack(entity)) {
                continue;
            }
            prey.add(entity);
        }
        return prey;
    }

    /** The config dial times a random share of the spread, in ticks, never below one tick. */
    private int waitTicks() {
        double seconds = BerserkerConfig.number(BerserkerKey.APOSTLE_SWITCH_TARGET_SECONDS);
        double jitter = WAIT_LOWEST_SHARE + apostle.getRandom().nextDouble() * (WAIT_HIGHEST_SHARE - WAIT_LOWEST_SHARE);
        // A dial of zero or less still gives at least one tick.
        return Math.max(1, (int) Math.round(seconds * jitter * TICKS_PER_SECOND));
    }
}
