/*
 * Finds push strengths for throws by simulating a launched body tick by tick and bisecting on how
 * far it slides before stopping. RasenganLogic applies these strengths along a horizontal
 * direction with LAUNCH_LIFT added, the same direction the simulation splits.
 */
package com.oblelin.entity;

public final class RasenganThrow {
    /** Скорость, с которой шар тащит цель во время перемалывания, в блоках за тик. */
    public static final double GRIND_PUSH_BLOCKS_PER_TICK = 0.2D;

    /** Подъем, добавляемый к горизонтальному направлению броска. */
    public static final double LAUNCH_LIFT = 0.45D;

    private static final double AIR_DRAG = 0.91D;
    private static final double GROUND_DRAG = 0.546D;
    private static final double VERTICAL_DRAG = 0.98D;
    private static final double GRAVITY = 0.08D;
    private static final double STOPPED_SPEED = 0.003D;
    private static final int LONGEST_FLIGHT_TICKS = 400;

    /** Верхняя граница бинарного поиска. */
    private static final double STRONGEST_PUSH = 8.0D;
    private static final int SEARCH_STEP_COUNT = 40;

    private RasenganThrow() {
    }

    /**
     * Вычитает путь, пройденный целью во время перемалывания, из полной дальности броска.
     */
    public static float calculateLaunchStrength(double throwBlocks, int grindTicks) {
        // Example: 9 grind ticks slide 0.2 × 10 = 2 blocks, so a 5-block throw asks for a push
        // covering the remaining 3.
        double grindSlideBlocks = GRIND_PUSH_BLOCKS_PER_TICK * (grindTicks + 1);
        return calculatePushForDistance(throwBlocks - grindSlideBlocks);
    }

    /**
     * Возвращает силу толчка, при которой симулированная цель останавливается
     * за целевым числом блоков от точки запуска.
     */
    public static float calculatePushForDistance(double distanceBlocks) {
        // Zero or less means no launch, and RasenganLogic's push ignores a strength of 0.
        if (distanceBlocks <= 0.0D) {
            return 0.0F;
        }

        double weakest = 0.0D;
        double strongest = STRONGEST_PUSH;
        // Forty halvings of the range 0 to 8 leave a negligible gap. The search assumes distance
        // grows with push, and targets beyond what 8 reaches settle at 8.
        for (int stepIndex = 0; stepIndex < SEARCH_STEP_COUNT; stepIndex++) {
            double middle = (weakest + strongest) / 2.0D;
            if (simulateDistance(middle) < distanceBlocks) {
                weakest = middle;
            } else {
                strongest = middle;
            }
        }

        return (float) ((weakest + strongest) / 2.0D);
    }

    /** Порядок шага: движение, гравитация, сопротивление. */
    private static double simulateDistance(double push) {
        // Splits the push along (1, LAUNCH_LIFT) normalized: a push of 1 gives about 0.91 forward
        // and 0.41 up.
        double directionLength = Math.sqrt(1.0D + LAUNCH_LIFT * LAUNCH_LIFT);
        double horizontalSpeed = push / directionLength;
        double verticalSpeed = push * LAUNCH_LIFT / directionLength;
        double travelled = 0.0D;
        double height = 0.0D;
        boolean onGround = false;

        for (int tickIndex = 0; tickIndex < LONGEST_FLIGHT_TICKS; tickIndex++) {
            boolean onGroundBeforeMove = onGround;
            travelled += horizontalSpeed;
            height += verticalSpeed;
            onGround = height <= 0.0D;

            if (onGround) {
                height = 0.0D;
                verticalSpeed = 0.0D;
            } else {
                verticalSpeed = (verticalSpeed - GRAVITY) * VERTICAL_DRAG;
            }

            // Ground drag applies only if the body was already grounded before this move, so the
            // landing tick still uses air drag.
            horizontalSpeed *= onGroundBeforeMove ? GROUND_DRAG : AIR_DRAG;
            // The simulation stops once the body is grounded and nearly still, or after
            // LONGEST_FLIGHT_TICKS.
            if (onGround && horizontalSpeed < STOPPED_SPEED) {
                break;
            }
        }

        return travelled;
    }
}
