/*
 * Runs the Berserker set on the server by keeping one BerserkerState per player in a static map
 * that is always reached through state(). Every server tick, tick() counts worn pieces, applies
 * set and fury attribute modifiers through ArmorBridge, and advances the fury, bleed, weakness,
 * madness and splint countdowns. The damage handlers hurt() and dealt() feed rage and blood debt
 * into that state. sync() then mirrors the result to the client as BerserkerMessage packets, and
 * save(), loggedOut() and died() move the state in and out of the player's persistent data.
 */
package com.oblelin.armor;

import com.oblelin.ArmorBridge;
import com.oblelin.BerserkerConfig;
import com.oblelin.item.BerserkerArmorItem;
import com.oblelin.registry.ModParticles;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The server-side half of the Berserker set. This class owns every piece of
 * state (rage, blood debt, the berserk fury, the bleed, madness, the splint
 * save) and tells {@link ArmorBridge} how hard to push the attributes.
 *
 * <p>Every tuning value comes from {@link BerserkerConfig}.
 *
 * <p>Live state is kept in memory, keyed by player UUID, and written to the
 * player's persistent data periodically and on log-out.
 */
public final class BerserkerLogic {
    /**
     * Key of the compound under the player's persistent data: state() reads it, save() writes it,
     * and died() removes it.
     */
    private static final String TAG = "hyper_n_hieis_shenanigans_berserker";

    /** All live state, keyed by player UUID. */
    private static final Map<UUID, BerserkerState> STATES = new HashMap<>();

    /** The server whose state this cache belongs to. See {@link #state}. */
    private static MinecraftServer served;

    private BerserkerLogic() {
    }

    private static double number(BerserkerKey key) {
        return BerserkerConfig.number(key);
    }

    private static boolean flag(BerserkerKey key) {
        return BerserkerConfig.flag(key);
    }

    /**
     * Any stack whose item is a BerserkerArmorItem counts, whatever slot it sits in.
     */
    public static boolean isPiece(ItemStack stack) {
        return stack.getItem() instanceof BerserkerArmorItem;
    }

