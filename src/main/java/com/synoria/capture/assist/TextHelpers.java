package com.synoria.capture.assist;

import android.content.Context;

import com.google.firebase.encoders.EncodingException;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Shared string builders, hash folds and throw helpers. The hash folds add a field's hash to the
 * running value and multiply by the given factor (31), the way data classes hash their fields.
 * Where a builder takes a number and a text, the text comes first in the result.
 */
public final class TextHelpers {
    private TextHelpers() {
    }

    /** The exception an encoder throws for a value it cannot take; the caller throws it. */
    public static ClassCastException classCastFor(Object obj) {
        return new ClassCastException(obj == null ? "null" : obj.getClass().getName());
    }

    /** The exception a fallback encoder throws for a type that has no encoder; the caller throws it. */
    public static EncodingException throwSyntheticException(Object obj) {
        return new EncodingException("Couldn't find encoder for type "
                + (obj == null ? "null" : obj.getClass().getCanonicalName()));
    }

    /** The parts, each as its text, with the separator between them. */
    public static String join(CharSequence separator, Iterable<?> parts) {
        StringBuilder out = new StringBuilder();
        boolean first = true;
        for (Object part : parts) {
            if (!first) out.append(separator);
            out.append(part);
            first = false;
        }
        return out.toString();
    }

    public static String concat(Object a, Object b) {
        return String.valueOf(a) + b;
    }

    public static String concat(Object a, Object b, Object c, Object d, Object e) {
        return new StringBuilder().append(a).append(b).append(c).append(d).append(e).toString();
    }

    public static String concat3(Object a, Object b, Object c) {
        return new StringBuilder().append(a).append(b).append(c).toString();
    }

    public static String concat4(Object a, Object b, Object c, Object d) {
        return new StringBuilder().append(a).append(b).append(c).append(d).toString();
    }

    public static String concatFour(Object a, Object b, Object c, Object d) {
        return concat4(a, b, c, d);
    }

    public static String concatTwoPlain(Object a, Object b) {
        return String.valueOf(a) + b;
    }

    public static String concatThreePlain(Object a, Object b, Object c) {
        return concat3(a, b, c);
    }

    public static String concatTwoBuilder(Object a, Object b) {
        return new StringBuilder().append(a).append(b).toString();
    }

    public static String concatThreeBuilder(Object a, Object b, Object c) {
        return new StringBuilder().append(a).append(b).append(c).toString();
    }

    public static String concatFourBuilder(Object a, Object b, Object c, Object d) {
        return new StringBuilder().append(a).append(b).append(c).append(d).toString();
    }

    public static String concatFiveBuilder(Object a, Object b, Object c, Object d, Object e) {
        return concat(a, b, c, d, e);
    }

    /** Fails as a null check on checked (named by expression) would, then joins a, b and c. */
    public static String concatTailAfterCheck(Object checked, String expression, Object a, Object b, Object c) {
        Objects.requireNonNull(checked, expression);
        return concat3(a, b, c);
    }

    /** prefix followed by the number: (42, "#") gives "#42". */
    public static String concatIntAndString(int value, String prefix) {
        return prefix + value;
    }

    public static String concatIntAndString(long value, String prefix) {
        return prefix + value;
    }

    public static String numberWithPrefix(int value, String prefix) {
        return prefix + value;
    }

    public static String numberWithPrefix(long value, String prefix) {
        return prefix + value;
    }

    public static String selectionKeyFor(int value, String prefix) {
        return prefix + value;
    }

    public static String indexedKey(int index, String prefix) {
        return prefix + index;
    }

    /** (17, 0, "v", ".") gives "v17.0". */
    public static String joinNumbers(int first, int second, String prefix, String separator) {
        return prefix + first + separator + second;
    }

    /** (42, "#") gives "#42". */
    public static String join(int value, String prefix) {
        return prefix + value;
    }

    public static String join(Object first, String separator, Object second) {
        return String.valueOf(first) + separator + second;
    }

    public static String join(String separator, Iterable<?> parts) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object part : parts) {
            if (!first) {
                sb.append(separator);
            }
            sb.append(part);
            first = false;
        }
        return sb.toString();
    }

    public static String surround(Object prefix, Object middle, Object suffix) {
        return concat3(prefix, middle, suffix);
    }

    public static void appendFields(StringBuilder builder, boolean a, String label, boolean b, String label2) {
        builder.append(a).append(label).append(b).append(label2);
    }

    public static void appendAllParts(StringBuilder builder, boolean a, String label, boolean b, String label2) {
        appendFields(builder, a, label, b, label2);
    }

    public static int hashCombineString(int hash, int factor, String value) {
        return (hash + Objects.hashCode(value)) * factor;
    }

    public static int hashCombineInt(int value, int hash, int factor) {
        return (hash + Integer.hashCode(value)) * factor;
    }

    public static int hashCombineBoolean(int hash, int factor, boolean value) {
        return (hash + Boolean.hashCode(value)) * factor;
    }

    public static int hashCombineObject(Object value, int hash, int factor) {
        return (hash + Objects.hashCode(value)) * factor;
    }

    public static int mixHash(int hash, int factor, String value) {
        return hashCombineString(hash, factor, value);
    }

    public static int mixHash(int value, int hash, int factor) {
        return hashCombineInt(value, hash, factor);
    }

    public static int mixInt(int value, int hash, int factor) {
        return hashCombineInt(value, hash, factor);
    }

    public static int mixBoolean(int hash, int factor, boolean value) {
        return hashCombineBoolean(hash, factor, value);
    }

    public static float toFloat(int value, Context context, String name) {
        return value;
    }

    public static void closeResource(AutoCloseable closer) throws Exception {
        closer.close();
    }

    /** Replaces every match of pattern in value; the two names are the steps' labels only. */
    public static String replaceAllRegex(String pattern, String compileName, String value, String replacement, String replaceName) {
        return Pattern.compile(pattern).matcher(value).replaceAll(replacement);
    }

    /** Fails on a missing candidate. */
    public static void requireCandidate(Object candidate) {
        Objects.requireNonNull(candidate);
    }

    /**
     * A capture of shared [files] for the overlay's form: [text] and [label] as typed (may be
     * empty), opened as [options]' capture type and marked as coming from [source].
     */
    public static app.overlay.CaptureRequest buildRequest(String text, String label, java.util.List<app.attachment.SharedFile> files,
            sharing.SharedFileOptions options, String source) {
        app.overlay.CaptureRequest request = new app.overlay.CaptureRequest(text, null, label.isEmpty() ? null : label,
                System.currentTimeMillis(), source, false, options.getCaptureType(), null);
        request.setFiles(files);
        return request;
    }
}
