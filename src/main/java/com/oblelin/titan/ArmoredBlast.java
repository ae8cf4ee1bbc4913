/*
 * Applies the titan's impacts to the world. Each public entry reads its radius and on/off flag
 * from ArmoredTitanConfig, then either hurts and knocks back living entities (throwOut) or removes
 * blocks in a shape set by the move: a bowl, a ball, a tapered pit, or a slab ahead of a charge.
 * Every removal first passes breakable, which rejects air, blocks holding fluid, unbreakable
 * blocks and blocks BlockClaims refuses with no player given. Removed blocks never drop items. In
 * the wall break, every third breakable block becomes a falling block thrown outward instead.
 * transform is the only entry that both hurts entities and digs.
 */
package com.oblelin.titan;

import com.oblelin.ArmoredTitanConfig;
import com.oblelin.BlockClaims;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * What the armored titan's blows do to the blocks around them and to whatever is standing there.
 */
public final class ArmoredBlast {

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private ArmoredBlast() {}

    /** Depth of the blast bowl, as a share of its radius. */
    private static final double BOWL_DEPTH = 0.4;

    /** In a wall break, every this many broken blocks one is thrown instead of destroyed. */
    private static final int THROWN_ONE_IN = 3;

    /** Upward speed of a thrown block, in blocks per tick. */
    private static final double THROWN_LIFT_LEAST = 0.5;
    /**
     * The lift is drawn uniformly between the least and the most, so from 0.5 up to just under
     * 1.1.
     */
    private static final double THROWN_LIFT_MOST = 1.1;
    /**
     * Base horizontal speed, scaled by a random factor from 0.4 up to just under 1.4, which gives
     * 0.24 up to just under 0.84 blocks per tick.
     */
    private static final double THROWN_PUSH = 0.6;

    // -- Explosion --------------------------------------------------------------------------

    /** The transformation blast: throws everything nearby out, then digs a bowl if allowed. */
    public static void transform(Level level, Vec3 ground, ServerPlayer cause) {
        double radius = ArmoredTitanConfig.number(ArmoredTitanKey.BLAST_RADIUS);
        double damage = ArmoredTitanConfig.number(ArmoredTitanKey.BLAST_DAMAGE);
        // Passed to throwOut as its upward force: an entity at the centre gains 1.4 blocks per
        // tick upward, and one halfway to the rim gains 0.7.
        double lift = 1.4;

        // Entities are hurt and lifted before any block is removed, so their distances are taken
        // on the undisturbed ground.
        throwOut(level, ground, radius, damage, lift, cause);

        if (ArmoredTitanConfig.flag(ArmoredTitanKey.BLAST_BREAKS)) {
            // The dug radius is its own config value, so the bowl can be larger or smaller than
            // the area that hurts.
            digBowl(level, ground,
                    ArmoredTitanConfig.number(ArmoredTitanKey.BLAST_BREAK_RADIUS));
        }
    }

    /** The heavy fist: breaks a ball of blocks around the point it lands on, if allowed. */
    public static void fistThrough(Level level, Vec3 at) {
        // With the flag off nothing happens at all, because this entry only breaks blocks and
        // deals no entity damage.
        if (!ArmoredTitanConfig.flag(ArmoredTitanKey.HEAVY_FIST_BREAKS)) return;
        breakBall(level, at, ArmoredTitanConfig.number(ArmoredTitanKey.HEAVY_FIST_BREAK_RADIUS));
    }