    /** Pieces of the set, counted off the live worn armour slots, never an attribute. */
    public static int pieces(Player player) {
        // The count runs from 0 to 4, and the full-set checks in tick, hurt and dealt all compare
        // it against exactly 4.
        int count = 0;
        for (ItemStack stack : player.getArmorSlots()) {
            if (isPiece(stack)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Used for the helmet-only immunity in tick, which needs the head piece and not just the
     * count.
     */
    public static boolean wears(Player player, EquipmentSlot slot) {
        return isPiece(player.getItemBySlot(slot));
    }

    /**
     * The one place player state is fetched from, so left-over state lives no
     * longer than the game that made it.
     *
     * <p>The cache is {@code static}, so it outlives any single world. The only
     * way to tell two games apart is the {@link MinecraftServer} instance behind
     * them, so a change of server throws the whole cache away before anything
     * is read out of it. Missing state is loaded from persistent data when
     * {@code create} is set.
     */
    private static BerserkerState state(ServerPlayer player, boolean create) {
        MinecraftServer server = player.getServer();
        // Compares server instances by reference, so the first call, when served is still null,
        // also clears the already-empty map and records the server.
        if (server != served) {
            STATES.clear();
            served = server;
        }
        BerserkerState state = STATES.get(player.getUUID());
        // With create false a missing entry stays null and persistent data is never read, so
        // read-only callers don't make state for players who never wore the set.
        if (state == null && create) {
            CompoundTag saved = player.getPersistentData().getCompound(TAG);
            // An empty compound means nothing was saved, so a fresh state starts with pieces and
            // beast at -1, which forces the first tick to reapply modifiers and beast stages.
            state = saved.isEmpty() ? new BerserkerState() : BerserkerState.load(saved);
            STATES.put(player.getUUID(), state);
        }
        return state;
    }

    /** The state line the debug command prints. */
    public static String describe(ServerPlayer player) {
        // Looks up without creating, so a player with no cached entry reports "no state" even if
        // saved data exists.
        BerserkerState s = state(player, false);
        if (s == null) {
            return "no state";
        }
        return String.format(
            "rage %.1f debt %.2f berserk %d bleed %d weak %d splint %d madness %.2f",
            s.rage, s.debt, s.berserk, s.bleed, s.weak, s.splint, s.madness);
    }

    /** Whether the fury is running. */
    public static boolean active(ServerPlayer player) {
        BerserkerState s = state(player, false);
        return s != null && s.berserk > 0;
    }

    /** How far gone the wearer is, 0 to 100. */
    public static float madness(ServerPlayer player) {
        BerserkerState s = state(player, false);
        return s == null ? 0.0F : s.madness;
    }

    /** Whether a player is standing inside the bleed countdown. */
    public static boolean bleeding(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            BerserkerState s = state(player, false);
            return s != null && s.bleed > 0;
        }
        return false;
    }

    /** Writes the state into persistent data so it survives a relog. */
    public static void save(ServerPlayer player) {
        BerserkerState s = state(player, false);
        if (s != null) {
            // Replaces the whole compound under TAG with only the fields BerserkerState.save
            // writes.
            player.getPersistentData().put(TAG, s.save());
        }
    }

    /**
     * Death resets the set fully: the blood debt is cancelled rather than
     * banked, and the saved state is dropped.
     */
    public static void died(ServerPlayer player) {
        BerserkerState s = state(player, false);
        if (s != null) {
            // end clears every modifier and zeroes the debt before the entry leaves the map, so
            // the debt is never banked into a bleed.
            end(player, s);
            STATES.remove(player.getUUID());
        }
        // Removed even when nothing was cached, so the next state() load finds an empty compound
        // and starts fresh.
        player.getPersistentData().remove(TAG);
        // RESET is sent unconditionally, telling the client to drop its shown state even if the
        // server held none.
        ArmorBridge.send(player, new BerserkerMessage(BerserkerMessage.RESET));
    }

    public static void loggedOut(ServerPlayer player) {
        // The save must come first because save() reads the entry through state(), which would
        // find nothing once it is removed.
        save(player);
        STATES.remove(player.getUUID());
    }

    private static float cap(ServerPlayer player) {
        // Debt cap as a percentage of max health: with 20 max health and DEBT_CAP 50 the cap is
        // 10.
        return (float) (player.getMaxHealth() * number(BerserkerKey.DEBT_CAP) / 100.0);
    }

    // --- Tick ---

    public static void tick(ServerPlayer player) {
        // Dead players are skipped entirely, so their countdowns freeze until died() resets them.
        if (!player.isAlive()) {
            return;
        }
        int pieces = pieces(player);
        // State is created only while at least one piece is worn, but a cached entry keeps ticking
        // with zero pieces, so a bleed and madness run on after the armour comes off.
        BerserkerState s = state(player, pieces > 0);
        if (s == null) {
            return;
        }
        long now = player.level().getGameTime();
        boolean full = pieces == 4;

        // Reapply the set bonuses whenever the count changes, and every two seconds.
        if (pieces != s.pieces || now % 40L == 0L) {
            setBonuses(player, s, pieces);
            s.pieces = pieces;
        }

        if (!full) {
            // Dropping below four pieces ends a running fury, or starts the
            // bleed if a debt is still held.
            if (s.berserk > 0) {
                stopBerserk(player, s);
            } else if (s.debt > 0.01F && s.bleed == 0) {
                startBleed(s);
            }
        } else {
            // Both immunities are reasserted every five ticks, and the fear removal also needs the
            // head slot filled.
            if (flag(BerserkerKey.HELMET_IMMUNE) && wears(player, EquipmentSlot.HEAD) && now % 5L == 0L) {
                ArmorBridge.fearOff(player);
            }
            if (flag(BerserkerKey.SLOW_IMMUNE) && now % 5L == 0L) {
                ArmorBridge.slowOff(player);
            }
            if (s.berserk > 0) {
                s.berserk--;
                // Bonuses are refreshed every five ticks during the fury because hurt() can grow
                // the debt, and the attack bonus scales with it.
                if (now % 5L == 0L) {
                    berserkBonuses(player, s);
                }
                if (s.berserk <= 0) {
                    stopBerserk(player, s);
                }
            } else {
                // Rage decays only after RAGE_DELAY seconds without combat; RAGE_DECAY is per
                // second, so a value of 10 removes 0.5 per tick.
                if (now - s.lastFight > number(BerserkerKey.RAGE_DELAY) * 20.0) {
                    s.rage = Math.max(0.0F, s.rage - (float) number(BerserkerKey.RAGE_DECAY) / 20.0F);
                }
                // With NO_RESTART set, full rage waits for the bleed to finish before another fury
                // can start.
                if (s.rage >= 100.0F && !(flag(BerserkerKey.NO_RESTART) && s.bleed > 0)) {
                    startBerserk(player, s);
                }
                // A debt held through CALM_SECONDS without being hit starts the bleed even though
                // no fury ended.
                if (s.debt > 0.01F && s.bleed == 0 && now - s.lastHit > number(BerserkerKey.CALM_SECONDS) * 20.0) {
                    startBleed(s);
                }
            }
        }

        // Weakness counts down only once the bleed is over, because startBleed sets it and the
        // bleed phase comes before it.
        if (s.bleed > 0) {
            bleedTick(player, s);
        } else if (s.weak > 0) {
            s.weak--;
        }

        if (s.bleed > 0 || s.weak > 0) {
            // Re-applied once a second while the bleed or weakness lasts, and only if WEAK_SECONDS
            // is positive.
            if (now % 20L == 0L && number(BerserkerKey.WEAK_SECONDS) > 0.0) {
                ArmorBridge.weaken(player, 60);
            }
        }

        // Madness advances every tick once state exists, whatever the piece count.
        madnessTick(s);

        if (s.splint > 0) {
            s.splint--;
        }

        beast(player, s, full);

        if (now % 20L == 0L) {
            // A tick divisible by 20 is also divisible by 2, so clearing sent makes the sync below
            // go out unfiltered in the same tick.
            s.sent = null; // force a full resend once a second
        }
        if (now % 2L == 0L) {
            sync(player, s, BerserkerMessage.STATE, full);
        }
        // Saving every 40 ticks keeps persistent data at most two seconds behind.
        if (now % 40L == 0L) { // keep the saved state current in case of a crash
            save(player);
        }
    }

    private static void setBonuses(ServerPlayer player, BerserkerState s, int pieces) {
        // Config values are percentages scaled to fractions, with mana applied as a negative
        // modifier; below two pieces both are removed by the same names.
        if (pieces >= 2) {
            ArmorBridge.modify(player, Stat.ATTACK, "set_attack", number(BerserkerKey.TWO_ATTACK) / 100.0);
            ArmorBridge.modify(player, Stat.MANA, "set_mana", -number(BerserkerKey.TWO_MANA) / 100.0);
        } else {
            ArmorBridge.clear(player, Stat.ATTACK, "set_attack");
            ArmorBridge.clear(player, Stat.MANA, "set_mana");
        }
        if (pieces < 4) {
            // Only the fury's attributes are cleared here; the fury itself is stopped by tick's
            // below-four branch.
            clearBerserk(player);
        }
    }

    /**
     * These modifier names must match the ones berserkBonuses sets, or the fury's bonuses would
     * outlive it.
     */
    private static void clearBerserk(ServerPlayer player) {
        ArmorBridge.clear(player, Stat.ATTACK, "berserk_attack");
        ArmorBridge.clear(player, Stat.ATTACK_SPEED, "berserk_speed");
        ArmorBridge.clear(player, Stat.REACH, "berserk_reach");
    }

    // --- Fury and bleed ---

    private static void startBerserk(ServerPlayer player, BerserkerState s) {
        // The duration is in ticks, so BERSERK_SECONDS 10 gives 200, and berserkTotal is kept so
        // the client can show the fraction left.
        s.berserkTotal = (int) (number(BerserkerKey.BERSERK_SECONDS) * 20.0);
        s.berserk = s.berserkTotal;
        // Rage is pinned at 100 for the whole fury and only reset by stopBerserk.
        s.rage = 100.0F;
        berserkBonuses(player, s);
        player.level().playSound(null, player.blockPosition(), SoundEvents.ENDER_DRAGON_GROWL,
            SoundSource.PLAYERS, 0.9F, 0.55F);
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.LAVA, player.getX(), player.getY() + 1.0, player.getZ(),
                24, 0.6, 0.8, 0.6, 0.1);
            level.sendParticles(ModParticles.BOSS_CUT.get(), player.getX(), player.getY() + 1.0, player.getZ(),
                1, 0.0, 0.0, 0.0, 0.0);
        }
        sync(player, s, BerserkerMessage.BERSERK, true);
    }

