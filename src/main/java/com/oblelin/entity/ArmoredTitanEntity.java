/*
 * Runs a rideable giant through the phases BITING, FORMING, ALIVE, DYING and CORPSE, kept in
 * synced entity data so that server logic and client rendering read the same phase, move and
 * timers. The server advances phases in tick. While ALIVE, aliveTick runs the rider's actions:
 * perform maps a TitanAction to an ArmoredMove and sets cooldowns and timers, and strike applies
 * hit boxes on the move's impact ticks. Incoming damage passes through throughThePlates, which
 * splits it between per-zone plate health (updated only on the server) and the body; the plate
 * stages are packed into the synced PLATES value. Five TitanPart hurtboxes follow the body each
 * tick on both sides, and late in death the body switches to one wider box.
 */
package com.oblelin.entity;

import com.oblelin.ArmoredTitanConfig;
import com.oblelin.ObleLinCommon;
import com.oblelin.registry.ModEntities;
import com.oblelin.titan.ArmoredBlast;
import com.oblelin.titan.ArmoredMove;
import com.oblelin.titan.ArmoredPlates;
import com.oblelin.titan.ArmoredShape;
import com.oblelin.titan.ArmoredTitanKey;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
 * The Armored Titan: a giant the player rides and fights with in melee.
 *
 * <p>Damage it takes is split between its armour plates and its body, and
 * it can harden to take less for a while.</p>
 */
public class ArmoredTitanEntity extends PathfinderMob implements GeoEntity, RiddenTitan {

	/**
	 * Ordinal of the current ArmoredMove, synced so the client animation matches the server's
	 * move.
	 */
	private static final EntityDataAccessor<Integer> MOVE =
			SynchedEntityData.defineId(ArmoredTitanEntity.class, EntityDataSerializers.INT);
	/**
	 * Game time the current move was played; action(), canAct and the impact check all count from
	 * it.
	 */
	private static final EntityDataAccessor<Long> MOVE_AT =
			SynchedEntityData.defineId(ArmoredTitanEntity.class, EntityDataSerializers.LONG);
	/**
	 * Ordinal of the TitanPhase; a change also recomputes collapsed and the size on the client
	 * through onSyncedDataUpdated.
	 */
	private static final EntityDataAccessor<Integer> PHASE =
			SynchedEntityData.defineId(ArmoredTitanEntity.class, EntityDataSerializers.INT);
	/**
	 * Game time the phase began; every phase timer, the upkeep age and the saved PhaseAge are
	 * measured from it.
	 */
	private static final EntityDataAccessor<Long> PHASE_AT =
			SynchedEntityData.defineId(ArmoredTitanEntity.class, EntityDataSerializers.LONG);
	/** Packed plate stages, see {@link ArmoredPlates}. */
	private static final EntityDataAccessor<Integer> PLATES =
			SynchedEntityData.defineId(ArmoredTitanEntity.class, EntityDataSerializers.INT);
	/** When hardening started; the hardening animation restarts from it. */
	private static final EntityDataAccessor<Long> HARDEN_AT =
			SynchedEntityData.defineId(ArmoredTitanEntity.class, EntityDataSerializers.LONG);
	/**
	 * Game time hardening ends; fall sets it to 0, which ends hardening at once.
	 */
	private static final EntityDataAccessor<Long> HARDEN_UNTIL =
			SynchedEntityData.defineId(ArmoredTitanEntity.class, EntityDataSerializers.LONG);
	/**
	 * Game time the charge ends; setting it to the current time or to 0 stops the charge at once,
	 * as chargeTick and fall do.
	 */
	private static final EntityDataAccessor<Long> CHARGE_UNTIL =
			SynchedEntityData.defineId(ArmoredTitanEntity.class, EntityDataSerializers.LONG);

	/** Marks the player while they pilot the titan. */
	private static final String PILOT_TAG = "hyper_n_hieis_titan_pilot";
	/**
	 * A buffered attack only runs within 16 ticks of being pressed; after that it never runs.
	 */
	private static final int QUEUE_TICKS = 16;
	private static final long FALLEN_FROM = 70L;
	private static final long STANDS_FROM = 140L;
	/**
	 * Ticks over which the client seat rises from the titan's feet to the nape anchor while
	 * forming.
	 */
	private static final float RISE_TICKS = 110.0f;
	/**
	 * Converts configured seconds into game ticks throughout.
	 */
	private static final int TICKS_PER_SECOND = 20;
	/** Speed multiplier while sprinting. */
	private static final float RUN_SPEED_SHARE = 1.7f;
	/** Turns the configured charge speed into the movement attribute's scale. */
	private static final float GROUND_SPEED_TO_BLOCKS = 0.45f;
	/** Height above the release point where the rider is set down. */
	private static final double RELEASE_LIFT_BLOCKS = 1.0;

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	/**
	 * Game tick from which each action may be used again; an action with no entry counts as ready,
	 * because the default is 0.
	 */
	private final Map<TitanAction, Long> readyAt = new EnumMap<>(TitanAction.class);
	/**
	 * Plate health per zone, indexed by zone ordinal; only the server changes it, through
	 * platesTick, wearPlate and harden.
	 */
	private final float[] plateHealth = new float[ArmoredPlates.Zone.values().length];
	/**
	 * Game time each zone shattered, used to time its regrowth.
	 */
	private final long[] brokenAt = new long[ArmoredPlates.Zone.values().length];
	/** Who the charge has already struck, so one pass is one hit. */
	private final Set<UUID> chargeHits = new HashSet<>();

	/**
	 * UUID of the transforming player; owner() looks it up each tick, so the titan only acts for
	 * that player while they are online.
	 */
	@Nullable
	private UUID ownerId;
	/**
	 * Latest ATTACK or HEAVY pressed while busy; together with queuedAt, aliveTick runs it once
	 * canAct allows.
	 */
	@Nullable
	private TitanAction queuedAction;
	private long queuedAt;
	/**
	 * True in DYING and CORPSE and selects the collapsed height; setPhase, onSyncedDataUpdated and
	 * readAdditionalSaveData keep it in step on both sides.
	 */
	private boolean collapsed;
	/** Set once the rider is released, so passengers may dismount. */
	private boolean letGo;
	/**
	 * wasOnGround and fallStartY record the height where the last fall began, so landingTick can
	 * measure the drop.
	 */
	private boolean wasOnGround = true;
	private double fallStartY;
	/**
	 * Move and start time last handed to the animation controller, used to spot a restart of the
	 * same move.
	 */
	private ArmoredMove playedMove;
	private long playedAt;

	/** Margin around the release point in the single-box form. */
	private static final double ONE_BOX_MARGIN_BLOCKS = 1.5;
	/**
	 * Whether the single fallen box is in use; recomputed each tick on both sides from
	 * isOneBoxNow.
	 */
	private boolean bodyIsOneBox;

	/** Both legs, both arms and the head. The first and last also have a knelt layout. */
	private final TitanPart<ArmoredTitanEntity>[] parts;

	/**
	 * Drops no XP and is kept from despawning, sets its configured attributes and fills every
	 * plate, then builds the parts, which take this entity as their parent.
	 */
	public ArmoredTitanEntity(EntityType<? extends ArmoredTitanEntity> type, Level level) {
		super(type, level);
		this.xpReward = 0;
		this.setPersistenceRequired();
		applyConfig();
		fillPlates();
		this.parts = buildParts();
	}

