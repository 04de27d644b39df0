package app.calls;

import com.synoria.capture.assist.TextHelpers;
import outbox.DraftUtils;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public abstract class HtmlSanitizer {
    public static final Regex opTagPattern = new Regex("\\[OQC-OP:[^\\]]*]");

    /**
     * Returns "" for null, for the literal string "false", and when the value is blank.
     */
    public static String toPlainText(int aMaxLength, String aValue) {
        if (aValue == null || StringsKt.isBlank(aValue) || aValue.equals("false")) {
            return "";
        }
        // Line breaks and block ends become spaces before other tags are stripped, so "a<br>b"
        // gives "a b" rather than "ab".
        String regexReplaceTrim = TextHelpers.replaceAllRegex("<[^>]+>", "compile(...)", TextHelpers.replaceAllRegex("(?i)<br\\s*/?>|</p>|</div>|</li>", "compile(...)", aValue, " ", "replaceAll(...)"), "", "replaceAll(...)");
        String noNbsp = StringsKt.replace(regexReplaceTrim, "&nbsp;", " ", false);
        String noLt = StringsKt.replace(noNbsp, "&lt;", "<", false);
        String noGt = StringsKt.replace(noLt, "&gt;", ">", false);
        String noQuot = StringsKt.replace(noGt, "&quot;", "\"", false);
        String noApos = StringsKt.replace(noQuot, "&#39;", "'", false);
        String decoded = StringsKt.replace(noApos, "&amp;", "&", false);
        // Drops op tags like "[OQC-OP:...]", collapses whitespace runs to one space, then
        // truncates to aMaxLength.
        return DraftUtils.truncate(aMaxLength, AssistUtils.regexReplaceTrim("\\s+", "compile(...)", opTagPattern.replace(decoded, ""), " ", "replaceAll(...)"));
    }
}
