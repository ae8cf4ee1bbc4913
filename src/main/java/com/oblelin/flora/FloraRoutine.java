/*
 * Runs an idle loop for the entity through a Phase value that tick() dispatches on every tick.
 * Pausing counts down, then picks a reachable seat or sight from a cached FloraSights scan and
 * starts navigation. Walking checks arrival by squared distance and then either sits or looks, and
 * looking and sitting count down again before returning to a pause. The goal only runs while the
 * activity is neither TALKING nor CASTING, and stop() stands her up from a seat so that gravity
 * and activity are restored. All durations are configured in seconds and converted to ticks.
 */
package com.oblelin.flora;

import com.oblelin.BerserkerConfig;
import com.oblelin.armor.BerserkerKey;
import com.oblelin.entity.FloraEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Flora's idle day as a small state machine: pause, then either walk to a stair block and sit on it for a while,
 * or walk next to something worth looking at and look at it for a while, then pause again.
 *
 * <p>Only targets with a reachable path are chosen. While pausing or sitting she turns her head to the nearest
 * player close by.
 */
public class FloraRoutine extends Goal {
    /**
     * Converts configured seconds to ticks, so the 300-second rescan is 6000 ticks and the
     * 40-second walk limit is 800 ticks.
     */
    private static final int TICKS_PER_SECOND = 20;

    /** How old the scanned sights may get before they are scanned again. */
    private static final int SIGHTS_RESCAN_TICKS = 300 * TICKS_PER_SECOND;

    /** A walk that takes longer than this is given up. */
    private static final int WALK_GIVE_UP_TICKS = 40 * TICKS_PER_SECOND;

    /** Distance to the standing cell that counts as arrived at a sight. */
    private static final double ARRIVED_DISTANCE = 1.6D;

    /** Distance to the seat that counts as arrived at it. */
    private static final double SEAT_ARRIVED_DISTANCE = 1.8D;

    /** How far away a player may be for her to look at them. */
    private static final double NEARBY_PLAYER_DISTANCE = 6.0D;

    /** Height above the seat block's bottom at which she is held while sitting. */
    private static final double SITTING_HEIGHT_OVER_SEAT_BLOCK = 0.125D;

    /** Height above the seat block's bottom at which she is placed when standing up. */
    private static final double STANDING_HEIGHT_OVER_SEAT_BLOCK = 0.5D;

    /**
     * The sit roll draws 0 to 99 and sits if the draw is below FLORA_SIT_CHANCE. A chance of 30
     * sits about 30 times in 100, 0 never sits, and 100 or more always tries seats first.
     */
    private static final int PERCENT = 100;

    /** How many random targets of one kind are tried before giving up for this pause. */
    private static final int TRIES_EACH_CHOICE = 6;

    /** Accuracy of the path to the chosen cell. */
    private static final int PATH_REACH = 1;

    private final FloraEntity flora;

    private Phase phase = Phase.PAUSING;
    /**
     * Counts down during the pause, look and sit phases, while walking uses walkTicks, which
     * counts up instead.
     */
    private int phaseTicksLeft;
    /** Ticks since the current walk started. */
    private int walkTicks;

    /**
     * The scan is cached between pauses, and sightsAgeTicks counts up in every phase so that a
     * rescan happens at the first pause end after it gets too old.
     */
    private FloraSights sights;
    private int sightsAgeTicks;
    private FloraSights.Sight chosenSight;
    /**
     * chosenSeat stays set after she stands up, and it is overwritten by every seat tried,
     * including ones whose path failed.
     */
    private BlockPos chosenSeat;

    public FloraRoutine(FloraEntity flora) {
        this.flora = flora;
        // MOVE and LOOK keep the goal selector from running this alongside another goal that
        // claims either flag, such as FloraTalk.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // SITTING, which this goal sets itself, still passes, so sitting does not end the goal.
        return flora.activity() != FloraActivity.TALKING && flora.activity() != FloraActivity.CASTING;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        beginPause();
    }

    @Override
    public void stop() {
        // Standing up turns gravity back on; without it, an interrupted sit would leave her with
        // gravity off.
        if (phase == Phase.SITTING) standUp();
        flora.getNavigation().stop();
        phase = Phase.PAUSING;
    }

