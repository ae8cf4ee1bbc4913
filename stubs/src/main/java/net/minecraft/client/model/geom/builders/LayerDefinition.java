// Stand-in for Minecraft's client: a mesh with its texture size, baked into a fresh part tree.
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;

public class LayerDefinition {
    private final MeshDefinition mesh;

    private LayerDefinition(MeshDefinition mesh) {
        this.mesh = mesh;
    }

    public static LayerDefinition create(MeshDefinition mesh, int textureWidth, int textureHeight) {
        return new LayerDefinition(mesh);
    }

    public ModelPart bakeRoot() {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        mesh.parts.forEach((name, part) -> parts.put(name, part.copyStandIn()));
        return new ModelPart(List.of(), parts);
    }
}
