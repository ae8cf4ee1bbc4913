// Stand-in for Minecraft: a mob with goals, navigation, move and look control, a target and despawn rules.
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    protected final GoalSelector goalSelector = new GoalSelector();
    protected final GoalSelector targetSelector = new GoalSelector();
    protected PathNavigation navigation;
    protected MoveControl moveControl;
    protected LookControl lookControl;
    protected int xpReward;
    public int ambientSoundTime;
    @Nullable private LivingEntity target;
    private boolean persistenceRequired, noAi, aggressive;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        moveControl = new MoveControl(this);
        lookControl = new LookControl(this);
        navigation = createNavigation(level);
        if (level != null && !level.isClientSide()) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected void registerGoals() {}
    protected PathNavigation createNavigation(Level level) { return new GroundPathNavigation(this, level); }
    public PathNavigation getNavigation() { return navigation; }
    public MoveControl getMoveControl() { return moveControl; }
    public LookControl getLookControl() { return lookControl; }
    @Nullable public LivingEntity getTarget() { return target; }
    public void setTarget(@Nullable LivingEntity target) { this.target = target; }
    public void setPersistenceRequired() { persistenceRequired = true; }
    public boolean isNoAi() { return noAi; }
    public void setAggressive(boolean on) { aggressive = on; }
    /**
     * Always the right arm here, whereas Minecraft returns the left arm when the mob's left-handed
     * flag is set.
     */
    @Override public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    @Override
    public void setSpeed(float speed) {
        super.setSpeed(speed);
        setZza(speed);
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide() && tickCount % 5 == 0) checkDespawn();
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (isAlive() && random.nextInt(1000) < ambientSoundTime++) {
            ambientSoundTime = -getAmbientSoundInterval();
            playAmbientSound();
        }
    }

    @Override
    protected boolean isImmobile() { return super.isImmobile() || noAi; }

    @Override
    protected void serverAiStep() {
        // No sensing cache or jump control is ticked here, unlike Minecraft's mob AI step.
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        customServerAiStep();
        moveControl.tick();
        lookControl.tick();
    }

    protected void customServerAiStep() {}

    public void checkDespawn() {
        if (level().getDifficulty() == Difficulty.PEACEFUL && shouldDespawnInPeaceful()) {
            discard();
            return;
        }
        if (persistenceRequired || hasCustomName()) return;
        Player nearest = null;
        double best = Double.MAX_VALUE;
        for (Player p : level().players()) {
            double d = p.distanceToSqr(this);
            if (d < best) {
                best = d;
                nearest = p;
            }
        }
        // Only the hard 128-block despawn is modelled; Minecraft also despawns idle mobs beyond 32
        // blocks at random, which this stub never does.
        if (nearest != null && best > 128.0 * 128.0 && removeWhenFarAway(best)) discard();
    }

    public boolean removeWhenFarAway(double distanceToClosestPlayer) { return true; }
    protected boolean shouldDespawnInPeaceful() { return false; }
    public int getAmbientSoundInterval() { return 80; }
    @Nullable protected SoundEvent getAmbientSound() { return null; }

    public void playAmbientSound() {
        SoundEvent s = getAmbientSound();
        if (s != null) playSound(s, 1.0F, 1.0F);
    }

    @Override
    public final InteractionResult interact(Player player, InteractionHand hand) {
        // Live mobs go straight to mobInteract; Minecraft first handles leads, name tags and spawn
        // eggs here.
        if (!isAlive()) return InteractionResult.PASS;
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    public boolean isWithinMeleeAttackRange(LivingEntity target) {
        double reach = getBbWidth() * 2.0F * getBbWidth() * 2.0F + target.getBbWidth();
        return distanceToSqr(target) <= Math.max(reach, 4.0);
    }

    /** A melee blow: the attack attribute as mob-attack damage, then the target remembers it was hit. */
    public boolean doHurtTarget(Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        boolean hit = target.hurt(damageSources().mobAttack(this), damage);
        // Unlike Minecraft, no knockback or fire-aspect effect follows a successful hit.
        if (hit) setLastHurtMob(target);
        return hit;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        if (noAi) tag.putBoolean("NoAI", true);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        noAi = tag.getBoolean("NoAI");
    }
}
