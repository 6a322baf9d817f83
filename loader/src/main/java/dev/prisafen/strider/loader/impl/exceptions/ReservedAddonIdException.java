/*
 * Unchecked, internal-only exception whose constructor puts the given addon ID in front of a fixed
 * "is a reserved addon ID" message.
 */
package dev.prisafen.strider.loader.impl.exceptions;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public final class ReservedAddonIdException extends RuntimeException {
    public ReservedAddonIdException(String addonID) {
        super(addonID + " is a reserved addon ID");
    }
}
