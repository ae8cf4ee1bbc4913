/*
 * Defines the armour item for each of the set's pieces; all of them share one material, one
 * texture and one renderer type, and hand their name and tooltip to KingOfHeroes. Its static
 * helpers manage transient attribute modifiers identified by fixed ids: bonus is driven by
 * KingOfHeroes.tick for each Stat, and hold applies a slow under one shared id. Because each
 * helper removes or checks its modifier by id before adding it, repeated calls leave at most one
 * such modifier per attribute.
 */
package com.oblelin.item;

import com.oblelin.ObleLinCommon;
import com.oblelin.client.KingOfHeroesVisuals;
import com.oblelin.client.TooltipScroll;
import com.oblelin.client.render.KingOfHeroesRenderer;

import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.damage.DamageSources;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * One of the King of Heroes set's four pieces.
 *
 * <p>A single piece knows almost nothing: it carries its share of the armour, and
 * {@link KingOfHeroes} decides what the set does. The attribute helpers here are driven from there.
 */
public class KingOfHeroesItem extends ArmorItem implements GeoItem {

    /** One texture for every piece. */
    public static final ResourceLocation TEXTURE = ObleLinCommon.id("textures/armor/king_of_heroes.png");

    /**
     * One GeckoLib cache per item instance, handed out by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public KingOfHeroesItem(Type type) {
        // Single-item stacks, fire resistant, epic rarity; the material holder supplies armour,
        // toughness and the equip sound.
        super(
                KingOfHeroesMaterial.MATERIAL,
                type,
                new Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant());
    }

    /** Always enchantable. */
    @Override
    public boolean isEnchantable(ItemStack stack) {
        return true;
    }

    /** Spell power, or 1 where the entity has no such attribute. */
    public static double spellPower(LivingEntity entity) {
        // Entities without the spell attributes get a neutral factor of 1 instead of a lookup on a
        // missing attribute.
        return entity.getAttributes().hasAttribute(AttributeRegistry.SPELL_POWER)
                ? entity.getAttributeValue(AttributeRegistry.SPELL_POWER)
                : 1.0;
    }

    /** Spell resistance multiplier, or 1 where the entity has no such attribute. */
    public static float spellResist(LivingEntity entity) {
        return entity.getAttributes().hasAttribute(AttributeRegistry.SPELL_RESIST)
                ? DamageSources.getResist(entity, null)
                : 1.0F;
    }

    /**
     * Slows movement and flying by the given fraction, capped at a full stop; zero or less only
     * lifts the hold.
     */
    public static void hold(LivingEntity entity, double strength) {
        // One fixed id serves both attributes and every caller, so an entity carries at most one
        // hold, and a new call replaces the old strength.
        var id = ObleLinCommon.id("enkidu");
        // Both of them: flying entities move by flying speed.
        for (var attribute : List.of(Attributes.MOVEMENT_SPEED, Attributes.FLYING_SPEED)) {
            var instance = entity.getAttribute(attribute);
            if (instance == null) continue;
            // Removed first, so a weaker hold replaces a stronger one instead of stacking with it.
            instance.removeModifier(id);
            // A strength of 0.3 adds -0.3 to the total multiplier, leaving 70% of the speed; 1.5
            // is capped at -1, a full stop.
            if (strength > 0)
                // ADD_MULTIPLIED_TOTAL so that it scales the final speed.
                instance.addTransientModifier(new AttributeModifier(
                        id, -Math.min(1, strength), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /**
     * Keeps one transient modifier per stat in step with amount: removed when amount is 0,
     * replaced when it changes, left alone when it matches, so the ten-tick refresh does nothing
     * while nothing changes.
     */
    public static void bonus(LivingEntity entity, KingOfHeroes.Stat stat, double amount) {
        var instance = entity.getAttribute(attribute(stat));
        // Entities without the stat's attribute are skipped silently.
        if (instance == null) return;

        // One modifier id per stat.
        var id = ObleLinCommon.id("king_of_heroes_" + stat.id);

        var current = instance.getModifier(id);
        // A changed amount replaces the modifier, so config edits take effect.
        if (current != null && (amount == 0 || current.amount() != amount)) {
            instance.removeModifier(id);
            current = null;
        }
        // With ofBase, 0.15 adds 15% of the base value; without it, 0.15 is added as a flat
        // amount.
        if (current == null && amount != 0) {
            instance.addTransientModifier(new AttributeModifier(
                    id, amount, stat.ofBase ? AttributeModifier.Operation.ADD_MULTIPLIED_BASE : AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private static Holder<Attribute> attribute(
            KingOfHeroes.Stat stat) {
        // The switch has no default, so a new Stat constant will not compile until it gets a case
        // here.
        return switch (stat) {
            case MAX_MANA -> AttributeRegistry.MAX_MANA;
            case MANA_REGEN -> AttributeRegistry.MANA_REGEN;
            case SPELL_POWER -> AttributeRegistry.SPELL_POWER;
            case SPELL_RESIST -> AttributeRegistry.SPELL_RESIST;
            case KNOCKBACK_RESISTANCE -> Attributes.KNOCKBACK_RESISTANCE;
            case MOVEMENT_SPEED -> Attributes.MOVEMENT_SPEED;
        };
    }

    @Override
    public Component getName(ItemStack stack) {
        // Runs each time the name is fetched, so the colours shift as time passes.
        return KingOfHeroes.name(super.getName(stack));
    }

    @Override
    public void appendHoverText(
            ItemStack stack, Item.TooltipContext context, List<Component> lines, TooltipFlag flag) {
        // The shift key and the viewer's worn pieces are only known on the client.
        var expanded = FMLEnvironment.dist == Dist.CLIENT && Screen.hasShiftDown();
        // Off the client worn is 0 and expanded is false, so the tooltip built there is the
        // dimmed, collapsed form.
        var worn = FMLEnvironment.dist == Dist.CLIENT ? KingOfHeroesVisuals.wornByViewer() : 0;
        // The lines from KingOfHeroes.tooltip pass through TooltipScroll.append, and the
        // superclass adds its own lines after them.
        TooltipScroll.append(lines, expanded, 2, built -> KingOfHeroes.tooltip(built, worn, expanded));
        super.appendHoverText(stack, context, lines, flag);
    }

    @Override
    public ResourceLocation getArmorTexture(
            ItemStack stack, Entity entity, EquipmentSlot slot, ArmorMaterial.Layer layer, boolean inner) {
        // Every slot, layer and inner or outer pass gets the same texture.
        return TEXTURE;
    }

    // ===== GECKOLIB =====

    // The armour has no animations, so there are no animation controllers here.
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private KingOfHeroesRenderer renderer;

            @Override
            public <T extends LivingEntity> HumanoidModel<?> getGeoArmorRenderer(
                    @Nullable T livingEntity,
                    ItemStack itemStack,
                    @Nullable EquipmentSlot slot,
                    @Nullable HumanoidModel<T> original) {
                // Created on first request and then reused by this provider for every entity and
                // slot.
                if (renderer == null) renderer = new KingOfHeroesRenderer();
                return renderer;
            }
        });
    }
}