    /** Scales the fury's power up with how much blood is owed. */
    private static void berserkBonuses(ServerPlayer player, BerserkerState s) {
        // The ratio is debt over max health, clamped to 0 to 1, with max health floored at 1 so
        // the division never hits zero.
        float ratio = Mth.clamp(s.debt / Math.max(1.0F, player.getMaxHealth()), 0.0F, 1.0F);
        // With debt 5 and max health 20 the ratio is 0.25, so BERSERK_ATTACK 30 and DEBT_ATTACK 40
        // give (30 + 10) / 100 = 0.4.
        ArmorBridge.modify(player, Stat.ATTACK, "berserk_attack",
            (number(BerserkerKey.BERSERK_ATTACK) + number(BerserkerKey.DEBT_ATTACK) * ratio) / 100.0);
        ArmorBridge.modify(player, Stat.ATTACK_SPEED, "berserk_speed",
            number(BerserkerKey.BERSERK_SPEED) / 100.0);
        // Reach is passed as the raw config value, not divided by 100 like the other two.
        ArmorBridge.modify(player, Stat.REACH, "berserk_reach",
            number(BerserkerKey.BERSERK_REACH));
    }

    private static void stopBerserk(ServerPlayer player, BerserkerState s) {
        s.berserk = 0;
        // Rage goes to zero, so the next fury has to be earned from scratch.
        s.rage = 0.0F;
        clearBerserk(player);
        // Turns the debt gathered during the fury into a bleed; with no debt startBleed returns
        // and nothing follows.
        startBleed(s);
        player.level().playSound(null, player.blockPosition(), SoundEvents.PLAYER_BREATH,
            SoundSource.PLAYERS, 1.0F, 0.6F);
        // BLEED is an event type, so it bypasses the duplicate filter in sync even when no bleed
        // actually started.
        sync(player, s, BerserkerMessage.BLEED, pieces(player) == 4);
    }

