// Stand-in for GeckoLib: armour model for animated armour items. It poses no standard armour bones;
// the mod's subclasses pose their own.
package software.bernie.geckolib.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class GeoArmorRenderer<T extends Item & GeoAnimatable> extends HumanoidModel<LivingEntity> implements GeoRenderer<T> {
    protected final GeoModel<T> model;
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected Entity currentEntity;
    protected ItemStack currentStack;
    protected EquipmentSlot currentSlot;
    protected HumanoidModel<?> baseModel;

    public GeoArmorRenderer(GeoModel<T> model) {
        super(LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(1f), 0), 64, 32).bakeRoot());
        this.model = model;
    }

    public GeoArmorRenderer<T> addRenderLayer(GeoRenderLayer<T> layer) {
        renderLayers.add(layer);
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
        return GeoItem.getId(currentStack);
    }

    public ItemStack getCurrentStack() {
        return currentStack;
    }

    /** Called by the armour layer before it draws this model for one worn piece. */
    public void prepForRender(Entity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> baseModel) {
        this.currentEntity = entity;
        this.currentStack = stack;
        this.currentSlot = slot;
        this.baseModel = baseModel;
    }

    /**
     * Empty here; GeckoLib's armour renderer looks up its standard armour bones for the head,
     * body, arms, legs and boots at this step.
     */
    protected void grabRelevantBones(BakedGeoModel bakedModel) {
    }

    /**
     * Empty here; GeckoLib copies the base model's part rotations and positions onto those armour
     * bones at this step.
     */
    protected void applyBaseTransformations(HumanoidModel<?> baseModel) {
    }

    /**
     * Empty here, so no bone is hidden by slot; GeckoLib shows only the bones that belong to the
     * worn slot at this step.
     */
    protected void applyBoneVisibilityBySlot(EquipmentSlot currentSlot) {
    }

    protected void setBoneVisible(GeoBone bone, boolean visible) {
        if (bone != null) bone.setHidden(!visible);
    }

    @Override
    public void preRender(T animatable, BakedGeoModel bakedModel) {
        grabRelevantBones(bakedModel);
        if (baseModel != null) applyBaseTransformations(baseModel);
        applyBoneVisibilityBySlot(currentSlot);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
        if (currentStack == null || !(currentStack.getItem() instanceof GeoAnimatable)) return;
        AnimationState<T> state = new AnimationState<>(currentEntity != null && GeoEntityRenderer.isMoving(currentEntity));
        state.setData(DataTickets.ENTITY, currentEntity);
        state.setData(DataTickets.ITEMSTACK, currentStack);
        defaultRender(poseStack, (T) currentStack.getItem(), Minecraft.getInstance().renderBuffers().bufferSource(),
                Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false), packedLight, state,
                new Matrix4f(poseStack.last().pose()), currentEntity == null ? Vec3.ZERO : currentEntity.position());
    }
}
