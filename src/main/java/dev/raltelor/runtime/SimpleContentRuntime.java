/*
 * Publishes the capability id and forwards a mod's plan registration, with its classloader and
 * resource name, to SimpleContentAdapter.
 */
package dev.raltelor.runtime;

import dev.raltelor.runtime.compat.registry.SimpleContentAdapter;

public final class SimpleContentRuntime {
    public static final String CAPABILITY_ID = "simple-content-v1";

    private SimpleContentRuntime() {
    }

    public static void register(String modId, ClassLoader classLoader, String planResource) {
        SimpleContentAdapter.register(modId, classLoader, planResource);
    }
}
