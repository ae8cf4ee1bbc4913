// Stand-in for Iron's Spells 'n Spellbooks: posted when a spell heals an entity.
package io.redspace.ironsspellbooks.api.events;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

public class SpellHealEvent extends Event {
    private final LivingEntity healer;
    private final LivingEntity target;
    private final float amount;

    public SpellHealEvent(LivingEntity healer, LivingEntity target, float amount) {
        this.healer = healer;
        this.target = target;
        this.amount = amount;
    }

    public LivingEntity getEntity() { return healer; }

    public LivingEntity getTargetEntity() { return target; }

    public float getHealAmount() { return amount; }
}
