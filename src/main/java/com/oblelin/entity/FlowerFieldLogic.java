/*
 * Runs every tick of a FlowerFieldEntity. On clients it only drives FlowerFieldVisuals. The server
 * discards a still-casting field once its caster stops channelling this spell. After release, it
 * counts ticks from the lock to play the bloom, full-radius and end sounds and to pulse at a fixed
 * interval. Each pulse collects living entities inside the current bloom radius, gives hope to
 * allies, entangles small enough enemies, tends allies on a slower cadence against a per-target
 * cap, and syncs the ids it reached.
 */
package com.oblelin.entity;

import com.oblelin.client.FlowerFieldVisuals;
import com.oblelin.registry.ModEffects;
import com.oblelin.registry.ModSounds;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.util.Utils;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * A field is not a blast at his feet; it grows.
 *
 * <p>It is read off how long it has lived: a small bed during the cast, then a flood that takes
 * {@code expand} ticks to reach {@code radius}, then wilting over the last {@code wilt} ticks.
 */
public final class FlowerFieldLogic {
    private FlowerFieldLogic() {
    }

    public static void tick(FlowerFieldEntity field) {
        FlowerFieldShape shape = field.getShape();
        // The entity's own tickCount, counted from spawn rather than from release.
        int age = field.tickCount;

        if (field.level().isClientSide) {
            FlowerFieldVisuals.tick(field, shape, age);
            return;
        }

        if (field.isCasting()) {
            // Ends as soon as the caster stops casting. The first few ticks are skipped, since the
            // casting flag may arrive a moment after the entity does.
            if (age > 8 && !stillCasting(field)) {
                field.discard();
            }
            return;
        }

        // Ticks since release. For example, with lock 120 and life 400 the field ends at age 520,
        // after the end sound.
        int since = age - field.lockTick();
        if (since >= shape.life) {
            play(field, ModSounds.FLOWER_FIELD_END.get(), 1.4f, 1.0f);
            field.discard();
            return;
        }

        if (since == 0) {
            play(field, ModSounds.FLOWER_FIELD_BLOOM.get(), 2.4f, 1.0f);
        }

        // Once, when the field has reached its full radius.
        if (since == shape.expand) {
            play(field, ModSounds.FLOWER_FIELD_PULSE.get(), 2.0f, 1.0f);
        }

        FlowerFieldShape.Tuning tuning = field.getTuning();
        // The interval is floored at 2, because a pulse of 0 would make the modulo below divide by
        // zero.
        int pulse = Math.max(2, tuning.pulse());
        // With the default pulse of 10, this fires at since 0, 10, 20 and so on.
        if (since % pulse == 0) {
            pulse(field, shape, tuning, since);
        }
    }

    private static boolean stillCasting(FlowerFieldEntity field) {
        LivingEntity caster = field.getCaster();
        if (caster == null || !caster.isAlive()) {
            return false;
        }
        MagicData magic = field.casterMagic();
        // This exact spell must be the one being cast, so switching to another spell also ends the
        // field.
        return magic != null && magic.isCasting()
                && "hyper_n_hieis_shenanigans:field_of_flowers".equals(magic.getCastingSpellId());
    }

