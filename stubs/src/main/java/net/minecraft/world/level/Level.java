// Stand-in for Minecraft: a level keeps its block states in a map (absent = air), block entities in a
// map and entities in a list, and ticks them.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));

    static {
        Structure.bootstrapStandIn();
        ConfiguredFeature.bootstrapStandIn();
    }

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final GameRules gameRules = new GameRules();
    private final Holder<Biome> biome = Holder.direct(new Biome());
    private DamageSources damageSources;
    private long gameTime, dayTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.isClientSide = isClientSide;
        this.dimension = dimension;
    }

    /** Host-only: one tick of the level; time moves on, removed entities leave, the rest tick, riders after their vehicle. */
    public void tickStandIn() {
        gameTime++;
        dayTime++;
        for (Entity entity : List.copyOf(entities)) {
            if (!entity.isRemoved() && !entity.isPassenger()) tickWithRiders(entity);
        }
        entities.removeIf(entity -> {
            if (!entity.isRemoved()) return false;
            if (isClientSide) entity.onClientRemoval();
            return true;
        });
    }

    private void tickWithRiders(Entity entity) {
        entity.setOldPosAndRot();
        entity.tickCount++;
        NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity));
        if (entity.getVehicle() != null) entity.rideTick(); else entity.tick();
        NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
        for (Entity rider : List.copyOf(entity.getPassengers())) {
            if (!rider.isRemoved() && rider.getVehicle() == entity) tickWithRiders(rider);
        }
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public MinecraftServer getServer() { return null; }

    public boolean isClientSide() { return isClientSide; }

    /**
     * In this stub the spawn is the top of the column at the origin; Minecraft reads it from the
     * level data.
     */
    public BlockPos getSharedSpawnPos() { return getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, BlockPos.ZERO); }

    public RandomSource getRandom() { return random; }

    public long getGameTime() { return gameTime; }

    public long getDayTime() { return dayTime; }

    /** The clock the server sends a joining client. */
    public void setGameTime(long time) { gameTime = time; }

    /** The time command's setter: the clock of the day jumps to the given time. */
    public void setDayTime(long time) { dayTime = time; }

    /**
     * A straight fraction of the day here, so dayTime 0 gives 0.75; Minecraft's overworld bends it
     * with a cosine, to about 0.785, and ignores the partial tick.
     */
    public float getTimeOfDay(float partialTick) {
        double day = (dayTime + partialTick) / 24000.0 - 0.25;
        return (float) (day - Math.floor(day));
    }

    /**
     * Never raining in this stub; Minecraft follows the rain level.
     */
    public boolean isRaining() { return false; }

    public GameRules getGameRules() { return gameRules; }

    /**
     * Fixed here; Minecraft reads the difficulty from the level data.
     */
    public Difficulty getDifficulty() { return Difficulty.NORMAL; }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess());
        return damageSources;
    }

    public int getSeaLevel() { return 63; }

    // blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos.asLong());
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos.asLong()); }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        BlockPos at = pos.immutable();
        BlockState old = getBlockState(at);
        if (old == state) return false;
        if (state.isAir()) blocks.remove(at.asLong()); else blocks.put(at.asLong(), state);
        old.onRemove(this, at, state, false);
        if (state.hasBlockEntity() && getBlockState(at) == state) {
            BlockEntity entity = getBlockEntity(at);
            if (entity == null) {
                entity = ((EntityBlock) state.getBlock()).newBlockEntity(at, state);
                if (entity != null) setBlockEntity(entity);
            } else entity.setBlockState(state);
        }
        if (getBlockState(at) == state) state.onPlace(this, at, old, false);
        // Besides onRemove and onPlace, only shape updates run here; Minecraft also tells
        // neighbours of the change, syncs clients and updates light as the flags ask.
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0) getBlockState(at).updateNeighbourShapes(this, at, flags);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    @Override
    public boolean removeBlock(BlockPos pos, boolean moving) {
        // The moving flag is ignored here; Minecraft adds it to the update flags.
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null); }

    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        levelEvent(2001, pos, Block.getId(state));
        if (drop) Block.dropResources(state, this, pos, getBlockEntity(pos), breaker, ItemStack.EMPTY);
        return setBlock(pos, state.getFluidState().createLegacyBlock(), Block.UPDATE_ALL);
    }

    /** Host-only: the level's block entities. */
    public List<BlockEntity> blockEntitiesStandIn() { return List.copyOf(blockEntities.values()); }

    public void setBlockEntity(BlockEntity entity) {
        BlockPos at = entity.getBlockPos();
        BlockEntity old = blockEntities.put(at.asLong(), entity);
        if (old != null && old != entity) old.setRemoved();
        entity.setLevel(this);
        entity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity old = blockEntities.remove(pos.asLong());
        if (old != null) old.setRemoved();
    }

    /**
     * Every chunk counts as present and every position in build height as loaded in this stub.
     */
    public boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos); }

    @Override
    public boolean hasChunkAt(BlockPos pos) { return isLoaded(pos); }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) { return true; }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            if (type.isOpaque().test(getBlockState(at.set(x, y, z)))) return y + 1;
        }
        return getMinBuildHeight();
    }

    /**
     * One biome serves every position in this stub.
     */
    @Override
    public Holder<Biome> getBiome(BlockPos pos) { return biome; }

    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {}

    public void blockUpdated(BlockPos pos, Block block) {}

    public void levelEvent(int type, BlockPos pos, int data) {}

    @Override
    public void levelEvent(Player except, int type, BlockPos pos, int data) { levelEvent(type, pos, data); }

    // entities

    @Override
    public boolean addFreshEntity(Entity entity) {
        // No join event is posted and no duplicate UUID is refused here, unlike Minecraft's server
        // level.
        if (entity.isRemoved() || entities.contains(entity)) return false;
        entities.add(entity);
        return true;
    }

    public Entity getEntity(int id) {
        for (Entity entity : entities) if (entity.getId() == id && !entity.isRemoved()) return entity;
        return null;
    }

    /** Host-only: every entity still in the level. */
    public List<Entity> entitiesStandIn() {
        List<Entity> live = new ArrayList<>();
        for (Entity entity : entities) if (!entity.isRemoved()) live.add(entity);
        return live;
    }

    public Player getPlayerByUUID(UUID id) {
        for (Player player : players()) if (player.getUUID().equals(id)) return player;
        return null;
    }

    /** The nearest player within the distance (any distance when negative); creative and spectating players are skipped when asked. */
    public Player getNearestPlayer(double x, double y, double z, double distance, boolean skipCreative) {
        Player nearest = null;
        double best = distance < 0 ? Double.MAX_VALUE : distance * distance;
        for (Player player : players()) {
            if (player.isSpectator() || skipCreative && player.isCreative()) continue;
            double d = player.distanceToSqr(x, y, z);
            if (d < best) { best = d; nearest = player; }
        }
        return nearest;
    }

    public Player getNearestPlayer(Entity entity, double distance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), distance, false);
    }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entitiesStandIn()) if (entity instanceof Player player) players.add(player);
        return players;
    }

    @Override
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entitiesStandIn()) {
            if (entity != except && entity.getBoundingBox().intersects(box) && filter.test(entity)) found.add(entity);
        }
        return found;
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entitiesStandIn()) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box) && filter.test(type.cast(entity))) found.add(type.cast(entity));
        }
        return found;
    }

    public void broadcastEntityEvent(Entity entity, byte event) {}

    // effects with no device behind them

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
        addParticle(particle, x, y, z, dx, dy, dz);
    }

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    @Override
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSound(except, x, y, z, sound.value(), source, volume, pitch);
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}

    /**
     * Host-only: an explosion at a point. The blocks in reach that resist less than the blast go into the
     * event; the blocks still listed after the listeners are destroyed.
     */
    public void explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        // Far simpler than Minecraft: blocks fall by distance and resistance with no rays or
        // randomness, entities take no damage, no start event is posted, and every interaction but
        // NONE breaks blocks, with no mob-griefing check.
        List<BlockPos> toBlow = new ArrayList<>();
        if (interaction != ExplosionInteraction.NONE) {
            int r = (int) Math.ceil(radius);
            BlockPos centre = BlockPos.containing(x, y, z);
            for (BlockPos at : BlockPos.betweenClosed(centre.offset(-r, -r, -r), centre.offset(r, r, r))) {
                BlockState state = getBlockState(at);
                double reach = Math.sqrt(at.distToCenterSqr(x, y, z));
                if (!state.isAir() && reach <= radius && state.getBlock().getExplosionResistance() < (radius - reach) * 4)
                    toBlow.add(at.immutable());
            }
        }
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, toBlow));
        for (BlockPos at : toBlow) destroyBlock(at, true);
    }

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT }
}
