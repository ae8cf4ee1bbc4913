// Stand-in for Minecraft's client: baked models by id; no model files are loaded, so each id gets the empty missing model.
package net.minecraft.client.resources.model;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ModelManager {
    private static final BakedModel MISSING = (state, side, random) -> List.of();
    private final Set<ModelResourceLocation> additional = new LinkedHashSet<>();

    /** Host-only: the models registered through ModelEvent.RegisterAdditional. */
    public Set<ModelResourceLocation> additionalModelsStandIn() {
        return additional;
    }

    public BakedModel getModel(ModelResourceLocation id) {
        return MISSING;
    }
}
