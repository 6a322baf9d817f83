/*
 * Checks that bad registrations throw at the call. An injection class without advice fails while
 * the advice is built. A retransformation refused by Instrumentation surfaces as
 * IllegalArgumentException naming the class.
 */
package dev.prisafen.strider.loader.api;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class StriderClassLoaderTest {
    @Test
    void badRegistrationsFailWhereTheyAreMade() {
        // The JVM refuses to retransform this class.
        Instrumentation refusing = (Instrumentation) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Instrumentation.class}, (proxy, method, args) -> {
                    throw new UnmodifiableClassException();
                });
        StriderClassLoader loader = new StriderClassLoader(refusing);

        // Object.class has no advice methods, so Advice.to throws before anything is registered.
        assertThrows(IllegalArgumentException.class, () -> loader.registerMethodInjection("game.Server", "tick", Object.class));
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> loader.registerMethodReplacement(Integer.class, "intValue", Object.class));
        assertTrue(refused.getMessage().contains("java.lang.Integer"), refused.getMessage());
    }
}
