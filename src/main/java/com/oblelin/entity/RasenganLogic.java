/*
 * Drives a Rasengan entity through its phases on every tick: charging at the palm, held in front
 * of the caster while they run faster, grinding a touched target forward, then bursting or fading
 * until it is discarded. tick runs on both sides, and both recompute the sphere position from the
 * caster during the first two phases. After that the client only updates pose, hold sound and
 * light, while only the server changes phase, deals damage, throws entities and discards. Only
 * hold, called from outside, moves charging to held, and every path out of held calls end so the
 * run speed bonus is removed.
 */
package com.oblelin.entity;

import com.oblelin.client.RasenganClone;
import com.oblelin.client.RasenganHoldSound;
import com.oblelin.client.RasenganLight;
import com.oblelin.client.RasenganPoses;
import com.oblelin.registry.AnimeSpells;
import com.oblelin.registry.ModSounds;

import io.redspace.ironsspellbooks.damage.DamageSources;

import java.util.Comparator;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Стадии и законы жизни сущности Расенгана.
 *
 * <p>Пока шар заряжается и удерживается, он следует за рукой кастера.</p>
 */
public final class RasenganLogic {
    /**
     * Phases are plain ints compared by order: tick positions the sphere only while phase <=
     * PHASE_HELD, so charging and held must stay the two lowest values.
     */
    public static final int PHASE_CHARGING = 0;
    public static final int PHASE_HELD = 1;
    public static final int PHASE_GRINDING = 2;
    public static final int PHASE_BURSTING = 3;
    public static final int PHASE_FADING = 4;

    /**
     * Offsets are in blocks from the caster's feet, measured along body facing; HAND_SIDE moves
     * the sphere sideways toward the main arm.
     */
    private static final double PALM_FORWARD = 0.49D;

    private static final double PALM_HEIGHT = 1.28D;
    private static final double HAND_SIDE = 0.375D;

    public static final double HELD_FORWARD = 1.14D;

    public static final double HELD_HEIGHT = 1.29D;

    /**
     * Ticks the sphere takes to slide from the palm point to the held point.
     */
    private static final float TO_FRONT_TICKS = 5.0F;

    /**
     * Сколько тиков после окончания зарядки шар ждет перехода к удержанию,
     * прежде чем исчезнуть.
     */
    private static final int CANCELLED_GRACE_TICKS = 10;

    private static final float CLONE_POOF_VOLUME = 0.9F;
    private static final float FORM_VOLUME = 1.0F;
    private static final float RUN_VOLUME = 0.8F;
    private static final float IMPACT_VOLUME = 2.0F;
    private static final float GRIND_VOLUME = 1.6F;
    private static final float BURST_VOLUME = 2.5F;
    private static final float FADE_VOLUME = 0.9F;

    private RasenganLogic() {
    }

    public static void start(RasenganEntity rasengan) {
        playSound(rasengan, ModSounds.RASENGAN_CLONE_POOF.get(), CLONE_POOF_VOLUME);
        playSound(rasengan, ModSounds.RASENGAN_FORM.get(), FORM_VOLUME);
    }

    public static void tick(RasenganEntity rasengan) {
        LivingEntity caster = rasengan.getCaster();
        int phase = rasengan.getPhase();
        int phaseAge = rasengan.getPhaseAge();
        RasenganShape shape = rasengan.getShape();

        // Later phases skip this, so from grinding on the sphere stays where it was last placed.
        if (caster != null && phase <= PHASE_HELD) {
            Vec3 centre = calculateSphereCentre(caster, phase, phaseAge);
            // Сущность стоит на радиус сферы ниже ее центра.
            rasengan.setPos(
                    centre.x,
                    centre.y - RasenganShape.SPHERE_RADIUS,
                    centre.z
            );
        }

        // The client only mirrors state for visuals and returns before any gameplay logic.
        if (rasengan.level().isClientSide) {
            if (caster != null) {
                RasenganPoses.setHolding(caster, phase == PHASE_HELD);
            }

            if (phase == PHASE_HELD) {
                RasenganHoldSound.startOnce(rasengan);
            }

            RasenganLight.tick(rasengan);
            return;
        }

        // From here on the code runs only on the server; losing the caster ends the spell in any
        // phase.
        if (caster == null || !caster.isAlive() || caster.isSpectator()) {
            rasengan.discard();
            return;
        }

        if (phase == PHASE_CHARGING) {
            // Example: with the default 30 charge ticks, a charge that never reaches hold is
            // discarded when its age hits 41.
            if (phaseAge > shape.chargeTicks() + CANCELLED_GRACE_TICKS) {
                rasengan.discard();
            }
        } else if (phase == PHASE_HELD) {
            tickHeld(rasengan, caster, shape, phaseAge);
        } else if (phase == PHASE_GRINDING) {
            tickGrinding(rasengan, caster, shape, phaseAge);
        } else if (phase == PHASE_BURSTING && phaseAge >= RasenganShape.BURST_TICKS) {
            rasengan.discard();
        } else if (phase == PHASE_FADING && phaseAge >= RasenganShape.FADE_TICKS) {
            rasengan.discard();
        }
    }

