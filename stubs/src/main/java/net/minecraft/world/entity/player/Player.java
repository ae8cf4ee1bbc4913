// Stand-in for Minecraft: a player (profile, inventory, abilities, cooldowns, attacks).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public abstract class Player extends LivingEntity {
    protected static final EntityDataAccessor<Byte> DATA_PLAYER_MODE_CUSTOMISATION = SynchedEntityData.defineId(Player.class, EntityDataSerializers.BYTE);

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    protected int attackStrengthTicker;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        setUUID(profile.getId());
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
        yHeadRot = yRot;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED).add(Attributes.ENTITY_INTERACTION_RANGE).add(Attributes.SWEEPING_DAMAGE_RATIO);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PLAYER_MODE_CUSTOMISATION, (byte) 0);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    public abstract boolean isSpectator();
    public abstract boolean isCreative();
    public void displayClientMessage(Component message, boolean actionBar) {}
    public void awardStat(net.minecraft.stats.Stat<?> stat, int amount) {}
    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    @Override public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }
    @Override public boolean isPushable() { return !abilities.flying && super.isPushable(); }

    @Override
    public void tick() {
        attackStrengthTicker++;
        super.tick();
        cooldowns.tick();
    }

    @Override
    public void aiStep() {
        inventory.tick();
        super.aiStep();
    }

    // ── equipment through the inventory ──
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.getOffhand();
            case BODY -> ItemStack.EMPTY;
            default -> inventory.getArmor(slot.getIndex());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.selected, stack);
            case OFFHAND -> inventory.setOffhand(stack);
            case BODY -> {}
            default -> inventory.setArmor(slot.getIndex(), stack);
        }
    }

    @Nullable
    public ItemEntity drop(ItemStack stack, boolean randomly) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (randomly) {
            float f = random.nextFloat() * 0.5F, a = random.nextFloat() * (float) (Math.PI * 2);
            item.setDeltaMovement(-Mth.sin(a) * f, 0.2, Mth.cos(a) * f);
        } else {
            item.setDeltaMovement(getLookAngle().scale(0.3).add(0.0, 0.1, 0.0));
        }
        if (!level().isClientSide()) level().addFreshEntity(item);
        return item;
    }

    // ── combat ──
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        if (abilities.invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        if (source.scalesWithDifficulty()) {
            Difficulty d = level().getDifficulty();
            if (d == Difficulty.PEACEFUL) amount = 0.0F;
            else if (d == Difficulty.EASY) amount = Math.min(amount / 2.0F + 1.0F, amount);
            else if (d == Difficulty.HARD) amount = amount * 3.0F / 2.0F;
        }
        return amount != 0.0F && super.hurt(source, amount);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return !abilities.mayfly && super.causeFallDamage(distance, multiplier, source);
    }

    public float getCurrentItemAttackStrengthDelay() { return (float) (1.0 / getAttributeValue(Attributes.ATTACK_SPEED) * 20.0); }

    public float getAttackStrengthScale(float partial) {
        return Mth.clamp((attackStrengthTicker + partial) / getCurrentItemAttackStrengthDelay(), 0.0F, 1.0F);
    }

    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }

    /** A melee hit on the target: AttackEntityEvent, then damage by the attack attribute and the charge, and knockback. */
    public void attack(Entity target) {
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled()) return;
        if (!target.isAttackable()) return;
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        float scale = getAttackStrengthScale(0.5F);
        // Unlike Minecraft, no critical-hit, sweep or enchantment bonus is added after this charge
        // scaling.
        damage *= 0.2F + scale * scale * 0.8F;
        resetAttackStrengthTicker();
        if (damage <= 0.0F) return;
        boolean hit = target.hurt(damageSources().playerAttack(this), damage);
        if (hit) {
            if (target instanceof LivingEntity living) {
                float yaw = getYRot() * (float) (Math.PI / 180.0);
                // Minecraft adds the knockback attribute and enchantments to this sprint
                // knockback; here only a fully charged sprint hit knocks back.
                if (isSprinting() && scale > 0.9F) living.knockback(0.5, Mth.sin(yaw), -Mth.cos(yaw));
            }
            setLastHurtMob(target);
        }
    }

    public InteractionResult interactOn(Entity target, InteractionHand hand) {
        PlayerInteractEvent.EntityInteract event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(this, hand, target));
        if (event.isCanceled()) return event.getCancellationResult();
        // Unlike Minecraft, a spectator is not redirected, and a PASS result does not go on to use
        // the held item on a living target.
        return target.interact(this, hand);
    }

    public void disableShield() {
        if (isBlocking()) getCooldowns().addCooldown(getUseItem().getItem(), 100);
        stopUsingItem();
    }

    public float getDigSpeed(BlockState state, @Nullable BlockPos pos) {
        // Minecraft passes the speed worked out from the held tool, effects, water and being off
        // the ground; this stub always passes 1.0, so listeners see only that base.
        PlayerEvent.BreakSpeed event = NeoForge.EVENT_BUS.post(new PlayerEvent.BreakSpeed(this, state, 1.0F, pos));
        return event.isCanceled() ? -1.0F : event.getNewSpeed();
    }

    public enum BedSleepingProblem { NOT_POSSIBLE_HERE, NOT_POSSIBLE_NOW, TOO_FAR_AWAY, OBSTRUCTED, OTHER_PROBLEM, NOT_SAFE }

    @Override
    public boolean isControlledByLocalInstance() { return level().isClientSide(); }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the selected slot is saved here; Minecraft also saves the inventory, abilities,
        // experience and food, so items are lost on reload.
        tag.putInt("SelectedItemSlot", inventory.selected);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.selected = tag.getInt("SelectedItemSlot");
    }
}
