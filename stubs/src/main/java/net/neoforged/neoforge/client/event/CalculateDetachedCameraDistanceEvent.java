// Stand-in for NeoForge: posted when the third-person camera distance is computed.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class CalculateDetachedCameraDistanceEvent extends Event {
    private float distance;

    public CalculateDetachedCameraDistanceEvent(float distance) { this.distance = distance; }

    public float getDistance() { return distance; }
    public void setDistance(float distance) { this.distance = distance; }
}
