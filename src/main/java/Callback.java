/**
 * Listener with one method, taking an action string and a long parameter.
 */
public interface Callback {
    void onEvent(String action, long param);
}
