// Stand-in for Minecraft's client: a posed model part with boxes and children; rendering writes each box's faces.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.joml.Quaternionf;

/**
 * Boxes are bare arrays of min and max corners rather than Minecraft's cubes with texture offsets
 * and prepared polygons.
 */
public final class ModelPart {
    public float x, y, z, xRot, yRot, zRot, xScale = 1, yScale = 1, zScale = 1;
    public boolean visible = true;
    private final List<float[]> cubes;
    private final Map<String, ModelPart> children;

    /** cubes: {minX, minY, minZ, maxX, maxY, maxZ} each. */
    public ModelPart(List<float[]> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart part = children.get(name);
        if (part == null) throw new java.util.NoSuchElementException("Can't find part " + name);
        return part;
    }

    public ModelPart copyStandIn() {
        Map<String, ModelPart> copied = new LinkedHashMap<>();
        children.forEach((name, child) -> copied.put(name, child.copyStandIn()));
        ModelPart part = new ModelPart(cubes, copied);
        part.copyFrom(this);
        return part;
    }

    public void copyFrom(ModelPart other) {
        x = other.x;
        y = other.y;
        z = other.z;
        xRot = other.xRot;
        yRot = other.yRot;
        zRot = other.zRot;
        xScale = other.xScale;
        yScale = other.yScale;
        zScale = other.zScale;
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0 || yRot != 0 || zRot != 0) pose.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1 || yScale != 1 || zScale != 1) pose.scale(xScale, yScale, zScale);
    }

    public void render(PoseStack pose, VertexConsumer consumer, int light, int overlay) {
        render(pose, consumer, light, overlay, -1);
    }

    public void render(PoseStack pose, VertexConsumer consumer, int light, int overlay, int color) {
        if (!visible) return;
        pose.pushPose();
        translateAndRotate(pose);
        PoseStack.Pose last = pose.last();
        for (float[] c : cubes) {
            for (int face = 0; face < 6; face++) {
                int axis = face / 2;
                float fixed = c[axis + (face % 2) * 3] / 16.0F;
                for (int corner = 0; corner < 4; corner++) {
                    float[] p = new float[3];
                    p[axis] = fixed;
                    p[(axis + 1) % 3] = c[(axis + 1) % 3 + (corner == 1 || corner == 2 ? 3 : 0)] / 16.0F;
                    p[(axis + 2) % 3] = c[(axis + 2) % 3 + (corner >= 2 ? 3 : 0)] / 16.0F;
                    float[] n = new float[3];
                    n[axis] = face % 2 == 0 ? -1 : 1;
                    // Corners 1 and 2 take u = 1 and corners 2 and 3 take v = 1, so every face
                    // spans the whole texture from 0 to 1. Minecraft instead takes each face's UVs
                    // from the part's texture offset.
                    consumer.addVertex(last, p[0], p[1], p[2]).setColor(color).setUv(corner == 1 || corner == 2 ? 1 : 0, corner >= 2 ? 1 : 0)
                            .setOverlay(overlay).setLight(light).setNormal(last, n[0], n[1], n[2]);
                }
            }
        }
        for (ModelPart child : children.values()) child.render(pose, consumer, light, overlay, color);
        pose.popPose();
    }
}
