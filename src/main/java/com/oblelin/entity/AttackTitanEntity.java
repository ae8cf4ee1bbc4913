/*
 * Implements a rideable giant mob whose life runs on a server-side phase clock. The clock is a
 * synced phase id plus the game time it began, and tick moves it from BITING to FORMING to ALIVE,
 * then to DYING and CORPSE before the entity is removed. A second synced pair, the current move
 * and its start time, is written by play. The server reads it to time blows, queued input and
 * rooting; the client reads it in animate to choose the GeckoLib animation. While ALIVE, input
 * arrives through perform and travel, blows land through strike and hitAll, and incoming damage is
 * reshaped in hurt. Every way out, either vanish or fall followed by release in dyingTick, clears
 * the pilot tag and invulnerability that begin put on the rider.
 */
package com.oblelin.entity;

import com.oblelin.AttackTitanConfig;
import com.oblelin.ObleLinCommon;
import com.oblelin.client.TitanClient;
import com.oblelin.registry.ModEntities;
import com.oblelin.titan.AttackTitanKey;
import com.oblelin.titan.RiddenTitan;
import com.oblelin.titan.TitanAction;
import com.oblelin.titan.TitanAnchors;
import com.oblelin.titan.TitanDeaths;
import com.oblelin.titan.TitanKind;
import com.oblelin.titan.TitanLanding;
import com.oblelin.titan.TitanLeave;
import com.oblelin.titan.TitanMove;
import com.oblelin.titan.TitanPhase;
import com.oblelin.titan.TitanShape;
import com.oblelin.titan.TitanUpkeep;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The Attack Titan, a body ridden by the player who summoned it.
 *
 * <p>It runs through phases on a server-side clock: it appears around the
 * rider (BITING), rises (FORMING), fights while the rider keeps paying its
 * upkeep (ALIVE), collapses (DYING) and finally lies as a corpse (CORPSE)
 * until it despawns.
 *
 * <p>One GeckoLib animation controller drives the model; which
 * {@link TitanMove} it shows is decided by {@link #animate}.
 */
public class AttackTitanEntity extends PathfinderMob implements GeoEntity, RiddenTitan {

    /**
     * Synced ordinal of the current TitanMove, read back through TitanMove.byId. Only play,
     * defineSynchedData and readAdditionalSaveData write it, always with a TitanMove ordinal.
     */
    private static final EntityDataAccessor<Integer> MOVE =
            SynchedEntityData.defineId(AttackTitanEntity.class, EntityDataSerializers.INT);
    /**
     * Game time the current move started. action(), canAct and the hit-frame check measure elapsed
     * ticks from it, and a new value for the same move makes animate restart that animation.
     */
    private static final EntityDataAccessor<Long> MOVE_AT =
            SynchedEntityData.defineId(AttackTitanEntity.class, EntityDataSerializers.LONG);
    /**
     * Synced ordinal of the current TitanPhase, so the client can pick size, rider position and
     * animation without keeping its own clock. It is written by setPhase and, on load, directly by
     * readAdditionalSaveData.
     */
    private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(AttackTitanEntity.class, EntityDataSerializers.INT);
    /**
     * Game time the current phase began. Every phase timeout in tick, dyingTick and isOneBoxNow is
     * a difference from it; for example, BITING started at 1000 becomes FORMING at 1036.
     */
    private static final EntityDataAccessor<Long> PHASE_AT =
            SynchedEntityData.defineId(AttackTitanEntity.class, EntityDataSerializers.LONG);

    /**
     * Tag on the rider while piloting. Every exit path clears it (see
     * {@link #freePilot}); a tag left behind is cleared by
     * {@link #releaseStalePilot}.
     */
    private static final String PILOT_TAG = "hyper_n_hieis_titan_pilot";

    /**
     * The blows the attack action cycles through when it is called again
     * within {@link #CHAIN_TICKS} of the previous blow.
     */
    private static final TitanMove[] COMBO_CHAIN = {
            TitanMove.JAB_LEFT,
            TitanMove.CROSS_RIGHT,
            TitanMove.HOOK_LEFT,
            TitanMove.HOOK_RIGHT,
            TitanMove.UPPERCUT_RIGHT
    };
    /** Input pressed this many ticks too early still fires. */
    private static final int QUEUE_TICKS = 10;
    /** Longest pause between two chained attacks (30 ticks). */
    private static final int CHAIN_TICKS = 30;
    /** This long after the last move the idle falls back from the fight stance. */
    private static final int FIGHT_STANCE_TICKS = 100;
    /** Airborne animation only kicks in past this many airborne ticks. */
    private static final int AIR_TICKS = 3;

    /** Body height while dying and as a corpse. */
    private static final float COLLAPSED_HEIGHT = 9.0f;
    /** Ticks over which FORM_UP lifts the rider from the feet to the nape. */
    private static final float RISE_TICKS = 36;
    /** How far above the release point the rider is set down. */
    private static final double RELEASE_LIFT_BLOCKS = 1.0;

    /**
     * GeckoLib per-instance animation state, handed out by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Self cooldowns (stomp, roar, combo, barrage) as absolute game times. */
    private final Map<TitanAction, Long> readyAt = new EnumMap<>(TitanAction.class);
    /**
     * UUID of the summoning player, set in begin and saved as Owner. It stays null on a titan that
     * was never begun; owner() then returns null, and the BITING tick removes the titan.
     */
    @Nullable
    private UUID ownerId;
    /** An action pressed too early, fired once the blocking move ends. */
    @Nullable
    private TitanAction queuedAction;
    /**
     * Game time queuedAction was stored. The queued action only fires within QUEUE_TICKS of this
     * time, so a press made 11 or more ticks before the titan is free again is never fired.
     */
    private long queuedAt;
    /** For the automatic combo: where in {@link #COMBO_CHAIN} the last blow
        was, and when its active window ends. */
    private int chainStep;
    /**
     * Game time at which the last move's active ticks end, set in perform. Starting at half of
     * Long.MIN_VALUE keeps now minus this value from overflowing while staying far past
     * CHAIN_TICKS, so the first attack always opens the chain.
     */
    private long lastBlowAt = Long.MIN_VALUE / 2;
    /** True while dying or a corpse: the body uses the collapsed height. */
    private boolean collapsed;
    /** The rider has been let off; passengers are no longer held. */
    private boolean letGo;

    /** The move last played and since when (the controller must restart when
        the same move gets re-triggered by a newer moveAt). */
    private TitanMove playedMove;
    /**
     * Start time of playedMove. It is the phase start for FORM_UP, DEATH and CORPSE, the move
     * start for a running action, and 0 for the looping fallbacks.
     */
    private long playedAt;

    /** Airborne ticks for the jump/fall cycles. */
    private int airTicks;

    /** Dying tick handed to each body part. */
    private static final long FALLEN_FROM = 90;
    /** Margin around the release point when sizing the single corpse box. */
    private static final double ONE_BOX_MARGIN_BLOCKS = 1.5;
    /** Whether the whole body currently uses one box. Recomputed every tick,
        applied via {@link #refreshDimensions} whenever it flips. */
    private boolean bodyIsOneBox;
    /**
     * Extra hit boxes; their order fixes their entity ids in setId. Each part is built with
     * FALLEN_FROM, then 104 (the tick at which isOneBoxNow switches and the rider is released),
     * then 0, then two layouts; the fourth part has no first layout.
     */
    private final TitanPart<AttackTitanEntity>[] parts;

    /**
     * Config attributes are applied right after super, and begin later replaces maximum health
     * again using the rider's own maximum.
     */
    public AttackTitanEntity(EntityType<? extends AttackTitanEntity> type, Level level) {
        super(type, level);
        // A summoned body gives no experience.
        this.xpReward = 0;
        // Kept like a named mob; removeWhenFarAway also refuses distance despawning.
        this.setPersistenceRequired();
        // Runs during construction, so the config is read whenever an entity is created, including
        // on the client and when loading a saved titan.
        this.applyConfig();
        // Extra hit boxes that follow the body (see TitanPart).
        this.parts = new TitanPart[] {
                new TitanPart<>(this, FALLEN_FROM, TitanShape.RELEASE_TICK, 0,
                        new TitanPart.Layout(1.7f, 7.6f, -2.1, 5.2, 0),
                        new TitanPart.Layout(4.0f, 4.2f, -2.5, 4.3, 0)),
                new TitanPart<>(this, FALLEN_FROM, TitanShape.RELEASE_TICK, 0,
                        new TitanPart.Layout(1.7f, 7.6f, 2.1, 5.2, 0),
                        new TitanPart.Layout(4.0f, 4.2f, 2.5, 4.3, 0)),
                new TitanPart<>(this, FALLEN_FROM, TitanShape.RELEASE_TICK, 0,
                        new TitanPart.Layout(4.0f, 3.8f, 0, 12.3, 0),
                        new TitanPart.Layout(3.8f, 3.8f, 0, 6.8, -3.0)),
                new TitanPart<>(this, FALLEN_FROM, TitanShape.RELEASE_TICK, 0,
                        null,
                        new TitanPart.Layout(3.7f, 3.0f, 0, 0, 3.1))
        };
    }

    /**
     * Convenience constructor using the registered entity type.
     */
    public AttackTitanEntity(Level level) {
        this(ModEntities.ATTACK_TITAN.get(), level);
    }

    /**
     * Sets base attributes from config. Maximum health is 20 times the health multiplier, so a
     * multiplier of 5 gives 100 until begin rescales it to the rider.
     */
    private void applyConfig() {
        this.getAttribute(Attributes.MAX_HEALTH)
                .setBaseValue(20.0 * AttackTitanConfig.number(AttackTitanKey.HEALTH_MULTIPLIER));
        this.getAttribute(Attributes.ARMOR).setBaseValue(AttackTitanConfig.number(AttackTitanKey.ARMOR));
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(AttackTitanConfig.number(AttackTitanKey.WALK_SPEED));
        this.getAttribute(Attributes.STEP_HEIGHT)
                .setBaseValue(AttackTitanConfig.number(AttackTitanKey.STEP_HEIGHT));
    }

    /**
     * Defaults for attribute registration. applyConfig overwrites health, armor, speed and step
     * height at construction, so of these values only knockback resistance 1.0 and follow range 32
     * stay as written.
     */
    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 1000.0)
                .add(Attributes.ARMOR, 12.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.STEP_HEIGHT, 3.0)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }

    // ==== RiddenTitan bite glue ========================================================

    /**
     * Spawns the titan at the rider, scales its health to the rider's,
     * mounts the rider and marks them as an invulnerable pilot.
     */
    public void begin(ServerPlayer owner) {
        this.ownerId = owner.getUUID();
        // Health scales from the rider's maximum: a rider with 20 maximum health and a multiplier
        // of 5 gives a titan with 100.
        double maxHp = owner.getMaxHealth();
        double multiplier = AttackTitanConfig.number(AttackTitanKey.HEALTH_MULTIPLIER);
        this.getAttribute(Attributes.MAX_HEALTH).setBaseValue(maxHp * multiplier);
        // Raising the base maximum does not refill current health, so the titan is topped up
        // explicitly.
        this.setHealth(this.getMaxHealth());
        // Placed on the rider facing the rider's yaw, with pitch zeroed.
        this.moveTo(owner.getX(), owner.getY(), owner.getZ(), owner.getYRot(), 0);
        this.setYBodyRot(owner.getYRot());
        this.setYHeadRot(owner.getYRot());
        // The phase is stamped before the entity is added, so the phase clock starts at the spawn
        // tick.
        this.setPhase(TitanPhase.BITING);
        owner.level().addFreshEntity(this);
        // The force flag skips the usual mount checks.
        owner.startRiding(this, true);
        // Invulnerability and the tag always go together; freePilot and releaseStalePilot undo
        // both.
        owner.setInvulnerable(true);
        owner.addTag(PILOT_TAG);
    }

    /**
     * A player who still holds the pilot tag but does not ride a titan is
     * freed: tag removed, vulnerable again, and given slow falling.
     */
    public static void releaseStalePilot(ServerPlayer player) {
        // Nothing happens for a player without the tag, or for one still riding an
        // AttackTitanEntity.
        if (!player.getTags().contains(PILOT_TAG)
                || player.getVehicle() instanceof AttackTitanEntity) {
            return;
        }
        player.removeTag(PILOT_TAG);
        player.setInvulnerable(false);
        // Fall distance is cleared and slow falling is given for 300 ticks (15 seconds) at level
        // 0, with neither ambient nor visible particles.
        player.fallDistance = 0;
        player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 300, 0, false, false));
    }

    /** Rider logged out: end the titan they ride. */
    public static void endFor(ServerPlayer player) {
        // Only a player currently riding a titan ends it, and vanish removes it at once instead of
        // letting it collapse.
        if (player.getVehicle() instanceof AttackTitanEntity titan) {
            titan.vanish("the rider logged out");
        }
    }

    // ==== phase / move synced state ====================================================

    @Override
    public TitanKind kind() {
        return TitanKind.ATTACK;
    }

    @Override
    public TitanPhase phase() {
        // Decoded from the synced ordinal, so client and server see the same phase.
        return TitanPhase.byId(this.entityData.get(PHASE));
    }

    /**
     * Stamps the phase start with the current game time and recomputes the collapsed size at once.
     * Each call restarts the phase clock, even for the same phase. Only server-side paths in this
     * class call it; the client mirrors the change in onSyncedDataUpdated.
     */
    private void setPhase(TitanPhase phase) {
        this.entityData.set(PHASE, phase.ordinal());
        this.entityData.set(PHASE_AT, this.level().getGameTime());
        this.collapsed = phase == TitanPhase.DYING || phase == TitanPhase.CORPSE;
        this.refreshDimensions();
    }

    @Override
    public long phaseAt() {
        return this.entityData.get(PHASE_AT);
    }

    @Override
    public float titanHealth() {
        return this.getHealth();
    }

    @Override
    public float titanMaxHealth() {
        return this.getMaxHealth();
    }

    @Override
    public int heartCount() {
        // Hearts shown are 10 per unit of health multiplier, rounded; a multiplier of 2.5 gives
        // 25.
        return (int) Math.round(10 * AttackTitanConfig.number(AttackTitanKey.HEALTH_MULTIPLIER));
    }

    @Override
    public float riderClimb() {
        // Passes the phase and the ticks since it began to TitanAnchors.climb.
        return TitanAnchors.climb(this.phase(), this.level().getGameTime() - this.phaseAt());
    }

    /** Starts a move; the start time lets the controller re-trigger even when the same move is played again. */
    public void play(TitanMove move) {
        // MOVE_AT is written even when the move is unchanged, which gives the client a new start
        // time that animate uses to reset the animation.
        this.entityData.set(MOVE, move.ordinal());
        this.entityData.set(MOVE_AT, this.level().getGameTime());
    }

    public TitanMove move() {
        return TitanMove.byId(this.entityData.get(MOVE));
    }

    public long moveAt() {
        return this.entityData.get(MOVE_AT);
    }

    /** The non-looping move still within its active ticks, or null. */
    @Nullable
    private TitanMove action() {
        // LOOP moves never count as actions. A ONCE or HOLD move counts until its activeTicks have
        // passed since moveAt; a move with 20 active ticks started at 500 is the action through
        // tick 519 and null from 520.
        TitanMove move = this.move();
        if (move.kind == TitanMove.Kind.LOOP) {
            return null;
        }
        return this.level().getGameTime() - this.moveAt() < move.activeTicks() ? move : null;
    }

    @Nullable
    private ServerPlayer owner() {
        // Resolvable only on the server and only while the owner is online in the player list;
        // otherwise null.
        if (this.ownerId == null || !(this.level() instanceof ServerLevel level)) {
            return null;
        }
        return level.getServer().getPlayerList().getPlayer(this.ownerId);
    }

    /** The body uses one box as a corpse and late in the dying phase. */
    private boolean isOneBoxNow() {
        // True for a corpse, and from 104 ticks into DYING, the same tick dyingTick releases the
        // rider. tick applies a new size only when this value flips.
        TitanPhase phase = this.phase();
        return phase == TitanPhase.CORPSE
                || (phase == TitanPhase.DYING
                && this.level().getGameTime() - this.phaseAt() >= TitanShape.RELEASE_TICK);
    }

    /**
     * Sized to cover the release point as seen from the origin at yaw 0. Width is twice the
     * horizontal distance to that point plus the margin, and never under 3.6; height is the
     * point's y. A point at (3, 2, 4) gives radius 5 + 1.5 = 6.5, width 13 and height 2.
     */
    private static EntityDimensions oneBoxDimensions() {
        Vec3 anchor = TitanShape.releasePoint(Vec3.ZERO, 0);
        double radius = Math.hypot(anchor.x, anchor.z) + ONE_BOX_MARGIN_BLOCKS;
        return EntityDimensions.scalable(
                (float) Math.max(TitanShape.WIDTH, 2 * radius),
                (float) anchor.y);
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        // The one-box size takes priority over both the collapsed and the standing size.
        if (this.bodyIsOneBox) {
            return oneBoxDimensions();
        }
        // Standing the body is 3.6 wide and 16 tall; collapsed it keeps the width and drops to 9.
        return EntityDimensions.scalable(TitanShape.WIDTH,
                this.collapsed ? COLLAPSED_HEIGHT : TitanShape.HEIGHT);
    }

    /**
     * Client counterpart of setPhase: when a new synced phase arrives, collapsed and the size are
     * recomputed here.
     */
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (PHASE.equals(key)) {
            TitanPhase phase = this.phase();
            this.collapsed = phase == TitanPhase.DYING || phase == TitanPhase.CORPSE;
            this.refreshDimensions();
        }
    }

    /** True while dying or a corpse. */
    public boolean isCollapsed() {
        return this.collapsed;
    }

    @Override
    public boolean canCollideWith(Entity other) {
        // The titan never collides with its own parts.
        return !(other instanceof TitanPart<?> part && part.getParent() == this)
                && super.canCollideWith(other);
    }

    /**
     * Tells NeoForge to use getParts for the extra hit boxes.
     */
    public boolean isMultipartEntity() {
        return true;
    }

    /**
     * Returns the field itself, not a copy.
     */
    public PartEntity<?>[] getParts() {
        return this.parts;
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        // Part ids follow right after the parent's id.
        for (int i = 0; i < this.parts.length; i++) {
            // Part i gets id + i + 1, so a parent with id 40 has parts 41 to 44.
            this.parts[i].setId(id + i + 1);
        }
    }

    @Override
    public void tick() {
        // super.tick runs first, so the body has moved before its parts follow it.
        super.tick();
        for (TitanPart<AttackTitanEntity> part : this.parts) {
            part.follow(this);
        }
        // Checked every tick on both sides, so the client changes size from the synced phase clock
        // without a separate message.
        boolean oneBox = this.isOneBoxNow();
        if (oneBox != this.bodyIsOneBox) {
            this.bodyIsOneBox = oneBox;
            this.refreshDimensions();
        }
        // The client only tracks airborne ticks for animation; all phase logic stays on the
        // server, where airTicks is never counted.
        if (this.level().isClientSide) {
            // Resets to 0 on the ground and otherwise counts up; shown() reads it to choose jump
            // or fall.
            this.airTicks = this.onGround() ? 0 : this.airTicks + 1;
            return;
        }
        long now = this.level().getGameTime();
        // Looked up once per tick and handed to the phase handlers; null while the owner is
        // offline.
        ServerPlayer owner = this.owner();
        switch (this.phase()) {
            case BITING -> {
                // During the bite the rider must be online and mounted, or the titan is removed
                // outright without collapsing.
                if (owner == null || owner.getVehicle() != this) {
                    this.vanish("the rider is gone during the bite");
                    return;
                }
                // BITING lasts 36 ticks, then FORMING starts together with the FORM_UP move.
                if (now - this.phaseAt() >= TitanShape.BITE_TICKS) {
                    this.setPhase(TitanPhase.FORMING);
                    this.play(TitanMove.FORM_UP);
                }
            }
            case FORMING -> {
                if (owner == null || owner.getVehicle() != this) {
                    this.vanish("the rider is gone while it formed");
                    return;
                }
                // FORMING ends 160 ticks after it began. ALIVE then starts with the fight idle,
                // and its phase clock becomes the standing time that upkeep checks.
                if (now - this.phaseAt() >= TitanShape.FORM_UP_TICKS) {
                    this.setPhase(TitanPhase.ALIVE);
                    this.play(TitanMove.FIGHT_IDLE);
                }
            }
            case ALIVE -> this.aliveTick(owner, now);
            case DYING -> this.dyingTick(owner, now);
            case CORPSE -> {
                // The corpse despawns after the configured time.
                if (now - this.phaseAt() > AttackTitanConfig.number(AttackTitanKey.CORPSE_SECONDS)
                        * 20) {
                    this.vanish("the body is gone");
                }
            }
        }
    }

    /**
     * Holds the owner until release or vanish sets letGo, or until the body is a corpse; any other
     * passenger is let go at once.
     */
    public boolean letsGo(Entity passenger) {
        // Let go once released, as a corpse, or for anyone but the owner.
        return this.letGo
                || this.phase() == TitanPhase.CORPSE
                || !passenger.getUUID().equals(this.ownerId);
    }

    /**
     * The order is rider check, leave input, sprint, scheduled blow, queued action, then upkeep.
     * Any collapse returns early, so nothing after it runs that tick.
     */
    private void aliveTick(@Nullable ServerPlayer owner, long now) {
        // A dead, offline or dismounted rider makes the titan vanish at once.
        if (owner == null || !owner.isAlive() || owner.getVehicle() != this) {
            this.vanish("the rider is gone");
            return;
        }
        // Holding the leave input collapses the titan instead of removing it, so the rider comes
        // down through dyingTick.
        if (this.leaveHeld(owner)) {
            this.fall("the rider left");
            return;
        }
        // Sprinting follows the rider, but only while actually moving.
        this.setSprinting(owner.isSprinting() && owner.zza > 0);
        // Blows land at the move's hit frame, not at press time.
        TitanMove action = this.action();
        // The ticks since the move began pass through TitanMove.clipTick before the impact test.
        // The test runs every tick while the move is an action, so the blow lands at its hit
        // frame.
        if (action != null && action.impactsAt(TitanMove.clipTick(now - this.moveAt()))) {
            this.strike(action, owner);
        }
        // A queued ATTACK or HEAVY fires on the first tick canAct allows, provided no more than 10
        // ticks have passed since the press. The queue is cleared first so the action fires only
        // once.
        if (this.queuedAction != null && now - this.queuedAt <= QUEUE_TICKS && this.canAct()) {
            TitanAction queued = this.queuedAction;
            this.queuedAction = null;
            this.perform(queued);
        }
        // Standing time counts from the start of ALIVE.
        long standingTicks = now - this.phaseAt();
        // The time limit is checked before mana, so a titan whose time is up is not charged on
        // that tick.
        if (TitanUpkeep.timeIsUp(this.kind(), standingTicks)) {
            this.fall("its time is up");
            return;
        }
        TitanUpkeep.tellTimeLeft(owner, this.kind(), standingTicks);
        // If payMana reports failure, the titan collapses.
        if (!TitanUpkeep.payMana(owner, this.kind(), standingTicks)) {
            this.fall("the rider is out of mana");
        }
    }

    /** Whether the rider has held the leave input for the configured time. */
    private boolean leaveHeld(ServerPlayer owner) {
        // The hold time comes from config in seconds and is passed unchanged to
        // TitanLeave.countHold.
        return TitanLeave.countHold(owner, AttackTitanConfig.number(AttackTitanKey.LEAVE_HOLD_SECONDS));
    }

    private void dyingTick(@Nullable ServerPlayer owner, long now) {
        // Ticks since DYING began: the rider is released at exactly 104 and the corpse follows at
        // 120.
        long age = now - this.phaseAt();
        // The rider is set down partway through the death.
        if (age == TitanShape.RELEASE_TICK) {
            // Exact equality makes the release happen once.
            this.release(owner);
        }
        // At 120 ticks the phase becomes CORPSE, which restarts the clock the corpse timeout
        // counts from.
        if (age >= TitanShape.DEATH_TICKS) {
            this.setPhase(TitanPhase.CORPSE);
            this.play(TitanMove.CORPSE);
        }
    }

    /**
     * The rider dismounts above the release point, gets the landing
     * protection and stops being a pilot.
     */
    private void release(@Nullable ServerPlayer owner) {
        // With the owner offline nothing happens here and letGo stays false, but letsGo lets every
        // passenger go once the body is a corpse.
        if (owner == null) {
            return;
        }
        Vec3 spot = this.releaseSpot();
        this.letGo = true;
        owner.stopRiding();
        // Teleporting after stopRiding puts the rider at the release spot, one block above the
        // release point.
        owner.teleportTo(spot.x, spot.y, spot.z);
        owner.fallDistance = 0;
        // Landing protection is granted after the fall distance is cleared.
        TitanLanding.grant(owner);
        freePilot(owner);
    }

    /** Removes the pilot tag and the invulnerability that came with it. */
    private static void freePilot(ServerPlayer owner) {
        owner.removeTag(PILOT_TAG);
        owner.setInvulnerable(false);
    }

    /**
     * Ends the titan at once: the rider is set down, freed, a steam cloud
     * shows and the entity is removed.
     */
    private void vanish(String reason) {
        // Unlike fall, this skips DYING and CORPSE and removes the entity within the same call.
        ObleLinCommon.LOGGER.info("attack titan ended: {}", reason);
        this.letGo = true;
        ServerPlayer owner = this.owner();
        // Only a rider still mounted is moved, to the titan's feet. An owner who already got off
        // still has the tag and invulnerability cleared below.
        if (owner != null && owner.getVehicle() == this) {
            owner.stopRiding();
            owner.teleportTo(this.getX(), this.getY(), this.getZ());
            owner.fallDistance = 0;
        }
        if (owner != null) {
            freePilot(owner);
        }
        if (this.level() instanceof ServerLevel level) {
            // Sends 80 cloud particles centred six blocks up, spread 1.5 by 5 by 1.5, at speed
            // 0.02.
            level.sendParticles(ParticleTypes.CLOUD, this.getX(), this.getY() + 6.0, this.getZ(),
                    80, 1.5, 5.0, 1.5, 0.02);
        }
        // discard removes the entity without going through die.
        this.discard();
    }

    private boolean canAct() {
        // With no running action anything may start. Otherwise a new move may start only in the
        // last three active ticks; a 20-tick move started at 500 allows one from tick 517.
        TitanMove action = this.action();
        if (action == null) {
            return true;
        }
        // A running move may be followed up in its last 3 ticks - but never
        // out of a hurt.
        long elapsed = this.level().getGameTime() - this.moveAt();
        return action != TitanMove.HURT
                && action != TitanMove.NAPE_HIT
                && elapsed >= action.activeTicks() - 3;
    }

    // ==== actions =======================================================================

    @Override
    public void perform(TitanAction action) {
        // Only the server acts, and only while ALIVE; input in any other phase is dropped, not
        // queued.
        if (this.level().isClientSide || this.phase() != TitanPhase.ALIVE) {
            return;
        }
        // VANISH collapses the titan through fall and is checked before canAct, so it works in the
        // middle of a move.
        if (action == TitanAction.VANISH) {
            this.fall("the rider let the titan go");
            return;
        }
        long now = this.level().getGameTime();
        // One move at a time; attacks pressed while busy are queued.
        if (!this.canAct()) {
            // Only ATTACK and HEAVY are queued. A newer press replaces the older one and restarts
            // its 10-tick window.
            if (action == TitanAction.ATTACK || action == TitanAction.HEAVY) {
                this.queuedAction = action;
                this.queuedAt = now;
            }
            return;
        }
        // Cooldowns are absolute game times; an action never given one reads 0 and passes.
        if (this.readyAt.getOrDefault(action, 0L) > now) {
            return;
        }
        // Actions that map to no move return here without touching cooldowns or the chain.
        TitanMove move = switch (action) {
            // ATTACK advances chainStep while choosing its blow.
            case ATTACK -> this.nextInChain(now);
            case HEAVY -> TitanMove.OVERHAND_RIGHT;
            // Stomp only from the ground
            case STOMP -> this.onGround() ? TitanMove.STOMP : null;
            case ROAR -> TitanMove.ROAR;
            case COMBO -> TitanMove.COMBO;
            case BARRAGE -> TitanMove.BARRAGE;
            // No move for these
            case STEAM_BURST, VANISH, CHARGE, WALL_BREAK, HARDEN, LEAVE_HELD, LEAVE_LET_GO -> null;
        };
        if (move == null) {
            return;
        }
        // Only stomp, roar, combo and barrage get a cooldown, converted at 20 ticks per second:
        // 2.5 seconds gives 50 ticks.
        double cooldown = switch (action) {
            case STOMP -> AttackTitanConfig.number(AttackTitanKey.STOMP_COOLDOWN);
            case ROAR -> AttackTitanConfig.number(AttackTitanKey.ROAR_COOLDOWN);
            case COMBO -> AttackTitanConfig.number(AttackTitanKey.COMBO_COOLDOWN);
            case BARRAGE -> AttackTitanConfig.number(AttackTitanKey.BARRAGE_COOLDOWN);
            default -> 0.0;
        };
        if (cooldown > 0) {
            this.readyAt.put(action, now + (long) (cooldown * 20));
        }
        // The chain gap is counted from the end of the move's active ticks.
        this.lastBlowAt = now + move.activeTicks();
        this.play(move);
    }

    /**
     * A call within the chain gap after the previous blow plays the next
     * link; otherwise the chain starts over at the first one.
     */
    private TitanMove nextInChain(long now) {
        // A 12-tick jab started at 100 sets lastBlowAt to 112. An attack at 140 (gap 28) gives
        // CROSS_RIGHT, while one at 143 (gap 31) restarts at JAB_LEFT. After UPPERCUT_RIGHT the
        // step wraps to 0.
        boolean chaining = now - this.lastBlowAt <= CHAIN_TICKS;
        this.chainStep = chaining ? (this.chainStep + 1) % COMBO_CHAIN.length : 0;
        return COMBO_CHAIN[this.chainStep];
    }

    // ==== striking & being struck =======================================================

    /** Deals the move's hit in the area its hit kind covers. */
    private void strike(TitanMove move, @Nullable ServerPlayer owner) {
        // Damage is the configured punch scaled by a percent. Knockback strength is the same for
        // every hit kind; only the area and the upward lift differ.
        double basePunch = AttackTitanConfig.number(AttackTitanKey.PUNCH_DAMAGE);
        double knockback = AttackTitanConfig.number(AttackTitanKey.KNOCKBACK);
        // Facing direction from the yaw, used only to place the fist.
        Vec3 forward = TitanShape.forward(this.getYRot());
        switch (move.hit) {
            case GROUND -> {
                double stompRadius = AttackTitanConfig.number(AttackTitanKey.STOMP_RADIUS);
                // HERO_LANDING takes its percent from config instead of from the move; a punch of
                // 20 at 150 percent deals 30.
                double percent = move == TitanMove.HERO_LANDING
                        ? AttackTitanConfig.number(AttackTitanKey.HERO_LANDING_PERCENT)
                        : move.damagePercent;
                // A square box of stompRadius around the feet, from one block below to four above.
                AABB area = new AABB(
                        this.getX() - stompRadius, this.getY() - 1, this.getZ() - stompRadius,
                        this.getX() + stompRadius, this.getY() + 4, this.getZ() + stompRadius);
                this.hitAll(area, basePunch * percent / 100.0, knockback, 0.6, owner);
            }
            case SHOUT -> {
                double roarRadius = AttackTitanConfig.number(AttackTitanKey.ROAR_RADIUS);
                // The roar deals no damage and reaches 16 blocks up; it only pushes and lifts by
                // 0.3.
                AABB area = new AABB(
                        this.getX() - roarRadius, this.getY() - 1, this.getZ() - roarRadius,
                        this.getX() + roarRadius, this.getY() + 16, this.getZ() + roarRadius);
                this.hitAll(area, 0, knockback, 0.3, owner);
            }
            case FIST, LIFT -> {
                double reach = AttackTitanConfig.number(AttackTitanKey.REACH);
                double radius = AttackTitanConfig.number(AttackTitanKey.HIT_RADIUS);
                // The fist centre sits reach blocks ahead of the feet along the facing.
                Vec3 fist = this.position().add(forward.scale(reach));
                // From just below the feet up to the move's hit height plus two blocks
                AABB area = new AABB(
                        fist.x - radius, this.getY() - 1, fist.z - radius,
                        fist.x + radius, this.getY() + move.hitHeight + 2, fist.z + radius);
                // LIFT hits raise targets by 0.9, plain fist hits by 0.25.
                this.hitAll(area, basePunch * move.damagePercent / 100.0, knockback,
                        move.hit == TitanMove.Hit.LIFT ? 0.9 : 0.25, owner);
            }
            // Hit kinds without a case here deal nothing.
            default -> {}
        }
    }

    /**
     * Each living entity in the box is filtered first, then gets damage, knockback and lift in
     * that order, each only when its amount is positive.
     */
    private void hitAll(AABB area, double damage, double knockback, double lift, @Nullable ServerPlayer owner) {
        // Players are only hit if the config allows it
        boolean hurtsPlayers = AttackTitanConfig.flag(AttackTitanKey.HURTS_PLAYERS);
        // Blows are credited to the rider while online, otherwise to the titan itself.
        DamageSource source = owner != null
                ? this.damageSources().playerAttack(owner)
                : this.damageSources().mobAttack(this);
        // Leaves out the titan, the rider, every AttackTitanEntity, anyone sharing its vehicle,
        // players unless HURTS_PLAYERS is set, and tamed animals owned by the rider.
        List<LivingEntity> targets = this.level().getEntitiesOfClass(LivingEntity.class, area,
                other -> other != this && other.isAlive()
                        && other != owner
                        && !(other instanceof AttackTitanEntity)
                        && !this.isPassengerOfSameVehicle(other)
                        && (hurtsPlayers || !(other instanceof Player))
                        // the rider's own pets are spared
                        && (!(other instanceof TamableAnimal pet)
                                || (owner == null || !pet.isOwnedBy(owner))));
        for (LivingEntity target : targets) {
            if (damage > 0) {
                target.hurt(source, (float) damage);
            }
            // The offset is negated because LivingEntity.knockback pushes opposite to the
            // direction it is given, so targets fly away from the titan's centre.
            double dx = target.getX() - this.getX();
            double dz = target.getZ() - this.getZ();
            if (knockback > 0) {
                target.knockback(knockback, -dx, -dz);
            }
            if (lift > 0) {
                target.setDeltaMovement(target.getDeltaMovement().add(0, lift, 0));
            }
            // hurtMarked makes the server send the changed velocity to the client.
            target.hurtMarked = true;
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage is only handled on the server; the client always refuses it.
        if (this.level().isClientSide) {
            return false;
        }
        if (this.phase() != TitanPhase.ALIVE) {
            // Outside the alive phase only damage that bypasses
            // invulnerability (such as a kill command) affects it.
            if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
                // A hit that bypasses invulnerability removes the titan at once through vanish
                // instead of killing it.
                this.vanish("removed by a command");
                return true;
            }
            return false;
        }
        // The rider can't hurt their own titan, and falls don't hurt it
        Entity attacker = source.getEntity();
        // This reads as (attacker is the owner) or (fall damage). With the owner offline owner()
        // is null, and the attacker != null test keeps that half false.
        if (attacker != null && attacker == this.owner() || source.is(DamageTypeTags.IS_FALL)) {
            return false;
        }
        boolean nape = this.hitsNape(source);
        // Body hits deal BODY_PERCENT of the amount, so 40 at 25 percent is 10. Nape hits multiply
        // instead, so 40 times 3 is 120. Either figure then goes through super.hurt.
        float scaled = (float) (amount * AttackTitanConfig.number(AttackTitanKey.BODY_PERCENT) / 100.0);
        if (nape) {
            scaled = (float) (amount * AttackTitanConfig.number(AttackTitanKey.NAPE_MULTIPLIER));
        }
        // super.hurt can still refuse the hit. The flinch plays only when the hit was taken and no
        // action is running, so it never cuts a blow short.
        boolean taken = super.hurt(source, scaled);
        if (taken && this.action() == null) {
            this.play(nape ? TitanMove.NAPE_HIT : TitanMove.HURT);
        }
        return taken;
    }

    /**
     * Did this hit come from within the nape radius? Measured from the
     * direct entity's middle, or else the source position. Sources without
     * any position count as body hits.
     */
    private boolean hitsNape(DamageSource source) {
        // The hit is measured from the middle of the direct entity's height, or from the source
        // position when there is no direct entity. The nape point depends on the titan's position
        // and yaw.
        Entity direct = source.getDirectEntity();
        Vec3 from = direct != null
                ? direct.position().add(0, direct.getBbHeight() * 0.5, 0)
                : source.getSourcePosition();
        if (from == null) {
            return false;
        }
        double radius = AttackTitanConfig.number(AttackTitanKey.NAPE_RADIUS);
        // Compared squared, so a radius of 2 accepts anything within squared distance 4.
        return from.distanceToSqr(TitanShape.napePoint(this.position(), this.getYRot())) <= radius * radius;
    }

    @Override
    public void die(DamageSource source) {
        // super.die is never called, so its vanilla handling is skipped here; only a kill while
        // ALIVE has any effect.
        if (this.level().isClientSide) {
            return;
        }
        // Killed while alive: it collapses instead of being removed.
        if (this.phase() == TitanPhase.ALIVE) {
            // The kill is recorded for whatever owner() returns now, which may be null.
            TitanDeaths.recordKilled(this.owner());
            this.fall("the titan died");
        }
    }

    /**
     * Collapse: health stays above zero, the phase turns to DYING and the
     * death animation plays. The rider is released later by
     * {@link #dyingTick}.
     */
    private void fall(String reason) {
        ObleLinCommon.LOGGER.info("attack titan falls: {}", reason);
        // Health 1 keeps the entity out of vanilla death while the collapse plays.
        this.setHealth(1.0f);
        // DYING starts the 104-tick release and the 120-tick corpse timers in dyingTick.
        this.setPhase(TitanPhase.DYING);
        this.play(TitanMove.DEATH);
    }

    // ==== fall damage ===================================================================

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        // Always returns false and never applies fall damage. On the server while ALIVE, a fall of
        // at least HERO_LANDING_BLOCKS plays HERO_LANDING and one of at least 3 plays LAND; with
        // HERO_LANDING_BLOCKS at 10, a 7-block fall plays LAND. Either move replaces whatever was
        // running.
        if (!this.level().isClientSide && this.phase() == TitanPhase.ALIVE) {
            // No damage, only a landing animation
            if (fallDistance >= AttackTitanConfig.number(AttackTitanKey.HERO_LANDING_BLOCKS)) {
                this.play(TitanMove.HERO_LANDING);
            } else if (fallDistance >= 3) {
                this.play(TitanMove.LAND);
            }
        }
        return false;
    }

    // ==== movement ========================================================================

    @Override
    public void travel(Vec3 input) {
        // Without ALIVE or a player driver the body moves by plain physics; outside ALIVE its
        // input is zeroed, so it can only fall.
        LivingEntity rider = this.getControllingPassenger();
        if (this.phase() != TitanPhase.ALIVE || !(rider instanceof Player player)) {
            super.travel(this.phase() == TitanPhase.ALIVE ? input : Vec3.ZERO);
            return;
        }
        // The body turns with the rider's view.
        this.setYRot(player.getYRot());
        // The previous yaw is set too, so interpolation does not swing the body between the old
        // and new angles.
        this.yRotO = this.getYRot();
        this.setXRot(0);
        this.setRot(this.getYRot(), this.getXRot());
        this.yBodyRot = this.getYRot();
        this.yHeadRot = this.getYRot();
        // Only the side that controls the movement runs the steering; the other side zeroes
        // velocity and relies on position updates.
        if (!this.isControlledByLocalInstance()) {
            this.setDeltaMovement(Vec3.ZERO);
            return;
        }
        // Hitting moves and flinches root the body.
        TitanMove action = this.action();
        // Any action with a hit kind other than NONE, plus both flinches, zeroes forward and
        // strafe input.
        boolean rooted = action != null
                && (action.hit != TitanMove.Hit.NONE
                || action == TitanMove.HURT || action == TitanMove.NAPE_HIT);
        float zza = rooted ? 0 : player.zza;
        // Strafing runs at 60 percent of the rider's input.
        float xxa = rooted ? 0 : player.xxa * 0.6f;
        // Walking backwards at half speed
        if (zza < 0) {
            zza *= 0.5f;
        }
        double speed = this.getAttributeValue(Attributes.MOVEMENT_SPEED);
        // The sprint boost applies only when moving forward: speed 0.3 with a multiplier of 1.5
        // gives 0.45.
        if (player.isSprinting() && zza > 0) {
            speed *= AttackTitanConfig.number(AttackTitanKey.RUN_MULTIPLIER);
        }
        this.setSpeed((float) speed);
        // The jump is applied on the client, where the key press is known.
        if (this.level().isClientSide && this.onGround() && !rooted && TitanClient.jumpPressed()) {
            Vec3 motion = this.getDeltaMovement();
            this.setDeltaMovement(motion.x, AttackTitanConfig.number(AttackTitanKey.JUMP_POWER), motion.z);
            this.hasImpulse = true;
        }
        // Vertical input passes through unchanged, while the scaled strafe and forward values
        // replace the rider's.
        super.travel(new Vec3(xxa, input.y, zza));
    }

    /** The first passenger steers, if it is a player. */
    @Nullable
    @Override
    public LivingEntity getControllingPassenger() {
        // A non-player first passenger means no controller, so travel falls back to plain physics.
        return this.getFirstPassenger() instanceof Player player ? player : null;
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction move) {
        // At the feet while biting, otherwise at the rider point; on the
        // client, forming and dying follow the model's nape anchor when known.
        Vec3 target = this.phase() == TitanPhase.BITING
                ? this.position()
                : TitanShape.riderPoint(this.position(), this.getYRot());
        if (this.level().isClientSide
                && (this.phase() == TitanPhase.FORMING || this.phase() == TitanPhase.DYING)) {
            // The anchor is looked up by entity id; if none is known, the rider point computed
            // above stays.
            Vec3 nape = TitanAnchors.get(this.getId());
            if (nape != null) {
                // While forming, rise from the feet to the nape with a smoothstep ease.
                if (this.phase() == TitanPhase.FORMING) {
                    // Progress over 36 ticks from the start of FORMING, clamped to 0..1.
                    // Smoothstep then eases it: 0.5 stays 0.5, and 0.25 becomes 0.15625.
                    float f = Mth.clamp((this.level().getGameTime() - this.phaseAt()) / RISE_TICKS, 0, 1);
                    f = f * f * (3 - 2 * f);
                    target = this.position().lerp(nape, f);
                } else {
                    target = nape;
                }
            }
        }
        move.accept(passenger, target.x, target.y, target.z);
    }

    @Override
    public boolean shouldRiderSit() {
        // The rider is not put into the sitting pose.
        return false;
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // While dying the rider gets off at the release spot.
        if (this.phase() == TitanPhase.DYING) {
            // During DYING the rider gets off where release would put them; otherwise at the
            // titan's feet.
            return this.releaseSpot();
        }
        return this.position();
    }

    /** Where a released rider is set down, above the release point. */
    private Vec3 releaseSpot() {
        // The release point from the titan's position and yaw, lifted by RELEASE_LIFT_BLOCKS.
        Vec3 nape = TitanShape.releasePoint(this.position(), this.getYRot());
        return nape.add(0, RELEASE_LIFT_BLOCKS, 0);
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Admits a passenger only while the titan has none.
        return this.getPassengers().isEmpty();
    }

    @Override
    protected boolean canRide(Entity vehicle) {
        // The titan never rides anything itself.
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        // Not solid while biting.
        return this.isAlive() && this.phase() != TitanPhase.BITING;
    }

    @Override
    public boolean showVehicleHealth() {
        // No vehicle health bar is shown for the rider.
        return false;
    }

    // Not pushed, not affected by fluids or effects, no dimension change
    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // Every effect is refused.
        return false;
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        // Portal travel is refused.
        return false;
    }

    @Override
    protected boolean isImmobile() {
        // Only moves while alive
        return this.phase() != TitanPhase.ALIVE;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // No step sound
    }

    @Nullable
    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return null;
    }

    @Nullable
    @Override
    protected SoundEvent getDeathSound() {
        return null;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        // Never despawns by distance.
        return false;
    }

    // ==== persistence ===================================================================

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Only the owner, the phase ordinal and the phase age are saved. Move state, cooldowns,
        // the queue and the chain start fresh after a load.
        super.addAdditionalSaveData(tag);
        if (this.ownerId != null) {
            tag.putUUID("Owner", this.ownerId);
        }
        tag.putInt("Phase", this.phase().ordinal());
        // Age instead of absolute time, restored against the game time on load.
        tag.putLong("PhaseAge", this.level().getGameTime() - this.phaseAt());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("Owner")) {
            this.ownerId = tag.getUUID("Owner");
        }
        // Written straight to the synced data rather than through setPhase, which would restart
        // the clock. A save made 50 ticks into DYING reloads with PHASE_AT set to now minus 50.
        this.entityData.set(PHASE, tag.getInt("Phase"));
        this.entityData.set(PHASE_AT, this.level().getGameTime() - tag.getLong("PhaseAge"));
        TitanPhase phase = this.phase();
        // collapsed is derived here by hand because setPhase is bypassed.
        this.collapsed = phase == TitanPhase.DYING || phase == TitanPhase.CORPSE;
        // A corpse shows CORPSE again at once; other phases keep the default move until the next
        // play.
        if (phase == TitanPhase.CORPSE) {
            this.entityData.set(MOVE, TitanMove.CORPSE.ordinal());
        }
    }

    // ==== animation: one controller, ids from TitanMove ===============================

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A single controller named body, with 4 ticks of transition, polled through animate.
        controllers.add(new AnimationController<>(this, "body", 4, this::animate));
    }

    /**
     * Chooses the move with shown and works out its start time. It forces a reset when the same
     * move comes back with a different start, such as a second JAB_LEFT at 230 after one at 200.
     */
    private PlayState animate(AnimationState<AttackTitanEntity> state) {
        TitanMove move = this.shown(state);
        // The start time of what is shown: the phase clock for FORM_UP,
        // DEATH and CORPSE, the move clock for a running action. A new start
        // time for the same move restarts the animation.
        long base = switch (move) {
            case FORM_UP, DEATH, CORPSE -> this.phaseAt();
            // Loops and moves that are no longer running get 0, so switching between fallbacks
            // never forces a reset.
            default -> this.action() == move ? this.moveAt() : 0;
        };
        AnimationController<AttackTitanEntity> controller = state.getController();
        // A different move needs no forced reset; only the same move with a new start does.
        if (this.playedMove == move && this.playedAt != base) {
            controller.forceAnimationReset();
        }
        this.playedMove = move;
        this.playedAt = base;
        controller.setAnimation(rawAnimation(move));
        return PlayState.CONTINUE;
    }

    /** Which move the body shows right now: the phase's own move, else the
        running action, else airborne, walking or idle. */
    private TitanMove shown(AnimationState<AttackTitanEntity> state) {
        return switch (this.phase()) {
            case BITING, FORMING -> TitanMove.FORM_UP;
            case DYING -> TitanMove.DEATH;
            case CORPSE -> TitanMove.CORPSE;
            default -> {
                TitanMove action = this.action();
                if (action != null) {
                    yield action;
                }
                // airTicks is counted only on the client. Up to 3 airborne ticks keep the ground
                // animation; after that, rising faster than 0.1 within the first 11 air ticks
                // shows JUMP, and anything else shows FALL.
                if (this.airTicks > AIR_TICKS) {
                    // Only the early rise reads as a jump
                    yield this.getDeltaMovement().y > 0.1 && this.airTicks < 12
                            ? TitanMove.JUMP : TitanMove.FALL;
                }
                // isMoving comes from the GeckoLib animation state; sprinting picks RUN over WALK.
                if (state.isMoving()) {
                    yield this.isSprinting() ? TitanMove.RUN : TitanMove.WALK;
                }
                // Fight stance for a while after the last move, then idle
                yield this.level().getGameTime() - this.lastActionEnd() < FIGHT_STANCE_TICKS
                        ? TitanMove.FIGHT_IDLE : TitanMove.IDLE;
            }
        };
    }

    /**
     * End of the last move's active ticks. The idle shows the fight stance until 100 ticks after
     * it, so a move started at 300 with 20 active ticks keeps FIGHT_IDLE through tick 419.
     */
    private long lastActionEnd() {
        return this.moveAt() + this.move().activeTicks();
    }

    /**
     * Uses the move's animation id: LOOP repeats it, ONCE plays it through, HOLD stays on its last
     * frame.
     */
    private static RawAnimation rawAnimation(TitanMove move) {
        String id = move.animationId();
        return switch (move.kind) {
            case LOOP -> RawAnimation.begin().thenLoop(id);
            case ONCE -> RawAnimation.begin().thenPlay(id);
            case HOLD -> RawAnimation.begin().thenPlayAndHold(id);
        };
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder){
        // Defaults before begin or a load set real values: FIGHT_IDLE and BITING, both starting at
        // game time 0.
        super.defineSynchedData(builder);
        builder.define(MOVE, TitanMove.FIGHT_IDLE.ordinal());
        builder.define(MOVE_AT, 0L);
        builder.define(PHASE, TitanPhase.BITING.ordinal());
        builder.define(PHASE_AT, 0L);
    }
}
