// Stand-in for GeckoLib: entity renderer for animated entities.
package software.bernie.geckolib.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Rotates the pose by 180 minus the passed yaw, scales it (width on x and z, height on y) and
 * calls defaultRender with the entity's interpolated position as origin, then lets EntityRenderer
 * draw the rest; the animation state here is built from the moving flag alone.
 */
public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> implements GeoRenderer<T> {
    protected final GeoModel<T> model;
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected float scaleWidth = 1, scaleHeight = 1;

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    public GeoEntityRenderer<T> addRenderLayer(GeoRenderLayer<T> layer) {
        renderLayers.add(layer);
        return this;
    }

    public GeoEntityRenderer<T> withScale(float scale) {
        scaleWidth = scaleHeight = scale;
        return this;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }

    @Override
    public List<GeoRenderLayer<T>> getRenderLayers() {
        return renderLayers;
    }

    @Override
    public ResourceLocation getTextureLocation(T animatable) {
        return model.getTextureResource(animatable);
    }

    @Override
    public long getInstanceId(T animatable) {
        return animatable.getId();
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        Matrix4f start = new Matrix4f(poseStack.last().pose());
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(180f - entityYaw));
        poseStack.scale(scaleWidth, scaleHeight, scaleWidth);
        AnimationState<T> state = new AnimationState<>(isMoving(entity));
        state.setData(DataTickets.ENTITY, entity);
        defaultRender(poseStack, entity, bufferSource, partialTick, packedLight, state, start, entity.getPosition(partialTick));
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    /** Moved sideways since the last tick. */
    static boolean isMoving(Entity entity) {
        double dx = entity.getX() - entity.xo, dz = entity.getZ() - entity.zo;
        // The threshold is a squared distance, so it means 0.01 blocks per tick: dx 0.006 and dz
        // 0.008 give exactly 0.0001, which is not greater, so the entity counts as still.
        return dx * dx + dz * dz > 1.0E-4;
    }
}
