/*
 * Poses extra armour bones from the wearer's humanoid model each frame. grabRelevantBones caches
 * bone handles whenever a newly baked model appears. applyBaseTransformations then reads the leg
 * and arm rotations, gets cape and tasset leans from settle and writes them to the bones. settle
 * keeps each wearer's leans in a static weak map, so they persist between frames and decay with
 * wall-clock time. Bones missing from the model stay null and are skipped, and
 * applyBoneVisibilityBySlot shows the hip piece only for the leggings slot.
 */
package com.oblelin.client.render;

import com.oblelin.item.KingOfHeroesItem;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.Util;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

/**
 * Renders the King of Heroes armour: places the hip piece, tips the tassets with the legs,
 * leans the pauldrons with the arms and lets the cape trail behind the wearer.
 */
public class KingOfHeroesRenderer extends GeoArmorRenderer<KingOfHeroesItem> {

    /** How strongly the front tasset follows a forward-swinging leg. */
    private static final float PLATE_LIFT = 0.85F;

    /** How strongly the pauldrons follow the arms. */
    private static final float PAULDRON_FOLLOWS = 0.4F;

    /** How strongly the cape follows a backward-swinging leg. */
    private static final float LEG_PUSHES = 1.1F;

    /** Extra cape lift that fades in over the first 0.1 rad of leg swing. */
    private static final float LEG_STANDS_OUT = 0.05F;

    /** Cape lean per unit of walk speed. */
    private static final float CAPE_STREAMS = 0.3F;

    /** Side cape plates lean this fraction of the back plate. */
    private static final float SIDES_FOLLOW = 0.75F;

    /** Lower cape plates bend this fraction of their upper plate's lean. */
    private static final float HEM_BENDS = 0.12F;

    /** Extra lower-plate bend per unit of walk speed. */
    private static final float HEM_STREAMS = 0.1F;

    /** Cape lean while riding. */
    private static final float CAPE_SEATED = 1.1F;

    /** Largest cape lean when not riding. */
    private static final float CAPE_MOST = 1.38F;

    /** Time constant (ms) with which a cape lean eases back down. */
    private static final float CAPE_SETTLES_MILLIS = 650.0F;

    /** Cape plate names; must match the bones in the .geo.json. */
    private static final String[] CAPE = {
            "Back", "SideRight0", "SideRight1", "SideRight2", "SideLeft0", "SideLeft1", "SideLeft2"};

    /**
     * Cape state per wearer: the settled lean of each cape plate plus the back tasset, and the
     * time it was last updated. Kept in a WeakHashMap so entries go away with their entity.
     */
    private static final class Sway {
        /**
         * The slots follow CAPE's order, and the extra last slot holds the back tasset.
         */
        final float[] lean = new float[CAPE.length + 1];
        /**
         * Milliseconds from Util.getMillis. A value of 0 means the wearer has never been updated,
         * so the first update takes the wanted lean with no easing.
         */
        long at;
    }

    /**
     * The map is static, so every renderer instance shares the same per-entity state.
     */
    private static final Map<Entity, Sway> SWAYS = new WeakHashMap<>();

    /** Bone caches, re-fetched only when geckolib hands over a newly baked model. */
    private BakedGeoModel known;
    private GeoBone hips;
    private GeoBone frontPlate;
    private GeoBone backPlate;
    private GeoBone rightPauldron;
    private GeoBone leftPauldron;
    private final GeoBone[] capeUpper = new GeoBone[CAPE.length];
    private final GeoBone[] capeLower = new GeoBone[CAPE.length];

    /**
     * The lean each cape plate and the back tasset asks for this frame, before settling.
     */
    private final float[] wanted = new float[CAPE.length + 1];

    public KingOfHeroesRenderer() {
        super(new KingOfHeroesModel());
    }

    @Override
    protected void grabRelevantBones(BakedGeoModel baked) {
        // The comparison is by reference, so bones are looked up again only when a different baked
        // model arrives.
        if (known != baked) {
            known = baked;
            hips = bone("armorHips");
            frontPlate = bone("tassetFront");
            backPlate = bone("tassetBack");
            rightPauldron = bone("pauldronRight");
            leftPauldron = bone("pauldronLeft");

            for (int i = 0; i < CAPE.length; i++) {
                // Bone names add the capeU or capeL prefix to the plate name, for example
                // capeUBack or capeLSideLeft2.
                capeUpper[i] = bone("capeU" + CAPE[i]);
                capeLower[i] = bone("capeL" + CAPE[i]);
            }
        }
        // The superclass still grabs its own armour bones every call, whether or not the cache was
        // refreshed.
        super.grabRelevantBones(baked);
    }

    private GeoBone bone(String name) {
        // A missing bone is null, and its movement is simply skipped.
        return getGeoModel().getBone(name).orElse(null);
    }

