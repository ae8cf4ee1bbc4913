// Stand-in for GeckoLib: where an animatable's model, texture and animations live; reads the model
// and animation files from assets/<namespace>/ on the classpath, runs its controllers and the mod's
// custom animation hook.
package software.bernie.geckolib.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

public abstract class GeoModel<T extends GeoAnimatable> {
    private final Map<ResourceLocation, BakedGeoModel> baked = new HashMap<>();
    private final Map<ResourceLocation, Set<String>> animations = new HashMap<>();
    private final AnimationProcessor processor = new AnimationProcessor();

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    public BakedGeoModel getBakedModel(ResourceLocation location) {
        BakedGeoModel model = baked.computeIfAbsent(location, key -> new BakedGeoModel(read(key)));
        processor.setActiveModel(model);
        return model;
    }

    public AnimationProcessor getAnimationProcessor() {
        return processor;
    }

    public Optional<GeoBone> getBone(String name) {
        return Optional.ofNullable(processor.getBone(name));
    }

    public void handleAnimations(T animatable, long instanceId, AnimationState<T> state) {
        Set<String> names = animations.computeIfAbsent(getAnimationResource(animatable), key -> read(key).getAsJsonObject("animations").keySet());
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        manager.process(state, animatable.getTick(animatable), names);
        setCustomAnimations(animatable, instanceId, state);
    }

    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> state) {
    }

    /** A model or animation file; without it nothing can be rendered, so a missing one fails the render. */
    private static JsonObject read(ResourceLocation location) {
        // Files are read straight from the classpath here, so resource packs and reloads are not
        // seen, and each one is parsed at most once per model object; GeckoLib loads them through
        // the resource manager.
        String path = "assets/" + location.getNamespace() + "/" + location.getPath();
        try (InputStream in = GeoModel.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("GeckoLib: missing " + path);
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
