// Stand-in for Minecraft: what a component says before style and siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
    String text();
}
