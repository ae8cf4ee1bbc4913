// Stand-in for Minecraft: the base entity (position, motion, rotation, box, synched data, riding, NBT).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

public abstract class Entity implements SynchedEntityData.SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    protected static final EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Boolean> DATA_NO_GRAVITY = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BOOLEAN);
    protected static final EntityDataAccessor<Pose> DATA_POSE = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.POSE);

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private float yRot, xRot;
    public float yRotO, xRotO;
    public double xo, yo, zo, xOld, yOld, zOld;
    public int tickCount;
    public boolean noPhysics, hasImpulse, hurtMarked, horizontalCollision, verticalCollision;
    public float fallDistance, moveDist;
    private float nextStep = 1.0F;
    public int invulnerableTime;
    protected boolean onGround;
    protected boolean firstTick = true;
    private int remainingFireTicks;
    private boolean invulnerable, silent;
    private Component customName;
    @Nullable private RemovalReason removalReason;
    private final List<Entity> passengers = new ArrayList<>();
    @Nullable private Entity vehicle;
    protected int boardingCooldown;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    protected Vec3 stuckSpeedMultiplier = Vec3.ZERO;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        // The game sets the UUID version-4 and variant bits on these random halves; here both
        // longs are used raw.
        this.uuid = new UUID(random.nextLong(), random.nextLong());
        this.dimensions = type.getDimensions();
        this.eyeHeight = dimensions.eyeHeight();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        builder.define(DATA_SHARED_FLAGS_ID, (byte) 0);
        builder.define(DATA_NO_GRAVITY, false);
        builder.define(DATA_POSE, Pose.STANDING);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(CompoundTag tag);
    protected abstract void addAdditionalSaveData(CompoundTag tag);

    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        if (DATA_POSE.equals(key)) refreshDimensions();
    }

    public SynchedEntityData getEntityData() { return entityData; }
    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public RandomSource getRandom() { return random; }
    public boolean is(Entity other) { return this == other; }
    @Nullable public MinecraftServer getServer() { return level.getServer(); }
    public DamageSources damageSources() { return level.damageSources(); }

    // ── ticking ──
    public void tick() { baseTick(); }

    /**
     * The game's baseTick also updates fluid contact, portals and more; here only the boarding
     * cooldown, fire damage and the below-world check run.
     */
    public void baseTick() {
        if (boardingCooldown > 0) boardingCooldown--;
        if (!level.isClientSide() && remainingFireTicks > 0) {
            if (fireImmune()) remainingFireTicks = Math.max(0, remainingFireTicks - 4);
            else {
                if (remainingFireTicks % 20 == 0) hurt(damageSources().onFire(), 1.0F);
                remainingFireTicks--;
            }
        }
        if (getY() < level.getMinBuildHeight() - 64) onBelowWorld();
        firstTick = false;
    }

    protected void onBelowWorld() { discard(); }

    public void setOldPosAndRot() {
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
        yRotO = yRot;
        xRotO = xRot;
    }

    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (isPassenger()) getVehicle().positionRider(this);
    }

    // ── position and box ──
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public double getX(double scale) { return position.x + getBbWidth() * scale; }
    public double getY(double scale) { return position.y + getBbHeight() * scale; }
    public double getZ(double scale) { return position.z + getBbWidth() * scale; }
    public BlockPos blockPosition() { return blockPosition; }

    public final void setPosRaw(double x, double y, double z) {
        if (position.x != x || position.y != y || position.z != z) {
            position = new Vec3(x, y, z);
            blockPosition = BlockPos.containing(x, y, z);
        }
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        bb = makeBoundingBox();
    }

    public final void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    protected AABB makeBoundingBox() { return dimensions.makeBoundingBox(position); }
    public final AABB getBoundingBox() { return bb; }
    public final void setBoundingBox(AABB box) { bb = box; }

    public void moveTo(double x, double y, double z, float yaw, float pitch) {
        setPosRaw(x, y, z);
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
        setYRot(yaw);
        setXRot(pitch);
        yRotO = yaw;
        xRotO = pitch;
        setPos(x, y, z);
    }

    public void moveTo(double x, double y, double z) { moveTo(x, y, z, yRot, xRot); }
    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z); }
    public void moveTo(BlockPos pos, float yaw, float pitch) { moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yaw, pitch); }
    /**
     * The game clamps x and z to within 3.0E7 of zero in this method; here they are taken as
     * given.
     */
    public void absMoveTo(double x, double y, double z) { setPos(x, y, z); xo = xOld = x; yo = yOld = y; zo = zOld = z; }

    public void absMoveTo(double x, double y, double z, float yaw, float pitch) {
        absMoveTo(x, y, z);
        setYRot(yaw % 360.0F);
        setXRot(Mth.clamp(pitch, -90.0F, 90.0F) % 360.0F);
        yRotO = getYRot();
        xRotO = getXRot();
    }

    /**
     * The game does this only on a server level and also repositions riders of riders; here it
     * runs on either side and repositions direct passengers only.
     */
    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z, yRot, xRot);
        for (Entity p : new ArrayList<>(passengers)) positionRider(p);
    }

    public EntityDimensions getDimensions(Pose pose) { return getDefaultDimensions(pose); }
    public EntityDimensions getDefaultDimensions(Pose pose) { return type.getDimensions(); }

    public void refreshDimensions() {
        EntityDimensions next = getDimensions(getPose());
        dimensions = next;
        eyeHeight = next.eyeHeight();
        bb = makeBoundingBox();
    }

    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }
    public float getEyeHeight() { return eyeHeight; }
    public float getEyeHeight(Pose pose) { return getDimensions(pose).eyeHeight(); }
    public final double getEyeY() { return getY() + eyeHeight; }
    public final Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }

    public final Vec3 getEyePosition(float partial) {
        return new Vec3(Mth.lerp(partial, xo, getX()), Mth.lerp(partial, yo, getY()) + eyeHeight, Mth.lerp(partial, zo, getZ()));
    }

    public Vec3 getPosition(float partial) {
        return new Vec3(Mth.lerp(partial, xo, getX()), Mth.lerp(partial, yo, getY()), Mth.lerp(partial, zo, getZ()));
    }

    public Pose getPose() { return entityData.get(DATA_POSE); }
    public void setPose(Pose pose) { entityData.set(DATA_POSE, pose); }
    public boolean hasPose(Pose pose) { return getPose() == pose; }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.position()); }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

    // ── rotation ──
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }

    public void setYRot(float yaw) {
        if (Float.isFinite(yaw)) yRot = yaw;
    }

    public void setXRot(float pitch) {
        if (Float.isFinite(pitch)) xRot = Math.max(-90.0F, Math.min(90.0F, pitch % 360.0F));
    }

    protected void setRot(float yaw, float pitch) {
        setYRot(yaw % 360.0F);
        setXRot(pitch % 360.0F);
    }

    public float getYHeadRot() { return 0.0F; }
    public void setYHeadRot(float rot) {}
    public void setYBodyRot(float rot) {}
    public float getViewYRot(float partial) { return partial == 1.0F ? yRot : Mth.lerp(partial, yRotO, yRot); }
    public float getViewXRot(float partial) { return partial == 1.0F ? xRot : Mth.lerp(partial, xRotO, xRot); }
    public Vec3 getLookAngle() { return calculateViewVector(getXRot(), getYRot()); }
    public Vec3 getViewVector(float partial) { return calculateViewVector(getViewXRot(partial), getViewYRot(partial)); }
    public net.minecraft.core.Direction getDirection() {
        return switch (Mth.floor(getYRot() / 90.0 + 0.5) & 3) {
            case 0 -> net.minecraft.core.Direction.SOUTH;
            case 1 -> net.minecraft.core.Direction.WEST;
            case 2 -> net.minecraft.core.Direction.NORTH;
            default -> net.minecraft.core.Direction.EAST;
        };
    }

    public Vec3 getForward() { return Vec3.directionFromRotation(getXRot(), getYRot()); }

    protected final Vec3 calculateViewVector(float pitch, float yaw) {
        float p = pitch * (float) (Math.PI / 180.0), y = -yaw * (float) (Math.PI / 180.0);
        float cy = Mth.cos(y), sy = Mth.sin(y), cp = Mth.cos(p), sp = Mth.sin(p);
        return new Vec3(sy * cp, -sp, cy * cp);
    }

    // ── motion ──
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public void addDeltaMovement(Vec3 add) { setDeltaMovement(deltaMovement.add(add)); }

    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
        hasImpulse = true;
    }

    public void push(Vec3 v) { push(v.x, v.y, v.z); }

    public void push(Entity other) {
        if (isPassengerOfSameVehicle(other) || other.noPhysics || noPhysics) return;
        double dx = other.getX() - getX(), dz = other.getZ() - getZ();
        double d = Math.max(Math.abs(dx), Math.abs(dz));
        if (d < 0.01) return;
        d = Math.sqrt(d);
        dx /= d;
        dz /= d;
        double f = Math.min(1.0, 1.0 / d) * 0.05;
        if (!isVehicle() && isPushable()) push(-dx * f, 0, -dz * f);
        if (!other.isVehicle() && other.isPushable()) other.push(dx * f, 0, dz * f);
    }

    public boolean onGround() { return onGround; }
    public void setOnGround(boolean ground) { onGround = ground; }
    public boolean isNoGravity() { return entityData.get(DATA_NO_GRAVITY); }
    public void setNoGravity(boolean no) { entityData.set(DATA_NO_GRAVITY, no); }
    protected double getDefaultGravity() { return 0.0; }
    public final double getGravity() { return isNoGravity() ? 0.0 : getDefaultGravity(); }

    protected void applyGravity() {
        double g = getGravity();
        if (g != 0.0) setDeltaMovement(deltaMovement.add(0.0, -g, 0.0));
    }

    public void makeStuckInBlock(BlockState state, Vec3 slow) {
        resetFallDistance();
        stuckSpeedMultiplier = slow;
    }

    /**
     * Fixed at 1.0 here, so unless a subclass overrides it the scaling at the end of move never
     * happens; the game takes the speed factor of the block at or below the entity, such as soul
     * sand or honey.
     */
    protected float getBlockSpeedFactor() { return 1.0F; }

    protected void playStepSound(BlockPos pos, BlockState state) {
        net.minecraft.world.level.block.SoundType type = state.getSoundType();
        playSound(type.getStepSound(), type.getVolume() * 0.15F, type.getPitch());
    }
    public void resetFallDistance() { fallDistance = 0.0F; }

    /** Moves by {@code travel}, stopping each axis at the first solid block. */
    public void move(MoverType mover, Vec3 travel) {
        // Collision here is the stub's own: axes go Y, X, Z, each stepped in quarter blocks and
        // bisected against whole cells where blocksMotion holds, so a slab blocks like a full
        // block; the game collides with block shapes, entity boxes and the world border, steps up
        // low ledges and orders X and Z by size.
        if (noPhysics) {
            setPos(getX() + travel.x, getY() + travel.y, getZ() + travel.z);
            horizontalCollision = verticalCollision = false;
            return;
        }
        if (stuckSpeedMultiplier.lengthSqr() > 1.0E-7) {
            travel = travel.multiply(stuckSpeedMultiplier);
            stuckSpeedMultiplier = Vec3.ZERO;
            setDeltaMovement(Vec3.ZERO);
        }
        AABB box = bb;
        double dy = clipAxis(box, 1, travel.y);
        box = box.move(0, dy, 0);
        double dx = clipAxis(box, 0, travel.x);
        box = box.move(dx, 0, 0);
        double dz = clipAxis(box, 2, travel.z);
        box = box.move(0, 0, dz);
        setPos((box.minX + box.maxX) / 2.0, box.minY, (box.minZ + box.maxZ) / 2.0);
        boolean hitX = dx != travel.x, hitZ = dz != travel.z;
        horizontalCollision = hitX || hitZ;
        verticalCollision = dy != travel.y;
        boolean wasOnGround = onGround;
        onGround = verticalCollision && travel.y < 0.0;
        checkFallDamage(dy, onGround, wasOnGround);
        Vec3 m = getDeltaMovement();
        setDeltaMovement(hitX ? 0.0 : m.x, verticalCollision ? 0.0 : m.y, hitZ ? 0.0 : m.z);
        if (onGround && !isSilent()) {
            moveDist += (float) Math.sqrt(dx * dx + dz * dz) * 0.6F;
            BlockPos below = BlockPos.containing(getX(), getY() - 0.2, getZ());
            BlockState ground = level.getBlockState(below);
            if (moveDist > nextStep && !ground.isAir()) {
                nextStep = moveDist + 1.0F;
                playStepSound(below, ground);
            }
        }
        float speed = getBlockSpeedFactor();
        if (speed != 1.0F) setDeltaMovement(getDeltaMovement().multiply(speed, 1.0, speed));
    }

    private double clipAxis(AABB box, int axis, double d) {
        if (d == 0.0) return 0.0;
        int steps = (int) Math.ceil(Math.abs(d) / 0.25);
        double step = d / steps, done = 0.0;
        for (int i = 0; i < steps; i++) {
            AABB next = axis == 0 ? box.move(done + step, 0, 0) : axis == 1 ? box.move(0, done + step, 0) : box.move(0, 0, done + step);
            if (collides(next)) {
                double lo = 0.0, hi = step;
                for (int k = 0; k < 12; k++) {
                    double mid = (lo + hi) / 2.0;
                    AABB probe = axis == 0 ? box.move(done + mid, 0, 0) : axis == 1 ? box.move(0, done + mid, 0) : box.move(0, 0, done + mid);
                    if (collides(probe)) hi = mid; else lo = mid;
                }
                return done + lo;
            }
            done += step;
        }
        return d;
    }

    private boolean collides(AABB box) {
        for (BlockPos p : BlockPos.betweenClosed(Mth.floor(box.minX + 1.0E-7), Mth.floor(box.minY + 1.0E-7), Mth.floor(box.minZ + 1.0E-7),
                Mth.floor(box.maxX - 1.0E-7), Mth.floor(box.maxY - 1.0E-7), Mth.floor(box.maxZ - 1.0E-7))) {
            if (level.getBlockState(p).blocksMotion()) return true;
        }
        return false;
    }

    /**
     * The game passes landing through the block's fallOn, so hay bales or beds can change the
     * damage; here causeFallDamage always gets multiplier 1.0.
     */
    protected void checkFallDamage(double dy, boolean ground, boolean wasOnGround) {
        if (ground) {
            if (fallDistance > 0.0F) causeFallDamage(fallDistance, 1.0F, damageSources().fall());
            resetFallDistance();
        } else if (dy < 0.0) {
            fallDistance -= (float) dy;
        }
    }

    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        for (Entity p : getPassengers()) p.causeFallDamage(distance, multiplier, source);
        return false;
    }

    /**
     * Both are always false here; the game reports what its last fluid check found around the
     * entity.
     */
    public boolean isInWater() { return false; }
    public boolean isInLava() { return false; }
    public boolean isPushedByFluid() { return true; }

    // ── flags and state ──
    protected boolean getSharedFlag(int bit) { return (entityData.get(DATA_SHARED_FLAGS_ID) & 1 << bit) != 0; }

    protected void setSharedFlag(int bit, boolean on) {
        byte b = entityData.get(DATA_SHARED_FLAGS_ID);
        entityData.set(DATA_SHARED_FLAGS_ID, (byte) (on ? b | 1 << bit : b & ~(1 << bit)));
    }

    public boolean isShiftKeyDown() { return getSharedFlag(1); }
    public void setShiftKeyDown(boolean down) { setSharedFlag(1, down); }
    public boolean isCrouching() { return hasPose(Pose.CROUCHING); }
    public boolean isSprinting() { return getSharedFlag(3); }
    public void setSprinting(boolean on) { setSharedFlag(3, on); }
    public boolean isSwimming() { return getSharedFlag(4); }
    public boolean isVisuallySwimming() { return hasPose(Pose.SWIMMING); }
    public boolean isInvisible() { return getSharedFlag(5); }
    public void setInvisible(boolean on) { setSharedFlag(5, on); }
    public void setGlowingTag(boolean on) { setSharedFlag(6, on); }
    public boolean isFallFlying() { return getSharedFlag(7); }
    /**
     * The game keeps silence, like no-gravity, in synched entity data so clients see it; this
     * plain field is not synched.
     */
    public boolean isSilent() { return silent; }
    public void setSilent(boolean on) { silent = on; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean on) { invulnerable = on; }
    public boolean fireImmune() { return type.fireImmune(); }

    public boolean isInvulnerableTo(DamageSource source) {
        return isRemoved() || invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)
                && !source.isCreativePlayer() || source.is(net.minecraft.tags.DamageTypeTags.IS_FIRE) && fireImmune();
    }

    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { remainingFireTicks = ticks; }
    /**
     * On the client the game also counts shared flag 0, which the server sets while the entity
     * burns; here only the local fire timer counts.
     */
    public boolean isOnFire() { return !fireImmune() && remainingFireTicks > 0; }
    public void igniteForSeconds(float seconds) { igniteForTicks(Mth.floor(seconds * 20.0F)); }
    public void igniteForTicks(int ticks) { if (remainingFireTicks < ticks) remainingFireTicks = ticks; }

    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        markHurt();
        return false;
    }

    protected void markHurt() { hurtMarked = true; }
    public void awardKillScore(Entity killed, int score, DamageSource source) {}
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public boolean isAttackable() { return true; }
    public boolean isPickable() { return false; }
    public boolean isPushable() { return false; }
    public boolean canBeCollidedWith() { return false; }
    public boolean canCollideWith(Entity other) { return other.canBeCollidedWith() && !isPassengerOfSameVehicle(other); }
    public boolean isSpectator() { return false; }
    public boolean isAlive() { return !isRemoved(); }
    public boolean isControlledByLocalInstance() {
        LivingEntity driver = getControllingPassenger();
        return driver instanceof Player p ? p.isControlledByLocalInstance() : !level.isClientSide();
    }

    /**
     * Always false here; the game compares scoreboard teams.
     */
    public boolean isAlliedTo(Entity other) { return false; }
    /**
     * The game also returns false for any passenger and for a vehicle with exactly one player
     * aboard; here only the removal reason counts.
     */
    public boolean shouldBeSaved() { return removalReason == null || removalReason.shouldSave(); }
    /**
     * A fixed limit of 64 blocks (4096 squared); the game scales it by the box size and the entity
     * view-distance setting.
     */
    public boolean shouldRenderAtSqrDistance(double distance) { return distance < 4096.0; }
    public boolean shouldRender(double x, double y, double z) { return shouldRenderAtSqrDistance(distanceToSqr(x, y, z)); }
    public Vec3 getLightProbePosition(float partial) { return getEyePosition(partial); }
    public boolean canChangeDimensions(Level from, Level to) { return true; }
    public void startSeenByPlayer(ServerPlayer player) {}
    public void stopSeenByPlayer(ServerPlayer player) {}
    public boolean isMultipartEntity() { return false; }
    @Nullable public PartEntity<?>[] getParts() { return null; }

    // ── names, tags, sounds ──
    @Nullable public Component getCustomName() { return customName; }
    public void setCustomName(@Nullable Component name) { customName = name; }
    public boolean hasCustomName() { return customName != null; }
    public Component getName() { return customName != null ? customName : getTypeName(); }
    protected Component getTypeName() { return type.getDescription(); }
    /**
     * A plain name here; the game adds team formatting and a hover event showing the entity.
     */
    public Component getDisplayName() { return getName(); }
    public void sendSystemMessage(Component message) {}
    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!isSilent()) level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }

    public void playSound(SoundEvent sound) { playSound(sound, 1.0F, 1.0F); }

    // ── removal ──
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public final void discard() { remove(RemovalReason.DISCARDED); }

    public void setRemoved(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        if (reason.shouldDestroy()) stopRiding();
        ejectPassengers();
    }

    public void onClientRemoval() {}
    public boolean isRemoved() { return removalReason != null; }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

        private final boolean destroy, save;

        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }

        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }

    // ── riding ──
    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }

    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false); }

    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle) return false;
        for (Entity v = vehicle; v != null; v = v.vehicle) if (v == this) return false;
        if (!force && (!canRide(vehicle) || !vehicle.canAddPassenger(this))) return false;
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.EntityMountEvent(this, vehicle, true)).isCanceled()) return false;
        if (isPassenger()) stopRiding();
        setPose(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        return true;
    }

    protected boolean canRide(Entity vehicle) { return !isShiftKeyDown() && boardingCooldown <= 0; }
    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }

    protected void addPassenger(Entity passenger) {
        if (passenger.getVehicle() != this) throw new IllegalStateException("Use x.startRiding(y), not y.addPassenger(x)");
        passengers.add(passenger);
        positionRider(passenger);
    }

    protected void removePassenger(Entity passenger) {
        if (passenger.getVehicle() == this) throw new IllegalStateException("Use x.stopRiding(y), not y.removePassenger(x)");
        passengers.remove(passenger);
        passenger.boardingCooldown = 60;
    }

    public void stopRiding() { removeVehicle(); }

    public void removeVehicle() {
        if (vehicle == null) return;
        Entity old = vehicle;
        if (!net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.EntityMountEvent(this, old, false)).isCanceled() || old.isRemoved() || isRemoved()) {
            vehicle = null;
            old.removePassenger(this);
        }
    }

    public void ejectPassengers() {
        for (int i = passengers.size() - 1; i >= 0; i--) passengers.get(i).stopRiding();
    }

    public final void positionRider(Entity passenger) { positionRider(passenger, Entity::setPos); }

    protected void positionRider(Entity passenger, MoveFunction move) {
        if (!hasPassenger(passenger)) return;
        // Centres the rider on top of this box; the game uses this type's passenger attachment
        // point minus the rider's vehicle attachment point, so the seat height varies by type.
        move.accept(passenger, getX(), getY() + getBbHeight(), getZ());
    }

    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return new Vec3(getX(), getBoundingBox().maxY, getZ());
    }

    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    @Nullable public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    public boolean hasPassenger(Entity e) { return passengers.contains(e); }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public boolean isPassenger() { return vehicle != null; }
    @Nullable public Entity getVehicle() { return vehicle; }
    @Nullable public LivingEntity getControllingPassenger() { return null; }
    public boolean showVehicleHealth() { return this instanceof LivingEntity; }
    public boolean shouldRiderSit() { return true; }

    public Entity getRootVehicle() {
        Entity e = this;
        while (e.vehicle != null) e = e.vehicle;
        return e;
    }

    public boolean isPassengerOfSameVehicle(Entity other) { return getRootVehicle() == other.getRootVehicle(); }


    // ── saving ──
    public boolean save(CompoundTag tag) {
        if (isPassenger() || !shouldBeSaved()) return false;
        tag.putString("id", EntityType.getKey(type).toString());
        saveWithoutId(tag);
        return true;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.put("Pos", doubles(getX(), getY(), getZ()));
        tag.put("Motion", doubles(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        ListTag rot = new ListTag();
        rot.add(net.minecraft.nbt.FloatTag.valueOf(yRot));
        rot.add(net.minecraft.nbt.FloatTag.valueOf(xRot));
        tag.put("Rotation", rot);
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        // The game stores CustomName as serialized component JSON; here only plain text is kept,
        // and load reads it back as a literal, so styling is lost.
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (silent) tag.putBoolean("Silent", true);
        if (isNoGravity()) tag.putBoolean("NoGravity", true);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String s : tags) list.add(net.minecraft.nbt.StringTag.valueOf(s));
            tag.put("Tags", list);
        }
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        if (isVehicle()) {
            ListTag list = new ListTag();
            for (Entity p : passengers) {
                CompoundTag pt = new CompoundTag();
                if (p.save(pt)) list.add(pt);
            }
            if (!list.isEmpty()) tag.put("Passengers", list);
        }
        return tag;
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(net.minecraft.nbt.DoubleTag.valueOf(v));
        return list;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        ListTag motion = tag.getList("Motion", Tag.TAG_DOUBLE);
        ListTag rot = tag.getList("Rotation", Tag.TAG_FLOAT);
        // The game zeroes any motion component above 10 in size, clamps the position and rejects a
        // non-finite position or rotation; here the values are applied as read.
        setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        setPosRaw(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
        setYRot(rot.getFloat(0));
        setXRot(rot.getFloat(1));
        yRotO = getYRot();
        xRotO = getXRot();
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getShort("Fire");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (tag.contains("CustomName", Tag.TAG_STRING)) customName = Component.literal(tag.getString("CustomName"));
        silent = tag.getBoolean("Silent");
        setNoGravity(tag.getBoolean("NoGravity"));
        tags.clear();
        ListTag list = tag.getList("Tags", Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) tags.add(list.getString(i));
        if (tag.contains("NeoForgeData", Tag.TAG_COMPOUND)) persistentData = tag.getCompound("NeoForgeData").copy();
        setPos(getX(), getY(), getZ());
        readAdditionalSaveData(tag);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getId() + ", " + getX() + ", " + getY() + ", " + getZ() + "]";
    }
}
