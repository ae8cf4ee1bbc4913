/*
 * Runs a rideable multipart giant through a timed lifecycle of biting, forming, alive, dying and
 * corpse, with the phase and the current move each stored as an enum ordinal plus the game tick it
 * began, synced to clients. The server tick measures each phase's age against fixed tick counts to
 * advance it. While alive it checks the rider, strikes on a move's impact ticks, fires queued
 * attacks and charges upkeep. Rider input reaches perform, which picks a move and a cooldown;
 * strike turns that move into area hits, and hurt scales incoming damage by where it lands.
 * Clients read the same synced fields to choose animations, hitbox sizes and the rider's seat, so
 * both sides agree on timing without extra packets.
 */
package com.oblelin.entity;

import com.oblelin.ColossalTitanConfig;
import com.oblelin.ObleLinCommon;
import com.oblelin.registry.ModEntities;
import com.oblelin.titan.ColossalBlast;
import com.oblelin.titan.ColossalMove;
import com.oblelin.titan.ColossalShape;
import com.oblelin.titan.ColossalTitanKey;
import com.oblelin.titan.RiddenTitan;
import com.oblelin.titan.TitanAction;
import com.oblelin.titan.TitanAnchors;
import com.oblelin.titan.TitanDeaths;
import com.oblelin.titan.TitanKind;
import com.oblelin.titan.TitanLanding;
import com.oblelin.titan.TitanLeave;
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
 * The Colossal Titan, a GeckoLib mob its rider transforms into and steers.
 * Five {@link TitanPart}s follow the body, and hits near the nape deal
 * multiplied damage. Its shape and rider points live in {@link ColossalShape};
 * the moves in {@link ColossalMove}; the lifecycle is {@link TitanPhase}.
 */
public class ColossalTitanEntity extends PathfinderMob implements GeoEntity, RiddenTitan {

