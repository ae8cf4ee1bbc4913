/*
 * Registers the set's single armour material under the mod's namespace, taking its armour values,
 * toughness and enchantability from KingOfHeroes. MATERIALS must be registered on the mod event
 * bus for MATERIAL to resolve, and KingOfHeroesItem reads MATERIAL when a piece is constructed.
 */
package com.oblelin.item;

import com.oblelin.ObleLinCommon;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The King of Heroes set's armour material.
 */
public final class KingOfHeroesMaterial {

    public static final DeferredRegister<ArmorMaterial> MATERIALS =
        DeferredRegister.create(Registries.ARMOR_MATERIAL, "hyper_n_hieis_shenanigans");

    /**
     * The supplier runs at registration, so defense() is computed then; Ingredient.EMPTY gives no
     * repair item, and the last argument sets the material's own knockback resistance to 0.
     */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> MATERIAL =
        MATERIALS.register(
            "king_of_heroes",
            () ->
                new ArmorMaterial(
                    defense(),
                    KingOfHeroes.ENCHANTABILITY,
                    SoundEvents.ARMOR_EQUIP_GOLD,
                    () -> Ingredient.EMPTY,
                    List.of(new ArmorMaterial.Layer(ObleLinCommon.id("king_of_heroes"))),
                    KingOfHeroes.TOUGHNESS,
                    0.0F));

    private KingOfHeroesMaterial() {
    }

    /**
     * {@link KingOfHeroes} holds the set's armour numbers and this defers to it; the BODY type
     * takes the chest's value.
     */
    private static Map<ArmorItem.Type, Integer> defense() {
        // An EnumMap filled over every ArmorItem.Type, so each type gets an entry: HELMET maps
        // through HEAD to 2, and BODY through CHEST to 8.
        var defense = new EnumMap<ArmorItem.Type, Integer>(ArmorItem.Type.class);
        for (var type : ArmorItem.Type.values())
            defense.put(type, KingOfHeroes.armor(type == ArmorItem.Type.BODY
                ? EquipmentSlot.CHEST
                : type.getSlot()));
        return defense;
    }
}