    @Override
    protected void applyBaseTransformations(HumanoidModel<?> wearer) {
        super.applyBaseTransformations(wearer);

        ModelPart rightLeg = wearer.rightLeg;
        ModelPart leftLeg = wearer.leftLeg;

        // Place the hip piece between the legs.
        if (hips != null) {
            // The hip piece goes to the average of the leg positions, with y measured as 12 minus
            // the legs' average y; legs at y 12 put it at 0.
            hips.updatePosition(
                    (rightLeg.x + leftLeg.x) / 2.0F,
                    12.0F - (rightLeg.y + leftLeg.y) / 2.0F,
                    (rightLeg.z + leftLeg.z) / 2.0F);
        }

        // The front tasset tips with the leg that swings forward.
        if (frontPlate != null) {
            // A negative leg xRot is a forward swing, and the larger forward swing of the two legs
            // is used. A right leg at -0.5 tips the plate 0.425; backward swings give 0.
            frontPlate.updateRotation(PLATE_LIFT * Math.max(0.0F, Math.max(-rightLeg.xRot, -leftLeg.xRot)), 0.0F, 0.0F);
        }

        // The back tasset and cape lean with the backward leg swing and walk speed.
        float speed = currentEntity instanceof LivingEntity living ? Math.min(1.0F, living.walkAnimation.speed()) : 0.0F;
        // Only backward swings, as positive xRot, reach settle; forward swings become 0.
        float[] lean = settle(wearer.riding,
                Math.max(0.0F, rightLeg.xRot), Math.max(0.0F, leftLeg.xRot), speed);

        if (backPlate != null) {
            // Leans are applied as negative x rotations.
            backPlate.updateRotation(-lean[CAPE.length], 0.0F, 0.0F);
        }
        for (int i = 0; i < CAPE.length; i++) {
            if (capeUpper[i] != null) {
                capeUpper[i].updateRotation(-lean[i], 0.0F, 0.0F);
            }
            if (capeLower[i] != null) {
                // A lower plate bends 12% of its upper plate's lean plus 0.1 per unit of speed.
                // Lean 1.0 at speed 0.5 gives a rotation of -0.17.
                capeLower[i].updateRotation(-(HEM_BENDS * lean[i] + HEM_STREAMS * speed), 0.0F, 0.0F);
            }
        }

        lean(rightPauldron, wearer.rightArm, wearer.body);
        lean(leftPauldron, wearer.leftArm, wearer.body);
    }

    /** Cape lean asked for by a leg swing. */
    private static float push(float leg) {
        // The extra term ramps linearly up to the first 0.1 of swing and then stays at 0.05. A
        // swing of 0.05 gives 0.055 + 0.025 = 0.08.
        return LEG_PUSHES * leg + LEG_STANDS_OUT * Math.min(1.0F, leg / 0.1F);
    }

    /**
     * Works out the lean each cape plate and the back tasset asks for, then eases the
     * wearer's stored leans toward it: a higher lean is taken at once, a lower one decays
     * over time.
     *
     * @param seated
     *         Whether the wearer is riding
     * @param rightLegDelta
     *         Right leg backward swing
     * @param leftLegDelta
     *         Left leg backward swing
     * @param speed
     *         Walk speed, already clamped to [0,1]
     * @return The settled leans: cape plates first, back tasset last
     */
    private float[] settle(boolean seated, float rightLegDelta, float leftLegDelta, float speed) {
        // A riding wearer always asks for 1.1. Otherwise the larger of the speed lean and the leg
        // push is taken, capped at 1.38; full speed with still legs gives 0.3.
        float back = seated ? CAPE_SEATED : Math.min(CAPE_MOST, Math.max(CAPE_STREAMS * speed, push(Math.max(rightLegDelta, leftLegDelta))));
        wanted[0] = back;
        // Index 0 is the back plate at full lean, and every side plate gets 0.75 of it.
        for (int i = 1; i < CAPE.length; i++) {
            wanted[i] = SIDES_FOLLOW * back;
        }
        wanted[CAPE.length] = back;

        // With no current entity, the unsettled scratch array is returned. Both returned arrays
        // are overwritten by the next call.
        if (currentEntity == null) {
            return wanted;
        }

        Sway sway = SWAYS.computeIfAbsent(currentEntity, wearer -> new Sway());
        long now = Util.getMillis();
        // Keep is the fraction of the old excess that survives the elapsed time. After 650 ms it
        // is about 0.37, so a stored 1.0 falling toward 0.3 eases to about 0.56.
        float keep = sway.at == 0L ? 0.0F : (float) Math.exp(-(now - sway.at) / CAPE_SETTLES_MILLIS);

        for (int i = 0; i < wanted.length; i++) {
            // A rise is taken immediately; a drop eases back down.
            sway.lean[i] = Math.max(wanted[i], wanted[i] + (sway.lean[i] - wanted[i]) * keep);
        }
        sway.at = now;
        return sway.lean;
    }

    /** Leans one pauldron with its arm's swing relative to the body, and with the arm's roll. */
    private static void lean(GeoBone pauldron, ModelPart arm, ModelPart body) {
        if (pauldron != null) {
            // Pitch follows 0.4 of the arm's swing relative to the body, and roll follows 0.4 of
            // the arm's roll. An arm at xRot 0.5 against an upright body gives -0.2.
            pauldron.updateRotation(-PAULDRON_FOLLOWS * (arm.xRot - body.xRot), 0.0F, PAULDRON_FOLLOWS * arm.zRot);
        }
    }

    @Override
    protected void applyBoneVisibilityBySlot(EquipmentSlot currentSlot) {
        super.applyBoneVisibilityBySlot(currentSlot);

        // The hip piece shows only with the leggings.
        setBoneVisible(hips, currentSlot == EquipmentSlot.LEGS);
    }
}
