/*
 * Enumerates every titan skill as its owning titan, spell-name suffix and action, and derives from
 * each constant the spell name, damage, cooldown and reach that other code reads. Damage is a
 * per-skill percentage, taken from the move tables or from config, scaled by the owning titan's
 * full-blow damage. Cooldowns and radii come from each titan's own config, with zero for skills
 * that have none. The config is queried on every call rather than held in the enum, and of()
 * filters the constants per titan in declaration order.
 */
package com.oblelin.titan;

import com.oblelin.ArmoredTitanConfig;
import com.oblelin.AttackTitanConfig;
import com.oblelin.ColossalTitanConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Every titan skill, with the titan it belongs to and the action it plays.
 *
 * <p><b>Damage</b> is a percentage of each titan's full blow (see
 * {@link TitanKind#fullBlowDamage()}).</p>
 */
public enum TitanSkill {

    // Attack Titan
    ATTACK_COMBO(TitanKind.ATTACK, "punch_combo", TitanAction.COMBO),
    ATTACK_BARRAGE(TitanKind.ATTACK, "barrage", TitanAction.BARRAGE),
    ATTACK_STOMP(TitanKind.ATTACK, "stomp", TitanAction.STOMP),
    ATTACK_ROAR(TitanKind.ATTACK, "roar", TitanAction.ROAR),

    // Colossal
    COLOSSAL_KICK(TitanKind.COLOSSAL, "kick", TitanAction.HEAVY),
    /**
     * Suffixes such as "stomp" and "roar" repeat across titans; spell names stay distinct only
     * because spellName() prefixes the titan's registry name.
     */
    COLOSSAL_STOMP(TitanKind.COLOSSAL, "stomp", TitanAction.STOMP),
    COLOSSAL_STEAM_BURST(TitanKind.COLOSSAL, "steam_burst", TitanAction.STEAM_BURST),
    COLOSSAL_ROAR(TitanKind.COLOSSAL, "roar", TitanAction.ROAR),
    /**
     * Vanish has zero damage, a cooldown of 0.0 and no radius, so every derived value for it is
     * zero.
     */
    COLOSSAL_VANISH(TitanKind.COLOSSAL, "vanish", TitanAction.VANISH),

    // Armored Titan
    ARMORED_HEAVY_FIST(TitanKind.ARMORED, "heavy_fist", TitanAction.HEAVY),
    ARMORED_SHOULDER_CHARGE(TitanKind.ARMORED, "shoulder_charge", TitanAction.CHARGE),
    ARMORED_STOMP(TitanKind.ARMORED, "stomp", TitanAction.STOMP),
    ARMORED_WALL_BREAK(TitanKind.ARMORED, "wall_break", TitanAction.WALL_BREAK),
    ARMORED_HARDEN(TitanKind.ARMORED, "harden", TitanAction.HARDEN),
    ARMORED_ROAR(TitanKind.ARMORED, "roar", TitanAction.ROAR);

    /**
     * Decides which titan's list of() puts the skill in, and whose fullBlowDamage() scales its
     * damage.
     */
    public final TitanKind titan;
    /** The skill half of the spell name - {@code <registryName>_<this>}. */
    public final String skillName;
    /**
     * Actions are shared between titans, e.g. HEAVY for both COLOSSAL_KICK and ARMORED_HEAVY_FIST.
     */
    public final TitanAction action;

    TitanSkill(TitanKind titan, String skillName, TitanAction action) {
        this.titan = titan;
        this.skillName = skillName;
        this.action = action;
    }

    /** The registered spell name of this skill. */
    public String spellName() {
        // A titan whose registryName is x with suffix "stomp" gives "x_stomp", the name
        // TitanSpellBar looks up in the spell registry.
        return titan.registryName + "_" + skillName;
    }

    /**
     * Builds a new list each call, in declaration order; a titan with no matching constants gives
     * an empty list.
     */
    public static List<TitanSkill> of(TitanKind titan) {
        List<TitanSkill> out = new ArrayList<>();
        for (TitanSkill skill : values()) {
            if (skill.titan == titan) {
                out.add(skill);
            }
        }
        return out;
    }

    /**
     * The damage this skill lands: a percentage of {@link TitanKind#fullBlowDamage()}.
     */
    public double damage() {
        // Example: a full blow of 20 and a percentage of 40 give 20 * 40 / 100.0 = 8.0;
        // zero-percent skills always land 0.0.
        return titan.fullBlowDamage() * damagePercent() / 100.0;
    }

    private int damagePercent() {
        // No default branch, so adding a constant without a case here fails to compile.
        return switch (this) {
            case ATTACK_ROAR, COLOSSAL_ROAR, COLOSSAL_STEAM_BURST,
                 COLOSSAL_VANISH, ARMORED_ROAR, ARMORED_HARDEN -> 0;
            // Multi-hit moves sum their impacts: a per-impact 15 percent over 3 impacts counts as
            // 45.
            case ATTACK_COMBO -> TitanMove.COMBO.damagePercent * TitanMove.COMBO.impacts.length;
            case ATTACK_BARRAGE -> TitanMove.BARRAGE.damagePercent * TitanMove.BARRAGE.impacts.length;
            case ATTACK_STOMP -> TitanMove.STOMP.damagePercent;
            // The kick's damage uses only the KICK_RIGHT entry.
            case COLOSSAL_KICK -> ColossalMove.KICK_RIGHT.damagePercent;
            case COLOSSAL_STOMP -> ColossalMove.STOMP.damagePercent;
            case ARMORED_HEAVY_FIST -> ArmoredMove.HEAVY_FIST.damagePercent;
            // The config value is a double and is rounded to the nearest whole percent, e.g. 37.5
            // becomes 38.
            case ARMORED_SHOULDER_CHARGE -> (int) Math.round(
                    ArmoredTitanConfig.number(ArmoredTitanKey.CHARGE_PERCENT));
            case ARMORED_STOMP -> ArmoredMove.STOMP.damagePercent;
            case ARMORED_WALL_BREAK -> ArmoredMove.WALL_BREAK.damagePercent;
        };
    }

    /**
     * How long after use the skill becomes usable again (mod config), or {@code 0}.
     */
    public double cooldownSeconds() {
        // Exhaustive like damagePercent(), so every new constant needs a cooldown case.
        return switch (this) {
            case ATTACK_COMBO -> AttackTitanConfig.number(AttackTitanKey.COMBO_COOLDOWN);
            case ATTACK_BARRAGE -> AttackTitanConfig.number(AttackTitanKey.BARRAGE_COOLDOWN);
            case ATTACK_STOMP -> AttackTitanConfig.number(AttackTitanKey.STOMP_COOLDOWN);
            case ATTACK_ROAR -> AttackTitanConfig.number(AttackTitanKey.ROAR_COOLDOWN);
            case COLOSSAL_KICK -> ColossalTitanConfig.number(ColossalTitanKey.KICK_COOLDOWN);
            case COLOSSAL_STOMP -> ColossalTitanConfig.number(ColossalTitanKey.STOMP_COOLDOWN);
            case COLOSSAL_STEAM_BURST -> ColossalTitanConfig.number(ColossalTitanKey.STEAM_COOLDOWN);
            case COLOSSAL_ROAR -> ColossalTitanConfig.number(ColossalTitanKey.ROAR_COOLDOWN);
            case COLOSSAL_VANISH -> 0.0;
            case ARMORED_HEAVY_FIST -> ArmoredTitanConfig.number(ArmoredTitanKey.HEAVY_FIST_COOLDOWN);
            case ARMORED_SHOULDER_CHARGE -> ArmoredTitanConfig.number(ArmoredTitanKey.CHARGE_COOLDOWN);
            case ARMORED_STOMP -> ArmoredTitanConfig.number(ArmoredTitanKey.STOMP_COOLDOWN);
            case ARMORED_WALL_BREAK -> ArmoredTitanConfig.number(ArmoredTitanKey.WALL_BREAK_COOLDOWN);
            // Harden's value adds its duration to its cooldown, e.g. 8 seconds hardened plus a 20
            // second cooldown gives 28.
            case ARMORED_HARDEN -> ArmoredTitanConfig.number(ArmoredTitanKey.HARDEN_SECONDS)
                    + ArmoredTitanConfig.number(ArmoredTitanKey.HARDEN_COOLDOWN);
            case ARMORED_ROAR -> ArmoredTitanConfig.number(ArmoredTitanKey.ROAR_COOLDOWN);
        };
    }

    /** The spatial skills: how far out they reach. 0 = not spatial. */
    public double radiusBlocks() {
        // Unlike the other switches this one has a default, so a new constant silently gets radius
        // 0.0 unless it is listed.
        return switch (this) {
            case ATTACK_STOMP -> AttackTitanConfig.number(AttackTitanKey.STOMP_RADIUS);
            case ATTACK_ROAR -> AttackTitanConfig.number(AttackTitanKey.ROAR_RADIUS);
            case COLOSSAL_STOMP -> ColossalTitanConfig.number(ColossalTitanKey.STOMP_RADIUS);
            case COLOSSAL_STEAM_BURST -> ColossalTitanConfig.number(ColossalTitanKey.STEAM_RADIUS);
            case COLOSSAL_ROAR -> ColossalTitanConfig.number(ColossalTitanKey.ROAR_RADIUS);
            case ARMORED_STOMP -> ArmoredTitanConfig.number(ArmoredTitanKey.STOMP_RADIUS);
            case ARMORED_WALL_BREAK -> ArmoredTitanConfig.number(ArmoredTitanKey.WALL_BREAK_RADIUS);
            case ARMORED_ROAR -> ArmoredTitanConfig.number(ArmoredTitanKey.ROAR_RADIUS);
            default -> 0.0;
        };
    }
}