    @Override
    public void tick() {
        // Counted in every phase, so the age also grows during long walks and sits.
        sightsAgeTicks++;

        switch (phase) {
            case PAUSING -> tickPausing();
            case WALKING_TO_SIGHT, WALKING_TO_SEAT -> tickWalking();
            case LOOKING -> tickLooking();
            case SITTING -> tickSitting();
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    //  phases
    // ---------------------------------------------------------------------------------------------------------

    /**
     * When the pause runs out, roll whether to sit; if so, try a few seats, otherwise (or if none is reachable)
     * try a few sights. If nothing can be reached, pause again.
     */
    private void tickPausing() {
        lookAtNearbyPlayer();
        // Pre-decrement: secondsBetween returns at least 1, so a one-tick pause decides on its
        // first tick.
        if (--phaseTicksLeft > 0) return;

        FloraSights around = currentSights();

        boolean sitting = flora.getRandom().nextInt(PERCENT) < BerserkerConfig.number(BerserkerKey.FLORA_SIT_CHANCE);
        // The loop condition includes sitting, so a failed roll skips the seats entirely. Picks
        // are made with replacement, so the same seat may be tried more than once, and if all six
        // tries fail she falls through to the sights.
        for (int tried = 0; sitting && tried < TRIES_EACH_CHOICE && !around.seats.isEmpty(); tried++) {
            chosenSeat = around.seats.get(flora.getRandom().nextInt(around.seats.size()));
            // walkTo starts navigation only when a full path exists, so a false result means
            // nothing is moving yet and another pick is safe.
            if (walkTo(Vec3.atBottomCenterOf(chosenSeat))) {
                phase = Phase.WALKING_TO_SEAT;
                return;
            }
        }

        for (int tried = 0; tried < TRIES_EACH_CHOICE && !around.sights.isEmpty(); tried++) {
            chosenSight = around.sights.get(flora.getRandom().nextInt(around.sights.size()));
            if (walkTo(Vec3.atBottomCenterOf(chosenSight.standOn()))) {
                phase = Phase.WALKING_TO_SIGHT;
                return;
            }
        }

        // Nothing was reachable or both lists were empty, so she pauses again and the cached scan
        // is reused until it ages out.
        beginPause();
    }

    private void tickWalking() {
        walkTicks++;

        boolean toSeat = phase == Phase.WALKING_TO_SEAT;
        BlockPos goal = toSeat ? chosenSeat : chosenSight.standOn();
        // A seat counts as reached from a little further away than a sight.
        double arrivedDistance = toSeat ? SEAT_ARRIVED_DISTANCE : ARRIVED_DISTANCE;
        // Squared distances avoid a square root. A sight counts as reached within 1.6 blocks (2.56
        // squared) of the cell's bottom center, and a seat within 1.8 blocks (3.24).
        boolean arrived = flora.position().distanceToSqr(Vec3.atBottomCenterOf(goal)) < arrivedDistance * arrivedDistance;

        if (arrived && toSeat) {
            sitDown();
            return;
        }
        if (arrived) {
            flora.getNavigation().stop();
            phase = Phase.LOOKING;
            phaseTicksLeft = secondsBetween(BerserkerKey.FLORA_LOOK_LEAST, BerserkerKey.FLORA_LOOK_MOST);
            return;
        }

        // The path ended short of the goal, or the walk took too long: give up and pause.
        if (flora.getNavigation().isDone() || walkTicks > WALK_GIVE_UP_TICKS) {
            flora.getNavigation().stop();
            beginPause();
        }
    }

    private void tickLooking() {
        // Aimed at the thing block's center every tick for as long as the look lasts.
        Vec3 thing = Vec3.atCenterOf(chosenSight.thing());
        flora.getLookControl().setLookAt(thing.x, thing.y, thing.z);

        if (--phaseTicksLeft <= 0) beginPause();
    }

    private void tickSitting() {
        // Re-checked every tick, so if the stair is broken or replaced she stands up and pauses
        // early.
        BlockState seat = flora.level().getBlockState(chosenSeat);
        if (!(seat.getBlock() instanceof StairBlock)) {
            standUp();
            beginPause();
            return;
        }
        holdOnSeat(seat);
        lookAtNearbyPlayer();

        if (--phaseTicksLeft <= 0) {
            standUp();
            beginPause();
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    //  the odd specific thing we do for sitting
    // ---------------------------------------------------------------------------------------------------------

    /**
     * Sits down on the chosen seat if it is still a stair: stops walking, turns gravity off, switches to the
     * sitting activity and places her on the seat.
     */
    private void sitDown() {
        // The block may have changed since the scan. Gravity is still on at this point, so pausing
        // needs no standUp.
        BlockState seat = flora.level().getBlockState(chosenSeat);
        if (!(seat.getBlock() instanceof StairBlock)) {
            beginPause();
            return;
        }

        flora.getNavigation().stop();
        // Gravity is turned off so that nothing pulls her away from the fixed height holdOnSeat
        // sets between ticks.
        flora.setNoGravity(true);
        flora.setActivity(FloraActivity.SITTING);
        holdOnSeat(seat);

        phase = Phase.SITTING;
        phaseTicksLeft = secondsBetween(BerserkerKey.FLORA_SIT_LEAST, BerserkerKey.FLORA_SIT_MOST);
    }

    /** Called every tick while sitting, so being pushed around doesn't move her off the seat. */
    private void holdOnSeat(BlockState seat) {
        // She faces away from the stair's back. A stair whose FACING is north gives south's yaw,
        // which is 0 degrees.
        float yaw = seat.getValue(StairBlock.FACING).getOpposite().toYRot();
        // Zeroing velocity stops a push or knockback from carrying her off the seat before the
        // next tick re-places her.
        flora.setDeltaMovement(Vec3.ZERO);
        // Centered on the block horizontally, 0.125 above its bottom, with pitch 0.
        flora.moveTo(chosenSeat.getX() + 0.5D, chosenSeat.getY() + SITTING_HEIGHT_OVER_SEAT_BLOCK,
                chosenSeat.getZ() + 0.5D, yaw, 0.0F);
        flora.setYBodyRot(yaw);
    }

    /**
     * Back to standing: gravity on again, the sitting activity cleared, and placed standing on the seat.
     */
    private void standUp() {
        flora.setNoGravity(false);
        // Only SITTING is cleared, so a TALKING or CASTING activity set elsewhere is kept.
        if (flora.activity() == FloraActivity.SITTING) flora.setActivity(FloraActivity.STANDING);
        if (chosenSeat != null) {
            // Places her half a block above the seat block's bottom, on top of the stair's lower
            // half, with gravity then settling her.
            flora.setPos(chosenSeat.getX() + 0.5D, chosenSeat.getY() + STANDING_HEIGHT_OVER_SEAT_BLOCK, chosenSeat.getZ() + 0.5D);
        }
    }

    private void beginPause() {
        phase = Phase.PAUSING;
        phaseTicksLeft = secondsBetween(BerserkerKey.FLORA_PAUSE_LEAST, BerserkerKey.FLORA_PAUSE_MOST);
    }

    // ---------------------------------------------------------------------------------------------------------
    //  helpers
    // ---------------------------------------------------------------------------------------------------------

    private boolean walkTo(Vec3 goal) {
        // Reset even if no path is found, which is harmless because the next successful call
        // resets it again.
        walkTicks = 0;
        // A bottom-center point floors back to the same block. A reach of 1 lets the path end
        // within one block of it.
        Path path = flora.getNavigation().createPath(BlockPos.containing(goal), PATH_REACH);
        // A null path means no route was found, and canReach is false when the path ends short of
        // the target. Either way the pick is rejected.
        if (path == null || !path.canReach()) return false;
        double walkSpeed = BerserkerConfig.number(BerserkerKey.FLORA_WALK_SPEED);
        // If the navigation refuses the path, this returns false and the caller tries another
        // target.
        return flora.getNavigation().moveTo(path, walkSpeed);
    }

    private void lookAtNearbyPlayer() {
        Player nearest = flora.level().getNearestPlayer(flora, NEARBY_PLAYER_DISTANCE);
        // 30 degrees is the most the head may turn per tick, both sideways and up or down.
        if (nearest != null) flora.getLookControl().setLookAt(nearest, 30.0F, 30.0F);
    }

    private FloraSights currentSights() {
        // The scan happens on first use, and again only once the cache is more than 6000 ticks
        // old.
        if (sights == null || sightsAgeTicks > SIGHTS_RESCAN_TICKS) {
            // The cast truncates config values, so a radius of 8.9 scans with 8.
            int homeRadius = (int) BerserkerConfig.number(BerserkerKey.FLORA_HOME_RADIUS);
            int floorRise = (int) BerserkerConfig.number(BerserkerKey.FLORA_FLOOR_RISE);
            sights = FloraSights.around(flora.level(), flora.home(), homeRadius, floorRise);
            sightsAgeTicks = 0;
        }
        return sights;
    }

    private int secondsBetween(BerserkerKey least, BerserkerKey most) {
        double leastSeconds = BerserkerConfig.number(least);
        // The upper bound is raised to the lower one, so a config with most below least gives
        // exactly least seconds.
        double mostSeconds = Math.max(leastSeconds, BerserkerConfig.number(most));
        double seconds = Mth.nextDouble(flora.getRandom(), leastSeconds, mostSeconds);
        // With least 5 and most 10, the draw is 5 to 10 seconds, which is 100 to 200 ticks. The
        // minimum of 1 tick means a zero config still ends the phase.
        return Math.max(1, (int) Math.round(seconds * TICKS_PER_SECOND));
    }

    private enum Phase {PAUSING, WALKING_TO_SIGHT, WALKING_TO_SEAT, LOOKING, SITTING}
}
