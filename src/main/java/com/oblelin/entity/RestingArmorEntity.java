/*
 * The Berserker armour resting in the flora tree's vault: a still placeholder that the tree places
 * once, at generation, and that is saved with the world. A player's click on it on the server is
 * handed to FloraVault.takeArmor, which gives a winner the set and discards the placeholder.
 */
package com.oblelin.entity;

import com.oblelin.flora.FloraVault;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class RestingArmorEntity extends Entity implements GeoEntity {

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public RestingArmorEntity(EntityType<? extends RestingArmorEntity> type, Level level) {
        super(type, level);
    }

    /** Clicks must reach it. */
    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer server) {
            FloraVault.takeArmor(this, server);
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    // No animation controllers; the pose comes from RestingArmorPose.
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    // Only its place and facing, which the base entity saves, are kept.
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
