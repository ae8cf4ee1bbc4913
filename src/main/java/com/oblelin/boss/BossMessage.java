/*
 * Carries every boss event to players in one packet shape. Static factories fill the shared fields
 * a, b, l, position, the two float triples and info according to the type byte, and the receiver
 * reads them back by that same type. write and read encode every field in one fixed order whatever
 * the type, so both sides must change together. Fields a type does not use still travel, holding
 * their defaults.
 */
package com.oblelin.boss;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/** One packet for every boss event sent to players; the type says which of the
 *  general-purpose fields carry what. */
public final class BossMessage
{
    /**
     * Type codes travel as a single byte in write, so each must stay unique and within byte range.
     */
    public static final byte OPEN = 0;
    public static final byte BEGIN = 1;
    public static final byte REFUSE = 2;
    public static final byte RITUAL = 3;
    public static final byte EFFECT = 4;
    public static final byte SEEN = 5;
    public static final byte OVER = 6;
    public static final byte LEAVING = 7;

    public final byte type;
    public int a;
    public int b;
    public long l;
    /**
     * Starts at BlockPos.ZERO so write has a position to encode even for types that set none.
     */
    public BlockPos position = BlockPos.ZERO;
    public float x, y, z;
    public float u, v, w;
    public SummonInfo info;

    public BossMessage(byte type) { this.type = type; }

    public static BossMessage open(BlockPos altar, SummonInfo info)
    {
        BossMessage m = new BossMessage(OPEN);
        m.position = altar;
        m.info = info;
        return m;
    }

    public static BossMessage begin(BlockPos altar, int seals)
    {
        BossMessage m = new BossMessage(BEGIN);
        m.position = altar;
        m.a = seals;
        return m;
    }

    public static BossMessage refuse(int why)
    {
        BossMessage m = new BossMessage(REFUSE);
        m.a = why;
        return m;
    }

    public static BossMessage ritual(BlockPos altar, Difficulty difficulty, long began)
    {
        BossMessage m = new BossMessage(RITUAL);
        m.position = altar;
        // Stored as the ordinal, so reordering Difficulty changes what the receiver decodes.
        m.a = difficulty.ordinal();
        m.l = began;
        return m;
    }

    public static BossMessage visuals(int what, int boss, Vec3 at, Vec3 way)
    {
        BossMessage m = new BossMessage(EFFECT);
        m.a = what;
        m.b = boss;
        // Coordinates narrow from double to float, which loses precision far from the origin.
        m.x = (float) at.x;
        m.y = (float) at.y;
        m.z = (float) at.z;
        m.u = (float) way.x;
        m.v = (float) way.y;
        m.w = (float) way.z;
        return m;
    }

    /** A ring effect: speed, reach and start travel in the direction vector, while
     *  middle and arc are packed in tenths into the two halves of the long. */
    public static BossMessage ring(int boss, Vec3 at, float from, float speed, float reach, float middle, float arc)
    {
        // The direction vector carries speed in u, reach in v and the start distance in w.
        BossMessage m = visuals(BossVisuals.RING, boss, at, new Vec3(speed, reach, from));
        // Example: middle 45.0 and arc -30.0 become 450 in the upper half and -300 in the lower.
        // The mask stops the negative arc from filling the upper half with ones, and arc()
        // recovers -30.0 by casting back to int. Anything finer than a tenth is rounded away.
        m.l = ((long) Math.round(middle * 10f) << 32) | (Math.round(arc * 10f) & 0xFFFFFFFFL);
        return m;
    }

    /** The ring's middle, unpacked from the upper half of the long. */
    public float middle() { return ((int) (l >> 32)) / 10f; }
    /** The ring's arc, unpacked from the lower half of the long. */
    public float arc() { return ((int) l) / 10f; }

    public static BossMessage leaving(int seconds)
    {
        BossMessage m = new BossMessage(LEAVING);
        m.a = seconds;
        return m;
    }

    public static BossMessage seen(long techniques)
    {
        BossMessage m = new BossMessage(SEEN);
        m.l = techniques;
        return m;
    }

    public static BossMessage over(BlockPos altar, boolean beaten, Difficulty difficulty)
    {
        BossMessage m = new BossMessage(OVER);
        m.position = altar;
        // beaten travels as 1 or 0 in a, and the difficulty ordinal in b.
        m.a = beaten ? 1 : 0;
        m.b = difficulty.ordinal();
        return m;
    }

    public Vec3 at() { return new Vec3(x, y, z); }
    public Vec3 way() { return new Vec3(u, v, w); }

    public void write(FriendlyByteBuf buffer)
    {
        buffer.writeByte(type);
        buffer.writeVarInt(a);
        buffer.writeVarInt(b);
        buffer.writeLong(l);
        buffer.writeLong(position.asLong());
        buffer.writeFloat(x);
        buffer.writeFloat(y);
        buffer.writeFloat(z);
        buffer.writeFloat(u);
        buffer.writeFloat(v);
        buffer.writeFloat(w);
        // A flag goes before info so read knows whether to expect it; when the flag is false, info
        // stays null on the receiving side.
        buffer.writeBoolean(info != null);
        if (info != null) info.write(buffer);
    }

    public static BossMessage read(FriendlyByteBuf buffer)
    {
        // These reads mirror write field for field; any change in order or width there must be
        // made here too.
        BossMessage m = new BossMessage(buffer.readByte());
        m.a = buffer.readVarInt();
        m.b = buffer.readVarInt();
        m.l = buffer.readLong();
        m.position = BlockPos.of(buffer.readLong());
        m.x = buffer.readFloat();
        m.y = buffer.readFloat();
        m.z = buffer.readFloat();
        m.u = buffer.readFloat();
        m.v = buffer.readFloat();
        m.w = buffer.readFloat();
        if (buffer.readBoolean()) m.info = SummonInfo.read(buffer);
        return m;
    }
}
