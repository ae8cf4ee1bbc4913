/*
 * Carries one Berserker snapshot from server to client, tagged with a type that says whether it is
 * a routine update or an event such as fury start, splint, bleed or reset. write and read use a
 * fixed field order, and the two must stay in step or every field after a mismatch is misread.
 * Countdowns are ticks sent as VarInts beside their totals, so the client can show how much is
 * left.
 */
package com.oblelin.armor;

import net.minecraft.network.FriendlyByteBuf;

/**
 * The Berserker set's server-to-client sync, carrying the state the client
 * needs to show rage, debt, fury, bleed, splint and madness.
 */
public final class BerserkerMessage {
    /**
     * Only STATE messages are filtered as duplicates in BerserkerLogic.sync; the others are always
     * sent.
     */
    public static final byte STATE = 0;
    public static final byte BERSERK = 1;
    public static final byte SPLINT = 2;
    public static final byte BLEED = 3;
    public static final byte RESET = 4;

    public final byte type;
    public float rage;
    public float debt;
    public float debtCap;
    public int berserk;
    public int berserkTotal;
    public int bleed;
    public int bleedTotal;
    public int splint;
    public int splintTotal;
    public float madness;
    public boolean worn;

    public BerserkerMessage(byte type) {
        this.type = type;
    }

    public void write(FriendlyByteBuf buffer) {
        // The type byte comes first because read passes it to the constructor before the other
        // fields.
        buffer.writeByte(type);
        buffer.writeFloat(rage);
        buffer.writeFloat(debt);
        buffer.writeFloat(debtCap);
        buffer.writeVarInt(berserk);
        buffer.writeVarInt(berserkTotal);
        buffer.writeVarInt(bleed);
        buffer.writeVarInt(bleedTotal);
        buffer.writeVarInt(splint);
        buffer.writeVarInt(splintTotal);
        buffer.writeFloat(madness);
        buffer.writeBoolean(worn);
    }

    public static BerserkerMessage read(FriendlyByteBuf buffer) {
        BerserkerMessage m = new BerserkerMessage(buffer.readByte());
        m.rage = buffer.readFloat();
        m.debt = buffer.readFloat();
        m.debtCap = buffer.readFloat();
        m.berserk = buffer.readVarInt();
        m.berserkTotal = buffer.readVarInt();
        m.bleed = buffer.readVarInt();
        m.bleedTotal = buffer.readVarInt();
        m.splint = buffer.readVarInt();
        m.splintTotal = buffer.readVarInt();
        m.madness = buffer.readFloat();
        m.worn = buffer.readBoolean();
        return m;
    }
}
