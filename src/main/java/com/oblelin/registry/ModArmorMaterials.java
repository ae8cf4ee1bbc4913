/*
 * Registers the Berserker armour material under the mod's namespace. The Berserker pieces clear the
 * material's default modifiers and set their own from config, and their durability comes from the
 * item properties, so the material carries no defense of its own.
 */
package com.oblelin.registry;

import com.oblelin.ObleLinCommon;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModArmorMaterials {

    public static final DeferredRegister<ArmorMaterial> MATERIALS =
        DeferredRegister.create(Registries.ARMOR_MATERIAL, "hyper_n_hieis_shenanigans");

    public static final Holder<ArmorMaterial> BERSERKER = MATERIALS.register("berserker", () -> {
        var defense = new EnumMap<ArmorItem.Type, Integer>(ArmorItem.Type.class);
        for (var type : ArmorItem.Type.values())
            defense.put(type, 0);
        return new ArmorMaterial(defense, 15, SoundEvents.ARMOR_EQUIP_GOLD, () -> Ingredient.EMPTY,
            List.of(new ArmorMaterial.Layer(ObleLinCommon.id("berserker"))), 0.0F, 0.0F);
    });

    private ModArmorMaterials() {
    }
}
