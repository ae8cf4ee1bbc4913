/*
 * Carries one Excalibur effect as a fixed-size record: a type byte, five varints and seven floats.
 * The factory of fills the common fields, and from and along then chain on a position and a
 * vector. write and read must keep the same field order, because read rebuilds the message purely
 * by position in the buffer. Every field is always sent, whether the type uses it or not.
 */
package com.oblelin.item;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/**
 * One Excalibur effect, sent from the server to the wielder or to the players watching them.
 *
 * Which of {@link #x}..{@link #spread} matter depends on {@link #type}: the slash sends the wave's origin and travel, a
 * burst the cone it opened, a guard hit the way the blow came. {@link #value} and {@link #cut} carry a number and a flag
 * where the type needs one of each.
 */
public final class ExcaliburMessage {
    public static final byte COMBO = 0;
    /** The slash wave travelling out from its wielder over {@link #value} ticks. */
    public static final byte WAVE = 1;
    /** A charge gathering; {@link #value} is the ticks left until it is full, 0 when it stops. */
    public static final byte CHARGE = 2;
    /** The charged release; {@link #value} is the charges spent on it. */
    public static final byte BURST = 3;
    /** Guard stance, {@link #wielderId}'s, up to {@link #value} ticks from now; 0 when it is lowered. */
    public static final byte GUARD = 4;
    /** A blow the stance turned, against {@link #wielderId}; {@link #deltaX}..{@link #deltaZ} is the flat way it came. */
    public static final byte GUARD_HIT = 5;
    public static final byte CHARGES = 6;
    /** A smite landing on {@link #wielderId}, here the victim; {@link #value} is the move that dealt it. */
    public static final byte SMITE = 7;
    /** A move refused at {@link #wielderId}'s client: move {@link #value} is locked for {@link #waits} more ticks,
     *  {@link #cut} is 1 when it was refused for mana instead, and {@link #notice} is 0 when the refusal goes unvoiced. */
    public static final byte REFUSED = 8;

    /**
     * Final and set only by the constructor; read takes it from the first byte of the buffer.
     */
    public final byte type;
    /**
     * A numeric entity id sent as a varint; for SMITE it names the victim, not the wielder.
     */
    public int wielderId;
    /**
     * The per-type number: ticks for WAVE and CHARGE, charges for BURST, and a move index for
     * SMITE and REFUSED.
     */
    public int value;
    /** A flag where one is needed; 0 or 1, sent as a varint. */
    public int cut;
    /** The ticks a {@link #REFUSED} refusal still runs, counted from now. */
    public int waits;
    /** Whether a {@link #REFUSED} is voiced where it lands; 0 or 1. */
    public int notice;
    /**
     * Positions and directions are narrowed from double to float, so place and way return
     * float-rounded values, not the sender's exact ones.
     */
    public float x;
    public float y;
    public float z;
    public float deltaX;
    public float deltaY;
    public float deltaZ;
    /** The burst's angle in degrees, or the wave's width. */
    public float spread;

    public ExcaliburMessage(byte type) {
        this.type = type;
    }

    /**
     * Leaves waits, notice, the floats and spread at zero; callers set them afterwards where the
     * type needs them.
     */
    public static ExcaliburMessage of(byte type, int wielderId, int value, int cut) {
        ExcaliburMessage message = new ExcaliburMessage(type);
        message.wielderId = wielderId;
        message.value = value;
        message.cut = cut;
        return message;
    }

    /**
     * Returns this so it can be chained after of, as in of(...).from(origin).along(way).
     */
    public ExcaliburMessage from(Vec3 at) {
        this.x = (float) at.x;
        this.y = (float) at.y;
        this.z = (float) at.z;
        return this;
    }

    public ExcaliburMessage along(Vec3 way) {
        this.deltaX = (float) way.x;
        this.deltaY = (float) way.y;
        this.deltaZ = (float) way.z;
        return this;
    }

    public Vec3 place() {
        return new Vec3(x, y, z);
    }

    public Vec3 way() {
        return new Vec3(deltaX, deltaY, deltaZ);
    }

    /**
     * Writes one type byte, then varints, which stay short for small flags and tick counts, then
     * 28 bytes of floats.
     */
    public void write(FriendlyByteBuf buffer) {
        buffer.writeByte(type);
        buffer.writeVarInt(wielderId);
        buffer.writeVarInt(value);
        buffer.writeVarInt(cut);
        buffer.writeVarInt(waits);
        buffer.writeVarInt(notice);
        buffer.writeFloat(x);
        buffer.writeFloat(y);
        buffer.writeFloat(z);
        buffer.writeFloat(deltaX);
        buffer.writeFloat(deltaY);
        buffer.writeFloat(deltaZ);
        buffer.writeFloat(spread);
    }

    /**
     * Reads in exactly the order write uses; a field added to one must go in the same place in the
     * other, or every later field is misread.
     */
    public static ExcaliburMessage read(FriendlyByteBuf buffer) {
        ExcaliburMessage message = new ExcaliburMessage(buffer.readByte());
        message.wielderId = buffer.readVarInt();
        message.value = buffer.readVarInt();
        message.cut = buffer.readVarInt();
        message.waits = buffer.readVarInt();
        message.notice = buffer.readVarInt();
        message.x = buffer.readFloat();
        message.y = buffer.readFloat();
        message.z = buffer.readFloat();
        message.deltaX = buffer.readFloat();
        message.deltaY = buffer.readFloat();
        message.deltaZ = buffer.readFloat();
        message.spread = buffer.readFloat();
        return message;
    }
}
