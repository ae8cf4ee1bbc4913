/*
 * Lists what a rider can make a titan do; byId maps integer ids to these by declaration order.
 */
package com.oblelin.titan;

/** What a rider can make a titan do. */
public enum TitanAction {
    ATTACK,
    HEAVY,
    STOMP,
    ROAR,
    COMBO,
    BARRAGE,
    STEAM_BURST,
    VANISH,
    CHARGE,
    WALL_BREAK,
    HARDEN,
    LEAVE_HELD,
    LEAVE_LET_GO;

    /** The action of an integer id; ids out of range wrap round. */
    public static TitanAction byId(int id) {
        TitanAction[] all = values();
        // floorMod keeps the index within the array even for negative ids: with 13 actions, 13
        // gives ATTACK and -1 gives LEAVE_LET_GO.
        return all[Math.floorMod(id, all.length)];
    }
}