    /**
     * The wall break: cuts a pit that is deepest at the centre and reaches one block above it.
     * Some of the broken blocks are thrown outward as falling blocks instead of being destroyed.
     */
    public static void wallBreak(Level level, Vec3 at) {
        if (!ArmoredTitanConfig.flag(ArmoredTitanKey.WALL_BREAK_BREAKS)) return;
        double radius = ArmoredTitanConfig.number(ArmoredTitanKey.WALL_BREAK_BREAK_RADIUS);

        BlockPos centre = BlockPos.containing(at);
        // reach bounds the square scan. cut is the pit depth under the centre: half the radius,
        // rounded, and never less than 1. With radius 5: reach 5, cut round(2.5) = 3.
        int reach = (int) Math.ceil(radius);
        int cut = Math.max(1, (int) Math.round(radius * 0.5));
        // Counts breakable blocks across the whole pit rather than per column, so the one-in-three
        // throwing pattern runs through every column.
        int index = 0;
        RandomSource random = level.getRandom();

        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                double horizontal = Math.sqrt(dx * dx + dz * dz);
                if (horizontal > radius) continue;
                double taper = 1.0 - (horizontal / radius);
                // Depth shrinks linearly toward the rim. With radius 5 and cut 3, a column 2.5 out
                // has taper 0.5 and drop round(1.5) = 2; a column on the rim has drop 0.
                int drop = (int) Math.round(cut * taper);
                // Each column is cleared from drop blocks below the centre's level up to one block
                // above it, so even the rim loses two blocks.
                for (int dy = -drop; dy <= 1; dy++) {
                    BlockPos pos = centre.offset(dx, dy, dz);
                    if (!breakable(level, pos)) continue;
                    // The 3rd, 6th, 9th and later breakable blocks are thrown; all the others are
                    // destroyed without drops.
                    if (++index % THROWN_ONE_IN == 0) {
                        throwBlock(level, pos, at, random);
                    } else {
                        level.destroyBlock(pos, false);
                    }
                }
            }
        }
    }

    /**
     * The charge: checks the space ahead of the titan and, if charging may break blocks, clears it.
     *
     * @return whether the path ahead is clear. When charging does not break blocks, any breakable
     *         block above step height blocks the path.
     */
    public static boolean chargeThrough(Level level, Vec3 feet, Vec3 direction, double stature) {
        double wide = ArmoredTitanConfig.number(ArmoredTitanKey.CHARGE_BREAK_WIDTH);
        double half = wide / 2.0;
        // Blocks are sampled up to 85 percent of the titan's height, scanning upward in one-block
        // steps from the start height.
        double tall = stature * 0.85;                   // up to the shoulder

        // The scan begins ahead of the feet, at half the configured width plus 1.5 blocks, and
        // never closer than 2. A width of 6 gives 4.5.
        double ahead = Math.max(2.0, ArmoredShape.widthBlocks() * 0.5 + 1.5);
        Vec3 face = feet.add(direction.scale(ahead));
        // direction turned a quarter turn in the horizontal plane. Side offsets come out in blocks
        // only if direction is a horizontal unit vector.
        Vec3 across = new Vec3(-direction.z, 0.0, direction.x);

        boolean smashing = ArmoredTitanConfig.flag(ArmoredTitanKey.CHARGE_BREAKS);
        boolean blocked = false;

        // Without smashing, the scan starts half a block above step height, so blocks the titan
        // can step onto never block it. A step height of 1 starts the scan at 1.5.
        double aboveStep = ArmoredTitanConfig.number(ArmoredTitanKey.STEP_HEIGHT) + 0.5;
        // Three slices, at 0, 1 and 2 blocks past the face.
        for (double depth = 0; depth <= 2.0; depth += 1.0) {
            // Samples run across in whole-block steps. A width of 5 samples at -2.5, -1.5 and so
            // on up to 2.5.
            for (double side = -half; side <= half; side += 1.0) {
                // When smashing, the scan starts at the feet, so the ground level ahead is cleared
                // too.
                for (double up = (smashing ? 0.0 : aboveStep); up <= tall; up += 1.0) {
                    Vec3 sample = face
                            .add(direction.scale(depth))
                            .add(across.scale(side))
                            .add(0.0, up, 0.0);
                    BlockPos pos = BlockPos.containing(sample);
                    if (!breakable(level, pos)) continue;
                    if (smashing) {
                        level.destroyBlock(pos, false);
                    } else {
                        blocked = true;
                    }
                }
            }
        }

        // Always true when smashing, since blocked is only set when smashing is off.
        return !blocked;
    }

    /** Hurts and knocks back every living entity within the radius, more strongly near the centre. */
    public static void throwOut(Level level, Vec3 centre, double radius, double damage,
                                double force, ServerPlayer cause) {
        boolean hurtPlayers = ArmoredTitanConfig.flag(ArmoredTitanKey.HURTS_PLAYERS);
        // With a player as cause, the damage counts as that player's attack; without one, it is
        // generic damage.
        DamageSource source = cause != null
                ? level.damageSources().playerAttack(cause)
                : level.damageSources().generic();

        // A cube around the centre. Entities in its corners are dropped later by the true distance
        // check.
        AABB reach = new AABB(
                centre.x - radius, centre.y - radius, centre.z - radius,
                centre.x + radius, centre.y + radius, centre.z + radius);

        // Leaves out dead entities, the cause itself, any RiddenTitan, players unless
        // HURTS_PLAYERS is on, and tamed animals owned by the cause.
        List<LivingEntity> caught = level.getEntitiesOfClass(LivingEntity.class, reach, target ->
            target.isAlive()
                    && target != cause
                    && !(target instanceof RiddenTitan)
                    && (hurtPlayers || !(target instanceof Player))
                    // Spare the caster's own tamed animals.
                    && !(target instanceof TamableAnimal tamed
                            && cause != null && tamed.isOwnedBy(cause)));

        for (LivingEntity target : caught) {
            double near = target.position().distanceTo(centre);
            if (near > radius) continue;
            // 1 at the centre, falling to 0 at the rim. With radius 10, a target 4 away gets pull
            // 0.6, so a damage of 20 hurts it for 12.
            double pull = 1.0 - (near / radius);

            // A damage of zero skips the hurt but still knocks the target back and lifts it.
            if (damage > 0.0) {
                target.hurt(source, (float) (damage * pull));
            }

            Vec3 outward = target.position().subtract(centre);
            // Strength runs from 1.5 at the rim to 5.5 at the centre. knockback pushes away from
            // the direction it is given, so passing the negated outward vector drives the target
            // away from the centre.
            target.knockback(1.5 + 4.0 * pull, -outward.x, -outward.z);
            target.setDeltaMovement(target.getDeltaMovement().add(0.0, force * pull, 0.0));
            // Flags the entity so its changed motion is sent to clients.
            target.hurtMarked = true;
        }
    }

    // -- Block destruction ------------------------------------------------------------------

    /** Digs a bowl: deepest at the centre, with a raised part that shrinks towards the rim. */
    private static void digBowl(Level level, Vec3 ground, double radius) {
        BlockPos centre = BlockPos.containing(ground);
        int reach = (int) Math.ceil(radius);
        // Depth under the centre: 40 percent of the radius, rounded up.
        int deep = (int) Math.ceil(radius * BOWL_DEPTH);

        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                double horizontal = Math.sqrt(dx * dx + dz * dz);
                if (horizontal > radius) continue;

                double taper = 1.0 - (horizontal / radius);
                // The depth falls with the square of the taper, but the height cleared above falls
                // linearly. With radius 10 (deep 4): the centre clears 4 below to 4 above, a
                // column 5 out clears 1 below to 2 above, and the rim clears only its own level.
                int drop = (int) Math.round(deep * taper * taper);
                int rise = (int) Math.round(radius * 0.4 * taper);

                for (int dy = -drop; dy <= rise; dy++) {
                    BlockPos pos = centre.offset(dx, dy, dz);
                    if (breakable(level, pos)) {
                        level.destroyBlock(pos, false);
                    }
                }
            }
        }
    }

    /** Breaks every breakable block within a sphere around the point. */
    private static void breakBall(Level level, Vec3 at, double radius) {
        BlockPos centre = BlockPos.containing(at);
        int reach = (int) Math.ceil(radius);

        for (BlockPos pos : BlockPos.betweenClosed(
                centre.offset(-reach, -reach, -reach), centre.offset(reach, reach, reach))) {
            // Measured from each block's centre to the point, so a block counts when its centre
            // lies within the radius.
            if (pos.distToCenterSqr(at.x, at.y, at.z) <= radius * radius
                    && breakable(level, pos)) {
                // betweenClosed reuses one mutable position, so a fixed copy is passed on.
                level.destroyBlock(pos.immutable(), false);
            }
        }
    }

    /** Turns the block into a falling block and throws it up and away from the point. */
    private static void throwBlock(Level level, BlockPos pos, Vec3 from, RandomSource random) {
        BlockState state = level.getBlockState(pos);
        // fall spawns the falling block and takes the block out of the world.
        FallingBlockEntity thrown = FallingBlockEntity.fall(level, pos.immutable(), state);
        // Thrown blocks never drop as items.
        thrown.dropItem = false;

        // Only the horizontal part of the offset is kept, so the push is sideways and the lift
        // comes from up alone.
        Vec3 away = Vec3.atCenterOf(pos).subtract(from).multiply(1.0, 0.0, 1.0);
        // A block directly above or below the point gets no push, which avoids normalizing a
        // near-zero vector.
        Vec3 push = away.lengthSqr() < 1.0E-4
                ? Vec3.ZERO
                : away.normalize().scale(THROWN_PUSH * (0.4 + random.nextDouble()));
        double up = THROWN_LIFT_LEAST + random.nextDouble() * (THROWN_LIFT_MOST - THROWN_LIFT_LEAST);
        thrown.setDeltaMovement(push.x, up, push.z);
        thrown.hurtMarked = true;
    }

    /** Whether an impact may remove this block: solid, not a fluid, not unbreakable, and not claimed. */
    private static boolean breakable(Level level, BlockPos pos) {
        // The claim check comes last, so it is only asked about blocks that could otherwise be
        // removed.
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        if (!state.getFluidState().isEmpty()) return false;     // do not empty the ocean
        if (state.getDestroySpeed(level, pos) < 0.0F) return false;   // bedrock and the rest
        // An impact has no player behind it, so the claim is asked without one.
        return BlockClaims.allows(level, pos, null);
    }
}
