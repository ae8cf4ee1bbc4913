/*
 * Registers the mod's spells in Iron's Spellbooks' spell registry under the
 * hyper_n_hieis_shenanigans namespace. Each entry pairs a name with a constructor supplier; the
 * supplier runs when the registry fires, and the returned holder resolves to that instance
 * afterwards. Nothing here takes effect until SPELLS is attached to the mod event bus. Titan
 * skills get one spell each, built in a loop and reachable only through the registry.
 */
package com.oblelin.registry;

import com.oblelin.spells.BadTimeSpell;
import com.oblelin.spells.BlackAstaReleaseSpell;
import com.oblelin.spells.BlackAstaSpell;
import com.oblelin.spells.BlackDividerSpell;
import com.oblelin.spells.BlackMeteoriteSpell;
import com.oblelin.spells.BlackSlashSpell;
import com.oblelin.spells.BullThrustSpell;
import com.oblelin.spells.CrescentShiftSpell;
import com.oblelin.spells.CrimsonRequiemSpell;
import com.oblelin.spells.CruelSunSpell;
import com.oblelin.spells.DisintegrationSpell;
import com.oblelin.spells.FlowerFieldSpell;
import com.oblelin.spells.GasterBlasterSpell;
import com.oblelin.spells.GeppoSpell;
import com.oblelin.spells.HellFlareSpell;
import com.oblelin.spells.HollowMaskSpell;
import com.oblelin.spells.HollowPurpleSpell;
import com.oblelin.spells.InfinitySpell;
import com.oblelin.spells.KamehamehaSpell;
import com.oblelin.spells.RasenganSpell;
import com.oblelin.spells.SilverEyesSpell;
import com.oblelin.spells.TitanSkillSpell;
import com.oblelin.spells.TitanTransformationSpell;
import com.oblelin.spells.WorldCuttingSlashSpell;
import com.oblelin.titan.TitanSkill;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class AnimeSpells {

    // Deferred Register for our "spells"
    public static final DeferredRegister<AbstractSpell> SPELLS =
            DeferredRegister.create(SpellRegistry.SPELL_REGISTRY_KEY, "hyper_n_hieis_shenanigans");

    /**
     * The registry id becomes hyper_n_hieis_shenanigans:disintegration. Holders keep the broad
     * AbstractSpell type, so callers needing the concrete class must cast, and a holder can only
     * be resolved after registration has run.
     */
    public static final DeferredHolder<AbstractSpell, AbstractSpell> DISINTEGRATION = SPELLS.register(
            "disintegration",
            DisintegrationSpell::new
        );

    public static final DeferredHolder<AbstractSpell, AbstractSpell> HELL_FLARE = SPELLS.register(
            "hell_flare", 
            HellFlareSpell::new
        );
    
    public static final DeferredHolder<AbstractSpell, AbstractSpell> HOLLOW_PURPLE = SPELLS.register(
            "hollow_purple", 
            HollowPurpleSpell::new
        );

    /**
     * The id field_of_flowers differs from the class name, so lookups and data files must use the
     * id.
     */
    public static final DeferredHolder<AbstractSpell, AbstractSpell> FIELD_OF_FLOWERS = SPELLS.register(
            "field_of_flowers", 
            FlowerFieldSpell::new
        );

    public static final DeferredHolder<AbstractSpell, AbstractSpell> KAMEHAMEHA = SPELLS.register(
            "kamehameha", 
            KamehamehaSpell::new
        );

    public static final DeferredHolder<AbstractSpell, AbstractSpell> GASTER_BLASTER = SPELLS.register(
            "gaster_blaster", 
            GasterBlasterSpell::new
        );

    public static final DeferredHolder<AbstractSpell, AbstractSpell> BAD_TIME = SPELLS.register(
            "bad_time", 
            BadTimeSpell::new
        );

    public static final DeferredHolder<AbstractSpell, AbstractSpell> CRUEL_SUN = SPELLS.register(
            "cruel_sun", 
            CruelSunSpell::new
        );

    public static final DeferredHolder<AbstractSpell, AbstractSpell> INFINITY = SPELLS.register(
            "infinity", 
            InfinitySpell::new
        );

    public static final DeferredHolder<AbstractSpell, AbstractSpell> HOLLOW_MASK = SPELLS.register(
            "hollow_mask",
            HollowMaskSpell::new
        );

    public static final DeferredHolder<AbstractSpell, AbstractSpell> GEPPO = SPELLS.register(
            "geppo",
            GeppoSpell::new
        );

    public static final DeferredHolder<AbstractSpell, AbstractSpell> RASENGAN = SPELLS.register(
            "rasengan",
            RasenganSpell::new
        );

    public static final DeferredHolder<AbstractSpell, AbstractSpell> WORLD_CUTTING_SLASH = SPELLS.register(
            "world_cutting_slash",
            WorldCuttingSlashSpell::new
        );

    public static final DeferredHolder<AbstractSpell, AbstractSpell> TITAN_TRANSFORMATION = SPELLS.register(
            "titan_transformation",
            TitanTransformationSpell::new
        );

    static {
        // One spell per titan skill.
        for (TitanSkill skill : TitanSkill.values()) {
            // Each lambda captures its own loop value, so every supplier builds the spell for the
            // skill it was queued with. These entries fall between titan_transformation and
            // black_asta, and no holder is kept, so they can only be found by skill.spellName().
            SPELLS.register(skill.spellName(), () -> new TitanSkillSpell(skill));
        }
    }

    /**
     * Declared after the static block, so black_asta and every entry below it are queued after all
     * the titan skill spells.
     */
    public static final DeferredHolder<AbstractSpell, AbstractSpell> BLACK_ASTA = SPELLS.register(
            "black_asta",
            BlackAstaSpell::new
        );

    public static final DeferredHolder<AbstractSpell, AbstractSpell> BLACK_DIVIDER = SPELLS.register(
            "black_divider",
            BlackDividerSpell::new
        );

    public static final DeferredHolder<AbstractSpell, AbstractSpell> BLACK_METEORITE = SPELLS.register(
            "black_meteorite",
            BlackMeteoriteSpell::new
        );

    public static final DeferredHolder<AbstractSpell, AbstractSpell> BULL_THRUST = SPELLS.register(
            "bull_thrust",
            BullThrustSpell::new
        );

    public static final DeferredHolder<AbstractSpell, AbstractSpell> BLACK_SLASH = SPELLS.register(
            "black_slash",
            BlackSlashSpell::new
        );

    public static final DeferredHolder<AbstractSpell, AbstractSpell> BLACK_ASTA_RELEASE = SPELLS.register(
            "black_asta_release",
            BlackAstaReleaseSpell::new
        );

    public static final DeferredHolder<AbstractSpell, AbstractSpell> CRESCENT_SHIFT = SPELLS.register(
            "crescent_shift",
            CrescentShiftSpell::new
        );

    public static final DeferredHolder<AbstractSpell, AbstractSpell> CRIMSON_REQUIEM = SPELLS.register(
            "crimson_requiem",
            CrimsonRequiemSpell::new
        );

    public static final DeferredHolder<AbstractSpell, AbstractSpell> SILVER_EYES = SPELLS.register(
            "silver_eyes",
            SilverEyesSpell::new
        );

}
