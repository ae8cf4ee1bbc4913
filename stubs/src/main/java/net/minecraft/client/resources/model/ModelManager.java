// Stand-in for Minecraft's client: baked models by id; no model files are loaded, so each id gets the missing model, a unit cube.
package net.minecraft.client.resources.model;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;

public class ModelManager {
    private static final BakedModel MISSING = missing();
    private final Set<ModelResourceLocation> additional = new LinkedHashSet<>();

    /** The cube from 0 to 1 on each axis, one quad facing each side. */
    private static BakedModel missing() {
        Map<Direction, List<BakedQuad>> faces = new EnumMap<>(Direction.class);
        for (Direction side : Direction.values()) {
            int axis = side.getAxis().ordinal(), u = (axis + 1) % 3, v = (axis + 2) % 3;
            int[] data = new int[32];
            for (int corner = 0; corner < 4; corner++) {
                float[] at = new float[3];
                at[axis] = side.getStepX() + side.getStepY() + side.getStepZ() > 0 ? 1 : 0;
                at[u] = corner == 1 || corner == 2 ? 1 : 0;
                at[v] = corner / 2;
                for (int i = 0; i < 3; i++) data[corner * 8 + i] = Float.floatToRawIntBits(at[i]);
                data[corner * 8 + 3] = -1;
                data[corner * 8 + 4] = Float.floatToRawIntBits(at[u]);
                data[corner * 8 + 5] = Float.floatToRawIntBits(at[v]);
            }
            faces.put(side, List.of(new BakedQuad(data)));
        }
        return (state, side, random) -> side == null ? List.of() : faces.get(side);
    }

    /** Host-only: the models registered through ModelEvent.RegisterAdditional. */
    public Set<ModelResourceLocation> additionalModelsStandIn() {
        return additional;
    }

    public BakedModel getModel(ModelResourceLocation id) {
        return MISSING;
    }
}
