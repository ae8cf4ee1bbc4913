/*
 * Drives the form from static code. start spawns the entity and records it per caster UUID,
 * activate opens the timed window and applies the buff, and tick moves the form from casting to
 * active to releasing, ending in Tired and discard. The entity's removal hook calls letGo on the
 * server and forgetOnClient on the client, which drop map entries and undo the buff. On the
 * client, forms are recorded lazily as they tick. The damage hooks strike and cancelsFall consult
 * the caster's form: magic resistance, fall protection and a three-step melee combo whose third
 * hit is multiplied and splashed, with the static splashing flag keeping splash hits out of the
 * combo.
 */
package com.oblelin.entity;

import com.oblelin.ObleLinCommon;
import com.oblelin.client.BlackAstaClientBar;
import com.oblelin.client.BlackAstaPoses;
import com.oblelin.client.BlackAstaSounds;
import com.oblelin.client.render.BlackAstaMoveEffects;
import com.oblelin.item.GrimoireItem;
import com.oblelin.item.GrimoireRules;
import com.oblelin.spells.BlackAstaSpell;
import com.oblelin.spells.SpellParams;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.util.Utils;
import io.redspace.ironsspellbooks.damage.DamageSources;
import io.redspace.ironsspellbooks.entity.mobs.AntiMagicSusceptible;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Black Asta form mechanic: starting, ticking and ending a caster's
 * {@link BlackAstaFormEntity}, its buff, cooldown and melee combo.
 *
 * <p>All static: forms are looked up per caster from one map per side.
 */
public final class BlackAstaLogic {

    /**
     * Keyed by caster UUID. Entries are added in start and removed by formOf, start and letGo; the
     * client map is filled by tick and emptied by forgetOnClient and clearClientForms.
     */
    private static final Map<UUID, BlackAstaFormEntity> SERVER_FORMS = new HashMap<>();
    private static final Map<UUID, BlackAstaFormEntity> CLIENT_FORMS = new HashMap<>();

    /** Ticks after the form appears during which it is not yet checked against the caster's cast. */
    private static final int CAST_GRACE_TICKS = 3;

    /**
     * Turns a percent parameter into a factor, so 60 becomes 0.6.
     */
    private static final double PERCENT = 100.0;

    /** Attack damage assumed when there is no caster to read it from. */
    private static final double BARE_HAND_ATTACK_DAMAGE = 1.0;

    /** The rest after the form ends, expressed as vanilla status effects. */
    private static final int TIRED_SLOWNESS_AMPLIFIER = 1;
    private static final int TIRED_WEAKNESS_AMPLIFIER = 0;

    /** Upward push, as a fraction of the sideways knockback strength. */
    private static final double SPLASH_LIFT = 0.25;

    /**
     * True while the smash splash is dealing its own hits, so those hits do not advance
     * the combo.
     */
    private static boolean splashing;

    private BlackAstaLogic() {
    }

    /** Whether the player's spellbook slot holds a Grimoire. */
    public static boolean wearsGrimoire(Player player) {
        // The spellbook slot may hold nothing, hence the null check before the type test.
        ItemStack book = Utils.getPlayerSpellbookStack(player);
        return book != null && book.getItem() instanceof GrimoireItem;
    }

    @Nullable
    public static BlackAstaSpell castSpell() {
        // Looked up in the spell registry on every call; the result is null when the registered
        // spell is not a BlackAstaSpell.
        AbstractSpell spell = SpellRegistry.getSpell(ObleLinCommon.id("black_asta"));
        return spell instanceof BlackAstaSpell blackAsta ? blackAsta : null;
    }

    @Nullable
    public static BlackAstaFormEntity formOf(LivingEntity caster) {
        // The caster's own side picks the map, so client and server never see each other's
        // entries.
        Map<UUID, BlackAstaFormEntity> forms = caster.level().isClientSide ? CLIENT_FORMS : SERVER_FORMS;
        BlackAstaFormEntity form = forms.get(caster.getUUID());

        if (form == null) {
            return null;
        }
        // An entry is dropped if its entity was removed, the caster changed level, or the form
        // stopped ticking, for example because its chunk unloaded.
        if (form.isRemoved() || form.level() != caster.level() || form.hasStoppedTicking()) {
            forms.remove(caster.getUUID());
            // Only the server discards the entity; on the client the entry is just forgotten.
            if (!caster.level().isClientSide && !form.isRemoved()) {
                form.discard();
            }
            return null;
        }

        return form;
    }

