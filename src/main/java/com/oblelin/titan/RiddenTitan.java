/*
 * Exposes which titan a player rides, how it stands, its health and hearts, and takes the actions
 * a rider sends it through perform.
 */
package com.oblelin.titan;

/**
 * A titan that a player rides: which one it is, how it stands, and what it can be told to do.
 */
public interface RiddenTitan {

    TitanKind kind();

    TitanPhase phase();

    long phaseAt();

    float titanHealth();

    float titanMaxHealth();

    int heartCount();

    float riderClimb();

    /** Make the titan do something. */
    void perform(TitanAction action);
}