    /** Clears every Berserker effect and zeroes the debt, for when the wearer dies. */
    private static void end(ServerPlayer player, BerserkerState s) {
        clearBerserk(player);
        ArmorBridge.clear(player, Stat.ATTACK, "set_attack");
        ArmorBridge.clear(player, Stat.MANA, "set_mana");
        for (ItemStack stack : player.getArmorSlots()) {
            if (isPiece(stack)) {
                // Stage 0 returns each worn stack to its normal look; tick's beast() only rewrites
                // stacks when the stage changes.
                ArmorBridge.setBeast(stack, 0);
            }
        }
        s.berserk = 0;
        s.bleed = 0;
        s.debt = 0.0F;
    }

    private static void startBleed(BerserkerState s) {
        // Debt of 0.01 or less never starts a bleed, so a rounding remainder cannot trigger one.
        if (s.debt <= 0.01F) {
            return;
        }
        // A bleed already running keeps its countdown rather than being extended, but the weakness
        // timer is always reset.
        if (s.bleed <= 0) {
            // BLEED_SECONDS 5 gives a 100-tick bleed.
            s.bleedTotal = (int) (number(BerserkerKey.BLEED_SECONDS) * 20.0);
            s.bleed = s.bleedTotal;
        }
        s.weak = (int) (number(BerserkerKey.WEAK_SECONDS) * 20.0);
    }

