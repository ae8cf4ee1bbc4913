// Stand-in for Minecraft's client: draws worn armour; a GeckoLib armour renderer when the item has one, else the plain armour model.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class HumanoidArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>> extends RenderLayer<T, M> {
    private static final EquipmentSlot[] SLOTS = {EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.HEAD};
    private final A innerModel, outerModel;

    public HumanoidArmorLayer(RenderLayerParent<T, M> parent, A innerModel, A outerModel) {
        super(parent);
        this.innerModel = innerModel;
        this.outerModel = outerModel;
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing, float limbSwingAmount,
            float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        for (EquipmentSlot slot : SLOTS) {
            ItemStack stack = entity.getItemBySlot(slot);
            // Any armour item is drawn in any of the four slots here; Minecraft also requires the
            // armour's own slot to match.
            if (!(stack.getItem() instanceof ArmorItem)) continue;
            A plain = slot == EquipmentSlot.LEGS ? innerModel : outerModel;
            // No parts are hidden per slot here, so the whole plain model draws; Minecraft shows
            // only the parts that belong to the slot.
            getParentModel().copyPropertiesTo(plain);
            ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem());
            VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutoutNoCull(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/models/armor/" + id.getPath() + ".png")));
            HumanoidModel<?> model = GeoRenderProvider.of(stack.getItem()).getGeoArmorRenderer(entity, stack, slot, plain);
            if (model instanceof GeoArmorRenderer<?> geo) {
                geo.prepForRender(entity, stack, slot, plain);
                geo.renderToBuffer(pose, consumer, light, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
            } else {
                plain.renderToBuffer(pose, consumer, light, OverlayTexture.NO_OVERLAY, -1);
            }
        }
    }
}