    /** Forgets every form known on the client. */
    public static void clearClientForms() {
        CLIENT_FORMS.clear();
    }

    /** The form, but only in the window in which its moves work. */
    @Nullable
    public static BlackAstaFormEntity activeFormOf(LivingEntity caster) {
        BlackAstaFormEntity form = formOf(caster);
        return form != null && form.isActive() ? form : null;
    }

    /** The spell's power for the caster's form level (1 without a form), or 0 without the spell. */
    public static float formPower(@Nullable LivingEntity caster) {
        BlackAstaSpell spell = castSpell();
        if (spell == null) {
            return 0;
        }

        BlackAstaFormEntity form = caster == null ? null : formOf(caster);
        // Without a form, the power is computed for level 1.
        int formLevel = form == null ? 1 : form.getFormLevel();

        return spell.formPower(formLevel, caster);
    }

    /** Starts the form in its casting phase, replacing any previous one of the caster. */
    public static void start(ServerLevel level, LivingEntity caster, int castTicks, BlackAstaShape.FormTuning tuning) {
        // Removed from the map before discard, so letGo's value-checked remove does nothing here.
        // letGo still strips the buff and, if the old form was active, starts the cooldown.
        BlackAstaFormEntity stale = SERVER_FORMS.remove(caster.getUUID());
        if (stale != null) {
            stale.discard();
        }

        BlackAstaFormEntity form = new BlackAstaFormEntity(level);
        form.begin(caster, castTicks, tuning);
        // Positioned before being added, so it spawns on the caster.
        form.setPos(caster.getX(), caster.getY(), caster.getZ());
        level.addFreshEntity(form);
        // Recorded only after the entity is added to the level.
        SERVER_FORMS.put(caster.getUUID(), form);
    }

    /**
     * Opens the active window for the tuning's duration and applies the buff, starting a
     * new form first if the caster has none still casting.
     */
    public static void activate(ServerLevel level, LivingEntity caster, int castTicks, BlackAstaShape.FormTuning tuning) {
        BlackAstaFormEntity form = formOf(caster);

        // A form that is already active or releasing is replaced by a fresh one rather than
        // reactivated. The lookup is repeated because start put a new entry in the map.
        if (form == null || !form.isCasting()) {
            start(level, caster, castTicks, tuning);
            form = formOf(caster);
        }

        // formOf may still drop the new form, in which case no buff or window is applied.
        if (form == null) {
            return;
        }

        // At game time 1000 with a duration of 200, endsAt is 1200, and tick keeps the form active
        // while now < 1200.
        long endsAt = level.getGameTime() + tuning.durationTicks();
        form.activate(endsAt);
        form.buffOn = true;
        BlackAstaBuff.apply(caster, tuning.attackDamageBonus(), tuning.speedPercent());
    }

    /** Keeps the entity on its caster and moves the form through its phases. */
    public static void tick(BlackAstaFormEntity form) {
        LivingEntity caster = form.getCaster();

        // The client side only records the form and drives visuals. Recording it on every tick
        // means the map fills in as soon as the caster entity resolves.
        if (form.level().isClientSide) {
            if (caster != null) {
                CLIENT_FORMS.put(caster.getUUID(), form);
                BlackAstaPoses.update(caster, form);
                BlackAstaClientBar.refresh(caster);
                BlackAstaMoveEffects.tick(caster, form);
                BlackAstaSounds.tick(caster, form);
            }
            return;
        }

        ServerLevel level = (ServerLevel) form.level();

        // Discarding runs letGo, which removes the buff, and starts the cooldown only if the form
        // was active.
        if (caster == null || caster.level() != level || !caster.isAlive()) {
            form.discard();
            return;
        }

        // Follows the caster every server tick.
        form.setPos(caster.getX(), caster.getY(), caster.getZ());
        long now = level.getGameTime();

        // Discarding a form that is still casting starts no cooldown, because letGo skips casting
        // forms.
        if (form.isCasting()) {
            // The form only lives while the caster keeps casting it.
            if (form.tickCount > CAST_GRACE_TICKS && !castingTheForm(caster)) {
                form.discard();
            }
            return;
        }

        if (form.isReleasing()) {
            // With releaseAt 1200 and releaseTicks 20, Tired is applied and the form is discarded
            // at tick 1220. endForm already started the cooldown, so letGo will not start it
            // again.
            if (now >= form.getReleaseAt() + form.getTuning().releaseTicks()) {
                makeTired(caster, form.getTuning().tiredTicks());
                form.discard();
            }
            return;
        }

        // Active until the duration runs out or the Grimoire is taken off.
        boolean grimoireTakenOff = caster instanceof Player player && !wearsGrimoire(player);
        // At endsAt 1200, tick 1199 still runs moves, while tick 1200 ends the form.
        if (now < form.getEndsAt() && !grimoireTakenOff) {
            BlackAstaMoves.tick(form, caster, now);
            return;
        }

        // After this the form reports releasing, so later ticks take the release branch above.
        endForm(form, caster);
    }

