package app.ui;

public abstract class AssistantRegistry {
    /**
     * Volatile, so every thread reads a newly set provider. It starts as AssistSetup.
     */
    public static volatile AssistantProvider provider = com.synoria.capture.assist.AssistSetup.INSTANCE;
}
