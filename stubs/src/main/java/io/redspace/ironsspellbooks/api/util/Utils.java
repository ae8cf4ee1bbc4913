// Stand-in for Iron's Spells 'n Spellbooks: the helpers spells share (formatting, targeting, ground finding).
package io.redspace.ironsspellbooks.api.util;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.capabilities.magic.TargetEntityCastData;
import io.redspace.ironsspellbooks.item.SpellBook;
import java.math.BigDecimal;
import java.math.RoundingMode;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import top.theillusivec4.curios.api.CuriosApi;

public class Utils {
    /** The number with at most {@code decimals} decimals, trailing zeros dropped. */
    public static String stringTruncation(double value, int decimals) {
        BigDecimal rounded = BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros();
        return rounded.scale() < 0 ? rounded.setScale(0).toPlainString() : rounded.toPlainString();
    }

    /** Ticks as seconds, e.g. "7.5s"; a minute or more as "2m 5s". */
    public static String timeFromTicks(float ticks, int decimals) {
        float seconds = ticks / 20f;
        if (seconds < 60) return stringTruncation(seconds, decimals) + "s";
        int minutes = (int) (seconds / 60);
        return minutes + "m " + stringTruncation(seconds - minutes * 60, decimals) + "s";
    }

    /** Linear up to 1.5, then rising ever slower towards 2. */
    public static double softCapFormula(double x) {
        return x <= 1.5 ? x : 2 - 0.25 / (x - 1);
    }

    /** The spellbook the player wears in a curio slot, or an empty stack. */
    public static ItemStack getPlayerSpellbookStack(Player player) {
        return CuriosApi.getCuriosInventory(player)
                .flatMap(inventory -> inventory.findFirstCurio(stack -> stack.getItem() instanceof SpellBook))
                .map(found -> found.stack()).orElse(ItemStack.EMPTY);
    }

    /** The healer heals itself and its allies, and a player on no team heals other players (the stand-in has no teams). */
    public static boolean shouldHealEntity(LivingEntity healer, LivingEntity target) {
        return healer == target || healer.isAlliedTo(target) || healer instanceof Player && target instanceof Player;
    }

    /** Aims at the living entity in reach and keeps it as the cast's target; false (with a notice) when there is none. */
    public static boolean preCastTargetHelper(Level level, LivingEntity caster, MagicData magicData, AbstractSpell spell,
            int range, float aimAssist, boolean sendFailureMessage) {
        HitResult hit = raycastForEntity(level, caster, range, true, aimAssist);
        if (hit instanceof EntityHitResult found && found.getEntity() instanceof LivingEntity target) {
            magicData.setAdditionalCastData(new TargetEntityCastData(target));
            return true;
        }
        if (sendFailureMessage && caster instanceof Player player) {
            player.displayClientMessage(Component.translatable("ui.irons_spellbooks.cast_error_target"), true);
        }
        return false;
    }

    /** The nearest entity along the look ray within range (boxes grown by bbInflation), else the block or a miss. */
    public static HitResult raycastForEntity(Level level, Entity origin, float range, boolean checkForBlocks, float bbInflation) {
        Vec3 start = origin.getEyePosition();
        Vec3 end = start.add(origin.getLookAngle().scale(range));
        HitResult blockHit = null;
        if (checkForBlocks) {
            blockHit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, origin));
            if (blockHit.getType() != HitResult.Type.MISS) end = blockHit.getLocation();
        }
        Entity best = null;
        Vec3 bestAt = null;
        double bestDistance = Double.MAX_VALUE;
        for (Entity entity : level.getEntities(origin, new AABB(start, end).inflate(1 + bbInflation))) {
            if (!entity.isPickable() && !(entity instanceof LivingEntity)) continue;
            var at = entity.getBoundingBox().inflate(bbInflation).clip(start, end);
            if (at.isPresent() && start.distanceToSqr(at.get()) < bestDistance) {
                best = entity;
                bestAt = at.get();
                bestDistance = start.distanceToSqr(bestAt);
            }
        }
        if (best != null) return new EntityHitResult(best, bestAt);
        return blockHit != null ? blockHit : BlockHitResult.miss(end, origin.getDirection(), BlockPos.containing(end));
    }

    /** Moves a point up out of blocks (at most maxUp) or down onto the ground (at most maxDown). */
    public static Vec3 moveToRelativeGroundLevel(Level level, Vec3 start, int maxUp, int maxDown) {
        BlockPos pos = BlockPos.containing(start);
        for (int up = 0; up < maxUp && !level.getBlockState(pos).isAir(); up++) pos = pos.above();
        for (int down = 0; down < maxDown && level.getBlockState(pos.below()).isAir(); down++) pos = pos.below();
        return new Vec3(start.x, pos.getY(), start.z);
    }
}
