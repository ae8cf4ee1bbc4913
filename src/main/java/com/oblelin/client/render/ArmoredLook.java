/*
 * Decides on the client how the Armored Titan is drawn and posed. Its inputs are the titan's
 * phase, move, harden times and packed plate stages, plus two static maps of break and regrow
 * times keyed by entity id. noteChange must be called when a zone's stage changes, or no fall or
 * regrow animation ever starts; keepOnly and clearForNewSession prune those maps. drawsCubes
 * answers per bone and pass, posePlates poses a plates bone, and the share methods give overlay
 * opacity. ArmoredPlatesLayer uses the shares and anyInStage to pick which passes to draw. Times
 * add partial ticks so motion interpolates between game ticks.
 */
package com.oblelin.client.render;

import com.oblelin.ObleLinCommon;
import com.oblelin.entity.ArmoredTitanEntity;
import com.oblelin.titan.ArmoredMove;
import com.oblelin.titan.ArmoredPlates;
import com.oblelin.titan.TitanPhase;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Client-side decisions about how the Armored Titan is drawn: which bones each render pass
 * shows, how fallen plates move and regrow, and how the crystal overlays fade.
 *
 * <p>Plate stages per zone: 0 intact, 1 cracked, 2 shattered, 3 broken.
 */
public final class ArmoredLook {

    /** The render passes the titan is drawn in. */
    public enum Pass { MAIN, CRACKED, SHATTERED, BARE, CRYSTAL, REGROWING }

    /** Overlay textures for the cracked, shattered, bare and crystal passes. */
    public static final ResourceLocation CRACKED_TEXTURE   = ObleLinCommon.id("textures/entity/armored_titan_cracked.png");
    public static final ResourceLocation SHATTERED_TEXTURE = ObleLinCommon.id("textures/entity/armored_titan_shattered.png");
    public static final ResourceLocation BARE_TEXTURE      = ObleLinCommon.id("textures/entity/armored_titan_bare.png");
    public static final ResourceLocation CRYSTAL_TEXTURE   = ObleLinCommon.id("textures/entity/armored_titan_crystal.png");

    /** The harden crystal fades in over the HARDEN move and fades out after the harden ends. */
    private static final float HARDEN_FADE_IN_TICKS  = ArmoredMove.HARDEN.length;
    private static final float HARDEN_FADE_OUT_TICKS = 10f;
    /**
     * Length of the crystal fade at the end of forming; see crystalShare.
     */
    private static final float SETTING_TICKS  = 18f;
    /** How long a broken plate takes to fall, and a regrown one to settle. */
    private static final float FALLING_TICKS  = 18f;
    /**
     * The regrow crystal starts fading at 45% of these 24 ticks, that is after 10.8 ticks.
     */
    private static final float REGROWING_TICKS = 24f;

    /** Motion of a falling plate. */
    private static final float FALL_SWING_OUT   = 7f;    // outward, away from the body's centre
    private static final float FALL_FORWARD     = 5f;    // forward
    private static final float FALL_TURN_RADIANS = 0.7f; // total turn
    /**
     * With 0.65 a plate keeps full size until tick 11.7 of its 18-tick fall, then shrinks to zero
     * by the end.
     */
    private static final float CRUMBLE_FROM     = 0.65f; // share of the fall after which it shrinks away
    /** A regrowing plate starts slightly larger and shrinks to its normal size. */
    private static final float REGROW_START_SIZE  = 1.07f;
    /** Share of the regrowth after which its crystal starts to fade. */
    private static final float REGROW_SETS_FROM   = 0.45f;

    /** Game time at which each zone of each titan (by entity id) last broke or regrew; 0 if never. */
    private static final Map<Integer, long[]> BROKE_AT =new HashMap<>();
    /**
     * Each array is indexed by Zone ordinal and created on the first recorded change for that
     * titan. The maps are static, so they are shared by all titans and outlive any single one
     * until pruned.
     */
    private static final Map<Integer, long[]> REGREW_AT =new HashMap<>();

    private ArmoredLook() {}

