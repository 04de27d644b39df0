package app.ui;

import android.content.Context;

/** Access to the assistant role; AssistantRegistry holds the active provider. */
public interface AssistantProvider {
    /**
     * Every check takes the caller's Context; the interface itself holds no state.
     */
    boolean isDefaultAssistant(Context context);

    void openSetup(Context context);

    boolean isAvailable(Context context);
}