    /** Removes the form and its buff at once, without a release phase or Tired. */
    public static void cancel(LivingEntity caster) {
        BlackAstaFormEntity form = formOf(caster);

        if (form == null) {
            return;
        }

        // Move state is cleared so that cancelsFall stops protecting the caster at once. The
        // discard below runs letGo, which starts the cooldown if the form was still active.
        form.leap = null;
        form.thrust = null;
        form.thrustChargeStartedAt = -1;
        form.buffOn = false;
        BlackAstaBuff.remove(caster);
        form.discard();
    }

    /** Ends an active form, starting its release phase. */
    public static void release(LivingEntity caster) {
        // Forms that are casting or already releasing are left alone.
        BlackAstaFormEntity form = activeFormOf(caster);
        if (form != null) {
            endForm(form, caster);
        }
    }

    private static void endForm(BlackAstaFormEntity form, LivingEntity caster) {
        // Marked releasing first, so when the entity is later removed letGo sees a releasing form
        // and does not restart the cooldown.
        form.release(form.level().getGameTime());
        form.leap = null;
        form.thrust = null;
        form.thrustChargeStartedAt = -1;
        form.buffOn = false;
        BlackAstaBuff.remove(caster);
        restartCooldown(caster);
    }

    /** The rest that follows the form, applied as vanilla effects. */
    private static void makeTired(LivingEntity caster, int tiredTicks) {
        // A zero or negative length applies no effects.
        if (tiredTicks <= 0) {
            return;
        }
        caster.addEffect(new MobEffectInstance(
                MobEffects.MOVEMENT_SLOWDOWN, tiredTicks, TIRED_SLOWNESS_AMPLIFIER));
        caster.addEffect(new MobEffectInstance(
                MobEffects.WEAKNESS, tiredTicks, TIRED_WEAKNESS_AMPLIFIER));
    }

    /** Begins the spell's cooldown from now and syncs it to the player. */
    private static void restartCooldown(LivingEntity caster) {
        BlackAstaSpell spell = castSpell();

        // Cooldowns are only tracked for server players, so other casters get none.
        if (spell == null || !(caster instanceof ServerPlayer player)) {
            return;
        }

        MagicData magicData = MagicData.getPlayerMagicData(player);
        magicData.getPlayerCooldowns().addCooldown(spell, spell.getSpellCooldown());
        magicData.getPlayerCooldowns().syncToPlayer(player);
    }

    /**
     * The entity is being removed on the server: forgets it, removes the buff, and starts
     * the cooldown if the form was still active.
     */
    public static void letGo(BlackAstaFormEntity form) {
        if (form.level().isClientSide) {
            return;
        }

        UUID casterId = form.getCasterId();
        if (casterId != null) {
            // The two-argument remove drops the entry only while it still maps to this form, so a
            // replacement made by start is kept.
            SERVER_FORMS.remove(casterId, form);
        }

        LivingEntity caster = form.getCaster();
        // getCaster only searches the form's own level.
        if (caster == null && casterId != null && form.level().getServer() != null) {
            // The caster may be in another level; fall back to the player list.
            caster = form.level().getServer().getPlayerList().getPlayer(casterId);
        }
        if (caster == null) {
            return;
        }

        // The buff is removed whatever phase the form was in.
        BlackAstaBuff.remove(caster);

        // The cooldown starts only for an active form on a living caster. An aborted cast gets
        // none, and a releasing form already got one from endForm.
        if (!form.isCasting() && !form.isReleasing() && caster.isAlive()) {
            restartCooldown(caster);
        }
    }

