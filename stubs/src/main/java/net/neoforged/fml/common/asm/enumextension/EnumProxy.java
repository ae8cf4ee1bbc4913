// Stand-in for NeoForge (FML): the parameters of an enum constant that a mod adds through META-INF/enumextensions.json.
package net.neoforged.fml.common.asm.enumextension;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

public class EnumProxy<E extends Enum<E>> {
    private final Class<E> enumClass;
    private final List<Object> parameters;

    public EnumProxy(Class<E> enumClass, Object... parameters) {
        this.enumClass = enumClass;
        this.parameters = List.of(parameters);
    }

    /** The constant that enumextensions.json adds for this proxy; the stand-in enum declares it under that name. */
    public E getValue() {
        // This rescans every META-INF/enumextensions.json on the classpath on each call and
        // matches the proxy by identity against the named static field. NeoForge instead returns
        // the constant that it recorded for the proxy when the extended enum class was
        // initialized.
        for (JsonObject entry : entries(enumClass)) {
            JsonObject params = entry.getAsJsonObject("parameters");
            try {
                Class<?> owner = Class.forName(params.get("class").getAsString().replace('/', '.'));
                if (owner.getField(params.get("field").getAsString()).get(null) == this)
                    return Enum.valueOf(enumClass, entry.get("name").getAsString());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Bad enum extension entry " + entry, e);
            }
        }
        throw new IllegalStateException("No enum extension of " + enumClass.getName() + " names this proxy");
    }

    /** Host: the parameters of the proxy that enumextensions.json names for this constant, for the stand-in enum's constructor. */
    public static List<Object> parametersFor(Class<?> enumClass, String constant) {
        for (JsonObject entry : entries(enumClass)) {
            if (!entry.get("name").getAsString().equals(constant)) continue;
            JsonObject params = entry.getAsJsonObject("parameters");
            try {
                Class<?> owner = Class.forName(params.get("class").getAsString().replace('/', '.'));
                return ((EnumProxy<?>) owner.getField(params.get("field").getAsString()).get(null)).parameters;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Bad enum extension entry " + entry, e);
            }
        }
        throw new IllegalStateException("No enum extension " + constant + " of " + enumClass.getName());
    }

    private static List<JsonObject> entries(Class<?> enumClass) {
        String name = enumClass.getName().replace('.', '/');
        try {
            List<JsonObject> found = new java.util.ArrayList<>();
            for (URL url : Collections.list(EnumProxy.class.getClassLoader().getResources("META-INF/enumextensions.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    for (JsonElement e : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("entries")) {
                        if (e.getAsJsonObject().get("enum").getAsString().equals(name)) found.add(e.getAsJsonObject());
                    }
                }
            }
            return found;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
