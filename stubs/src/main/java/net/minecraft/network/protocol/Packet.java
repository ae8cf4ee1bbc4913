// Stand-in for Minecraft: a game packet for one kind of listener.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
