/*
 * A config-driven armor piece that GeckoLib animates through a cape controller. A static handler
 * for ItemAttributeModifierEvent throws away the material's default modifiers and rebuilds each
 * piece's armor, toughness, knockback resistance and one percent bonus from config values. On the
 * server, each inventory tick gives the stack a GeckoLib id; on the client, one lazily built
 * renderer draws every worn piece. The controller picks idle, move or flare from the wearer's
 * motion. The name and tooltip are formatted through the BerserkerTooltip helpers.
 */
package com.oblelin.item;

import com.oblelin.BerserkerConfig;
import com.oblelin.ObleLinCommon;
import com.oblelin.armor.BerserkerKey;
import com.oblelin.client.BerserkerTooltip;
import com.oblelin.client.TooltipScroll;
import com.oblelin.client.render.BerserkerArmorRenderer;
import com.oblelin.registry.ModArmorMaterials;

import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.ItemAttributeModifierEvent;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.SingletonGeoAnimatable;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.util.GeckoLibUtil;

public class BerserkerArmorItem extends ArmorItem implements GeoItem {
    /**
     * These keys go straight to RawAnimation, so they must match the animation names in the item's
     * GeckoLib animation file.
     */
    private static final String IDLE = "animation.berserker_armor.cape_idle";
    private static final String MOVE = "animation.berserker_armor.cape_move";
    private static final String FLARE = "animation.berserker_armor.cape_flare";

