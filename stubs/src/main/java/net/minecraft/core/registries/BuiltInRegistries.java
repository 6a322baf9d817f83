/*
 * Stand-in for Minecraft's registries (the game can't be had here): freeze only counts its calls.
 */
package net.minecraft.core.registries;

public class BuiltInRegistries {
    private static int freezes;

    public static void freeze() {
        freezes++;
        System.out.println("Registries frozen (" + freezes + ")");
    }
}
