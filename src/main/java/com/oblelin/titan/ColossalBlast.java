/*
 * Turns the Colossal Titan's transformation into effects on the world. go reads the blast radius
 * and damage from ColossalTitanConfig, throws out every living thing in range through throwOut,
 * then digs a bowl shaped crater through dig when breaking is on. kickThrough breaks a ball of
 * blocks round one point. All block removal goes through breakable and drops nothing, because
 * destroyBlock is called with false.
 */
package com.oblelin.titan;

import com.oblelin.BlockClaims;
import com.oblelin.ColossalTitanConfig;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The blast of the Colossal Titan's transformation and the blocks its kick breaks. The blast hurts and
 * throws out what is round it, the more the nearer the centre, and can dig a crater.
 */
public final class ColossalBlast
{
    /** How deep the crater goes, as a share of its radius. */
    private static final double BOWL_DEPTH = 0.42;
    /** Of every this many broken blocks, one on the crater floor may be set on fire. */
    private static final int FIRE_IN = 9;
    /**
     * Only static methods, so no instance is made.
     */
    private ColossalBlast()
    {
    }

    public static void go(Level level, Vec3 centre, ServerPlayer caster)
    {
        double radius = ColossalTitanConfig.number(ColossalTitanKey.BLAST_RADIUS);
        double damage = ColossalTitanConfig.number(ColossalTitanKey.BLAST_DAMAGE);

        // 3.5 is the lift given to a target at the very centre. throwOut scales it down with
        // distance.
        throwOut(level, centre, radius, damage, 3.5, caster);

        if (ColossalTitanConfig.flag(ColossalTitanKey.BLAST_BREAKS))
        {
            // The crater uses its own break radius rather than the blast radius, so the two can be
            // set apart.
            dig(level, centre, ColossalTitanConfig.number(ColossalTitanKey.BLAST_BREAK_RADIUS),
                ColossalTitanConfig.flag(ColossalTitanKey.BLAST_SETS_FIRE));
        }
    }

    /**
     * Breaks the blocks within the kick's break radius round the given point, when kicks are set to
     * break blocks.
     */
    public static void kickThrough(Level level, Vec3 at)
    {
        if (!ColossalTitanConfig.flag(ColossalTitanKey.KICK_BREAKS)) return;

        double radius = ColossalTitanConfig.number(ColossalTitanKey.KICK_BREAK_RADIUS);
        BlockPos middle = BlockPos.containing(at);
        // reach rounds the radius up so the cube walked covers the whole ball. With radius 2.5 the
        // cube runs from -3 to 3 on each axis, and the distance test below trims its corners.
        int reach = (int) Math.ceil(radius);

        for (BlockPos blockPosition : BlockPos.betweenClosed(middle.offset(-reach, -reach, -reach),
            middle.offset(reach, reach, reach)))
        {
            // Compares squared distances from the block's centre to the point, which avoids a
            // square root.
            if (blockPosition.distToCenterSqr(at.x, at.y, at.z) > radius * radius) continue;
            if (breakable(level, blockPosition))
            {
                // betweenClosed hands out one reused mutable position, so immutable() gives
                // destroyBlock a position of its own.
                level.destroyBlock(blockPosition.immutable(), false);
            }
        }
    }

    /**
     * Hurts every living thing within the radius, the more the nearer the centre, throws it away from
     * the centre and lifts it.
     */
    public static void throwOut(Level level, Vec3 centre, double radius, double damage, double lift,
        ServerPlayer caster)
    {
        boolean hurtsPlayers = ColossalTitanConfig.flag(ColossalTitanKey.HURTS_PLAYERS);
        // With a caster the damage counts as that player's attack. Without one it is generic
        // damage.
        DamageSource source = caster != null
            ? level.damageSources().playerAttack(caster)
            : level.damageSources().generic();

        // The box is a cube, so entities in its corners pass the query and are dropped by the
        // distance check in the loop.
        AABB area = new AABB(centre.x - radius, centre.y - radius, centre.z - radius,
            centre.x + radius, centre.y + radius, centre.z + radius);

        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, area,
            other -> {
                if (!other.isAlive() || other == caster) return false;
                if (other instanceof RiddenTitan) return false;
                if (!hurtsPlayers && other instanceof Player) return false;
                //The caster's own tamed animals are spared.
                if (other instanceof TamableAnimal tamed && caster != null && tamed.isOwnedBy(caster)) return false;
                return true;
            });

        for (LivingEntity target : targets)
        {
            double distance = target.position().distanceTo(centre);
            if (distance > radius) continue;
            // share falls from 1 at the centre to 0 at the edge. For example, with radius 10,
            // damage 100 and a target 4 away, share is 0.6: it takes 60 damage, knockback 2 + 6 ×
            // 0.6 = 5.6, and lift 3.5 × 0.6 = 2.1.
            double share = 1.0 - distance / radius;

            if (damage > 0)
            {
                target.hurt(source, (float) (damage * share));
            }

            Vec3 away = target.position().subtract(centre);
            // knockback takes the direction the push comes from, so the offset is negated to drive
            // the target away from the centre.
            target.knockback(2.0 + 6.0 * share, -away.x, -away.z);
            target.setDeltaMovement(target.getDeltaMovement().add(0.0, lift * share, 0.0));
            // Marks the entity so its new motion is sent to the client.
            target.hurtMarked = true;
        }
    }

    private static void dig(Level level, Vec3 centre, double radius, boolean setsFire)
    {
        BlockPos middle = BlockPos.containing(centre);
        int reach = (int) Math.ceil(radius);
        // With radius 10, the deepest point is ceil(4.2) = 5 blocks below the centre.
        int depth = (int) Math.ceil(radius * BOWL_DEPTH);

        long counted = 0;
        for (int x = -reach; x <= reach; x++)
        {
            for (int z = -reach; z <= reach; z++)
            {
                double away = Math.sqrt(x * x + z * z);
                if (away > radius) continue;

                double share = 1.0 - away / radius;
                // The floor falls off with the square of share and the cleared height falls off
                // linearly. At radius 10 a column at the centre goes 5 down and 5 up; a column 5
                // away has share 0.5, giving 1 down and round(2.5) = 3 up.
                int down = (int) Math.round(depth * share * share);
                int up = (int) Math.round(radius * 0.5 * share);

                for (int y = -down; y <= up; y++)
                {
                    BlockPos blockPosition = middle.offset(x, y, z);
                    if (!breakable(level, blockPosition)) continue;

                    level.destroyBlock(blockPosition, false);
                    counted++;

                    // Fire goes only on the lowest block of a column, only on every ninth block
                    // broken across the whole dig, and only over a solid block. A column whose
                    // floor block was skipped as unbreakable gets none.
                    if (setsFire && y == -down && counted % FIRE_IN == 0
                        && level.getBlockState(blockPosition.below()).isSolidRender(level, blockPosition.below()))
                    {
                        level.setBlockAndUpdate(blockPosition, Blocks.FIRE.defaultBlockState());
                    }
                }
            }
        }
    }

    private static boolean breakable(Level level, BlockPos blockPosition)
    {
        BlockState state = level.getBlockState(blockPosition);
        if (state.isAir() || !state.getFluidState().isEmpty()) return false;
        // A negative destroy speed marks a block that cannot be broken, such as bedrock.
        if (state.getDestroySpeed(level, blockPosition) < 0.0F) return false;
        return BlockClaims.allows(level, blockPosition, null);
    }
}
