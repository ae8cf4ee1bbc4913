// Stand-in for GeckoLib: a chain of named animation stages, each played once, looped or held.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

/**
 * Only these three stage kinds exist here; GeckoLib's RawAnimation also has waiting stages and
 * stages played a set number of times.
 */
public final class RawAnimation {
    private enum LoopType { PLAY_ONCE, LOOP, HOLD_ON_LAST_FRAME }

    private record Stage(String animationName, LoopType loopType) {}

    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {}

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    private RawAnimation then(String name, LoopType type) {
        stages.add(new Stage(name, type));
        return this;
    }

    public RawAnimation thenPlay(String name) {
        return then(name, LoopType.PLAY_ONCE);
    }

    public RawAnimation thenLoop(String name) {
        return then(name, LoopType.LOOP);
    }

    public RawAnimation thenPlayAndHold(String name) {
        return then(name, LoopType.HOLD_ON_LAST_FRAME);
    }

    /** The animation names of the stages, in order. */
    List<String> names() {
        return stages.stream().map(Stage::animationName).toList();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RawAnimation raw && raw.stages.equals(stages);
    }

    @Override
    public int hashCode() {
        return stages.hashCode();
    }

    @Override
    public String toString() {
        return "RawAnimation" + stages;
    }
}
