package app.activity;

import app.bubble.BubblePolicy;
import app.bubble.Decision;
import app.bubble.Visibility;
import kotlin.jvm.functions.Function1;

/**
 * Human-readable text for side-rail overlay prompts and status banners.
 */
public abstract class SideRailMessages {

    /**
     * Builds the side-rail banner text for a decision that does not show the rail.
     *
     * @param decision latest policy outcome, or {@code null} before the first evaluation
     * @param formatEpochMillis formats the decision's {@code manualUntil} value
     * @return the text paired with {@code true} for the automatic out-of-the-way reasons,
     *     or {@code null} when no banner is needed
     */
    public static kotlin.Pair buildMessage(
            Decision decision, Function1 formatEpochMillis) {
        if (decision == null) {
            return null;
        }

        // When the decision is not visible, reason must be non-null, because ordinal() is called
        // on it below.
        BubblePolicy reason = decision.getReason();
        // A visible rail never gets a banner, whatever the reason.
        if (decision.getVisibility() == Visibility.VISIBLE) {
            return null;
        }

        // Switches on the reason's ordinal; reasons not listed show no banner.
        return switch (reason.ordinal()) {
            // Only this reason reads manualUntil and formats it with the supplied adapter.
            case 8 ->
                    new kotlin.Pair(
                            "The side rail is hidden until "
                                    + formatEpochMillis.invoke(decision.getManualUntil())
                                    + ".",
                            false);
            case 9 ->
                    new kotlin.Pair("The side rail is hidden until you turn it on.", false);
            case 10 ->
                    new kotlin.Pair("The side rail waits until you ask for it.", false);
            case 11, 12, 13, 14, 15, 16 -> {
                String reasonText =
                        switch (reason.ordinal()) {
                            case 11 -> "the screen is fullscreen";
                            case 12 -> "a fullscreen video";
                            case 13 -> "the phone is sideways";
                            case 14 -> "a video in landscape";
                            case 15 -> "a video or game is playing";
                            case 16 -> "you are on a call";
                            // This branch is never reached, because the outer case admits only
                            // ordinals 11 to 16.
                            default -> "";
                        };
                // True marks these automatic reasons. The manual reasons above pair their text
                // with false.
                yield new kotlin.Pair(
                        "The side rail is out of the way because " + reasonText + ".",
                        true);
            }
            default -> null;
        };
    }

    /** The banner text for PermissionChecker (StatusText.build): the text and whether it clears by itself. */
    @SuppressWarnings("unchecked")
    public static kotlin.Pair<String, Boolean> build(
            Decision decision, Function1<? super Long, String> formatEpochMillis) {
        return buildMessage(decision, formatEpochMillis);
    }
}
