/*
 * A held Black Asta move whose hold starts before the cast completes and ends in a cut.
 * onServerPreCast opens the hold through BlackAstaMoves.beginDividerHold. When the cast completes,
 * onCast asks BlackAstaMoves to make the cut on the server and then runs the base onCast.
 * cutDamage and wallTuning turn config parameters into figures scaled by form power, and the
 * tooltip reads the same methods.
 */
package com.oblelin.spells;

import com.oblelin.entity.BlackAstaMoves;
import com.oblelin.entity.BlackAstaShape;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The Black Divider: a held cast that ends in a cut and a wall.
 */
public class BlackDividerSpell extends BlackAstaMoveSpell {

    /** The shortest hold the cast allows. */
    private static final int MINIMUM_HOLD_TICKS = 5;

    public BlackDividerSpell() {
        super("black_divider", 20.0);
    }

    @Override
    public CastType getCastType() {
        return CastType.LONG;
    }

    @Override
    public int getCastTime(int spellLevel) {
        // The hold length comes from config in seconds. Five ticks is used whenever the configured
        // hold converts to fewer ticks.
        return Math.max(MINIMUM_HOLD_TICKS, secondsToTicks(param(SpellParams.CAST_SECONDS)));
    }

    /** A held divider cannot be interrupted. */
    @Override
    public boolean canBeInterrupted(@Nullable Player player) {
        // Always false, so nothing passed in can break the hold.
        return false;
    }

    /** Opens the hold before the cast completes. */
    @Override
    public void onServerPreCast(Level level, int spellLevel, LivingEntity entity, @Nullable MagicData playerMagicData) {
        // The base pre-cast runs first, then the hold opens.
        super.onServerPreCast(level, spellLevel, entity, playerMagicData);
        BlackAstaMoves.beginDividerHold(entity);
    }

    /** Makes the cut. The hold was begun in {@code onServerPreCast}. */
    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource,
                       MagicData playerMagicData) {
        // The cut is made only on a server level, so a client-side onCast does nothing here beyond
        // the base call.
        if (level instanceof ServerLevel serverLevel) {
            BlackAstaMoves.cutDivider(serverLevel, entity, this);
        }
        // The base onCast runs after the cut.
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    /** The cut's damage, scaled by the form's strength. */
    public float cutDamage(float formPower) {
        // The form power multiplies the configured cut damage, so a power of 1.5 and a cut damage
        // of 10 give 15.
        return formPower * (float) param(SpellParams.CUT_DAMAGE);
    }

    /**
     * Everything the wall deals, with the form's strength applied to both damage figures.
     */
    public BlackAstaShape.WallTuning wallTuning(float formPower) {
        // Only the two damage figures are scaled by form power. Travel time and tick interval are
        // floored at one tick, which the tooltip's hit count relies on. Stand time is not floored.
        // The argument order must match WallTuning's components.
        return new BlackAstaShape.WallTuning(
                param(SpellParams.WALL_LENGTH),
                Math.max(1, secondsToTicks(param(SpellParams.WALL_TRAVEL_SECONDS))),
                secondsToTicks(param(SpellParams.WALL_STAND_SECONDS)),
                param(SpellParams.WALL_HEIGHT),
                param(SpellParams.WALL_THICKNESS),
                formPower * (float) param(SpellParams.WALL_DAMAGE),
                formPower * (float) param(SpellParams.WALL_TICK_DAMAGE),
                Math.max(1, secondsToTicks(param(SpellParams.WALL_TICK_SECONDS))),
                param(SpellParams.KNOCKBACK));
    }
}
