// Stand-in for Minecraft's client: makes an entity renderer from the client's shared parts.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    class Context {
        private final Minecraft minecraft;

        /**
         * Built from the client alone here, unlike Minecraft's context, which takes each shared
         * part as its own argument.
         */
        public Context(Minecraft minecraft) {
            this.minecraft = minecraft;
        }

        public EntityRenderDispatcher getEntityRenderDispatcher() {
            return minecraft.getEntityRenderDispatcher();
        }

        public ItemRenderer getItemRenderer() {
            return minecraft.getItemRenderer();
        }
    }
}
