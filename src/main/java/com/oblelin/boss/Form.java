/*
 * Sorts a damage source into a fighting-style key and traces a hit back to the player responsible.
 * The checks in of run in a fixed order and the first match wins: spell school, then magic tags,
 * then projectile or explosion, then the direct-versus-attacker test. The two owner methods chain:
 * the DamageSource form picks an entity, and the Entity form follows projectile owners, pet owners
 * and finally allies among the caller's candidates. No state is kept between calls.
 */
package com.oblelin.boss;

import com.oblelin.entity.InfinityLogic;

import io.redspace.ironsspellbooks.damage.SpellDamageSource;

import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

import org.jetbrains.annotations.Nullable;

/**
 * Classifies a boss hit by fighting style, and finds the player who delivered it.
 *
 * <p>The form of an attack is a single string key: {@link #MELEE}, {@link #RANGED}, or a
 * {@code magic:} key naming the school. {@link #of} builds the key; {@link #owner} resolves
 * the player responsible for a hit.
 */
public final class Form {
    public static final String MELEE = "melee";
    public static final String RANGED = "ranged";
    /**
     * Prefix shared by every magic key, and the only thing isMagic tests, so a school key and
     * OTHER_MAGIC both count as magic.
     */
    private static final String MAGIC = "magic:";
    /** Magic with no known school. */
    public static final String OTHER_MAGIC = MAGIC + "other";

    /** Generic magic tags of the common mod loaders. */
    private static final TagKey<DamageType> MAGIC_C =
        TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.tryParse("c:is_magic"));
    private static final TagKey<DamageType> MAGIC_FORGE =
        TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.tryParse("forge:is_magic"));
    private static final TagKey<DamageType> MAGIC_NEOFORGE =
        TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.tryParse("neoforge:is_magic"));

    private Form() {
    }

    /**
     * The form of a hit, naming the school of magic when the source carries one.
     * <ul>
     *   <li>{@code magic:<school>} — a {@code SpellDamageSource} with a spell, keyed by the
     *       id of the spell's school.</li>
     *   <li>{@link #OTHER_MAGIC} — any other magic: vanilla magic / indirect magic, the
     *       common-mod generic magic tags, and vanilla {@code SONIC_BOOM}.</li>
     *   <li>{@link #RANGED} — projectiles, explosions, and hits whose direct entity differs
     *       from the attacker.</li>
     *   <li>{@link #MELEE} — everything else.</li>
     * </ul>
     */
    public static String of(DamageSource source) {
        // Runs before the tag checks so a spell hit keeps its school; a SpellDamageSource whose
        // spell is null falls through to the generic checks.
        if (source instanceof SpellDamageSource spell && spell.spell() != null) {
            return MAGIC + spell.spell().getSchoolType().getId();
        }
        // Any one of the three loader tags is enough, so a modded type tagged under any of those
        // namespaces lands on OTHER_MAGIC, as does SONIC_BOOM.
        if (source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC) || source.is(DamageTypes.SONIC_BOOM)
            || source.is(MAGIC_C) || source.is(MAGIC_FORGE) || source.is(MAGIC_NEOFORGE)) {
            return OTHER_MAGIC;
        }
        Entity direct = source.getDirectEntity();
        if (direct instanceof Projectile || source.is(DamageTypeTags.IS_PROJECTILE)
            || source.is(DamageTypeTags.IS_EXPLOSION)) {
            return RANGED;
        }
        // Catches ranged hits that carry neither a projectile entity nor a projectile tag. A
        // source with no direct entity and none of the tags above returns MELEE.
        if (direct != null && direct != source.getEntity()) return RANGED;
        return MELEE;
    }

    /** {@code true} for any magic form, whichever school it names. */
    public static boolean isMagic(String form) {
        return form.startsWith(MAGIC);
    }

    /**
     * The player behind a hit, or null if no player is responsible. Resolved from the
     * attacker, or the direct entity when there is none, through
     * {@link #owner(Entity, ServerLevel, Iterable)}.
     */
    @Nullable
    public static Player owner(DamageSource source, ServerLevel level, Iterable<? extends Player> candidates) {
        // The attacker is preferred, so an arrow with a recorded shooter resolves through the
        // shooter.
        Entity from = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
        return from == null ? null : owner(from, level, candidates);
    }

    /**
     * The player an entity belongs to: the entity itself if it is a player, the owner of a
     * projectile, the owner of an owned pet, or the first candidate it is allied with.
     */
    @Nullable
    public static Player owner(Entity from, ServerLevel level, Iterable<? extends Player> candidates) {
        if (from instanceof Player player) return player;
        // The check against an owner equal to the projectile stops endless recursion. An unowned
        // projectile falls through to the later checks.
        if (from instanceof Projectile shot && shot.getOwner() != null && shot.getOwner() != from) {
            return owner(shot.getOwner(), level, candidates);
        }
        if (from instanceof OwnableEntity pet) {
            UUID id = pet.getOwnerUUID();
            // An owner who is not in this level gives null, and the pet then falls through to the
            // ally search instead of returning.
            Player petOwner = id == null ? null : level.getPlayerByUUID(id);
            if (petOwner != null) return petOwner;
        }
        if (from instanceof LivingEntity) {
            // The first allied candidate in iteration order wins, so the caller's order decides
            // between several allies; entities that are not living never reach this loop.
            for (Player ally : candidates) {
                if (InfinityLogic.allied(ally, from)) return ally;
            }
        }
        return null;
    }
}
