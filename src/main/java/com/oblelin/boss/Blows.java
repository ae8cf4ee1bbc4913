/*
 * Carries out the boss's physical attacks against the entities and blocks around it, all routed
 * through `MahoragaBrain`. Blade and palm hits sample hand positions from `MahoragaTracks` at
 * fractions of a tick. Bursts and shockwaves weigh damage and push by horizontal distance. The
 * brain's struck set makes `blade` and `shock` hit each target once until `forgetStruck` clears
 * it. Block breaking goes through `brain.gives` and `CityMender.smash`, capped per call, with only
 * a thinned selection of breaks flagged for display before one `visuals` call reports the count.
 */
package com.oblelin.boss;

import com.oblelin.BossConfig;
import com.oblelin.entity.MahoragaEntity;
import com.oblelin.registry.ModSounds;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The boss's blows: hits traced along the animation's tracks, area attacks, and the blocks
 * they break.
 */
public final class Blows {
    /** Samples per tick along the blade's travel. */
    private static final int SWEEPS = 4;
    /** Samples along the blade, from its base to its tip. */
    private static final int ALONG = 6;
    /** How far around a target's box the blade still hits. */
    private static final double BLADE = 0.5;
    /** How far above a target's box the blade still hits. */
    private static final double OVERHEAD = 0.9;
    /** The most a target standing below the boss has its box raised by. */
    private static final double SUNK = 4.0;
    /** The most blocks one blade swing cuts. */
    private static final int CUTS = 8;
    static final Block[] RUBBLE = {Blocks.COBBLED_DEEPSLATE, Blocks.STONE, Blocks.GRAY_CONCRETE, Blocks.ANDESITE,
        Blocks.CRACKED_STONE_BRICKS};

    private Blows() {}

    /**
     * Sweep the blade along the move's track over the last tick, striking each target it
     * passes through once and cutting blocks near its outer half. A negative push throws
     * targets along the boss's facing instead of along the swing. Returns the number of
     * targets hit.
     */
    public static int blade(MahoragaBrain brain, MahoragaMove track, int tick, float power, float push,
            @Nullable Technique technique) {
        // The sweep starts from the tip's position one tick earlier, so tick 0 has no prior
        // position and nothing is hit.
        if (tick < 1) return 0;
        MahoragaEntity boss = brain.boss;
        // Candidates are gathered once per call, from 7.5 blocks around the boss's box, leaving
        // out targets already struck in earlier calls.
        AABB zone = boss.getBoundingBox().inflate(7.5);
        List<LivingEntity> around = brain.level.getEntitiesOfClass(LivingEntity.class, zone,
            one -> brain.canHit(one) && !brain.struck(one));
        Vec3 foot = boss.position();
        float facing = brain.facing();
        int hit = 0;
        int cracked = 0;
        // Track 0 is the blade's base and track 1 its tip.
        Vec3 prev = MahoragaTracks.world(track, MahoragaTracks.BLADE_TIP, tick - 1, foot, facing);
        for (int pass = 1; pass <= SWEEPS; pass++) {
            // At tick 5, the four passes sample times 4.25, 4.5, 4.75 and 5.0.
            float at = tick - 1 + pass / (float) SWEEPS;
            Vec3 base = MahoragaTracks.world(track, MahoragaTracks.BLADE_BASE, at, foot, facing);
            Vec3 tip = MahoragaTracks.world(track, MahoragaTracks.BLADE_TIP, at, foot, facing);
            // Only the tip's horizontal travel since the previous sample sets the push direction.
            Vec3 step = tip.subtract(prev).multiply(1, 0, 1);
            // A travel under 0.01 blocks (a squared length of 1e-4) gives no push. The lift grows
            // with push up to 0.28; for example, push 0.3 lifts by 0.28 × 0.6 = 0.168.
            Vec3 through = step.lengthSqr() > 1.0E-4
                ? step.normalize().scale(push)
                    .add(0, 0.28 * Math.min(1.0F, push * 2.0F), 0)
                : Vec3.ZERO;
            if (push < 0.0F) {
                // A negative push replaces the swing direction with a fixed throw of size -push,
                // placed along the boss's facing, with a small lift.
                through = MahoragaTracks.place(new Vec3(-push, 0, 0), Vec3.ZERO, facing).add(0, 0.08, 0);
            }
            for (int span = 0; span <= ALONG; span++) {
                // Seven points from base to tip, with the scale of 1.06 reaching 6% beyond the
                // tip.
                double along = span / (double) ALONG;
                Vec3 point = base.add(tip.subtract(base).scale(along * 1.06));
                // Only the outer half of the blade cuts blocks.
                if (span >= ALONG / 2 && cracked < CUTS) {
                    cracked += slice(brain, point, cracked);
                }
                for (LivingEntity one : around) {
                    // A target may already have been struck by an earlier point in this same call.
                    if (brain.struck(one)) continue;
                    // The box grows 0.5 all round and, on top, by 0.9 plus how far the target
                    // stands below the boss. A target 3 blocks lower has its box reaching 3.9
                    // higher.
                    AABB body = one.getBoundingBox().inflate(BLADE)
                        .expandTowards(0, OVERHEAD + sunk(foot, one), 0);
                    if (!body.contains(point)) continue;
                    // The target is marked before the strike, so it stays excluded even when
                    // `strike` returns false; only true results are counted.
                    brain.markStruck(one);
                    if (brain.strike(one, power, through, technique, false)) hit++;
                }
            }
            // The next pass measures the tip's travel from here.
            prev = tip;
        }
        // The broken-block count is reported at the tip's final position.
        if (cracked > 0) brain.visuals(BossVisuals.SMASH, prev, new Vec3(cracked, 0, 0));
        return hit;
    }

