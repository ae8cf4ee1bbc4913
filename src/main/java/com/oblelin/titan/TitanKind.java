/*
 * Maps each titan kind to its registry name and to its tuning values. Each accessor switches on
 * the constant and reads the matching key from that kind's own config class, so callers ask one
 * enum while the three configs stay separate. Height is the one value that comes from shape
 * classes rather than config. The switches are exhaustive with no default, so a new constant fails
 * to compile until every accessor handles it.
 */
package com.oblelin.titan;

import com.oblelin.ArmoredTitanConfig;
import com.oblelin.AttackTitanConfig;
import com.oblelin.ColossalTitanConfig;

import java.util.List;

public enum TitanKind {
    ATTACK("attack_titan"),
    COLOSSAL("colossal_titan"),
    ARMORED("armored_titan");

    /**
     * Used both for lookup in byName and for building translation keys in TitanSerum, so changing
     * it changes both the accepted name and the keys.
     */
    public final String registryName;

    TitanKind(String registryName) {
        this.registryName = registryName;
    }

    /**
     * Scans every constant for an exact, case-sensitive match and returns null for an unknown or
     * null name, so callers must check. For example, "colossal_titan" gives COLOSSAL, while
     * "Colossal_Titan" gives null.
     */
    public static TitanKind byName(String name) {
        for (TitanKind kind : values()) {
            if (kind.registryName.equals(name)) {
                return kind;
            }
        }
        return null;
    }

    /**
     * The attack titan uses the fixed TitanShape.HEIGHT of 16 blocks. The other kinds ask their
     * own shape classes.
     */
    public double heightBlocks() {
        return switch (this) {
            case ATTACK -> TitanShape.HEIGHT;
            case COLOSSAL -> ColossalShape.heightBlocks();
            case ARMORED -> ArmoredShape.heightBlocks();
        };
    }

    /**
     * Pairs with drainEverySeconds as the amount and its interval. TitanSerum prints both values
     * in one tooltip line.
     */
    public double drainPercentOfMax() {
        return switch (this) {
            case ATTACK -> AttackTitanConfig.number(AttackTitanKey.MANA_DRAIN_PERCENT);
            case COLOSSAL -> ColossalTitanConfig.number(ColossalTitanKey.MANA_DRAIN_PERCENT);
            case ARMORED -> ArmoredTitanConfig.number(ArmoredTitanKey.MANA_DRAIN_PERCENT);
        };
    }

    public double drainEverySeconds() {
        return switch (this) {
            case ATTACK -> AttackTitanConfig.number(AttackTitanKey.MANA_DRAIN_EVERY);
            case COLOSSAL -> ColossalTitanConfig.number(ColossalTitanKey.MANA_DRAIN_EVERY);
            case ARMORED -> ArmoredTitanConfig.number(ArmoredTitanKey.MANA_DRAIN_EVERY);
        };
    }

    public double standSeconds() {
        return switch (this) {
            case ATTACK -> AttackTitanConfig.number(AttackTitanKey.STAND_SECONDS);
            case COLOSSAL -> ColossalTitanConfig.number(ColossalTitanKey.STAND_SECONDS);
            case ARMORED -> ArmoredTitanConfig.number(ArmoredTitanKey.STAND_SECONDS);
        };
    }

    public double castManaCost() {
        return switch (this) {
            case ATTACK -> AttackTitanConfig.number(AttackTitanKey.CAST_MANA_COST);
            case COLOSSAL -> ColossalTitanConfig.number(ColossalTitanKey.CAST_MANA_COST);
            case ARMORED -> ArmoredTitanConfig.number(ArmoredTitanKey.CAST_MANA_COST);
        };
    }

    public double castCooldownSeconds() {
        return switch (this) {
            case ATTACK -> AttackTitanConfig.number(AttackTitanKey.CAST_COOLDOWN);
            case COLOSSAL -> ColossalTitanConfig.number(ColossalTitanKey.CAST_COOLDOWN);
            case ARMORED -> ArmoredTitanConfig.number(ArmoredTitanKey.CAST_COOLDOWN);
        };
    }

    /**
     * The attack titan reads its punch damage key, while the other two kinds read a blow damage
     * key.
     */
    public double fullBlowDamage() {
        return switch (this) {
            case ATTACK -> AttackTitanConfig.number(AttackTitanKey.PUNCH_DAMAGE);
            case COLOSSAL -> ColossalTitanConfig.number(ColossalTitanKey.BLOW_DAMAGE);
            case ARMORED -> ArmoredTitanConfig.number(ArmoredTitanKey.BLOW_DAMAGE);
        };
    }

    /**
     * The config flag that turns the room requirement on or off. The width and height below come
     * from the same config.
     */
    public boolean needsRoom() {
        return switch (this) {
            case ATTACK -> AttackTitanConfig.flag(AttackTitanKey.NEEDS_ROOM);
            case COLOSSAL -> ColossalTitanConfig.flag(ColossalTitanKey.NEEDS_ROOM);
            case ARMORED -> ArmoredTitanConfig.flag(ArmoredTitanKey.NEEDS_ROOM);
        };
    }

    public double roomWidthBlocks() {
        return switch (this) {
            case ATTACK -> AttackTitanConfig.number(AttackTitanKey.ROOM_WIDTH);
            case COLOSSAL -> ColossalTitanConfig.number(ColossalTitanKey.ROOM_WIDTH);
            case ARMORED -> ArmoredTitanConfig.number(ArmoredTitanKey.ROOM_WIDTH);
        };
    }

    public double roomHeightBlocks() {
        return switch (this) {
            case ATTACK -> AttackTitanConfig.number(AttackTitanKey.ROOM_HEIGHT);
            case COLOSSAL -> ColossalTitanConfig.number(ColossalTitanKey.ROOM_HEIGHT);
            case ARMORED -> ArmoredTitanConfig.number(ArmoredTitanKey.ROOM_HEIGHT);
        };
    }

    /**
     * Delegates to TitanSkill.of. TitanSerum lists the result in the serum tooltip.
     */
    public List<TitanSkill> skills() {
        return TitanSkill.of(this);
    }
}
