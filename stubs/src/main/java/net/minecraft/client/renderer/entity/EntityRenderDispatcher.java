// Stand-in for Minecraft's client: the renderers by entity type (players by skin model) and the camera they face.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    public Camera camera;
    private final Quaternionf cameraOrientation = new Quaternionf();
    private final ItemInHandRenderer itemInHandRenderer;
    public final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    public final Map<PlayerSkin.Model, EntityRenderer<? extends Player>> playerRenderers = new HashMap<>();
    public boolean shouldRenderShadow = true;

    public EntityRenderDispatcher(ItemInHandRenderer itemInHandRenderer) {
        this.itemInHandRenderer = itemInHandRenderer;
    }

    /** Host-only: builds every registered renderer and the two player renderers (the loader then posts AddLayers). */
    public void createRenderersStandIn(EntityRendererProvider.Context context) {
        renderers.clear();
        EntityRenderers.PROVIDERS.forEach((type, provider) -> renderers.put(type, provider.create(context)));
        playerRenderers.put(PlayerSkin.Model.WIDE, new PlayerRenderer(context, false));
        playerRenderers.put(PlayerSkin.Model.SLIM, new PlayerRenderer(context, true));
    }

    public void prepare(Camera camera) {
        this.camera = camera;
        cameraOrientation.set(camera.rotation());
    }

    public void setRenderShadow(boolean shouldRenderShadow) {
        this.shouldRenderShadow = shouldRenderShadow;
    }

    public Quaternionf cameraOrientation() {
        return cameraOrientation;
    }

    public ItemInHandRenderer getItemInHandRenderer() {
        return itemInHandRenderer;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer player) return (EntityRenderer<? super T>) playerRenderers.get(player.getSkin().model());
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    /**
     * Only translates and delegates here; Minecraft's dispatcher also adds the renderer's render
     * offset and draws fire, shadows (when shouldRenderShadow and the shadow option allow) and
     * debug hitboxes.
     */
    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer == null) return;
        pose.pushPose();
        pose.translate(x, y, z);
        renderer.render(entity, yaw, partialTick, pose, buffers, light);
        pose.popPose();
    }
}
