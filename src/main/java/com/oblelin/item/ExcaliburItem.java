/*
 * Defines the sword item and a few static helpers. In the main hand, right-click asks
 * ExcaliburMoves to begin on the server, or checks refusedHere on the client, then keeps the item
 * in use until release. Release is forwarded to ExcaliburMoves on the server. Attack damage and
 * speed come from ExcaliburConfig through the attribute-modifier event, replacing the
 * constructor's netherite values. The static helpers read Iron's Spells attributes, falling back
 * to 1 when an attribute is absent, and manage a transient reach modifier identified by REACH.
 */
package com.oblelin.item;

import com.oblelin.ExcaliburConfig;
import com.oblelin.ObleLinCommon;
import com.oblelin.client.TooltipScroll;

import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.util.Utils;
import io.redspace.ironsspellbooks.damage.DamageSources;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;
import net.neoforged.neoforge.event.ItemAttributeModifierEvent;

/** Excalibur: an unbreakable netherite sword whose right-click hold is handed to
 *  ExcaliburMoves, with configured attack stats and an animated name and tooltip. */
public class ExcaliburItem extends SwordItem {
    /**
     * reach() removes and re-adds a modifier under this single id, so there is never more than one
     * reach modifier.
     */
    private static final ResourceLocation REACH = ObleLinCommon.id("excalibur_reach");

    public ExcaliburItem() {
        super(Tiers.NETHERITE, new Item.Properties().stacksTo(1).rarity(ModRarity.legendary())
                .fireResistant()
                // Never breaks.
                .component(DataComponents.UNBREAKABLE, new Unbreakable(false))
                .attributes(createAttributes(Tiers.NETHERITE, 3, -2.4f)));
    }

    /** Replaces the stock main-hand attack damage and speed with the configured values. */
    public static void modifiers(ItemAttributeModifierEvent event) {
        if (!(event.getItemStack().getItem() instanceof ExcaliburItem)) return;
        // The player's base attack damage is 1, so 1 is subtracted from the configured total. A
        // config of 12 gives a modifier of 11 and 12 damage overall.
        event.replaceModifier(Attributes.ATTACK_DAMAGE, new AttributeModifier(
                Item.BASE_ATTACK_DAMAGE_ID,
                ExcaliburConfig.number(ExcaliburKey.DAMAGE) - 1, AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.MAINHAND);
        // The player's base attack speed is 4, so a configured speed of 1.6 becomes a modifier of
        // -2.4.
        event.replaceModifier(Attributes.ATTACK_SPEED, new AttributeModifier(
                Item.BASE_ATTACK_SPEED_ID,
                ExcaliburConfig.number(ExcaliburKey.SPEED) - 4, AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.MAINHAND);
    }

    @Override
    public boolean canPerformAction(ItemStack stack, ItemAbility ability) {
        // No vanilla sweep.
        return ability != ItemAbilities.SWORD_SWEEP && super.canPerformAction(stack, ability);
    }

    /** The player's sweeping damage ratio attribute. */
    public static float sweepRatio(Player player) {
        return (float) player.getAttributeValue(Attributes.SWEEPING_DAMAGE_RATIO);
    }

    /** Always enchantable; {@link #supportsEnchantment} decides which enchantments apply. */
    @Override
    public boolean isEnchantable(ItemStack stack) {
        return true;
    }

    /** Any supported enchantment but Unbreaking and Mending. */
    @Override
    public boolean supportsEnchantment(ItemStack stack, Holder<Enchantment> enchantment) {
        // Every other enchantment the sword normally accepts is still allowed.
        return !enchantment.is(Enchantments.UNBREAKING) && !enchantment.is(Enchantments.MENDING)
                && super.supportsEnchantment(stack, enchantment);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player,
                                                  InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // An off-hand use passes, so other handling can take the click.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResultHolder.pass(stack);
        // The server fails the use when begin returns false, and the client fails it when
        // refusedHere says so. In either case the item is not put into use.
        if (player instanceof ServerPlayer wielder
                ? !ExcaliburMoves.begin(wielder) : ExcaliburMoves.refusedHere(player))
            return InteractionResultHolder.fail(stack);
        // Held until released.
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (entity instanceof ServerPlayer wielder) ExcaliburMoves.release(wielder);
    }

    /** Held until released. */
    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // 72000 ticks is one hour, so in practice the use lasts until the player releases.
        return 72000;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        // No held-item animation is played while the button is held.
        return UseAnim.NONE;
    }

    /** The animated name. */
    @Override
    public Component getName(ItemStack stack) {
        return ExcaliburTooltip.name(super.getName(stack));
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> lines, TooltipFlag flag) {
        // Full details while shift is held on the client.
        boolean details = FMLEnvironment.dist.isClient()
                && Screen.hasShiftDown();
        // Whether full details are shown is passed to both TooltipScroll and the callback, which
        // fills lines through ExcaliburTooltip.add.
        TooltipScroll.append(lines, details, 2, full -> ExcaliburTooltip.add(full, details));
        // Lines from the superclass come after the custom ones.
        super.appendHoverText(stack, context, lines, flag);
    }

    /** Sets the extra interaction range as a transient modifier, or clears it at zero. */
    public static void reach(Player player, double amount) {
        AttributeInstance instance = player.getAttribute(Attributes.ENTITY_INTERACTION_RANGE);
        if (instance == null) return;
        // Removing first means repeated calls replace the bonus instead of stacking it. An amount
        // of 0 or less leaves it cleared.
        instance.removeModifier(REACH);
        if (amount > 0) {
            instance.addTransientModifier(new AttributeModifier(
                    REACH, amount, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /** A cast-time multiplier from ISS's cast time reduction, clamped to 0.1 - 4. */
    public static double castTime(LivingEntity caster) {
        double boost = caster.getAttributes().hasAttribute(AttributeRegistry.CAST_TIME_REDUCTION)
                ? caster.getAttributeValue(AttributeRegistry.CAST_TIME_REDUCTION) : 1.0;
        // Without the attribute, a boost of 1.0 goes through the same formula. The result is
        // always clamped to between 0.1 and 4.
        return Mth.clamp(2.0 - Utils.softCapFormula(boost), 0.1, 4.0);
    }

    /** Holy spell power, or 1 without the attribute. */
    public static double holyPower(LivingEntity caster) {
        return caster.getAttributes().hasAttribute(AttributeRegistry.HOLY_SPELL_POWER)
                ? caster.getAttributeValue(AttributeRegistry.HOLY_SPELL_POWER) : 1.0;
    }

    /** Holy resistance, or 1 without the attribute. */
    public static float holyResist(LivingEntity target) {
        // Resistance comes from Iron's Spells for the holy school; a target without the attribute
        // gets 1.
        return target.getAttributes().hasAttribute(AttributeRegistry.HOLY_MAGIC_RESIST)
                ? DamageSources.getResist(target, SchoolRegistry.HOLY.get()) : 1f;
    }
}