    public static void hold(RasenganEntity rasengan, LivingEntity caster) {
        rasengan.setPhase(PHASE_HELD);
        // The speed share comes from the shape; with the default 0.7 the caster runs 1.7 times as
        // fast.
        RasenganSpeed.apply(caster, rasengan.getShape().runSpeedShare());

        playSound(rasengan, ModSounds.RASENGAN_CLONE_POOF.get(), CLONE_POOF_VOLUME);
        playSound(rasengan, ModSounds.RASENGAN_RUN.get(), RUN_VOLUME);
    }

    public static void end(@Nullable LivingEntity caster) {
        if (caster != null) {
            RasenganSpeed.remove(caster);
        }
    }

    /**
     * Clears only client-side effects: the light, the holding pose, and RasenganClone.forget for
     * the caster.
     */
    public static void endOnClient(RasenganEntity rasengan) {
        RasenganLight.clear(rasengan);

        LivingEntity caster = rasengan.getCaster();
        if (caster != null) {
            RasenganPoses.setHolding(caster, false);
            RasenganClone.forget(caster);
        }
    }

    public static Vec3 calculateSphereCentre(LivingEntity caster, int phase, int phaseAge) {
        return calculateSphereCentre(caster.position(), caster.yBodyRot, calculateHandSide(caster), phase, phaseAge);
    }

    /**
     * Returns a sign that flips the sideways offset: +1 for a right main arm, -1 for a left one.
     */
    public static double calculateHandSide(LivingEntity caster) {
        return caster.getMainArm() == HumanoidArm.LEFT ? -1.0D : 1.0D;
    }

    public static Vec3 calculateSphereCentre(
            Vec3 casterPosition,
            float bodyYaw,
            double handSide,
            int phase,
            float phaseTime
    ) {
        // With yaw 0, forward is (0, 0, 1) and right becomes (-1, 0, 0): forward turned a quarter
        // turn in the horizontal plane, pointing to the caster's right.
        Vec3 forward = Vec3.directionFromRotation(0.0F, bodyYaw);
        Vec3 right = new Vec3(-forward.z, 0.0D, forward.x);
        Vec3 handOffset = right.scale(HAND_SIDE * handSide);

        Vec3 palm = casterPosition.add(forward.scale(PALM_FORWARD))
                .add(handOffset)
                .add(0.0D, PALM_HEIGHT, 0.0D);
        if (phase == PHASE_CHARGING) {
            return palm;
        }

        Vec3 held = casterPosition.add(forward.scale(HELD_FORWARD))
                .add(handOffset)
                .add(0.0D, HELD_HEIGHT, 0.0D);
        // Example: at phase time 2 the progress is 0.4, so the sphere is 40% of the way from palm
        // to held point; from time 5 on it sits at the held point.
        float toFrontProgress = Math.min(1.0F, phaseTime / TO_FRONT_TICKS);
        return palm.lerp(held, toFrontProgress);
    }

    private static void tickHeld(
            RasenganEntity rasengan,
            LivingEntity caster,
            RasenganShape shape,
            int phaseAge
    ) {
        // Running out of hold time drops the run bonus and fades the ball without touching anyone.
        if (phaseAge >= shape.holdTicks()) {
            end(caster);
            rasengan.setPhase(PHASE_FADING);
            playSound(rasengan, ModSounds.RASENGAN_FADE.get(), FADE_VOLUME);
            return;
        }

        // Only one target is taken per tick: the nearest eligible entity.
        LivingEntity target = findFirstTouched(rasengan, caster, shape);
        if (target == null) {
            return;
        }

        // end runs before the phase change so the caster stops running fast as soon as the ball
        // connects.
        end(caster);
        rasengan.setTarget(target);
        rasengan.setPhase(PHASE_GRINDING);

        playSound(rasengan, ModSounds.RASENGAN_IMPACT.get(), IMPACT_VOLUME);
        playSound(rasengan, ModSounds.RASENGAN_GRIND.get(), GRIND_VOLUME);
        hit(rasengan, caster, target, rasengan.getDamage());

        Vec3 centre = rasengan.getSphereCentre();
        // Example: 20 damage with the default share 0.5 deals 10 to each bystander; the main
        // target is excluded from the blast list, so it is hit only once.
        float blastDamage = rasengan.getDamage() * shape.blastDamageShare();
        for (LivingEntity bystander : findInBlast(rasengan, caster, target, centre, shape)) {
            hit(rasengan, caster, bystander, blastDamage);

            Vec3 away = bystander.position().subtract(centre);
            // A bystander almost exactly at the centre has no usable direction, so the caster's
            // facing is used. Otherwise height is dropped, so the throw angle comes only from
            // LAUNCH_LIFT, as in the RasenganThrow simulation.
            Vec3 horizontal = away.lengthSqr() < 1.0E-4D
                    ? Vec3.directionFromRotation(0.0F, caster.yBodyRot)
                    : away.multiply(1.0D, 0.0D, 1.0D).normalize();
            push(bystander, horizontal.add(0.0D, RasenganThrow.LAUNCH_LIFT, 0.0D), shape.bystanderThrowStrength());
        }
    }

