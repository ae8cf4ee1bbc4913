// Stand-in for GeckoLib: one bone of a model file: its parent, children, pivot and cubes, its pose,
// visibility and tracked world position.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

public class GeoBone {
    private final BakedGeoModel model;
    private final String name;
    private final float pivotX, pivotY, pivotZ;
    GeoBone parent;
    final List<GeoBone> children = new ArrayList<>();
    /** Each cube as origin x, y, z and size x, y, z, in model pixels. */
    final List<float[]> cubes = new ArrayList<>();
    private float rotX, rotY, rotZ, posX, posY, posZ, scaleX = 1, scaleY = 1, scaleZ = 1;
    private boolean hidden, childrenHidden, trackingMatrices;
    private final Vector3d worldPosition = new Vector3d();

    GeoBone(BakedGeoModel model, String name, float[] pivot) {
        this.model = model;
        this.name = name;
        pivotX = pivot[0];
        pivotY = pivot[1];
        pivotZ = pivot[2];
    }

    public String getName() { return name; }

    /** Null for a bone at the top level of its model. */
    public GeoBone getParent() { return parent; }

    /** Stand-in only: the bones whose parent this is, in file order. */
    public List<GeoBone> childrenStandIn() { return children; }

    /** Stand-in only: the cubes, each as origin x, y, z and size x, y, z in model pixels. */
    public List<float[]> cubesStandIn() { return cubes; }

    public float getPivotX() { return pivotX; }
    public float getPivotY() { return pivotY; }
    public float getPivotZ() { return pivotZ; }
    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
    public float getPosX() { return posX; }
    public float getPosY() { return posY; }
    public float getPosZ() { return posZ; }
    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float getScaleZ() { return scaleZ; }
    public void setRotX(float value) { rotX = value; }
    public void setRotY(float value) { rotY = value; }
    public void setRotZ(float value) { rotZ = value; }
    public void setPosX(float value) { posX = value; }
    public void setPosY(float value) { posY = value; }
    public void setPosZ(float value) { posZ = value; }
    public void setScaleX(float value) { scaleX = value; }
    public void setScaleY(float value) { scaleY = value; }
    public void setScaleZ(float value) { scaleZ = value; }

    public void updateRotation(float x, float y, float z) {
        rotX = x;
        rotY = y;
        rotZ = z;
    }

    public void updatePosition(float x, float y, float z) {
        posX = x;
        posY = y;
        posZ = z;
    }

    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }
    public boolean isHidingChildren() { return childrenHidden; }
    public void setChildrenHidden(boolean hidden) { childrenHidden = hidden; }
    public boolean isTrackingMatrices() { return trackingMatrices; }
    public void setTrackingMatrices(boolean track) { trackingMatrices = track; }

    public Vector3d getWorldPosition() {
        return new Vector3d(worldPosition);
    }

    /** Records where the bone's pivot lands in the world, from the pose it is drawn with. */
    public void trackWorldPosition(Matrix4f pose) {
        Vector3f local = new Matrix4f(model.frameStart).invert().mul(pose)
                .transformPosition(new Vector3f(pivotX / 16f, pivotY / 16f, pivotZ / 16f));
        worldPosition.set(model.frameOrigin.x + local.x, model.frameOrigin.y + local.y, model.frameOrigin.z + local.z);
    }

    void resetTransforms() {
        rotX = rotY = rotZ = posX = posY = posZ = 0;
        scaleX = scaleY = scaleZ = 1;
    }
}