    /** Spreads the debt across the countdown and has it collected in small ticks. */
    private static void bleedTick(ServerPlayer player, BerserkerState s) {
        // Debt divided by the ticks left gives equal slices: debt 10 over 100 ticks is 0.1 per
        // tick, and it stays 0.1 as both shrink together unless hurt() adds debt mid-bleed.
        float share = s.debt / s.bleed;
        s.debt = Math.max(0.0F, s.debt - share);
        s.bleed--;
        // The bleed never takes the last point of health, so it cannot kill.
        float health = player.getHealth();
        // The slice is capped at health minus one, and the debt shrinks by the full slice anyway,
        // so any part not taken at one health is dropped.
        float take = Math.min(share, Math.max(0.0F, health - 1.0F));
        if (take > 0.0F) {
            player.setHealth(health - take);
        }
        long now = player.level().getGameTime();
        // Particles every 10 ticks and the sound every 25 keep the effects sparse while the debt
        // drains each tick.
        if (now % 10L == 0L) {
            if (player.level() instanceof ServerLevel level) {
                level.sendParticles(ModParticles.TITAN_BLOOD.get(), player.getX(), player.getY() + 1.0,
                    player.getZ(), 2, 0.25, 0.4, 0.25, 0.0);
            }
        }
        if (now % 25L == 0L) {
            player.level().playSound(null, player.blockPosition(), SoundEvents.PLAYER_HURT_SWEET_BERRY_BUSH,
                SoundSource.PLAYERS, 0.7F, 0.7F);
        }
        if (s.bleed <= 0) {
            // Clears any float remainder left after the last slice.
            s.debt = 0.0F;
        }
    }

    // --- Madness ---

    /** Climbs during the fury and the bleed, and drains during a calm stretch. */
    private static void madnessTick(BerserkerState s) {
        if (s.berserk > 0) {
            // Fury and bleed rates are per second, so they are divided by 20.
            s.madness += (float) number(BerserkerKey.MADNESS_BERSERK) / 20.0F;
        } else if (s.bleed > 0) {
            s.madness += (float) number(BerserkerKey.MADNESS_BLEED) / 20.0F;
        } else {
            // The decay rate is per minute, divided by 1200 ticks: MADNESS_DECAY 60 removes one
            // point per second.
            s.madness -= (float) number(BerserkerKey.MADNESS_DECAY) / 1200.0F;
        }
        s.madness = Mth.clamp(s.madness, 0.0F, 100.0F);
    }

    /** A player heals a wearer who is not themselves, and the wildness comes back down. */
    public static void calmed(ServerPlayer target, ServerPlayer healer, float amount) {
        // Self-healing never calms, and a target with no cached state is ignored because state()
        // is called without creating it.
        if (target == healer) {
            return;
        }
        BerserkerState s = state(target, false);
        if (s != null) {
            // Madness drops by the healed amount times MADNESS_CALM, floored at 0.
            s.madness = Math.max(0.0F, s.madness - amount * (float) number(BerserkerKey.MADNESS_CALM));
        }
    }

    // --- Combat reactions ---

    /**
     * Taken damage first raises rage, then is partly folded into the blood debt,
     * which caps at a fraction of max health. Only damage that would empty both
     * health and absorption can consume the splint.
     */
    public static float hurt(ServerPlayer player, DamageSource source, float amount) {
        // Without the full set the damage passes through unchanged and no state is created.
        if (pieces(player) != 4 || amount <= 0.0F) {
            return amount;
        }
        BerserkerState s = state(player, true);
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // Such damage also adds no rage, resets no combat timers and takes no debt.
            return amount; // damage that ignores invulnerability is never held back
        }
        long now = player.level().getGameTime();
        s.lastHit = now;
        s.lastFight = now;
        // Rage rises by the damage times RAGE_TAKEN, capped at 100.
        s.rage = Math.min(100.0F, s.rage + amount * (float) number(BerserkerKey.RAGE_TAKEN));

        // The share folded into debt is a percentage that depends on whether the fury is running.
        float skim = (float) (s.berserk > 0 ? number(BerserkerKey.NULLIFY_BERSERK) : number(BerserkerKey.NULLIFY_CALM))
            / 100.0F;
        float room = Math.max(0.0F, cap(player) - s.debt);
        // With amount 8 and skim 0.25, 2 goes to debt, but with a cap of 10 and debt 9 only 1
        // fits, so 7 lands.
        float debt = Math.min(amount * skim, room);
        s.debt += debt;
        float lands = amount - debt;

