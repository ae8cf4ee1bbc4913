/*
 * Per-cast settings that RasenganLogic reads: phase lengths in ticks, hit and blast sizes in
 * blocks, throw strengths, damage and speed shares, and whether players can be hit. DEFAULT turns
 * its throw distances into strengths through RasenganThrow when the class loads.
 */
package com.oblelin.entity;

/**
 * Геометрия, скорость и силы Расенгана.
 */
public record RasenganShape(
        int chargeTicks,
        int holdTicks,
        int grindTicks,
        float blastRadius,
        float hitReach,
        float throwStrength,
        float bystanderThrowStrength,
        float blastDamageShare,
        float runSpeedShare,
        boolean affectPlayers
) {
    /**
     * These are shared by every shape: the server discards the entity once a burst or fade phase
     * is this old.
     */
    public static final int BURST_TICKS = 8;
    public static final int FADE_TICKS = 12;

    /** Радиус сферы в блоках. */
    public static final float SPHERE_RADIUS = 0.34F;

    /**
     * Цель отлетает на 5 блоков с учетом пути, пройденного во время перемалывания,
     * а задетых взрывом отбрасывает на 2.5 блока.
     */
    public static final RasenganShape DEFAULT = new RasenganShape(
            30,
            80,
            9,
            2.0F,
            0.5F,
            RasenganThrow.calculateLaunchStrength(5.0D, 9),
            RasenganThrow.calculatePushForDistance(2.5D),
            0.5F,
            0.7F,
            true
    );
}
