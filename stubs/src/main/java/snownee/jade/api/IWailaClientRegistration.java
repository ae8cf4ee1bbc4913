// Stand-in for Jade: what a plug-in registers on the client.
package snownee.jade.api;

import net.minecraft.world.entity.Entity;
import snownee.jade.api.callback.JadeBeforeRenderCallback;

public interface IWailaClientRegistration {
    void registerEntityComponent(IEntityComponentProvider provider, Class<? extends Entity> entityClass);

    void addBeforeRenderCallback(JadeBeforeRenderCallback callback);
}
