// Stand-in for GeckoLib: item renderer for animated items.
package software.bernie.geckolib.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Draws an animated item by remembering the stack for its instance id, moving to the block centre
 * and calling defaultRender at the world origin. displayContext and packedOverlay are ignored, so
 * every context is drawn alike; GeckoLib's renderer keeps the context and draws GUI items with its
 * own lighting setup.
 */
public class GeoItemRenderer<T extends Item & GeoAnimatable> extends BlockEntityWithoutLevelRenderer implements GeoRenderer<T> {
    protected final GeoModel<T> model;
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected ItemStack currentItemStack;

    public GeoItemRenderer(GeoModel<T> model) {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
        this.model = model;
    }

    public GeoItemRenderer<T> addRenderLayer(GeoRenderLayer<T> layer) {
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

    /** The id of the stack being drawn; Long.MAX_VALUE when it has none. */
    @Override
    public long getInstanceId(T animatable) {
        return GeoItem.getId(currentItemStack);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void renderByItem(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack, MultiBufferSource bufferSource,
            int packedLight, int packedOverlay) {
        currentItemStack = stack;
        AnimationState<T> state = new AnimationState<>(false);
        state.setData(DataTickets.ITEMSTACK, stack);
        Matrix4f start = new Matrix4f(poseStack.last().pose());
        poseStack.pushPose();
        poseStack.translate(0.5f, 0.5f, 0.5f);
        defaultRender(poseStack, (T) stack.getItem(), bufferSource, Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false),
                packedLight, state, start, Vec3.ZERO);
        poseStack.popPose();
    }
}
