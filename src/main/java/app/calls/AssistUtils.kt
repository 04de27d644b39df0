/*
 * Gathers small static helpers for regex checks, string building, preference lookup, plain
 * LinearLayout creation, map copies and the My day freshness labels. Each regex helper compiles
 * its pattern on every call, so an invalid pattern throws PatternSyntaxException at the call site.
 * Helpers that take a StringBuilder write into the caller's builder, and those among them that
 * return a String return the builder's whole content. From register down, most members delegate
 * unchanged to the earlier helpers, so a change in behaviour belongs in those.
 */
package app.calls

import android.content.Context
import android.content.SharedPreferences
import android.text.format.DateUtils
import android.view.View
import android.widget.LinearLayout
import app.util.HapticFeedback
import app.util.ChainStep
import app.velmelor.DailySummary
import app.velmelor.PrefsHolder
import org.json.JSONObject
import java.util.Collections
import java.util.regex.Matcher
import java.util.regex.Pattern

object AssistUtils {
    /**
     * matches() needs the whole value to fit the pattern. With the pattern \d+, "12" matches but
     * "a12" does not.
     */
    @JvmStatic
    fun regexMatches(pattern: String, message: String, value: String): Boolean {
        return Pattern.compile(pattern).matcher(value).matches()
    }

    @JvmStatic
    fun concatToBuilder(base: String, extra: String, firstMessage: String, input: String, last: String): StringBuilder {
        return StringBuilder(base).append(extra).append(firstMessage).append(input).append(last)
    }

    /**
     * find() accepts any matching substring, so \d+ succeeds on "a12", unlike regexMatches.
     */
    @JvmStatic
    fun regexFind(pattern: String, message: String, value: String): Boolean {
        return Pattern.compile(pattern).matcher(value).find()
    }

    /**
     * Both toFloat overloads differ only in parameter order. Ints above 2^24 can lose precision:
     * 16777217 becomes 16777216f.
     */
    @JvmStatic
    fun toFloat(value: Int, context: Context, message: String): Float {
        return value.toFloat()
    }

    @JvmStatic
    fun toFloat(context: Context, message: String, value: Int): Float {
        return value.toFloat()
    }

    /**
     * Int addition wraps on overflow without an error, so sumThree(Int.MAX_VALUE, 1, 0) returns
     * Int.MIN_VALUE.
     */
    @JvmStatic
    fun sumThree(a: Int, b: Int, c: Int): Int {
        return a + b + c
    }

    @JvmStatic
    fun sumFour(a: Int, b: Int, c: Int, d: Int): Int {
        return a + b + c + d
    }

    /**
     * name selects the preferences file and mode is passed through as given. The lookup uses the
     * application context, so an Activity or a service gives the same preferences.
     */
    @JvmStatic
    fun getPrefs(mode: Int, context: Context, name: String, name2: String): SharedPreferences {
        return context.applicationContext.getSharedPreferences(name, mode)
    }

    /**
     * Orientation and gravity are set exactly as passed, and no layout params or children are
     * added.
     */
    @JvmStatic
    fun newVerticalLayout(context: Context, orientation: Int): LinearLayout {
        val layout = LinearLayout(context)
        layout.orientation = orientation
        return layout
    }

    @JvmStatic
    fun newGravityLayout(context: Context, orientation: Int, gravity: Int): LinearLayout {
        val layout = LinearLayout(context)
        layout.orientation = orientation
        layout.gravity = gravity
        return layout
    }

    /**
     * The returned ChainStep is built from message alone.
     */
    @JvmStatic
    fun createBindingHolder(input: HashMap<*, *>, message: Int): ChainStep {
        Collections.unmodifiableMap(HashMap(input))
        return ChainStep(message)
    }

    @JvmStatic
    fun createHolder(input: HashMap<*, *>, message: Int): ChainStep {
        Collections.unmodifiableMap(HashMap(input))
        return ChainStep(message)
    }

