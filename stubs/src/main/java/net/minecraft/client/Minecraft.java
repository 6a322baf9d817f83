/*
 * Stand-in for Minecraft's client class (the game can't be had here): the window title comes from
 * the private createTitle, and updateTitle prints it in place of setting a window's title.
 */
package net.minecraft.client;

public class Minecraft {
    private String createTitle() {
        return "Minecraft*";
    }

    public void updateTitle() {
        System.out.println("Window title: " + createTitle());
    }
}
