/*
 * Titan lifecycle stages. byId wraps out-of-range ids, so -1 gives CORPSE.
 */
package com.oblelin.titan;

public enum TitanPhase {
    BITING, FORMING, ALIVE, DYING, CORPSE;

    public static TitanPhase byId(int id) {
        TitanPhase[] all = values();
        return all[Math.floorMod(id, all.length)];
    }
}
