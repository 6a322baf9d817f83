/*
 * Immutable pairing of an addon's info with the path of its jar.
 */
package dev.prisafen.strider.loader.api;

import java.nio.file.Path;

public record AddonContainer(AddonInfo info, Path jarPath) {
}
