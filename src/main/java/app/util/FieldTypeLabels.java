/*
 * Maps a field type string to a short label for display. The three numeric types give "Number",
 * date and datetime give "Date", selection gives "Choice", boolean gives "Yes / no", many2one
 * gives "Choose one" and many2many gives "Choose several". Every other string gives "Text",
 * including html, text and unknown types.
 */
package app.util;

public abstract class FieldTypeLabels {
    public static final String labelForFieldType(String fieldType) {
        // Dispatches on the string's hash, then re-checks each case with equals, so a different
        // string that shares a hash breaks out to the fallback. A null fieldType throws
        // NullPointerException here.
        switch (fieldType.hashCode()) {
            case -1715965556:
                if (!fieldType.equals("selection")) {
                    break;
                } else {
                    return "Choice";
                }
            case -332506163:
                if (!fieldType.equals("monetary")) {
                    break;
                } else {
                    return "Number";
                }
            case 3076014:
                if (!fieldType.equals("date")) {
                    break;
                } else {
                    return "Date";
                }
            // html and text are matched but only break, so they reach the same fallback as an
            // unknown type; "html" gives "Text".
            case 3213227:
                if (!fieldType.equals("html")) {
                    break;
                }
                break;
            case 3556653:
                if (!fieldType.equals("text")) {
                    break;
                }
                break;
            case 64711720:
                if (!fieldType.equals("boolean")) {
                    break;
                } else {
                    return "Yes / no";
                }
            case 97526364:
                if (!fieldType.equals("float")) {
                    break;
                } else {
                    return "Number";
                }
            case 143861715:
                if (!fieldType.equals("many2one")) {
                    break;
                } else {
                    return "Choose one";
                }
            case 164674194:
                if (!fieldType.equals("many2many")) {
                    break;
                } else {
                    return "Choose several";
                }
            case 1793702779:
                if (!fieldType.equals("datetime")) {
                    break;
                } else {
                    return "Date";
                }
            case 1958052158:
                if (!fieldType.equals("integer")) {
                    break;
                } else {
                    return "Number";
                }
        }
        // Fallback for html, text and any type not matched above.
        return "Text";
    }
}