    /** The entity was removed on the client: forgets it and resets the caster's pose and bar. */
    public static void forgetOnClient(BlackAstaFormEntity form) {
        // The form is removed through the values view because the caster's UUID may not be
        // resolvable any more.
        CLIENT_FORMS.values().remove(form);

        LivingEntity caster = form.getCaster();
        if (caster != null) {
            // Passing null resets the caster's pose.
            BlackAstaPoses.update(caster, null);
            BlackAstaClientBar.refresh(caster);
        }
    }

    /** True while the caster is casting the Black Asta spell. */
    private static boolean castingTheForm(LivingEntity caster) {
        BlackAstaSpell spell = castSpell();
        MagicData data = MagicData.getPlayerMagicData(caster);

        // Casting counts only when the spell being cast has the Black Asta spell's id.
        return spell != null
                && data.isCasting()
                && data.getCastingSpellId().equals(spell.getSpellId());
    }

    /**
     * Whether the entity's fall damage is cancelled: during a leap or thrust, or until its
     * safe landing time. Server-side only.
     */
    public static boolean cancelsFall(LivingEntity entity) {
        // On the client this always reports no cancellation.
        if (entity.level().isClientSide) {
            return false;
        }
        BlackAstaFormEntity form = formOf(entity);
        if (form == null) {
            return false;
        }
        // Fall damage is cancelled while a leap or thrust is in progress, or until
        // safeLandingUntil.
        return form.leap != null || form.thrust != null || entity.level().getGameTime() < form.safeLandingUntil;
    }

    /** Adjusts {@code amount} of damage dealt to {@code victim}: magic resistance, then the melee combo. */
    public static float strike(LivingEntity victim, DamageSource source, float amount) {
        // Resistance applies first, so a smash multiplies the already-resisted amount.
        amount = resistMagic(victim, source, amount);

        // Only direct PLAYER_ATTACK hits from a player count. Splash hits share that type, so
        // onMeleeHit filters them with the splashing flag.
        return source.getEntity() instanceof Player player
                && source.getDirectEntity() == player
                && source.is(DamageTypes.PLAYER_ATTACK)
                ? onMeleeHit(player, victim, amount)
                : amount;
    }

    /** Applies the active form's magic-damage resistance. */
    private static float resistMagic(LivingEntity victim, DamageSource source, float amount) {
        // Resistance depends on the victim's own active form.
        if (!victim.level().isClientSide
                && GrimoireRules.isMagicDamage(source)
                && activeFormOf(victim) != null) {
            BlackAstaSpell spell = castSpell();
            if (spell == null) {
                return amount;
            }
            double takenPercent = spell.param(SpellParams.SPELL_DAMAGE_TAKEN_PERCENT);

            // With takenPercent 60, a 10-point magic hit becomes 10 * 0.6 = 6.
            return amount * (float) (takenPercent / PERCENT);
        }

        return amount;
    }

    /**
     * The caster's attack damage with the form's bonus: while the form is active the bonus
     * is already part of the attribute, otherwise it is added.
     */
    public static double attackDamageInForm(@Nullable LivingEntity caster, double attackDamageBonus) {
        if (caster == null) {
            // Without a caster the result is 1.0 plus the bonus.
            return BARE_HAND_ATTACK_DAMAGE + attackDamageBonus;
        }

        double attackDamage = caster.getAttributeValue(Attributes.ATTACK_DAMAGE);

        // With an attribute of 6 and a bonus of 4, this yields 6 while the form is active and 10
        // otherwise.
        return activeFormOf(caster) != null ? attackDamage : attackDamage + attackDamageBonus;
    }

    /**
     * Advances the melee combo; the third step multiplies the hit and splashes a fraction
     * of it around the target.
     *
     * <p>Returns the damage the target takes.
     */
    public static float onMeleeHit(Player attacker, LivingEntity target, float amount) {
        // Splash hits and client calls pass through unchanged.
        if (splashing || attacker.level().isClientSide) {
            return amount;
        }

        BlackAstaFormEntity form = activeFormOf(attacker);
        if (form == null) {
            return amount;
        }
        BlackAstaShape.FormTuning tuning = form.getTuning();

        long now = attacker.level().getGameTime();
        long since = now - form.getComboAt();
        // The combo restarts once more than comboResetTicks have passed since the last counted
        // hit.
        boolean expired = since > tuning.comboResetTicks();
        int step = expired ? 0 : form.getComboStep();
        // Several hits in one tick are one swing and share a step.
        boolean sameSwing = form.getComboAt() == now && step > 0;
        // Steps run 1, 2, 3, then back to 1, since 3 % 3 + 1 = 1. Two targets struck at step 3 in
        // the same tick both take the smash, but only the first one splashes.
        step = sameSwing ? step : step % BlackAstaShape.COMBO_SWINGS + 1;
        form.setCombo(step, now);

        // Every counted hit also dispels the target if it is anti-magic susceptible.
        dispelIfMagic(target, attacker);

        if (step != BlackAstaShape.COMBO_SWINGS) {
            return amount;
        }

        // An 8-point hit with a multiplier of 2 becomes 16; a splash fraction of 0.5 then deals 8
        // to each nearby entity.
        float smashDamage = amount * (float) tuning.smashMultiplier();
        if (!sameSwing) {
            splashSmash(attacker, target, smashDamage * (float) tuning.smashSplashFraction(), tuning);
        }

        return smashDamage;
    }