	public ArmoredTitanEntity(Level level) {
		this(ModEntities.ARMORED_TITAN.get(), level);
	}

	/**
	 * The hurtboxes, sized in model units scaled by
	 * {@link com.oblelin.titan.ArmoredShape#blocksPerUnit()}.
	 */
	@SuppressWarnings("unchecked")
	private TitanPart<ArmoredTitanEntity>[] buildParts() {
		// All sizes and offsets are model units times this scale, so changing the scale resizes
		// every part together; e.g. at 0.1 blocks per unit a leg is 1.4 wide, 6.2 tall and set
		// 0.95 to either side of centre.
		double perUnit = ArmoredShape.blocksPerUnit();
		float legW = (float) (14 * perUnit);
		float legH = (float) (62 * perUnit);
		float armW = (float) (12 * perUnit);
		float armH = (float) (52 * perUnit);
		float napeW = (float) (16 * perUnit);
		double legX = 9.5 * perUnit;
		double armX = 25 * perUnit;
		double armY = 66 * perUnit;
		double napeY = 124 * perUnit;

		// Body box while kneeling, held by the first leg part.
		TitanPart.Layout knelt = new TitanPart.Layout(
				(float) (34 * perUnit), (float) (64 * perUnit),
				0, 0, -8 * perUnit);
		// Back box while kneeling, held by the head part.
		TitanPart.Layout kneltFallen = new TitanPart.Layout(
				(float) (30 * perUnit), (float) (16 * perUnit),
				0, 73 * perUnit, -23.4 * perUnit);
		// Order matters: the first entry, the leg at -legX, carries the knelt body box and the
		// last, the head, carries the fallen back box; setId numbers the parts in this order.
		return new TitanPart[] {
				new TitanPart<>(this, FALLEN_FROM, ArmoredShape.RELEASE_TICK, STANDS_FROM,
						new TitanPart.Layout(legW, legH, -legX, 0, 0), knelt),
				new TitanPart<>(this, FALLEN_FROM, ArmoredShape.RELEASE_TICK, STANDS_FROM,
						new TitanPart.Layout(legW, legH, legX, 0, 0), null),
				new TitanPart<>(this, FALLEN_FROM, ArmoredShape.RELEASE_TICK, STANDS_FROM,
						new TitanPart.Layout(armW, armH, -armX, armY, 0), null),
				new TitanPart<>(this, FALLEN_FROM, ArmoredShape.RELEASE_TICK, STANDS_FROM,
						new TitanPart.Layout(armW, armH, armX, armY, 0), null),
				new TitanPart<>(this, FALLEN_FROM, ArmoredShape.RELEASE_TICK, STANDS_FROM,
						new TitanPart.Layout(napeW, napeW, 0, napeY, 0), kneltFallen),
		};
	}

	/**
	 * Health here is 20 times the multiplier; begin later replaces it with the owner's own max
	 * health times the same multiplier.
	 */
	private void applyConfig() {
		this.getAttribute(Attributes.MAX_HEALTH).setBaseValue(
				20 * ArmoredTitanConfig.number(ArmoredTitanKey.HEALTH_MULTIPLIER));
		this.getAttribute(Attributes.ARMOR).setBaseValue(ArmoredTitanConfig.number(ArmoredTitanKey.ARMOR));
		this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(ArmoredTitanConfig.number(ArmoredTitanKey.WALK_SPEED));
		// The rider steps it up instead of having to jump.
		this.getAttribute(Attributes.STEP_HEIGHT).setBaseValue(ArmoredTitanConfig.number(ArmoredTitanKey.STEP_HEIGHT));
	}

	/**
	 * Defaults registered for the type; applyConfig overrides health, armor, speed and step height
	 * on every new instance, so in practice only knockback resistance and follow range come from
	 * here.
	 */
	public static AttributeSupplier.Builder attributes() {
		return Mob.createMobAttributes()
				.add(Attributes.MAX_HEALTH, 1000.0)
				.add(Attributes.ARMOR, 20.0)
				.add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
				.add(Attributes.MOVEMENT_SPEED, 0.30)
				.add(Attributes.STEP_HEIGHT, 3.0)
				.add(Attributes.FOLLOW_RANGE, 64.0);
	}

	// --- Plates -----------------------------------------------------------

	private void fillPlates() {
		// Sets every zone to the configured maximum without touching the synced stages; callers
		// that need the stages to match must update them too.
		float max = (float) ArmoredTitanConfig.number(ArmoredTitanKey.PLATE_HEALTH);
		for (ArmoredPlates.Zone zone : ArmoredPlates.Zone.values()) {
			plateHealth[zone.ordinal()] = max;
		}
	}

	// --- Transforming and ending ------------------------------------------

	/** Spawns the titan on the owner, sized to their health, and seats them in it. */
	public void begin(ServerPlayer owner) {
		// Health becomes the owner's max health times the multiplier, e.g. 20 × 5 = 100, and
		// starts full.
		this.ownerId = owner.getUUID();
		this.getAttribute(Attributes.MAX_HEALTH).setBaseValue(
				owner.getMaxHealth() * ArmoredTitanConfig.number(ArmoredTitanKey.HEALTH_MULTIPLIER));
		this.setHealth(getMaxHealth());
		this.moveTo(owner.getX(), owner.getY(), owner.getZ(), owner.getYRot(), 0.0f);
		this.setYBodyRot(owner.getYRot());
		this.setYHeadRot(owner.getYRot());
		this.setPhase(TitanPhase.BITING);
		// The titan enters the level before the owner is seated; the invulnerability and pilot tag
		// set next are what freePilot undoes.
		owner.level().addFreshEntity(this);
		owner.startRiding(this, true);
		owner.setInvulnerable(true);
		owner.addTag(PILOT_TAG);
	}

	/** Removes the titan the player is riding, if any, when they log out. */
	public static void endFor(ServerPlayer player) {
		// Logging out ends the titan outright, with no death fall.
		if (player.getVehicle() instanceof ArmoredTitanEntity titan) {
			titan.vanish("the rider logged out");
		}
	}

	// --- RiddenTitan ------------------------------------------------------

	@Override
	public TitanKind kind() {
		return TitanKind.ARMORED;
	}

	@Override
	public TitanPhase phase() {
		return TitanPhase.byId(this.entityData.get(PHASE));
	}

