/*
 * Unchecked, internal-only exception: callers pass only the ID, and the constructor builds the
 * fixed message around it.
 */
package dev.prisafen.strider.loader.impl.exceptions;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public final class DuplicateAddonIdException extends RuntimeException {
    public DuplicateAddonIdException(String modId) {
        super("Duplicate addon ID detected: " + modId);
    }
}
