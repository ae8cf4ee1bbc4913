// Stand-in for Minecraft: a status effect type with its attribute modifiers.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    private final int color;
    private final Map<Holder<Attribute>, AttributeModifier> modifiers = new LinkedHashMap<>();

    /**
     * The category is dropped here; the game's MobEffect stores it and returns it from
     * getCategory.
     */
    protected MobEffect(MobEffectCategory category, int color) {
        this.color = color;
    }

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation op) {
        modifiers.put(attribute, new AttributeModifier(id, amount, op));
        return this;
    }

    public void addAttributeModifiers(AttributeMap map, int amplifier) {
        modifiers.forEach((attr, m) -> {
            AttributeInstance i = map.getInstance(attr);
            if (i != null) {
                i.removeModifier(m.id());
                i.addPermanentModifier(new AttributeModifier(m.id(), m.amount() * (amplifier + 1), m.operation()));
            }
        });
    }

    public void removeAttributeModifiers(AttributeMap map) {
        modifiers.forEach((attr, m) -> {
            AttributeInstance i = map.getInstance(attr);
            if (i != null) i.removeModifier(m.id());
        });
    }

    public boolean applyEffectTick(LivingEntity entity, int amplifier) { return true; }
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return false; }
    public int getColor() { return color; }

    /**
     * For an unregistered effect the game gives effect.unregistered_sadface and turns '/' in the
     * path into '.'; this does neither.
     */
    public String getDescriptionId() {
        ResourceLocation key = BuiltInRegistries.MOB_EFFECT.getKey(this);
        return key == null ? "effect.unregistered" : "effect." + key.getNamespace() + "." + key.getPath();
    }
}