    private static void splashSmash(Player attacker, LivingEntity target, float splashDamage,
                                    BlackAstaShape.FormTuning tuning) {
        double splashRadius = tuning.smashSplashRadius();
        // The box catches candidates cheaply, and the exact distance check below trims them to a
        // sphere around the target.
        AABB splashBox = target.getBoundingBox().inflate(splashRadius);
        List<LivingEntity> nearby = attacker.level().getEntitiesOfClass(
                LivingEntity.class,
                splashBox,
                candidate -> candidate != target
                        && canHit(attacker, candidate)
                        && candidate.distanceTo(target) <= splashRadius);

        // The finally block resets the flag even if one of the hurt calls throws, so later hits
        // keep counting.
        splashing = true;
        try {
            for (LivingEntity other : nearby) {
                other.hurt(attacker.damageSources().playerAttack(attacker), splashDamage);
                // Each entity is pushed away from the struck target, not from the attacker.
                pushAway(other, target.position(), tuning.smashKnockback());
            }
        } finally {
            splashing = false;
        }
        // Dispels everything in the whole box, including susceptible entities that took no splash
        // damage.
        dispelMagic(attacker, splashBox);
    }

    /** Whether {@code caster} may harm {@code entity}: a living, non-spectator, non-friendly target. */
    public static boolean canHit(LivingEntity caster, Entity entity) {
        return entity instanceof LivingEntity target
                && AreaTargets.mayHurt(castSpell(), caster, target)
                && target.isAlive()
                && !target.isSpectator()
                && !DamageSources.isFriendlyFireBetween(target, caster);
    }

    /** Deals {@code amount} through {@code spell}'s own damage source. */
    public static boolean hit(LivingEntity caster, LivingEntity target, float amount, AbstractSpell spell) {
        // Zero or negative damage returns false without hitting.
        if (amount <= 0) {
            return false;
        }

        return DamageSources.applyDamage(target, amount, spell.getDamageSource(caster));
    }

    /** Pushes {@code target} horizontally away from {@code from}, lifting it a fraction of the push. */
    public static void pushAway(LivingEntity target, Vec3 from, double strength) {
        if (strength <= 0) {
            return;
        }

        Vec3 away = target.position().subtract(from);
        // Only horizontal distance is used; height is ignored.
        double awayLength = Math.sqrt(away.x * away.x + away.z * away.z);
        // A target standing directly above or below the origin has no push direction and is left
        // alone.
        if (awayLength < 1.0E-4) {
            return;
        }

        // For strength 1 and an offset of (3, 4) in x and z, the push is (0.6, 0.25, 0.8).
        Vec3 push = new Vec3(
                away.x / awayLength * strength, SPLASH_LIFT * strength, away.z / awayLength * strength);
        target.push(push.x, push.y, push.z);
        // Marks the changed velocity to be sent to clients.
        target.hurtMarked = true;
    }

    /** Dispels every anti-magic-susceptible entity in the box. */
    public static void dispelMagic(LivingEntity caster, AABB box) {
        // The caster itself is excluded from the search.
        List<Entity> magic = caster.level().getEntities(caster, box,
                candidate -> candidate instanceof AntiMagicSusceptible);

        for (Entity entity : magic) {
            dispelIfMagic(entity, caster);
        }
    }

    /** Applies anti-magic from the caster to the entity, if it is living and susceptible. */
    public static void dispelIfMagic(Entity entity, LivingEntity caster) {
        if (entity instanceof AntiMagicSusceptible magic && entity.isAlive()) {
            // Anti-magic is applied using the caster's magic data.
            magic.onAntiMagic(MagicData.getPlayerMagicData(caster));
        }
    }
}
