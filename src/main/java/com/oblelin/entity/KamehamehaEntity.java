/*
 * Carries one beam cast through its whole life as a non-physical entity that is never saved.
 * beginCharge marks it as charging, and release stamps the final shape at the current tick into
 * synced data, writing CHARGE last. Each tick is handed to KamehamehaLogic. The shape is cached
 * and rebuilt lazily from synced data whenever any synced value changes. The server also keeps the
 * caster UUID, damage, tuning and the struck set, while clients find the caster through the synced
 * network id.
 */
package com.oblelin.entity;

import com.oblelin.client.KamehamehaVisuals;
import com.oblelin.registry.ModEntities;
import com.oblelin.registry.ModSounds;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.entity.mobs.AntiMagicSusceptible;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class KamehamehaEntity extends Entity implements AntiMagicSusceptible {
	/**
	 * The server writes these values and clients read them, so both sides rebuild the same shape,
	 * reach and aim. Their starting values are set in defineSynchedData.
	 */
	private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.defineId(KamehamehaEntity.class,
			EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> RANGE = SynchedEntityData.defineId(KamehamehaEntity.class,
			EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> REACH = SynchedEntityData.defineId(KamehamehaEntity.class,
			EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> SPEED = SynchedEntityData.defineId(KamehamehaEntity.class,
			EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Integer> CHARGE = SynchedEntityData.defineId(KamehamehaEntity.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> CHARGE_TICKS = SynchedEntityData.defineId(KamehamehaEntity.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> BEAM = SynchedEntityData.defineId(KamehamehaEntity.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> SWELL = SynchedEntityData.defineId(KamehamehaEntity.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> AFTERMATH = SynchedEntityData.defineId(KamehamehaEntity.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Float> AIM_YAW = SynchedEntityData.defineId(KamehamehaEntity.class,
			EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> AIM_PITCH = SynchedEntityData.defineId(KamehamehaEntity.class,
			EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Integer> CASTER = SynchedEntityData.defineId(KamehamehaEntity.class,
			EntityDataSerializers.INT);

	/** Server-only: authoritative caster lookup, robust to entity-id reuse. */
	@Nullable
	private UUID casterId;

	/** Server-only: base damage for this channel. */
	private float damage;

	/** Server-only: the tickCount at release, which times the channel here; -1 while charging. */
	private int releaseAge = -1;

	/** Server-only: the tuning this channel was cast with. */
	private KamehamehaShape.Tuning tuning = KamehamehaShape.Tuning.DEFAULT;

	/** Cached shape. Invalidated by {@link #onSyncedDataUpdated}. */
	@Nullable
	private KamehamehaShape shape;

	/** Entities this channel has already struck — the burst fires once each. */
	private final Set<UUID> struck = new HashSet<>();

	/** The trench this blast dug into the ground. */
	@Nullable
	public Crater trench;

	/** Anchor of the trench. */
	@Nullable
	public Vec3 trenchFrom;

	/** How much of its trench has already been scooped. */
	public float scanned;

	/** The detonation point. */
	@Nullable
	public Vec3 blastAt;

	/** Size of the impact blast. */
	public float blastSize;

	/**
	 * With noPhysics set, block collision does not interfere with the positions KamehamehaLogic
	 * assigns every tick.
	 */
	public KamehamehaEntity(EntityType<? extends KamehamehaEntity> type, Level level) {
		super(type, level);
		this.noPhysics = true;
	}

	public KamehamehaEntity(Level level) {
		this(ModEntities.KAMEHAMEHA.get(), level);
	}

	/** Begin the hip hold; the lethal shape is dialed in by {@link #release}. */
	public void beginCharge(LivingEntity caster, int chargeTicks) {
		// CHARGE is set to -1 so isCharging holds until release. The charge length is floored at
		// 1, so 0 becomes 1. The logic discards a beam still charging after chargeTicks + 60 ticks
		// of age.
		this.casterId = caster.getUUID();
		entityData.set(CASTER, caster.getId());
		entityData.set(CHARGE, -1);
		entityData.set(CHARGE_TICKS, Math.max(1, chargeTicks));
	}

	/** Fire: stamps the shape at the current tick and syncs it. */
	public void release(LivingEntity caster, float yaw, float pitch, KamehamehaShape built, float damage,
			KamehamehaShape.Tuning tuning) {
		this.tuning = tuning;
		this.casterId = caster.getUUID();
		this.damage = damage;
		// The release tick anchors the whole timeline. For example, with release at age 40 and
		// beam 110, beamEnd is 150, fadeEnd is 184 and lifetime is 184 + aftermath.
		KamehamehaShape finalShape = built.withCharge(tickCount);

		entityData.set(CASTER, caster.getId());
		entityData.set(RADIUS, finalShape.radius);
		entityData.set(RANGE, finalShape.range);
		// Reach starts at full length; the server clips it down on its next tick.
		entityData.set(REACH, finalShape.range);
		entityData.set(SPEED, finalShape.speed);
		entityData.set(BEAM, finalShape.beam);
		entityData.set(SWELL, finalShape.swell);
		entityData.set(AFTERMATH, finalShape.aftermath);
		entityData.set(AIM_YAW, yaw);
		entityData.set(AIM_PITCH, pitch);
		// Last: the hip visuals flip to the beam in the same frame. Clients get the game time,
		// which they share with the server, unlike tickCount.
		releaseAge = tickCount;
		entityData.set(CHARGE, GameTicks.now(level()));
		// Every entityData.set that changes a value runs onSyncedDataUpdated, which nulls the
		// cache. Assigning the shape after all the sets keeps finalShape cached rather than
		// leaving it for a rebuild.
		this.shape = finalShape;

		level().playSound(null, getX(), getY(), getZ(), ModSounds.KAMEHAMEHA_FIRE.get(), SoundSource.PLAYERS, 3.0F,
				1.0F);
	}

	public boolean isCharging() {
		// After release CHARGE holds a game time, which GameTicks.now keeps non-negative, so only the -1
		// from beginCharge or the default reads as charging.
		return entityData.get(CHARGE) < 0;
	}

	public int getChargeTicks() {
		return entityData.get(CHARGE_TICKS);
	}

	public KamehamehaShape getShape() {
		if (shape == null) {
			// The release tick is clamped to 0 here, so a shape read during charging starts at tick
			// 0 rather than -1.
			shape = new KamehamehaShape(entityData.get(RADIUS), entityData.get(RANGE), entityData.get(SPEED),
					Math.max(0, releaseTick()), entityData.get(BEAM), entityData.get(SWELL),
					entityData.get(AFTERMATH));
		}
		return shape;
	}

	/** The tickCount at release; a client's tickCount began when it started tracking, so it goes by game time. */
	private int releaseTick() {
		return level().isClientSide && !isCharging() ? GameTicks.onClient(this, entityData.get(CHARGE)) : releaseAge;
	}

	/** Synced clipped beam length — identical on server and client. */
	public float getReach() {
		return entityData.get(REACH);
	}

	/** Server side: clip the beam to its block distance, syncing only on change. */
	public void setReach(float reach) {
		// Changes of 0.2 blocks or less are not sent. For example, stored 168 with new 167.9 stays
		// at 168, while a new value of 30 is synced.
		if (Math.abs(reach - entityData.get(REACH)) > 0.2F)
			entityData.set(REACH, reach);
	}

	/** The muzzle sight line, fixed for the whole channel. */
	public Vec3 getAim() {
		// directionFromRotation takes pitch first and then yaw, and returns a unit vector.
		return Vec3.directionFromRotation(entityData.get(AIM_PITCH), entityData.get(AIM_YAW));
	}

	public float getAimYaw() {
		return entityData.get(AIM_YAW);
	}

	public float getAimPitch() {
		return entityData.get(AIM_PITCH);
	}

	public float getDamage() {
		return damage;
	}

	public KamehamehaShape.Tuning getTuning() {
		return tuning;
	}

	/**
	 * Returns the live set, which the logic mutates. Its add returning false is how a repeat
	 * contact is recognised.
	 */
	public Set<UUID> struck() {
		return struck;
	}

	@Nullable
	public LivingEntity getCaster() {
		// Server: authoritative UUID lookup. Client: by network id.
		if (level() instanceof ServerLevel server)
			return casterId != null && server.getEntity(casterId) instanceof LivingEntity living ? living : null;
		return level().getEntity(entityData.get(CASTER)) instanceof LivingEntity living ? living : null;
	}

	@Override
	public void tick() {
		super.tick();
		// A client that began tracking after the release counts its tickCount from the release,
		// so the shape's release tick is never clamped up from a negative value there.
		if (level().isClientSide && !isCharging())
			GameTicks.catchUp(this, entityData.get(CHARGE));
		KamehamehaLogic.tick(this);
	}

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
		super.onSyncedDataUpdated(key);
		// Any synced change drops the cache, so the next getShape call rebuilds from current
		// values.
		shape = null;
	}

	@Override
	public void onClientRemoval() {
		super.onClientRemoval();
		KamehamehaVisuals.restore(this);
	}

	@Override
	public void onAntiMagic(MagicData magicData) {
		// Anti-magic removes the beam at once, in any phase.
		discard();
	}

	@Override
	public boolean shouldRenderAtSqrDistance(double distance) {
		// Render out to 512 blocks.
		return distance < 512.0 * 512.0;
	}

	@Override
	public boolean shouldBeSaved() {
		// The entity is never written to disk, which is why the two save-data methods below are
		// empty.
		return false;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(RADIUS, 4.0F);
		builder.define(RANGE, 168.0F);
		builder.define(REACH, 168.0F);
		builder.define(SPEED, 5.0F);
		// Negative until release.
		builder.define(CHARGE, -1);
		builder.define(CHARGE_TICKS, 60);
		builder.define(BEAM, 110);
		builder.define(SWELL, 18);
		builder.define(AFTERMATH, 180);
		builder.define(AIM_YAW, 0.0F);
		builder.define(AIM_PITCH, 0.0F);
		builder.define(CASTER, -1);
	}

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {
	}
}
