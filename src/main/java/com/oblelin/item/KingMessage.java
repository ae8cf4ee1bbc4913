/*
 * Carries one King's Treasury event from the server to clients in a single mutable record, whose
 * int slots mean different things depending on the type byte. The static builders fill only the
 * slots their type uses and leave the rest at 0. write always puts every field on the wire in one
 * fixed order and read takes them back in that same order, so the two must change together.
 */
package com.oblelin.item;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/**
 * What the server tells the players when something of the King's Treasury happens: the Gate's weapons, the
 * Aegis rising, blocking and ending, the Enkidu chains binding. One record with general slots, written and read
 * by hand.
 */
public final class KingMessage {

    /** The Gate opens. */
    public static final byte GATE = 0;
    /** The Aegis rises. */
    public static final byte AEGIS_UP = 1;
    /** The Aegis stops a hit. */
    public static final byte AEGIS_BLOCK = 2;
    /** The Aegis is gone. */
    public static final byte AEGIS_END = 3;
    /** The chains bind. */
    public static final byte ENKIDU = 4;

    /**
     * The type is final and set once in the constructor; the other fields stay open so the
     * builders and read can fill them after construction.
     */
    public final byte type;

    /** The wearer; {@link #ENKIDU}: the chained target. */
    public int entityId;
    /** {@link #GATE}: the target. {@link #AEGIS_UP}, {@link #AEGIS_BLOCK}: hits left. {@link #AEGIS_END}: why. */
    public int detail;
    /** {@link #GATE}: the weapons. {@link #AEGIS_UP}, {@link #ENKIDU}: the ticks. */
    public int amount;
    /** {@link #GATE}: the portals. {@link #AEGIS_UP}: raised, 0/1. {@link #ENKIDU}: strands drawn. */
    public int extra;
    /** Per-event noise. */
    public int seed;
    /** {@link #GATE}: the gap between weapons. {@link #ENKIDU}: held still, 0/1. */
    public int gap;
    /** {@link #GATE}: how long the portals stay. */
    public int stays;

    /**
     * Only GATE fills place; aegisUp, aegisBlock and enkidu put their vector into way through
     * from, and the other types leave both at 0.
     */
    public double placeX, placeY, placeZ;
    public double wayX, wayY, wayZ;
    public float speed;

    public KingMessage(byte type) {
        this.type = type;
    }

    public static KingMessage gate(
            int wearer, int target, Vec3 feet, Vec3 aim, int weapons, int portals,
            int seed, int gap, int stays, double speed) {
        KingMessage message = new KingMessage(GATE);
        message.entityId = wearer;
        message.detail = target;
        message.amount = weapons;
        message.extra = portals;
        message.seed = seed;
        message.gap = gap;
        message.stays = stays;
        message.placeX = feet.x;
        message.placeY = feet.y;
        message.placeZ = feet.z;
        message.wayX = aim.x;
        message.wayY = aim.y;
        message.wayZ = aim.z;
        // The cast to float matches the width write uses, so the sender holds the same value the
        // client reads.
        message.speed = (float) speed;
        return message;
    }

    public static KingMessage aegisUp(int wearer, int left, int ticks, boolean raised, Vec3 from) {
        KingMessage message = new KingMessage(AEGIS_UP);
        message.entityId = wearer;
        message.detail = left;
        message.amount = ticks;
        message.extra = raised ? 1 : 0;
        message.from(from);
        return message;
    }

    public static KingMessage aegisBlock(int wearer, int left, Vec3 from) {
        KingMessage message = new KingMessage(AEGIS_BLOCK);
        message.entityId = wearer;
        message.detail = left;
        message.from(from);
        return message;
    }

    public static KingMessage aegisEnd(int wearer, int why) {
        KingMessage message = new KingMessage(AEGIS_END);
        message.entityId = wearer;
        message.detail = why;
        return message;
    }

    public static KingMessage enkidu(int target, int ticks, int strands, int seed, boolean still, Vec3 way) {
        KingMessage message = new KingMessage(ENKIDU);
        message.entityId = target;
        message.amount = ticks;
        message.extra = strands;
        message.seed = seed;
        message.gap = still ? 1 : 0;
        message.from(way);
        return message;
    }

    /**
     * The Aegis builders pass where the hit came from, and enkidu passes its way vector.
     */
    private void from(Vec3 way) {
        this.wayX = way.x;
        this.wayY = way.y;
        this.wayZ = way.z;
    }

    /**
     * place and way build a new Vec3 from the stored coordinates on each call.
     */
    public Vec3 place() {
        return new Vec3(placeX, placeY, placeZ);
    }

    public Vec3 way() {
        return new Vec3(wayX, wayY, wayZ);
    }

    /**
     * The type goes first, as a single byte, because read needs it to construct the message before
     * any slot. Every other slot follows whatever the type, so each message carries six doubles
     * and a float besides its seven varints.
     */
    public void write(FriendlyByteBuf buffer) {
        buffer.writeByte(type);
        buffer.writeVarInt(entityId);
        buffer.writeVarInt(detail);
        buffer.writeVarInt(amount);
        buffer.writeVarInt(extra);
        // A negative seed still goes as a VarInt and takes the full five bytes.
        buffer.writeVarInt(seed);
        buffer.writeVarInt(gap);
        buffer.writeVarInt(stays);
        buffer.writeDouble(placeX);
        buffer.writeDouble(placeY);
        buffer.writeDouble(placeZ);
        buffer.writeDouble(wayX);
        buffer.writeDouble(wayY);
        buffer.writeDouble(wayZ);
        buffer.writeFloat(speed);
    }

    public static KingMessage read(FriendlyByteBuf buffer) {
        // Reads in exactly the order write uses: the type byte, seven varints, six doubles, then
        // one float.
        KingMessage message = new KingMessage(buffer.readByte());
        message.entityId = buffer.readVarInt();
        message.detail = buffer.readVarInt();
        message.amount = buffer.readVarInt();
        message.extra = buffer.readVarInt();
        message.seed = buffer.readVarInt();
        message.gap = buffer.readVarInt();
        message.stays = buffer.readVarInt();
        message.placeX = buffer.readDouble();
        message.placeY = buffer.readDouble();
        message.placeZ = buffer.readDouble();
        message.wayX = buffer.readDouble();
        message.wayY = buffer.readDouble();
        message.wayZ = buffer.readDouble();
        message.speed = buffer.readFloat();
        return message;
    }
}
