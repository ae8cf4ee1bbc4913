// Stand-in for Minecraft's client: poses the model from the entity, writes it, then runs the layers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Quaternionf;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    @Override
    public void render(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        if (NeoForge.EVENT_BUS.post(new RenderLivingEvent.Pre<T, M>(entity)).isCanceled()) return;
        super.render(entity, yaw, partialTick, pose, buffers, light);
        pose.pushPose();
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot) - bodyYaw;
        float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        float age = entity.tickCount + partialTick;
        pose.mulPose(new Quaternionf().rotationY((180 - bodyYaw) * Mth.DEG_TO_RAD));
        pose.scale(-1, -1, 1);
        pose.translate(0, -1.501F, 0);
        model.attackTime = entity.getAttackAnim(partialTick);
        model.riding = entity.isPassenger();
        model.young = entity.isBaby();
        // Limb swing and its amount are fixed at 0 here, so walking never swings limbs; Minecraft
        // takes both from the entity's walk animation.
        model.setupAnim(entity, 0, 0, age, headYaw, headPitch);
        // The overlay is always NO_OVERLAY here, unlike Minecraft, which tints a hurt or dying
        // entity red.
        model.renderToBuffer(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(getTextureLocation(entity))), light,
                OverlayTexture.NO_OVERLAY, entity.isInvisible() ? 0x26FFFFFF : -1);
        if (!entity.isSpectator()) {
            for (RenderLayer<T, M> layer : layers) layer.render(pose, buffers, light, entity, 0, 0, partialTick, age, headYaw, headPitch);
        }
        pose.popPose();
        NeoForge.EVENT_BUS.post(new RenderLivingEvent.Post<T, M>(entity));
    }
}
