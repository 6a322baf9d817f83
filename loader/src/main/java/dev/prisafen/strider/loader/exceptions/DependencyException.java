/*
 * Unchecked exception that carries only a message, so it can be thrown without being declared.
 */
package dev.prisafen.strider.loader.exceptions;

import dev.prisafen.strider.loader.api.StriderLoaderInternal;

@StriderLoaderInternal
public final class DependencyException extends RuntimeException {
    public DependencyException(String message) {
        super(message);
    }
}
