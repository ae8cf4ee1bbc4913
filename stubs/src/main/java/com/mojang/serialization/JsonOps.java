// Stand-in for Mojang's DataFixerUpper: the JSON format on gson.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }

    @Override
    public JsonElement createNumeric(Number value) { return new JsonPrimitive(value); }

    @Override
    public JsonElement createBoolean(boolean value) { return new JsonPrimitive(value); }

    @Override
    public JsonElement createString(String value) { return new JsonPrimitive(value); }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        if (input instanceof JsonPrimitive p && p.isString()) return DataResult.success(p.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        // This stub rejects JSON booleans, which the library's JsonOps reads as 1 and 0.
        if (input instanceof JsonPrimitive p && p.isNumber()) return DataResult.success(p.getAsNumber());
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input instanceof JsonPrimitive p && p.isBoolean()) return DataResult.success(p.getAsBoolean());
        if (input instanceof JsonPrimitive p && p.isNumber()) return DataResult.success(p.getAsNumber().byteValue() != 0);
        return DataResult.error(() -> "Not a boolean: " + input);
    }
}
