// Stand-in for GeckoLib: an animated entity; its instance id is the entity id.
package software.bernie.geckolib.animatable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.neoforged.fml.loading.FMLEnvironment;

public interface GeoEntity extends GeoAnimatable {
    @Override
    default double getTick(Object entity) {
        return ((Entity) this).tickCount;
    }

    /** On the client it starts the animation; on the server it is handed to the client's entity of the same id. */
    default void triggerAnim(String controllerName, String animName) {
        Entity self = (Entity) this;
        if (self.level().isClientSide()) {
            getAnimatableInstanceCache().getManagerForId(self.getId()).tryTriggerAnimation(controllerName, animName);
        } else if (FMLEnvironment.dist.isClient() && Minecraft.getInstance().level != null
                && Minecraft.getInstance().level.getEntity(self.getId()) instanceof GeoEntity twin && twin != this) {
            twin.triggerAnim(controllerName, animName);
        }
    }
}
