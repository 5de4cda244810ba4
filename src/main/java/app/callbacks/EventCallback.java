package app.callbacks;

/**
 * Callback that receives an event name and a parameter string.
 */
public interface EventCallback {
    void onEvent(String event, String json_params);
}
