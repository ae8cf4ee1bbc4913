// Stand-in for Minecraft: a wearable armour piece.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.component.ItemAttributeModifiers;

public class ArmorItem extends Item {
    protected final Type type;
    protected final Holder<ArmorMaterial> material;

    /**
     * Unlike Minecraft, using this item does not swap it into its armour slot, and no dispenser
     * behaviour is registered.
     */
    public ArmorItem(Holder<ArmorMaterial> material, Type type, Properties properties) {
        super(properties);
        this.material = material;
        this.type = type;
    }

    public Type getType() { return type; }

    public EquipmentSlot getEquipmentSlot() { return type.getSlot(); }

    /** Armour, toughness and knockback resistance from the material, in this piece's slot. */
    @Override
    ItemAttributeModifiers getDefaultAttributeModifiers() {
        ArmorMaterial m = material.value();
        ResourceLocation id = ResourceLocation.withDefaultNamespace("armor." + type.getName());
        EquipmentSlotGroup slot = EquipmentSlotGroup.bySlot(type.getSlot());
        ItemAttributeModifiers.Builder b = ItemAttributeModifiers.builder()
                .add(Attributes.ARMOR, new AttributeModifier(id, m.getDefense(type), AttributeModifier.Operation.ADD_VALUE), slot)
                .add(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(id, m.toughness(), AttributeModifier.Operation.ADD_VALUE), slot);
        if (m.knockbackResistance() > 0)
            b.add(Attributes.KNOCKBACK_RESISTANCE, new AttributeModifier(id, m.knockbackResistance(), AttributeModifier.Operation.ADD_VALUE), slot);
        return b.build();
    }

    public enum Type {
        HELMET(EquipmentSlot.HEAD, 11, "helmet"), CHESTPLATE(EquipmentSlot.CHEST, 16, "chestplate"),
        LEGGINGS(EquipmentSlot.LEGS, 15, "leggings"), BOOTS(EquipmentSlot.FEET, 13, "boots"), BODY(EquipmentSlot.BODY, 16, "body");

        private final EquipmentSlot slot;
        private final int durabilityUnit;
        private final String name;

        Type(EquipmentSlot slot, int durabilityUnit, String name) {
            this.slot = slot;
            this.durabilityUnit = durabilityUnit;
            this.name = name;
        }

        public String getName() { return name; }

        public EquipmentSlot getSlot() { return slot; }

        public int getDurability(int factor) { return durabilityUnit * factor; }
    }
}
