/*
 * Records blocks taken from a city as timed gaps in BossData and puts them back when they fall
 * due. It also guards city and arena blocks against breaking, placing and explosions. The hooks
 * onBreak, onPlace and onExplode send removals through smash and take, which log each lost state
 * via lost before clearing the block. Each server tick, tick first lets regrow compare the world
 * with the city's plan and queue what is missing, then restores the gaps that are due. Plans are
 * built off-thread from the seed found in the city structure and cached per site in KNOWN until
 * the server changes.
 */
package com.oblelin.boss;

import com.oblelin.BossConfig;
import com.oblelin.BossNet;
import com.oblelin.BossStore;
import com.oblelin.ObleLinCommon;
import com.oblelin.block.AltarBlockEntity;
import com.oblelin.city.CityPiece;
import com.oblelin.city.CityPlan;
import com.oblelin.city.Shibuya;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Keeps the city standing.
 *
 *  Blocks taken from a city are recorded as gaps in {@link BossData}, each with
 *  the state it had and the tick it grows back at. The city's plan, built from
 *  its own seed by {@link Shibuya}, also lets blocks missing near players be
 *  queued as gaps, so the city regrows what it is supposed to be. */
public final class CityMender
{
    /** Set while a gap is being put back, so a mend can be told from an ordinary placement. */
    public static boolean mending;

    /** What is known about one city: its plan once built off-thread, whether it has
     *  none (no city standing, or the build failed), and where the regrowth scan is. */
    private static final class Known
    {
        /**
         * Written by the async build and read on the server thread; volatile so that thread sees
         * the finished plan.
         */
        volatile CityPlan plan;
        volatile boolean none;
        /**
         * Index into regrow's scan band, kept here so each tick resumes where the last one
         * stopped; it wraps at the band's size.
         */
        int cursor;
    }

    /**
     * Cache of Known per site, filled by known and cleared by tick whenever a different server
     * shows up.
     */
    private static final Map<BossData.Site, Known> KNOWN = new java.util.HashMap<>();

    /** The server the cache belongs to; a new server starts with an empty cache. */
    private static net.minecraft.server.MinecraftServer served;

    /** Plan positions checked per city per tick. */
    private static final int SCAN = 2500;

    private CityMender() {}

    /** What is known about this city, or null while its altar is not loaded. The
     *  first call looks up the city's seed and starts building its plan. */
    private static Known known(ServerLevel level, BossData.Site site)
    {
        Known one = KNOWN.get(site);
        if (one != null) return one;
        // Nothing is cached for an unloaded altar, so the lookup is tried again on a later call.
        if (!level.isLoaded(site.altar())) return null;
        one = new Known();
        // The entry is cached before the seed lookup, so each site is looked up and its plan
        // started at most once per server.
        KNOWN.put(site, one);

        // The seed comes from the city pieces of the structure that stands at the altar.
        var city = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .get(ObleLinCommon.id("shibuya"));
        Long seed = null;
        if (city != null)
        {
            // When several pieces that are not alone are found, the last one's seed is kept.
            var there = level.structureManager().getStructureAt(site.altar(), city);
            if (there.isValid())
                for (var piece : there.getPieces())
                    if (piece instanceof CityPiece placed && !placed.alone()) seed = placed.seed();
        }
        if (seed == null) { one.none = true; return one; } // no city standing here
        Known fill = one;
        // Copied into effectively final locals so the lambda can capture them.
        long planSeed = seed;
        // Building the plan is too heavy for the server thread.
        java.util.concurrent.CompletableFuture.runAsync(() -> fill.plan = Shibuya.plan(planSeed))
                .exceptionally(failed -> { fill.none = true; return null; }); // a failed build leaves the city without a plan
        // Returned while the plan may still be building; callers read a null plan as not ready.
        return one;
    }

    /** Whether this block belongs to the city as planned and may not be broken.
     *  While the plan is still being built, every block of the city counts. */
    public static boolean protectedAt(ServerLevel level, BlockPos position)
    {
        if (!BossConfig.flag(BossKey.CITY_UNBREAKABLE)) return false;
        BossData.Site site = cityOf(level, position);
        if (site == null) return false;
        Known one = known(level, site);
        if (one == null || one.none) return false; // not loaded, or no city
        CityPlan plan = one.plan;
        if (plan == null) return true; // plan still being built
        // Plan coordinates are relative to the altar: with the altar at (100, 64, 200), the block
        // at (110, 60, 195) is looked up as (10, -4, -5).
        BlockState wanted = plan.get(position.getX() - site.altar().getX(),
                position.getY() - site.altar().getY(), position.getZ() - site.altar().getZ());
        if (wanted == null || wanted.isAir()) return false; // the plan has nothing here
        // Only the block the plan put here is protected.
        return level.getBlockState(position).is(wanted.getBlock());
    }

