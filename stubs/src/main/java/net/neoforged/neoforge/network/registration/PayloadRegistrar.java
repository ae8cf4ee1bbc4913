// Stand-in for NeoForge: registers payload types with their codec and handlers.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    /** Host: a registered payload type; a null handler means that side does not receive it. */
    public record Channel<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                         IPayloadHandler<T> toClient, IPayloadHandler<T> toServer) {}

    private static final Map<ResourceLocation, Channel<?>> CHANNELS = new HashMap<>();

    public PayloadRegistrar(String version) {}

    /** Host: the channel of a payload type id, or null. */
    public static Channel<?> channel(ResourceLocation id) { return CHANNELS.get(id); }

    /** Host: how many payload types are registered. */
    public static int count() { return CHANNELS.size(); }

    private <T extends CustomPacketPayload> PayloadRegistrar add(CustomPacketPayload.Type<T> type, Channel<T> channel) {
        if (CHANNELS.putIfAbsent(type.id(), channel) != null) throw new IllegalStateException("Payload " + type.id() + " registered twice");
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, new Channel<>(codec, handler, null));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, new Channel<>(codec, null, handler));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, new Channel<>(codec, handler, handler));
    }
}
