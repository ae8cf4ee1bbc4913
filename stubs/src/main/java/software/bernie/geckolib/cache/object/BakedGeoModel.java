// Stand-in for GeckoLib: a baked model. No geometry file is read, so it holds only the bones that
// were asked for by name, all at the top level and without cubes.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class BakedGeoModel {
    private final Map<String, GeoBone> bones = new LinkedHashMap<>();
    final Matrix4f frameStart = new Matrix4f();
    Vec3 frameOrigin = Vec3.ZERO;

    public GeoBone getBone(String name) {
        return bones.computeIfAbsent(name, key -> new GeoBone(this, key));
    }

    public List<GeoBone> topLevelBones() {
        return new ArrayList<>(bones.values());
    }

    /** Starts a render: the pose at the animatable's origin and its world position. */
    public void beginFrame(Matrix4f pose, Vec3 origin) {
        frameStart.set(pose);
        frameOrigin = origin;
        for (GeoBone bone : bones.values()) bone.resetTransforms();
    }
}