    /** Whether the city's plan is ready. */
    private static boolean planned(ServerLevel level, BossData.Site site)
    {
        Known one = known(level, site);
        return one != null && !one.none && one.plan != null;
    }

    /** No city stands at this site and no ritual runs there. */
    private static boolean wild(ServerLevel level, BossData.Site site)
    {
        Known one = known(level, site);
        // An unloaded altar gives null from known, so such a site is never treated as wild.
        return one != null && one.none && BossStore.of(level.getServer()).ritual(site) == null;
    }

    /** The key gaps are stored under for this dimension. */
    private static String name(ServerLevel level)
    {
        return level.dimension().location().toString();
    }

    public static BossData.Site cityOf(ServerLevel level, BlockPos position)
    {
        return BossStore.of(level.getServer()).cityAt(name(level), position);
    }

    /** One block taken from the city: what it was, and when it grows back. A
     *  position already recorded keeps its first entry. Higher blocks come back later. */
    public static void lost(ServerLevel level, BlockPos position, BlockState was, boolean placed)
    {
        BossData data = BossStore.of(level.getServer());
        BossData.Site site = data.cityAt(name(level), position);
        if (site == null) return;
        LinkedHashMap<Long, BossData.Gap> gaps = data.gaps(name(level));
        if (gaps.containsKey(position.asLong())) return;
        long now = level.getGameTime();
        // floor is the height above the arena's bottom, which is the altar's y minus ARENA_BELOW.
        // With the altar at y 64, ARENA_BELOW at 8 and REGROW_SECONDS at 30, a block at y 70 has
        // floor 14 and comes back 600 + 14 + 0..9 ticks later. Blocks below the bottom get no
        // extra delay.
        int floor = position.getY() - (site.altar().getY() - (int) BossConfig.number(BossKey.ARENA_BELOW));
        long back = now + (long) (BossConfig.number(BossKey.REGROW_SECONDS) * 20)
                + Math.max(0, floor) + Math.floorMod(position.hashCode(), 10);
        gaps.put(position.asLong(), new BossData.Gap(NbtUtils.writeBlockState(was), back, placed));
        data.dirty = true;
    }

    /** Whether the gap at this position was left by a block a player placed. */
    public static boolean built(ServerLevel level, BlockPos position)
    {
        LinkedHashMap<Long, BossData.Gap> gaps = BossStore.of(level.getServer())
                .allGaps().get(name(level));
        // Reads allGaps directly, so a dimension with no gap map gives false.
        BossData.Gap gap = gaps == null ? null : gaps.get(position.asLong());
        return gap != null && gap.placed;
    }

    /** Whether this block may not be changed right now.
     *
     *  On the server: blocks the city protects, and, while a ritual runs, the
     *  arena's ground, unless a player placed the block there. Elsewhere the
     *  altars in view decide by what they are showing. */
    public static boolean held(Level level, BlockPos position)
    {
        // City protection is checked before the GROUND_HOLDS rule, so it applies even with that
        // flag off.
        if (level instanceof ServerLevel server && protectedAt(server, position)) return true;
        if (!BossConfig.flag(BossKey.GROUND_HOLDS)) return false;
        if (level instanceof ServerLevel server)
        {
            BossData data = BossStore.of(server.getServer());
            BossData.Site site = data.cityAt(name(server), position);
            // Ground is held only while a ritual runs, and a gap marked placed frees its block, so
            // players can remove what they built in the arena.
            return site != null && data.ritual(site) != null
                    && Arena.around(site.altar()).ground(position)
                    && !built(server, position);
        }
        // Not on the server: the arena ground is held while an altar seen nearby shows state 1 or 2.
        for (BlockPos altar : Altars.SEEN)
        {
            Arena arena = Arena.around(altar);
            if (arena.holds(position) && arena.ground(position)
                    && level.getBlockEntity(altar) instanceof AltarBlockEntity found)
            {
                int shows = found.showing();
                return shows == Rituals.AWAKEN || shows == Rituals.EMPTY;
            }
        }
        return false;
    }

    /** Whether a gap is waiting to grow back at this position. */
    public static boolean waits(ServerLevel level, BlockPos position)
    {
        LinkedHashMap<Long, BossData.Gap> gaps = BossStore.of(level.getServer()).allGaps().get(name(level));
        return gaps != null && gaps.containsKey(position.asLong());
    }

