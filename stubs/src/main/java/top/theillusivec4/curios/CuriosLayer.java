// Stand-in for Curios: the player render layer that hands each shown curio to its registered renderer.
package top.theillusivec4.curios;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;

/**
 * Walks every curio slot of the wearer and hands each non-empty, shown stack to its registered
 * renderer inside its own pushed pose.
 */
public class CuriosLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    private final RenderLayerParent<T, M> parent;

    public CuriosLayer(RenderLayerParent<T, M> parent) {
        super(parent);
        this.parent = parent;
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing, float limbSwingAmount,
            float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        CuriosApi.getCuriosInventory(entity).ifPresent(inventory -> inventory.getCurios().forEach((id, handler) -> {
            for (int i = 0; i < handler.getStacks().getSlots(); i++) {
                ItemStack stack = handler.getStacks().getStackInSlot(i);
                // Only the regular stack is drawn; Curios draws a slot's cosmetic stack in its
                // place when one is set.
                if (stack.isEmpty() || !handler.getRenders().get(i)) continue;
                SlotContext context = new SlotContext(id, entity, i);
                CuriosRendererRegistry.getRenderer(stack.getItem()).ifPresent(renderer -> {
                    pose.pushPose();
                    renderer.render(stack, context, pose, parent, buffers, light, limbSwing, limbSwingAmount, partialTick,
                            ageInTicks, netHeadYaw, headPitch);
                    pose.popPose();
                });
            }
        }));
    }
}
