// Stand-in for GeckoLib: runs the mod's handler when a renderer asks for an animation and records
// which animation it chose; one that the animation file lacks is not played. Keyframes are not
// read, so nothing is sampled.
package software.bernie.geckolib.animation;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.LoggerFactory;

import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimationController<T extends GeoAnimatable> {
    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    private final T animatable;
    private final String name;
    private final AnimationStateHandler<T> handler;
    private final Map<String, RawAnimation> triggerable = new HashMap<>();
    private Function<T, Double> speedHandler = animatable -> 1d;
    private int transitionTicks;
    private RawAnimation current;
    private RawAnimation triggered;
    private boolean reset;
    private double lastTick = Double.NaN;
    private double animationTick;

    public AnimationController(T animatable, String name, int transitionTicks, AnimationStateHandler<T> handler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionTicks = transitionTicks;
        this.handler = handler;
    }

    public AnimationController<T> triggerableAnim(String animName, RawAnimation animation) {
        triggerable.put(animName, animation);
        return this;
    }

    public AnimationController<T> setAnimationSpeedHandler(Function<T, Double> speedHandler) {
        this.speedHandler = speedHandler;
        return this;
    }

    public AnimationController<T> transitionLength(int ticks) {
        transitionTicks = ticks;
        return this;
    }

    public void forceAnimationReset() {
        reset = true;
    }

    public void setAnimation(RawAnimation animation) {
        if (animation == null) {
            current = null;
        } else if (reset || !animation.equals(current)) {
            current = animation;
            animationTick = 0;
        }
        reset = false;
    }

    boolean tryTriggerAnimation(String animName) {
        RawAnimation animation = triggerable.get(animName);
        if (animation == null) return false;
        triggered = animation;
        forceAnimationReset();
        setAnimation(animation);
        return true;
    }

    /** Called once per render of an instance with its animation clock and the names its animation file holds. */
    void process(AnimationState<T> state, double tick, Set<String> animations) {
        double speed = speedHandler.apply(animatable);
        if (!Double.isNaN(lastTick)) animationTick += Math.max(0, tick - lastTick) * speed;
        lastTick = tick;
        state.controller = this;
        if (triggered != null) {
            setAnimation(triggered);
        } else if (handler.handle(state) == PlayState.STOP) {
            setAnimation(null);
        }
        if (current != null && !animations.containsAll(current.names())) {
            LoggerFactory.getLogger(AnimationController.class).warn("No animation {} in the animation file", current);
            setAnimation(null);
        }
    }

    public String getName() {
        return name;
    }

    public RawAnimation getCurrentRawAnimation() {
        return current;
    }

    /** Ticks played of the current animation, scaled by the speed handler. */
    public double getAnimationTick() {
        return animationTick;
    }
}
