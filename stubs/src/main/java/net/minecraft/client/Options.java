// Stand-in for Minecraft's client: the client options with their default values.
package net.minecraft.client;

/**
 * Holds only a few key mappings and options with fixed defaults, and never loads or saves them,
 * unlike Minecraft's client options, which are read from and written to the options file.
 */
public class Options {
    public boolean hideGui;
    public final KeyMapping keyUse = new KeyMapping("key.use");
    public final KeyMapping keyAttack = new KeyMapping("key.attack");
    public final KeyMapping keyShift = new KeyMapping("key.sneak");
    public final KeyMapping keyJump = new KeyMapping("key.jump");
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Double> fovEffectScale = new OptionInstance<>(1.0);
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>(1.0);
    private final OptionInstance<Double> darknessEffectScale = new OptionInstance<>(1.0);
    private final OptionInstance<Boolean> hideLightningFlash = new OptionInstance<>(false);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public OptionInstance<Double> fovEffectScale() {
        return fovEffectScale;
    }

    public OptionInstance<Double> screenEffectScale() {
        return screenEffectScale;
    }

    public OptionInstance<Double> darknessEffectScale() {
        return darknessEffectScale;
    }

    public OptionInstance<Boolean> hideLightningFlash() {
        return hideLightningFlash;
    }

    public OptionInstance<ParticleStatus> particles() {
        return particles;
    }
}
