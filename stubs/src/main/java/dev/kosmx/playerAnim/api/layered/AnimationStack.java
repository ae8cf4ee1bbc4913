// Stand-in for playerAnimator: a player's animation layers, applied from the lowest priority up.
package dev.kosmx.playerAnim.api.layered;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;

public class AnimationStack implements IAnimation {
    private record Layer(int priority, IAnimation animation) {}

    private final List<Layer> layers = new ArrayList<>();

    public void addAnimLayer(int priority, IAnimation animation) {
        layers.add(new Layer(priority, animation));
        layers.sort(Comparator.comparingInt(Layer::priority));
    }

    @Override
    public boolean isActive() {
        return layers.stream().anyMatch(layer -> layer.animation().isActive());
    }

    @Override
    public void tick() {
        for (Layer layer : layers) layer.animation().tick();
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value) {
        for (Layer layer : layers)
            if (layer.animation().isActive()) value = layer.animation().get3DTransform(modelName, type, tickDelta, value);
        return value;
    }

    @Override
    public void setupAnim(float tickDelta) {
        for (Layer layer : layers)
            if (layer.animation().isActive()) layer.animation().setupAnim(tickDelta);
    }
}