    /**
     * Ordinal of the running ColossalMove; with MOVE_AT (its start tick) it lets action() give the
     * same answer on server and client.
     */
    private static final EntityDataAccessor<Integer> MOVE = SynchedEntityData.defineId(ColossalTitanEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> MOVE_AT = SynchedEntityData.defineId(ColossalTitanEntity.class,
            EntityDataSerializers.LONG);
    /**
     * Ordinal of the TitanPhase; the phase age used by every timed transition is the game time
     * minus PHASE_AT.
     */
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(ColossalTitanEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> PHASE_AT = SynchedEntityData.defineId(ColossalTitanEntity.class,
            EntityDataSerializers.LONG);

    /** Tag marking a player who is riding a titan. */
    private static final String PILOT_TAG = "hyper_n_hieis_titan_pilot";
    /** How long a queued attack stays valid, in ticks. */
    private static final int QUEUE_TICKS = 16;
    /** Ticks the rider takes to rise from the bite to the nape while forming. */
    private static final float RISE_TICKS = 70.0F;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Per-action game tick at which that action's cooldown ends; an action with no entry counts as
     * ready.
     */
    private final Map<TitanAction, Long> readyAt = new EnumMap<>(TitanAction.class);

    /**
     * Rider's UUID, set in begin and saved as "Owner"; owner() looks it up among online players
     * each time, so a logged-out rider resolves to null.
     */
    @Nullable
    private UUID ownerId;
    /** The attack waiting for the running move to allow another. */
    @Nullable
    private TitanAction queuedAction;
    /**
     * Game tick of the last queued press; the queue is honoured only within QUEUE_TICKS of it.
     */
    private long queuedAt;
    /**
     * Flipped on every swat so left and right alternate; it starts false, so the first swat is the
     * left one.
     */
    private boolean swatLeft;
    /**
     * Cached from the phase on both sides (setPhase, onSyncedDataUpdated, load) so
     * getDefaultDimensions need not decode it.
     */
    private boolean collapsed;
    /** Set once the rider is being released, so the body lets them go. */
    private boolean letGo;
    /** What the client is running, and when it began. */
    private ColossalMove playedMove;
    /**
     * Start tick of playedMove as last given to the animation controller; a new start for the same
     * move triggers a reset.
     */
    private long playedAt;

    /**
     * No experience on death and persistence so it never despawns; applyConfig sets config-based
     * attributes, which begin later overrides for health.
     */
    public ColossalTitanEntity(EntityType<? extends ColossalTitanEntity> type, Level level) {
        super(type, level);
        xpReward = 0;
        setPersistenceRequired();
        applyConfig();
        parts = buildParts();
    }

    public ColossalTitanEntity(Level level) {
        this(ModEntities.COLOSSAL_TITAN.get(), level);
    }

    // --- hitboxes ------------------------------------------------------

    /** Margin around the release spot when the body becomes a single box. */
    private static final double ONE_BOX_MARGIN_BLOCKS = 1.5;

    /** Whether the body currently answers with the single lying-down box
     *  instead of its standing or collapsed size. */
    private boolean bodyIsOneBox;

    /**
     * Side is wide enough to cover the release point on either side of the centre plus the margin,
     * but never narrower than the standing width; height is the release point's height. Example: a
     * release point 10 blocks out horizontally gives 2 × (10 + 1.5) = 23, used if wider than
     * widthBlocks.
     */
    private static EntityDimensions oneBoxDimensions() {
        Vec3 nape = ColossalShape.releasePoint(Vec3.ZERO, 0.0F);
        double offset = Math.hypot(nape.x, nape.z);
        float side = (float) Math.max((float) ColossalShape.widthBlocks(), 2.0 * (offset + ONE_BOX_MARGIN_BLOCKS));
        return EntityDimensions.scalable(side, (float) nape.y);
    }

    // --- parts ---------------------------------------------------------

    private final TitanPart<ColossalTitanEntity>[] parts;

    /**
     * The five part boxes (two legs, two arms, head), scaled to the
     * Colossal's grid.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private TitanPart<ColossalTitanEntity>[] buildParts() {
        // Part sizes are given in the model's grid units and multiplied by blocksPerUnit, so
        // changing that scale resizes every part together.
        double unit = ColossalShape.blocksPerUnit();
        float leg = (float) (15 * unit);
        float legHeight = (float) (62 * unit);
        float arm = (float) (13 * unit);
        float armHeight = (float) (42 * unit);
        float head = (float) (22 * unit);

        // Where the first and last parts move once the body has fallen.
        TitanPart.Layout spine = new TitanPart.Layout((float) (34 * unit), (float) (60 * unit), 0, 0, -16 * unit);
        TitanPart.Layout neckSpine = new TitanPart.Layout((float) (24 * unit), (float) (14 * unit), 0, 85 * unit,
                -35.7 * unit);

        // The mirrored leg and arm pairs differ only in the sign of the third layout argument;
        // only the first leg and the head get a fallen layout, the others pass null.
        return new TitanPart[] {
                new TitanPart<>(this, 100, ColossalShape.RELEASE_TICK, 150, new TitanPart.Layout(leg, legHeight, -6.2 * unit, 0, 0), spine),
                new TitanPart<>(this, 100, ColossalShape.RELEASE_TICK, 150, new TitanPart.Layout(leg, legHeight, 6.2 * unit, 0, 0), null),
                new TitanPart<>(this, 100, ColossalShape.RELEASE_TICK, 150, new TitanPart.Layout(arm, armHeight, -17.8 * unit, 60 * unit, 0), null),
                new TitanPart<>(this, 100, ColossalShape.RELEASE_TICK, 150, new TitanPart.Layout(arm, armHeight, 17.8 * unit, 60 * unit, 0), null),
                new TitanPart<>(this, 100, ColossalShape.RELEASE_TICK, 150, new TitanPart.Layout(head, head, 0, 114 * unit, 0), neckSpine) };
    }

    // --- configuration -------------------------------------------------

    private void applyConfig() {
        // Health here is 20 times the multiplier, e.g. a multiplier of 50 gives 1000; begin
        // replaces it with the rider's own max health times the multiplier.
        getAttribute(Attributes.MAX_HEALTH)
                .setBaseValue(20 * ColossalTitanConfig.number(ColossalTitanKey.HEALTH_MULTIPLIER));
        getAttribute(Attributes.ARMOR).setBaseValue(ColossalTitanConfig.number(ColossalTitanKey.ARMOR));
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(ColossalTitanConfig.number(ColossalTitanKey.WALK_SPEED));
        getAttribute(Attributes.STEP_HEIGHT).setBaseValue(ColossalTitanConfig.number(ColossalTitanKey.STEP_HEIGHT));
    }

    /**
     * Type-wide defaults; applyConfig replaces health, armor, speed and step height per instance,
     * while knockback resistance 1.0 and follow range stay as given.
     */
    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 1000)
                .add(Attributes.ARMOR, 18)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.42)
                .add(Attributes.STEP_HEIGHT, 8)
                .add(Attributes.FOLLOW_RANGE, 64);
    }

    // --- transformation ------------------------------------------------

    /**
     * Spawns the Colossal at its rider, mounts the rider and starts the bite.
     */
    public void begin(ServerPlayer owner) {
        // Owner, health, position and the BITING phase are all set before addFreshEntity so the
        // entity enters the world already in that state; startRiding comes after, once it is in
        // the level.
        ownerId = owner.getUUID();
        // Its health is the rider's max health times the configured
        // multiplier, read as it begins.
        double riderHealth = owner.getMaxHealth();
        // Example: a rider with 20 max health and a multiplier of 50 gives 1000 health, and
        // setHealth then fills it.
        double multiplier = ColossalTitanConfig.number(ColossalTitanKey.HEALTH_MULTIPLIER);
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(riderHealth * multiplier);
        setHealth(getMaxHealth());
        moveTo(owner.getX(), owner.getY(), owner.getZ(), owner.getYRot(), 0.0F);
        setYBodyRot(owner.getYRot());
        setYHeadRot(owner.getYRot());
        setPhase(TitanPhase.BITING);
        // The rider stays invulnerable and tagged until freePilot clears both, on release or
        // vanish.
        owner.level().addFreshEntity(this);
        owner.startRiding(this, true);
        owner.setInvulnerable(true);
        owner.addTag(PILOT_TAG);
    }

    /** Ends the titan the player rides, if they ride one. */
    public static void endFor(ServerPlayer player) {
        // Uses vanish, so the titan is removed at once without a dying phase or a recorded death.
        if (player.getVehicle() instanceof ColossalTitanEntity titan) {
            titan.vanish("the rider logged out");
        }
    }

    @Override
    public TitanKind kind() {
        return TitanKind.COLOSSAL;
    }

    // --- phase & synchronised state ------------------------------------

    @Override
    public TitanPhase phase() {
        return TitanPhase.byId(entityData.get(PHASE));
    }

    /**
     * Stamping PHASE_AT with the current tick restarts every phase timer from zero; collapsed and
     * dimensions are updated here on the server, and clients redo the same in onSyncedDataUpdated.
     */
    private void setPhase(TitanPhase value) {
        entityData.set(PHASE, value.ordinal());
        entityData.set(PHASE_AT, level().getGameTime());
        collapsed = value == TitanPhase.DYING || value == TitanPhase.CORPSE;
        refreshDimensions();
    }

    @Override
    public long phaseAt() {
        return entityData.get(PHASE_AT);
    }

    // --- the RiddenTitan contract --------------------------------------

    @Override
    public float titanHealth() {
        return getHealth();
    }

    @Override
    public float titanMaxHealth() {
        return getMaxHealth();
    }

    /** Hearts shown: ten per unit of the configured health multiplier. */
    @Override
    public int heartCount() {
        // Example: a multiplier of 2.5 gives 25 hearts; Math.round rounds halves upward.
        return (int) Math.round(10 * ColossalTitanConfig.number(ColossalTitanKey.HEALTH_MULTIPLIER));
    }

    /** How far up the body the rider has climbed in the current phase. */
    @Override
    public float riderClimb() {
        // The climb depends only on the phase and its age, so server and client compute the same
        // value from synced data.
        return ColossalShape.climb(phase(), level().getGameTime() - phaseAt());
    }

    // --- the move it plays ---------------------------------------------

    public void play(ColossalMove move) {
        // Replaying the same move changes only MOVE_AT, which animate notices to restart the clip.
        entityData.set(MOVE, move.ordinal());
        entityData.set(MOVE_AT, level().getGameTime());
    }

    public ColossalMove move() {
        return ColossalMove.byId(entityData.get(MOVE));
    }

    public long moveAt() {
        return entityData.get(MOVE_AT);
    }

    /** The move still within its active ticks, or null for loops and
     *  finished moves. Server and client both decide. */
    @Nullable
    private ColossalMove action() {
        // Example: a non-loop move with 20 active ticks started at tick 1000 is returned through
        // tick 1019 and is null from tick 1020.
        ColossalMove move = move();
        if (move.kind == ColossalMove.Kind.LOOP) {
            return null;
        }
        return level().getGameTime() - moveAt() < move.activeTicks() ? move : null;
    }

    @Nullable
    private ServerPlayer owner() {
        // Always null on the client, before begin sets an owner, or while the owner is offline.
        if (ownerId == null || !(level() instanceof ServerLevel server)) {
            return null;
        }
        return server.getServer().getPlayerList().getPlayer(ownerId);
    }

    /**
     * Tick 114 of dying is the same tick dyingTick releases the rider, so the body swaps to the
     * single box as the rider is put off.
     */
    private boolean isOneBoxNow() {
        TitanPhase phase = phase();
        return phase == TitanPhase.CORPSE
                || (phase == TitanPhase.DYING
                        && level().getGameTime() - phaseAt() >= ColossalShape.RELEASE_TICK);
    }

    /**
     * The one-box flag wins over both other sizes; otherwise the width is fixed and only the
     * height changes with collapse.
     */
    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        if (bodyIsOneBox) {
            return oneBoxDimensions();
        }
        return EntityDimensions.scalable(
                (float) ColossalShape.widthBlocks(),
                collapsed ? ColossalShape.collapsedHeight() : ColossalShape.standingHeight());
    }

    /**
     * Clients never call setPhase, so they derive collapsed and resize here when the synced phase
     * arrives.
     */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (PHASE.equals(key)) {
            TitanPhase phase = phase();
            collapsed = phase == TitanPhase.DYING || phase == TitanPhase.CORPSE;
            refreshDimensions();
        }
    }

    /** Whether the body is dying or a corpse. */
    public boolean isCollapsed() {
        return collapsed;
    }

    // --- parts follow the rigid ----------------------------------------

    @Override
    public boolean canCollideWith(Entity other) {
        // The parts are this body, not separate walls.
        return !(other instanceof TitanPart<?> part && part.getParent() == this) && super.canCollideWith(other);
    }

    /**
     * Tells the multipart handling to look at getParts for extra hit targets.
     */
    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return parts;
    }

    /**
     * Parts take the ids right after the body, e.g. body 500 gives parts 501 to 505, so both sides
     * map the same part ids without syncing them.
     */
    @Override
    public void setId(int id) {
        super.setId(id);
        for (int i = 0; i < parts.length; i++) {
            parts[i].setId(id + i + 1);
        }
    }

    /**
     * Parts follow and the one-box check run on both sides because they depend only on synced
     * state; everything after the client return is server logic.
     */
    @Override
    public void tick() {
        super.tick();
        for (TitanPart<ColossalTitanEntity> part : parts) {
            part.follow(this);
        }
        boolean one = isOneBoxNow();
        // Dimensions refresh only when the flag actually changes, not every tick.
        if (one != bodyIsOneBox) {
            bodyIsOneBox = one;
            refreshDimensions();
        }
        if (level().isClientSide) {
            return;
        }
        long now = level().getGameTime();
        ServerPlayer owner = owner();
        switch (phase()) {
            case BITING -> {
                // A rider who dismounts or is offline during the bite ends the titan at once.
                if (owner == null || owner.getVehicle() != this) {
                    vanish("the rider is gone during the bite");
                    break;
                }
                // After 44 ticks of biting it starts forming, plays the form-up and sets off the
                // blast at its feet with the rider as source.
                if (now - phaseAt() >= ColossalShape.BITE_TICKS) {
                    setPhase(TitanPhase.FORMING);
                    play(ColossalMove.FORM_UP);
                    ColossalBlast.go(level(), position(), owner);
                }
            }
            case FORMING -> {
                if (owner == null || owner.getVehicle() != this) {
                    vanish("the rider is gone while it formed");
                    break;
                }
                // After 180 ticks of forming it becomes alive and idle; upkeep timing starts from
                // this phase change.
                if (now - phaseAt() >= ColossalShape.FORM_UP_TICKS) {
                    setPhase(TitanPhase.ALIVE);
                    play(ColossalMove.IDLE);
                }
            }
            case ALIVE -> aliveTick(owner, now);
            case DYING -> dyingTick(owner, now);
            case CORPSE -> {
                // Seconds are turned into ticks: 30 seconds gives 600, and the comparison is
                // strict, so the body goes at age 601.
                if (now - phaseAt() > ColossalTitanConfig.number(ColossalTitanKey.CORPSE_SECONDS) * 20) {
                    vanish("the body is gone");
                }
            }
            default -> {
            }
        }
    }

    /**
     * letGo is never cleared in this class, so once set every passenger is let go.
     */
    public boolean letsGo(Entity passenger) {
        // Only the owner is held, and only until released or the body is a
        // corpse.
        return letGo || phase() == TitanPhase.CORPSE || !passenger.getUUID().equals(ownerId);
    }

    /**
     * Order matters: rider checks come first, leaving is checked before any strike, and every fall
     * returns so no strike, queue or upkeep runs on the same tick after it.
     */
    private void aliveTick(@Nullable ServerPlayer owner, long now) {
        if (owner == null || !owner.isAlive() || owner.getVehicle() != this) {
            vanish("the rider is gone");
            return;
        }
        if (leaveHeld(owner)) {
            fall("the rider left");
            return;
        }
        ColossalMove action = action();
        // Elapsed ticks since the move began pass through ColossalMove.clipTick before asking
        // whether this tick is an impact, so each impact tick strikes once.
        if (action != null && action.impactsAt(ColossalMove.clipTick(now - moveAt()))) {
            strike(action, owner);
        }
        // Example: a press queued at tick 1000 may fire up to tick 1016; after that it is not
        // performed but stays until a new press replaces it.
        if (queuedAction != null && now - queuedAt <= QUEUE_TICKS && canAct()) {
            TitanAction queued = queuedAction;
            // Cleared before perform, so a cooldown refusal inside perform drops the press instead
            // of retrying it every tick.
            queuedAction = null;
            perform(queued);
        }
        // Time limit and mana upkeep.
        long aliveTicks = now - phaseAt();
        // The time limit is checked before mana, so a titan whose time is up falls without a last
        // payment.
        if (TitanUpkeep.timeIsUp(kind(), aliveTicks)) {
            fall("its time is up");
            return;
        }
        TitanUpkeep.tellTimeLeft(owner, kind(), aliveTicks);
        if (!TitanUpkeep.payMana(owner, kind(), aliveTicks)) {
            fall("the rider is out of mana");
        }
    }

    /** Whether the rider has held leave for the configured time. */
    private boolean leaveHeld(ServerPlayer owner) {
        return TitanLeave.countHold(owner, ColossalTitanConfig.number(ColossalTitanKey.LEAVE_HOLD_SECONDS));
    }

    private void dyingTick(@Nullable ServerPlayer owner, long now) {
        // The release fires only on the tick where the age equals 114 exactly; at 150 ticks the
        // body becomes a corpse.
        long age = now - phaseAt();
        if (age == ColossalShape.RELEASE_TICK) {
            release(owner);
        }
        if (age >= ColossalShape.DEATH_TICKS) {
            setPhase(TitanPhase.CORPSE);
            play(ColossalMove.CORPSE);
        }
    }

    /**
     * Puts the rider off at the release spot, with a safe landing and slow
     * falling.
     */
    private void release(@Nullable ServerPlayer owner) {
        // letGo is set before stopRiding so letsGo reports release during the dismount; the
        // teleport after it puts the rider at the release spot regardless of the dismount
        // location.
        if (owner == null) {
            return;
        }
        Vec3 landing = releaseSpot();
        letGo = true;
        owner.stopRiding();
        owner.teleportTo(landing.x, landing.y, landing.z);
        owner.fallDistance = 0.0F;
        TitanLanding.grant(owner);
        // Slow falling for 200 ticks at level 0, with no ambient flag and no particles.
        owner.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 200, 0, false, false));
        freePilot(owner);
    }

    /** Clears the pilot tag and makes the rider vulnerable again. */
    private static void freePilot(ServerPlayer owner) {
        owner.removeTag(PILOT_TAG);
        owner.setInvulnerable(false);
    }

    /**
     * Removes the titan at once, dropping a still-mounted rider where it
     * stands.
     */
    private void vanish(String reason) {
        // The rider is dropped at the body's feet only if still mounted, but freePilot runs for
        // any online owner so tag and invulnerability are cleared even after an earlier dismount.
        ObleLinCommon.LOGGER.info("colossal titan ended: {}", reason);
        letGo = true;
        ServerPlayer owner = owner();
        if (owner != null && owner.getVehicle() == this) {
            owner.stopRiding();
            owner.teleportTo(getX(), getY(), getZ());
            owner.fallDistance = 0.0F;
        }
        if (owner != null) {
            freePilot(owner);
        }
        if (level() instanceof ServerLevel server) {
            // The cloud burst is centred at 40% of the body's height and spread 6, 16 and 6 blocks
            // on each axis.
            server.sendParticles(ParticleTypes.CLOUD, getX(), getY() + ColossalShape.heightBlocks() * 0.4, getZ(), 240,
                    6.0, 16.0, 6.0, 0.02);
        }
        // discard removes the entity without death handling, so nothing is recorded in
        // TitanDeaths.
        discard();
    }

    // --- acting --------------------------------------------------------

    /**
     * A new move may start once the running one is within its last four
     * active ticks.
     */
    private boolean canAct() {
        // Example: a move with 20 active ticks started at tick 1000 allows a new one from tick
        // 1016; a looping or finished move always allows it.
        ColossalMove action = action();
        if (action == null) {
            return true;
        }
        return level().getGameTime() - moveAt() >= action.activeTicks() - 4;
    }

    @Override
    public void perform(TitanAction action) {
        // Ignored on the client and outside the alive phase; VANISH makes the body fall at once,
        // even mid-swing.
        if (level().isClientSide || phase() != TitanPhase.ALIVE) {
            return;
        }
        if (action == TitanAction.VANISH) {
            fall("the rider let the titan go");
            return;
        }
        long now = level().getGameTime();
        // Mid-swing, the two attacks share one queue; the last press wins
        // and fires once the running move allows it.
        if (!canAct()) {
            // Only ATTACK and HEAVY are queued; any other press while busy is dropped.
            if (action == TitanAction.ATTACK || action == TitanAction.HEAVY) {
                queuedAction = action;
                queuedAt = now;
            }
            return;
        }
        // The cooldown is checked after the busy check, so a queued press fired later can still be
        // refused by its cooldown.
        if (readyAt.getOrDefault(action, 0L) > now) {
            return;
        }
        ColossalMove move = switch (action) {
            case ATTACK -> nextSwat();
            case HEAVY -> ColossalMove.KICK_RIGHT;
            // Stomp needs the body on the ground; off the ground it does nothing and starts no
            // cooldown.
            case STOMP -> onGround() ? ColossalMove.STOMP : null;
            case ROAR -> ColossalMove.ROAR;
            case STEAM_BURST -> ColossalMove.STEAM_BURST;
            // The Colossal has no move for these.
            case COMBO, BARRAGE, VANISH, CHARGE, WALL_BREAK, HARDEN, LEAVE_HELD, LEAVE_LET_GO -> null;
        };
        if (move == null) {
            return;
        }
        // Seconds become ticks from now: a 1.5-second cooldown at tick 1000 makes the action ready
        // at 1030. A zero or negative value records no cooldown.
        double seconds = switch (action) {
            case ATTACK -> ColossalTitanConfig.number(ColossalTitanKey.SWAT_COOLDOWN);
            case HEAVY -> ColossalTitanConfig.number(ColossalTitanKey.KICK_COOLDOWN);
            case STOMP -> ColossalTitanConfig.number(ColossalTitanKey.STOMP_COOLDOWN);
            case ROAR -> ColossalTitanConfig.number(ColossalTitanKey.ROAR_COOLDOWN);
            case STEAM_BURST -> ColossalTitanConfig.number(ColossalTitanKey.STEAM_COOLDOWN);
            default -> 0.0;
        };
        if (seconds > 0) {
            readyAt.put(action, now + (long) (seconds * 20));
        }
        play(move);
    }

    private ColossalMove nextSwat() {
        swatLeft = !swatLeft;
        return swatLeft ? ColossalMove.SWAT_LEFT : ColossalMove.SWAT_RIGHT;
    }

    // --- damage dealt --------------------------------------------------

    /**
     * Hits everything in the area of the given move.
     */
    private void strike(ColossalMove move, @Nullable ServerPlayer owner) {
        // Damage is the configured blow damage times the move's percent over 100, e.g. 40 × 150 /
        // 100 = 60; every area is an axis-aligned box, not turned with the body.
        double base = ColossalTitanConfig.number(ColossalTitanKey.BLOW_DAMAGE);
        double knockback = ColossalTitanConfig.number(ColossalTitanKey.KNOCKBACK);
        double height = ColossalShape.heightBlocks();
        Vec3 forward = TitanShape.forward(getYRot());
        switch (move.hit) {
            case NONE -> {
            }
            case HAND -> {
                double reach = ColossalTitanConfig.number(ColossalTitanKey.REACH);
                double radius = ColossalTitanConfig.number(ColossalTitanKey.HIT_RADIUS);
                // The hand box is centred REACH blocks ahead, HIT_RADIUS each way, and runs from 2
                // blocks below the feet to 70% of the body's height.
                Vec3 centre = position().add(forward.scale(reach));
                AABB box = new AABB(centre.x - radius, getY() - 2, centre.z - radius,
                        centre.x + radius, getY() + height * 0.7, centre.z + radius);
                hitAll(box, base * move.damagePercent / 100.0, knockback, 0.9, 0, owner);
            }
            case KICK -> {
                double reach = ColossalTitanConfig.number(ColossalTitanKey.REACH);
                double radius = ColossalTitanConfig.number(ColossalTitanKey.HIT_RADIUS);
                Vec3 centre = position().add(forward.scale(reach));
                // The kick box reaches only 35% of the height, pushes 1.6 times harder with less
                // lift, and breaks through at 12% of the height at the same centre.
                AABB box = new AABB(centre.x - radius, getY() - 2, centre.z - radius,
                        centre.x + radius, getY() + height * 0.35, centre.z + radius);
                hitAll(box, base * move.damagePercent / 100.0, knockback * 1.6, 0.5, 0, owner);
                // And it leaves a hole clean through the wall it kicked.
                ColossalBlast.kickThrough(level(), centre.add(0, height * 0.12, 0));
            }
            case GROUND -> {
                // Centred on the body itself and only 20% of its height tall.
                double radius = ColossalTitanConfig.number(ColossalTitanKey.STOMP_RADIUS);
                AABB box = new AABB(getX() - radius, getY() - 2, getZ() - radius, getX() + radius, getY() + height * 0.2,
                        getZ() + radius);
                hitAll(box, base * move.damagePercent / 100.0, knockback, 0.8, 0, owner);
            }
            case SHOUT -> {
                // The roar deals no damage; it only pushes and lifts everything up to full height.
                double radius = ColossalTitanConfig.number(ColossalTitanKey.ROAR_RADIUS);
                AABB box = new AABB(getX() - radius, getY() - 2, getZ() - radius, getX() + radius, getY() + height,
                        getZ() + radius);
                hitAll(box, 0.0, knockback * 0.8, 0.3, 0, owner);
            }
            case STEAM -> {
                // Steam uses its own percent of the blow damage and sets targets alight for the
                // configured seconds, rounded to whole seconds.
                double radius = ColossalTitanConfig.number(ColossalTitanKey.STEAM_RADIUS);
                double percent = ColossalTitanConfig.number(ColossalTitanKey.STEAM_PERCENT);
                int burn = (int) Math.round(ColossalTitanConfig.number(ColossalTitanKey.STEAM_BURN_SECONDS));
                AABB box = new AABB(getX() - radius, getY() - 2, getZ() - radius, getX() + radius, getY() + height,
                        getZ() + radius);
                hitAll(box, base * percent / 100.0, knockback * 1.3, 0.6, burn, owner);
            }
        }
    }

    private void hitAll(AABB area, double damage, double knockback, double lift, int burnSeconds,
                        @Nullable ServerPlayer owner) {
        // Hits count as the rider's player attack while the rider is online, otherwise as this
        // mob's attack.
        boolean hurtsPlayers = ColossalTitanConfig.flag(ColossalTitanKey.HURTS_PLAYERS);
        DamageSource source = owner != null
                ? damageSources().playerAttack(owner)
                : damageSources().mobAttack(this);
        // Spared: this body, dead entities, the rider, any ridden titan, entities sharing a
        // vehicle with it, players unless the config allows, and tamed animals owned by the rider.
        List<LivingEntity> targets = level().getEntitiesOfClass(LivingEntity.class, area, entity ->
                entity != this && entity.isAlive()
                        && entity != owner
                        && !(entity instanceof RiddenTitan)
                        && !isPassengerOfSameVehicle(entity)
                        && (hurtsPlayers || !(entity instanceof Player))
                        && !(entity instanceof TamableAnimal tamed
                        && owner != null && tamed.isOwnedBy(owner)));
        for (LivingEntity entity : targets) {
            if (damage > 0) {
                entity.hurt(source, (float) damage);
            }
            if (burnSeconds > 0) {
                entity.igniteForSeconds(burnSeconds);
            }
            // LivingEntity.knockback pushes opposite to the vector it is given, so passing the
            // negated offset pushes targets away from the body's centre.
            double dx = entity.getX() - getX();
            double dz = entity.getZ() - getZ();
            if (knockback > 0) {
                entity.knockback(knockback, -dx, -dz);
            }
            if (lift > 0) {
                entity.setDeltaMovement(entity.getDeltaMovement().add(0, lift, 0));
            }
            // Marks the target so its new velocity is sent to clients.
            entity.hurtMarked = true;
        }
    }

    // --- taking it out -------------------------------------------------

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage is only handled on the server; the client always reports no hit.
        if (level().isClientSide) {
            return false;
        }
        // Outside the alive phase all damage is ignored, except damage that bypasses
        // invulnerability, which removes the body at once.
        if (phase() != TitanPhase.ALIVE) {
            // Outside its living phase only damage that bypasses
            // invulnerability, such as a kill command, removes it.
            if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
                vanish("removed by a command");
                return true;
            }
            return false;
        }
        Entity attacker = source.getEntity();
        // The rider's own hits and all fall damage never count.
        if ((attacker != null && attacker == owner()) || source.is(DamageTypeTags.IS_FALL)) {
            return false;
        }
        boolean nape = hitsNape(source);
        // The body takes a configured share of the damage; the nape takes a
        // configured multiple of it.
        float scaled = (float) (amount * ColossalTitanConfig.number(ColossalTitanKey.BODY_PERCENT) / 100.0);
        if (nape) {
            scaled = (float) (amount * ColossalTitanConfig.number(ColossalTitanKey.NAPE_MULTIPLIER));
        }
        return super.hurt(source, scaled);
    }

    /**
     * Whether the damage came in through the nape, measured where the hit
     * came from against where the nape now sits.
     */
    private boolean hitsNape(DamageSource source) {
        // Measured from the direct entity's mid-height, such as a projectile or the attacker, or
        // else from the source position; with neither the hit never counts as the nape.
        Entity direct = source.getDirectEntity();
        Vec3 from = direct != null
                ? direct.position().add(0, direct.getBbHeight() * 0.5, 0)
                : source.getSourcePosition();
        if (from == null) {
            return false;
        }
        double radius = ColossalTitanConfig.number(ColossalTitanKey.NAPE_RADIUS);
        Vec3 nape = ColossalShape.napePoint(position(), getYRot());
        // Squared distances avoid a square root: a radius of 3 accepts hits within a squared
        // distance of 9.
        return from.distanceToSqr(nape) <= radius * radius;
    }

    @Override
    public void die(DamageSource source) {
        // Only a death during the alive phase counts; the owner passed to TitanDeaths may be null
        // if offline.
        if (level().isClientSide || phase() != TitanPhase.ALIVE) {
            return;
        }
        // Record the kill before the body falls.
        TitanDeaths.recordKilled(owner());
        fall("the titan died");
    }

    private void fall(String reason) {
        ObleLinCommon.LOGGER.info("colossal titan falls: {}", reason);
        // Health goes back to 1 so the body stays alive through the dying and corpse phases, which
        // the tick needs to keep running.
        setHealth(1.0F);
        setPhase(TitanPhase.DYING);
        play(ColossalMove.DEATH);
    }

    /**
     * Takes no fall damage.
     */
    @Override
    public boolean causeFallDamage(float distance, float damageMultiplier, DamageSource source) {
        return false;
    }

    // --- riding --------------------------------------------------------

    /**
     * While alive and ridden, the body faces where the rider looks, never
     * pitches, and walks by the rider's keys.
     */
    @Override
    public void travel(Vec3 input) {
        // Out of the alive phase it moves with zero input; alive but not ridden by a player, it
        // travels normally.
        LivingEntity rider = getControllingPassenger();
        if (phase() != TitanPhase.ALIVE || !(rider instanceof Player player)) {
            super.travel(phase() == TitanPhase.ALIVE ? input : Vec3.ZERO);
            return;
        }
        // yRotO, body and head are set alongside the yaw so the body snaps to the rider's facing
        // without turning smoothly.
        setYRot(player.getYRot());
        yRotO = getYRot();
        setXRot(0.0F);
        setRot(getYRot(), 0.0F);
        yBodyRot = getYRot();
        yHeadRot = getYRot();
        // Only the side that controls the movement applies input; elsewhere motion is cleared.
        if (!isControlledByLocalInstance()) {
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        // Rooted while a hitting move runs; strafing and backing off are
        // slower than walking forward.
        ColossalMove action = action();
        boolean rooted = action != null && action.hit != ColossalMove.Hit.NONE;
        // Backing off is halved and strafing is 0.4 of full input, e.g. full back input of -1
        // becomes -0.5 and full strafe 0.4.
        float forward = rooted ? 0.0F : player.zza;
        float strafe = rooted ? 0.0F : player.xxa * 0.4F;
        if (forward < 0.0F) {
            forward *= 0.5F;
        }
        // Walking speed is read from the attribute every tick, so the configured WALK_SPEED
        // applies at once.
        setSpeed((float) getAttributeValue(Attributes.MOVEMENT_SPEED));
        super.travel(new Vec3(strafe, input.y, forward));
    }

    @Override
    @Nullable
    public LivingEntity getControllingPassenger() {
        return getFirstPassenger() instanceof Player player ? player : null;
    }

    @Override
    protected void positionRider(Entity passenger, MoveFunction place) {
        // In the bite the rider sits at the body's feet; otherwise at the riderPoint for the
        // body's position and yaw.
        Vec3 seat = phase() == TitanPhase.BITING
                // Held in the jaw, not up in the head.
                ? position()
                : ColossalShape.riderPoint(position(), getYRot());
        // On the client, forming and dying follow the nape anchor kept for
        // this entity: forming eases the rider up from the bite to the nape,
        // dying lowers them with the climb.
        if (level().isClientSide && (phase() == TitanPhase.FORMING || phase() == TitanPhase.DYING)) {
            // Without a stored nape anchor the client keeps the ordinary seat.
            Vec3 nape = TitanAnchors.get(getId());
            if (nape != null) {
                seat = nape;
                if (phase() == TitanPhase.FORMING) {
                    float progress = Mth.clamp(
                            (level().getGameTime() - phaseAt()) / RISE_TICKS, 0.0F, 1.0F);
                    // Smoothstep easing: at 35 of 70 ticks the progress stays 0.5; at 17.5 ticks
                    // it is 0.25, eased to 0.15625.
                    progress = progress * progress * (3.0F - 2.0F * progress);
                    seat = position().lerp(nape, progress);
                }
                if (phase() == TitanPhase.DYING) {
                    // While dying the rider is lowered by eye height times the part of the climb
                    // not yet done.
                    seat = seat.subtract(0, passenger.getEyeHeight() * (1.0F - riderClimb()), 0);
                }
            }
        }
        place.accept(passenger, seat.x, seat.y, seat.z);
    }

    @Override
    public boolean shouldRiderSit() {
        return false;
    }

    /**
     * While dying the rider gets off at the release spot; otherwise at the
     * body's position.
     */
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // Dying dismounts go to the release spot by the nape; otherwise the rider gets off at the
        // body's feet.
        return phase() == TitanPhase.DYING ? releaseSpot() : position();
    }

    /** One block above the release point by the nape. */
    private Vec3 releaseSpot() {
        Vec3 nape = ColossalShape.releasePoint(position(), getYRot());
        return nape.add(0, 1, 0);
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Holds one passenger at most.
        return getPassengers().isEmpty();
    }

    @Override
    protected boolean canRide(Entity vehicle) {
        return false;
    }

    // --- being solid ---------------------------------------------------

    @Override
    public boolean canBeCollidedWith() {
        // Not solid while biting, so it does not push against the rider held in its jaw.
        return isAlive() && phase() != TitanPhase.BITING;
    }

    @Override
    public boolean showVehicleHealth() {
        return false;
    }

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
        return false;
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        return false;
    }

    @Override
    protected boolean isImmobile() {
        // Outside the alive phase it takes no movement input.
        return phase() != TitanPhase.ALIVE;
    }

    // --- not a mob that can fidget -------------------------------------

    @Override
    protected void playStepSound(BlockPos position, BlockState block) {
        // No step sounds.
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return null;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return null;
    }

    // --- bookkeeping ---------------------------------------------------

    @Override
    public boolean removeWhenFarAway(double distanceSqr) {
        // Never removed for distance.
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (ownerId != null) {
            tag.putUUID("Owner", ownerId);
        }
        tag.putInt("Phase", phase().ordinal());
        // The phase age is saved rather than its start tick; on load the start is rebuilt as the
        // current time minus the age, e.g. age 50 loaded at tick 9000 gives a start of 8950.
        tag.putLong("PhaseAge", level().getGameTime() - phaseAt());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("Owner")) {
            ownerId = tag.getUUID("Owner");
        }
        // Phase and its start are written straight to synced data; setPhase is not used so the
        // timer is not reset to zero.
        entityData.set(PHASE, tag.getInt("Phase"));
        entityData.set(PHASE_AT, level().getGameTime() - tag.getLong("PhaseAge"));
        TitanPhase phase = phase();
        collapsed = phase == TitanPhase.DYING || phase == TitanPhase.CORPSE;
        // The move is not saved, so a reloaded corpse is set to its corpse pose instead of the
        // default idle.
        if (phase == TitanPhase.CORPSE) {
            entityData.set(MOVE, ColossalMove.CORPSE.ordinal());
        }
    }

    // --- animation -----------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller, body, with a 6-tick blend between animations.
        controllers.add(new AnimationController<>(this, "body", 6, this::animate));
    }

    /**
     * Form-up, death and corpse use the phase start as their start tick; other moves use their own
     * start while active and 0 otherwise, so loops never count as replayed.
     */
    private PlayState animate(AnimationState<ColossalTitanEntity> state) {
        ColossalMove move = shown(state);
        long startedAt = switch (move) {
            case FORM_UP -> phaseAt();
            case DEATH, CORPSE -> phaseAt();
            default -> action() == move ? moveAt() : 0L;
        };
        AnimationController<ColossalTitanEntity> controller = state.getController();
        if (playedMove == move && playedAt != startedAt) {
            // The same clip, played again: a second swing should not pick
            // up where the first froze.
            controller.forceAnimationReset();
        }
        playedMove = move;
        playedAt = startedAt;
        controller.setAnimation(rawAnimation(move));
        return PlayState.CONTINUE;
    }

    /**
     * Phase decides first; only while alive does an active move show, and otherwise walking or
     * idle by whether the body is moving.
     */
    private ColossalMove shown(AnimationState<ColossalTitanEntity> state) {
        return switch (phase()) {
            case BITING, FORMING -> ColossalMove.FORM_UP;
            case DYING -> ColossalMove.DEATH;
            case CORPSE -> ColossalMove.CORPSE;
            default -> {
                ColossalMove action = action();
                if (action != null) {
                    yield action;
                }
                yield state.isMoving() ? ColossalMove.WALK : ColossalMove.IDLE;
            }
        };
    }

    /**
     * Loops repeat, one-shot moves play once, and hold moves stop on their last frame.
     */
    private static RawAnimation rawAnimation(ColossalMove move) {
        String id = move.animationId();
        return switch (move.kind) {
            case LOOP -> RawAnimation.begin().thenLoop(id);
            case ONCE -> RawAnimation.begin().thenPlay(id);
            case HOLD -> RawAnimation.begin().thenPlayAndHold(id);
        };
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // A newly created body starts idle in the biting phase, with both start ticks at 0 until
        // begin sets them.
        builder.define(MOVE, ColossalMove.IDLE.ordinal());
        builder.define(MOVE_AT, 0L);
        builder.define(PHASE, TitanPhase.BITING.ordinal());
        builder.define(PHASE_AT, 0L);
    }
}