    private static void pulse(FlowerFieldEntity field, FlowerFieldShape shape, FlowerFieldShape.Tuning tuning, int since) {
        ServerLevel level = (ServerLevel) field.level();
        // The radius reached by now. Pulses do nothing until the bloom spans at least one block.
        float reach = shape.bloom(field.tickCount, field.lockTick());
        float fade = shape.alive(since);
        if (reach < 1f || fade <= 0f) {
            return;
        }

        // A square box, reach wide and height above and below. The filter trims it to a circle in
        // X and Z: with reach 5, a target 4 blocks off on both axes is dropped, since 16 + 16 = 32
        // > 25.
        AABB box = new AABB(
                field.getX() - reach, field.getY() - tuning.height(), field.getZ() - reach,
                field.getX() + reach, field.getY() + tuning.height(), field.getZ() + reach
        );
        double reachSquared = (double) reach * reach;
        List<LivingEntity> inside = level.getEntitiesOfClass(LivingEntity.class, box,
                entity -> entity.isAlive()
                        && !entity.isSpectator()
                        && square(entity.getX() - field.getX()) + square(entity.getZ() - field.getZ()) <= reachSquared);

        LivingEntity caster = field.getCaster();
        // Same floor of 2 as in tick, used here for the effect duration and the tending cadence.
        int pulse = Math.max(2, tuning.pulse());
        // Effects outlast one pulse a little, so they stay on between pulses.
        int duration = pulse + 6;

        // Tend on the pulse interval closest to healEvery.
        int div = Math.max(1, Math.round((float) tuning.healEvery() / pulse));
        // Example: healEvery 25 with pulse 10 gives 2.5, which rounds to 3, so tending happens
        // every 30 ticks; the defaults of 40 and 10 tend on every fourth pulse.
        boolean tend = since % (pulse * div) == 0;
        int touched = 0;

        IntArrayList hope = new IntArrayList();
        IntArrayList root = new IntArrayList();
        for (LivingEntity entity : inside) {
            // Only allies and rooted enemies count toward maxTargets. Other entities are passed
            // over without using a slot, in the order the level returned them.
            if (touched >= tuning.maxTargets()) {
                break;
            }
            // Allies get hope on every pulse. Non-allies are rooted only when rooting is on and
            // they are enemies with max health below rootBossHealth, which is 150 by default.
            boolean ally = isAlly(caster, entity, tuning);
            if (ally) {
                touched++;
                hope.add(entity.getId());
                ModEffects.giveHope(entity, duration, tuning.manaRegen(), tuning.natureDamage(), tuning.level());
                if (tend) {
                    healOne(field, entity, tuning);
                }
            } else if (tuning.root() && entity instanceof Enemy && entity.getMaxHealth() < tuning.rootBossHealth()) {
                touched++;
                root.add(entity.getId());
                // Checked before the effect is given, so the root sound plays only when an enemy
                // is newly entangled, not on each refresh.
                boolean fresh = !ModEffects.hasEntangled(entity);
                ModEffects.giveEntangled(entity, duration);
                if (fresh) {
                    level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                            ModSounds.FLOWER_ROOT.get(), SoundSource.HOSTILE, 0.9f, 0.9f + entity.getRandom().nextFloat() * 0.2f);
                }
            }
        }

        // Synced so the client can show who this pulse reached.
        field.setAffected(hope.toIntArray(), root.toIntArray());

        // The release tick's pulse stays quiet here, since tick plays the bloom sound at since 0.
        if (tend && since > 0) {
            play(field, ModSounds.FLOWER_FIELD_PULSE.get(), 0.7f, 1.1f);
        }
    }

    private static void healOne(FlowerFieldEntity field, LivingEntity entity, FlowerFieldShape.Tuning tuning) {
        // Full-health targets and a non-positive heal amount use nothing from the cap.
        if (entity.getHealth() >= entity.getMaxHealth() || tuning.heal() <= 0f) {
            return;
        }
        UUID id = entity.getUUID();
        float done = field.healed().getOrDefault(id, 0f);
        // A non-positive cap means no cap at all.
        float room = tuning.healCap() <= 0f ? tuning.heal() : tuning.healCap() - done;
        // Example with heal 4 and cap 40: after 38 has been tended, room is 2, so only 2 is given;
        // at 40, this target gets nothing more from this field.
        float amount = Math.min(tuning.heal(), room);
        if (amount <= 0f) {
            return;
        }
        float before = entity.getHealth();
        // Only the health actually gained is recorded, so a target at 19 of 20 that is given 4
        // adds just 1 to its total.
        entity.heal(amount);
        // Counted against what actually arrived, not what was asked for.
        field.healed().merge(id, entity.getHealth() - before, Float::sum);
    }

    /**
     * Whether the field treats {@code entity} as an ally of {@code caster}. Without a caster only
     * players count; owned pets follow {@code healPets}, the caster follows {@code healCaster}.
     */
    private static boolean isAlly(LivingEntity caster, LivingEntity entity, FlowerFieldShape.Tuning tuning) {
        // Checked first, so healCaster alone decides for the caster, before the library's check.
        if (entity == caster) {
            return tuning.healCaster();
        }
        if (caster == null) {
            // Without a resolved caster, players are the only allies.
            return entity instanceof Player;
        }
        if (!Utils.shouldHealEntity(caster, entity)) {
            return false;
        }
        // Owned pets are decided by healPets alone; a pet with no owner falls through to the
        // general rule.
        if (entity instanceof OwnableEntity pet && pet.getOwnerUUID() != null) {
            return tuning.healPets();
        }
        // Others count when neutral healing is on, or when they are players or allied to the caster.
        return tuning.healNeutral() || entity instanceof Player || entity.isAlliedTo(caster);
    }

    private static void play(FlowerFieldEntity field, SoundEvent sound, float volume, float pitch) {
        // A null player makes the sound audible to every nearby player.
        field.level().playSound(null, field.getX(), field.getY(), field.getZ(),
                sound, SoundSource.PLAYERS, volume, pitch);
    }

    private static double square(double v) {
        return v * v;
    }
}
