// Stand-in for Mojang's DataFixerUpper: reads an object's fields (here: a JSON object) into a value.
package com.mojang.serialization;

import com.google.gson.JsonObject;
import java.util.function.Function;
import java.util.function.Supplier;

public final class MapCodec<A> {
    private final Function<JsonObject, A> decoder;

    /** Host: a codec from a JSON object decoder (block and structure simpleCodec build theirs so). */
    public MapCodec(Function<JsonObject, A> decoder) { this.decoder = decoder; }

    public static <A> MapCodec<A> unit(Supplier<A> factory) { return new MapCodec<>(json -> factory.get()); }

    public A decode(JsonObject json) { return decoder.apply(json); }
}