	/**
	 * Writes the phase and its start time, then updates collapsed and the size straight away on
	 * this side; other sides follow through onSyncedDataUpdated.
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
		return getHealth();
	}

	@Override
	public float titanMaxHealth() {
		return getMaxHealth();
	}

	@Override
	public int heartCount() {
		// Rounds ten times the health multiplier, e.g. a multiplier of 2.5 gives 25.
		return (int) Math.round(10 * ArmoredTitanConfig.number(ArmoredTitanKey.HEALTH_MULTIPLIER));
	}

	@Override
	public float riderClimb() {
		// Climb progress for the current phase and its age; positionRider uses it to lower the
		// seat while dying.
		return ArmoredShape.climb(this.phase(), this.level().getGameTime() - this.phaseAt());
	}

	// --- Moves, synced ----------------------------------------------------

	public void play(ArmoredMove move) {
		// Playing the same move again still writes a new MOVE_AT, which is how animate and the
		// impact check tell a repeat from a move that is still running.
		this.entityData.set(MOVE, move.ordinal());
		this.entityData.set(MOVE_AT, this.level().getGameTime());
	}

	public ArmoredMove move() {
		return ArmoredMove.byId(this.entityData.get(MOVE));
	}

	public long moveAt() {
		return this.entityData.get(MOVE_AT);
	}

	public int plateStages() {
		return this.entityData.get(PLATES);
	}

	public long hardenAt() {
		return this.entityData.get(HARDEN_AT);
	}

	public long hardenUntil() {
		return this.entityData.get(HARDEN_UNTIL);
	}

	/**
	 * Needs a recorded start and a current time before the end; since fall zeroes the end, this is
	 * false from then on.
	 */
	public boolean isHardened(long gameTime) {
		return hardenAt() > 0 && gameTime < hardenUntil();
	}

	public boolean isCharging(long gameTime) {
		// The default end of 0 keeps this false until a charge is started.
		return gameTime < this.entityData.get(CHARGE_UNTIL);
	}

	@Nullable
	private ArmoredMove action() {
		// Looping and held moves never count as actions; a one-shot move counts only for its
		// activeTicks after it started, e.g. played at tick 200 with 30 active ticks it is the
		// action through tick 229.
		ArmoredMove move = move();
		if (move.kind == ArmoredMove.Kind.LOOP || move.kind == ArmoredMove.Kind.HOLD) {
			return null;
		}
		return this.level().getGameTime() - moveAt() < move.activeTicks() ? move : null;
	}

	// --- Shape ------------------------------------------------------------

	@Nullable
	private ServerPlayer owner() {
		// Null on the client, before begin sets ownerId, or while that player is not online.
		if (ownerId == null || !(this.level() instanceof ServerLevel server)) {
			return null;
		}
		return server.getServer().getPlayerList().getPlayer(ownerId);
	}

	/** The body is a single box as a corpse, and while dying from the release tick on. */
	private boolean isOneBoxNow() {
		// Tick 104 is also when dyingTick releases the rider, so the body switches to the single
		// box as the rider leaves.
		TitanPhase phase = phase();
		return phase == TitanPhase.CORPSE
				|| (phase == TitanPhase.DYING
						&& this.level().getGameTime() - phaseAt() >= ArmoredShape.RELEASE_TICK);
	}

	private static EntityDimensions oneBoxDimensions() {
		Vec3 nape = ArmoredShape.releasePoint(Vec3.ZERO, 0.0f);
		// The box must reach the release point: its width is twice the point's horizontal distance
		// plus a 1.5 block margin, and never narrower than the standing width; e.g. a point 3
		// blocks out gives 2 × 4.5 = 9.
		double reach = Math.hypot(nape.x, nape.z);
		float width = (float) Math.max((float) ArmoredShape.widthBlocks(),
				2 * (reach + ONE_BOX_MARGIN_BLOCKS));
		// As tall as the release point.
		return EntityDimensions.scalable(width, (float) nape.y);
	}