    @JvmStatic
    fun joinWithInt(count: Int, first: String, message: String): String {
        return StringBuilder(first).append(count).append(message).toString()
    }

    /**
     * replaceAll replaces every match and reads $n in the replacement as a group reference, then
     * trim drops whitespace at both edges. With \s+ and " ", the value "  a  b " becomes " a b "
     * and then "a b".
     */
    @JvmStatic
    fun regexReplaceTrim(pattern: String, message: String, value: String, replacement: String, message2: String): String {
        return Pattern.compile(pattern)
            .matcher(value)
            .replaceAll(replacement)
            .trim()
    }

    /**
     * optString gives the empty string for a missing key and the text form of a non-string value,
     * so a numeric 5 comes back as "5".
     */
    @JvmStatic
    fun optJsonString(value: String, message: String, obj: JSONObject, key: String, message2: String): String {
        return obj.optString(key)
    }

    /**
     * The builder is changed in place and its whole content is returned. A builder holding "x"
     * given ("a", "b") returns "xab" and keeps "xab".
     */
    @JvmStatic
    fun appendTwo(builder: StringBuilder, a: String, b: String): String {
        builder.append(a)
        builder.append(b)
        return builder.toString()
    }

    @JvmStatic
    fun appendFour(builder: StringBuilder, a: String, b: String, c: String, d: String): String {
        builder.append(a)
        builder.append(b)
        builder.append(c)
        builder.append(d)
        return builder.toString()
    }

    /**
     * The value is appended as "true" or "false" before text.
     */
    @JvmStatic
    fun appendBoolean(builder: StringBuilder, value: Boolean, text: String): String {
        builder.append(value)
        builder.append(text)
        return builder.toString()
    }

    @JvmStatic
    fun newBuilderFour(first: String, second: String, third: String, fourth: String, fifth: String): StringBuilder {
        return StringBuilder().append(first).append(second).append(third).append(fourth).append(fifth)
    }

    /**
     * Builds a new one-entry map on each call, keyed by clazz.
     */
    @JvmStatic
    fun <T> newClassMap(clazz: Class<*>, holder: T): HashMap<Class<*>, T> {
        val map = HashMap<Class<*>, T>()
        map[clazz] = holder
        return map
    }

    /**
     * The copy is a snapshot: later changes to input are not seen, and any write through the
     * result throws UnsupportedOperationException.
     */
    @JvmStatic
    fun unmodifiableCopy(input: HashMap<*, *>): Map<*, *> {
        return Collections.unmodifiableMap(HashMap(input))
    }

    /**
     * The Matcher comes back with no search run, so callers must call find or matches before
     * group, which otherwise throws IllegalStateException.
     */
    @JvmStatic
    fun regexMatcher(pattern: String, message: String, value: String, message2: String): Matcher {
        val matcher: Matcher = Pattern.compile(pattern).matcher(value)
        return matcher
    }

    /**
     * Same as the overload above, but the pattern comes third and the value fifth.
     */
    @JvmStatic
    fun regexMatcher(message: String, extra: String, pattern: String, message2: String, value: String): Matcher {
        return Pattern.compile(pattern).matcher(value)
    }

    @JvmStatic
    fun addConcatenated(a: String, b: String, list: ArrayList<String>) {
        list.add(a + b)
    }

    /**
     * Both overloads append four values in argument order, so (3, "/", 4, " done") adds "3/4
     * done".
     */
    @JvmStatic
    fun appendMixed(builder: StringBuilder, a: Int, separator: String, b: Int, suffix: String) {
        builder.append(a)
        builder.append(separator)
        builder.append(b)
        builder.append(suffix)
    }

    @JvmStatic
    fun appendMixed(builder: StringBuilder, prefix: String, separator: String, a: Int, suffix: String) {
        builder.append(prefix)
        builder.append(separator)
        builder.append(a)
        builder.append(suffix)
    }