    /** Returns true when the break is cancelled: held blocks stay, and other city
     *  blocks are taken into the ledger instead of being broken normally. Creative
     *  players break as usual. */
    public static boolean onBreak(ServerLevel level, Player player, BlockPos position, BlockState state)
    {
        // Creative players, positions outside any city, and sites with no city standing all get
        // the ordinary break.
        if (player.getAbilities().instabuild || cityOf(level, position) == null || wild(level, cityOf(level, position))) return false;
        // Returning true cancels the break, so a held block stays and nothing is recorded.
        if (held(level, position)) return true;
        // Unbreakable blocks and blocks with block entities are left to the normal break.
        if (state.getDestroySpeed(level, position) < 0 || state.hasBlockEntity()) return false;
        BossData.Site site = cityOf(level, position);
        // With no ritual running and the plan ready, the ordinary break goes ahead.
        if (BossStore.of(level.getServer()).ritual(site) == null && planned(level, site)) return false;
        // During a ritual, or before the plan is ready, the block is removed without drops and
        // logged as a gap, so it grows back.
        smash(level, position, true);
        return true;
    }

    /** A block placed in a city during its ritual is recorded, so the block it
     *  replaced grows back later. */
    public static void onPlace(ServerLevel level, Entity placer, BlockPos position, BlockState replaced)
    {
        if (placer instanceof Player player && player.getAbilities().instabuild) return;
        BossData.Site site = cityOf(level, position);
        if (site == null || BossStore.of(level.getServer()).ritual(site) == null) return;
        // placed is true, so built() reports this position and held() lets the player take the
        // block away again during the ritual.
        lost(level, position, replaced, true);
    }

    /** Strips city blocks from an explosion's block list: held ones stay, the rest
     *  are taken into the ledger without drops. */
    public static void onExplode(ServerLevel level, List<BlockPos> blocks)
    {
        // With no altars recorded the list is left untouched.
        if (blocks.isEmpty() || BossStore.of(level.getServer()).altars().isEmpty()) return;
        Iterator<BlockPos> iterator = blocks.iterator();
        while (iterator.hasNext())
        {
            BlockPos position = iterator.next();
            BossData.Site site = cityOf(level, position);
            if (site == null || wild(level, site)) continue;
            if (held(level, position))
            {
                iterator.remove();
                continue;
            }
            // Taken and recorded, so it grows back like a broken block.
            BlockState state = level.getBlockState(position);
            if (!state.isAir() && !state.hasBlockEntity() && state.getDestroySpeed(level, position) >= 0)
                smash(level, position.immutable(), false);
            // Every city position that is not wild leaves the list, even air or block-entity ones
            // that were not smashed, so the explosion itself changes none of them.
            iterator.remove();
        }
    }

