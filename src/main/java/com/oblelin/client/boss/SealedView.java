/*
 * SealedView keeps a display-only Mahoraga entity and draws it into a page area through the game's
 * entity renderer, while recording the page transform so model markers can be mapped back onto the
 * page. The entity is created lazily once a level exists; until then every method does nothing,
 * and playing() reports SEALED. tick() advances the display age, play() switches the shown move,
 * render() draws the model and captures the transform, and point() relies on a render() having
 * happened first.
 */
package com.oblelin.client.boss;

import com.oblelin.boss.MahoragaMove;
import com.oblelin.entity.MahoragaEntity;
import com.oblelin.registry.ModEntities;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.EntityType;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws a display-only Mahoraga model on the page and maps its markers back to page
 * coordinates.
 */
public final class SealedView {
    private MahoragaEntity model;
    private final Matrix4f toScreen = new Matrix4f();
    /**
     * Inverse of the page pose at the last render(), used by point() to carry marker positions
     * back into page coordinates.
     */
    private final Matrix4f fromScreen = new Matrix4f();
    /**
     * Reused result of point(), so each call overwrites the vector returned by the one before.
     */
    private final Vector3f point = new Vector3f();
    private boolean drawn;

    private MahoragaEntity model() {
        final Minecraft minecraft = Minecraft.getInstance();
        // No entity is built before a level exists, because the constructor is given
        // minecraft.level.
        if (model == null && minecraft.level != null) {
            model = new MahoragaEntity((EntityType) ModEntities.MAHORAGA.get(), minecraft.level);
            model.view.display = true;
            // The body, yaw and previous-yaw values are all set to 180, so interpolation between
            // ticks cannot turn the figure.
            model.yBodyRotO = model.yBodyRot = 180;
            model.setYRot(180);
            model.yRotO = 180;
        }
        return model;
    }

    public void tick() {
        if (model != null) model.view.displayAge++;
    }

    public void play(MahoragaMove move) {
        final MahoragaEntity entity = model();
        // Asking for the move already showing does nothing, so the display counter only advances
        // on a real change.
        if (entity == null || entity.view.displayMove == move) return;
        entity.view.displayMove = move;
        entity.view.displayAt += 1;
    }

    public MahoragaMove playing() {
        return model == null ? MahoragaMove.SEALED : model.view.displayMove;
    }

    public void render(GuiGraphics g, float left, float top, float figureSize, float partial) {
        final MahoragaEntity entity = model();
        if (entity == null) return;

        final PoseStack pose = g.pose();
        // The pose is captured before this method's own translate and scale, so point() maps back
        // to page space and not into the model's space.
        toScreen.set(pose.last().pose());
        toScreen.invert(fromScreen);

        // Flush what the page has batched so far, so the model is drawn over it.
        g.flush();
        pose.pushPose();
        // Z 200 lifts the figure in front of the page; the negative z scale flips depth and the
        // 180-degree turn about Z turns the model upright in the GUI's downward y.
        pose.translate(left, top, 200);
        pose.last().pose().scale(figureSize, figureSize, -figureSize);
        pose.mulPose(Axis.ZP.rotationDegrees(180));

        Lighting.setupForEntityInInventory();
        final EntityRenderDispatcher dispatcher =
                Minecraft.getInstance().getEntityRenderDispatcher();
        dispatcher.setRenderShadow(false);
        RenderSystem.runAsFancy(() -> dispatcher.render(entity, 0, 0, 0,
                0, partial, pose, g.bufferSource(), 0xF000F0));
        // Flushing before the shadow and lighting are restored makes the batched model draw with
        // the settings used for it.
        g.flush();
        dispatcher.setRenderShadow(true);
        pose.popPose();
        Lighting.setupFor3DItems();
        drawn = true;
    }

    /**
     * Maps a model marker from the last drawn frame back through the page's transform, or
     * returns null when nothing has been drawn or the marker is unknown.
     */
    public Vector3f point(String marker) {
        if (!drawn || model == null) return null;
        final Vector3f modelPoint = this.model.view.point(marker);
        // Results come from the last drawn frame, so a marker read before any render(), or an
        // unknown marker, gives null.
        return modelPoint == null ? null : point.set(modelPoint).mulPosition(fromScreen);
    }

}
