/*
 * Fills %s placeholders in a template with argument strings. Null arguments and a toString that
 * throws an Exception are turned into text instead of failing the call.
 */
package app.util;

import com.synoria.capture.assist.TextHelpers;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class StringFormats {
    public static String lenientFormat(String template, Object... args) {
        // Converts the arguments in place, overwriting the caller's array when one was passed
        // directly. A null argument becomes the text null.
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            args[i] = arg == null ? "null" : lenientToString(arg);
        }
        // The extra 16 characters per argument are only a capacity guess.
        StringBuilder sb = new StringBuilder(template.length() + (args.length * 16));
        int templateStart = 0;
        int argIndex = 0;
        while (argIndex < args.length) {
            // Only the literal %s counts as a placeholder. Placeholders left over stay as written,
            // so ("%s and %s", "a") gives "a and %s".
            int placeholderStart = template.indexOf("%s", templateStart);
            if (placeholderStart == -1) {
                break;
            }
            sb.append(template, templateStart, placeholderStart);
            sb.append(args[argIndex]);
            argIndex++;
            templateStart = placeholderStart + 2;
        }
        sb.append(template, templateStart, template.length());
        // Arguments without a matching placeholder are appended in brackets.
        if (argIndex < args.length) {
            // ("x=%s", 1, 2) gives "x=1 [2]".
            sb.append(" [");
            sb.append(args[argIndex]);
            for (int i = argIndex + 1; i < args.length; i++) {
                sb.append(", ");
                sb.append(args[i]);
            }
            sb.append(']');
        }
        return sb.toString();
    }

    private static String lenientToString(Object obj) {
        // A toString that throws an Exception is logged at WARNING. It is replaced by a marker
        // naming the object's class, its identity hash in hex and the exception class.
        try {
            return obj.toString();
        } catch (Exception e) {
            String concatThreePlain = TextHelpers.concatThreePlain(obj.getClass().getName(), "@", Integer.toHexString(System.identityHashCode(obj)));
            Logger.getLogger("com.google.common.base.Strings").logp(Level.WARNING, "com.google.common.base.Strings", "lenientToString", "Exception during lenientFormat for ".concat(concatThreePlain), e);
            return TextHelpers.concatFiveBuilder("<", concatThreePlain, " threw ", e.getClass().getName(), ">");
        }
    }
}
