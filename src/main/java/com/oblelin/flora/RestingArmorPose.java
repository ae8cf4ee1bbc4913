/*
 * A fixed seated pose for the armor set, given as a list of bone names with x, y and z turns. The
 * turns are converted once from degrees to radians when the class loads, and the list itself
 * cannot be modified.
 */
package com.oblelin.flora;

import java.util.List;

/** The armor set's resting pose: sitting with the arms forward and the head bowed. */
public final class RestingArmorPose {
  private RestingArmorPose() {}

  /** One bone turned by fixed angles, stored in radians. */
  public record BoneTurn(String bone, float xRadians, float yRadians, float zRadians) {}

  /**
   * Factor from degrees to radians; for example, 48 degrees becomes about 0.838 radians.
   */
  private static final float DEG = (float) (Math.PI / 180.0);
  /** Legs turned forward. */
  private static final float LEG_FORWARD_DEGREES = 48.0f;
  /** Legs held a touch apart. */
  private static final float LEG_SPREAD_DEGREES = 8.0f;
  /** Arms turned forward. */
  private static final float ARM_FORWARD_DEGREES = 24.0f;
  /** Arms held a touch in. */
  private static final float ARM_IN_DEGREES = 6.0f;
  /** Body leaning forward. */
  private static final float BODY_LEAN_DEGREES = 10.0f;
  /** Head bowed. */
  private static final float HEAD_BOW_DEGREES = 28.0f;

  /** The turn of each posed bone. */
  public static final List<BoneTurn> TURNS = List.of(
      turn("bipedRightLeg", LEG_FORWARD_DEGREES, 0.0f, LEG_SPREAD_DEGREES),
      turn("bipedLeftLeg", LEG_FORWARD_DEGREES, 0.0f, -LEG_SPREAD_DEGREES),
      turn("bipedRightArm", ARM_FORWARD_DEGREES, 0.0f, -ARM_IN_DEGREES),
      turn("bipedLeftArm", ARM_FORWARD_DEGREES, 0.0f, ARM_IN_DEGREES),
      turn("bipedBody", BODY_LEAN_DEGREES, 0.0f, 0.0f),
      turn("bipedHead", HEAD_BOW_DEGREES, 0.0f, 0.0f));

  private static BoneTurn turn(String bone, float xDegrees, float yDegrees, float zDegrees) {
    return new BoneTurn(bone, xDegrees * DEG, yDegrees * DEG, zDegrees * DEG);
  }
}
