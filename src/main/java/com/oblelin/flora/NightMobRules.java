/*
 * Combat reach and timing values for the night mobs, read fresh from the config on every call.
 * isWithinReach tests the edge-to-edge horizontal gap together with a height overlap. reachSquared
 * gives the matching middle-to-middle threshold for callers that compare squared distances. The
 * fiend methods are these same tests using the fiend's configured reach, and spiritScreamWaitTicks
 * converts a setting in seconds to ticks.
 */
package com.oblelin.flora;

import com.oblelin.BerserkerConfig;
import com.oblelin.armor.BerserkerKey;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Reach and timing numbers for the night mobs, read from the config. */
public final class NightMobRules {
  private static final int TICKS_PER_SECOND = 20;

  private NightMobRules() {}

  // -- Fiend --

  /** Horizontal reach of the fiend's melee attack, in blocks, read from the config. */
  public static double fiendReachBlocks() {
    return BerserkerConfig.number(BerserkerKey.FIEND_REACH);
  }

  /** True when the target stands within the fiend's reach. */
  public static boolean isWithinFiendReach(Mob fiend, LivingEntity target) {
    return isWithinReach(fiend, target, fiendReachBlocks());
  }

  // -- Apostle --

  /** Horizontal reach of the flora apostle's melee attack, in blocks, read from the
      config. */
  public static double apostleReachBlocks() {
    return BerserkerConfig.number(BerserkerKey.APOSTLE_REACH);
  }

  /** True when the two bodies overlap in height and the horizontal gap between
      their edges is at most the given reach. */
  public static boolean isWithinReach(Mob attacker, LivingEntity target, double reachBlocks) {
    double offsetX = target.getX() - attacker.getX();
    double offsetZ = target.getZ() - attacker.getZ();
    // Only x and z count here; height is handled separately by the overlap test below.
    double middleDistance = Math.sqrt(offsetX * offsetX + offsetZ * offsetZ);
    // Reach is measured from the edge of each body facing the other, so the bodies'
    // widths do not change how far apart they count as standing.
    double bodyGap = middleDistance - attacker.getBbWidth() / 2.0 - target.getBbWidth() / 2.0;
    // The comparisons are strict, so bodies that only touch, with one's feet level with the
    // other's head, do not overlap.
    boolean heightsOverlap = target.getY() < attacker.getY() + attacker.getBbHeight()
        && target.getY() + target.getBbHeight() > attacker.getY();
    // For example, two bodies 0.6 wide with middles 3.0 apart have a gap of 3.0 − 0.3 − 0.3 = 2.4,
    // which is within a reach of 2.5.
    return heightsOverlap && bodyGap <= reachBlocks;
  }

  /** The fiend's reach written as a squared distance between the two bodies'
      middles. */
  public static double fiendReachSquared(Mob fiend, LivingEntity target) {
    return reachSquared(fiend, target, fiendReachBlocks());
  }

  /** Squared distance between the two bodies' middles at which the edges sit exactly
      the given gap apart — see {@link #fiendReachSquared}, which this generalizes
      over each caller's own reach. */
  public static double reachSquared(Mob attacker, LivingEntity target, double reachBlocks) {
    // This is the same edge-to-edge reach as isWithinReach, moved back to the middles. Widths 0.6
    // and 1.0 with a reach of 2.0 give 0.3 + 0.5 + 2.0 = 2.8, squared 7.84. There is no height
    // test here.
    double middleReach = attacker.getBbWidth() / 2.0 + target.getBbWidth() / 2.0 + reachBlocks;
    return middleReach * middleReach;
  }

  // -- Spirit scream --

  /** The wait before the spirit scream, read from the config in seconds and rounded
      to whole ticks. */
  public static int spiritScreamWaitTicks() {
    // For example, 2.5 seconds gives 50 ticks, 0.03 seconds rounds up to 1 tick, and 0.02 seconds
    // rounds down to 0.
    return (int) Math.round(BerserkerConfig.number(BerserkerKey.SPIRIT_SCREAM_SECONDS) * TICKS_PER_SECOND);
  }
}
