/*
 * Defines a hand-held ball spell whose charge and hold phases are joined by a static map from
 * caster UUID to RasenganEntity. The pre-cast phase builds the entity with a RasenganShape and
 * spell-power damage, places it one block above the caster's position, records it and calls
 * RasenganLogic.start. The cast phase reclaims or rebuilds the entity and calls
 * RasenganLogic.hold. Charge time, hold time and blast radius scale per level only up to a
 * configured growth cap, throw distance interpolates over the whole level range, and rarity climbs
 * one rank per configured number of levels up to Epic. getRarity, getMinLevelForRarity and
 * getMaxRarity share that formula and must change together.
 */
package com.oblelin.spells;

import com.oblelin.ObleLinCommon;
import com.oblelin.entity.RasenganEntity;
import com.oblelin.entity.RasenganLogic;
import com.oblelin.entity.RasenganShape;
import com.oblelin.entity.RasenganThrow;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.config.SpellConfigManager;
import io.redspace.ironsspellbooks.api.config.SpellConfigParameter;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.api.util.AnimationHolder;
import io.redspace.ironsspellbooks.api.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Rasengan — a ball shaped in the caster's hand.
 *
 * onServerPreCast spawns a {@link RasenganEntity} at the caster and runs
 * {@link RasenganLogic#start}; onCast takes that entity (or creates one if it
 * is missing) and hands it to {@link RasenganLogic#hold}.
 */
public class RasenganSpell extends AbstractSpell {
    /** Config values are in seconds; the casting engine counts ticks. */
    private static final int TICKS_PER_SECOND = 20;
    /** Floor under the charge time, in ticks. */
    private static final int SHORTEST_CHARGE_TICKS = 5;
    /** One second: the floor under the hold time. */
    private static final int SHORTEST_HOLD_TICKS = 20;
    /** Upper bound on the throw distance, in blocks. */
    private static final double LONGEST_THROW_BLOCKS = 64.0;
    /** Share of the throw distance used for the push on others. */
    private static final double BYSTANDER_THROW_SHARE = 0.5;
    /**
     * This value caps both rarity methods and is used as an index into SpellRarity.values() in
     * getRarity.
     */
    private static final int HIGHEST_RARITY_VALUE = SpellRarity.EPIC.getValue();

    private final ResourceLocation spellId = ObleLinCommon.id("rasengan");
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.COMMON)
            .setSchoolResource(SchoolRegistry.EVOCATION_RESOURCE)
            .setMaxLevel(8)
            .setCooldownSeconds(20)
            .build();

    /** Caster UUID → the entity shaping their ball. */
    private static final Map<UUID, RasenganEntity> CHARGING = new HashMap<>();

    /**
     * The mana and power fields feed AbstractSpell's per-level scaling. The castTime field is not
     * read by the overridden getCastTime.
     */
    public RasenganSpell() {
        this.baseManaCost = 45;
        this.manaCostPerLevel = 6;
        this.baseSpellPower = 8;
        this.spellPowerPerLevel = 2;
        this.castTime = 30;
    }

    @Override
    public ResourceLocation getSpellResource() {
        return spellId;
    }

    @Override
    public DefaultConfig getDefaultConfig() {
        return defaultConfig;
    }

    @Override
    public CastType getCastType() {
        return CastType.LONG;
    }

    @Override
    public int getCastTime(int spellLevel) {
        // Charge time shrinks per level up to the growth cap.
        double seconds = param(SpellParams.CAST_SECONDS)
                - param(SpellParams.CAST_SECONDS_DROP_PER_LEVEL) * (growthLevel(spellLevel) - 1);
        // For example, with a 1.5 s base, a drop of 0.1 s and a growth cap of 5, level 8 counts as
        // 5, giving 1.5 − 0.4 = 1.1 s = 22 ticks. A large drop that makes seconds negative lands
        // on the 5-tick floor.
        return Math.max(SHORTEST_CHARGE_TICKS, (int) Math.round(seconds * TICKS_PER_SECOND));
    }

    /**
     * Rarity rises one rank per configured number of levels, capped at Epic.
     */
    public SpellRarity getRarity(int spellLevel) {
        // Integer division steps the rank. With 2 levels per rarity, levels 1–2 add 0 ranks,
        // levels 3–4 add 1 and level 8 adds 3, before the Epic cap. A level under 1 is treated as
        // 1.
        int raised = Math.min(HIGHEST_RARITY_VALUE,
                this.getMinRarity() + (Math.max(1, spellLevel) - 1) / levelsPerRarity());
        return SpellRarity.values()[raised];
    }

    /**
     * Inverse of {@link #getRarity}: the lowest level that reaches the given
     * rarity, capped at the max level.
     */
    @Override
    public int getMinLevelForRarity(SpellRarity rarity) {
        // For example, with 2 levels per rarity, a rarity two ranks above the minimum gives spent
        // 2 and level 5, which getRarity maps back to +2. A rarity below the minimum gives level
        // 1, and one out of reach gives the max level.
        int spent = Math.max(0, Math.min(rarity.getValue(), HIGHEST_RARITY_VALUE) - this.getMinRarity());
        return Math.min(getMaxLevel(), spent * levelsPerRarity() + 1);
    }

    /** The rarity of the max level. */
    @Override
    public int getMaxRarity() {
        // Because getRarity caps at Epic and stops at the max level, this can be below Epic when
        // there are too few levels.
        return getRarity(getMaxLevel()).getValue();
    }

    @Override
    public AnimationHolder getCastStartAnimation() {
        return new AnimationHolder(ObleLinCommon.id("rasengan_shape"), false, true);
    }

    @Override
    public AnimationHolder getCastFinishAnimation() {
        return AnimationHolder.none();
    }

    @Override
    public Optional<SoundEvent> getCastStartSound() {
        return Optional.empty();
    }

    @Override
    public Optional<SoundEvent> getCastFinishSound() {
        return Optional.empty();
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // The radius and hold rows use the level after the growth cap, so they stop rising past
        // it.
        return List.of(
                Component.translatable("ui.irons_spellbooks.damage",
                        Utils.stringTruncation(getDamage(spellLevel, caster), 1)),
                Component.translatable("ui.irons_spellbooks.radius",
                        Utils.stringTruncation(blastRadius(spellLevel), 1)),
                Component.translatable("ui.hyper_n_hieis_shenanigans.rasengan_hold",
                        Utils.timeFromTicks(holdTicks(spellLevel), 1))
        );
    }

    @Override
    public void onServerPreCast(Level level, int spellLevel, LivingEntity entity, @Nullable MagicData playerMagicData) {
        super.onServerPreCast(level, spellLevel, entity, playerMagicData);
        if (!(level instanceof ServerLevel)) return;

        // A stale ball of this caster goes first — one ball per caster.
        RasenganEntity stale = CHARGING.remove(entity.getUUID());
        if (stale != null) stale.discard();

        RasenganEntity ball = new RasenganEntity(level);
        // The entity gets its shape and damage before it is positioned and added to the level.
        ball.setup(entity, shape(spellLevel, entity), getDamage(spellLevel, entity));
        ball.moveTo(entity.getX(), entity.getY() + 1.0, entity.getZ());
        level.addFreshEntity(ball);
        CHARGING.put(entity.getUUID(), ball);
        // start runs only after the ball is in the level and recorded in the map.
        RasenganLogic.start(ball);
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        // Removing the entry leaves no map reference once the ball is handed to hold.
        RasenganEntity ball = CHARGING.remove(entity.getUUID());
        // No live ball means the charge phase never ran — create one at the caster.
        if (ball == null || ball.isRemoved()) {
            // The fallback repeats the pre-cast setup but skips RasenganLogic.start and goes
            // straight to hold.
            ball = new RasenganEntity(level);
            ball.setup(entity, shape(spellLevel, entity), getDamage(spellLevel, entity));
            ball.moveTo(entity.getX(), entity.getY() + 1.0, entity.getZ());
            level.addFreshEntity(ball);
        }
        RasenganLogic.hold(ball, entity);
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    @Override
    public void onServerCastComplete(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData, boolean cancelled) {
        // A cancelled charge leaves no ball behind and no map entry.
        if (cancelled) {
            RasenganEntity ball = CHARGING.remove(entity.getUUID());
            if (ball != null) ball.discard();
        }
        super.onServerCastComplete(level, spellLevel, entity, playerMagicData, cancelled);
    }

    public float getDamage(int spellLevel, @Nullable LivingEntity caster) {
        return getSpellPower(spellLevel, caster);
    }

    /**
     * Builds the ball's shape from the config: timings in ticks, throw
     * distance converted to launch strength and bystander push.
     */
    private RasenganShape shape(int spellLevel, LivingEntity caster) {
        // The grind time is converted to ticks with a floor of 1. The same count is a shape timing
        // and an input to the launch strength.
        int grindTicks = Math.max(1, (int) Math.round(param(SpellParams.GRIND_SECONDS) * TICKS_PER_SECOND));
        // Throw distance is limited to 0..64 blocks before being turned into forces, and
        // bystanders get a push for half of it.
        double thrownBlocks = Mth.clamp(throwBlocks(spellLevel), 0.0, LONGEST_THROW_BLOCKS);
        // Arguments are positional. Hit reach and blast damage are clamped to 0..4, tighter than
        // param's 0..512, and the run-speed percent becomes a fraction, for example 30 becomes
        // 0.3.
        return new RasenganShape(
                getEffectiveCastTime(spellLevel, caster),
                holdTicks(spellLevel),
                grindTicks,
                (float) blastRadius(spellLevel),
                (float) Mth.clamp(param(SpellParams.HIT_REACH), 0.0, 4.0),
                RasenganThrow.calculateLaunchStrength(thrownBlocks, grindTicks),
                RasenganThrow.calculatePushForDistance(thrownBlocks * BYSTANDER_THROW_SHARE),
                (float) Mth.clamp(param(SpellParams.BLAST_DAMAGE), 0.0, 4.0),
                (float) (param(SpellParams.RUN_SPEED_PERCENT) / 100.0),
                flag(SpellParams.AFFECT_PLAYERS)
        );
    }

    /**
     * Hold time: the base plus a per-level amount up to the growth cap.
     */
    private int holdTicks(int spellLevel) {
        double seconds = param(SpellParams.HOLD_SECONDS)
                + param(SpellParams.HOLD_SECONDS_PER_LEVEL) * (growthLevel(spellLevel) - 1);
        // For example, 5 s plus 0.5 s per level with a cap of 5 gives level 3 = 6 s = 120 ticks.
        // The result never drops below one second.
        return Math.max(SHORTEST_HOLD_TICKS, (int) Math.round(seconds * TICKS_PER_SECOND));
    }

    /**
     * Throw distance in blocks, lerped from the level-one value to the
     * max-level value.
     */
    public double throwBlocks(int spellLevel) {
        int lastLevel = Math.max(1, getMaxLevel());
        // The lastLevel == 1 branch avoids dividing by zero. Unlike the other scalings, this
        // ignores the growth cap. For example, with 8 levels, 8 blocks at level 1 and 24 at the
        // max, level 4 gives 8 + 16 × 3/7 ≈ 14.9 blocks.
        double progress = lastLevel == 1
                ? 0.0
                : Mth.clamp((double) (spellLevel - 1) / (lastLevel - 1), 0.0, 1.0);
        return Mth.lerp(progress,
                param(SpellParams.THROW_BLOCKS),
                param(SpellParams.THROW_BLOCKS_AT_MAX_LEVEL));
    }

    /** Base radius plus a per-level amount up to the growth cap. */
    private double blastRadius(int spellLevel) {
        // For example, a base of 2 plus 0.25 per level gives 3.0 at growth level 5 and stays 3.0
        // beyond it.
        return param(SpellParams.BLAST_RADIUS)
                + param(SpellParams.BLAST_RADIUS_PER_LEVEL) * (growthLevel(spellLevel) - 1);
    }

    /**
     * The spell level clamped to 1..the configured growth cap, where the
     * per-level scaling stops.
     */
    private int growthLevel(int spellLevel) {
        int cap = Math.max(1, (int) Math.round(param(SpellParams.GROWTH_UNTIL_LEVEL)));
        // For example, a cap of 4.6 rounds to 5, so level 8 counts as 5 and level 0 counts as 1.
        return Mth.clamp(spellLevel, 1, cap);
    }

    /** Levels per rarity rank, floored at 1. */
    private int levelsPerRarity() {
        // The floor keeps getRarity from dividing by zero and getMinLevelForRarity from stepping
        // by zero levels.
        return Math.max(1, (int) Math.round(param(SpellParams.LEVELS_PER_RARITY)));
    }

    /**
     * Current value of a config row: the saved value clamped to 0..512, or the
     * parameter's default when none is saved.
     */
    private double param(SpellConfigParameter<Double> key) {
        Double saved = SpellConfigManager.getSpellConfigValue(this, key);
        // Only saved values are clamped; a default outside 0..512 is returned as is.
        return saved == null ? key.defaultValue().get() : Mth.clamp(saved, 0.0, 512.0);
    }

    /**
     * Boolean rows use the saved value when present, otherwise the default, with no clamping.
     */
    private boolean flag(SpellConfigParameter<Boolean> key) {
        Boolean saved = SpellConfigManager.getSpellConfigValue(this, key);
        return saved == null ? key.defaultValue().get() : saved;
    }
}
