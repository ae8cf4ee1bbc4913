// Stand-in for Minecraft: a small flying summoned monster that passes through blocks and charges its target.
package net.minecraft.world.entity.monster;

import java.util.EnumSet;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Vex extends Monster {
    private boolean charging;

    public Vex(EntityType<? extends Vex> type, Level level) {
        super(type, level);
        moveControl = new FlyControl();
        xpReward = 3;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 14.0).add(Attributes.ATTACK_DAMAGE, 4.0);
    }

    @Override
    protected void registerGoals() {
        // Minecraft also gives the vex random flying, looking and owner-target goals; this stub
        // only charges at its target.
        goalSelector.addGoal(4, new ChargeGoal());
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    public boolean isCharging() { return charging; }

    @Override
    protected double getDefaultGravity() { return 0.0; }

    @Override
    public void tick() {
        // Minecraft's vex can also have a limited life that damages it once the time runs out;
        // this stub keeps no life timer.
        noPhysics = true;
        super.tick();
        noPhysics = false;
    }

    private final class FlyControl extends MoveControl {
        FlyControl() { super(Vex.this); }

        @Override
        public void tick() {
            if (!moving) return;
            Vec3 to = new Vec3(wantedX - getX(), wantedY - getY(), wantedZ - getZ());
            double len = to.length();
            if (len < getBbWidth()) {
                moving = false;
                setDeltaMovement(getDeltaMovement().scale(0.5));
                return;
            }
            setDeltaMovement(getDeltaMovement().add(to.scale(speedModifier * 0.05 / len)));
            // Minecraft turns the vex to face its target when it has one; this stub always faces
            // along its motion.
            setYRot((float) (-Math.atan2(getDeltaMovement().x, getDeltaMovement().z) * 180.0 / Math.PI));
            yBodyRot = getYRot();
        }
    }

    private final class ChargeGoal extends Goal {
        ChargeGoal() { setFlags(EnumSet.of(Flag.MOVE)); }

        @Override
        public boolean canUse() {
            LivingEntity t = getTarget();
            return t != null && t.isAlive() && !getMoveControl().hasWanted() && random.nextInt(7) == 0 && distanceToSqr(t) > 4.0;
        }

        @Override
        public boolean canContinueToUse() {
            LivingEntity t = getTarget();
            return getMoveControl().hasWanted() && charging && t != null && t.isAlive();
        }

        @Override
        public void start() {
            Vec3 eye = getTarget().getEyePosition();
            getMoveControl().setWantedPosition(eye.x, eye.y, eye.z, 1.0);
            charging = true;
        }

        @Override
        public void stop() { charging = false; }

        @Override
        public boolean requiresUpdateEveryTick() { return true; }

        @Override
        public void tick() {
            LivingEntity t = getTarget();
            if (t == null) return;
            if (getBoundingBox().intersects(t.getBoundingBox())) {
                doHurtTarget(t);
                charging = false;
            } else if (distanceToSqr(t) < 9.0) {
                Vec3 eye = t.getEyePosition();
                getMoveControl().setWantedPosition(eye.x, eye.y, eye.z, 1.0);
            }
        }
    }
}
