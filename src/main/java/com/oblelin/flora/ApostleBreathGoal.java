/*
 * Runs one 48-tick breath at a time. canUse checks that there is a live target, reach is above
 * zero, the cooldown has passed, the close-breath roll allows it, the target is in start range,
 * and it can be seen. start stops navigation and plays the animation. tick turns the body toward
 * the target and, from tick 8 to 40, shows flames every 2 ticks and burns the cone every 10. stop
 * sets the next cooldown and rerolls the close-breath chance. nextBreathTick starts at 0 and
 * closeBreathRolled starts false, so the first breath has no cooldown but cannot begin inside bite
 * reach.
 */
package com.oblelin.flora;

import com.oblelin.BerserkerConfig;
import com.oblelin.armor.BerserkerKey;

import java.util.EnumSet;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * The apostle's breath: stand still, turn toward the target, and burn it with a cone of fire.
 * <p>
 * Inside bite reach the breath only starts when the close-breath roll made after the previous
 * breath allowed it. The lull between breaths carries a random
 * {@link #WAIT_LOWEST_SHARE}-to-{@link #WAIT_HIGHEST_SHARE} spread of the configured wait.
 */
public class ApostleBreathGoal extends Goal {
    /** When the flames switch on, and when they die off. */
    private static final int FLAMES_START_TICK = 8;
    /**
     * With a pulse every 10 ticks, the cone burns on ticks 8, 18, 28 and 38. Flames are shown on
     * the even ticks from 8 to 40, which is 17 bursts.
     */
    private static final int FLAMES_END_TICK = 40;
    /** Length of the whole breath, in ticks. */
    private static final int BREATH_LENGTH_TICKS = 48;

    /** How often, while the flames are on, the cone burns. */
    private static final int FLAME_PULSE_TICKS = 10;

    /** How often, while the flames are on, new flames are shown at the mouth. */
    private static final int FLAME_PARTICLE_EVERY_TICKS = 2;

    /** How far the body turns toward the target each tick. */
    private static final float TURN_DEGREES_PER_TICK = 12.0F;
    /** Turn limits for the look control. */
    private static final float LOOK_TURN_DEGREES = 30.0F;
    /** Share of the breath's reach within which a breath may start. */
    private static final double BREATH_START_SHARE = 0.75;

    /** Random spread of the wait between breaths, as shares of the configured wait. */
    private static final double WAIT_LOWEST_SHARE = 0.7;
    /**
     * For example, a configured wait of 100 ticks gives a lull of 70 to 130 ticks.
     */
    private static final double WAIT_HIGHEST_SHARE = 1.3;
    /** Percent scale for the {@code apostle_close_breath_percent} roll. */
    private static final double PERCENT = 100.0;

    private static final float BREATH_SOUND_VOLUME = 3.0F;
    private static final float BREATH_SOUND_PITCH = 0.5F;

    /** The entity owns the animation plumbing; the goal only decides WHEN. */
    public interface Breather {
        /** Play the breath animation from the start. */
        void playBreathAnimation();

        /** Show flames leaving {@code from} along {@code facing}, out to {@code reachBlocks}. */
        void showBreathFlames(Vec3 from, Vec3 facing, double reachBlocks);
    }

    private final Mob apostle;
    private final Breather breather;
    /**
     * Set in canUse only when every check passes, used by tick, and cleared in stop.
     */
    private LivingEntity target;
    /** Tick clock: the next breath may start from here. */
    private long nextBreathTick;
    /** Rolled after each breath: whether the next one may start inside bite reach. */
    private boolean closeBreathRolled;
    /**
     * Counts ticks since start; canContinueToUse ends the breath once it reaches 48.
     */
    private int breathTick;

    public ApostleBreathGoal(Mob apostle, Breather breather) {
        this.apostle = apostle;
        this.breather = breather;
        // Holds both movement and looking while breathing.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity who = apostle.getTarget();
        double reach = ApostleBreath.reachBlocks();
        // The game-time check reads the cooldown that stop last set.
        if (who == null || !who.isAlive() || reach <= 0.0 || apostle.level().getGameTime() < nextBreathTick) {
            return false;
        }
        // Inside bite reach, breathe only when the close-breath roll allowed it.
        boolean inBite = NightMobRules.isWithinReach(apostle, who, NightMobRules.apostleReachBlocks());
        if (inBite && !closeBreathRolled) {
            return false;
        }
        // For example, a reach of 20 lets a breath start only when the target's centre is within
        // 15 blocks of the mouth.
        double startReach = reach * BREATH_START_SHARE;
        // The mouth is placed facing the target rather than the body's current facing, so the
        // range test does not depend on how far he has turned yet.
        if (ApostleBreath.mouthFacing(apostle, flatDirectionTo(who)).distanceTo(who.getBoundingBox().getCenter()) > startReach) {
            return false;
        }
        if (!apostle.hasLineOfSight(who)) {
            return false;
        }
        this.target = who;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // Ending because the target or apostle died still runs stop, so the cooldown and close
        // roll are set either way.
        return this.breathTick < BREATH_LENGTH_TICKS && target != null && target.isAlive() && apostle.isAlive();
    }

    @Override
    public void start() {
        this.breathTick = 0;
        // Stand still for the breath.
        apostle.getNavigation().stop();
        breather.playBreathAnimation();
    }

    @Override
    public void stop() {
        // Roll the length of the lull and whether the next breath may start inside bite reach.
        double waitShare = WAIT_LOWEST_SHARE + apostle.getRandom().nextDouble() * (WAIT_HIGHEST_SHARE - WAIT_LOWEST_SHARE);
        // For example, a waitTicks of 100 and a roll of 0.5 give a share of 1.0, so the next
        // breath may start 100 ticks from now.
        nextBreathTick = apostle.level().getGameTime() + Math.round(ApostleBreath.waitTicks() * waitShare);
        double closeChance = BerserkerConfig.number(BerserkerKey.APOSTLE_CLOSE_BREATH_PERCENT) / PERCENT;
        // For example, 25 percent gives a 0.25 chance; 100 or more always passes and 0 or less
        // never does.
        closeBreathRolled = apostle.getRandom().nextDouble() < closeChance;
        this.target = null;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        this.breathTick++;
        LivingEntity who = this.target;
        apostle.getLookControl().setLookAt(who, LOOK_TURN_DEGREES, LOOK_TURN_DEGREES);
        // The body doesn't turn on its own while standing still, so turn it toward the target.
        turnBodyTowards(who);

        boolean flamesOn = this.breathTick >= FLAMES_START_TICK && this.breathTick <= FLAMES_END_TICK;
        if (flamesOn) {
            // Pitch 0 and the body's yaw keep the mouth level and in front of where the body
            // points now, even mid-turn.
            Vec3 facing = Vec3.directionFromRotation(0.0F, apostle.yBodyRot);
            Vec3 mouth = ApostleBreath.mouthFacing(apostle, facing);
            // The cone aims from the mouth at the target's centre rather than along the body's
            // facing, so it tracks the target while the body catches up.
            Vec3 mouthToTarget = who.getBoundingBox().getCenter().subtract(mouth).normalize();

            if (this.breathTick % FLAME_PARTICLE_EVERY_TICKS == 0) {
                breather.showBreathFlames(mouth, mouthToTarget, ApostleBreath.reachBlocks());
            }

            // Counting from FLAMES_START_TICK puts the first burn on the very tick the flames
            // appear.
            if ((this.breathTick - FLAMES_START_TICK) % FLAME_PULSE_TICKS == 0) {
                ApostleBreath.burnCone(apostle, mouth, mouthToTarget);
            }
        }
        // Runs once per breath. A breath cut short before tick 8 is neither counted nor heard.
        if (this.breathTick == FLAMES_START_TICK) {
            ApostleBreath.countBreath();
            this.apostle.playSound(SoundEvents.BLAZE_SHOOT, BREATH_SOUND_VOLUME, BREATH_SOUND_PITCH);
            this.apostle.playSound(SoundEvents.FIRECHARGE_USE, BREATH_SOUND_VOLUME, BREATH_SOUND_PITCH);
        }
    }

    /**
     * Horizontal direction to the target, or the body's facing when the target stands right
     * on the apostle.
     */
    private Vec3 flatDirectionTo(LivingEntity who) {
        Vec3 d = new Vec3(who.getX() - apostle.getX(), 0.0, who.getZ() - apostle.getZ());
        // A squared length under 1e-6 means under 0.001 blocks apart. That is too short to
        // normalize, so the body's facing is used instead.
        return d.lengthSqr() < 1.0E-6 ? Vec3.directionFromRotation(0.0F, apostle.yBodyRot) : d.normalize();
    }

    private void turnBodyTowards(LivingEntity who) {
        // Uses Minecraft's yaw convention, where 0 faces +Z. For example, a target due +X gives
        // atan2(-1, 0) = -90°.
        float targetYaw = (float) Math.toDegrees(Math.atan2(-(who.getX() - apostle.getX()), who.getZ() - apostle.getZ()));
        // Moves at most 12° per tick, going the short way around the circle.
        float yaw = Mth.approachDegrees(apostle.getYRot(), targetYaw, TURN_DEGREES_PER_TICK);
        apostle.setYRot(yaw);
        // Body and head are set too, because mouthFacing in tick reads yBodyRot.
        apostle.yBodyRot = yaw;
        apostle.yHeadRot = yaw;
    }
}
