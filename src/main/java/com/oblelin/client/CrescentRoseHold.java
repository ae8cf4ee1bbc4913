/*
 * Positions the weapon model on a PoseStack for each item display context. A transform value from
 * 0 to 1 blends both the model's size and its anchor between the rifle and scythe forms. Third
 * person hands are passed to CrescentRosePose. Frame, ground, head and first person contexts go
 * through centred, each with its own lerped size. time supplies a game-time clock for animation.
 */
package com.oblelin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;

/**
 * Places the model for each display context, blending between the rifle
 * and the scythe form.
 */
public final class CrescentRoseHold {

    /** Where each form's anchor sits inside the item model. */
    private static final float[] RIFLE_MID = {0.463f, 0.5625f};
    /**
     * Both anchors are lerped by the same transform, so at 0.5 the anchor is (0.5685, 0.24575).
     */
    private static final float[] SCYTHE_MID = {0.674f, -0.071f};

    /** Model size in an item frame. */
    private static final float FRAME_RIFLE = 1.15f;
    private static final float FRAME_SCYTHE = 0.60f;

    /** Model size on the head and in first person. */
    private static final float SMALL_RIFLE = 0.60f;
    private static final float SMALL_SCYTHE = 0.30f;

    /** Model size on the ground. */
    private static final float GROUND_RIFLE = 0.80f;
    private static final float GROUND_SCYTHE = 0.85f;

    private CrescentRoseHold() {}

    /** The animation clock: the level's game time, or zero without a level. */
    public static long time() {
        Minecraft mc = Minecraft.getInstance();
        // Returns zero while no level is loaded, so the clock never reads a null level.
        return mc.level == null ? 0L : mc.level.getGameTime();
    }

    /** Seat the weapon for a display context; {@code transform} runs from 0 (rifle) to 1 (scythe). */
    public static void apply(PoseStack pose, ItemDisplayContext ctx, float transform) {
        // Contexts not listed here, such as GUI, fall to default and leave the pose unchanged.
        switch (ctx) {
            // Third person hands are posed by CrescentRosePose.
            case THIRD_PERSON_RIGHT_HAND -> CrescentRosePose.inHand(pose, false, transform);
            case THIRD_PERSON_LEFT_HAND -> CrescentRosePose.inHand(pose, true, transform);
            /*
             * The other contexts stand the model by its centre: centre into the
             * block, scale about it, then slide the blended anchor to the centre.
             */
            case FIXED -> centred(pose, transform, Mth.lerp(transform, FRAME_RIFLE, FRAME_SCYTHE));
            case GROUND -> centred(pose, transform, Mth.lerp(transform, GROUND_RIFLE, GROUND_SCYTHE));
            case HEAD, FIRST_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND ->
                    centred(pose, transform, Mth.lerp(transform, SMALL_RIFLE, SMALL_SCYTHE));
            default -> {}
        }
    }

    /**
     * The pose stack applies the last translate to vertices first, so a vertex v lands at 0.5 +
     * size * (v - anchor - (0.5, 0.51, 0.5)); reordering these calls moves the model.
     */
    private static void centred(PoseStack pose, float transform, float size) {
        pose.translate(0.5f, 0.5f, 0.5f);
        pose.scale(size, size, size);
        pose.translate(
                -Mth.lerp(transform, RIFLE_MID[0], SCYTHE_MID[0]),
                -Mth.lerp(transform, RIFLE_MID[1], SCYTHE_MID[1]),
                0.0f);
        pose.translate(-0.5f, -0.51f, -0.5f);
    }
}
