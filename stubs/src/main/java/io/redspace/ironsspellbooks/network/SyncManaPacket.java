// Stand-in for Iron's Spells 'n Spellbooks: sends a player's mana to their client.
package io.redspace.ironsspellbooks.network;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.player.ClientMagicData;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class SyncManaPacket implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SyncManaPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "sync_mana"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncManaPacket> STREAM_CODEC =
            StreamCodec.of((buf, packet) -> buf.writeFloat(packet.mana), buf -> new SyncManaPacket(buf.readFloat()));
    private final float mana;

    public SyncManaPacket(MagicData data) { this(data.getMana()); }

    private SyncManaPacket(float mana) { this.mana = mana; }

    /**
     * Sets the client mana at once on the handling thread, whereas Iron's Spells queues this
     * update through the context's enqueueWork.
     */
    public static void handle(SyncManaPacket packet, IPayloadContext context) { ClientMagicData.setMana(packet.mana); }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
