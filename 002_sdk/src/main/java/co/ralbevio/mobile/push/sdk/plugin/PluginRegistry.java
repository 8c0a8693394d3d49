package co.ralbevio.mobile.push.sdk.plugin;

/**
 * The plugins registered by name.
 */
public class PluginRegistry {

    public static Plugin getRegisteredPlugin(String name) {
        throw new UnsupportedOperationException("pending");
    }
}
