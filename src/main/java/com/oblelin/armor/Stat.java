/*
 * Names the attributes that ArmorBridge.modify and clear act on.
 */
package com.oblelin.armor;

/**
 * The attributes the armor suite modifies.
 */
public enum Stat {
    ATTACK,
    ATTACK_SPEED,
    REACH,
    MANA,
    SPEED
}