    /**
     * Break the blocks at and just under a point of the blade, showing every third one.
     * Returns how many broke.
     */
    private static int slice(MahoragaBrain brain, Vec3 point, int cracked) {
        ServerLevel level = brain.level;
        int fell = 0;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int down = 0; down <= 1; down++) {
            // The point's own block and the one directly beneath it.
            at.set(Mth.floor(point.x), Mth.floor(point.y) - down, Mth.floor(point.z));
            BlockState stone = level.getBlockState(at);
            if (stone.isAir() || !brain.gives(at, stone, 3.5F)) continue;
            // The phase counts breaks across the whole swing, so every third break is shown. For
            // example, with cracked = 3 and nothing broken yet here, phase is 0 and the break is
            // shown.
            int phase = (cracked + fell) % 3;
            if (CityMender.smash(level, at.immutable(), phase == 0)) fell++;
        }
        return fell;
    }

    /** How far a target stands below the boss's feet, limited to {@link #SUNK}. */
    private static double sunk(Vec3 foot, LivingEntity one) {
        // A target level with or above the boss gives 0; one 10 blocks below gives 4.
        return Mth.clamp(foot.y - one.getY(), 0, SUNK);
    }

    /**
     * The target nearest the move's hand within reach, checked at three points of the
     * last tick, or null if there is none.
     */
    @Nullable
    public static LivingEntity palm(MahoragaBrain brain, MahoragaMove track, int tick, double reach) {
        MahoragaEntity boss = brain.boss;
        LivingEntity best = null;
        double bestd = Double.MAX_VALUE;
        // Samples are taken at tick, tick - 1/3 and tick - 2/3, never before 0.
        for (int sample = 0; sample < 3; sample++) {
            // Track 2 is the hand.
            Vec3 hand = MahoragaTracks.world(track, MahoragaTracks.LEFT_PALM,
                Math.max(0, tick - sample / (float) 3), boss.position(), brain.facing());
            // The search box covers the reach on every side, plus slack, with one extra block
            // vertically.
            AABB near = AABB.ofSize(hand, reach * 2 + 2, reach * 2 + 3, reach * 2 + 2);
            for (LivingEntity one : brain.level.getEntitiesOfClass(LivingEntity.class, near,
                    other -> brain.canHit(other) && !brain.struck(other))) {
                AABB body = one.getBoundingBox().expandTowards(0, sunk(boss.position(), one), 0);
                // Each axis gap is zero when the hand lies within the box's span on that axis, so
                // a hand inside the box has gap 0.
                double dx = Math.max(0, Math.max(body.minX - hand.x, hand.x - body.maxX));
                double dy = Math.max(0, Math.max(body.minY - hand.y, hand.y - body.maxY));
                double dz = Math.max(0, Math.max(body.minZ - hand.z, hand.z - body.maxZ));
                double gap = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // The nearest target over all three samples wins. `palm` does not mark it struck.
                if (gap <= reach && gap < bestd) {
                    best = one;
                    bestd = gap;
                }
            }
        }
        return best;
    }

    /**
     * Strike every target within reach of the boss and throw it outwards; nearer targets
     * take more damage and a harder push. Shakes the screen.
     */
    public static void burst(MahoragaBrain brain, double reach, float coming, double force,
            @Nullable Technique technique) {
        MahoragaEntity boss = brain.boss;
        Vec3 at = boss.position();
        AABB zone = boss.getBoundingBox().inflate(reach);
        for (LivingEntity one : brain.level.getEntitiesOfClass(LivingEntity.class, zone, brain::canHit)) {
            // Only horizontal distance counts, and the struck set is neither checked nor changed
            // here.
            Vec3 from = one.position().subtract(at).multiply(1, 0, 1);
            double distance = from.length();
            if (distance > reach) continue;
            // A target exactly at the boss's position is thrown along +x.
            Vec3 out = distance > 0.001 ? from.scale(1 / distance) : new Vec3(1, 0, 0);
            // With reach 8 and distance 4, fall is 0.75 and share is 0.75. Share stays 1 within a
            // quarter of the reach and bottoms out at 0.5 from three quarters of it.
            double fall = 1 - 0.5 * distance / reach;
            float share = (float) Mth.clamp(1.25 - distance / reach, 0.5, 1.0);
            brain.strike(one, coming * share, out.scale(force * fall).add(0, 0.45, 0), technique, false);
        }
        shake(brain, 1.4F);
    }

    /**
     * A shockwave around a point: every target not yet struck within reach, including
     * those standing a little below, is struck once and knocked up and away, nearer
     * targets harder.
     */
    public static void shock(MahoragaBrain brain, Vec3 centre, double reach, float power,
            @Nullable Technique technique) {
        // The search box reaches 5.5 blocks below the centre (1.5 plus `SUNK`) but only 2.5 above
        // it.
        AABB zone = new AABB(centre.x - reach, centre.y - 1.5 - SUNK, centre.z - reach,
            centre.x + reach, centre.y + 2.5, centre.z + reach);
        for (LivingEntity one : brain.level.getEntitiesOfClass(LivingEntity.class, zone,
                other -> brain.canHit(other) && !brain.struck(other))) {
            Vec3 from = one.position().subtract(centre).multiply(1, 0, 1);
            double distance = from.length();
            // Half the target's width is allowed past the reach, so a wide target at its edge
            // still counts.
            if (distance > reach + one.getBbWidth() * 0.5) continue;
            brain.markStruck(one);
            // A target at the centre gets only the upward lift, with no horizontal push.
            Vec3 out = distance > 0.001 ? from.scale(1 / distance) : Vec3.ZERO;
            // Share runs from 1 at the centre to 0.55 at the reach; the 0.5 floor only matters in
            // the half-width margin beyond it.
            float share = (float) Mth.clamp(1.0 - 0.45 * distance / reach, 0.5, 1.0);
            brain.strike(one, power * share, out.scale(0.55).add(0, 0.42, 0), technique, false);
        }
        brain.visuals(BossVisuals.SHOCK, centre, new Vec3(reach, power, 0));
    }

    /**
     * The boss landing: a shockwave around its feet, the slam sound, a screen shake growing
     * with the reach, the ground around it broken and cratered, and a ring sent outwards.
     */
    public static void land(MahoragaBrain brain, double reach, float coming) {
        Vec3 at = brain.boss.position();
        // Clearing the struck set first lets targets hit earlier in the move be hit again by the
        // landing.
        brain.forgetStruck();
        shock(brain, at, reach, coming, null);
        brain.sound(ModSounds.MAHORAGA_SLAM.get(), 2.8F, 0.95F + brain.level.random.nextFloat() * 0.1F);
        // Reach 4 gives a shake of 0.5 + 0.88 = 1.38, and from about reach 5.9 on it is capped at
        // 1.8.
        shake(brain, (float) Math.min(1.8, 0.5 + reach * 0.22));
        // Four layers within 85% of the reach, up to 90 blocks, then ground craters within 55%, up
        // to 14.
        flatten(brain, at, reach * 0.85, 4, 90);
        crater(brain, at, reach * 0.55, 14);
        brain.ring(at, (float) reach, 0.7F, (float) (reach * 1.8), coming * 0.5F, null);
    }

    /** Shake the screen around the boss. */
    public static void shake(MahoragaBrain brain, float how) {
        brain.visuals(BossVisuals.SHAKE, brain.boss.position(), new Vec3(how, 0, 0));
    }

    /**
     * Whether blows may break this block: block breaking is enabled, and the block is not
     * air, not unbreakable, has no block entity and is not a liquid.
     */
    public static boolean breakable(ServerLevel level, BlockPos at, BlockState what) {
        // Air and a disabled config flag both rule a block out before its other properties are
        // checked.
        if (what.isAir() || !BossConfig.flag(BossKey.BREAK_BLOCKS)) return false;
        // A negative destroy speed is how the game marks unbreakable blocks.
        return what.getDestroySpeed(level, at) >= 0 && !what.hasBlockEntity()
            && !(what.getBlock() instanceof LiquidBlock);
    }

    /** Whether the block broken as number {@code broken} is shown: every fourth, up to 72. */
    private static boolean shown(int broken) {
        // Shown breaks are numbers 0, 4, …, 68: eighteen at most.
        return broken % 4 == 0 && broken < 72;
    }

    /**
     * Break up to {@code most} blocks in a box that give to the given hardness. With
     * {@code restrain}, blocks at or below the boss's feet are kept. Returns how many broke.
     */
    public static int smash(MahoragaBrain brain, AABB box, int most, float hardest, boolean restrain) {
        ServerLevel level = brain.level;
        // With the boss at y 64.0, `under` is 63, the layer it stands on.
        int under = Mth.floor(brain.boss.getY() - 0.01);
        int broken = 0;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // The tiny margin keeps a box ending exactly on a block boundary from taking the next
        // layer; maxY 66.0 stops at layer 65.
        for (int y = Mth.floor(box.minY); y <= Mth.floor(box.maxY - 1.0E-4) && broken < most; y++) {
            if (restrain && y <= under) continue;
            for (int x = Mth.floor(box.minX); x <= Mth.floor(box.maxX - 1.0E-4) && broken < most; x++) {
                for (int z = Mth.floor(box.minZ); z <= Mth.floor(box.maxZ - 1.0E-4) && broken < most; z++) {
                    at.set(x, y, z);
                    BlockState stone = level.getBlockState(at);
                    if (stone.isAir() || !brain.gives(at, stone, hardest)) continue;
                    if (CityMender.smash(level, at.immutable(), shown(broken))) broken++;
                }
            }
        }
        if (broken > 0) brain.visuals(BossVisuals.SMASH, box.getCenter(), new Vec3(broken, 0, 0));
        return broken;
    }

    /**
     * The boss charging: break the blocks just ahead of its body, above its feet, and tell
     * the brain whether anything was in the way.
     */
    public static void shoulder(MahoragaBrain brain) {
        MahoragaEntity boss = brain.boss;
        // The charge's box is the boss's box moved by the vector `place` gives for 1.1 forward at
        // the boss's yaw, widened 0.6 sideways and 0.2 up and down.
        Vec3 step = MahoragaTracks.place(new Vec3(1.1, 0, 0), Vec3.ZERO, boss.getYRot());
        AABB way = boss.getBoundingBox().move(step).inflate(0.6, 0.2, 0.6);
        // The floor under the boss is kept, so a charge never digs itself down.
        int broken = smash(brain, way, 110, 6.0F, true);
        // The brain is told on every call, including when nothing broke.
        brain.stopped(broken > 0);
        if (broken > 0) brain.sound(ModSounds.MAHORAGA_SMASH.get(), 1.8F,
            0.9F + brain.level.random.nextFloat() * 0.2F);
    }

    /**
     * Break blocks in a disc around a point, from its floor up {@code high} layers, more
     * sparsely towards the rim. Returns how many broke.
     */
    public static int flatten(MahoragaBrain brain, Vec3 at, double reach, int high, int most) {
        ServerLevel level = brain.level;
        int broken = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int ring = Mth.ceil(reach);
        // The small margin counts a y such as 63.995 as layer 64.
        int floor = Mth.floor(at.y + 0.01);
        for (int y = 0; y < high && broken < most; y++) {
            for (int x = -ring; x <= ring && broken < most; x++) {
                for (int z = -ring; z <= ring && broken < most; z++) {
                    double d = Math.sqrt(x * x + z * z);
                    // A block is kept with chance 0.95 - 0.55 × d / reach: 95% at the centre,
                    // 67.5% halfway out and 40% at the rim.
                    if (d > reach || brain.level.random.nextFloat() > 0.95 - 0.55 * d / reach) continue;
                    pos.set(Mth.floor(at.x) + x, floor + y, Mth.floor(at.z) + z);
                    BlockState stone = level.getBlockState(pos);
                    if (stone.isAir() || !brain.gives(pos, stone, 6.0F)) continue;
                    if (CityMender.smash(level, pos.immutable(), shown(broken))) broken++;
                }
            }
        }
        if (broken > 0) brain.visuals(BossVisuals.SMASH, at.add(0, 1.2, 0), new Vec3(broken, 0, 0));
        return broken;
    }

    /**
     * Break some of the exposed ground blocks in a disc under a point, each with a 55%
     * chance, up to {@code most}.
     */
    public static void crater(MahoragaBrain brain, Vec3 at, double reach, int most) {
        ServerLevel level = brain.level;
        int broken = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int ring = Mth.ceil(reach);
        for (int x = -ring; x <= ring && broken < most; x++) {
            for (int z = -ring; z <= ring && broken < most; z++) {
                if (x * x + z * z > reach * reach) continue;
                // Only rolls of at most 0.45 go on to the block checks.
                if (brain.level.random.nextFloat() > 0.45F) continue;
                // The layer tested is the block under the point, taken as the ground.
                pos.set(Mth.floor(at.x) + x, Mth.floor(at.y - 0.5), Mth.floor(at.z) + z);
                BlockState stone = level.getBlockState(pos);
                // Only ground with air directly above it can be cratered.
                if (stone.isAir() || !level.getBlockState(pos.above()).isAir()) continue;
                // Every crater break is shown.
                if (brain.gives(pos, stone, 6.0F) && CityMender.smash(level, pos.immutable(), true)) {
                    broken++;
                }
            }
        }
    }

    /**
     * Break blocks in a wide ring around the boss, from its feet up nine layers, more
     * sparsely towards the rim, then ruin the ritual's site and play the slam.
     */
    public static void erupt(MahoragaBrain brain) {
        MahoragaEntity boss = brain.boss;
        ServerLevel level = brain.level;
        int most = 1100;
        int broken = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos at = boss.blockPosition();
        int reach = 14;
        // The 1100 limit is checked once per layer, so it stops later layers but not the layer in
        // progress.
        for (int y = 0; y <= 8 && broken < most; y++) {
            for (int x = -reach; x <= reach; x++) {
                for (int z = -reach; z <= reach; z++) {
                    double d = Math.sqrt(x * x + z * z);
                    // A ring from 1.5 to 14.5 blocks out, which spares the boss's own column.
                    if (d > reach + 0.5 || d < 1.5) continue;
                    // The chance of going on is 0.80 - 0.045 × d: about 0.71 at distance 2 and
                    // 0.17 at distance 14.
                    if (brain.level.random.nextFloat() > 0.80 - d * 0.045) continue;
                    pos.set(at.getX() + x, at.getY() + y, at.getZ() + z);
                    BlockState stone = level.getBlockState(pos);
                    if (stone.isAir() || !brain.gives(pos, stone, 6.0F)) continue;
                    // Every seventh break among the first 150 is shown.
                    if (CityMender.smash(level, pos.immutable(), broken % 7 == 0 && broken < 150)) broken++;
                }
            }
        }
        // The ritual's site is ruined only after the ground has been broken.
        Rituals.ruin(brain, true);
        brain.sound(ModSounds.MAHORAGA_SLAM.get(), 4.0F, 0.7F);
    }
}
