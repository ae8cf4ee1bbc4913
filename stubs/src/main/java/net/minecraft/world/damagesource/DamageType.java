// Stand-in for Minecraft: a damage type (data-driven: data/<ns>/damage_type/<path>.json).
package net.minecraft.world.damagesource;

import com.google.gson.JsonObject;
import java.util.Locale;
import net.minecraft.resources.ResourceKey;

public record DamageType(String msgId, DamageScaling scaling, float exhaustion) {
    public DamageType(String msgId, float exhaustion) { this(msgId, DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, exhaustion); }

    /** Host: reads a damage type file as the game's data pack loader does. */
    static DamageType fromJson(ResourceKey<DamageType> key, JsonObject json) {
        if (!json.has("message_id") || !json.has("scaling") || !json.has("exhaustion")) {
            throw new IllegalStateException("Invalid damage type " + key.location() + ": needs message_id, scaling and exhaustion");
        }
        return new DamageType(json.get("message_id").getAsString(),
                DamageScaling.valueOf(json.get("scaling").getAsString().toUpperCase(Locale.ROOT)), json.get("exhaustion").getAsFloat());
    }
}
