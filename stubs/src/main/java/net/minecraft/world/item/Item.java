// Stand-in for Minecraft (with NeoForge's item extension hooks): an item type.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.ItemAbility;

/**
 * Stack size, durability, rarity and fire resistance are plain fields here, while Minecraft keeps
 * them as the item's default data components, so a new stack's components hold only what
 * Properties.component put in.
 */
public class Item implements ItemLike {
    public static final ResourceLocation BASE_ATTACK_DAMAGE_ID = ResourceLocation.withDefaultNamespace("base_attack_damage");
    public static final ResourceLocation BASE_ATTACK_SPEED_ID = ResourceLocation.withDefaultNamespace("base_attack_speed");

    final Map<DataComponentType<?>, Object> components;
    final int maxStackSize;
    final int maxDamage;
    final Rarity rarity;
    final ItemAttributeModifiers attributes;
    final boolean fireResistant;
    private String descriptionId;

    public Item(Properties properties) {
        this.components = Map.copyOf(properties.components);
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.rarity = properties.rarity;
        this.attributes = properties.attributes;
        this.fireResistant = properties.fireResistant;
    }

    @Override
    public Item asItem() { return this; }

    ItemAttributeModifiers getDefaultAttributeModifiers() { return attributes; }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
            descriptionId = "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public String getDescriptionId(ItemStack stack) { return getDescriptionId(); }

    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId(stack)); }

    /**
     * Always passes here, while Minecraft's version starts eating when the held stack has food
     * properties.
     */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {}

    public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.NONE; }

    public int getUseDuration(ItemStack stack, LivingEntity entity) { return 0; }

    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {}

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {}

    public boolean isEnchantable(ItemStack stack) { return maxStackSize == 1 && maxDamage > 0; }

    /**
     * Ignores the enchantment, while NeoForge's answer depends on whether that enchantment
     * supports the stack.
     */
    public boolean supportsEnchantment(ItemStack stack, Holder<Enchantment> enchantment) { return isEnchantable(stack); }

    public boolean canPerformAction(ItemStack stack, ItemAbility ability) { return false; }

    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return slotChanged || !ItemStack.isSameItemSameComponents(oldStack, newStack);
    }

    public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, ArmorMaterial.Layer layer, boolean inner) {
        return null;
    }

    @Override
    public String toString() { return BuiltInRegistries.ITEM.getKey(this).toString(); }

    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};
    }

    public static class Properties {
        final Map<DataComponentType<?>, Object> components = new HashMap<>();
        int maxStackSize = 64;
        int maxDamage;
        Rarity rarity = Rarity.COMMON;
        ItemAttributeModifiers attributes = ItemAttributeModifiers.EMPTY;
        boolean fireResistant;

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public Properties stacksTo(int max) {
            maxStackSize = max;
            return this;
        }

        public Properties durability(int max) {
            maxDamage = max;
            maxStackSize = 1;
            return this;
        }

        public Properties rarity(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        public Properties fireResistant() {
            fireResistant = true;
            return this;
        }

        public Properties attributes(ItemAttributeModifiers modifiers) {
            attributes = modifiers;
            return this;
        }
    }
}
