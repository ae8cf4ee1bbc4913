/*
 * Carries every Crescent Rose event over the network in one fixed layout: a type byte from the
 * constants, four ints, a position, a direction and a scale. A sender builds it with of, then
 * chains from and to to fill the position and direction, and sets extra and scale directly. write
 * puts the fields into the buffer, and read takes them back out in exactly the same order, so the
 * two must always change together. Every field is sent whatever the type, and what each int means
 * depends on the type.
 */
package com.oblelin.item;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/**
 * One network message for everything Crescent Rose does: its type, four ints, a place,
 * a direction and a scale.
 */
public final class CrescentRoseMessage {

	/**
	 * These are the values for type. read passes the received byte straight to the constructor
	 * without checking it against this set.
	 */
	public static final byte CUT = 0;
	public static final byte SHOT = 1;
	public static final byte CHARGE = 2;
	public static final byte BEAM = 3;
	public static final byte DASH = 4;
	public static final byte REQUIEM = 5;
	public static final byte STRUCK = 6;
	public static final byte CLEFT = 7;
	public static final byte SILVER = 8;
	public static final byte PETRIFY = 9;

	public final byte type;
	public int first;
	public int second;
	public int cut;
	public int extra;
	public float x;
	public float y;
	public float z;
	public float deltaX;
	public float deltaY;
	public float deltaZ;
	public float scale;

	public CrescentRoseMessage(byte type) {
		this.type = type;
	}

	public static CrescentRoseMessage of(byte type, int first, int second, int cut) {
		CrescentRoseMessage message = new CrescentRoseMessage(type);
		message.first = first;
		message.second = second;
		message.cut = cut;
		return message;
	}

	public CrescentRoseMessage from(Vec3 place) {
		// Narrowing to float keeps only about seven significant digits, so place returns the
		// position only to that precision.
		x = (float) place.x;
		y = (float) place.y;
		z = (float) place.z;
		return this;
	}

	public CrescentRoseMessage to(Vec3 way) {
		deltaX = (float) way.x;
		deltaY = (float) way.y;
		deltaZ = (float) way.z;
		return this;
	}

	public Vec3 place() {
		return new Vec3(x, y, z);
	}

	/**
	 * Returns the direction set by to, not an end point worked out from place.
	 */
	public Vec3 end() {
		return new Vec3(deltaX, deltaY, deltaZ);
	}

	public void write(FriendlyByteBuf buffer) {
		buffer.writeByte(type);
		// A var int takes one byte for values below 128 but five bytes for any negative value.
		buffer.writeVarInt(first);
		buffer.writeVarInt(second);
		buffer.writeVarInt(cut);
		buffer.writeVarInt(extra);
		buffer.writeFloat(x);
		buffer.writeFloat(y);
		buffer.writeFloat(z);
		buffer.writeFloat(deltaX);
		buffer.writeFloat(deltaY);
		buffer.writeFloat(deltaZ);
		buffer.writeFloat(scale);
	}

	public static CrescentRoseMessage read(FriendlyByteBuf buffer) {
		CrescentRoseMessage message = new CrescentRoseMessage(buffer.readByte());
		message.first = buffer.readVarInt();
		message.second = buffer.readVarInt();
		message.cut = buffer.readVarInt();
		message.extra = buffer.readVarInt();
		message.x = buffer.readFloat();
		message.y = buffer.readFloat();
		message.z = buffer.readFloat();
		message.deltaX = buffer.readFloat();
		message.deltaY = buffer.readFloat();
		message.deltaZ = buffer.readFloat();
		message.scale = buffer.readFloat();
		return message;
	}
}
