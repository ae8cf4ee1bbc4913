/*
 * Scales and counts Excalibur's combo hits on the server, and keeps each wielder's Mana Burst
 * charges, in one static map of Combo records keyed by player id. While a hit's damage is being
 * worked out, strike fixes the step, the charges and the single target of that tick's swing. Once
 * the hit has dealt damage, landed advances the combo, may add a charge and queues a Hit. tick
 * runs once per server tick: it sends the queued hits to watchers, sweeps bystanders and follows
 * each hit with Holy damage through smite, moves the combo on for swings that hit nothing, and
 * drops charges, extra reach and idle records. Charges decay lazily: every read goes through
 * charges(Combo, long), which zeroes them once they have expired.
 */
package com.oblelin.item;

import com.oblelin.ExcaliburConfig;
import com.oblelin.ExcaliburNet;
import com.oblelin.FormLock;
import com.oblelin.ObleLinCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;

/**
 * Server side of Excalibur's combo: counts and scales its hits, keeps the charges of Mana Burst,
 * sweeps and adds the Holy damage of every counted hit.
 */
public final class ExcaliburLogic {
  /**
   * Only static members; the private constructor stops instances from being made.
   */
  private ExcaliburLogic() {
  }

  /** The damage type of Excalibur's Holy damage. */
  public static final ResourceKey<DamageType> HOLY = ResourceKey.create(Registries.DAMAGE_TYPE,
      ObleLinCommon.id("excalibur_holy"));

  /** How many hits make one combo. */
  public static final int HITS_IN_COMBO = 3;
  /** Ticks after the last counted swing before a swing into the air moves the combo on. */
  private static final int AIR_GAP = 8;

  /** Everybody who is carrying the combo on, mapped from player id to where they are in it. */
  private static final Map<UUID, Combo> COMBOS = new HashMap<>();

  /** The swings that counted, to be sent, swept and followed by their Holy damage in {@link #tick}. */
  private static final List<Hit> HITS = new ArrayList<>();

  /** The Holy damage of {@link #smite} is being dealt, see {@link #quiet}. */
  private static boolean landing;

  /** One player's place in their combo. */
  private static final class Combo {
    /** Which swing follows the last one. */
    int step;
    /** The tick of the last swing that counted, far enough back to never be within the timeout. */
    long last = Long.MIN_VALUE / 2;
    /** The tick and the shape of the swing being struck with, see {@link #strike}. */
    long swingAt = -1;
    /**
     * Set at the first hit of a swing. It stays the step that swing strikes as, even if more hits
     * arrive in the same tick.
     */
    int swingStep;
    /**
     * Charges this swing spends. Only a step 2 swing takes any, and they are read when the swing
     * starts.
     */
    int swingCharges;
    /** The entity the swing was first struck at, so sweeping the sword around cannot hit others
     * with shares of the combo. */
    int target;
    /** Whether the swing of this tick has been counted already. */
    boolean counted;
    /** How many charges of Mana Burst are held, and the tick of the last one got, for the decay. */
    int charges;
    /**
     * Server tick of the last gained charge. Spending charges does not reset it.
     */
    long chargedAt;
    /** Whether the reach of {@link ExcaliburKey#THIRD_REACH} was last given, so only the change needs saying. */
    boolean reach;
    /** The last animation we have seen of them, so a swing starting gets noticed. */
    boolean swinging;
    /**
     * The wielder's swingTime as seen last tick. A drop in it while swinging shows that a new
     * swing began.
     */
    int swingTime;
  }

  /** A counted swing, handled in {@link #tick}. */
  private record Hit(ServerPlayer wielder, LivingEntity victim, int step, int spent, boolean untold, boolean sweeps) {
  }

  /** The wielder, if this is a player's direct attack with Excalibur in the main hand on somebody
   * else. */
  private static ServerPlayer swinger(LivingEntity victim, DamageSource source) {
    // All of these must hold: the player attack damage type, a ServerPlayer as both cause and
    // direct entity, a victim other than the wielder, Excalibur in the main hand, and no FormLock
    // on the wielder.
    return source.is(DamageTypes.PLAYER_ATTACK)
        && source.getEntity() instanceof ServerPlayer wielder
        && source.getDirectEntity() == wielder && victim != wielder
        && wielder.getMainHandItem().getItem() instanceof ExcaliburItem
        && !FormLock.locked(wielder) ? wielder : null;
  }

