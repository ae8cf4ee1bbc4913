// Stand-in for Minecraft's client: draws item stacks (a GeckoLib item renderer when the item has one, else its baked model).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;

public class ItemRenderer {
    private final ModelManager models;
    private final RandomSource random = RandomSource.create();
    public int itemsStandIn;
    public ItemStack lastStandIn = ItemStack.EMPTY;

    public ItemRenderer(ModelManager models) {
        this.models = models;
    }

    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) {
        // Level, entity and seed are ignored here; Minecraft also uses them to resolve the model's
        // item overrides.
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return models.getModel(ModelResourceLocation.inventory(id));
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose, MultiBufferSource buffers, Level level, int seed) {
        if (stack.isEmpty()) return;
        itemsStandIn++;
        lastStandIn = stack;
        BlockEntityWithoutLevelRenderer special = GeoRenderProvider.of(stack.getItem()).getGeoItemRenderer();
        if (special != null) {
            special.renderByItem(stack, context, pose, buffers, light, overlay);
            return;
        }
        // The display context never transforms the model here, unlike Minecraft, which applies the
        // model's transform for that context before drawing.
        BakedModel model = getModel(stack, level, null, seed);
        VertexConsumer consumer = buffers.getBuffer(RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS));
        for (Direction side : Direction.values()) {
            for (BakedQuad quad : model.getQuads(null, side, random)) consumer.putBulkData(pose.last(), quad, 1, 1, 1, 1, light, overlay);
        }
        for (BakedQuad quad : model.getQuads(null, null, random)) consumer.putBulkData(pose.last(), quad, 1, 1, 1, 1, light, overlay);
    }
}
