// Stand-in for GeckoLib: the render path shared by every GeckoLib renderer. It runs the
// animations and the mod's hooks bone by bone and draws each shown bone's cubes.
package software.bernie.geckolib.renderer;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.Color;

public interface GeoRenderer<T extends GeoAnimatable> {
    GeoModel<T> getGeoModel();

    List<GeoRenderLayer<T>> getRenderLayers();

    ResourceLocation getTextureLocation(T animatable);

    long getInstanceId(T animatable);

    default RenderType getRenderType(T animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        return RenderType.entityCutoutNoCull(texture);
    }

    default Color getRenderColor(T animatable, float partialTick, int packedLight) {
        return Color.WHITE;
    }

    /** Runs after the animations, before the bones are walked. */
    default void preRender(T animatable, BakedGeoModel model) {
    }

    /**
     * One full render: bakes (finds) the model, runs the controllers, walks the bones and then the
     * layers. frameStart is the pose at the animatable's origin, which sits at origin in the world.
     */
    default void defaultRender(PoseStack poseStack, T animatable, MultiBufferSource bufferSource, float partialTick,
            int packedLight, AnimationState<T> state, Matrix4f frameStart, Vec3 origin) {
        GeoModel<T> model = getGeoModel();
        BakedGeoModel baked = model.getBakedModel(model.getModelResource(animatable));
        baked.beginFrame(frameStart, origin);
        model.handleAnimations(animatable, getInstanceId(animatable), state);
        preRender(animatable, baked);
        int colour = getRenderColor(animatable, partialTick, packedLight).argbInt();
        RenderType type = getRenderType(animatable, getTextureLocation(animatable), bufferSource, partialTick);
        VertexConsumer buffer = type == null ? null : bufferSource.getBuffer(type);
        if (type != null) walk(baked, poseStack, animatable, type, bufferSource, buffer, false, partialTick, packedLight, OverlayTexture.NO_OVERLAY, colour);
        for (GeoRenderLayer<T> layer : getRenderLayers())
            layer.render(poseStack, animatable, baked, type, bufferSource, buffer, partialTick, packedLight, OverlayTexture.NO_OVERLAY);
    }

    /** Renders the model again with another render type, as layers do; animations are not rerun. */
    default void reRender(BakedGeoModel model, PoseStack poseStack, MultiBufferSource bufferSource, T animatable,
            RenderType renderType, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay, int colour) {
        walk(model, poseStack, animatable, renderType, bufferSource, buffer, true, partialTick, packedLight, packedOverlay, colour);
    }

    private void walk(BakedGeoModel model, PoseStack poseStack, T animatable, RenderType renderType, MultiBufferSource bufferSource,
            VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        for (GeoBone bone : model.topLevelBones())
            renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    /**
     * Applies the bone's pose, records its world position when tracked, draws its cubes unless it is
     * hidden and then its children unless it hides them.
     */
    default void renderRecursively(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource,
            VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        poseStack.pushPose();
        float px = bone.getPivotX() / 16f, py = bone.getPivotY() / 16f, pz = bone.getPivotZ() / 16f;
        poseStack.translate(bone.getPosX() / 16f + px, bone.getPosY() / 16f + py, bone.getPosZ() / 16f + pz);
        poseStack.mulPose(Axis.ZP.rotation(bone.getRotZ()));
        poseStack.mulPose(Axis.YP.rotation(bone.getRotY()));
        poseStack.mulPose(Axis.XP.rotation(bone.getRotX()));
        poseStack.scale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
        poseStack.translate(-px, -py, -pz);
        if (bone.isTrackingMatrices()) bone.trackWorldPosition(poseStack.last().pose());
        if (!bone.isHidden())
            for (float[] cube : bone.cubesStandIn()) drawCube(poseStack.last(), buffer, cube, packedLight, packedOverlay, colour);
        if (!bone.isHidingChildren())
            for (GeoBone child : bone.childrenStandIn())
                renderRecursively(poseStack, animatable, child, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
        poseStack.popPose();
    }

    /** The six faces of a cube given as origin and size in model pixels, four vertices each. */
    private static void drawCube(PoseStack.Pose pose, VertexConsumer buffer, float[] cube, int packedLight, int packedOverlay, int colour) {
        for (Direction side : Direction.values()) {
            int axis = side.getAxis().ordinal(), u = (axis + 1) % 3, v = (axis + 2) % 3;
            int step = side.getStepX() + side.getStepY() + side.getStepZ();
            for (int corner = 0; corner < 4; corner++) {
                float[] at = new float[3];
                int cu = corner == 1 || corner == 2 ? 1 : 0, cv = corner / 2;
                at[axis] = (cube[axis] + (step > 0 ? cube[axis + 3] : 0)) / 16f;
                at[u] = (cube[u] + cu * cube[u + 3]) / 16f;
                at[v] = (cube[v] + cv * cube[v + 3]) / 16f;
                buffer.addVertex(pose, at[0], at[1], at[2]).setColor(colour).setUv(cu, cv).setOverlay(packedOverlay).setLight(packedLight)
                        .setNormal(pose, side.getStepX(), side.getStepY(), side.getStepZ());
            }
        }
    }
}
