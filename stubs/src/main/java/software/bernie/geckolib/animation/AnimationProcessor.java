// Stand-in for GeckoLib: gives the bones of the model that was baked last.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

public class AnimationProcessor {
    private BakedGeoModel model;

    public void setActiveModel(BakedGeoModel model) {
        this.model = model;
    }

    /** The named bone, or null while no model has been baked or when the model has no such bone. */
    public GeoBone getBone(String name) {
        return model == null ? null : model.getBone(name);
    }
}
