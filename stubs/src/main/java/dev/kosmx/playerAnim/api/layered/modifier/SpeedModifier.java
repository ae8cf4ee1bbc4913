// Stand-in for playerAnimator: ticks the wrapped animation speed times per game tick.
package dev.kosmx.playerAnim.api.layered.modifier;

public class SpeedModifier extends AbstractModifier {
    public float speed;
    private float owed;

    public SpeedModifier(float speed) {
        this.speed = speed;
    }

    @Override
    public void tick() {
        owed += speed;
        while (owed >= 1f) {
            owed -= 1f;
            super.tick();
        }
    }
}
