/*
 * Runs one boss's whole fight on the server. MahoragaEntity calls tick once per game tick and
 * calls hurt and allowHealth when the boss is damaged, while Act objects call back through the
 * public helpers (strike, ring, carry, face, stage, aim, grab, keep) to carry out their moves.
 * Each tick first enforces the fight's rules (ritual ownership, deaths of bound players, phase
 * thresholds, the arena edge, absent players) and then moves rings, footsteps and debris along
 * before running the handler for the current State. Queued retreats, restores and phase changes
 * take effect only between moves, or where the running act allows a break. Damage taken is capped
 * per player by a refilling allowance and reduced by learned adaptation. Health is tracked as a
 * share of a full amount that may exceed the shown vanilla maximum, and the unbound flag lets the
 * brain's own health changes through unchanged.
 */
package com.oblelin.boss;

import com.oblelin.BossConfig;
import com.oblelin.BossHooks;
import com.oblelin.BossNet;
import com.oblelin.BossStore;
import com.oblelin.ObleLinCommon;
import com.oblelin.entity.InfinityLogic;
import com.oblelin.entity.MahoragaEntity;
import com.oblelin.registry.ModSounds;
import com.oblelin.titan.RiddenTitan;
import com.oblelin.titan.TitanDeaths;
import com.oblelin.titan.TitanPhase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** Mahoraga's fight logic. */
public final class MahoragaBrain {

