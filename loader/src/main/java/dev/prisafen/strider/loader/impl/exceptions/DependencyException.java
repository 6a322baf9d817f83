/*
 * Unchecked exception, marked as internal API, that passes its caller's message unchanged to
 * RuntimeException.
 */
package dev.prisafen.strider.loader.impl.exceptions;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public final class DependencyException extends RuntimeException {
    public DependencyException(String message) {
        super(message);
    }
}
