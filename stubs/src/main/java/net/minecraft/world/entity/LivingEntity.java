// Stand-in for Minecraft: a living entity (attributes, health, effects, equipment, the damage path).
package net.minecraft.world.entity;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

public abstract class LivingEntity extends Entity {
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID = SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.FLOAT);

    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    public float xxa, yya, zza;
    protected boolean jumping;
    public int hurtTime, hurtDuration, deathTime;
    protected boolean dead;
    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    protected float lastHurt;
    private float absorptionAmount;
    private float speed;
    private int noJumpDelay;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    @Nullable private LivingEntity lastHurtByMob, lastHurtMob;
    private int lastHurtByMobTimestamp;
    @Nullable protected Player lastHurtByPlayer;
    protected int lastHurtByPlayerTime;
    @Nullable private List<ItemEntity> capturedDrops;
    @Nullable private DamageSource lastDamageSource;
    private long lastDamageStamp;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        setHealth(getMaxHealth());
        yRotO = getYRot();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { builder.define(DATA_HEALTH_ID, 1.0F); }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.STEP_HEIGHT).add(Attributes.JUMP_STRENGTH);
    }

    // ── attributes ──
    public AttributeMap getAttributes() { return attributes; }
    @Nullable public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }
    public final float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public int getArmorValue() { return Mth.floor(getAttributeValue(Attributes.ARMOR)); }
    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; }

    // ── health ──
    public float getHealth() { return entityData.get(DATA_HEALTH_ID); }
    public void setHealth(float health) { entityData.set(DATA_HEALTH_ID, Mth.clamp(health, 0.0F, getMaxHealth())); }
    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }
    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }
    public float getAbsorptionAmount() { return absorptionAmount; }
    /**
     * Only the lower bound is kept; Minecraft also clamps absorption to the max-absorption
     * attribute.
     */
    public void setAbsorptionAmount(float amount) { absorptionAmount = Math.max(0.0F, amount); }

    public void heal(float amount) {
        LivingHealEvent event = NeoForge.EVENT_BUS.post(new LivingHealEvent(this, amount));
        if (event.isCanceled() || event.getAmount() <= 0.0F) return;
        float health = getHealth();
        if (health > 0.0F) setHealth(health + event.getAmount());
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) { super.onSyncedDataUpdated(key); }

    // ── ticking ──
    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide()) detectEquipmentUpdates();
        aiStep();
        float diff = Mth.wrapDegrees(getYRot() - yBodyRot);
        if (!isPassenger()) yBodyRot += diff * 0.3F;
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        // The swing always lasts 6 ticks here, unlike Minecraft, where Haste and Mining Fatigue
        // change its length.
        if (swinging && ++swingTime >= 6) {
            swingTime = 0;
            swinging = false;
        }
        if (isUsingItem()) updateUsingItem();
        double dx = getX() - xo, dz = getZ() - zo;
        walkAnimation.update(Math.min((float) Math.sqrt(dx * dx + dz * dz) * 4.0F, 1.0F), 0.4F);
    }

    @Override
    public void baseTick() {
        // There is no air supply, drowning or in-wall suffocation damage in this stub's base tick,
        // unlike Minecraft.
        super.baseTick();
        if (hurtTime > 0) hurtTime--;
        if (invulnerableTime > 0) invulnerableTime--;
        if (isDeadOrDying() && !level().isClientSide()) tickDeath();
        if (lastHurtByPlayerTime > 0) lastHurtByPlayerTime--; else lastHurtByPlayer = null;
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > 100)) lastHurtByMob = null;
        tickEffects();
    }

    @Override
    protected void onBelowWorld() { hurt(damageSources().fellOutOfWorld(), 4.0F); }

    protected void tickDeath() {
        if (++deathTime >= 20 && !isRemoved()) remove(RemovalReason.KILLED);
    }

    public void aiStep() {
        if (noJumpDelay > 0) noJumpDelay--;
        Vec3 m = getDeltaMovement();
        setDeltaMovement(Math.abs(m.x) < 0.003 ? 0 : m.x, Math.abs(m.y) < 0.003 ? 0 : m.y, Math.abs(m.z) < 0.003 ? 0 : m.z);
        if (isImmobile()) {
            jumping = false;
            xxa = zza = 0.0F;
        } else if (isEffectiveAi()) {
            serverAiStep();
        }
        if (jumping && onGround() && noJumpDelay == 0) {
            jumpFromGround();
            noJumpDelay = 10;
        }
        xxa *= 0.98F;
        zza *= 0.98F;
        travel(new Vec3(xxa, yya, zza));
    }

    protected boolean isEffectiveAi() { return !level().isClientSide(); }
    protected void serverAiStep() {}
    protected boolean isImmobile() { return isDeadOrDying(); }
    public void setJumping(boolean jump) { jumping = jump; }
    public void setXxa(float v) { xxa = v; }
    public void setZza(float v) { zza = v; }
    /**
     * Only the attribute is read, unlike Minecraft, which also applies the block's jump factor and
     * the Jump Boost effect.
     */
    protected float getJumpPower() { return (float) getAttributeValue(Attributes.JUMP_STRENGTH); }

    public void jumpFromGround() {
        Vec3 m = getDeltaMovement();
        setDeltaMovement(m.x, Math.max(getJumpPower(), m.y), m.z);
        if (isSprinting()) {
            float f = getYRot() * (float) (Math.PI / 180.0);
            addDeltaMovement(new Vec3(-Mth.sin(f) * 0.2, 0.0, Mth.cos(f) * 0.2));
        }
        hasImpulse = true;
    }

    @Override
    protected double getDefaultGravity() { return 0.08; }

    protected boolean isAffectedByFluids() { return true; }
    public boolean onClimbable() { return false; }

    /** Walks by the input: speed from the movement attribute, friction, gravity (slowed by Slow Falling). */
    public void travel(Vec3 input) {
        if (!isControlledByLocalInstance() && level().isClientSide()) return;
        // Ground friction is always 0.6 here, unlike Minecraft, which reads the friction of the
        // block below; water, lava and elytra flight also have no branch of their own.
        float friction = onGround() ? 0.6F * 0.91F : 0.91F;
        float moveSpeed = onGround() ? getSpeed() * (0.21600002F / (0.6F * 0.6F * 0.6F)) : 0.02F;
        moveRelative(moveSpeed, input);
        move(MoverType.SELF, getDeltaMovement());
        Vec3 m = getDeltaMovement();
        double g = getGravity();
        if (m.y <= 0.0 && hasEffect(MobEffects.SLOW_FALLING)) g = Math.min(g, 0.01);
        setDeltaMovement(m.x * friction, (m.y - g) * 0.98, m.z * friction);
    }

    public void moveRelative(float amount, Vec3 input) {
        double len = input.lengthSqr();
        if (len < 1.0E-7) return;
        Vec3 v = (len > 1.0 ? input.normalize() : input).scale(amount);
        float s = Mth.sin(getYRot() * (float) (Math.PI / 180.0)), c = Mth.cos(getYRot() * (float) (Math.PI / 180.0));
        addDeltaMovement(new Vec3(v.x * c - v.z * s, v.y, v.z * c + v.x * s));
    }

    @Override
    public void stopRiding() {
        Entity vehicle = getVehicle();
        super.stopRiding();
        if (vehicle != null && vehicle != getVehicle() && !level().isClientSide()) {
            Vec3 to = vehicle.getDismountLocationForPassenger(this);
            teleportTo(to.x, to.y, to.z);
        }
    }

    // ── rotation ──
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float rot) { yHeadRot = rot; }
    @Override public void setYBodyRot(float rot) { yBodyRot = rot; }

    // ── effects ──
    public boolean addEffect(MobEffectInstance instance) { return addEffect(instance, null); }

    public boolean addEffect(MobEffectInstance instance, @Nullable Entity source) {
        // No NeoForge effect event (applicable or added) is posted here, unlike the host, so
        // listeners cannot veto or see the effect.
        if (!canBeAffected(instance)) return false;
        MobEffect effect = instance.getEffect().value();
        MobEffectInstance old = activeEffects.get(effect);
        if (old == null) {
            activeEffects.put(effect, instance);
            effect.addAttributeModifiers(attributes, instance.getAmplifier());
            return true;
        }
        int oldAmp = old.getAmplifier();
        if (!old.update(instance)) return false;
        if (old.getAmplifier() != oldAmp) {
            effect.removeAttributeModifiers(attributes);
            effect.addAttributeModifiers(attributes, old.getAmplifier());
        }
        return true;
    }

    public boolean canBeAffected(MobEffectInstance instance) { return true; }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect.value()); }
    @Nullable public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect.value()); }
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }

    public boolean removeEffect(Holder<MobEffect> effect) {
        // Removal posts no NeoForge remove event here and cannot be cancelled, unlike the host.
        MobEffectInstance old = activeEffects.remove(effect.value());
        if (old == null) return false;
        effect.value().removeAttributeModifiers(attributes);
        return true;
    }

    protected void tickEffects() {
        Iterator<Map.Entry<MobEffect, MobEffectInstance>> it = activeEffects.entrySet().iterator();
        List<MobEffect> ended = new ArrayList<>();
        while (it.hasNext()) {
            Map.Entry<MobEffect, MobEffectInstance> e = it.next();
            // An expired effect is dropped without the NeoForge expired event that the host posts.
            if (!e.getValue().tick(this)) ended.add(e.getKey());
        }
        for (MobEffect e : ended) {
            activeEffects.remove(e);
            e.removeAttributeModifiers(attributes);
        }
    }

    public boolean isInvertedHealAndHarm() { return false; }

    // ── equipment ──
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    public Iterable<ItemStack> getArmorSlots() {
        return List.of(getItemBySlot(EquipmentSlot.FEET), getItemBySlot(EquipmentSlot.LEGS), getItemBySlot(EquipmentSlot.CHEST), getItemBySlot(EquipmentSlot.HEAD));
    }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getItemBySlot(EquipmentSlot.MAINHAND) : getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public abstract HumanoidArm getMainArm();

    /** Moves the modifiers of changed equipment into the attribute map (item defaults and ItemAttributeModifierEvent). */
    protected void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack before = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            ItemStack now = getItemBySlot(slot);
            if (before == now && ItemStack.matches(before, now)) continue;
            Multimap<Holder<Attribute>, AttributeModifier> old = HashMultimap.create();
            if (!before.isEmpty()) before.forEachModifier(slot, old::put);
            attributes.removeAttributeModifiers(old);
            Multimap<Holder<Attribute>, AttributeModifier> add = HashMultimap.create();
            if (!now.isEmpty()) now.forEachModifier(slot, add::put);
            attributes.addTransientAttributeModifiers(add);
            lastEquipment.put(slot, now.copy());
        }
    }

    // ── hands and use ──
    public void swing(InteractionHand hand, boolean updateSelf) { swing(hand); }

    public void swing(InteractionHand hand) {
        if (!swinging || swingTime >= 3 || swingTime < 0) {
            swingTime = -1;
            swinging = true;
            swingingArm = hand;
        }
    }

    public float getAttackAnim(float partial) { return swinging ? Mth.clamp((swingTime + partial) / 6.0F, 0.0F, 1.0F) : 0.0F; }
    public boolean isBaby() { return false; }
    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }
    public InteractionHand getUsedItemHand() { return usedHand; }
    public int getUseItemRemainingTicks() { return useItemRemaining; }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        if (NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(this, stack)).isCanceled()) return;
        useItem = stack;
        useItemRemaining = stack.getUseDuration(this);
        usedHand = hand;
    }

    private void updateUsingItem() {
        if (getItemInHand(usedHand) != useItem) {
            stopUsingItem();
            return;
        }
        // Reaching zero only stops the use here, unlike Minecraft, which completes it so food or
        // potions take effect, and which also runs the item's per-tick use hook and NeoForge's
        // tick and finish events.
        if (--useItemRemaining == 0) stopUsingItem();
    }

    public void releaseUsingItem() {
        // No NeoForge stop event is posted first, unlike the host, where cancelling it skips
        // releaseUsing.
        if (!useItem.isEmpty()) useItem.releaseUsing(level(), this, useItemRemaining);
        stopUsingItem();
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    /**
     * Blocking starts at once here, unlike Minecraft, which also needs the item to have been in
     * use for at least 5 ticks.
     */
    public boolean isBlocking() { return isUsingItem() && useItem.getUseAnimation() == UseAnim.BLOCK; }

    public boolean isDamageSourceBlocked(DamageSource source) {
        Vec3 at = source.getSourcePosition();
        // The bypasses-invulnerability tag is checked here where Minecraft checks the
        // bypasses-shield tag.
        if (!isBlocking() || at == null || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        Vec3 view = calculateViewVector(0.0F, getYHeadRot());
        Vec3 to = at.vectorTo(position());
        to = new Vec3(to.x, 0.0, to.z).normalize();
        return to.dot(view) < 0.0;
    }

    // ── combat ──
    @Nullable
    public DamageSource getLastDamageSource() {
        if (level().getGameTime() - lastDamageStamp > 40L) lastDamageSource = null;
        return lastDamageSource;
    }

    @Nullable public LivingEntity getLastHurtByMob() { return lastHurtByMob; }

    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }

    public void setLastHurtByMob(@Nullable LivingEntity mob) {
        lastHurtByMob = mob;
        lastHurtByMobTimestamp = tickCount;
    }

    public void setLastHurtMob(Entity e) { if (e instanceof LivingEntity l) lastHurtMob = l; }
    /**
     * Creative and spectator players are refused here, while Minecraft refuses player targets only
     * on Peaceful and leaves the creative check to the Player's own canBeSeenAsEnemy, which for
     * living entities also needs the target alive.
     */
    public boolean canAttack(LivingEntity target) { return !(target instanceof Player p && (p.isCreative() || p.isSpectator())) && target.canBeSeenAsEnemy(); }
    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && !isSpectator(); }

    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = new Vec3(getX(), getEyeY(), getZ()), to = new Vec3(other.getX(), other.getEyeY(), other.getZ());
        if (to.distanceTo(from) > 128.0) return false;
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    /** The host's damage path, posting NeoForge's events in its order. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide() || isDeadOrDying()) return false;
        if (source.is(DamageTypeTags.IS_FIRE) && hasEffect(MobEffects.FIRE_RESISTANCE)) return false;
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled()) return false;
        amount = incoming.getAmount();
        if (isSleeping() && !level().isClientSide()) stopSleeping();
        lastDamageSource = source;
        lastDamageStamp = level().getGameTime();
        boolean blocked = amount > 0.0F && isDamageSourceBlocked(source);
        if (blocked) amount = 0.0F;
        boolean fresh = true;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
            fresh = false;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(source, amount);
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living) setLastHurtByMob(living);
        if (attacker instanceof Player p) {
            lastHurtByPlayerTime = 100;
            lastHurtByPlayer = p;
        }
        if (fresh) {
            if (!blocked) markHurt();
            if (!source.is(DamageTypeTags.NO_KNOCKBACK)) {
                Entity direct = source.getDirectEntity();
                double dx = 0.0, dz = 0.0;
                if (direct != null) {
                    dx = direct.getX() - getX();
                    dz = direct.getZ() - getZ();
                } else if (source.getSourcePosition() != null) {
                    dx = source.getSourcePosition().x - getX();
                    dz = source.getSourcePosition().z - getZ();
                }
                // With neither a direct entity nor a position the push has no direction.
                while ((direct != null || source.getSourcePosition() != null) && dx * dx + dz * dz < 1.0E-5) {
                    dx = (random.nextDouble() - random.nextDouble()) * 0.01;
                    dz = (random.nextDouble() - random.nextDouble()) * 0.01;
                }
                knockback(0.4, dx, dz);
            }
        }
        // No Totem of Undying check runs before death here, unlike Minecraft.
        if (isDeadOrDying()) {
            if (fresh) playSoundIfSet(getDeathSound());
            die(source);
        } else if (fresh) {
            playSoundIfSet(getHurtSound(source));
        }
        return !blocked;
    }

    private void playSoundIfSet(@Nullable SoundEvent sound) {
        if (sound != null) playSound(sound, 1.0F, 1.0F);
    }

    protected void actuallyHurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return;
        amount = getDamageAfterArmorAbsorb(source, amount);
        amount = getDamageAfterMagicAbsorb(source, amount);
        LivingDamageEvent.Pre pre = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source, amount));
        amount = Math.max(0.0F, pre.getNewDamage());
        float absorbed = Math.min(amount, getAbsorptionAmount());
        setAbsorptionAmount(getAbsorptionAmount() - absorbed);
        float left = amount - absorbed;
        if (left > 0.0F) setHealth(getHealth() - left);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, amount));
    }

    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        // Armor loses no durability here, unlike Minecraft, which damages the worn armor on this
        // path.
        if (source.is(DamageTypeTags.BYPASSES_ARMOR)) return amount;
        float armor = getArmorValue(), toughness = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        float effective = Mth.clamp(armor - amount / (2.0F + toughness / 4.0F), armor * 0.2F, 20.0F);
        return amount * (1.0F - effective / 25.0F);
    }

    protected float getDamageAfterMagicAbsorb(DamageSource source, float amount) {
        // Protection enchantments are not applied here, unlike Minecraft; only the Resistance
        // effect reduces the damage.
        if (source.is(DamageTypeTags.BYPASSES_RESISTANCE)) return amount;
        MobEffectInstance resistance = getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (resistance != null) amount = Math.max(0.0F, amount * (1.0F - (resistance.getAmplifier() + 1) * 0.2F));
        return amount;
    }

    public void knockback(double strength, double x, double z) {
        LivingKnockBackEvent event = NeoForge.EVENT_BUS.post(new LivingKnockBackEvent(this, (float) strength, x, z));
        if (event.isCanceled()) return;
        strength = event.getStrength() * (1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        if (strength <= 0.0) return;
        hasImpulse = true;
        Vec3 m = getDeltaMovement();
        Vec3 push = new Vec3(event.getRatioX(), 0.0, event.getRatioZ()).normalize().scale(strength);
        setDeltaMovement(m.x / 2.0 - push.x, onGround() ? Math.min(0.4, m.y / 2.0 + strength) : m.y, m.z / 2.0 - push.z);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        LivingFallEvent event = NeoForge.EVENT_BUS.post(new LivingFallEvent(this, distance, multiplier));
        if (event.isCanceled()) return false;
        boolean passengers = super.causeFallDamage(event.getDistance(), event.getDamageMultiplier(), source);
        int damage = calculateFallDamage(event.getDistance(), event.getDamageMultiplier());
        if (damage > 0) {
            hurt(source, damage);
            return true;
        }
        return passengers;
    }

    protected int calculateFallDamage(float distance, float multiplier) {
        // The safe distance here is a fixed 3, unlike Minecraft, which reads it and a damage
        // multiplier from attributes.
        return Mth.ceil((distance - 3.0F) * multiplier);
    }

    public void die(DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        if (isRemoved() || dead) return;
        dead = true;
        Entity killer = source.getEntity();
        if (killer != null) killer.awardKillScore(this, 0, source);
        setPose(Pose.DYING);
        if (level() instanceof ServerLevel server) dropAllDeathLoot(server, source);
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        capturedDrops = new ArrayList<>();
        // Only dropCustomDeathLoot runs here, with no loot-table roll, equipment drop or
        // experience, unlike Minecraft.
        dropCustomDeathLoot(level, source, lastHurtByPlayerTime > 0);
        List<ItemEntity> drops = capturedDrops;
        capturedDrops = null;
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, lastHurtByPlayerTime > 0)).isCanceled()) {
            for (ItemEntity item : drops) level.addFreshEntity(item);
        }
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {}

    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack) {
        if (stack.isEmpty() || level().isClientSide()) return null;
        // No pickup delay is set on the dropped item here, unlike Minecraft, which gives it the
        // default one.
        ItemEntity item = new ItemEntity(level(), getX(), getY(), getZ(), stack);
        if (capturedDrops != null) capturedDrops.add(item); else level().addFreshEntity(item);
        return item;
    }

    @Nullable protected SoundEvent getHurtSound(DamageSource source) { return null; }
    @Nullable protected SoundEvent getDeathSound() { return null; }
    public boolean isSleeping() { return false; }
    public void stopSleeping() {}
    @Override public boolean isPickable() { return !isRemoved(); }
    @Override public boolean isPushable() { return isAlive() && !isSpectator() && !onClimbable(); }

    // ── saving ──
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Attributes and active effects are not saved here, unlike Minecraft's living-entity save
        // data.
        tag.putFloat("Health", getHealth());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
        tag.putFloat("AbsorptionAmount", absorptionAmount);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) setHealth(tag.getFloat("Health"));
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
        setAbsorptionAmount(tag.getFloat("AbsorptionAmount"));
    }
}
