// Stand-in for GeckoLib: a baked model, read from a geometry file in the Bedrock form: each bone's
// name, parent and pivot, and each cube's origin and size.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class BakedGeoModel {
    private final Map<String, GeoBone> bones = new LinkedHashMap<>();
    final Matrix4f frameStart = new Matrix4f();
    Vec3 frameOrigin = Vec3.ZERO;

    /** Bakes the bones of every geometry in the file, each parent listed before its children. */
    public BakedGeoModel(JsonObject file) {
        for (JsonElement geometry : file.getAsJsonArray("minecraft:geometry")) {
            for (JsonElement element : geometry.getAsJsonObject().getAsJsonArray("bones")) {
                JsonObject json = element.getAsJsonObject();
                GeoBone bone = new GeoBone(this, json.get("name").getAsString(), floats(json, "pivot"));
                if (json.has("parent")) {
                    bone.parent = bones.get(json.get("parent").getAsString());
                    bone.parent.children.add(bone);
                }
                if (json.has("cubes")) {
                    for (JsonElement cube : json.getAsJsonArray("cubes")) {
                        float[] origin = floats(cube.getAsJsonObject(), "origin"), size = floats(cube.getAsJsonObject(), "size");
                        bone.cubes.add(new float[] {origin[0], origin[1], origin[2], size[0], size[1], size[2]});
                    }
                }
                bones.put(bone.getName(), bone);
            }
        }
    }

    /** Three numbers of a bone or cube; an absent field is the origin. */
    private static float[] floats(JsonObject json, String field) {
        JsonArray array = json.getAsJsonArray(field);
        return array == null ? new float[3] : new float[] {array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat()};
    }

    /** The named bone, or null when the model has none by that name. */
    public GeoBone getBone(String name) {
        return bones.get(name);
    }

    public List<GeoBone> topLevelBones() {
        List<GeoBone> top = new ArrayList<>();
        for (GeoBone bone : bones.values()) if (bone.getParent() == null) top.add(bone);
        return top;
    }

    /** Starts a render: the pose at the animatable's origin and its world position. */
    public void beginFrame(Matrix4f pose, Vec3 origin) {
        frameStart.set(pose);
        frameOrigin = origin;
        for (GeoBone bone : bones.values()) bone.resetTransforms();
    }
}
