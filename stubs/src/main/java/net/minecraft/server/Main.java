/*
 * Stand-in for Minecraft's dedicated server entry point (the game can't be had here): freezes the
 * registries twice, as the game's start does, prints the brand that the server reports and
 * runs the server once.
 */
package net.minecraft.server;

import net.minecraft.core.registries.BuiltInRegistries;

public class Main {
    public static void main(String[] args) {
        BuiltInRegistries.freeze();
        BuiltInRegistries.freeze();
        MinecraftServer server = new MinecraftServer();
        System.out.println("Server brand: " + server.getServerModName());
        server.runServer();
    }
}