    /**
     * One cache per item instance, shared by every stack of this piece; GeckoLib keys per-stack
     * animation state by the id that inventoryTick assigns.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public BerserkerArmorItem(ArmorItem.Type type) {
        // Durability is the piece's base times 39; for example, a helmet with the vanilla base of
        // 11 gets 429.
        super(
            ModArmorMaterials.BERSERKER,
            type,
            new Item.Properties()
            .durability(type.getDurability(39))
            .rarity(Rarity.EPIC)
            .fireResistant()
        );

        // so the cape animation can be triggered and synced from the server
        SingletonGeoAnimatable.registerSyncedAnimatable(this);
    }

    // attributes rebuilt from the config values
    public static void modifiers(ItemAttributeModifierEvent event) {
        // Any other item returns here, so its modifiers are left untouched.
        if (!(event.getItemStack().getItem() instanceof BerserkerArmorItem item)) return;

        Type type = item.getType();
        // Limiting the modifiers to the piece's own slot group means they only count while it is
        // worn there.
        EquipmentSlotGroup slot = EquipmentSlotGroup.bySlot(type.getSlot());
        // The type name, such as "helmet", makes each modifier id unique per piece, so pieces worn
        // together stack instead of sharing one id.
        String id = type.getName();

        // drop the default modifiers so only the config values apply
        event.clearModifiers();

        // Any type outside the four listed falls back to the helmet's armor value.
        BerserkerKey armor = switch (type) {
            case HELMET -> BerserkerKey.HELMET_ARMOR;
            case CHESTPLATE -> BerserkerKey.CHEST_ARMOR;
            case LEGGINGS -> BerserkerKey.LEGS_ARMOR;
            case BOOTS -> BerserkerKey.BOOTS_ARMOR;
            default -> BerserkerKey.HELMET_ARMOR;
        };

        event.addModifier(Attributes.ARMOR, new AttributeModifier(
            ObleLinCommon.id("berserker_armor_" + id), BerserkerConfig.number(armor),
            AttributeModifier.Operation.ADD_VALUE), slot);

        // Every piece reads the same toughness key, so a full set gives four times the configured
        // value.
        event.addModifier(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(
            ObleLinCommon.id("berserker_toughness_" + id), BerserkerConfig.number(BerserkerKey.TOUGHNESS),
            AttributeModifier.Operation.ADD_VALUE), slot);

        // knockback resistance is configured in percent and applied as a fraction
        double percent = BerserkerConfig.number(BerserkerKey.KNOCKBACK)
            + (type == Type.CHESTPLATE ? BerserkerConfig.number(BerserkerKey.CHEST_KNOCKBACK) : 0.0);
        // With KNOCKBACK 5 and CHEST_KNOCKBACK 10, the chestplate adds 0.15 and the other pieces
        // 0.05 each; zero or a negative total adds no modifier.
        if (percent > 0.0) {
            event.addModifier(Attributes.KNOCKBACK_RESISTANCE, new AttributeModifier(
                ObleLinCommon.id("berserker_knockback_" + id), percent / 100.0,
                AttributeModifier.Operation.ADD_VALUE), slot);
        }

        // per-piece percent values become multipliers of the base value
        switch (type) {
            // A HELMET_ATTACK of 20 adds 0.2 times the base attack damage.
            case HELMET -> event.addModifier(Attributes.ATTACK_DAMAGE, new AttributeModifier(
                ObleLinCommon.id("berserker_helmet"), BerserkerConfig.number(BerserkerKey.HELMET_ATTACK) / 100.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE), slot);
            // The value is negated, so CHEST_MANA 25 takes 0.25 of base max mana away rather than
            // adding it.
            case CHESTPLATE -> event.addModifier(AttributeRegistry.MAX_MANA, new AttributeModifier(
                ObleLinCommon.id("berserker_chestplate"), -BerserkerConfig.number(BerserkerKey.CHEST_MANA) / 100.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE), slot);
            case LEGGINGS -> event.addModifier(Attributes.MOVEMENT_SPEED, new AttributeModifier(
                ObleLinCommon.id("berserker_leggings"), BerserkerConfig.number(BerserkerKey.LEGS_SPEED) / 100.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE), slot);
            // Boots get no percent bonus.
            default -> { }
        }
    }

    @Override
    public Component getName(ItemStack stack) {
        return BerserkerTooltip.name(super.getName(stack));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The dist check comes first and short-circuits, so the client-only Screen class is never
        // called on a dedicated server.
        boolean detailed = FMLEnvironment.dist.isClient() && Screen.hasShiftDown();
        // The lines are built in a callback that TooltipScroll runs on its contents list, and the
        // detailed flag goes to both.
        TooltipScroll.append(tooltip, detailed, 2,
            contents -> BerserkerTooltip.add(contents, getEquipmentSlot(), detailed));
    }

    // gives the stack its GeckoLib id
    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Ids are only assigned where a ServerLevel exists, so client-side ticks skip this step.
        if (level instanceof ServerLevel serverLevel) {
            GeoItem.getOrAssignId(stack, serverLevel);
        }
        super.inventoryTick(stack, level, entity, slot, selected);
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            // Filled on first render, so the renderer is only ever built on the client and then
            // reused for every wearer and slot.
            private BerserkerArmorRenderer renderer;

            @Override
            public <T extends LivingEntity> HumanoidModel<?> getGeoArmorRenderer(
                T livingEntity, ItemStack itemStack, EquipmentSlot equipmentSlot,
                HumanoidModel<T> original
            ) {
                if (this.renderer == null) this.renderer = new BerserkerArmorRenderer();
                return this.renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // 6-tick transitions between the cape animations
        controllers.add(new AnimationController<>(this, "cape", 6, state -> {
            // When the data carries no entity, the wearer is null and the cape stays idle.
            Entity wearer = state.getData(DataTickets.ENTITY);
            String animation = IDLE;
            if (wearer != null) {
                Vec3 delta = wearer.getDeltaMovement();
                // Gliding and swimming count as grounded, so they show move or idle instead of the
                // flare.
                boolean grounded = wearer.onGround() || (wearer instanceof LivingEntity living
                    && living.isFallFlying()) || wearer.isInWater();

                // The flare needs a downward speed of more than 0.1 blocks per tick.
                if (!grounded && delta.y < -0.1) {
                    // falling: hold the flare
                    animation = FLARE;
                } else if (delta.x * delta.x + delta.z * delta.z > 0.0025) {
                    // Comparing squares avoids a square root: 0.0025 means more than 0.05 blocks
                    // per tick horizontally.
                    animation = MOVE;
                }
            }

            // the flare is posed, not repeated, so it must not loop
            RawAnimation raw = animation.equals(FLARE)
                ? RawAnimation.begin().thenPlayAndHold(animation)
                : RawAnimation.begin().thenLoop(animation);
            // This runs every frame, so the chosen animation follows the wearer's motion.
            return state.setAndContinue(raw);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        // Returns the one cache created with the item, which GeckoLib reads through this method.
        return this.cache;
    }
}
