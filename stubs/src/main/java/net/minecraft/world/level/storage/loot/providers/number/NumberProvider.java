// Stand-in for Minecraft: a number a loot roll draws.
package net.minecraft.world.level.storage.loot.providers.number;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.util.RandomSource;

public interface NumberProvider {
    float getFloat(RandomSource random);

    default int getInt(RandomSource random) { return Math.round(getFloat(random)); }

    /** Reads a constant or a {"min", "max"} uniform range from a data file. */
    static NumberProvider read(JsonElement json) {
        if (json.isJsonPrimitive()) return ConstantValue.exactly(json.getAsFloat());
        JsonObject range = json.getAsJsonObject();
        if (range.has("value")) return ConstantValue.exactly(range.get("value").getAsFloat());
        float min = range.get("min").getAsFloat(), max = range.get("max").getAsFloat();
        return random -> min + random.nextFloat() * (max - min);
    }
}