  /** Their share of a swing, by where in the combo it is. */
  private static double share(int step) {
    // The percent becomes a factor: 110 gives 1.1. Any step other than 0 or 1 takes THIRD.
    return ExcaliburConfig.number(step == 0 ? ExcaliburKey.FIRST
        : step == 1 ? ExcaliburKey.SECOND : ExcaliburKey.THIRD) / 100.0;
  }

  /** The longest gap between two swings that still carries the combo on. */
  private static long timeout() {
    // The cast drops any fraction, so 40.9 counts as 40 ticks.
    return (long) ExcaliburConfig.number(ExcaliburKey.TIMEOUT);
  }

  /**
   * Scales this hit by the share of its place in the combo and by the charges of Mana Burst behind
   * it. A hit weaker than {@link ExcaliburKey#FULL_SWING} is no hit in the combo.
   */
  public static float strike(LivingEntity victim, DamageSource source, float amount) {
    ServerPlayer wielder = swinger(victim, source);
    // A missing wielder or a weak hit returns unchanged, and neither creates a Combo nor touches
    // one.
    if (wielder == null
        || amount < wielder.getAttributeValue(Attributes.ATTACK_DAMAGE)
            * ExcaliburConfig.number(ExcaliburKey.FULL_SWING) / 100.0)
      return amount;
    Combo combo = COMBOS.computeIfAbsent(wielder.getUUID(), u -> new Combo());
    long now = wielder.server.getTickCount();
    if (combo.swingAt != now) {
      // The first hit of the swing: given its shape now, and the only entity the rest of the
      // combo may take (sweeping the sword around otherwise hits others with shares of it).
      if (now - combo.last > timeout())
        combo.step = 0;
      combo.swingAt = now;
      combo.swingStep = combo.step;
      // charges(combo, now) drops expired charges before this swing takes them.
      combo.swingCharges = combo.step == 2 ? charges(combo, now) : 0;
      combo.target = victim.getId();
      combo.counted = false;
    }
    // Any other entity struck in the same tick keeps its plain damage.
    if (combo.target != victim.getId())
      return amount;
    // Every charge held for Promised Victory adds its share of damage.
    return (float) (amount * share(combo.swingStep)
        * (1 + combo.swingCharges * ExcaliburConfig.number(ExcaliburKey.BURST_DAMAGE) / 100.0));
  }

  /**
   * Counts a landed swing for the combo, may give a charge of Mana Burst, and queues the hit for
   * {@link #tick}. A hit at zero did not land.
   */
  public static void landed(LivingEntity victim, DamageSource source, float amount) {
    // Zero or negative damage skips even the swinger check.
    ServerPlayer wielder = amount > 0 ? swinger(victim, source) : null;
    Combo combo = wielder == null ? null : COMBOS.get(wielder.getUUID());
    // Only the first landed hit on the swing's own target, in the same tick that strike set up,
    // counts. A hit that strike never scaled finds swingAt from another tick.
    if (combo == null || combo.counted || combo.swingAt != wielder.server.getTickCount()
        || combo.target != victim.getId())
      return;
    combo.counted = true;
    combo.last = combo.swingAt;
    // Advances from the swing's own step, so step 2 wraps back to 0.
    combo.step = (combo.swingStep + 1) % HITS_IN_COMBO;
    // Charges the swing spent are gone; unless a new charge is announced, a message of its own says so.
    int spent = combo.swingCharges;
    // When charges were spent, untold makes tick announce zero charges. A newly gained charge clears
    // untold, because that message already carries the new count.
    boolean untold = spent > 0;
    if (spent > 0)
      combo.charges = 0;
    // swingAt equals the current tick here. The random draw runs only below the cap: at 25, a draw
    // of 0.2 gives 20, which is under 25, so a charge is gained.
    if (charges(combo, combo.swingAt) < (int) ExcaliburConfig.number(ExcaliburKey.BURST_MOST)
        && wielder.getRandom().nextDouble() * 100 < ExcaliburConfig.number(ExcaliburKey.BURST_CHANCE)) {
      combo.charges++;
      combo.chargedAt = combo.swingAt;
      ExcaliburNet.toWatchers(wielder, ExcaliburMessage.of(ExcaliburMessage.CHARGES, wielder.getId(),
          combo.charges, 1));
      untold = false;
    }
    // Decided now, while the wielder's state matches the swing, because tick handles the hit
    // later. The conditions are on the ground, not sprinting and not falling.
    boolean sweeps = wielder.onGround() && !wielder.isSprinting() && wielder.fallDistance <= 0;
    HITS.add(new Hit(wielder, victim, combo.swingStep, spent, untold, sweeps));
  }

