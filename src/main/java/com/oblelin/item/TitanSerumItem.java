/*
 * a single-stack curio item for one titan's serum that refuses to be equipped while any other
 * curio slot already holds a syringe, and adds the titan's lines to its tooltip.
 */
package com.oblelin.item;

import com.oblelin.titan.TitanKind;
import com.oblelin.titan.TitanSerum;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/** a titan serum worn as a curio; no other syringe may be worn in another slot at the same time */
public class TitanSerumItem extends Item implements ICurioItem, SerumSyringe
{
    private final TitanKind titan;

    public TitanSerumItem(TitanKind titan, Rarity rarity)
    {
        super(new Properties().stacksTo(1).rarity(rarity));
        this.titan = titan;
    }

    @Override
    public TitanKind titan()
    {
        return this.titan;
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack)
    {
        // every syringe found must sit in this exact slot, same identifier and index, for
        // equipping to be allowed; one anywhere else blocks it, and an entity without a curios
        // inventory may always equip.
        return CuriosApi.getCuriosInventory(slotContext.entity())
            .map(inventory -> inventory.findCurios(TitanSerum::isSyringe).stream()
                .noneMatch(occupant -> !occupant.slotContext().identifier().equals(slotContext.identifier())
                    || occupant.slotContext().index() != slotContext.index()))
            .orElse(true);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag)
    {
        // titan lines come first, before whatever the base item adds.
        TitanSerum.tooltip(tooltip, this.titan);
        super.appendHoverText(stack, context, tooltip, flag);
    }
}
