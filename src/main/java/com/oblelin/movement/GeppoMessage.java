/*
 * Carries every Geppo packet in one flat shape: a type byte, three ints, three direction or
 * strength floats and three tuning floats, whose meaning depends on the type. Factory methods fill
 * only the fields their type uses. write() and read() always encode all of the fields in one fixed
 * order.
 */
package com.oblelin.movement;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Network protocol for Geppo.
 *
 * <ul>
 *   <li>KICK (client → server): the player kicked. x/y/z is the chosen
 *       direction.</li>
 *   <li>EFFECT (server → all trackers): play the visuals for a kick —
 *       direction for the streaks, kind for the animation.</li>
 *   <li>START (server → player): the window opened, with its tuning.</li>
 *   <li>STATE (server → player): jumps remaining and ticks left changed.</li>
 *   <li>END (server → player): the window closed.</li>
 * </ul>
 */
public final class GeppoMessage {
    public static final byte KICK = 0;
    public static final byte EFFECT = 1;
    public static final byte START = 2;
    public static final byte STATE = 3;
    public static final byte END = 4;

    public final byte type;
    public int first;   // KICK: kind; EFFECT: entity id; START: jumps; STATE: jumps left
    public int second;  // EFFECT: kind; START/STATE: total
    public int third;   // START/STATE: ticks left
    public float x, y, z; // KICK/EFFECT: direction; START: up, forward, lift
    /**
     * Used by START only: the remaining tuning values. gap travels as a float and is rounded back
     * in tuning().
     */
    public float keep, gap, save;

    public GeppoMessage(byte type) {
        this.type = type;
    }

    public static GeppoMessage kick(int kind, float dx, float dy, float dz) {
        GeppoMessage m = new GeppoMessage(KICK);
        m.first = kind;
        m.x = dx;
        m.y = dy;
        m.z = dz;
        return m;
    }

    public static GeppoMessage visuals(int entityId, int kind, float dx, float dy, float dz) {
        GeppoMessage m = new GeppoMessage(EFFECT);
        m.first = entityId;
        m.second = kind;
        m.x = dx;
        m.y = dy;
        m.z = dz;
        return m;
    }

    public static GeppoMessage start(int jumps, int total, int ticks, GeppoShape.Tuning tuning) {
        GeppoMessage m = new GeppoMessage(START);
        m.first = jumps;
        m.second = total;
        m.third = ticks;
        m.x = tuning.up();
        m.y = tuning.forward();
        m.z = tuning.lift();
        m.keep = tuning.keep();
        m.gap = tuning.gap();
        m.save = tuning.save();
        return m;
    }

    /**
     * GeppoLogic also sends this with jumps 0 and capped ticks to report the last jump.
     */
    public static GeppoMessage state(int jumps, int total, int ticksLeft) {
        GeppoMessage m = new GeppoMessage(STATE);
        m.first = jumps;
        m.second = total;
        m.third = ticksLeft;
        return m;
    }

    public static GeppoMessage end() {
        return new GeppoMessage(END);
    }

    /**
     * Rebuilds the tuning sent by start(): x, y and z go back to up, forward and lift, and gap is
     * rounded, so 4 becomes 4.0f on the wire and 4 again here.
     */
    public GeppoShape.Tuning tuning() {
        return new GeppoShape.Tuning(x, y, z, keep, Math.round(gap), save);
    }

    public void write(FriendlyByteBuf buf) {
        // Unused fields are still written, as zeros on a freshly built message, so every packet
        // has the one layout read() expects.
        buf.writeByte(type);
        buf.writeVarInt(first);
        buf.writeVarInt(second);
        buf.writeVarInt(third);
        buf.writeFloat(x);
        buf.writeFloat(y);
        buf.writeFloat(z);
        buf.writeFloat(keep);
        buf.writeFloat(gap);
        buf.writeFloat(save);
    }

    public static GeppoMessage read(FriendlyByteBuf buf) {
        // Fields must be read in exactly the order write() emits them, so a change to one side
        // must be mirrored in the other.
        GeppoMessage m = new GeppoMessage(buf.readByte());
        m.first = buf.readVarInt();
        m.second = buf.readVarInt();
        m.third = buf.readVarInt();
        m.x = buf.readFloat();
        m.y = buf.readFloat();
        m.z = buf.readFloat();
        m.keep = buf.readFloat();
        m.gap = buf.readFloat();
        m.save = buf.readFloat();
        return m;
    }
}
