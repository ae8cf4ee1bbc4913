/*
 * Lists the boss's techniques, each with the word used to build its translation keys and a bit for
 * the seen mask taken from its position.
 */
package com.oblelin.boss;

/**
 * The techniques the boss can use.
 *
 * <p>Each constant names translation keys for its title and its explanation
 * ({@code .about}).
 */
public enum Technique {
   BLADE("blade"),
   CLEAVE("cleave"),
   ARC("arc"),
   WHIRLWIND("whirlwind"),
   LUNGE("lunge"),
   FALLING_BLADE("falling_blade"),
   EARTHBREAKER("earthbreaker"),
   FLURRY("flurry"),
   FISTS("fists"),
   WAVE("wave"),
   CROSSED("crossed"),
   RUBBLE("rubble"),
   SEIZE("seize"),
   RUSH("rush"),
   RISING("rising"),
   WHEEL("wheel"),
   WHOLE("whole"),
   RAGE("rage"),
   LAST("last"),
   WORLD("world");

   /** The technique's word in translation keys. */
   public final String key;

   Technique(String key) {
      this.key = key;
   }

   /** Translation keys for the name and the one-paragraph explanation. */
   public String nameKey() {
      // WAVE gives boss.hyper_n_hieis_shenanigans.mahoraga.technique.wave.
      return "boss.hyper_n_hieis_shenanigans.mahoraga." + "technique." + this.key;
   }

   public String aboutKey() {
      return this.nameKey() + ".about";
   }

   /** Bit marking this technique in {@link SummonInfo#seen}. */
   public long bit() {
      // Bits follow declaration order, so reordering constants changes which stored bits mean
      // which technique; a long has room for 64.
      return 1L << this.ordinal();
   }
}