    /** Takes one block from the city without drops, along with neighbours that can
     *  no longer stand; optionally shows the break effect. */
    public static boolean smash(ServerLevel level, BlockPos position, boolean show)
    {
        BlockState was = level.getBlockState(position);
        if (was.isAir()) return false;
        // A depth of 3 lets unsupported blocks up to three steps away fall with it.
        take(level, position, was, 3);
        if (show) level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, position, Block.getId(was));
        return true;
    }

    /** Records the block, replaces it with its fluid (or air), and takes neighbours
     *  that can no longer survive, up to {@code deeper} steps away. */
    private static void take(ServerLevel level, BlockPos position, BlockState was, int deeper)
    {
        // Recorded before the block changes, so the gap holds the original state; a position
        // already logged keeps its earlier entry.
        lost(level, position, was, false);
        // A waterlogged block leaves its water behind; a dry one leaves air.
        BlockState left = was.getFluidState().createLegacyBlock();
        // No neighbour-update flag is passed, so neighbours learn of the change only through the
        // two calls at the end, after the cascade.
        level.setBlock(position, left, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        if (deeper > 0)
        {
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            for (Direction way : Direction.values())
            {
                at.setWithOffset(position, way);
                BlockState beside = level.getBlockState(at);
                // Only city blocks that lost their support go with it.
                if (beside.isAir() || beside.canSurvive(level, at) || cityOf(level, at) == null) continue;
                // Copied because the mutable cursor moves on to the next direction.
                BlockPos gone = at.immutable();
                // A neighbour newly taken this way grows back a little after the block it leaned on.
                LinkedHashMap<Long, BossData.Gap> gaps = BossStore.of(level.getServer())
                        .gaps(name(level));
                // Only a newly logged neighbour gets the extra 15 ticks, so a block resting on
                // this one returns after its support; an entry that already existed keeps its
                // time.
                boolean known = gaps.containsKey(gone.asLong());
                // Each level passes deeper - 1, so starting from 3 in smash the chain stops three
                // steps out.
                take(level, gone, beside, deeper - 1);
                BossData.Gap gap = gaps.get(gone.asLong());
                if (!known && gap != null) gap.back += 15;
            }
        }
        level.blockUpdated(position, was.getBlock());
        // Shape updates run after the whole chain, so neighbours see the final state.
        left.updateNeighbourShapes(level, position, Block.UPDATE_CLIENTS);
    }

    /** Queues blocks the plan wants but the world lacks as gaps, scanning a band of
     *  101 by 101 columns and 56 layers around each altar a slice at a time. */
    private static void regrow(MinecraftServer server, BossData data)
    {
        if (!BossConfig.flag(BossKey.CITY_REGROWS)) return; // ruins stay ruins if the rule says so
        for (BossData.Site site : data.altars())
        {
            ServerLevel level = null;
            // Picks the level whose dimension name matches the site; if none matches, the site is
            // skipped.
            for (ServerLevel other : server.getAllLevels()) if (name(other).equals(site.dimension())) level = other;
            if (level == null) continue;
            BlockPos altar = site.altar();
            BossData.Ritual ritual = data.ritual(site);
            if (ritual != null && ritual.ruin) continue; // a ruined city does not repair itself
            // Only cities with a player within 150 blocks are scanned.
            if (level.getNearestPlayer(altar.getX(), altar.getY(), altar.getZ(), 150, false) == null) continue;
            Known one = known(level, site);
            // known returns null while the altar is unloaded, which leaves plan null and skips the
            // site.
            CityPlan plan = one == null ? null : one.plan;
            LinkedHashMap<Long, BossData.Gap> gaps = data.gaps(name(level));
            // No plan yet, or more than 6000 gaps already waiting: nothing new is queued.
            if (plan == null || gaps.size() > 6000) continue;
            // The cursor walks x, then z, then y, from 8 below the altar upward.
            int layer = 101 * 101, band = layer * 56;
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            long now = level.getGameTime();
            for (int n = 0; n < SCAN; n++)
            {
                int i = one.cursor;
                // The cursor advances on every step, skipped or not, so each tick covers exactly
                // SCAN positions.
                one.cursor = (i + 1) % band;
                // Example: i = 10,300 gives y = 10,300 / 10,201 - 8 = -7 with remainder 99, so z =
                // 0 - 50 = -50 and x = 99 - 50 = 49. The band spans x and z from -50 to 50 and y
                // from -8 to 47 around the altar.
                int y = i / layer - 8;
                int z = (i % layer) / 101 - 50;
                int x = i % 101 - 50;
                BlockState want = plan.get(x, y, z);
                // Air, block-entity and fluid-holding blocks are never queued.
                if (want == null || want.isAir() || want.hasBlockEntity() || !want.getFluidState().isEmpty()) continue;
                at.set(altar.getX() + x, altar.getY() + y, altar.getZ() + z);
                // A position already queued keeps its existing gap and time.
                if (!level.isLoaded(at) || level.isOutsideBuildHeight(at) || gaps.containsKey(at.asLong())) continue;
                BlockState have = level.getBlockState(at);
                // Only air, fluid or replaceable blocks are filled in; a solid block a player left
                // stands, and an exact match needs nothing.
                if (have == want || !(have.isAir() || !have.getFluidState().isEmpty() || have.canBeReplaced())) continue;
                if (want.getBlock().getDescriptionId().contains("altar")) continue; // altars are never restored
                // A block that cannot stand there yet is left for a later pass.
                if (!want.canSurvive(level, at)) continue;
                // Higher layers come back later than lower ones.
                long back = now + (long) (BossConfig.number(BossKey.REGROW_SECONDS) * 20)
                        + Math.max(0, y + 8) + Math.floorMod(at.hashCode(), 10);
                // placed is false, so these gaps never free arena ground through built().
                gaps.put(at.asLong(), new BossData.Gap(NbtUtils.writeBlockState(want), back, false));
                data.dirty = true;
            }
        }
    }

    public static void tick(MinecraftServer server)
    {
        // A different server instance makes every cached plan and cursor stale, so the cache
        // starts over.
        if (server != served)
        {
            served = server;
            KNOWN.clear();
        }
        BossData data = BossStore.of(server);
        // Regrowth only queues gaps; the loop below puts them back like any other.
        if (!data.altars().isEmpty()) regrow(server, data);
        if (data.allGaps().isEmpty()) return;
        for (ServerLevel level : server.getAllLevels())
        {
            LinkedHashMap<Long, BossData.Gap> gaps = data.allGaps().get(name(level));
            if (gaps == null || gaps.isEmpty()) continue;
            long now = level.getGameTime();
            List<Map.Entry<Long, BossData.Gap>> due = data.due(name(level), now, 48);
            for (Map.Entry<Long, BossData.Gap> entry : due)
            {
                BlockPos position = BlockPos.of(entry.getKey());
                BossData.Gap gap = entry.getValue();
                // Unloaded positions try again later.
                if (!level.isLoaded(position)) { gap.back = now + 100; continue; }
                // A ruined city does not regrow.
                BossData.Site site = data.cityAt(name(level), position);
                BossData.Ritual ritual = site == null ? null : data.ritual(site);
                if (ritual != null && ritual.ruin) { gap.back = now + 40; continue; }
                BlockState state = NbtUtils.readBlockState(level.holderLookup(Registries.BLOCK), gap.state);
                // A solid block waits while something living stands where it goes.
                if (!state.getCollisionShape(level, position).isEmpty()
                        && !level.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
                                new net.minecraft.world.phys.AABB(position), net.minecraft.world.entity.LivingEntity::isAlive).isEmpty())
                {
                    // Tried again every 20 ticks, with no limit, until the space is clear.
                    gap.back = now + 20;
                    continue;
                }
                // waited is incremented after the comparison, so 60 retries of 20 ticks, about a
                // minute, pass before the block goes in even without support.
                if (!state.isAir() && !state.canSurvive(level, position) && gap.waited++ < 60)
                {
                    gap.back = now + 20; // waits up to 60 times for its support
                    continue;
                }
                // The gap is settled here, before the world is checked, so a position that already
                // matches is simply dropped from the ledger.
                gaps.remove(entry.getKey());
                data.dirty = true;
                BlockState there = level.getBlockState(position);
                if (there == state) continue;
                if (!there.isAir() && there.getFluidState().isEmpty() && !there.canBeReplaced())
                    Block.dropResources(there, level, position, level.getBlockEntity(position));
                // mending is true only during this setBlock, and the finally clears it even if
                // placement throws, so code reacting to the placement can tell a mend apart.
                mending = true;
                try
                {
                    level.setBlock(position, state, Block.UPDATE_ALL);
                }
                finally { mending = false; }
                // One position in three plays a sound and shows mending dust to nearby players,
                // chosen by position so the same spots always do.
                if (!state.isAir() && Math.floorMod(position.hashCode(), 3) == 0)
                {
                    level.playSound(null, position, state.getSoundType().getPlaceSound(),
                            net.minecraft.sounds.SoundSource.BLOCKS, 0.45f, 0.7f + level.random.nextFloat() * 0.3f);
                    Vec3 at = Vec3.atCenterOf(position);
                    // The MEND effect carries boss 0 and a zero direction.
                    BossNet.toNear(level, at, 48, BossMessage.visuals(BossVisuals.MEND, 0, at, Vec3.ZERO));
                }
            }
        }
    }

    /** Reschedules the gaps inside the arena so they grow back soon, outward from
     *  the altar and from the bottom up. */
    public static void release(ServerLevel level, BossData.Site site)
    {
        BossData data = BossStore.of(level.getServer());
        LinkedHashMap<Long, BossData.Gap> gaps = data.allGaps().get(name(level));
        // With no gap map for this dimension nothing is rescheduled.
        if (gaps == null) return;
        long now = level.getGameTime();
        Arena arena = Arena.around(site.altar());
        for (Map.Entry<Long, BossData.Gap> entry : gaps.entrySet())
        {
            BlockPos position = BlockPos.of(entry.getKey());
            if (!arena.holds(position)) continue;
            double far = Math.sqrt(position.distSqr(site.altar()));
            // floor uses the arena's own below(), not ARENA_BELOW from the config.
            int floor = position.getY() - (site.altar().getY() - arena.below());
            // Example: a gap 10 blocks from the altar and 5 above the arena floor comes back at
            // now + 40 + 22 + 5 = now + 67 ticks. Gaps below the floor add nothing, and earlier
            // times are overwritten even when they were sooner.
            entry.getValue().back = now + 40 + (long) (far * 2.2) + Math.max(0, floor);
        }
        // Set even when no gap lay inside the arena.
        data.dirty = true;
    }
}
