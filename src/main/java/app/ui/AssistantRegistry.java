package app.ui;

public abstract class AssistantRegistry {
    /**
     * Volatile, so every thread reads a newly set provider. It starts as AssistantUi.INSTANCE.
     */
    public static volatile AssistantProvider provider = AssistantUi.INSTANCE;
}
