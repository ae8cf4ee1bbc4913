// Stand-in for Jade: the health line of a living entity.
package snownee.jade.impl.ui;

import snownee.jade.api.ui.IElement;

public class HealthElement implements IElement {
    private final float maxHealth;
    private final float health;

    public HealthElement(float maxHealth, float health) {
        this.maxHealth = maxHealth;
        this.health = health;
    }

    @Override
    public String getMessage() { return String.format("%.0f / %.0f", health, maxHealth); }
}
