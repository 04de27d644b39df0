package app.attachment;

import app.util.ExceptionUtils;
import kotlin.Result.Failure;
import kotlin.text.Regex;
import app.text2.StringUtils2;

import java.net.URLDecoder;

public abstract class UrlDecoder {
    /**
     * Matching is case-insensitive. Scheme links stop at whitespace, angle brackets or quotes, and
     * web links also stop at ')' or ']'.
     */
    public static final Regex linkPattern = new Regex("(?i)\\b(?:tel|mailto|callto|sms|smsto):[^\\s<>\"']+|\\bhttps?://[^\\s<>\"')\\]]+|\\bwww\\.[^\\s<>\"')\\]]+|\\b(?:wa\\.me|api\\.whatsapp\\.com)/[^\\s<>\"')\\]]+");

    // Keeps a literal '+' instead of turning it into a space; returns the input if decoding fails
    public static String decodeFormSafe(String str) {
        Object createFailure;
        try {
            // Escaping '+' as "%2B" first makes the decoder yield '+'. For example, "a+b%20c"
            // becomes "a+b c".
            createFailure = URLDecoder.decode(StringUtils2.replace(str, "+", "%2B", false), "UTF-8");
        } catch (Throwable th) {
            createFailure = ExceptionUtils.toFailure(th);
        }
        return createFailure instanceof Failure ? str : (String) createFailure;
    }

    /**
     * This is a plain decode, so '+' becomes a space. Malformed input such as "%zz" comes back
     * unchanged.
     */
    public static String decodeSafe(String str) {
        Object createFailure;
        try {
            createFailure = URLDecoder.decode(str, "UTF-8");
        } catch (Throwable th) {
            createFailure = ExceptionUtils.toFailure(th);
        }
        return createFailure instanceof Failure ? str : (String) createFailure;
    }

    /** A link part ('+' kept, as in tel:+91...): the share parser's name for decodeFormSafe. */
    public static String dec(String str) {
        return decodeFormSafe(str);
    }

    /** A query value ('+' is a space): the share parser's name for decodeSafe. */
    public static String decQuery(String str) {
        return decodeSafe(str);
    }
}
