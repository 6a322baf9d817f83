/*
 * Java agent entry point: the JVM calls premain before main, and it passes the options and
 * Instrumentation to a new StriderLoader.
 */
package dev.prisafen.strider.loader;

import dev.prisafen.strider.loader.api.StriderLoaderInternal;
import dev.prisafen.strider.loader.impl.StriderLoader;

import java.lang.instrument.Instrumentation;

@StriderLoaderInternal
public final class StriderAgent {
    public static void premain(String options, Instrumentation inst) {
        new StriderLoader(options, inst);
    }
}
