// Stand-in for Minecraft: an attribute clamped to a range.
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute extends Attribute {
    private final double min, max;

    public RangedAttribute(String descriptionId, double defaultValue, double min, double max) {
        super(descriptionId, defaultValue);
        if (min > max) throw new IllegalArgumentException("Minimum value cannot be bigger than maximum value!");
        // Both out-of-range default cases share one message; Minecraft gives each bound its own
        // message.
        if (defaultValue < min || defaultValue > max) throw new IllegalArgumentException("Default value must be within the range");
        this.min = min;
        this.max = max;
    }

    public double getMinValue() { return min; }
    public double getMaxValue() { return max; }

    @Override
    public double sanitizeValue(double value) { return Double.isNaN(value) ? min : Math.max(min, Math.min(max, value)); }
}