  /** Sweeps the bystanders near the struck entity, as a sword's sweep does. */
  private static void sweep(ServerPlayer wielder, LivingEntity struck) {
    // With a sweep ratio of 0.5 and 12 attack damage, each bystander takes 1 + 6 = 7.
    float damage = 1 + ExcaliburItem.sweepRatio(wielder)
        * (float) wielder.getAttributeValue(Attributes.ATTACK_DAMAGE);
    // Converts degrees to radians for sin and cos.
    float yaw = wielder.getYRot() * Mth.DEG_TO_RAD;
    for (LivingEntity other : wielder.level().getEntitiesOfClass(LivingEntity.class,
        struck.getBoundingBox().inflate(1, 0.25, 1))) {
      // The box is the struck entity's grown by 1 sideways and 0.25 up and down. The wielder, the
      // struck entity, allies, marker armor stands, and anything 3 or more blocks from the wielder
      // are skipped.
      if (other == wielder || other == struck || wielder.isAlliedTo(other)
          || other instanceof ArmorStand stand && stand.isMarker()
          || wielder.distanceToSqr(other) >= 9)
        continue;
      other.knockback(0.4, Math.sin(yaw), -Math.cos(yaw));
      other.hurt(wielder.damageSources().playerAttack(wielder), damage);
    }
  }

  /**
   * Takes every charge of Mana Burst the player holds.
   * @return how many were spent
   */
  public static int spend(ServerPlayer player) {
    Combo combo = COMBOS.get(player.getUUID());
    if (combo == null)
      return 0;
    // Reading through charges() drops expired charges first, so decayed ones are reported as 0
    // spent.
    int had = charges(combo, player.server.getTickCount());
    if (had > 0) {
      combo.charges = 0;
      ExcaliburNet.toWatchers(player, ExcaliburMessage.of(ExcaliburMessage.CHARGES, player.getId(), 0, 0));
    }
    return had;
  }

