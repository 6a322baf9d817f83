/*
 * Stand-in for Minecraft's server class (the game can't be had here): only the brand it reports.
 */
package net.minecraft.server;

public class MinecraftServer {
    public String getServerModName() {
        return "vanilla";
    }
}