    /** Records when a zone broke or regrew, to time the fall and regrow animations. */
    public static void noteChange(int titanId, ArmoredPlates.Zone zone, int after, long now) {
        int zones = ArmoredPlates.Zone.values().length;
        // Only moves into stage 3 (broken) or back to 0 (intact) are recorded; stages 1 and 2
        // leave both maps alone. A new record overwrites the old one, so a zone that breaks again
        // restarts its fall from the latest time.
        if (after == ArmoredPlates.BROKEN) BROKE_AT.computeIfAbsent(titanId,key->new long[zones])[zone.ordinal()] = now;
        else if (after == ArmoredPlates.WHOLE) REGREW_AT.computeIfAbsent(titanId,key->new long[zones])[zone.ordinal()] = now;
    }

    /** Drops the records of titans that are no longer present. */
    public static void keepOnly(Collection<Integer> titanIds) {
        // retainAll on a key set removes entries from the map itself, so titans missing from
        // titanIds lose both records.
        BROKE_AT.keySet().retainAll(titanIds);
        REGREW_AT.keySet().retainAll(titanIds);
    }

    /** Progress (0..1) of a zone's fall, or {@code -1} if it isn't falling. */
    private static float fallProgress(ArmoredTitanEntity titan, ArmoredPlates.Zone zone, float partial) {
        return progress(BROKE_AT, titan, zone, partial, FALLING_TICKS);
    }

    /** Progress (0..1) of a zone's regrowth, or {@code -1} if it isn't regrowing. */
    private static float regrowProgress(ArmoredTitanEntity titan, ArmoredPlates.Zone zone, float partial) {
        return progress(REGREW_AT, titan, zone, partial, REGROWING_TICKS);
    }

    /** Progress (0..1) since the recorded change, or {@code -1} if none is recorded or it has finished. */
    private static float progress(Map<Integer, long[]> changes, ArmoredTitanEntity titan, ArmoredPlates.Zone zone,
                                  float partial, float lengthTicks) {
        long[] changedAt = changes.get(titan.getId());
        // A missing array or a zero entry means no change was ever recorded for this zone.
        if (changedAt == null || changedAt[zone.ordinal()] == 0L) return -1f;

        // For a break at time 1000 seen at time 1009 with partial 0.5, this is 9.5 ticks. Over the
        // 18-tick fall that gives about 0.528.
        float sinceChange = (titan.level().getGameTime() - changedAt[zone.ordinal()]) + partial;
        // A record ahead of the current time and a finished animation both return -1, so callers
        // treat either as not animating.
        if (sinceChange < 0 || sinceChange >= lengthTicks) return -1f;
        return sinceChange / lengthTicks;
    }

    /** The plate zone a bone belongs to: head, jaw and neck count as the head, others by their plates bone. */
    public static ArmoredPlates.Zone zoneOf(String bone) {
        // drawsCubes treats a null zone as a bone outside every plate zone.
        return (bone.equals("head") || bone.equals("jaw") || bone.equals("neck"))
                ? ArmoredPlates.Zone.HEAD : ArmoredPlates.Zone.byPlatesBone(bone);
    }

    /** How strongly the crystal overlay shows: fading out while forming, and during a harden. */
    public static float crystalShare(ArmoredTitanEntity titan, float partial) {
        // Ticks since the current phase began, including the fraction of the current tick.
        float age = (titan.level().getGameTime() - titan.phaseAt()) + partial;

        if (titan.phase() == TitanPhase.FORMING) {
            // The forming crystal stays full until age 103, then fades linearly over SETTING_TICKS
            // and reaches 0 at 121. For example, age 112 gives 1 - 9/18 = 0.5.
            float settingStarts = 103f;
            return 1f - Mth.clamp((age - settingStarts) / SETTING_TICKS, 0f, 1f);
        }

        // A hardenAt of 0 or less means no harden is recorded, so the titan shows no crystal.
        if (titan.phase() == TitanPhase.ALIVE && titan.hardenAt() > 0) {
            double now = titan.level().getGameTime() + (double) partial;
            float fadeIn = Mth.clamp((float) (now - titan.hardenAt()) / HARDEN_FADE_IN_TICKS, 0f, 1f);
            float fadeOut = 1f - Mth.clamp((float) (now - titan.hardenUntil()) / HARDEN_FADE_OUT_TICKS, 0f, 1f);
            // Ramps up from hardenAt over the HARDEN move's length and down over 10 ticks after
            // hardenUntil. Five ticks after hardenUntil, with the fade-in complete, it gives 1 ×
            // 0.5 = 0.5.
            return fadeIn * fadeOut;
        }
        return 0f;
    }