    @JvmStatic
    fun appendFourInto(builder: StringBuilder, first: String, second: String, third: String, fourth: String) {
        builder.append(first)
        builder.append(second)
        builder.append(third)
        builder.append(fourth)
    }

    @JvmStatic
    fun discardCopy(map: HashMap<*, *>) {
        Collections.unmodifiableMap(HashMap(map))
    }

    @JvmStatic
    fun register(map: HashMap<*, *>) = discardCopy(map)

    @JvmStatic
    fun nest(input: HashMap<*, *>, message: Int): ChainStep = createHolder(input, message)

    @JvmStatic
    fun <T> bind(clazz: Class<*>, holder: T): HashMap<Class<*>, T> = newClassMap(clazz, holder)

    @JvmStatic
    fun wrap(input: HashMap<*, *>, message: Int): ChainStep = createBindingHolder(input, message)

    /**
     * The layout members from here on delegate unchanged to newVerticalLayout or newGravityLayout,
     * so a change to those two reaches every alias.
     */
    @JvmStatic
    fun createLinearLayout(context: Context, orientation: Int): LinearLayout = newVerticalLayout(context, orientation)

    @JvmStatic
    fun createLinearLayout(context: Context, orientation: Int, gravity: Int): LinearLayout =
        newGravityLayout(context, orientation, gravity)

    @JvmStatic
    fun newLinearLayout(context: Context, orientation: Int): LinearLayout = newVerticalLayout(context, orientation)

    @JvmStatic
    fun linearLayout(context: Context, orientation: Int): LinearLayout = newVerticalLayout(context, orientation)

    @JvmStatic
    fun newButtonRow(context: Context, orientation: Int): LinearLayout = newVerticalLayout(context, orientation)

    @JvmStatic
    fun createRow(context: Context, orientation: Int): LinearLayout = newVerticalLayout(context, orientation)

    @JvmStatic
    fun createGroup(context: Context, orientation: Int): LinearLayout = newVerticalLayout(context, orientation)

    @JvmStatic
    fun newLinearLayoutWithGravity(context: Context, orientation: Int, gravity: Int): LinearLayout =
        newGravityLayout(context, orientation, gravity)

    @JvmStatic
    fun getSharedPreferences(mode: Int, context: Context, name: String, name2: String): SharedPreferences =
        getPrefs(mode, context, name, name2)

    @JvmStatic
    fun newBuilder(first: String, second: String, third: String, fourth: String, fifth: String): StringBuilder =
        newBuilderFour(first, second, third, fourth, fifth)

    @JvmStatic
    fun finishWithBoolean(builder: StringBuilder, value: Boolean, text: String): String =
        appendBoolean(builder, value, text)

    /**
     * Adds the text with the suffix after it.
     */
    @JvmStatic
    fun addSuffixed(text: String, suffix: String, list: ArrayList<String>) = addConcatenated(text, suffix, list)

    /**
     * (5, "~", " min saved") gives "~5 min saved".
     */
    @JvmStatic
    fun wrapNumber(count: Int, first: String, message: String): String = joinWithInt(count, first, message)

    /**
     * The light tick a tap on a small control gives.
     */
    @JvmStatic
    fun tap(view: View) = HapticFeedback.performTickHaptic(view)

    /**
     * My day's two labels for the cached team summary [summary]: how fresh it is ("Updated 5 minutes ago") and the
     * context line above the rows, the first line of [error] (null without one; the summary shows its own notes).
     */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun computeFreshnessLabels(summary: DailySummary, error: String?, prefs: PrefsHolder): Pair<String, String?> {
        // The span from asOf to the device clock is reported in whole minutes at the finest. An
        // asOf in the future reads as a time still to come, not as time ago.
        val ago = DateUtils.getRelativeTimeSpanString(summary.asOf, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
        // Only the first line of error is kept. An empty error gives an empty line rather than
        // null, and a null error gives null.
        return Pair("Updated $ago", error?.lineSequence()?.firstOrNull())
    }
}
