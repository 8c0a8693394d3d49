/*
 * Static, process-wide map from name to plugin, shared by all callers.
 */
package co.ralbevio.mobile.push.sdk.plugin;

import java.util.HashMap;
import java.util.Map;

/**
 * The plugins registered by name, such as "inApp", whose data MceSdk clears with its own.
 */
public class PluginRegistry {
    /**
     * Every access locks the map itself, so registration and lookup may come from any thread.
     */
    private static final Map<String, Plugin> REGISTRY = new HashMap<String, Plugin>();

    public static void registerPlugin(String name, Plugin plugin) {
        synchronized (REGISTRY) {
            // Registering a name again replaces the earlier plugin.
            REGISTRY.put(name, plugin);
        }
    }

    /**
     * Null when no plugin is registered under the name.
     */
    public static Plugin getRegisteredPlugin(String name) {
        synchronized (REGISTRY) {
            return REGISTRY.get(name);
        }
    }
}
