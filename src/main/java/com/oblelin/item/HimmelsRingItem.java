/*
 * A worn Curios ring that turns the ring settings into attribute modifiers, lets a wearer equip
 * only one copy, spawns an occasional particle on the server and fills in its tooltip. The
 * modifier map is built fresh from the current settings on every call, so a changed setting counts
 * the next time the map is asked for. The tooltip reads the same keys and hands them to
 * HimmelsRing, so what it lists matches what add grants.
 */
package com.oblelin.item;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.oblelin.HimmelConfig;

import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/**
 * A Curios ring: while worn it adds mana regeneration, Nature spell power and cast time reduction, each read
 * from {@link HimmelConfig}. Only one of them can be worn at a time, and it can sparkle now and then.
 */
public class HimmelsRingItem extends Item implements ICurioItem {

    public HimmelsRingItem() {
        super(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    }

    /** A percent becomes {@code percent / 100} ADD_MULTIPLIED_BASE, unless the passive is off or zero. */
    private static void add(
            Multimap<Holder<Attribute>, AttributeModifier> modifiers,
            Holder<Attribute> attribute, ResourceLocation role,
            HimmelKey on, HimmelKey percent) {
        // A percent of 5 becomes 0.05, so the attribute gains 5% of its base value. Between them,
        // the flag check and value > 0 leave the map without an entry when the passive is off or
        // zero.
        double value = HimmelConfig.number(percent) / 100.0;
        if (HimmelConfig.flag(on) && value > 0) {
            modifiers.put(attribute, new AttributeModifier(
                    role, value, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    @Override
    public Multimap<Holder<Attribute>, AttributeModifier> getAttributeModifiers(
            SlotContext slot, ResourceLocation id, ItemStack stack) {
        // All three modifiers use the slot's id as their ResourceLocation; they sit on different
        // attributes, so they do not clash, and LinkedHashMultimap keeps them in the order they
        // were added.
        Multimap<Holder<Attribute>, AttributeModifier> modifiers = LinkedHashMultimap.create();
        add(modifiers, AttributeRegistry.MANA_REGEN, id, HimmelKey.MANA_ON, HimmelKey.MANA);
        add(modifiers, AttributeRegistry.NATURE_SPELL_POWER, id, HimmelKey.NATURE_ON, HimmelKey.NATURE);
        add(modifiers, AttributeRegistry.CAST_TIME_REDUCTION, id, HimmelKey.CAST_ON, HimmelKey.CAST);
        return modifiers;
    }

    /** It cannot go in while another one of it sits in a different slot of the same wearer. */
    @Override
    public boolean canEquip(SlotContext slot, ItemStack stack) {
        // Equipping passes when every copy already worn sits in exactly the slot being checked, by
        // both identifier and index, so a ring stays valid in its own slot. When the entity has no
        // Curios inventory, it is always allowed.
        return CuriosApi.getCuriosInventory(slot.entity())
                .map((ICuriosItemHandler inventory) -> inventory.findCurios(this).stream()
                        .noneMatch(found -> !found.slotContext().identifier().equals(slot.identifier())
                                || found.slotContext().index() != slot.index()))
                .orElse(true);
    }

    @Override
    public void curioTick(SlotContext slot, ItemStack stack) {
        if (!(slot.entity().level() instanceof ServerLevel level) || !HimmelConfig.flag(HimmelKey.SPARKLES)) {
            return;
        }
        // Seconds become ticks at 20 a second and are never less than 1, so the modulo below
        // cannot divide by zero. The default 4 gives one sparkle every 80 ticks.
        long every = Math.max(1, Math.round(HimmelConfig.number(HimmelKey.SPARKLE_SECONDS) * 20));
        /* The entity id in the phase spreads different wearers over different ticks. */
        if ((slot.entity().tickCount + slot.entity().getId()) % every != 0) {
            return;
        }
        // The particle goes 0.4 blocks from the entity's center, opposite the facing given by its
        // body yaw, at 55% of its bounding box height, with a small spread and speed.
        double behind = Math.toRadians(slot.entity().yBodyRot);
        level.sendParticles(ParticleTypes.END_ROD,
                slot.entity().getX() + Math.sin(behind) * 0.4,
                slot.entity().getY() + slot.entity().getBbHeight() * 0.55,
                slot.entity().getZ() - Math.cos(behind) * 0.4,
                1, 0.1, 0.1, 0.1, 0.002);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        HimmelsRing.tooltip(lines,
                HimmelConfig.flag(HimmelKey.MANA_ON), HimmelConfig.number(HimmelKey.MANA),
                HimmelConfig.flag(HimmelKey.NATURE_ON), HimmelConfig.number(HimmelKey.NATURE),
                HimmelConfig.flag(HimmelKey.CAST_ON), HimmelConfig.number(HimmelKey.CAST));
        // The passives and lore come before whatever the base item adds.
        super.appendHoverText(stack, context, lines, flag);
    }
}