  /** Runs every server tick: handles the counted hits, swings into the air, the decay of the
   * charges and the reach of Promised Victory. */
  public static void tick(MinecraftServer server) {
    if (!HITS.isEmpty()) {
      // Copied and cleared first, so hits queued while these are handled wait for the next tick
      // instead of changing the list being walked.
      List<Hit> hits = new ArrayList<>(HITS);
      HITS.clear();
      for (Hit hit : hits) {
        // Only the wielder's removal is checked here. The victim is checked by isAlive before any
        // Holy damage.
        if (hit.wielder.isRemoved())
          continue;

        ExcaliburMessage sent = ExcaliburMessage.of(ExcaliburMessage.COMBO, hit.wielder.getId(),
            hit.step, hit.victim.getId());
        // The timeout and the spent charges travel in waits and notice, next to the step and the victim id.
        sent.waits = (int) timeout();
        sent.notice = hit.spent;
        ExcaliburNet.toWatchers(hit.wielder, sent);
        if (hit.untold)
          ExcaliburNet.toWatchers(hit.wielder, ExcaliburMessage.of(ExcaliburMessage.CHARGES, hit.wielder.getId(), 0, 0));
        if (hit.sweeps)
          sweep(hit.wielder, hit.victim);

        // Then its own magic, scaled by the wielder's Holy spell power.
        if (hit.victim.isAlive()) {
          // For a first hit at HOLY 5 and a share of 100 with no charges, the base is 5 before
          // spell power and resistance.
          smite(hit.wielder, hit.victim, holy(hit.wielder,
              ExcaliburConfig.number(ExcaliburKey.HOLY) * share(hit.step)
                  + ExcaliburConfig.number(ExcaliburKey.BURST_HOLY) * hit.spent));
        }
      }
    }
    // Swings that hit nothing move the combo on too.
    for (ServerPlayer player : server.getPlayerList().getPlayers())
      if (player.getMainHandItem().getItem() instanceof ExcaliburItem
          && !player.isSpectator() && !FormLock.locked(player))
        air(player, COMBOS.computeIfAbsent(player.getUUID(), u -> new Combo()), server.getTickCount());
    if (COMBOS.isEmpty())
      return;
    long now = server.getTickCount();
    Iterator<Map.Entry<UUID, Combo>> it = COMBOS.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<UUID, Combo> entry = it.next();
      Combo combo = entry.getValue();
      ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
      if (player == null) {
        it.remove(); // logged out
        continue;
      }
      // With a timeout of 40 and the last counted swing at tick 100, the combo carries through
      // tick 140.
      boolean carries = now - combo.last <= timeout();
      // Expired charges are announced once. charges() zeroes them, so the next tick sees 0 and
      // sends nothing.
      if (combo.charges > 0 && charges(combo, now) == 0)
        ExcaliburNet.toWatchers(player, ExcaliburMessage.of(ExcaliburMessage.CHARGES, player.getId(), 0, 0));

      // Promised Victory reaches further while it is the next hit and the sword is held.
      boolean reach = carries && combo.step == 2 && player.getMainHandItem().getItem() instanceof ExcaliburItem;
      // Only a change calls ExcaliburItem.reach, so an unchanged state sends nothing.
      if (reach != combo.reach) {
        combo.reach = reach;
        ExcaliburItem.reach(player, reach ? ExcaliburConfig.number(ExcaliburKey.THIRD_REACH) : 0);
      }

      // A record is dropped only when it has nothing left to track. The holder loop above makes it
      // again on the next tick.
      if (!carries && combo.charges == 0 && !combo.reach && !combo.swinging
          && now - combo.swingAt > 2)
        it.remove();
    }
  }

  /** Moves the combo on for a swing that started without a counted hit, judged from the animation
   * alone. */
  private static void air(ServerPlayer player, Combo combo, long now) {
    // started is true when swinging turns on or swingTime falls back. Both values are stored for
    // the next tick whatever happens.
    boolean started = player.swinging && (!combo.swinging
        || player.swingTime < combo.swingTime);
    combo.swinging = player.swinging;
    combo.swingTime = player.swingTime;
    // A swing within 2 ticks of a struck swing, or within AIR_GAP of the last counted one, does
    // not move the combo. With the last counted swing at 100, a swing starting at 105 is ignored
    // and one at 108 counts.
    if (!started || now - combo.swingAt <= 2 || now - combo.last < AIR_GAP)
      return;
    if (now - combo.last > timeout())
      combo.step = 0;
    int step = combo.step;
    combo.step = (step + 1) % HITS_IN_COMBO;
    combo.last = now;
    // -1 stands for no victim, and notice is not set.
    ExcaliburMessage sent = ExcaliburMessage.of(ExcaliburMessage.COMBO, player.getId(), step, -1);
    sent.waits = (int) timeout();
    ExcaliburNet.toWatchers(player, sent);
  }

  /** What a hit of {@code base} Holy damage (no spell power or resistance counted in yet) totals
   * once the wielder's Holy spell power is counted in, capped. */
  public static float holy(LivingEntity wielder, double base) {
    // holyPower is read as a multiplier whose neutral value is 1; the scaling stretches only what
    // lies above or below 1.
    double bonus = (ExcaliburItem.holyPower(wielder) - 1)
        * ExcaliburConfig.number(ExcaliburKey.HOLY_SCALING) / 100;
    // Clamped between 0 and HOLY_CAP over 100: a power of 5 under a cap of 300 gives 3.
    double power = Math.max(0, Math.min(ExcaliburConfig.number(ExcaliburKey.HOLY_CAP) / 100,
        1 + bonus));
    return (float) (base * power);
  }

  /** Deals Holy damage after the victim's Holy resistance, past its hurt frames. */
  static void smite(ServerPlayer wielder, LivingEntity victim, float amount) {
    // holyResist multiplies the damage, and a result of 0 or less deals nothing.
    amount *= ExcaliburItem.holyResist(victim);
    if (amount <= 0)
      return;
    // The hit follows the swing closely, so the hurt frames the swing left are skipped.
    int grace = victim.invulnerableTime;
    victim.invulnerableTime = 0;
    // landing is reset in finally, so quiet() is true only while this hurt call runs, even if it
    // throws.
    landing = true;
    try {
      victim.hurt(source(wielder), amount);
    } finally {
      landing = false;
    }
    // Only a survivor gets its hurt frames back.
    if (victim.isAlive())
      victim.invulnerableTime = grace;
  }

  /** Holy damage caused by the wielder. */
  public static DamageSource source(ServerPlayer wielder) {
    // The Holy type, with no direct entity and the wielder as cause. getHolderOrThrow throws if
    // the type is not registered.
    return new DamageSource(wielder.level().registryAccess()
        .registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(HOLY), null, wielder);
  }

  /** Whether the Holy damage of {@link #smite} is being dealt right now. */
  public static boolean quiet() {
    return landing;
  }

  /** Where the player is in their combo right now, for the swing. */
  public static int step(Player player) {
    Combo combo = COMBOS.get(player.getUUID());
    // Returns 0 off the server, where getServer is null, and once the timeout has passed, even
    // while the stored step lingers.
    return combo != null && player.getServer() != null
        && player.getServer().getTickCount() - combo.last <= timeout() ? combo.step : 0;
  }

  /** How many charges of Mana Burst the player holds. */
  public static int charges(Player player) {
    Combo combo = COMBOS.get(player.getUUID());
    return combo == null || player.getServer() == null ? 0
        : charges(combo, player.getServer().getTickCount());
  }

  /** The charges still held, dropping all of them once they have decayed. */
  private static int charges(Combo combo, long now) {
    // Strictly more than decay times 20 ticks: at 8 seconds, a charge gained at tick 1000 lasts
    // through 1160 and is gone at 1161.
    if (combo.charges > 0
        && now - combo.chargedAt > ExcaliburConfig.number(ExcaliburKey.BURST_DECAY) * 20)
      combo.charges = 0;
    return combo.charges;
  }

  /** Tells a player who starts watching a wielder about the charges and the moves. */
  public static void watched(Player watcher, Entity watched) {
    // Only a player watching a player gets anything.
    if (watcher instanceof ServerPlayer player && watched instanceof ServerPlayer wielder) {
      int charges = charges(wielder);
      // Nothing about charges is sent when there are none, but ExcaliburMoves is told either way.
      if (charges > 0)
        ExcaliburNet.toPlayer(player, ExcaliburMessage.of(ExcaliburMessage.CHARGES, wielder.getId(), charges, 0));
      ExcaliburMoves.watched(player, wielder);
    }
  }

  /** A dead player loses their place in the combo. */
  public static void died(LivingEntity entity) {
    if (entity instanceof ServerPlayer player)
      left(player);
  }

  /**
   * Called on death and on leaving. Removes the record, takes back any extra reach, tells watchers
   * the charges are gone, then lets ExcaliburMoves clear its own state.
   */
  public static void left(Player player) {
    Combo combo = COMBOS.remove(player.getUUID());
    // Takes the extra reach back.
    if (combo != null && combo.reach)
      ExcaliburItem.reach(player, 0);
    if (combo != null && combo.charges > 0 && player instanceof ServerPlayer self)
      ExcaliburNet.toWatchers(self, ExcaliburMessage.of(ExcaliburMessage.CHARGES, self.getId(), 0, 0));

    ExcaliburMoves.left(player);
  }
}
