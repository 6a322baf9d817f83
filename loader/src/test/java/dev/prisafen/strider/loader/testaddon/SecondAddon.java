/*
 * Runs FirstAddon's callbacks under its own class name, as a second addon.
 */
package dev.prisafen.strider.loader.testaddon;

public class SecondAddon extends FirstAddon {
}