    /**
     * The plain damage type key. It is also the first entry of DEATHS, so source() can pick it
     * like the other three.
     */
    public static final ResourceKey<DamageType> DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE, ObleLinCommon.id("mahoraga"));

    /** The damage types a blow may carry, one picked at random per blow. */
    private static final List<ResourceKey<DamageType>> DEATHS = List.of(
            DAMAGE,
            ResourceKey.create(Registries.DAMAGE_TYPE, ObleLinCommon.id("mahoraga_adapted")),
            ResourceKey.create(Registries.DAMAGE_TYPE, ObleLinCommon.id("mahoraga_shredded")),
            ResourceKey.create(Registries.DAMAGE_TYPE, ObleLinCommon.id("mahoraga_torn")));

    // ---- States -------------------------------------------------------------

    public enum State { IDLE, SPAWN, STALK, ACT, ADAPT, BROKEN, PHASE, RESTORE, RETURN, RETREAT, AWAIT, DYING }

    /**
     * The SPAWN state stands still until this many ticks have passed, then it starts stalking.
     */
    private static final int SPAWN_TICKS = MahoragaMove.SPAWN.ticks;
    /**
     * The death animation's length plus one second; dying() waits this long before handing out
     * spoils and discarding the entity.
     */
    private static final int DEATH_TICKS = MahoragaMove.DEATH.ticks + 20;
    /** Ticks between two shown adaptations; one completed sooner is settled quietly. */
    private static final int SETTLE_GAP = 300;
    /** How much of each player's threat is kept per tick. */
    private static final float THREAT_KEEP = 0.9965F;
    private static final double REACH = 4.4;

    /**
     * The entity being driven. All movement, animation, attributes and health changes go through
     * it.
     */
    public final MahoragaEntity boss;
    public final ServerLevel level;
    /** What it has learned against each player. */
    public final Adaptation adaptation = new Adaptation();

    // ---- Fight configuration ----------------------------------------------

    private Difficulty difficulty = Difficulty.GRADE_ONE;
    /**
     * Null until begin or load. home(), ritual() and the arena all derive from it, and ritual()
     * returns null while it is unset.
     */
    private BlockPos altar;
    /**
     * Built around the altar by begin and load. rules, present, chooseTarget and carry use it
     * without a null check, so it must be set before the fight ticks.
     */
    private Arena arena;
    /**
     * False until begin or load. While false, tick does nothing except possibly start a wild
     * fight.
     */
    private boolean fighting;
    /**
     * UUIDs of players tied to this fight. Its size drives health scaling, and only these players
     * count as present or can end the countdown.
     */
    private final Set<UUID> bound = new HashSet<>();
    /**
     * Damage each player has done, measured in full-health units. It feeds shares(), is saved with
     * the bound list, and is cleared by forget.
     */
    private final Map<UUID, Float> dealt = new HashMap<>();

    /**
     * How much each player has hurt it, fading every tick. Used to weigh who to go after, not to
     * lock onto anyone.
     */
    private final Map<UUID, Float> threat = new HashMap<>();

    // ---- Health -------------------------------------------------------------

    private float damage = 16;
    /**
     * The full health of the fight. The vanilla health bar is capped, so health is tracked as a
     * share of this.
     */
    private float whole = 1200;

    // ---- Mind ---------------------------------------------------------------

    private State state = State.IDLE;
    /**
     * Ticks since the last enter. walkHome also zeroes it between its stages, and stateTicks == 1
     * marks the first handled tick.
     */
    private int stateTicks;
    /**
     * Runs from 1 to 3 and indexes act weights as phase - 1.
     */
    private int phase = 1;
    /**
     * Zero when no change is queued, otherwise the phase to switch to at the next break.
     */
    private int phaseDue;
    /** Set when a bound player or their titan falls, acted on at the next break between moves. */
    private boolean restoreDue;
    /**
     * Game time when a bound player was last inside the arena; the away countdown runs from here.
     */
    private long lastPresent;
    /**
     * Set once a countdown notice has gone out, so the cancel notice is sent only if one was
     * shown.
     */
    private boolean warned;
    /**
     * Set by watchCity when the countdown runs out, and carried out by pending.
     */
    private boolean retreatDue;
    /**
     * Set by load when the saved fight was heading home; the next tick puts it straight onto the
     * altar.
     */
    private boolean homeDue;
    /**
     * Health restored per tick while walking home, computed once in loseInterest.
     */
    private float mend;
    /**
     * Ticks spent on the altar after arriving, counted toward the 40-tick settle.
     */
    private int homeTicks;
    /**
     * Consecutive two-second checks in which it failed to get 2 blocks closer to home.
     */
    private int stuck;
    /**
     * Horizontal distance to home at the last progress check.
     */
    private double lastFar;
    /**
     * The running act; null outside the ACT state.
     */
    private Act act;
    /**
     * Step index shared by the running act, walkHome (0 walk, 1 step on, 2 leap, 3 settle) and
     * broken (0 to 2).
     */
    private int stage;
    /**
     * Ids of entities the current stage has hit, so one swing does not hit the same body twice.
     */
    private final Set<Integer> struck = new HashSet<>();
    /**
     * Game time each act last started, keyed by name; choose reads it for cooldowns.
     */
    private final Map<String, Long> usedAt = new HashMap<>();
    /**
     * The previous act. choose cuts its weight to 35% to avoid repeats.
     */
    private Act lastAct;
    /** The next act, forced for debugging. */
    private String forced;
    /**
     * When set, it neither chooses acts nor follows its target.
     */
    private boolean tame;
    /** Logs strikes and adaptation for debugging. */
    public static boolean trace;
    /**
     * Ticks before an act may be chosen again. It only counts down in stalk while there is a
     * target.
     */
    private int rest = 30;
    @Nullable private LivingEntity target;
    /**
     * Counts up to 100 before chooseTarget picks again.
     */
    private int targetTicks;
    /**
     * The yaw it holds. still() and holdFacing reapply it every tick so body and head do not
     * drift.
     */
    private float facing;
    /**
     * Ticks pressed against a wall. Six in a row trigger a shoulder; each free tick takes one
     * back.
     */
    private int blocked;
    /**
     * Ticks spent approaching without getting close. Above 80 gap closers are favoured, above 100
     * any breakable block gives, and above 140 it leaps.
     */
    private int unreached;
    /** True only for the leap taken because the target was out of reach. */
    private boolean leaping;
    /**
     * Consecutive stops reported by moves that had not moved yet.
     */
    private int walled;
    /**
     * Until this game time, gives() lets every breakable block go regardless of hardness.
     */
    private long breaksAllUntil;
    /**
     * Game time a strike last landed. Distance learning pauses for 60 ticks after it.
     */
    private long landedAt;
    /**
     * An entity the current move uses, set and read by acts.
     */
    @Nullable private Entity prop;
    /**
     * Game time the current phase change began.
     */
    private long phaseAt;
    /**
     * Game time of the last debris drop. A phase change sets it 120 ticks ahead, which delays the
     * first rubble.
     */
    private long debrisAt;
    /**
     * Target position captured when an act starts; acts may move it through aim(Vec3).
     */
    private Vec3 aim = Vec3.ZERO;
    /** Where the current move started. */
    private Vec3 from = Vec3.ZERO;
    /**
     * A scratch number the running act keeps between ticks.
     */
    private double kept;
    /**
     * Rings still expanding; each is advanced and removed by tickRings.
     */
    private final List<Ring> rings = new ArrayList<>();
    /**
     * While set, still() leaves the velocity to the running move instead of braking it.
     */
    private boolean flying;
    /** What it is holding, and whether it is letting go of it itself. */
    @Nullable private Entity held;
    /**
     * True only inside drop's stopRiding call, so letsGo allows that one dismount.
     */
    private boolean letting;

    // ---- Adaptation and damage bookkeeping -----------------------------------

    /** The player and form of an adaptation waiting to be shown. */
    @Nullable private UUID settlingPlayer;
    /**
     * The form of the waiting adaptation; it is only meaningful while settlingPlayer is set.
     */
    private String settlingForm = "";
    /**
     * Far enough in the past that time() - settledAt is at least SETTLE_GAP on the first check,
     * yet small enough that the subtraction cannot overflow.
     */
    private long settledAt = Long.MIN_VALUE / 4;
    /**
     * True only while boss.plainHurt runs inside hurt. allowHealth then charges hurtBy and
     * hurtForm instead of the last hit.
     */
    private boolean inHurt;
    /**
     * While set, allowHealth returns the requested health unchanged, so the brain's own heals and
     * resets are not charged to anyone.
     */
    private boolean unbound;
    /**
     * Until this game time, strike skips players near the boss, if configured.
     */
    private long cutsceneUntil = Long.MIN_VALUE;
    /**
     * The attacker and form of the hit being processed. hurtBy is cleared after every plainHurt.
     */
    @Nullable private UUID hurtBy;
    private String hurtForm = "";
    /**
     * The largest share of asked damage resisted during the current hit, from 0 to 1; hurt uses it
     * to choose a clang.
     */
    private float dulled;
    /**
     * The attacker and form of the last landed hit. allowHealth charges health drops outside hurt
     * to them for one extra tick.
     */
    @Nullable private UUID lastBy;
    private String lastForm = "";
    /**
     * lastBy is checked for null first, so this starting value is never used in a subtraction.
     */
    private long lastAt = Long.MIN_VALUE;
    /**
     * Game time of the last clang effect, used to throttle clang sounds and visuals.
     */
    private long clangAt;

    public MahoragaBrain(MahoragaEntity boss, ServerLevel level) {
        this.boss = boss;
        this.level = level;
        // Starting from the current yaw keeps the first still() from snapping the body to zero.
        this.facing = boss.getYRot();
    }

    // ---- Lifecycle ------------------------------------------------------------

    /** Starts a fight for a ritual at the given altar. */
    public void begin(Difficulty difficulty, BlockPos altar, Iterable<ServerPlayer> present) {
        // Setting up a fight: the difficulty and altar must be set before tune and ritual lookups
        // read them.
        this.difficulty = difficulty;
        this.altar = altar;
        this.arena = Arena.around(altar);
        this.fighting = true;
        this.lastPresent = level.getGameTime();
        // tune reads the per-difficulty config keys, so it runs after difficulty is assigned.
        tune();
        // Players are bound before scaleHealth so the starting health counts everyone present at
        // the ritual.
        for (ServerPlayer player : present) bound.add(player.getUUID());
        // Passing true fills health to the new maximum instead of keeping a share.
        scaleHealth(true);
        boss.setSeals(difficulty.seals());
        boss.setPhase(1);
        boss.setFighting(true);
        // The SPAWN state only stands still until SPAWN_TICKS have passed; the rise itself is the
        // SPAWN move played below.
        enter(State.SPAWN);
        // Players near it are spared its blows while it rises.
        cutsceneUntil = time() + 150;
        play(MahoragaMove.SPAWN);
    }

    /** Starts a fight with no ritual behind it, around where it stands. */
    private void beginWild() {
        // An empty player list scales health for one player. The altar becomes the block it stands
        // on, so the arena and home centre on its spawn point.
        begin(Difficulty.GRADE_ONE, boss.blockPosition(), List.of());
        // Marked wild after begin so ritual() returns null from now on and rules does not discard
        // it for lacking a ritual.
        boss.wild = true;
    }

    /** Reads the tuning from the config. */
    private void tune() {
        // Config percentages become fractions here, for example 60 becomes 0.6.
        adaptation.mostResisted = (float) BossConfig.number(BossKey.MAX_RESIST) / 100f;
        // Seconds are converted to ticks at 20 per second.
        adaptation.fadeTicks = (int) (BossConfig.number(BossKey.FADE_SECONDS) * 20);
        adaptation.steps = Math.max(1, (int) BossConfig.number(BossKey.STEPS));
        adaptation.stepShare = (float) BossConfig.number(BossKey.STEP_1.of(difficulty)) / 100f;
        adaptation.wardNeeds[Adaptation.Ward.INFINITY.ordinal()] = (float) BossConfig.number(BossKey.INFINITY_STOPS_1.of(difficulty));
        adaptation.wardNeeds[Adaptation.Ward.SHIELD.ordinal()] = (float) BossConfig.number(BossKey.SHIELD_BLOCKS_1.of(difficulty));
        // Kiting need is stored in ticks because watchDistance leans by 1 on every tick the target
        // stays far. For example, 6 kite seconds become a need of 120.
        adaptation.wardNeeds[Adaptation.Ward.DISTANCE.ordinal()] = (float) BossConfig.number(BossKey.KITE_SECONDS_1.of(difficulty)) * 20f;
        adaptation.wardNeeds[Adaptation.Ward.INVULNERABLE.ordinal()] = (float) BossConfig.number(BossKey.INVULN_STOPS_1.of(difficulty));
        // The speed depends on the phase, so calling tune after load restores the phase-3 speed.
        adaptation.speed = phase >= 3 ? (float) BossConfig.number(BossKey.LAST_TURN_SPEED) : 1f;
        damage = (float) BossConfig.number(BossKey.DAMAGE_1.of(difficulty));
        // The attributes are refreshed whenever tune runs, so config changes take effect at begin
        // and on reload.
        boss.getAttribute(Attributes.ARMOR).setBaseValue(BossConfig.number(BossKey.ARMOR));
        boss.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(damage);
    }

    /**
     * Sets the full health from the difficulty and the number of bound players.
     *
     * <p>The vanilla maximum is capped at {@link #SHOWN_MOST}; the current share of health is kept
     * when the full amount changes, unless {@code full} fills it.
     */
    private void scaleHealth(boolean full) {
        // Full health is the base times the difficulty percentage, raised per extra bound player.
        // For example, base 1000 at 120% with 25% per extra soul and 3 players gives 1200 × 1.5 =
        // 1800.
        double base = BossConfig.number(BossKey.HEALTH_BASE) * BossConfig.number(BossKey.HEALTH_1.of(difficulty)) / 100;
        double perSoul = BossConfig.number(BossKey.EXTRA_1.of(difficulty)) / 100;
        float wanted = (float) (base * (1 + perSoul * Math.max(0, bound.size() - 1)));
        // An unchanged total leaves health alone unless a full fill is asked for.
        if (Math.abs(wanted - whole) < 0.01 && !full) return;
        // The share comes from the vanilla values; the max(1) guard avoids dividing by zero. At
        // 512 of 1024 the share is 0.5, and that half is kept after rescaling.
        float share = full ? 1f : boss.getHealth() / Math.max(1f, boss.getMaxHealth());
        whole = wanted;
        boss.setWholeHealth(wanted);
        // unbound makes allowHealth accept the new value, so the rescale is not treated as damage.
        unbound = true;
        // The vanilla maximum stays at SHOWN_MOST or below; whole keeps the true amount.
        boss.getAttribute(Attributes.MAX_HEALTH).setBaseValue(Math.min(wanted, SHOWN_MOST));
        boss.setHealth(boss.getMaxHealth() * share);
        unbound = false;
    }

    public boolean fighting() { return fighting; }
    public Difficulty difficulty() { return difficulty; }
    @Nullable public Arena arena() { return arena; }
    public Set<UUID> bound() { return bound; }
    public State state() { return state; }
    public int phase() { return phase; }
    @Nullable public LivingEntity target() { return target; }
    public long time() { return level.getGameTime(); }
    /**
     * Ticks since the boss's current move started.
     */
    public int moveTicks() { return (int) (time() - boss.moveAt()); }

    // ---- Who is in the fight --------------------------------------------------

    /** Binds a player to the fight, rescaling health for the larger crowd. */
    private void bind(Player player) {
        // Spectators are never bound. Set.add returns false for someone already bound, so repeated
        // hits do not rescale health.
        if (player.isSpectator() || !bound.add(player.getUUID())) return;
        // Passing false keeps the current share of health, so a new player raises the total
        // without healing it.
        scaleHealth(false);
        // Remember it against the ritual too.
        BossData.Ritual ritual = ritual();
        if (ritual != null) {
            ritual.bound.add(player.getUUID());
            BossStore.of(level.getServer()).dirty = true;
        }
    }

    /** The ritual this one came of, if it came of one at all. */
    @Nullable
    private BossData.Ritual ritual() {
        // A wild fight or a fight without an altar has no ritual.
        if (altar == null || boss.wild) return null;
        return BossStore.of(level.getServer())
                .ritual(new BossData.Site(level.dimension().location().toString(), altar));
    }

    /** Bound players who are alive, not spectating and inside the arena. */
    public List<ServerPlayer> present() {
        List<ServerPlayer> out = new ArrayList<>();
        // Arena and bound-list checks come first; only the filtered players are returned, in level
        // order.
        for (ServerPlayer player : level.players()) {
            if (bound.contains(player.getUUID()) && player.isAlive() && !player.isSpectator()
                    && arena != null && arena.holds(player.position())) {
                out.add(player);
            }
        }
        return out;
    }

    // ---- The loop --------------------------------------------------------------

    public void tick() {
        // Before a fight starts, tick only watches for the moment to start a wild fight.
        if (!fighting) {
            // Spawned without a ritual: start a wild fight once it has settled in.
            if (state == State.IDLE && boss.tickCount > 5 && !boss.isNoAi()) beginWild();
            return;
        }
        // Set on load when it was saved walking home or waiting there.
        if (homeDue) {
            homeDue = false;
            forget();
            settleHome();
        }
        // The death animation runs without rules, rings, steps or debris.
        if (state == State.DYING) {
            stateTicks++;
            dying();
            return;
        }
        // rules may discard the entity; nothing else should run afterwards.
        if (!rules()) return;
        // Incremented after rules and before the handlers, so the first handled tick of a state,
        // even one that rules entered, sees 1; goBack relies on this.
        stateTicks++;
        tickRings();
        steps();
        // In the last phase rubble falls on the players.
        if (phase >= 3 && state != State.PHASE) debris();

        // Threat fades by 0.35% each tick, so it roughly halves every 200 ticks: 0.9965^200 ≈ 0.5.
        for (Map.Entry<UUID, Float> t : threat.entrySet()) t.setValue(t.getValue() * THREAT_KEEP);

        switch (state) {
            case SPAWN -> {
                still();
                if (stateTicks >= SPAWN_TICKS) enter(State.STALK);
            }
            case STALK -> stalk();
            case ACT -> {
                // A queued event may cut the act short here; the rest of this tick is then
                // skipped.
                if (pending()) return;
                // act.tick returns true while the act continues; false ends it through finish.
                if (act != null && act.tick(this, moveTicks())) {
                    // Pressed against a wall during a move: shoulder through it now and then.
                    if (boss.horizontalCollision && target != null) {
                        if (++blocked >= 6) {
                            blocked = 0;
                            Blows.shoulder(this);
                        }
                    }
                } else finish();
            }
            case ADAPT -> {
                still();
                int moved = moveTicks();
                // The adaptation takes hold partway through the animation.
                if (moved == 26 && settlingPlayer != null) {
                    adaptation.set(settlingPlayer, settlingForm, 1f, time());
                    settlingPlayer = null;
                    sound(ModSounds.MAHORAGA_ADAPTED.get(), 2.4f, 1f);
                    visuals(BossVisuals.ADAPTED, boss.position().add(0, 4.6, 0), Vec3.ZERO);
                }
                // Back to stalking once the whole adaptation animation has played.
                if (moved >= MahoragaMove.ADAPT_COMPLETE.ticks) enter(State.STALK);
            }
            case BROKEN -> broken();
            case PHASE -> phaseChange();
            case RESTORE -> {
                still();
                int shown = moveTicks();
                // Health and learning are reset on the eighth tick of the restore animation.
                if (shown == 8) madeWhole();
                if (shown >= MahoragaMove.RESTORE.ticks) enter(State.STALK);
            }
            case RETURN -> goBack();
            case RETREAT -> walkHome();
            case AWAIT -> waitAtHome();
            default -> {}
        }
    }

    // ---- The rules that hold no matter what ------------------------------------

    /**
     * Checks the ritual, the bound players, phase thresholds and the arena bounds every tick.
     *
     * @return false when the boss was discarded
     */
    private boolean rules() {
        // Runs the checks that apply regardless of state, in order: ritual ownership, absence
        // countdown, player deaths, phase thresholds, then the arena edge.
        long now = time();
        BossData.Ritual ritual = ritual();

        // A boss that is no longer the ritual's boss is removed.
        if (!boss.wild) {
            // A ritual that now names another boss, or no longer exists, means this entity is left
            // over.
            if (ritual == null || !boss.getUUID().equals(ritual.boss)) {
                boss.discard();
                return false;
            }
            // Once a second, record where it was last seen.
            if (now % 20 == 0) {
                ritual.seenAt = boss.blockPosition();
                ritual.seenWhen = now;
                BossStore.of(level.getServer()).dirty = true;
            }
        }

        // The countdown may set retreatDue; pending acts on it later.
        watchCity(now);

        for (ServerPlayer player : level.players()) {
            UUID id = player.getUUID();
            if (!bound.contains(id)) continue;

            // takeRecentKill is called for every online bound player each tick, whether or not the
            // fight is live.
            boolean slain = TitanDeaths.takeRecentKill(id, now);
            // It only restores itself while the fight is on and the player was near it.
            boolean battleLive = arena.box().inflate(24.0).contains(player.position())
                    && state != State.SPAWN && state != State.RETREAT && state != State.AWAIT;
            if (slain && battleLive) restoreDue = true;

            // A bound player's death restores it once per death.
            if (player.isDeadOrDying()) {
                // fallen.add returns true only on the first tick of a death. The id is removed
                // once the player lives again, so the next death counts too.
                if (fallen.add(id) && battleLive) restoreDue = true;
            } else fallen.remove(id);
        }

        // Queue a phase change once health crosses its threshold.
        if (phaseDue == 0 && state != State.RETREAT && state != State.AWAIT) {
            // Health as a percentage of the shown maximum: for example, 300 of 1000 is 30.
            float percent = boss.getHealth() / boss.getMaxHealth() * 100f;
            // Phase 3 can only be queued once phase is already 2. A single hit below both
            // thresholds still passes through phase 2 first.
            if (phase == 1 && percent <= BossConfig.number(BossKey.PHASE_TWO)) phaseDue = 2;
            else if (phase == 2 && percent <= BossConfig.number(BossKey.PHASE_THREE)) phaseDue = 3;
        }

        // Outside the arena it leaps back in.
        if (!arena.holds(boss.position())
                && state != State.RETURN && state != State.SPAWN && state != State.DYING
                && state != State.RETREAT && state != State.AWAIT) {
            // Whatever it holds is let go before the leap back, so nothing is carried across the
            // edge.
            drop();
            enter(State.RETURN);
        }
        return true;
    }

    private static final int WALLED_OUT = 100;
    /** Ticks of failing to reach its target before it leaps. */
    private static final int OUT_OF_REACH = 140;

    private static final int SETTLES = 40;
    /** The most the vanilla maximum health is set to. */
    private static final float SHOWN_MOST = 1024;

    /** Bound players currently dead, so each death counts once. */
    private final Set<UUID> fallen = new HashSet<>();

    /**
     * Counts how long no bound player has been present, warning them each second and marking a
     * retreat once the configured time runs out.
     */
    private void watchCity(long now) {
        // No countdown while it spawns, heads home, waits there, or already has a retreat queued.
        if (state == State.RETREAT || state == State.AWAIT || state == State.SPAWN || retreatDue) return;
        if (!present().isEmpty()) {
            lastPresent = now;
            // The cancel notice, tell(0), goes out only if a countdown was shown.
            if (warned) {
                warned = false;
                tell(0);
            }
            return;
        }
        // The limit is in ticks; for example, 30 configured seconds give 600.
        int limit = (int) (BossConfig.number(BossKey.BORED_SECONDS) * 20);
        long away = now - lastPresent;
        // When the countdown runs out, a retreat is queued and the final notice, -1, goes to every
        // bound player.
        if (away >= limit) {
            retreatDue = true;
            warned = false;
            tell(-1);
        } else if (!warned || away % 20 == 0) {
            warned = true;
            // Rounded up so the last second still reads 1. For example, a limit of 600 with 590
            // away gives ceil(0.5) = 1.
            tell(Mth.ceil((limit - away) / 20f));
        }
    }

    private void tell(int secondsLeft) {
        // Countdowns go to living bound players; the final notice goes to all of them.
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            // Notices of zero or below go to every bound player online; countdown numbers go only
            // to living ones.
            if (bound.contains(player.getUUID()) && (secondsLeft <= 0 || player.isAlive())) {
                BossNet.toPlayer(player, BossMessage.leaving(secondsLeft));
            }
        }
    }

    /**
     * Handles a queued retreat, restore or phase change, between moves or where the current act
     * allows it to be broken off.
     */
    private boolean pending() {
        // Queued events only interrupt stalking, or an act whose breaks() allows it this tick.
        if (state != State.STALK && !(state == State.ACT && act != null && act.breaks(this))) return false;

        // Retreat is checked before restore and phase change; only one event is handled per call.
        if (retreatDue) {
            retreatDue = false;
            // cut stops the act and drops whatever is held before the new state begins.
            cut();
            loseInterest();
            return true;
        }
        if (restoreDue) {
            restoreDue = false;
            cut();
            enter(State.RESTORE);
            play(MahoragaMove.RESTORE);
            sound(ModSounds.MAHORAGA_RESTORE.get(), 3f, 1f);
            // Players within 48 blocks are told they have seen the restore.
            for (ServerPlayer watcher : near(48)) witness(watcher, Technique.WHOLE);
            return true;
        }
        // phaseDue > phase is true only while a change is queued, because phaseDue is 0 otherwise.
        if (phaseDue > phase) {
            cut();
            phase = phaseDue;
            phaseDue = 0;
            phaseAt = time();
            debrisAt = time() + 120;
            // Players are spared for the length of the transition and a second more.
            cutsceneUntil = time() + (phase == 2 ? 78 : 138) + 20;
            enter(State.PHASE);
            // The animation and sound are picked by the new phase.
            play(phase == 2 ? MahoragaMove.RAGE : MahoragaMove.PHASE_THREE);
            sound(phase == 2 ? ModSounds.MAHORAGA_RAGE.get() : ModSounds.MAHORAGA_LAST_TURN.get(), 4f, 1f);
            for (ServerPlayer watcher : near(64)) witness(watcher, phase == 2 ? Technique.RAGE : Technique.LAST);
            return true;
        }
        return false;
    }

    /** Heals fully and forgets everything it has learned. */
    private void madeWhole() {
        // unbound lets the full heal through allowHealth.
        unbound = true;
        boss.setHealth(boss.getMaxHealth());
        unbound = false;
        forget();
    }

    /** Resets adaptation, phase and every per-player record. */
    private void forget() {
        // Clearing learning also resets the phase and its adaptation speed, so a restored or
        // retreating boss starts over at phase 1.
        adaptation.clear();
        phase = 1;
        phaseDue = 0;
        adaptation.speed = 1f;
        boss.setPhase(1);
        settlingPlayer = null;
        dealt.clear();
        threat.clear();
        // Damage allowances are refilled from scratch after a reset.
        allowed.clear();
        allowedAt.clear();
        Rituals.ruin(this, false);
    }

    /** The top of the altar block, where it stands when not fighting. */
    private Vec3 home() {
        // Home is the top of the altar's collision shape: a full block puts it at altar y + 1, and
        // a block without collision at the altar's own y.
        BlockState base = level.getBlockState(altar);
        VoxelShape collision = base.getCollisionShape(level, altar);
        double top = collision.isEmpty() ? 0 : collision.max(Direction.Axis.Y);
        return new Vec3(altar.getX() + 0.5, altar.getY() + top, altar.getZ() + 0.5);
    }

    /**
     * Gives up the fight and heads home, forgetting what it learned. If nobody has been present for
     * long it is placed at the altar at once; otherwise it walks back.
     */
    private void loseInterest() {
        // Called when the away countdown runs out.
        long now = time();
        forget();
        restoreDue = false;
        target = null;
        rings.clear();
        blocked = 0;
        unreached = 0;
        // If everyone has been gone for more than the limit plus 300 ticks, it appears on the
        // altar at once. For example, 30 seconds gives 600 + 300 = 900.
        if (now - lastPresent > BossConfig.number(BossKey.BORED_SECONDS) * 20 + 300) {
            settleHome();
            return;
        }

        // The heal per tick restores full health over the configured mend time, with at least 20
        // ticks. For example, a maximum of 1000 over 30 seconds is about 1.67 per tick.
        mend = boss.getMaxHealth() / (float) Math.max(20, BossConfig.number(BossKey.MEND_SECONDS) * 20);
        stage = 0;
        homeTicks = 0;
        stuck = 0;
        // The first progress check measures from this starting distance.
        lastFar = flat(home());
        enter(State.RETREAT);
    }

    /** Walks back to the altar healing as it goes, leaping there if it gets stuck. */
    private void walkHome() {
        // Healing goes through unbound so allowHealth does not treat a rise as a hit.
        if (boss.getHealth() < boss.getMaxHealth()) {
            unbound = true;
            boss.setHealth(Math.min(boss.getMaxHealth(), boss.getHealth() + mend));
            unbound = false;
        }
        Vec3 home = home();

        if (stage == 0) {
            double far = flat(home);
            // Within 3.4 blocks horizontally and 3.5 vertically it steps onto the altar instead of
            // pathing further.
            if (far <= 3.4 && Math.abs(home.y - boss.getY()) < 3.5) {
                from = boss.position();
                stage = 1;
                stateTicks = 0;
                return;
            }
            boolean walking = boss.getNavigation().moveTo(home.x, home.y, home.z, 1.15);
            // When pathfinding fails or ends early, the move control is aimed straight at home.
            if (!walking || boss.getNavigation().isDone()) boss.getMoveControl().setWantedPosition(home.x, home.y, home.z, 1.15);
            // Keeping facing in step with the walking yaw stops still() from snapping it back
            // later.
            facing = boss.getYRot();
            loop(MahoragaMove.WALK);

            // The same wall handling as approach: six blocked ticks trigger a shoulder.
            if (boss.horizontalCollision) {
                if (++blocked >= 6) {
                    blocked = 0;
                    Blows.shoulder(this);
                }
            } else if (blocked > 0) blocked--;

            // Every two seconds, check that it is getting closer; after three misses, or too long
            // overall, it leaps instead.
            if (stateTicks % 40 == 0) {
                // Progress counts only if it got at least 2 blocks closer. For example, going from
                // 20 to 19 counts as a miss.
                stuck = far > lastFar - 2 ? stuck + 1 : 0;
                lastFar = far;
            }
            // Three misses in a row, six seconds, or more than 500 ticks walking send it leaping
            // home.
            if (stuck >= 3 || stateTicks > 500) {
                from = boss.position();
                stage = 2;
                stateTicks = 0;
                boss.getNavigation().stop();
                flying(true);
                play(MahoragaMove.LEAP_AIR);
                sound(ModSounds.MAHORAGA_LEAP.get(), 2f, 0.9f);
            }
            return;
        }

        // Stage 1 steps onto the altar, stage 2 leaps to it.
        if (stage == 1 || stage == 2) {
            boss.getNavigation().stop();
            // Stepping on takes 14 ticks and leaping 22; t runs from 0 to 1 over that time.
            float t = Math.min(1, stateTicks / (stage == 1 ? 14f : 22f));
            // The leap's peak is a fifth of the distance, but at least 5 blocks; a 40-block leap
            // peaks 8 blocks up, at the midpoint.
            double arc = stage == 1 ? 0 : Math.sin(t * Math.PI) * Math.max(5, from.distanceTo(home) * 0.2);
            if (stage == 1) {
                face(home, 20);
                loop(MahoragaMove.WALK);
            }
            // noPhysics lets the scripted path pass through blocks. It is cleared on arrival so
            // collisions apply again.
            boss.noPhysics = true;
            boss.setPos(Mth.lerp(t, from.x, home.x), Mth.lerp(t, from.y, home.y) + arc, Mth.lerp(t, from.z, home.z));
            boss.setDeltaMovement(Vec3.ZERO);
            if (t >= 1) {
                boss.noPhysics = false;
                if (stage == 2) {
                    flying(false);
                    play(MahoragaMove.LEAP_LAND);
                }
                // Stage 3 settles on the altar.
                stage = 3;
                homeTicks = 0;
            }
            return;
        }

        still();
        MahoragaMove current = boss.move();
        // A finished one-shot move or any looping move falls back to idle.
        if (current.kind == MahoragaMove.Kind.LOOP || moveTicks() >= current.ticks) loop(MahoragaMove.IDLE);
        // Settle a moment, and finish healing, before waiting.
        if (++homeTicks >= SETTLES && boss.getHealth() >= boss.getMaxHealth()) {
            boss.setFighting(false);
            enter(State.AWAIT);
        }
    }

    /** Places it on the altar at once, fully healed and waiting. */
    private void settleHome() {
        // Used when players were gone long, and after load; it skips the walk and heal.
        Vec3 home = home();
        boss.noPhysics = false;
        flying(false);
        boss.getNavigation().stop();
        // Gravity, physics and navigation are reset before the teleport so it stays on the altar.
        boss.teleportTo(home.x, home.y, home.z);
        boss.setDeltaMovement(Vec3.ZERO);
        unbound = true;
        boss.setHealth(boss.getMaxHealth());
        unbound = false;
        boss.setFighting(false);
        enter(State.AWAIT);
        play(MahoragaMove.IDLE);
    }

    /** Stands at the altar until a present player comes within the wake radius. */
    private void waitAtHome() {
        still();
        loop(MahoragaMove.IDLE);

        // The wake radius is in blocks and is compared squared below.
        double near = BossConfig.number(BossKey.WAKE_RADIUS);
        for (ServerPlayer player : present()) {
            // Players who cannot be hurt do not wake it.
            if (!player.getAbilities().invulnerable && player.distanceToSqr(boss) <= near * near) {
                wake();
                return;
            }
        }
    }

    /** Resumes the fight with a roar. */
    private void wake() {
        // Clearing lastPresent and every queued flag keeps an old retreat or restore from firing
        // right after waking.
        lastPresent = time();
        restoreDue = false;
        retreatDue = false;
        phaseDue = 0;
        warned = false;
        target = null;
        targetTicks = 0;
        // A 30-tick rest lets the roar play before the first act.
        rest = 30;
        boss.setFighting(true);
        enter(State.STALK);
        play(MahoragaMove.ROAR);
        sound(ModSounds.MAHORAGA_ROAR.get(), 3.5f, 1f);
        visuals(BossVisuals.ROAR, boss.position().add(0, 3.6, 0), Vec3.ZERO);
    }

    // ---- Animation -----------------------------------------------------------

    private void enter(State next) {
        // Every return to stalking clears the act and restores gravity, so a move that ended in
        // the air does not leave it floating.
        state = next;
        stateTicks = 0;
        if (next == State.STALK) {
            act = null;
            boss.setNoGravity(false);
            flying = false;
        }
    }

    /** Plays a move from its start. */
    public void play(MahoragaMove move) {
        boss.play(move);
    }

    /** Holds a move, playing it only when it is not already the one running. */
    private void loop(MahoragaMove move) {
        // Restarting a looping move every tick would freeze it on its first frame; this starts it
        // only when it changes.
        if (boss.move() != move) boss.play(move);
    }

    /** The idle move for the current phase. */
    private MahoragaMove standing() {
        return phase >= 3 ? MahoragaMove.IDLE_FINAL
                : phase == 2 ? MahoragaMove.IDLE_ENRAGED
                : MahoragaMove.IDLE;
    }

    // ---- Falling debris ------------------------------------------------------

    /**
     * Drops a rubble block on every present player, more often the more players there are, but
     * never more often than every 70 ticks.
     */
    private void debris() {
        long now = time();
        List<ServerPlayer> standing = present();
        // Drops come faster with more players: 145 ticks for one, 70 for four, and never below 70.
        int spacing = Math.max(70, 170 - 25 * standing.size());
        if (now - debrisAt < spacing) return;
        debrisAt = now;

        double height = 15;
        // One rubble block type is picked per volley and shared by every drop in it.
        BlockState carried = Blows.RUBBLE[level.random.nextInt(Blows.RUBBLE.length)].defaultBlockState();
        int block = Block.getId(carried);
        for (ServerPlayer target : standing) {
            if (target.getAbilities().invulnerable) continue;
            Vec3 landing = target.position();
            Shots.drop(this, landing, height, block, 0.55f);
            // The fall time in ticks travels in the x of the extra vector so clients can time the
            // effect.
            BossNet.toNear(level, landing, 64, BossMessage.visuals(BossVisuals.FALLING, boss.getId(), landing,
                    new Vec3(Shots.fallTicks(height), 0, 0)));
        }
    }

    // ---- Footsteps -----------------------------------------------------------

    /**
     * Kicks up dust and plays a step sound on the tick a foot of the walking animation comes down.
     */
    private void steps() {
        MahoragaMove move = boss.move();
        // Only walking, running, backing and strafing moves leave footsteps.
        boolean running = move == MahoragaMove.RUN || move == MahoragaMove.CHARGE_LOOP;
        if (!running && move != MahoragaMove.WALK && move != MahoragaMove.WALK_BACK
                && move != MahoragaMove.STRAFE_LEFT && move != MahoragaMove.STRAFE_RIGHT) return;
        int now = moveTicks();
        // Footsteps only come while it is actually moving, and never on a move's first tick, since
        // there is no previous tick to compare with.
        if (now < 1 || boss.getDeltaMovement().horizontalDistanceSqr() < 1e-4) return;

        // A footfall is the tick on which track 4 or 5 drops to 0.045 or below after being above
        // it, so each step makes one puff and one sound.
        for (int foot = MahoragaTracks.RIGHT_SOLE; foot <= MahoragaTracks.LEFT_SOLE; foot++) {
            boolean grounded = MahoragaTracks.local(move, foot, now).z <= 0.045;
            boolean wasAirborne = MahoragaTracks.local(move, foot, now - 1).z > 0.045;
            if (!grounded || !wasAirborne) continue;
            Vec3 under = MahoragaTracks.world(move, foot, now, boss.position(), boss.yBodyRot);
            visuals(BossVisuals.STEP, new Vec3(under.x, boss.getY(), under.z),
                    new Vec3(running ? 1 : 0.35, 0, 0));
            soundAt(under, ModSounds.MAHORAGA_STEP.get(), running ? 1.5f : 0.9f,
                    (running ? 0.85f : 1f) + level.random.nextFloat() * 0.12f);
        }
    }

    // ---- Moving ----------------------------------------------------------------------

    /** Stops walking, slows to a halt and keeps the current heading. */
    public void still() {
        // Movement inputs are cleared and horizontal speed halves each tick, so it stops within a
        // few ticks without sliding forever.
        boss.getNavigation().stop();
        boss.setZza(0);
        boss.setXxa(0);
        // While flying the move in progress controls its motion.
        Vec3 velocity = boss.getDeltaMovement();
        // Vertical speed is untouched, so it still falls while standing.
        if (!flying) boss.setDeltaMovement(velocity.x * 0.5, velocity.y, velocity.z * 0.5);
        hold(facing);
    }

    /** Sets body, head and yaw at once. */
    private void hold(float yaw) {
        boss.setYRot(yaw);
        boss.yBodyRot = yaw;
        boss.yHeadRot = yaw;
    }

    public float facing() {
        return facing;
    }

    /** Turns to the given heading at once. */
    public void faceNow(float yaw) {
        facing = yaw;
        hold(yaw);
    }

    /** Turns toward a point by at most {@code rate} degrees. */
    public void face(Vec3 point, float rate) {
        // Points within 0.01 blocks horizontally are ignored, since their angle is undefined.
        double dx = point.x - boss.getX();
        double dz = point.z - boss.getZ();
        if (dx * dx + dz * dz < 1e-4) return;

        // The atan2 angle minus 90 gives Minecraft yaw, where 0 faces +z; a point straight along
        // +z gives 90 − 90 = 0.
        float wanted = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90;
        float delta = Mth.wrapDegrees(wanted - facing);
        // The turn is limited to rate degrees per call along the short way; from 0 toward 170 at
        // rate 14 it turns 14.
        facing += Mth.clamp(delta, -rate, rate);
        hold(facing);
    }

    /** The angle to a point relative to where it faces. */
    public float bearing(Vec3 point) {
        // The angle of the point in the boss's local frame from MahoragaTracks.toLocal, using its
        // held facing.
        Vec3 local = MahoragaTracks.toLocal(point, boss.position(), facing);
        return (float) (Mth.atan2(local.y, local.x) * Mth.RAD_TO_DEG);
    }

    // ---- Stalking ----------------------------------------------------------------------

    private void stalk() {
        // Queued events come first; stalking is where they usually take effect.
        if (pending()) return;

        // A completed adaptation is shown with an animation, but no more often than SETTLE_GAP;
        // otherwise it is applied without one.
        if (settlingPlayer != null) {
            // A completed adaptation plays the animation only if 300 ticks have passed since the
            // last one shown. For example, one completed 100 ticks after the last is applied at
            // once without it.
            if (time() - settledAt >= SETTLE_GAP) {
                settledAt = time();
                enter(State.ADAPT);
                play(MahoragaMove.ADAPT_COMPLETE);
                sound(ModSounds.MAHORAGA_ADAPTING.get(), 3f, 1f);
                return;
            }
            adaptation.set(settlingPlayer, settlingForm, 1f, time());
            settlingPlayer = null;
        }

        // chooseTarget may clear the target; the idle branch below handles that.
        chooseTarget();
        if (target == null) {
            // Nobody to fight: stand idle and look around now and then.
            still();
            loop(standing());
            // With no target it searches first at tick 100 and then every 160 ticks, but only
            // while the idle loop is showing.
            if (stateTicks % 160 == 100 && boss.move() == standing()) play(MahoragaMove.SEARCH);
            return;
        }
        // Rest only counts down while there is someone to fight.
        if (rest > 0) rest--;

        Vec3 point = target.position();
        double far = flat(point);
        double dy = point.y - boss.getY();
        // Kiting is learned here, once per stalking tick.
        watchDistance(far);

        MahoragaMove current = boss.move();
        // A one-shot move still playing blocks new acts until it ends; looping moves never block.
        boolean committed = current.kind != MahoragaMove.Kind.LOOP && moveTicks() < current.ticks;

        // A new act is chosen only when rested and not committed. If none fits, it keeps
        // approaching.
        if (rest <= 0 && !committed) {
            Act picked = choose(far, dy);
            if (picked != null) {
                start(picked);
                return;
            }
        }
        // A one-shot move is still playing: let it finish in place.
        if (committed) {
            still();
            return;
        }
        // No act fitted, so it closes the distance instead.
        approach(point, far, dy);
    }

    private void approach(Vec3 point, double far, double dy) {
        boolean hunting = hunts(target);

        // Tamed, it stands in place and never follows.
        if (tame) {
            still();
            loop(standing());
            return;
        }
        // Close enough: stand and face the target.
        if (far <= 3.2 && Math.abs(dy) < 3) {
            still();
            face(point, 14);
            loop(standing());
            unreached = 0;
            return;
        }
        // Runs when far or when it has adapted to being kited.
        double speed = (far > 9) || hunting ? (hunting ? 1.65 : 1.5) : (phase >= 2 ? 1.08 : 0.94);
        // Never walk past the edge of the arena.
        Vec3 stand = arena.keep(point, 2.5);
        boolean walking = boss.getNavigation().moveTo(stand.x, stand.y, stand.z, speed);
        // When pathing fails or ends, the move control heads straight at the point.
        if (!walking || boss.getNavigation().isDone()) {
            boss.getMoveControl().setWantedPosition(stand.x, stand.y, stand.z, speed);
        }
        facing = boss.getYRot();
        // Speeds above 1.3 use the running animation.
        loop(speed > 1.3 ? MahoragaMove.RUN : MahoragaMove.WALK);

        if (boss.horizontalCollision) {
            // A wall in the way is answered with a shoulder.
            if (++blocked >= 6) {
                blocked = 0;
                Blows.shoulder(this);
            }
        } else if (blocked > 0) blocked--;

        // Every tick spent approaching counts toward the leap, block-breaking and closer-bias
        // thresholds.
        unreached++;
    }

    /** Whether it has adapted to being kited by this player. */
    private boolean hunts(@Nullable LivingEntity who) {
        // Non-players, including titans, are never hunted this way.
        if (!(who instanceof Player player)) return false;
        return adaptation.through(player.getUUID(), Adaptation.Ward.DISTANCE, time());
    }

    /** A target player kept at a distance without being hit teaches it to close that distance. */
    private void watchDistance(double far) {
        if (!(target instanceof Player player)) return;
        long now = time();
        UUID id = player.getUUID();
        // Each tick the target stays beyond 9 blocks, once 60 ticks have passed since a blow
        // landed, adds 1 toward the distance ward. adapted fires on the tick lean reports true.
        if (far > 9 && now - landedAt > 60) {
            if (adaptation.lean(id, Adaptation.Ward.DISTANCE, 1f, now)) adapted(player);
            // keep runs on every such tick, whether or not the ward has been learned.
            adaptation.keep(id, Adaptation.Ward.DISTANCE, now);
        }
    }

    /**
     * Drops a target that is gone or out of play, and otherwise picks a new one every 100 ticks,
     * weighing threat and distance.
     */
    private void chooseTarget() {
        // Dropping a target that died, left the arena, became untouchable, or rides a titan that
        // is no longer alive.
        if (target != null && (!target.isAlive() || target.isRemoved() || !arena.holds(target.position())
                || (target instanceof Player p && (p.isSpectator() || p.getAbilities().invulnerable))
                || (target instanceof RiddenTitan t && t.phase() != TitanPhase.ALIVE))) {
            target = null;
        }
        // A valid target is kept for 100 ticks before any re-pick.
        if (target != null && ++targetTicks < 100) return;
        targetTicks = 0;

        LivingEntity best = null;
        double bestScore = -1;
        List<ServerPlayer> present = present();
        for (ServerPlayer candidate : present) {
            if (candidate.getAbilities().invulnerable) continue;
            double far = candidate.distanceTo(boss);
            // Each player is scored from a base of 10, plus half their threat, plus a closeness
            // bonus. For example, threat 20 at 6 blocks gives 10 + 10 + 30/10 = 23.
            double score = 10 + threat.getOrDefault(candidate.getUUID(), 0f) * 0.5 + 30 / (4 + far);
            if (present.size() > 1) {
                // In a crowd the choice is randomised, and the current target is less likely to
                // be picked again.
                score *= 0.6 + level.random.nextDouble() * 0.8;
                // titanOf is compared because the stored target may be the titan a player rides.
                if (titanOf(candidate) == target) score *= 0.7;
            } else if (titanOf(candidate) == target) {
                // Alone, it prefers to stay on its current target.
                score *= 1.3;
            }
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        // A summon close by is taken over a player who is far away or missing.
        if (best == null || best.distanceTo(boss) > 7.0f) {
            for (LivingEntity raised : level.getEntitiesOfClass(LivingEntity.class,
                    boss.getBoundingBox().inflate(5.0), this::isSummon)) {
                if (raised.isAlive() && (best == null || raised.distanceTo(boss) < 5.0f)) {
                    best = raised;
                    break;
                }
            }
        }
        // A rider on a living titan is swapped for the titan before storing it.
        best = titanOf(best);
        if (best != target) {
            target = best;
            // A new target resets the out-of-reach count.
            unreached = 0;
        }
    }

    /** A player riding a living titan is targeted through the titan. */
    @Nullable
    private LivingEntity titanOf(@Nullable LivingEntity who) {
        // The rider is swapped only while the titan is alive; otherwise the player stays the
        // target.
        if (who instanceof Player rider && rider.getVehicle() instanceof RiddenTitan titan
                && titan.phase() == TitanPhase.ALIVE && rider.getVehicle() instanceof LivingEntity body) {
            return body;
        }
        return who;
    }

    /**
     * Picks the next act by weight among those that fit and are off cooldown, disfavouring the one
     * it just used.
     */
    @Nullable
    private Act choose(double far, double dy) {
        if (target == null) return null;
        // A forced act is consumed even if no act has that name; the normal choice then follows.
        if (forced != null) {
            String wanted = forced;
            forced = null;
            for (Act a : Acts.ALL) if (a.name.equals(wanted)) return a;
        }
        // A forced act still works while tamed; nothing else does.
        if (tame) return null;
        long now = time();
        // Long out of reach: leap to the target.
        if (unreached > OUT_OF_REACH) {
            // The out-of-reach leap ignores weights and has its own 50-tick cooldown.
            Long leaped = usedAt.get(Acts.LEAP.name);
            if (leaped == null || now - leaped >= 50) return Acts.LEAP;
        }
        boolean hunting = hunts(target);
        float angle = bearing(target.position());

        float total = 0;
        List<Act> candidates = new ArrayList<>();
        List<Float> weights = new ArrayList<>();
        for (Act act : Acts.ALL) {
            // Weights are per phase; a weight of 0 or below leaves the act out of that phase.
            float w = act.weight[phase - 1];
            if (w <= 0 || !act.fits(this, target, far, dy, angle)) continue;
            Long last = usedAt.get(act.name);
            // Hunting shortens a gap closer's cooldown to 40%. For example, a 100-tick cooldown
            // with pace 0.75 becomes 30 ticks instead of 75.
            float gap = act.cooldown * (hunting && act.closes ? 0.4f : 1f) * pace();
            if (last != null && now - last < gap) continue;
            if (act == lastAct) w *= 0.35f;
            // Area attacks are favoured by the number of other players they would catch.
            if (act.area > 0) w *= 1f + 0.9f * others(act.area);
            // Gap closers are favoured when the target keeps away.
            if (act.closes && (hunting || unreached > 80)) w *= 3f;
            candidates.add(act);
            weights.add(w);
            total += w;
        }
        if (candidates.isEmpty()) return null;

        // A weighted pick: with weights 2, 1 and 1 and a roll of 2.5, the first subtraction leaves
        // 0.5 and the second leaves -0.5, so the second act is picked.
        float roll = level.random.nextFloat() * total;
        for (int i = 0; i < candidates.size(); i++) {
            roll -= weights.get(i);
            if (roll <= 0) return candidates.get(i);
        }
        // Float rounding can leave the roll just above zero; the last candidate then gets it.
        return candidates.get(candidates.size() - 1);
    }

    /** Present players other than the target within {@code reach}. */
    public int others(double reach) {
        int count = 0;
        for (ServerPlayer p : present()) {
            // The target and invulnerable players are left out.
            if (p == target || p.getAbilities().invulnerable) continue;
            if (p.distanceToSqr(boss) <= reach * reach) count++;
        }
        return count;
    }

    /** Present players other than the target within {@code reach}, nearest first, at most {@code most}. */
    public List<ServerPlayer> bystanders(double reach, int most) {
        List<ServerPlayer> near = new ArrayList<>();
        for (ServerPlayer p : present()) {
            if (p == target || p.getAbilities().invulnerable) continue;
            if (p.distanceToSqr(boss) <= reach * reach) near.add(p);
        }
        // Sorted by squared distance. When the list is cut, subList returns a view of the sorted
        // list.
        near.sort((a, b) -> Double.compare(a.distanceToSqr(boss), b.distanceToSqr(boss)));
        return near.size() > most ? near.subList(0, most) : near;
    }

    /** Ticks since the last phase change began. */
    public int phaseTicks() {
        return (int) (time() - phaseAt);
    }

    /** An entity the current move is using. */
    @Nullable
    public Entity prop() {
        return prop;
    }

    public void prop(@Nullable Entity entity) {
        prop = entity;
    }

    /** Scale for rests and cooldowns, shorter in later phases and at higher difficulties. */
    private float pace() {
        // Combined scale: phase 3 at the top difficulty gives 0.55 × 0.72 ≈ 0.40, times the
        // configured rest percentage.
        float phased = phase >= 3 ? 0.55f : phase == 2 ? 0.75f : 1f;
        float graded = difficulty == Difficulty.DIVINE_GENERAL ? 0.72f
                : difficulty == Difficulty.SPECIAL_GRADE ? 0.86f : 1f;
        return phased * graded * (float) BossConfig.number(BossKey.REST_1.of(difficulty)) / 100f;
    }

    // ---- Moves ----------------------------------------------------------------------

    private void start(Act act) {
        // Only a leap started because of the out-of-reach limit counts. A forced or weighted leap
        // leaves leaping false.
        leaping = act == Acts.LEAP && unreached > OUT_OF_REACH;
        // Resetting to 60 means another forced leap needs more than 80 further ticks out of reach,
        // and it leaves the closer bias off for 20 ticks.
        if (leaping) unreached = 60;

        this.act = act;
        lastAct = act;
        stage = 0;
        struck.clear();
        // The cooldown runs from the start of the act, not its end.
        usedAt.put(act.name, time());
        enter(State.ACT);
        boss.getNavigation().stop();
        // Picking up the current yaw keeps the act from turning back to an older heading.
        facing = boss.getYRot();
        // The target's position is captured once here; acts may update it through aim(Vec3).
        if (target != null) aim = target.position();
        from = boss.position();
        act.begin(this);
        // Players nearby see the technique as soon as it starts.
        if (act.technique != null) {
            // Players within 32 blocks see the technique when it starts; strike shows it again to
            // the player hit.
            for (ServerPlayer watcher : near(32)) witness(watcher, act.technique);
        }
    }

    private void finish() {
        // The act cleans up first, before the rest and the target refresh.
        if (act != null) act.stop(this);
        // Rests less between acts the more players are present.
        int standing = present().size();
        // Rest is 14 to 31 ticks, times pace, reduced by 14% per extra present player down to 45%.
        // For example, 20 ticks at pace 1 with three players gives 20 × 0.72 ≈ 14.
        rest = Math.round((14 + level.random.nextInt(18))
                * pace() * Math.max(0.45f, 1f - 0.14f * (standing - 1)));
        // With several players, reconsider the target right away.
        if (standing > 1) targetTicks = 100;
        enter(State.STALK);
    }

    /** Breaks off the current act. */
    private void cut() {
        // The act is only stopped while ACT is the state.
        if (state == State.ACT && act != null) act.stop(this);
        drop();
        leaping = false;
        act = null;
        boss.setNoGravity(false);
        flying = false;
    }

    /** The step the current move is on. */
    public int stage() {
        return stage;
    }

    public void stage(int value) {
        // Each new stage can hit again the entities the last one hit.
        stage = value;
        struck.clear();
    }

    /** Where the current move is aimed. */
    public Vec3 aim() {
        return aim;
    }

    public void aim(Vec3 point) {
        aim = point;
    }

    /** Where the current move started. */
    public Vec3 from() {
        return from;
    }

    /** A number the current move keeps between ticks. */
    public double kept() {
        return kept;
    }

    public void keep(double value) {
        kept = value;
    }

    /** True only for the leap taken because the target was out of reach. */
    public boolean outOfReach() {
        return leaping;
    }

    /**
     * Reports a move that ran into something. Three stops in a row without breaking through let it
     * break any block for the next 200 ticks.
     */
    public void stopped(boolean movedAlready) {
        // A stop after moving resets the count. Three stops in a row before moving let every
        // breakable block give for 200 ticks.
        if (movedAlready) {
            walled = 0;
            return;
        }
        if (++walled >= 3) {
            walled = 0;
            breaksAllUntil = time() + 200;
        }
    }

    /** Keeps the current heading. */
    public void holdFacing() {
        hold(facing);
    }

    /** Lets the current move hit the same entities again. */
    public void forgetStruck() {
        struck.clear();
    }

    public boolean struck(Entity target) {
        return struck.contains(target.getId());
    }

    public void markStruck(Entity target) {
        struck.add(target.getId());
    }

    /** Turns gravity off while airborne and back on when landing. */
    public void flying(boolean up) {
        // Zeroing fallDistance on take-off keeps the landing from counting as a long fall.
        flying = up;
        boss.setNoGravity(up);
        if (up) boss.fallDistance = 0;
    }

    /** Horizontal distance to a point. */
    public double flat(Vec3 point) {
        // Height is ignored, so a target on a ledge counts by ground distance only.
        double dx = point.x - boss.getX();
        double dz = point.z - boss.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    public float damage() {
        return damage;
    }

    /** Moves it by a step this tick, kept inside the arena. */
    public void carry(Vec3 step) {
        // The step is clamped to 1.5 blocks inside the arena edge. The velocity is set to the
        // actual displacement, so the move control lands exactly there.
        Vec3 to = arena.keep(boss.position().add(step), 1.5);
        boss.setDeltaMovement(to.subtract(boss.position()));
        boss.hasImpulse = true;
    }

    // ---- Damage ------------------------------------------------------------------------

    public boolean canHit(LivingEntity candidate) {
        // Other bosses of this kind, armour stands and the held entity are never struck.
        if (candidate == boss || !candidate.isAlive() || candidate instanceof MahoragaEntity) return false;
        if (candidate instanceof ArmorStand) return false;
        // What it holds is not hit again.
        if (candidate == held) return false;
        // Spectators and invulnerable players are never hit.
        if (candidate instanceof Player p) return !p.isSpectator() && !p.getAbilities().invulnerable;
        return true;
    }

    /** Whether the entity is owned by someone or allied with a present player. */
    public boolean isSummon(LivingEntity candidate) {
        if (candidate instanceof Player || candidate instanceof MahoragaEntity) return false;
        // Anything with an owner counts as a summon, even an owner outside the fight; otherwise an
        // alliance with a present player decides.
        if (candidate instanceof OwnableEntity ownable && ownable.getOwnerUUID() != null) return true;
        for (ServerPlayer player : present()) {
            if (InfinityLogic.allied(player, candidate)) return true;
        }
        return false;
    }

    /** A damage source of one of its damage types, picked at random. */
    public DamageSource source() {
        // The random pick spreads blows across the four damage types for variety.
        ResourceKey<DamageType> key = DEATHS.get(level.random.nextInt(DEATHS.size()));
        return new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(key), boss);
    }

    /**
     * Hits an entity, dealing with Infinity, shields and invulnerability along the way.
     *
     * @param technique what the player sees being used, or null
     * @return whether it landed
     */
    public boolean strike(LivingEntity target, float share, Vec3 knock, @Nullable Technique technique,
            boolean breaksBlocking) {
        // Spares players, turns stopped blows into learning, lands the hit, then checks whether
        // invulnerability refused it.
        long now = time();

        // Players near it are spared during cutscenes.
        if (target instanceof ServerPlayer && now < cutsceneUntil
                && BossConfig.flag(BossKey.SAFE_CUTSCENES)
                && target.distanceToSqr(boss) < 50 * 50) return false;

        // For example, damage 16 with a share of 1.5 at 100% blow scale deals 24. Summons take the
        // amount times SUMMON_DAMAGE.
        float amount = damage * share * (float) BossConfig.number(BossKey.BLOW_SCALE) / 100f;
        if (isSummon(target)) amount *= (float) BossConfig.number(BossKey.SUMMON_DAMAGE);
        DamageSource source = source();

        boolean guarded = false;
        ServerPlayer shielding = null;

        if (target instanceof ServerPlayer player) {
            UUID id = player.getUUID();

            if (technique != null) witness(player, technique);

            // Infinity stopping its blows teaches it to reach through Infinity.
            if (InfinityLogic.of(player) != null) {
                if (adaptation.through(id, Adaptation.Ward.INFINITY, now)) {
                    adaptation.keep(id, Adaptation.Ward.INFINITY, now);
                    visuals(BossVisuals.THROUGH, player.position().add(0, 1, 0), Vec3.ZERO);
                } else if (adaptation.lean(id, Adaptation.Ward.INFINITY, 1f, now)) adapted(player);
            }

            // Other invulnerability is checked after the hit; once adapted to it, the player's
            // protection is dispelled.
            if (BossConfig.flag(BossKey.INVULN_ADAPTS) && !player.isCreative() && !player.isSpectator()
                    && InfinityLogic.of(player) == null) {
                shielding = player;
                // Once adapted, the player's protection is dispelled before the hit so the blow
                // can land.
                if (adaptation.through(id, Adaptation.Ward.INVULNERABLE, now)) {
                    adaptation.keep(id, Adaptation.Ward.INVULNERABLE, now);
                    BossHooks.dispel(player, BossConfig.flag(BossKey.INVULN_CLEARS),
                            (int) BossConfig.number(BossKey.INVULN_COOLDOWN) * 20);
                }
            }

            // A blocked blow teaches it to break shields; once adapted, or for guard-breaking blows,
            // the shield breaks.
            if (player.isBlocking() && player.isDamageSourceBlocked(source)) {
                guarded = true;
                // Guard-breaking blows smash the shield without counting toward the ward.
                boolean smashed = breaksBlocking
                        || adaptation.through(id, Adaptation.Ward.SHIELD, now);
                if (!smashed) {
                    if (adaptation.lean(id, Adaptation.Ward.SHIELD, 1f, now)) adapted(player);
                } else {
                    adaptation.keep(id, Adaptation.Ward.SHIELD, now);
                    BossHooks.breakShield(player);
                    visuals(BossVisuals.GUARD_BROKEN, player.position().add(0, 1.1, 0), Vec3.ZERO);
                }
            }
        }

        // Clearing invulnerableTime lets blows on consecutive ticks land despite vanilla hit
        // cooldown.
        target.invulnerableTime = 0;

        // Absorption is set aside for this hit when blows pierce it, and given back afterwards.
        float extra = target.getAbsorptionAmount();
        boolean bypass = extra > 0 && BossConfig.flag(BossKey.PIERCES_ABSORPTION);
        if (bypass) target.setAbsorptionAmount(0);

        float healthBefore = target.getHealth();
        boolean landed;
        try {
            landed = target.hurt(source, amount);
        } finally {
            if (bypass && target.isAlive()) {
                target.setAbsorptionAmount(Math.max(extra, target.getAbsorptionAmount()));
            }
        }

        // A blow that was refused or did next to nothing counts as stopped by invulnerability.
        if (shielding != null && !guarded && amount >= 1 && target.isAlive()
                && (!landed || target.getHealth() > healthBefore - amount * 0.05f)) {
            UUID id = shielding.getUUID();
            if (adaptation.through(id, Adaptation.Ward.INVULNERABLE, now)) {
                // Once adapted, the stopped blow is applied through through(); until then it leans
                // toward adapting.
                landed = through(target, amount, source);
            } else if (adaptation.lean(id, Adaptation.Ward.INVULNERABLE, 1f, now)) {
                adapted(shielding);
            }
        }

        if (trace) {
            ObleLinCommon.LOGGER.info("[boss] {} strikes {} for {} ({}): {}",
                    acting(), target.getName().getString(), String.format("%.1f", amount),
                    technique, landed ? "lands" : "nothing");
        }
        // Knockback and effects happen only for a landed blow.
        if (!landed) return false;

        landedAt = now;
        // Knockback replaces the target's velocity rather than adding to it. hurtMarked makes the
        // server send the change.
        if (knock.lengthSqr() > 1e-6) {
            target.setDeltaMovement(knock);
            target.hasImpulse = true;
            target.hurtMarked = true;
        }
        visuals(BossVisuals.HIT, target.position().add(0, target.getBbHeight() * 0.55, 0), knock);
        soundAt(target.position(), ModSounds.MAHORAGA_HIT.get(), 1.3f, 0.9f + level.random.nextFloat() * 0.2f);
        return true;
    }

    /**
     * Takes health directly, past invulnerability, reduced by armour and the configured percentage.
     */
    private boolean through(LivingEntity target, float amount, DamageSource source) {
        // Armour up to 20 cuts the damage by 4% per point: 10 armour leaves 60%. For example, 20
        // damage at 50% leaves 6.
        float armour = 1f - Math.min(20, target.getArmorValue()) / 25f;
        float after = target.getHealth() - amount * armour * (float) BossConfig.number(BossKey.INVULN_PERCENT) / 100f;
        if (after > 0) {
            target.setHealth(after);
            level.broadcastEntityEvent(target, (byte) 2); // hurt animation and sound
        } else {
            // When health would reach zero, the target is killed with the same source.
            target.setHealth(0);
            target.die(source);
        }
        // Always reports the blow as landed.
        return true;
    }

    private void adapted(Player player) {
        // The wheel turns once per completed ward, with sound, visual and a witness record for the
        // player.
        boss.turnWheel();
        sound(ModSounds.MAHORAGA_WHEEL.get(), 2.2f, 0.8f);
        visuals(BossVisuals.ADAPTED, boss.position().add(0, 4.6, 0), Vec3.ZERO);
        witness(player, Technique.WHEEL);
    }

    // ---- Reachability -------------------------------------------------------------------

    /** Whether it has adapted to this caster's Infinity. */
    public boolean reachesThrough(LivingEntity attacker) {
        // Outside a fight it never reaches through.
        return fighting && adaptation.through(attacker.getUUID(), Adaptation.Ward.INFINITY, time());
    }

    /** Records that this player has seen the technique, telling their client if it is new. */
    public void witness(Player player, Technique technique) {
        // Each technique is one bit in the player's record. Only a newly seen bit marks the store
        // dirty and tells the client.
        if (!(player instanceof ServerPlayer online)) return;
        BossData data = BossStore.of(level.getServer());
        BossData.Record record = data.record(player.getUUID());
        if ((record.seen & technique.bit()) != 0) return;
        record.seen |= technique.bit();
        data.dirty = true;
        BossNet.toPlayer(online, BossMessage.seen(record.seen));
    }

    /** Players within {@code radius} of it. */
    public List<ServerPlayer> near(double radius) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(boss) <= radius * radius) out.add(player);
        }
        return out;
    }

    public void sound(SoundEvent what, float volume, float pitch) {
        level.playSound(null, boss.getX(), boss.getY() + 2, boss.getZ(), what, SoundSource.HOSTILE, volume, pitch);
    }

    public void soundAt(Vec3 where, SoundEvent what, float volume, float pitch) {
        level.playSound(null, where.x, where.y, where.z, what, SoundSource.HOSTILE, volume, pitch);
    }

    public void visuals(int event, Vec3 at, Vec3 extra) {
        // Every visual goes to players within 96 blocks of the point. The event number tells the
        // client what to show.
        BossNet.toNear(level, at, 96, BossMessage.visuals(event, boss.getId(), at, extra));
    }

    // ---- Expanding rings ----------------------------------------------------------------

    private static final class Ring {
        /**
         * Centre, start time, starting radius and blocks grown per tick define the edge. Reach is
         * the radius where the ring ends, and power is the share passed to strike.
         */
        final Vec3 centre;
        final long began;
        final float from;
        final float speed;
        final float reach;
        final float power;
        @Nullable final Technique technique;
        /** The direction the arc is centred on, in degrees. */
        final float middle;
        /** Half-width of the arc in degrees; 180 or more is a full circle. */
        final float arc;
        /** How many blocks tall a band it knocks down. */
        final int tall;
        /** How many more blocks it may break. */
        int budget;
        /**
         * The radius up to which blocks have already been toppled.
         */
        float swept;
        /**
         * Each entity is hit at most once per ring.
         */
        final Set<Integer> hit = new HashSet<>();

        Ring(Vec3 centre, long began, float from, float speed, float reach, float power,
             @Nullable Technique technique, float middle, float arc, int tall) {
            this.centre = centre;
            this.began = began;
            this.from = from;
            this.speed = speed;
            this.reach = reach;
            this.power = power;
            this.technique = technique;
            this.middle = middle;
            this.arc = arc;
            this.tall = tall;
            // The block budget is ten per block of reach; a reach of 12 allows 120 blocks.
            this.budget = Math.round(reach * 10);
            this.swept = from;
        }

        /**
         * dx and dz are offsets from the centre. With middle 90 and arc 45, a bearing of 120 is 30
         * degrees off and counts.
         */
        boolean covers(double dx, double dz) {
            if (arc >= 180) return true;
            float bearing = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG);
            return Math.abs(Mth.wrapDegrees(bearing - middle)) <= arc;
        }
    }

    public void ring(Vec3 centre, float from, float speed, float reach, float power, @Nullable Technique technique) {
        // The short form is a full circle that topples a band two blocks tall.
        ring(centre, from, speed, reach, power, technique, 0f, 180f, 2);
    }

    public void ring(Vec3 centre, float from, float speed, float reach, float power, @Nullable Technique technique,
            float middle, float arc, int tall) {
        // The configured ring scale widens or narrows the reach before the ring is stored and
        // sent.
        reach *= (float) BossConfig.number(BossKey.RING_SCALE) / 100f;
        rings.add(new Ring(centre, time(), from, speed, reach, power, technique, middle, arc, tall));
        // Clients get the same numbers to draw the ring in step with the server.
        BossNet.toNear(level, centre, 112, BossMessage.ring(boss.getId(), centre, from, speed, reach, middle, arc));
    }

    /** Grows each ring, hitting grounded entities its edge passes and knocking down blocks. */
    private void tickRings() {
        long now = time();
        var it = rings.iterator();
        while (it.hasNext()) {
            Ring ring = it.next();
            // The radius grows linearly; once it passes the reach, the ring is removed.
            float radius = ring.from + ring.speed * (now - ring.began);
            if (radius > ring.reach) {
                it.remove();
                continue;
            }

            // The search box covers the ring's radius plus a block, from 5.5 below the centre to
            // 2.5 above.
            AABB around = new AABB(ring.centre.x - radius - 1, ring.centre.y - 5.5, ring.centre.z - radius - 1,
                    ring.centre.x + radius + 1, ring.centre.y + 2.5, ring.centre.z + radius + 1);
            for (LivingEntity caught : level.getEntitiesOfClass(LivingEntity.class, around, this::canHit)) {
                // Airborne entities are skipped, so jumping over the edge avoids the hit.
                if (ring.hit.contains(caught.getId()) || !caught.onGround()) continue;
                double dx = caught.getX() - ring.centre.x;
                double dz = caught.getZ() - ring.centre.z;
                double dist = Math.sqrt(dx * dx + dz * dz);
                // Only entities near the edge are hit: within half a tick's growth plus 0.45
                // blocks. At speed 0.8 that is within 0.85 blocks of the radius.
                if (Math.abs(dist - radius) > ring.speed * 0.5 + 0.45) continue;
                if (!ring.covers(dx, dz)) continue;

                ring.hit.add(caught.getId());
                Vec3 away = dist > 0.001 ? new Vec3(dx / dist, 0, dz / dist) : Vec3.ZERO;
                // Pushes 0.7 outward and 0.5 upward; an entity at the exact centre is only lifted.
                Vec3 shove = away.scale(0.7).add(0, 0.5, 0);
                strike(caught, ring.power, shove, ring.technique, false);
                // A strike that kills it clears the rings; stop walking them.
                if (state == State.DYING) return;
            }

            topple(ring, radius);
        }
    }

    /** Breaks blocks in the band the ring swept since last tick. */
    private void topple(Ring ring, float radius) {
        // The band runs from the last swept radius to the current one, so each ring of blocks is
        // tried once.
        float from = ring.swept;
        ring.swept = radius;
        if (ring.tall <= 0 || ring.budget <= 0 || radius <= from) return;

        // The small offset keeps a centre sitting exactly on a block top on that block's level.
        int floorY = Mth.floor(ring.centre.y + 0.01);
        // Thinned with range, so the centre comes down entirely and the edge leaves a few pillars
        // standing.
        float thinned = 0.7f - 0.45f * radius / ring.reach;
        // Rays are spread about 1.3 per block of circumference, with at least 8; at radius 5 that
        // is 41.
        int rays = Math.max(8, Mth.ceil(radius * (float) (Math.PI * 2) * 1.3f));
        int done = 0;

        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // At most 26 blocks break per ring per tick, and never beyond the ring's remaining budget.
        for (int i = 0; i < rays && done < 26 && ring.budget > 0; i++) {
            float bearing = i * (float) (Math.PI * 2) / rays;
            double bx = Math.cos(bearing);
            double bz = Math.sin(bearing);
            if (!ring.covers(bx, bz)) continue;
            // Samples every 0.7 blocks across the band, starting 0.35 in from its inner edge.
            for (float along = from + 0.35f; along <= radius + 0.01f; along += 0.7f) {
                int bxx = Mth.floor(ring.centre.x + bx * along);
                int bzz = Mth.floor(ring.centre.z + bz * along);
                for (int up = 0; up < ring.tall; up++) {
                    at.set(bxx, floorY + up, bzz);
                    BlockState there = level.getBlockState(at);
                    if (there.isAir() || level.random.nextFloat() > thinned) continue;
                    // Blocks up to hardness 3.5 give unless gives() allows harder ones.
                    if (!gives(at, there, 3.5f)) continue;
                    // Only blocks that smash reports as broken count toward the tick cap and the
                    // budget.
                    if (CityMender.smash(level, at.immutable(), done % 4 == 0)) {
                        done++;
                        ring.budget--;
                    }
                }
            }
        }
    }

    /** What it is holding. */
    @Nullable
    public Entity held() {
        return held;
    }

    public boolean grab(LivingEntity target) {
        // Holds one entity at a time; passengers of anything else are refused.
        if (held != null || target.isPassenger()) return false;
        // Forced, so the grabbed entity cannot refuse.
        if (!target.startRiding(boss, true)) return false;
        held = target;
        return true;
    }

    /** Lets go of what it holds, setting it down no lower than its own feet. */
    public void drop() {
        // held is cleared before stopRiding, and letting is raised around it, so letsGo allows
        // this dismount.
        Entity let = held;
        if (let == null) return;
        held = null;
        letting = true;
        Vec3 hand = MahoragaTracks.of(boss, MahoragaTracks.LEFT_PALM, 0);
        let.stopRiding();
        letting = false;
        // The entity is set at the hand's point, lowered by half its
        // height but never below the boss's feet. Fall distance is cleared so the drop does not
        // hurt it.
        let.teleportTo(hand.x, Math.max(hand.y - let.getBbHeight() * 0.5, boss.getY()), hand.z);
        let.fallDistance = 0;
    }

    /** Whether a passenger may dismount: only when it lets go itself, or it is dead or dying. */
    public boolean letsGo(Entity passenger) {
        // Any passenger other than the held one may leave freely.
        return letting || passenger != held || !boss.isAlive() || state == State.DYING;
    }

    // ---- Taking damage ------------------------------------------------------------------

    /** States in which it cannot be hurt. */
    private boolean guarded() {
        // Spawning, phase changes, restoring, dying, leaping back and retreating ignore ordinary
        // hits.
        if (state == State.SPAWN || state == State.PHASE || state == State.RESTORE || state == State.DYING) {
            return true;
        }
        return state == State.RETURN || state == State.RETREAT;
    }

    /**
     * Handles an incoming hit. Only hits by bound or binding players standing inside the arena
     * count; others clang off.
     */
    public boolean hurt(DamageSource source, float amount) {
        // Damage that bypasses invulnerability skips every rule below; unbound lets the health
        // change pass allowHealth as asked.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            unbound = true;
            try {
                return boss.plainHurt(source, amount);
            } finally {
                unbound = false;
            }
        }
        // Zero or negative damage does nothing.
        if (!fighting || guarded() || amount <= 0) return false;

        // The player behind the hit is worked out by Form.owner; hits with no player behind them
        // are ignored.
        Player who = Form.owner(source, level, level.players());
        if (who == null || who.isSpectator()) return false;
        long now = time();

        // Both the player and whatever dealt the hit must be inside the arena.
        Entity where = source.getEntity() != null ? source.getEntity() : who;
        if (!arena.holds(who.position()) || !arena.holds(where.position())) {
            // Outside hits clang at most once every 8 ticks.
            if (now - clangAt > 8) {
                clangAt = now;
                Vec3 hit = source.getSourcePosition() != null ? source.getSourcePosition()
                        : boss.position().add(0, 2.4, 0);
                visuals(BossVisuals.DEFLECT, boss.getBoundingBox().getCenter(), hit.subtract(boss.position()).normalize());
                sound(ModSounds.MAHORAGA_CLANG.get(), 1.4f, 0.7f);
            }
            return false;
        }

        // Any player who hits it from inside joins the fight, and a boss waiting at home wakes.
        bind(who);
        if (state == State.AWAIT) wake();

        UUID id = who.getUUID();
        String form = Form.of(source);

        // A fresh form from anyone other than the one it is adapting to breaks the adaptation.
        boolean perfect = state == State.ADAPT && settlingPlayer != null
                && adaptation.fresh(id, form, now)
                && (!id.equals(settlingPlayer) || !form.equals(settlingForm));

        // allowHealth reads who is hitting while the vanilla hurt runs.
        float before = boss.getHealth();
        // Set before plainHurt and cleared in finally, so allowHealth knows whom to charge even if
        // plainHurt throws.
        inHurt = true;
        hurtBy = id;
        hurtForm = form;
        dulled = 0;
        boolean landed;
        try {
            landed = boss.plainHurt(source, amount);
        } finally {
            inHurt = false;
            hurtBy = null;
        }
        // Refused hits leave threat and last-hit records untouched.
        if (!landed) return false;

        // Remembered so health changes shortly after the hit are charged to the same player and form.
        lastBy = id;
        lastForm = form;
        lastAt = now;
        // Threat adds the health lost in full-health units, at least 1, plus a fifth of the raw
        // amount capped at 8% of full health. For example, losing 20 from a 30 hit adds 20 + 6 =
        // 26.
        threat.merge(id, Math.max(1f, (before - boss.getHealth()) / boss.getMaxHealth() * whole)
                + Math.min(amount, whole * 0.08f) * 0.2f, Float::sum);

        // Most of the hit resisted: clang.
        if (dulled >= 0.4f && now - clangAt > 4) {
            clangAt = now;
            sound(ModSounds.MAHORAGA_CLANG.get(), 1.2f, 1.25f - dulled * 0.6f);
            Vec3 hit = source.getSourcePosition() != null ? source.getSourcePosition() : who.getEyePosition();
            visuals(BossVisuals.RESISTED, boss.getBoundingBox().getCenter(),
                    hit.subtract(boss.position()).normalize().scale(dulled));
        }

        if (perfect) {
            breakAdaptation();
            if (who instanceof ServerPlayer player) BossHooks.award(player, "mahoraga/broken");
        }
        return true;
    }

    /** Each player's remaining damage allowance, as a share of full health. */
    private final Map<UUID, Float> allowed = new HashMap<>();
    /** When each allowance was last topped up. */
    private final Map<UUID, Long> allowedAt = new HashMap<>();

    /**
     * Decides the health it is actually left with when something sets it lower: limited by the
     * attacker's allowance and reduced by adaptation to their form.
     */
    public float allowHealth(float wanted) {
        // Any health drop is cut to the attacker's remaining allowance, then reduced by their
        // resistance.
        float health = boss.getHealth();
        // Heals, unchanged values, unbound changes and changes outside a fight pass as asked.
        if (unbound || !fighting || wanted >= health) return wanted;
        // Guarded states refuse every drop.
        if (guarded()) return health;

        float asked = health - wanted;

        UUID who = hurtBy;
        String form = hurtForm;
        long now = time();
        if (!inHurt) {
            // Outside a hurt call, charge the last hit only if it was this tick or the one before.
            if (lastBy == null || now - lastAt > 1) return health;
            who = lastBy;
            form = lastForm;
        }
        if (who == null) return health;

        // The asked drop is turned into a share of full health and capped by the allowance. For
        // example, 50 asked of 1000 is 0.05, capped to 0.04.
        float share = Math.min(asked / whole, allowance(who, now));
        // The capped share is spent from the allowance before resistance applies, so resisted
        // damage still uses it up.
        allowed.merge(who, -share, Float::sum);

        float resisted = adaptation.resisted(who, form, now);
        // With 50% resisted, a share of 0.04 leaves 0.02 taken.
        float taken = share * (1f - resisted);
        if (trace) {
            ObleLinCommon.LOGGER.info("[adapt] {} asked {} allowed {} resisted {} level {}",
                    form, String.format("%.2f", asked), String.format("%.2f", share * whole),
                    String.format("%.2f", resisted), String.format("%.2f", adaptation.level(who, form, now)));
        }

        // Stunned, it takes extra damage.
        if (state == State.BROKEN) taken *= 1f + (float) BossConfig.number(BossKey.STUN_BONUS) / 100f;

        // Resisted fraction of the asked drop: 1 − 0.02 × 1000 / 50 = 0.6, which clangs.
        dulled = Math.max(dulled, 1f - taken * whole / asked);
        Player attacker = level.getPlayerByUUID(who);
        // Learning is fed the capped share, before resistance.
        if (attacker != null) learn(attacker, form, share, now);

        dealt.merge(who, taken * whole, Float::sum);
        // The taken share is applied to the shown maximum: 0.02 of 1000 leaves 980 from 1000.
        float after = health - taken * boss.getMaxHealth();

        // Close enough to zero: it dies on its own terms, kept at 1 health for the death animation.
        if (after <= boss.getMaxHealth() * 0.0005f) {
            die();
            return 1;
        }
        return after;
    }

    /**
     * A player's current allowance, refilled by the configured rate per second up to the cap per
     * hit.
     */
    private float allowance(UUID who, long now) {
        // The cap and rate are percentages of full health; the rate is per second, divided by 20
        // for ticks.
        float cap = (float) BossConfig.number(BossKey.HIT_CAP) / 100f;
        float rate = (float) BossConfig.number(BossKey.PER_SECOND) / 100f / 20f;
        Long last = allowedAt.get(who);
        // A new player starts full. Otherwise the allowance refills by rate per tick since the
        // last top-up, up to the cap: at 2% per second, 10 ticks add 0.01.
        float has = last == null ? cap
                : Math.min(cap, allowed.getOrDefault(who, cap) + rate * (now - last));
        // Every call stamps the time, so the refill is never counted twice.
        allowed.put(who, has);
        allowedAt.put(who, now);
        return has;
    }

    /** Adapts to the form the player hit it with, turning the wheel for each step gained. */
    private void learn(Player attacker, String form, float share, long now) {
        UUID who = attacker.getUUID();
        Adaptation.Result result = adaptation.learn(who, form, share, now);
        // The wheel turns once for each step gained on this hit.
        for (int i = 0; i < result.turns(); i++) boss.turnWheel();
        if (result.turns() > 0) {
            sound(ModSounds.MAHORAGA_WHEEL.get(), 2f, 1f);
            witness(attacker, Technique.WHEEL);
        }
        if (result.complete()) {
            if (attacker instanceof ServerPlayer player) BossHooks.award(player, "mahoraga/adapted");
            // The completed adaptation is passed to holdBack so it can wait to be shown.
            adaptation.holdBack(who, form);
            // Only one adaptation waits to be shown at a time; completions while one waits are not
            // recorded here.
            if (settlingPlayer == null) {
                settlingPlayer = who;
                settlingForm = form;
            }
        }
    }

    /** Drops the adaptation in progress and staggers. */
    private void breakAdaptation() {
        // The waiting adaptation is forgotten, so the player keeps the form's effect.
        if (settlingPlayer != null) {
            adaptation.forget(settlingPlayer, settlingForm);
            settlingPlayer = null;
        }
        enter(State.BROKEN);
        stage = 0;
        play(MahoragaMove.ADAPT_INTERRUPTED);
        sound(ModSounds.MAHORAGA_BROKEN.get(), 3f, 1f);
        visuals(BossVisuals.BROKEN, boss.position().add(0, 4.6, 0), Vec3.ZERO);
    }

    /** Interrupted, then stunned for the configured time, then recovering. */
    private void broken() {
        still();
        int ticks = moveTicks();
        int gap = (int) (BossConfig.number(BossKey.STUN_SECONDS) * 20);

        // Three stages: the interruption animation, then stunned until that animation's length
        // plus the stun time, then recovering. With 3 stun seconds the stun lasts 60 ticks.
        if (stage == 0 && ticks >= MahoragaMove.ADAPT_INTERRUPTED.ticks) {
            stage = 1;
            play(MahoragaMove.STUNNED);
        } else if (stage == 1 && stateTicks >= MahoragaMove.ADAPT_INTERRUPTED.ticks + gap) {
            stage = 2;
            play(MahoragaMove.STAGGER_RECOVER);
        } else if (stage == 2 && ticks >= MahoragaMove.STAGGER_RECOVER.ticks) {
            enter(State.STALK);
        }
    }

    /**
     * Whether the boss may die the vanilla way: damage that bypasses invulnerability and deaths
     * outside a fight pass. In a fight it dies on its own terms, held at 1 health for the death
     * animation.
     */
    public boolean mayDie(DamageSource source) {
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || !fighting) return true;
        unbound = true;
        boss.setHealth(1);
        unbound = false;
        die();
        return false;
    }

    /** Starts the death animation and settles the ritual as won. */
    private void die() {
        // Repeated calls while dying are ignored, so allowHealth can call this on every blow near
        // zero.
        if (state == State.DYING) return;

        cut();
        rings.clear();
        // Players near it are spared for 104 + 20 ticks while it dies.
        cutsceneUntil = time() + 104 + 20;
        enter(State.DYING);
        boss.getNavigation().stop();
        play(MahoragaMove.DEATH);
        sound(ModSounds.MAHORAGA_DEATH.get(), 4f, 1f);
        boss.setFighting(false);
        // The ritual is settled as won when the animation starts; spoils come when it ends.
        Rituals.won(this);
    }

    /** Waits out the death animation, then hands out the spoils and removes itself. */
    private void dying() {
        still();
        // Effects and spoils come once, then the entity is removed.
        if (stateTicks >= DEATH_TICKS) {
            visuals(BossVisuals.GONE, boss.position().add(0, 1, 0), Vec3.ZERO);
            Rituals.spoils(this);
            boss.discard();
        }
    }

    /** Each player's share of the damage dealt. */
    public Map<UUID, Float> shares() {
        // Shares are each player's dealt damage over the total: 300 and 100 give 0.75 and 0.25.
        // With nothing dealt the map is empty.
        float sum = 0;
        for (float d : dealt.values()) sum += d;
        Map<UUID, Float> out = new HashMap<>();
        if (sum <= 0) return out;
        for (var entry : dealt.entrySet()) out.put(entry.getKey(), entry.getValue() / sum);
        return out;
    }

    @Nullable
    public BlockPos altar() {
        return altar;
    }

    // ---- Phases -------------------------------------------------------------------

    private void phaseChange() {
        still();
        int moved = moveTicks();
        // The visible switch lands at tick 34 of the rage animation or tick 60 of the last-phase
        // one.
        int step = phase == 2 ? 34 : 60;

        if (phase == 2) {
            if (moved == step) {
                boss.setPhase(2);
                Blows.burst(this, 12, 0.8f, 1.6, null);
                Blows.flatten(this, boss.position(), 8.5, 5, 240);
                visuals(BossVisuals.RAGE, boss.position(), new Vec3(12, 0, 0));
            }
            if (moved >= MahoragaMove.RAGE.ticks) enter(State.STALK);
        } else {
            // In the last phase a shake comes first, at tick 20.
            if (moved == 20) {
                Blows.shake(this, 0.8f);
                visuals(BossVisuals.PLANT, MahoragaTracks.of(boss, MahoragaTracks.BLADE_TIP, 0), Vec3.ZERO);
            }
            if (moved == step) {
                boss.setPhase(3);
                // The faster adaptation speed starts with phase 3.
                adaptation.speed = (float) BossConfig.number(BossKey.LAST_TURN_SPEED);
                Blows.burst(this, 16, 1.2f, 2.0, null);
                Blows.erupt(this);
                visuals(BossVisuals.LAST_TURN, boss.position(), new Vec3(16, 0, 0));
            }
            if (moved >= MahoragaMove.PHASE_THREE.ticks) enter(State.STALK);
        }
    }

    /** Leaps back inside the arena. */
    private void goBack() {
        // The landing spot is the nearest point 6 blocks inside the edge.
        Vec3 spot = arena.keep(boss.position(), 6);

        // The leap starts on the first handled tick, from wherever it stands.
        if (stateTicks == 1) {
            flying(true);
            play(MahoragaMove.LEAP_AIR);
            from = boss.position();
        }
        // The leap takes 16 ticks along a path arcing 5 blocks up at the midpoint.
        float at = Math.min(1, stateTicks / 16f);
        Vec3 to = from.lerp(spot, at);
        double arc = Math.sin(at * Math.PI) * 5;
        Vec3 now = new Vec3(to.x, Mth.lerp(at, from.y, spot.y) + arc, to.z);
        boss.noPhysics = true;
        boss.setPos(now.x, now.y, now.z);
        boss.setDeltaMovement(Vec3.ZERO);

        if (at >= 1) {
            boss.noPhysics = false;
            flying(false);
            play(MahoragaMove.LEAP_LAND);
            Blows.land(this, 4.6, 0.8f);
            // A 20-tick rest after landing before the next act.
            rest = 20;
            enter(State.STALK);
        }
    }

    // ---- Saving ----------------------------------------------------------------------

    public void save(CompoundTag tag) {
        // Only the fight's frame is saved: flags, phase, altar and each bound player with their
        // dealt damage. Adaptation, threat and the running act are not written.
        tag.putBoolean("Fighting", fighting);
        tag.putBoolean("Wild", boss.wild);
        tag.putInt("Difficulty", difficulty.ordinal());
        tag.putInt("Phase", phase);
        // Saved while dying, it is discarded on load instead of resuming.
        tag.putBoolean("Dying", state == State.DYING);
        // Retreating and waiting are both saved as home; load places it on the altar.
        tag.putBoolean("Home", state == State.RETREAT || state == State.AWAIT);
        tag.putLong("Present", lastPresent);
        if (altar != null) tag.putLong("Altar", altar.asLong());
        ListTag names = new ListTag();
        for (UUID id : bound) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("id", id);
            entry.putFloat("dealt", dealt.getOrDefault(id, 0f));
            names.add(entry);
        }
        tag.put("Bound", names);
    }

    public void load(CompoundTag tag) {
        // Nothing is restored unless a fight with an altar was saved.
        if (!tag.getBoolean("Fighting") || !tag.contains("Altar")) return;
        // Saved while dying: it is gone.
        if (tag.getBoolean("Dying")) {
            boss.discard();
            return;
        }

        Difficulty[] grades = Difficulty.values();
        // Clamping keeps an out-of-range ordinal from throwing.
        difficulty = grades[Mth.clamp(tag.getInt("Difficulty"), 0, grades.length - 1)];
        altar = BlockPos.of(tag.getLong("Altar"));
        arena = Arena.around(altar);
        boss.wild = tag.getBoolean("Wild");
        fighting = true;
        phase = Mth.clamp(tag.getInt("Phase"), 1, 3);
        // A save without a Present value starts the away countdown fresh.
        lastPresent = tag.contains("Present") ? tag.getLong("Present") : level.getGameTime();
        homeDue = tag.getBoolean("Home");
        // Type 10 selects compound entries, each holding an id and dealt damage.
        ListTag names = tag.getList("Bound", 10);
        for (int i = 0; i < names.size(); i++) {
            CompoundTag entry = names.getCompound(i);
            bound.add(entry.getUUID("id"));
            dealt.put(entry.getUUID("id"), entry.getFloat("dealt"));
        }
        // tune runs after phase is restored so adaptation speed matches phase 3.
        tune();
        // Full health follows the restored difficulty and bound players, keeping the current share.
        scaleHealth(false);
        // scaleHealth skips a total equal to the default, so the clients' pool is set here too.
        boss.setWholeHealth(whole);
        boss.setSeals(difficulty.seals());
        boss.setPhase(phase);
        boss.setFighting(true);
        // It always resumes stalking; homeDue then moves it home on the first tick.
        enter(State.STALK);
        play(standing());
    }

    // ---- Debug -------------------------------------------------------------------------

    /** The current state in one line. */
    public String report() {
        // Health is shown in full-health units: share of the shown maximum times whole.
        return state + " phase " + phase + " act " + (act == null ? "-" : act.name)
                + " target " + (target == null ? "-" : target.getName().getString())
                + " health " + String.format("%.1f", boss.getHealth() / boss.getMaxHealth() * whole) + "/" + String.format("%.0f", whole);
    }

    public void rest(int ticks) {
        rest = ticks;
    }

    /** Sets health as a share of the maximum. */
    public void setHealthShare(float share) {
        // unbound bypasses the allowance so the set value holds.
        unbound = true;
        boss.setHealth(boss.getMaxHealth() * share);
        unbound = false;
    }

    public void force(String act) {
        forced = act;
    }

    /** Sets health just below the threshold of the given phase. */
    public void wearDownTo(int phase) {
        double mark = phase >= 3 ? BossConfig.number(BossKey.PHASE_THREE) : BossConfig.number(BossKey.PHASE_TWO);
        unbound = true;
        // One percent under the threshold: a phase-two mark of 50 sets 49% health, and the next
        // tick queues the change.
        boss.setHealth((float) (boss.getMaxHealth() * (mark - 1) / 100));
        unbound = false;
    }

    /** Kills it at once. */
    public void fall() {
        die();
    }

    /** Stops it from attacking or following. */
    public void tame(boolean on) {
        this.tame = on;
    }

    public String acting() {
        return act == null ? "-" : act.name;
    }

    /**
     * Whether it may break this block: it must be inside the arena and breakable, and ground blocks
     * are spared when configured unless they were built.
     */
    public boolean breaks(BlockPos pos, BlockState state) {
        // Blocks outside the arena or not breakable never break. Natural ground is spared when
        // GROUND_HOLDS is on; built ground can still break.
        if (arena == null || !arena.holds(pos) || !Blows.breakable(level, pos, state)) return false;
        if (arena.ground(pos) && BossConfig.flag(BossKey.GROUND_HOLDS) && !CityMender.built(level, pos)) return false;
        return true;
    }

    /**
     * Whether the block gives way: soft enough, or it has been walled in or kept out of reach, or the
     * block was built.
     */
    public boolean gives(BlockPos pos, BlockState state, float hardest) {
        if (!breaks(pos, state)) return false;
        // Soft blocks always give. Harder ones give while breaksAllUntil has not passed, after
        // more than 100 ticks out of reach, or if the block was built.
        return state.getDestroySpeed(level, pos) <= hardest
                || time() < breaksAllUntil
                || unreached > WALLED_OUT
                || CityMender.built(level, pos);
    }

}
