/*
 * A network packet carrying one TitanAction as its ordinal, written and read as a VarInt. read
 * does not check the range; converting the number back to an action is left to TitanAction.byId.
 */
package com.oblelin.titan;

import net.minecraft.network.FriendlyByteBuf;

public final class TitanMessage {
    public final int action;

    public TitanMessage(int action) {
        this.action = action;
    }

    public static TitanMessage of(TitanAction action) {
        return new TitanMessage(action.ordinal());
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.writeVarInt(action);
    }

    public static TitanMessage read(FriendlyByteBuf buffer) {
        return new TitanMessage(buffer.readVarInt());
    }
}