	@Override
	public EntityDimensions getDefaultDimensions(Pose pose) {
		// The single box takes priority; otherwise the width is fixed and only the height changes
		// between standing and collapsed.
		if (bodyIsOneBox) {
			return oneBoxDimensions();
		}
		float height = collapsed ? ArmoredShape.collapsedHeight() : ArmoredShape.standingHeight();
		return EntityDimensions.scalable((float) ArmoredShape.widthBlocks(), height);
	}

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
		super.onSyncedDataUpdated(accessor);
		// setPhase runs only on the server, so clients rely on this to update the collapsed flag
		// and size when a new phase arrives.
		if (PHASE.equals(accessor)) {
			TitanPhase phase = phase();
			collapsed = phase == TitanPhase.DYING || phase == TitanPhase.CORPSE;
			this.refreshDimensions();
		}
	}

	public boolean isCollapsed() {
		return collapsed;
	}

	@Override
	public boolean canCollideWith(Entity other) {
		// The body never collides with its own parts, which sit inside and around it.
		if (other instanceof TitanPart<?> part && part.getParent() == this) {
			return false;
		}
		return super.canCollideWith(other);
	}

	// --- Multipart --------------------------------------------------------

	@Override
	public boolean isMultipartEntity() {
		return true;
	}

	@Override
	public PartEntity<?>[] getParts() {
		return parts;
	}

	@Override
	public void setId(int id) {
		// Each part takes the next id after the body, id+1 to id+5 in parts order, so no part
		// shares an id with the body or with another part.
		super.setId(id);
		for (int i = 0; i < parts.length; i++) {
			parts[i].setId(id + i + 1);
		}
	}

	// --- Tick -------------------------------------------------------------

	@Override
	public void tick() {
		super.tick();
		// Runs on both sides so the parts always follow the body.
		for (TitanPart<ArmoredTitanEntity> part : parts) {
			part.follow(this);
		}
		// Switch between the standing size and the single fallen box.
		boolean oneBox = isOneBoxNow();
		if (oneBox != bodyIsOneBox) {
			bodyIsOneBox = oneBox;
			this.refreshDimensions();
		}
		// Everything below runs only on the server; clients only follow the synced data.
		if (this.level().isClientSide) {
			return;
		}
		long now = this.level().getGameTime();
		ServerPlayer owner = owner();
		switch (phase()) {
			case BITING -> {
				// BITING lasts 40 ticks; losing the rider during it removes the titan outright
				// rather than playing a death.
				if (owner == null || owner.getVehicle() != this) {
					vanish("the rider is gone during the bite");
				} else if (now - phaseAt() >= ArmoredShape.BITE_TICKS) {
					setPhase(TitanPhase.FORMING);
					play(ArmoredMove.FORM_UP);
					ArmoredBlast.transform(this.level(), this.position(), owner);
				}
			}
			case FORMING -> {
				if (owner == null || owner.getVehicle() != this) {
					vanish("the rider is gone while it formed");
				} else if (now - phaseAt() >= ArmoredShape.FORM_UP_TICKS) {
					setPhase(TitanPhase.ALIVE);
					play(ArmoredMove.IDLE);
				}
			}
			case ALIVE -> aliveTick(owner, now);
			case DYING -> dyingTick(owner, now);
			case CORPSE -> {
				// A corpse lasts CORPSE_SECONDS from the start of the phase, e.g. 30 seconds is
				// 600 ticks, and is then removed.
				if (now - phaseAt() > ArmoredTitanConfig.number(ArmoredTitanKey.CORPSE_SECONDS) * TICKS_PER_SECOND) {
					vanish("the body is gone");
				}
			}
		}
	}

	public boolean letsGo(Entity passenger) {
		// The owner stays seated until released or the titan is a corpse;
		// anyone else may leave.
		return letGo || phase() == TitanPhase.CORPSE || !passenger.getUUID().equals(ownerId);
	}

	// --- ALIVE ------------------------------------------------------------

	private void aliveTick(@Nullable ServerPlayer owner, long now) {
		// Steps run in a fixed order each tick: rider check, leave hold, impact, charge, end of
		// hardening, landing, plates, buffered action, then upkeep; the early returns after fall
		// or vanish stop the later steps from running once the titan has left ALIVE.
		if (owner == null || !owner.isAlive() || owner.getVehicle() != this) {
			vanish("the rider is gone");
			return;
		}
		// Leaving needs the key held for a while.
		if (leaveHeld(owner)) {
			fall("the rider left");
			return;
		}
		ArmoredMove action = action();
		// strike runs only on clip ticks the move marks as impacts, not on every active tick.
		if (action != null && action.impactsAt(ArmoredMove.clipTick(now - moveAt()))) {
			strike(action, owner);
		}
		if (isCharging(now)) {
			chargeTick(owner);
		} else if (move() == ArmoredMove.SHOULDER_CHARGE) {
			play(ArmoredMove.IDLE);
		}
		// Hardening's cooldown starts when it ends, e.g. hardening that ends at tick 1000 with a
		// 10 second cooldown is ready again at tick 1200.
		if (hardenAt() > 0 && move() == ArmoredMove.HARDEN && now >= hardenUntil()) {
			play(ArmoredMove.IDLE);
			readyAt.put(TitanAction.HARDEN,
					now + (long) (ArmoredTitanConfig.number(ArmoredTitanKey.HARDEN_COOLDOWN) * TICKS_PER_SECOND));
		}
		landingTick();
		platesTick(now);
		// A buffered press that outlives QUEUE_TICKS stays stored but never runs, until a later
		// press while busy replaces it.
		if (queuedAction != null && now - queuedAt <= QUEUE_TICKS && canAct()) {
			TitanAction queued = queuedAction;
			queuedAction = null;
			perform(queued);
		}
		long age = now - phaseAt();
		// Upkeep by age in ALIVE: running out of time starts the fall first; otherwise the rider
		// is told the time left and charged mana, and a failed payment also starts the fall.
		if (TitanUpkeep.timeIsUp(kind(), age)) {
			fall("its time is up");
			return;
		}
		TitanUpkeep.tellTimeLeft(owner, kind(), age);
		if (!TitanUpkeep.payMana(owner, kind(), age)) {
			fall("the rider is out of mana");
		}
	}

	/** Plays the landing move after a long enough fall. */
	private void landingTick() {
		boolean onGround = this.onGround();
		// Leaving the ground records the height, and landing compares against it; e.g. dropping
		// from y 80 to y 70 is 10 blocks and plays LAND if that meets LAND_FALL_BLOCKS and the
		// titan is free to act.
		if (wasOnGround && !onGround) {
			fallStartY = this.getY();
		}
		if (!wasOnGround && onGround
				&& fallStartY - this.getY() >= ArmoredTitanConfig.number(ArmoredTitanKey.LAND_FALL_BLOCKS)
				&& canAct()) {
			play(ArmoredMove.LAND);
		}
		wasOnGround = onGround;
	}

	private void platesTick(long now) {
		// Mending only runs on ticks divisible by 20, so the per-second amount is added once a
		// second; e.g. 5 per second takes a plate from 40 to 45, capped at the maximum.
		float max = (float) ArmoredTitanConfig.number(ArmoredTitanKey.PLATE_HEALTH);
		long regrowAt = (long) (ArmoredTitanConfig.number(ArmoredTitanKey.PLATE_REGROW_SECONDS) * TICKS_PER_SECOND);
		float mend = (float) ArmoredTitanConfig.number(ArmoredTitanKey.PLATE_MEND_PER_SECOND);
		boolean mendNow = now % TICKS_PER_SECOND == 0;
		for (ArmoredPlates.Zone zone : ArmoredPlates.Zone.values()) {
			int index = zone.ordinal();
			int stage = ArmoredPlates.stage(plateStages(), zone);
			// Stage 3 is shattered: it regrows whole after a delay, others mend each second.
			if (stage == 3 && now - brokenAt[index] >= regrowAt) {
				plateHealth[index] = max;
			} else if (stage != 3 && mendNow && mend > 0) {
				plateHealth[index] = Math.min(max, plateHealth[index] + mend);
			} else {
				continue;
			}
			// Only zones whose health just changed reach updateStage, which recomputes the stage
			// and syncs it.
			updateStage(zone);
		}
	}

	/** Stages: 0 whole, 1 cracked, 2 nearly shattered, 3 shattered. */
	private void updateStage(ArmoredPlates.Zone zone) {
		// Thresholds are shares of the maximum; e.g. with a maximum of 100, cracked at 60% and
		// shattered at 25%, health 70 is stage 0, 50 is stage 1, 20 is stage 2, and 0 or less is
		// stage 3.
		float max = (float) ArmoredTitanConfig.number(ArmoredTitanKey.PLATE_HEALTH);
		float crackedAt = (float) (max * ArmoredTitanConfig.number(ArmoredTitanKey.PLATE_CRACKED_PERCENT) / 100.0);
		float shatteredAt = (float) (max * ArmoredTitanConfig.number(ArmoredTitanKey.PLATE_SHATTERED_PERCENT) / 100.0);
		float health = plateHealth[zone.ordinal()];
		int current = ArmoredPlates.stage(plateStages(), zone);
		// A shattered plate stays shattered until it is whole again.
		int next;
		if (health <= 0) {
			next = 3;
		} else if (current == 3 && health < max) {
			next = 3;
		} else if (health <= shatteredAt) {
			next = 2;
		} else if (health <= crackedAt) {
			next = 1;
		} else {
			next = 0;
		}
		// Entering stage 3 records the time for the regrow delay and sets health to 0, so overflow
		// from one large hit is discarded.
		if (next == 3 && current != 3) {
			brokenAt[zone.ordinal()] = this.level().getGameTime();
			plateHealth[zone.ordinal()] = 0;
		}
		if (next != current) {
			// withStage rewrites only this zone's part of the packed value, and nothing is written
			// when the stage is unchanged.
			this.entityData.set(PLATES, ArmoredPlates.withStage(plateStages(), zone, next));
		}
	}

	private boolean leaveHeld(ServerPlayer owner) {
		// TitanLeave does the hold counting against the configured seconds; a true result makes
		// aliveTick start the fall.
		return TitanLeave.countHold(owner, ArmoredTitanConfig.number(ArmoredTitanKey.LEAVE_HOLD_SECONDS));
	}

	// --- DYING ------------------------------------------------------------

	private void dyingTick(@Nullable ServerPlayer owner, long now) {
		// Release happens once, on exactly tick 104 of DYING; the corpse phase follows at
		// DEATH_TICKS.
		long age = now - phaseAt();
		if (age == ArmoredShape.RELEASE_TICK) {
			release(owner);
		}
		if (age >= ArmoredShape.DEATH_TICKS) {
			setPhase(TitanPhase.CORPSE);
			play(ArmoredMove.CORPSE);
		}
	}

	/** Sets the rider down at the release spot with a short slow fall and frees them. */
	private void release(@Nullable ServerPlayer owner) {
		// With the owner offline there is no one to set down; letsGo still lets the owner leave
		// once the titan is a corpse.
		if (owner == null) {
			return;
		}
		Vec3 point = releaseSpot();
		// letGo is set before stopRiding so the owner counts as released when they dismount.
		letGo = true;
		owner.stopRiding();
		owner.teleportTo(point.x, point.y, point.z);
		// Clearing fall distance and adding 160 ticks of slow falling with no particles or icon
		// soften the drop from the release point.
		owner.fallDistance = 0.0f;
		TitanLanding.grant(owner);
		owner.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 160, 0, false, false));
		freePilot(owner);
	}

	/**
	 * Undoes what begin set on the player: the pilot tag and invulnerability.
	 */
	private static void freePilot(ServerPlayer owner) {
		owner.removeTag(PILOT_TAG);
		owner.setInvulnerable(false);
	}

	/**
	 * Immediate removal without a death, from any phase: seats the owner at the titan's feet if
	 * still riding, frees the pilot if online, leaves a cloud and discards the entity. It is the
	 * only path here that removes the entity.
	 */
	private void vanish(String reason) {
		ObleLinCommon.LOGGER.info("armored titan ended: {}", reason);
		letGo = true;
		ServerPlayer owner = owner();
		if (owner != null && owner.getVehicle() == this) {
			owner.stopRiding();
			owner.teleportTo(this.getX(), this.getY(), this.getZ());
			owner.fallDistance = 0.0f;
		}
		if (owner != null) {
			freePilot(owner);
		}
		if (this.level() instanceof ServerLevel server) {
			// A cloud where the body was.
			server.sendParticles(ParticleTypes.CLOUD, this.getX(),
					this.getY() + ArmoredShape.heightBlocks() * 0.4, this.getZ(), 160, 3.0, 7.0, 3.0, 0.02);
		}
		this.discard();
	}

	// --- The player's actions ---------------------------------------------

	private boolean canAct() {
		// Busy while hardened or charging; otherwise a running action blocks only until its last 4
		// active ticks, e.g. a 20-tick action played at tick 100 allows the next action from tick
		// 116, which lets attacks chain.
		long now = this.level().getGameTime();
		if (isHardened(now) || isCharging(now)) {
			return false;
		}
		ArmoredMove action = action();
		return action == null || now - moveAt() >= action.activeTicks() - 4;
	}

	@Override
	public void perform(TitanAction action) {
		// Presses are accepted only on the server and only while ALIVE; in other phases they are
		// dropped, not buffered.
		if (this.level().isClientSide || phase() != TitanPhase.ALIVE) {
			return;
		}
		if (action == TitanAction.VANISH) {
			// Falls like a death instead of vanishing outright.
			fall("the rider let the titan go");
			return;
		}
		long now = this.level().getGameTime();
		// Only ATTACK and HEAVY are buffered while busy, and a later press overwrites an earlier
		// one.
		if (!canAct()) {
			if (action == TitanAction.ATTACK || action == TitanAction.HEAVY) {
				queuedAction = action;
				queuedAt = now;
			}
			return;
		}
		// The cooldown check comes after canAct, so a press during cooldown is neither buffered
		// nor run.
		if (readyAt.getOrDefault(action, 0L) > now) {
			return;
		}
		ArmoredMove move = switch (action) {
			case ATTACK -> ArmoredMove.PUNCH_COMBO;
			case HEAVY -> ArmoredMove.HEAVY_FIST;
			// Stomp and wall break need the titan on the ground; in the air the press does nothing
			// and spends no cooldown.
			case STOMP -> onGround() ? ArmoredMove.STOMP : null;
			case ROAR -> ArmoredMove.ROAR;
			case WALL_BREAK -> onGround() ? ArmoredMove.WALL_BREAK : null;
			case CHARGE -> ArmoredMove.SHOULDER_CHARGE;
			case HARDEN -> ArmoredMove.HARDEN;
			// Actions this titan has no move for.
			case COMBO, BARRAGE, STEAM_BURST, VANISH, LEAVE_HELD, LEAVE_LET_GO -> null;
		};
		if (move == null) {
			return;
		}
		double cooldown = switch (action) {
			case HARDEN -> 0.0; // counted when hardening ends, not when it starts
			// The combo's cooldown adds the clip length in seconds, e.g. 1.5 s configured and a
			// 30-tick combo give 3 s, so readyAt is 60 ticks later.
			case ATTACK -> ArmoredTitanConfig.number(ArmoredTitanKey.COMBO_COOLDOWN)
					+ ArmoredMove.PUNCH_COMBO.length / (double) TICKS_PER_SECOND;
			case HEAVY -> ArmoredTitanConfig.number(ArmoredTitanKey.HEAVY_FIST_COOLDOWN);
			case STOMP -> ArmoredTitanConfig.number(ArmoredTitanKey.STOMP_COOLDOWN);
			case ROAR -> ArmoredTitanConfig.number(ArmoredTitanKey.ROAR_COOLDOWN);
			case WALL_BREAK -> ArmoredTitanConfig.number(ArmoredTitanKey.WALL_BREAK_COOLDOWN);
			case CHARGE -> ArmoredTitanConfig.number(ArmoredTitanKey.CHARGE_COOLDOWN);
			default -> 0.0;
		};
		if (cooldown > 0) {
			readyAt.put(action, now + (long) (cooldown * TICKS_PER_SECOND));
		}
		// Clearing chargeHits here lets each new charge hit every target once, including those
		// struck by the previous charge.
		if (action == TitanAction.CHARGE) {
			chargeHits.clear();
			this.entityData.set(CHARGE_UNTIL,
					now + (long) (ArmoredTitanConfig.number(ArmoredTitanKey.CHARGE_SECONDS) * TICKS_PER_SECOND));
		}
		if (action == TitanAction.HARDEN) {
			harden(now);
		}
		// play comes last, so MOVE_AT holds the same tick the timers above were set from.
		play(move);
	}

	private void harden(long now) {
		// Sets both ends of the window, so isHardened holds for HARDEN_SECONDS, e.g. 5 seconds is
		// 100 ticks.
		long hardenTicks = (long) (ArmoredTitanConfig.number(ArmoredTitanKey.HARDEN_SECONDS) * TICKS_PER_SECOND);
		this.entityData.set(HARDEN_AT, now);
		this.entityData.set(HARDEN_UNTIL, now + hardenTicks);
		// With regrowth on, every plate is refilled and the packed stages are reset to 0, so all
		// zones read as whole at once.
		if (ArmoredTitanConfig.flag(ArmoredTitanKey.HARDEN_REGROWS)) {
			fillPlates();
			for (ArmoredPlates.Zone zone : ArmoredPlates.Zone.values()) {
				updateStage(zone);
			}
			this.entityData.set(PLATES, 0);
		}
	}

	private void chargeTick(@Nullable ServerPlayer owner) {
		// Each charging tick first tries to clear the path ahead through ArmoredBlast; a false
		// result ends the charge on that tick, before anything is hit.
		Vec3 forward = TitanShape.forward(this.getYRot());
		double height = ArmoredShape.heightBlocks();
		if (!ArmoredBlast.chargeThrough(this.level(), this.position(), forward, height)) {
			// Blocked: the charge ends here.
			this.entityData.set(CHARGE_UNTIL, this.level().getGameTime());
			play(ArmoredMove.IDLE);
			return;
		}
		// Charge damage is a share of the base blow, e.g. 40 × 50% = 20, and knockback is 1.4
		// times the base.
		double blow = ArmoredTitanConfig.number(ArmoredTitanKey.BLOW_DAMAGE)
				* ArmoredTitanConfig.number(ArmoredTitanKey.CHARGE_PERCENT) / 100.0;
		double knockback = ArmoredTitanConfig.number(ArmoredTitanKey.KNOCKBACK) * 1.4;
		double width = ArmoredShape.widthBlocks();
		// The box centre sits half the width plus 2 blocks ahead and spans 1.2 widths, from 1
		// block below the feet to 80% of the height; e.g. a width of 6 puts it 5 blocks out and
		// 7.2 wide.
		double reach = width * 0.5 + 2.0;
		double halfWidth = width * 0.6;
		Vec3 centre = this.position().add(forward.scale(reach));
		AABB box = new AABB(
				centre.x - halfWidth, this.getY() - 1.0, centre.z - halfWidth,
				centre.x + halfWidth, this.getY() + height * 0.8, centre.z + halfWidth);
		for (LivingEntity target : targets(box, owner)) {
			// Set.add returns false for a UUID already hit, which limits each charge to one hit
			// per target.
			if (chargeHits.add(target.getUUID())) {
				hitOne(target, blow, knockback, 0.7, owner);
			}
		}
	}

	// --- Impact and damage ------------------------------------------------

	private void strike(ArmoredMove move, @Nullable ServerPlayer owner) {
		// Damage is the base blow scaled by the move's percentage, e.g. 40 at 150% is 60; each hit
		// kind then builds its own box ahead of or around the titan, from 2 blocks below the feet.
		double blow = ArmoredTitanConfig.number(ArmoredTitanKey.BLOW_DAMAGE);
		double knockback = ArmoredTitanConfig.number(ArmoredTitanKey.KNOCKBACK);
		double height = ArmoredShape.heightBlocks();
		double damage = blow * move.damagePercent / 100.0;
		Vec3 forward = TitanShape.forward(this.getYRot());
		switch (move.hit) {
			case FIST, HEAVY_FIST -> {
				double reach = ArmoredTitanConfig.number(ArmoredTitanKey.REACH);
				// Heavy fists widen the box by 30%, double the knockback, lift harder and break
				// blocks at the box centre, 42% of the titan's height up.
				double size = ArmoredTitanConfig.number(ArmoredTitanKey.HIT_RADIUS)
						* (move.hit == ArmoredMove.Hit.HEAVY_FIST ? 1.3 : 1.0);
				Vec3 centre = this.position().add(forward.scale(reach));
				AABB box = new AABB(
						centre.x - size, this.getY() - 2.0, centre.z - size,
						centre.x + size, this.getY() + height * 0.8, centre.z + size);
				boolean heavy = move.hit == ArmoredMove.Hit.HEAVY_FIST;
				hitAll(box, damage, heavy ? knockback * 2.0 : knockback, heavy ? 0.6 : 0.3, owner);
				if (heavy) {
					ArmoredBlast.fistThrough(this.level(), centre.add(0.0, height * 0.42, 0.0));
				}
			}
			case GROUND -> {
				double radius = ArmoredTitanConfig.number(ArmoredTitanKey.STOMP_RADIUS);
				AABB box = new AABB(this.getX() - radius, this.getY() - 2.0, this.getZ() - radius,
						this.getX() + radius, this.getY() + height * 0.25, this.getZ() + radius);
				hitAll(box, damage, knockback, 0.8, owner);
			}
			case WALL_BREAK -> {
				double reach = ArmoredTitanConfig.number(ArmoredTitanKey.WALL_BREAK_REACH);
				double size = ArmoredTitanConfig.number(ArmoredTitanKey.WALL_BREAK_RADIUS);
				Vec3 centre = this.position().add(forward.scale(reach));
				AABB box = new AABB(centre.x - size, this.getY() - 2.0, centre.z - size,
						centre.x + size, this.getY() + height * 0.4, centre.z + size);
				hitAll(box, damage, knockback * 1.2, 1.2, owner);
				ArmoredBlast.wallBreak(this.level(), new Vec3(centre.x, this.getY() - 0.5, centre.z));
			}
			case SHOUT -> {
				double radius = ArmoredTitanConfig.number(ArmoredTitanKey.ROAR_RADIUS);
				AABB box = new AABB(this.getX() - radius, this.getY() - 2.0, this.getZ() - radius,
						this.getX() + radius, this.getY() + height, this.getZ() + radius);
				// The roar deals no damage; it only pushes and lifts everything in a full-height
				// box around the titan.
				hitAll(box, 0.0, knockback * 0.9, 0.3, owner);
			}
			// Moves with any other hit kind do nothing on impact.
			default -> {
			}
		}
	}

	/**
	 * Excludes the titan itself, dead entities, the owner, every ridden titan, anything riding the
	 * same vehicle, players unless HURTS_PLAYERS is set, and animals tamed by the owner.
	 */
	private List<LivingEntity> targets(AABB box, @Nullable ServerPlayer owner) {
		boolean players = ArmoredTitanConfig.flag(ArmoredTitanKey.HURTS_PLAYERS);
		return this.level().getEntitiesOfClass(LivingEntity.class, box, target ->
				target != this && target.isAlive() && target != owner
						&& !(target instanceof RiddenTitan)
						&& !isPassengerOfSameVehicle(target)
						&& (players || !(target instanceof Player))
						&& !(target instanceof TamableAnimal tamed && owner != null && tamed.isOwnedBy(owner)));
	}

	private void hitAll(AABB box, double damage, double knockback, double lift, @Nullable ServerPlayer owner) {
		for (LivingEntity target : targets(box, owner)) {
			hitOne(target, damage, knockback, lift, owner);
		}
	}

	private void hitOne(LivingEntity target, double damage, double knockback, double lift, @Nullable ServerPlayer owner) {
		// Damage is credited to the owner as a player attack while they are online, and otherwise
		// to the titan as a mob attack.
		DamageSource source = owner != null
				? this.damageSources().playerAttack(owner)
				: this.damageSources().mobAttack(this);
		// Zero-damage hits skip hurt but still knock back and lift, which the roar relies on.
		if (damage > 0) {
			target.hurt(source, (float) damage);
		}
		double fromX = target.getX() - this.getX();
		double fromZ = target.getZ() - this.getZ();
		if (knockback > 0) {
			// knockback gets the reversed offset from the titan, so the push points away from the
			// titan's centre.
			target.knockback(knockback, -fromX, -fromZ);
		}
		if (lift > 0) {
			target.setDeltaMovement(target.getDeltaMovement().add(0.0, lift, 0.0));
		}
		// Marking the target makes its changed velocity reach the client.
		target.hurtMarked = true;
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		if (this.level().isClientSide) {
			return false;
		}
		if (phase() != TitanPhase.ALIVE) {
			// Outside ALIVE only damage that bypasses invulnerability, such as
			// a kill command, does anything: it removes the titan.
			if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
				vanish("removed by a command");
				return true;
			}
			return false;
		}
		// The rider cannot hurt their own titan, and falls do nothing.
		Entity attacker = source.getEntity();
		if ((attacker != null && attacker == owner()) || source.is(DamageTypeTags.IS_FALL)) {
			return false;
		}
		// The reduced amount then goes through the normal mob damage path, where armor still
		// applies.
		return super.hurt(source, throughThePlates(source, amount));
	}

	/**
	 * Scales a hit by where it lands: the nape, an intact plate or the bare
	 * body, with less getting through while hardened.
	 */
	private float throughThePlates(DamageSource source, float amount) {
		// Example: a 100 hit with body 50% and plate 40% on an intact plate wears the plate by 60
		// and passes 20; on a bare or shattered zone it passes 50; hardened with 10% covered it
		// passes 10 wherever it lands, while an intact plate still wears by 60 times its
		// configured share.
		Vec3 from = hitFrom(source);
		long now = this.level().getGameTime();
		boolean hardened = isHardened(now);
		float covered = (float) (ArmoredTitanConfig.number(ArmoredTitanKey.HARDEN_PLATE_PERCENT) / 100.0);
		// The nape check comes first and ignores plates, e.g. a multiplier of 3 turns 100 into
		// 300, or 30 while hardened.
		if (from != null && hitsNape(from)) {
			float nape = (float) (amount * ArmoredTitanConfig.number(ArmoredTitanKey.NAPE_MULTIPLIER));
			return hardened ? nape * covered : nape;
		}
		float body = (float) (ArmoredTitanConfig.number(ArmoredTitanKey.BODY_PERCENT) / 100.0);
		// Without a hit position no zone can be found, so the hit counts as bare body.
		ArmoredPlates.Zone zone = from == null ? null : ArmoredPlates.zoneHit(
				this.position(), this.getYRot(), from, ArmoredTitanConfig.flag(ArmoredTitanKey.JOINTS_EXPOSED));
		boolean plated = zone != null && ArmoredPlates.stage(plateStages(), zone) != 3;
		float plate = (float) (ArmoredTitanConfig.number(ArmoredTitanKey.PLATE_PERCENT) / 100.0);
		if (hardened) {
			if (plated) {
				// The plate still wears, by a configured share.
				float weakened = (float) (ArmoredTitanConfig.number(ArmoredTitanKey.HARDEN_PLATE_TAKES_PERCENT) / 100.0);
				wearPlate(zone, amount * (1.0f - plate) * weakened);
			}
			// Hardened, the same share gets through wherever the hit lands.
			return amount * covered;
		}
		if (!plated) {
			// No intact plate: only the body share applies.
			return amount * body;
		}
		wearPlate(zone, amount * (1.0f - plate));
		return amount * body * plate;
	}

	private void wearPlate(ArmoredPlates.Zone zone, float amount) {
		// Health may go below zero here; updateStage then shatters the plate and sets it to 0.
		plateHealth[zone.ordinal()] -= amount;
		updateStage(zone);
	}

	@Nullable
	private static Vec3 hitFrom(DamageSource source) {
		// The middle of the direct entity (the projectile or the attacker),
		// otherwise the source position.
		Entity direct = source.getDirectEntity();
		if (direct != null) {
			return direct.position().add(0.0, direct.getBbHeight() * 0.5, 0.0);
		}
		return source.getSourcePosition();
	}

	private boolean hitsNape(Vec3 from) {
		double radius = ArmoredTitanConfig.number(ArmoredTitanKey.NAPE_RADIUS);
		// Compares squared distances, e.g. a radius of 2 accepts points within 4 squared blocks of
		// the nape point.
		return from.distanceToSqr(ArmoredShape.napePoint(this.position(), this.getYRot())) <= radius * radius;
	}

	public float plateHealth(ArmoredPlates.Zone zone) {
		return plateHealth[zone.ordinal()];
	}

	@Override
	public void die(DamageSource source) {
		// Replaces the normal death: while ALIVE the kill is recorded for the owner and the fall
		// begins; in other phases nothing happens.
		if (this.level().isClientSide || phase() != TitanPhase.ALIVE) {
			return;
		}
		TitanDeaths.recordKilled(owner());
		fall("the titan died");
	}

	/** Starts the death fall; charging and hardening stop. */
	private void fall(String reason) {
		ObleLinCommon.LOGGER.info("armored titan falls: {}", reason);
		// Health goes back to 1 so the entity stays alive through DYING and CORPSE, and since hurt
		// ignores ordinary damage outside ALIVE it stays there.
		this.setHealth(1.0f);
		// Zeroing both end times stops a charge or hardening at once, because both checks compare
		// the current time against them.
		this.entityData.set(CHARGE_UNTIL, 0L);
		this.entityData.set(HARDEN_UNTIL, 0L);
		setPhase(TitanPhase.DYING);
		play(ArmoredMove.DEATH);
	}

	@Override
	public boolean causeFallDamage(float distance, float damageMultiplier, DamageSource source) {
		return false;
	}

	// --- Driving ----------------------------------------------------------

	@Override
	public void travel(Vec3 input) {
		LivingEntity rider = this.getControllingPassenger();
		if (phase() != TitanPhase.ALIVE || !(rider instanceof Player player)) {
			// Not steered: it only moves on its own input while alive.
			super.travel(phase() == TitanPhase.ALIVE ? input : Vec3.ZERO);
			return;
		}
		long now = this.level().getGameTime();
		boolean charging = isCharging(now);
		// The titan faces where the rider looks, with no pitch.
		this.setYRot(player.getYRot());
		// The previous yaw is set as well, so the turn is not interpolated when rendered.
		this.yRotO = this.getYRot();
		this.setXRot(0.0f);
		this.setRot(this.getYRot(), 0.0f);
		this.yBodyRot = this.getYRot();
		this.yHeadRot = this.getYRot();
		// Sprint follows the rider but is forced off while charging.
		this.setSprinting(player.isSprinting() && !charging);
		// Only the controlling side moves it.
		if (!this.isControlledByLocalInstance()) {
			this.setDeltaMovement(Vec3.ZERO);
			return;
		}
		ArmoredMove action = action();
		// Hardening and striking moves stop walking; turning still works.
		boolean rooted = isHardened(now)
				|| (action != null && action.hit != ArmoredMove.Hit.NONE);
		float walk = (float) this.getAttributeValue(Attributes.MOVEMENT_SPEED);
		if (charging) {
			// A charge drives straight ahead at the configured speed.
			this.setSpeed((float) (ArmoredTitanConfig.number(ArmoredTitanKey.CHARGE_SPEED)
					* GROUND_SPEED_TO_BLOCKS));
			// A charge uses full forward input whatever keys the rider presses, keeping only the
			// vertical input; chargeTick stops it when the path is blocked.
			super.travel(new Vec3(0.0, input.y, 1.0));
			return;
		}
		// Full backward input becomes -0.5 after the halving below, and strafing is 40% of the
		// rider's sideways input.
		float forward = rooted ? 0.0f : player.zza;
		// Sideways and backwards steps are slower.
		float strafe = rooted ? 0.0f : player.xxa * 0.4f;
		if (forward < 0.0f) {
			forward *= 0.5f;
		}
		// Sprinting multiplies walking speed by 1.7, e.g. 0.30 becomes 0.51.
		this.setSpeed(this.isSprinting() ? walk * RUN_SPEED_SHARE : walk);
		super.travel(new Vec3(strafe, input.y, forward));
	}

	@Override
	@Nullable
	public LivingEntity getControllingPassenger() {
		// Only a player in the first seat steers; any other first passenger leaves the titan
		// unsteered.
		return getFirstPassenger() instanceof Player player ? player : null;
	}

	@Override
	protected void positionRider(Entity passenger, Entity.MoveFunction moveFunction) {
		// During the bite the rider stays at the titan's position, otherwise at the rider point.
		Vec3 seat = phase() == TitanPhase.BITING
				? this.position()
				: ArmoredShape.riderPoint(this.position(), this.getYRot());
		// On the client, while forming or dying, the seat follows the nape
		// anchor taken from the model.
		if (this.level().isClientSide && (phase() == TitanPhase.FORMING || phase() == TitanPhase.DYING)) {
			// When no anchor is stored for this id, the standard seat is kept.
			Vec3 nape = TitanAnchors.get(this.getId());
			if (nape != null) {
				seat = nape;
				if (phase() == TitanPhase.FORMING) {
					// t is the forming progress over RISE_TICKS, clamped to 0..1, then eased; e.g.
					// 55 ticks gives 0.5 and stays 0.5, while 27.5 ticks gives 0.25, which eases
					// to about 0.156.
					float t = Mth.clamp(
							(this.level().getGameTime() - phaseAt()) / RISE_TICKS, 0.0f, 1.0f);
					// Smoothstep.
					t = t * t * (3.0f - 2.0f * t);
					seat = this.position().lerp(nape, t);
				}
				if (phase() == TitanPhase.DYING) {
					// Lowered by up to the eye height until the climb is done.
					float from = passenger.getEyeHeight();
					// With climb 0 the seat drops by the full eye height and with climb 1 not at
					// all; e.g. eye height 1.62 at climb 0.5 lowers it by 0.81.
					seat = seat.subtract(0.0, from * (1.0f - riderClimb()), 0.0);
				}
			}
		}
		moveFunction.accept(passenger, seat.x, seat.y, seat.z);
	}

	@Override
	public boolean shouldRiderSit() {
		// The rider is shown standing rather than in the sitting pose.
		return false;
	}

	@Override
	public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
		// While dying the rider is set down at the release spot, otherwise at the titan's feet.
		return phase() == TitanPhase.DYING ? releaseSpot() : this.position();
	}

	/** Where the rider is set down when released: just above the release point. */
	private Vec3 releaseSpot() {
		Vec3 nape = ArmoredShape.releasePoint(this.position(), this.getYRot());
		return nape.add(0.0, RELEASE_LIFT_BLOCKS, 0.0);
	}

	@Override
	protected boolean canAddPassenger(Entity passenger) {
		// Allows one passenger at a time, so the owner stays the first, controlling passenger.
		return this.getPassengers().isEmpty();
	}

	@Override
	protected boolean canRide(Entity vehicle) {
		return false;
	}

	@Override
	public boolean canBeCollidedWith() {
		// No collision box during the bite, while the rider is seated at the titan's own position.
		return this.isAlive() && phase() != TitanPhase.BITING;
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
	public boolean canChangeDimensions(Level oldLevel, Level newLevel) {
		return false;
	}

	@Override
	protected boolean isImmobile() {
		// Only moves while alive.
		return phase() != TitanPhase.ALIVE;
	}

	@Override
	protected void playStepSound(BlockPos pos, BlockState state) {
	}

	@Override
	@Nullable
	protected SoundEvent getHurtSound(DamageSource source) {
		return null;
	}

	@Override
	@Nullable
	protected SoundEvent getDeathSound() {
		return null;
	}

	@Override
	public boolean removeWhenFarAway(double distanceToClosestPlayer) {
		return false;
	}

	// --- Persistence ------------------------------------------------------

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		// Stores the phase age rather than the absolute start time, so phase timers resume from
		// the same point after loading; the plates are saved only as packed stages.
		super.addAdditionalSaveData(tag);
		if (ownerId != null) {
			tag.putUUID("Owner", ownerId);
		}
		tag.putInt("Phase", phase().ordinal());
		tag.putLong("PhaseAge", this.level().getGameTime() - phaseAt());
		tag.putInt("Plates", plateStages());
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		if (tag.hasUUID("Owner")) {
			ownerId = tag.getUUID("Owner");
		}
		this.entityData.set(PHASE, tag.getInt("Phase"));
		// Rebuilds the phase start from the saved age, e.g. an age of 50 loaded at game time 1000
		// gives 950.
		this.entityData.set(PHASE_AT, this.level().getGameTime() - tag.getLong("PhaseAge"));
		this.entityData.set(PLATES, tag.getInt("Plates"));
		TitanPhase phase = phase();
		this.collapsed = phase == TitanPhase.DYING || phase == TitanPhase.CORPSE;
		// A loaded corpse is set to the CORPSE move directly, because the move itself is not
		// saved.
		if (phase == TitanPhase.CORPSE) {
			this.entityData.set(MOVE, ArmoredMove.CORPSE.ordinal());
		}
	}

	// --- Animation --------------------------------------------------------

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// One controller with a 5-tick transition between clips, driven by animate.
		controllers.add(new AnimationController<>(this, "body", 5, this::animate));
	}

	private PlayState animate(AnimationState<ArmoredTitanEntity> event) {
		ArmoredMove move = shown(event);
		// The clip restarts when the same move starts again.
		long since = switch (move) {
			case FORM_UP, DEATH, CORPSE -> phaseAt();
			case HARDEN -> hardenAt();
			default -> action() == move ? moveAt() : 0L;
		};
		AnimationController<ArmoredTitanEntity> controller = event.getController();
		// The same move with a new start means it was played again, so the clip is rewound; e.g. a
		// punch at tick 100 and again at 130 moves since from 100 to 130 and forces a reset, while
		// a continuing walk keeps since at 0.
		if (playedMove == move && playedAt != since) {
			controller.forceAnimationReset();
		}
		playedMove = move;
		playedAt = since;
		controller.setAnimation(rawAnimation(move));
		return PlayState.CONTINUE;
	}

	/** Phase and hardening override the synced move, never the other way round. */
	private ArmoredMove shown(AnimationState<ArmoredTitanEntity> event) {
		return switch (phase()) {
			case BITING, FORMING -> ArmoredMove.FORM_UP;
			case DYING -> ArmoredMove.DEATH;
			case CORPSE -> ArmoredMove.CORPSE;
			// In ALIVE the order is hardening, charging, the active action, then walking or
			// running while moving, else idle.
			default -> {
				long now = this.level().getGameTime();
				if (isHardened(now)) {
					yield ArmoredMove.HARDEN;
				}
				if (isCharging(now)) {
					yield ArmoredMove.SHOULDER_CHARGE;
				}
				ArmoredMove action = action();
				if (action != null) {
					yield action;
				}
				if (event.isMoving()) {
					yield isSprinting() ? ArmoredMove.RUN : ArmoredMove.WALK;
				}
				yield ArmoredMove.IDLE;
			}
		};
	}

	private static RawAnimation rawAnimation(ArmoredMove move) {
		String id = move.animationId();
		// LOOP repeats, ONCE plays through a single time, and HOLD stays on its last frame.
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
		// A new titan starts in BITING with IDLE and every timer at 0, so it is neither hardened
		// nor charging.
		super.defineSynchedData(builder);
		builder.define(MOVE, ArmoredMove.IDLE.ordinal());
		builder.define(MOVE_AT, 0L);
		builder.define(PHASE, TitanPhase.BITING.ordinal());
		builder.define(PHASE_AT, 0L);
		builder.define(PLATES, 0);
		builder.define(HARDEN_AT, 0L);
		builder.define(HARDEN_UNTIL, 0L);
		builder.define(CHARGE_UNTIL, 0L);
	}
}