    /** Crystal share of a regrowing zone: full at first, fading out over the end of the regrowth. */
    private static float regrowCrystalShare(ArmoredTitanEntity titan, ArmoredPlates.Zone zone, float partial) {
        float progress = regrowProgress(titan, zone, partial);
        if (progress < 0f) return 0f;
        // Stays at 1 until 45% of the regrowth, then falls linearly to 0 at its end. Progress
        // 0.725 gives 1 - 0.275/0.55 = 0.5.
        return 1f - Mth.clamp((progress - REGROW_SETS_FROM) / (1f - REGROW_SETS_FROM), 0f, 1f);
    }

    /** The highest regrowing crystal share over all zones. */
    public static float regrowingShare(ArmoredTitanEntity titan, float partial) {
        // Starts at 0, so a titan with no regrowing zone returns 0 and ArmoredPlatesLayer skips
        // the regrowing pass.
        float most = 0f;
        for (ArmoredPlates.Zone zone : ArmoredPlates.Zone.values()) {
            most = Math.max(most, regrowCrystalShare(titan, zone, partial));
        }
        return most;
    }

    /** Whether the {@code bone} draws its cubes in the given pass. */
    public static boolean drawsCubes(ArmoredTitanEntity titan, String bone, Pass pass, float partial) {
        // Layer visibility is checked first, so a bone hidden by phase is hidden in every pass,
        // overlays included.
        if (!layerShown(titan, bone)) return false;
        // The fist crystal is drawn only in MAIN and never in any plate-zone overlay.
        if (bone.equals(FIST_CRYSTAL)) return pass == Pass.MAIN && fistCrystalShown(titan);

        ArmoredPlates.Zone zone = zoneOf(bone);
        if (zone == null) return pass == Pass.MAIN; // not part of any plate zone
        int stage = ArmoredPlates.stage(titan.plateStages(), zone);
        boolean broken = stage == ArmoredPlates.BROKEN;
        // A broken zone whose plate doesn't fall still draws in MAIN, with BARE on top. A broken
        // falling plate drops out of MAIN once its 18-tick fall ends. Crystal and regrowing
        // overlays skip broken zones.
        return switch (pass) {
            // A broken falling plate is still drawn while it falls.
            case MAIN -> !broken || !zone.falls || fallProgress(titan, zone, partial) >= 0f;
            case CRACKED -> stage == ArmoredPlates.CRACKED;
            case SHATTERED -> stage == ArmoredPlates.SHATTERED
                    // a falling plate keeps the shattered look while it falls
                    || (broken && zone.falls && fallProgress(titan, zone, partial) >= 0f);
            // Broken zones whose plates don't fall show the bare texture.
            case BARE ->
             broken&& !zone.falls;
            case CRYSTAL -> !broken && crystalShare(titan, partial) > 0.01f;
            case REGROWING -> !broken && regrowCrystalShare(titan, zone, partial) > 0.01f;
        };
    }

