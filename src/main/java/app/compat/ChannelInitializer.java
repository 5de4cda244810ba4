package app.compat;

/**
 * Marks where callers begin registering channels on API 26+. Channels need no set-up beyond
 * ChannelFactory.create, so there is nothing to do here.
 */
public abstract class ChannelInitializer {
    public static void init() {
    }
}