        // Splint: a hit that would empty health and absorption instead leaves
        // one point, forces the fury and starts the cooldown.
        float pool = player.getHealth() + player.getAbsorptionAmount();
        if (lands >= pool && flag(BerserkerKey.SPLINT) && s.splint <= 0) {
            s.splint = (int) (number(BerserkerKey.SPLINT_COOLDOWN) * 20.0);
            // With 30 landing against a pool of 20 this returns 19, leaving exactly one point; the
            // cooldown is set first, so a second lethal hit before it runs out goes through.
            lands = Math.max(0.0F, pool - 1.0F);
            if (s.berserk <= 0) {
                startBerserk(player, s);
            }
            if (number(BerserkerKey.SPLINT_GRACE) > 0.0) {
                ArmorBridge.shield(player, (int) (number(BerserkerKey.SPLINT_GRACE) * 20.0));
            }
            player.level().playSound(null, player.blockPosition(), SoundEvents.ANVIL_LAND,
                SoundSource.PLAYERS, 0.9F, 0.5F);
            if (player.level() instanceof ServerLevel level) {
                level.sendParticles(ModParticles.SPARK.get(), player.getX(), player.getY() + 1.0, player.getZ(),
                    30, 0.5, 0.7, 0.5, 0.4);
            }
            sync(player, s, BerserkerMessage.SPLINT, true);
        }
        // The returned amount is the damage left after the debt share and any splint reduction.
        return lands;
    }

    /**
     * Dealt damage builds rage, drains life in the fury, and cleaves the
     * neighbours. The cleave is run behind a guard because hurting another
     * entity fires this handler again.
     */
    public static void dealt(ServerPlayer player, LivingEntity target, float amount) {
        // A player without the full set gets no rage, lifesteal or cleave, and no state is
        // created.
        if (pieces(player) != 4 || amount <= 0.0F) {
            return;
        }
        BerserkerState s = state(player, true);
        long now = player.level().getGameTime();
        s.lastFight = now;
        s.rage = Math.min(100.0F, s.rage + amount * (float) number(BerserkerKey.RAGE_DEALT));
        // Outside the fury, dealing damage only builds rage and refreshes lastFight.
        if (s.berserk <= 0) {
            return;
        }
        float steal = amount * (float) number(BerserkerKey.LIFESTEAL) / 100.0F;
        // Lifesteal is a percentage of the damage dealt and is withheld while the bleed runs.
        if (steal > 0.0F && s.bleed <= 0) {
            player.heal(steal);
        }
        push(player, target, (float) number(BerserkerKey.CLEAVE_PUSH));
        // Each cleaved hit fires this handler again, and the flag stops those calls from cleaving
        // further, though they still build rage, heal and push; the finally resets the flag even
        // if a hurt throws.
        if (!s.cutting && number(BerserkerKey.CLEAVE_RANGE) > 0.0) {
            s.cutting = true;
            try {
                cleave(player, s, target, amount * (float) number(BerserkerKey.CLEAVE_PERCENT) / 100.0F);
            } finally {
                s.cutting = false;
            }
        }
    }

    private static void push(ServerPlayer player, LivingEntity target, float strength) {
        if (strength > 0.0F) {
            // The vector points from the target toward the player, which is the direction
            // LivingEntity.knockback takes in order to push the target away.
            target.knockback(strength, player.getX() - target.getX(), player.getZ() - target.getZ());
        }
    }

    /**
     * Whether this entity is one the berserker should spare. It never cuts
     * itself, what it tamed, what its team fights alongside, or another player
     * with PvP off. Once the madness reaches the threshold and friendly fire is
     * on, the protection for friends falls away.
     */
    private static boolean spared(ServerPlayer player, BerserkerState s, LivingEntity other) {
        if (other == player) {
            return true;
        }
        // Owned pets, allies, and every other player while the server has PvP off all count as
        // friends.
        boolean friend = other instanceof TamableAnimal pet && pet.isOwnedBy(player)
            || other.isAlliedTo(player)
            || other instanceof Player && !player.server.isPvpAllowed();
        if (!friend) {
            return false;
        }
        // Past the threshold the madness takes over and even friends are fair game.
        return !(flag(BerserkerKey.FRIENDLY_FIRE) && s.madness >= number(BerserkerKey.FRIENDLY_AT));
    }

    /** Fans a fraction of the hit into everything in an arc ahead of the player. */
    private static void cleave(ServerPlayer player, BerserkerState s, LivingEntity first, float damage) {
        double range = number(BerserkerKey.CLEAVE_RANGE);
        Vec3 look = player.getLookAngle();
        // The arc test is horizontal only; a look almost straight up or down leaves no direction
        // and the cleave is skipped.
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        if (flat.lengthSqr() < 1.0E-4) {
            return;
        }
        flat = flat.normalize();
        // The cosine of half the arc is the threshold on the dot product: an arc of 90 gives cos
        // 45°, about 0.707.
        double half = Math.cos(Math.toRadians(number(BerserkerKey.CLEAVE_ARC) / 2.0));
        // The box reaches range blocks sideways but only one block up and down.
        AABB box = player.getBoundingBox().inflate(range, 1.0, range);
        for (LivingEntity other : player.level().getEntitiesOfClass(LivingEntity.class, box)) {
            if (other == first || !other.isAlive() || spared(player, s, other)) {
                continue;
            }
            Vec3 to = new Vec3(other.getX() - player.getX(), 0.0, other.getZ() - player.getZ());
            double distance = to.length();
            // Half the target's width is added so large mobs count when their edge is in range,
            // and near-zero distances are skipped before normalize.
            if (distance > range + other.getBbWidth() / 2.0 || distance < 1.0E-3) {
                continue;
            }
            if (to.normalize().dot(flat) < half) {
                continue; // outside the arc
            }
            // Knockback follows only when the hurt call reports damage applied.
            if (other.hurt(player.damageSources().playerAttack(player), damage)) {
                push(player, other, (float) number(BerserkerKey.CLEAVE_PUSH));
            }
        }
        if (player.level() instanceof ServerLevel level) {
            // The cut effect is drawn 1.6 blocks ahead at 60% of the player's height.
            Vec3 at = player.position().add(flat.scale(1.6)).add(0.0, player.getBbHeight() * 0.6, 0.0);
            level.sendParticles(ModParticles.BOSS_CUT.get(), at.x, at.y, at.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    // --- Beast rendering ---

    private static void beast(ServerPlayer player, BerserkerState s, boolean full) {
        // the fury shows the full form; otherwise the stage climbs with rage
        int beast = !full ? 0 : s.berserk > 0 ? 5 : Mth.clamp((int) (s.rage / 25.0F), 0, 4);
        // s.beast starts at -1, so the first call always writes the stages; afterwards stacks are
        // touched only on a change, for example rage 60 giving stage 2.
        if (beast == s.beast) {
            return;
        }
        s.beast = beast;
        for (ItemStack stack : player.getArmorSlots()) {
            if (isPiece(stack)) {
                ArmorBridge.setBeast(stack, beast);
            }
        }
    }

    // --- Sync ---

    private static void sync(ServerPlayer player, BerserkerState s, byte type, boolean full) {
        BerserkerMessage message = new BerserkerMessage(type);
        message.worn = full;
        message.rage = s.rage;
        message.debt = s.debt;
        message.debtCap = cap(player);
        message.berserk = s.berserk;
        message.berserkTotal = s.berserkTotal;
        message.bleed = s.bleed;
        message.bleedTotal = s.bleedTotal;
        message.splint = s.splint;
        message.splintTotal = (int) (number(BerserkerKey.SPLINT_COOLDOWN) * 20.0);
        message.madness = s.madness;

        // The message is always built, but a periodic STATE update close enough to the last one
        // sent is dropped, while event types always go out.
        BerserkerMessage last = s.sent;
        if (type == BerserkerMessage.STATE && last != null && same(last, message)) {
            return;
        }
        s.sent = message;
        ArmorBridge.send(player, message);
    }

    private static boolean same(BerserkerMessage a, BerserkerMessage b) {
        // Countdowns are compared only as running or not, so their tick-by-tick values reach the
        // client through the once-a-second forced resend in tick; float fields use small
        // tolerances.
        return a.worn == b.worn
            && Math.abs(a.rage - b.rage) < 0.2F
            && Math.abs(a.debt - b.debt) < 0.05F
            && Math.abs(a.debtCap - b.debtCap) < 0.1F
            && (a.berserk > 0) == (b.berserk > 0)
            && (a.bleed > 0) == (b.bleed > 0)
            && (a.splint > 0) == (b.splint > 0)
            && Math.abs(a.madness - b.madness) < 0.2F;
    }
}
