// Stand-in for GeckoLib: the controllers of one animatable instance, registered by the mod.
package software.bernie.geckolib.animation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<T>> controllers = new LinkedHashMap<>();

    public AnimatableManager(GeoAnimatable animatable) {
        animatable.registerControllers(new ControllerRegistrar(this));
    }

    public Map<String, AnimationController<T>> getAnimationControllers() {
        return Collections.unmodifiableMap(controllers);
    }

    /**
     * A null controller name finds no controller here, so nothing plays; GeckoLib then tries every
     * controller.
     */
    public void tryTriggerAnimation(String controllerName, String animName) {
        AnimationController<T> controller = controllers.get(controllerName);
        if (controller != null) controller.tryTriggerAnimation(animName);
    }

    /** Runs every controller for one render, with the animation names of the model's animation file. */
    public void process(AnimationState<T> state, double tick, Set<String> animations) {
        for (AnimationController<T> controller : controllers.values()) controller.process(state, tick, animations);
    }

    public static final class ControllerRegistrar {
        private final AnimatableManager<?> manager;

        ControllerRegistrar(AnimatableManager<?> manager) {
            this.manager = manager;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public void add(AnimationController<?> controller) {
            ((Map) manager.controllers).put(controller.getName(), controller);
        }
    }
}