    /** Poses a plates bone: falling away when broken, settling in size when regrowing. */
    public static void posePlates(ArmoredTitanEntity titan, GeoBone bone, float partial) {
        // Only zones whose plates fall are posed here; other bones are left untouched.
        ArmoredPlates.Zone zone =ArmoredPlates.Zone.byPlatesBone(bone.getName());
        if (zone == null || !zone.falls) return;

        float fall = fallProgress(titan, zone, partial);
        float regrow = regrowProgress(titan, zone, partial);
        // Any plates bone not currently falling is reset to rest every frame, which also clears
        // the offsets left by a finished fall.
        if (fall < 0f || ArmoredPlates.stage(titan.plateStages(), zone) != ArmoredPlates.BROKEN) {
            bone.setPosX(0); bone.setPosY(0); bone.setPosZ(0);
            bone.setRotX(0); bone.setRotZ(0);
            // Regrowing plates shrink smoothly from the start size to normal.
            if (regrow >= 0f) {    
                // Smoothstep easing that starts and ends with zero slope. At progress 0.5 it gives
                // 0.5, so the size is 1.035, halfway from 1.07 to 1.
                float eased = regrow * regrow * (3f - 2f * regrow);
                setSize(bone, Mth.lerp(eased, REGROW_START_SIZE, 1f));
            } else setSize(bone, 1f);
            return;
        }
        

        // Drop towards the ground, swing outward and forward, and turn.
        float drop = bone.getPivotY() * fall * fall;
        // signum sends each plate outward on its own side; a plate whose pivot X is 0 neither
        // swings sideways nor rolls.
        float sideways = Math.signum(bone.getPivotX()) * FALL_SWING_OUT * fall;

        bone.setPosX(sideways);
        bone.setPosY(-drop);
        bone.setPosZ(-FALL_FORWARD * fall);

        float spin = FALL_TURN_RADIANS * fall;
        bone.setRotX(spin);
        // The roll around Z is 60% of the pitch and mirrors by side.
        bone.setRotZ(Math.signum(bone.getPivotX()) * spin * 0.6f);

        // Shrink away over the last part of the fall.
        float crumble = 1f - Mth.clamp((fall - CRUMBLE_FROM) / (1f - CRUMBLE_FROM), 0f, 1f);
        setSize(bone, crumble);
    }

    private static void setSize(GeoBone bone, float size) {
        bone.setScaleX(size); bone.setScaleY(size); bone.setScaleZ(size);
    }

    /** Whether a bone's layer (skeleton, muscle, head, plates) is shown in the current phase. */
    private static boolean layerShown(ArmoredTitanEntity titan, String bone) {
        // Bones are classed by name suffix or exact name. A name matching none is always shown.
        TitanPhase phase = titan.phase();
        boolean skeleton = bone.endsWith("_skeleton"), muscle = bone.endsWith("_muscle");
        boolean head = bone.equals("head") || bone.equals("jaw") || bone.equals("neck");
        boolean plates = bone.endsWith("_plates");

        // While forming, the layers appear one after another and the skeleton disappears.
        if (phase == TitanPhase.FORMING) {
            // Forming timeline in whole ticks since the phase began: muscle and head appear at 30,
            // plates at 80, and the skeleton is gone from 112. From 30 to 111 the skeleton and
            // muscle show together.
            long age = titan.level().getGameTime() - titan.phaseAt();
            if (skeleton) return age < ArmoredMove.PLATES_SET;
            if (muscle || head) return age >= ArmoredMove.MUSCLE_FROM;
            if (plates) return age >= ArmoredMove.PLATES_FROM;
            return true;    
        }

        /// Otherwise the skeleton is never shown.
        return !skeleton;
    }

    /** Bone of the crystal on the right fist. */
    private static final String FIST_CRYSTAL = "right_fist_crystal";

    /** The fist crystal shows only during a heavy fist move. */
    private static boolean fistCrystalShown(ArmoredTitanEntity titan) {
        // The crystal shows only while ALIVE with HEAVY_FIST as the current move, and only within
        // that move's length counted from moveAt.
        if (titan.phase() != TitanPhase.ALIVE || titan.move() != ArmoredMove.HEAVY_FIST) return false;
        long age = titan.level().getGameTime() - titan.moveAt();
        return age >= 0 && age < ArmoredMove.HEAVY_FIST.length;
    }

    /** Whether any zone is in the given plate stage. */
    public static boolean anyInStage(ArmoredTitanEntity titan, int stage) {
        // All stages arrive packed in one int, read once here and decoded per zone by
        // ArmoredPlates.stage.
        int stages = titan.plateStages();
        for (ArmoredPlates.Zone zone : ArmoredPlates.Zone.values()) {
            if (ArmoredPlates.stage(stages, zone) == stage) return true;
        }
        return false;
    }

    /** Forgets all recorded changes. */
    public static void clearForNewSession() {
        // The maps are static, so they outlive a world; this empties both.
        BROKE_AT.clear();
        REGREW_AT.clear();
    }

}
