/*
 * Carries the map from category to encoded entries between server and client, and writes it to the
 * buffer as counts followed by strings. read must take the fields in exactly the order write puts
 * them. ofServer builds a message from ConfigSync's current values.
 */
package com.oblelin;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;

/**
 * The encoded config values of a logical server, category by category.
 */
public record ConfigSyncMessage(Map<String, Map<String, String>> groups) {

    /** The longest value a text entry can hold. */
    private static final int LONGEST_TEXT = 1 << 18;

    public void write(FriendlyByteBuf buffer) {
        // The layout is the number of categories, then for each one its id, its entry count and
        // its key–value pairs.
        buffer.writeVarInt(groups.size());
        for (Map.Entry<String, Map<String, String>> group : groups.entrySet()) {
            buffer.writeUtf(group.getKey());
            buffer.writeVarInt(group.getValue().size());
            for (Map.Entry<String, String> entry : group.getValue().entrySet()) {
                buffer.writeUtf(entry.getKey());
                // A value may be up to LONGEST_TEXT characters, more than the default limit used
                // for ids and keys, so the read side must pass the same limit.
                buffer.writeUtf(entry.getValue(), LONGEST_TEXT);
            }
        }
    }

    public static ConfigSyncMessage read(FriendlyByteBuf buffer) {
        Map<String, Map<String, String>> groups = new LinkedHashMap<>();
        int groupCount = buffer.readVarInt();
        for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
            String id = buffer.readUtf();
            Map<String, String> values = new LinkedHashMap<>();
            int valueCount = buffer.readVarInt();
            for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
                // The LinkedHashMap keeps the order in which the server wrote the entries.
                values.put(buffer.readUtf(), buffer.readUtf(LONGEST_TEXT));
            }
            groups.put(id, values);
        }
        return new ConfigSyncMessage(groups);
    }

    /** The current values of this server. */
    public static ConfigSyncMessage ofServer() {
        return new ConfigSyncMessage(ConfigSync.encodeAll());
    }
}