    private static void tickGrinding(
            RasenganEntity rasengan,
            LivingEntity caster,
            RasenganShape shape,
            int phaseAge
    ) {
        LivingEntity target = rasengan.getTarget();
        // Recomputed every tick from the caster's body yaw, so turning steers both the grind and
        // the final throw.
        Vec3 drive = Vec3.directionFromRotation(0.0F, caster.yBodyRot);

        if (target != null && target.isAlive()) {
            // Velocity is replaced, not added, so the target slides at a fixed speed; hurtMarked
            // makes the new velocity get sent to clients.
            target.setDeltaMovement(drive.scale(RasenganThrow.GRIND_PUSH_BLOCKS_PER_TICK));
            target.hurtMarked = true;
        }

        if (phaseAge < shape.grindTicks()) {
            return;
        }

        if (target != null && target.isAlive()) {
            // Clearing the grind velocity first keeps the launch at the strength RasenganThrow
            // computed, since push adds to the current velocity.
            target.setDeltaMovement(Vec3.ZERO);
            push(target, drive.add(0.0D, RasenganThrow.LAUNCH_LIFT, 0.0D), shape.throwStrength());
        }

        rasengan.setPhase(PHASE_BURSTING);
        playSound(rasengan, ModSounds.RASENGAN_BURST.get(), BURST_VOLUME);
    }

    @Nullable
    private static LivingEntity findFirstTouched(
            RasenganEntity rasengan,
            LivingEntity caster,
            RasenganShape shape
    ) {
        Vec3 centre = rasengan.getSphereCentre();
        // The default reach is 0.34 + 0.5 = 0.84 blocks from the centre.
        double reach = RasenganShape.SPHERE_RADIUS + shape.hitReach();

        // The query is a box around the centre, so an entity counts once its bounding box overlaps
        // the cube, not by round distance.
        List<LivingEntity> candidates = rasengan.level().getEntitiesOfClass(
                LivingEntity.class,
                new AABB(centre, centre).inflate(reach),
                candidate -> canBeHit(candidate, caster, shape)
        );

        // Candidates are ranked by squared distance from the centre to each entity's position,
        // which is at its feet.
        return candidates.stream()
                .min(Comparator.comparingDouble(candidate -> candidate.distanceToSqr(centre)))
                .orElse(null);
    }

    private static List<LivingEntity> findInBlast(
            RasenganEntity rasengan,
            LivingEntity caster,
            LivingEntity target,
            Vec3 centre,
            RasenganShape shape
    ) {
        // Distance is taken from the middle of each body's height and allows half its width; for
        // example, radius 2 and width 0.6 reach 2.3 blocks. The box is one block wider so such
        // bodies are found.
        double radius = shape.blastRadius();
        return rasengan.level().getEntitiesOfClass(
                LivingEntity.class,
                new AABB(centre, centre).inflate(radius + 1.0D),
                candidate -> candidate != target
                        && canBeHit(candidate, caster, shape)
                        && candidate.position().add(0.0D, candidate.getBbHeight() * 0.5D, 0.0D).distanceTo(centre)
                        <= radius + candidate.getBbWidth() * 0.5D
        );
    }

    private static boolean canBeHit(LivingEntity candidate, LivingEntity caster, RasenganShape shape) {
        if (!AreaTargets.mayHurt(AnimeSpells.RASENGAN.get(), caster, candidate)
                || !candidate.isAlive()
                || candidate.isSpectator()) {
            return false;
        }

        // When affectPlayers is false, every player is skipped even if mayHurt allows the hit.
        return shape.affectPlayers() || !(candidate instanceof Player);
    }

    private static void hit(RasenganEntity rasengan, LivingEntity caster, LivingEntity victim, float damage) {
        // The damage source is built from both the ball entity and the caster.
        DamageSources.applyDamage(
                victim,
                damage,
                AnimeSpells.RASENGAN.get().getDamageSource(rasengan, caster)
        );
    }

    private static void playSound(RasenganEntity rasengan, SoundEvent sound, float volume) {
        Vec3 centre = rasengan.getSphereCentre();
        // A null player sends the sound to everyone nearby, the caster included, placed at the
        // sphere centre.
        rasengan.level().playSound(
                null,
                centre.x,
                centre.y,
                centre.z,
                sound,
                SoundSource.PLAYERS,
                volume,
                1.0F
        );
    }

    private static void push(LivingEntity victim, Vec3 direction, double strength) {
        // Zero strength, which RasenganThrow returns for a non-positive distance, means no push at
        // all.
        if (strength <= 0.0D) {
            return;
        }

        // The direction is normalized and the push is added to the current motion, so only its
        // angle matters.
        victim.setDeltaMovement(victim.getDeltaMovement().add(direction.normalize().scale(strength)));
        victim.hurtMarked = true;
    }
}
