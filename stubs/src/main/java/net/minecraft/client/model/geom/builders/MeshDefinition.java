// Stand-in for Minecraft's client: the parts of a model before baking.
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;

public class MeshDefinition {
    final Map<String, ModelPart> parts = new LinkedHashMap<>();

    /** Host-only: adds a root child part. */
    public void addStandIn(String name, ModelPart part) {
        parts.put(name, part);
    }
}
