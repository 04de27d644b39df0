package app.calls;

import com.synoria.capture.assist.TextHelpers;
import outbox.DraftUtils;
import app.text2.l_2;
import app.text2.n_2;
import app.text2.v_2;

public abstract class HtmlSanitizer {
    public static final l_2 opTagPattern = new l_2("\\[OQC-OP:[^\\]]*]");

    /**
     * Returns "" for null, for the literal string "false", and when n_2.z accepts the value.
     */
    public static String toPlainText(int aMaxLength, String aValue) {
        if (aValue == null || n_2.z(aValue) || aValue.equals("false")) {
            return "";
        }
        // Line breaks and block ends become spaces before other tags are stripped, so "a<br>b"
        // gives "a b" rather than "ab".
        String regexReplaceTrim = TextHelpers.replaceAllRegex("<[^>]+>", "compile(...)", TextHelpers.replaceAllRegex("(?i)<br\\s*/?>|</p>|</div>|</li>", "compile(...)", aValue, " ", "replaceAll(...)"), "", "replaceAll(...)");
        String noNbsp = v_2.i(regexReplaceTrim, "&nbsp;", " ", false);
        String noAmp = v_2.i(noNbsp, "&amp;", "&", false);
        String noLt = v_2.i(noAmp, "&lt;", "<", false);
        String noGt = v_2.i(noLt, "&gt;", ">", false);
        String noQuot = v_2.i(noGt, "&quot;", "\"", false);
        String decoded = v_2.i(noQuot, "&#39;", "'", false);
        // Drops op tags like "[OQC-OP:...]", collapses whitespace runs to one space, then
        // truncates to aMaxLength.
        return DraftUtils.truncate(aMaxLength, AssistUtils.regexReplaceTrim("\\s+", "compile(...)", opTagPattern.g(decoded, ""), " ", "replaceAll(...)"));
    }
}
