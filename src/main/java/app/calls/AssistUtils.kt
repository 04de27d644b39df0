package app.calls

import android.content.Context
import android.content.SharedPreferences
import android.widget.LinearLayout
import app.activity.RegistrarSupport
import app.util.ChainStep
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.rb
import org.json.JSONObject
import java.util.Collections
import java.util.regex.Matcher
import java.util.regex.Pattern

object AssistUtils {
    /**
     * The whole value must match; regexFind accepts a match anywhere. Both compile the pattern on
     * every call.
     */
    fun regexMatches(pattern: String, message: String, value: String): Boolean {
        return Pattern.compile(pattern).matcher(value).matches()
    }

    fun concatToBuilder(base: String, extra: String, firstMessage: String, input: String, last: String): StringBuilder {
        return StringBuilder(base).append(extra).append(firstMessage).append(input).append(last)
    }

    fun regexFind(pattern: String, message: String, value: String): Boolean {
        return Pattern.compile(pattern).matcher(value).find()
    }

    fun toFloat(value: Int, context: Context, message: String): Float {
        return value.toFloat()
    }

    fun toFloat(context: Context, message: String, value: Int): Float {
        return value.toFloat()
    }

    /**
     * Int addition wraps silently on overflow.
     */
    fun sumThree(a: Int, b: Int, c: Int): Int {
        return rb.b(a) + b + c
    }

    fun sumFour(a: Int, b: Int, c: Int, d: Int): Int {
        return rb.b(a) + b + c + d
    }

    /**
     * Uses the application context, so the caller's context is not held by the returned
     * preferences.
     */
    fun getPrefs(mode: Int, context: Context, name: String, name2: String): SharedPreferences {
        return context.applicationContext.getSharedPreferences(name, mode)
    }

    fun newVerticalLayout(context: Context, orientation: Int): LinearLayout {
        val layout = LinearLayout(context)
        layout.orientation = orientation
        return layout
    }

    fun newGravityLayout(context: Context, orientation: Int, gravity: Int): LinearLayout {
        val layout = LinearLayout(context)
        layout.orientation = orientation
        layout.gravity = gravity
        return layout
    }

    fun createBindingHolder(input: HashMap<*, *>, message: Int): ChainStep {
        Collections.unmodifiableMap(HashMap(input))
        return ChainStep(message)
    }

    fun createHolder(input: HashMap<*, *>, message: Int): RegistrarSupport {
        Collections.unmodifiableMap(HashMap(input))
        return RegistrarSupport(message)
    }

    fun joinWithInt(count: Int, first: String, message: String): String {
        return StringBuilder(first).append(count).append(message).toString()
    }

    /**
     * Trims after replacing, so whitespace a replacement leaves at either end is removed too.
     */
    fun regexReplaceTrim(pattern: String, message: String, value: String, replacement: String, message2: String): String {
        return Pattern.compile(pattern)
            .matcher(value)
            .replaceAll(replacement)
            .trim()
    }

    /**
     * Returns an empty string when the key is missing.
     */
    fun optJsonString(value: String, message: String, obj: JSONObject, key: String, message2: String): String {
        return obj.optString(key)
    }

    /**
     * Mutates the caller's builder and returns its whole contents, not just the appended parts.
     */
    fun appendTwo(builder: StringBuilder, a: String, b: String): String {
        builder.append(a)
        builder.append(b)
        return builder.toString()
    }

    fun appendFour(builder: StringBuilder, a: String, b: String, c: String, d: String): String {
        builder.append(a)
        builder.append(b)
        builder.append(c)
        builder.append(d)
        return builder.toString()
    }

    /**
     * The Boolean is appended as "true" or "false".
     */
    fun appendBoolean(builder: StringBuilder, value: Boolean, text: String): String {
        builder.append(value)
        builder.append(text)
        return builder.toString()
    }

    fun newBuilderFour(first: String, second: String, third: String, fourth: String, fifth: String): StringBuilder {
        return StringBuilder().append(first).append(second).append(third).append(fourth).append(fifth)
    }

    /**
     * Returns a mutable map holding exactly one entry.
     */
    fun newClassMap(clazz: Class<*>, holder: ChainStep): HashMap<Class<*>, ChainStep> {
        val map = HashMap<Class<*>, ChainStep>()
        map[clazz] = holder
        return map
    }

    fun newClassMap(clazz: Class<*>, holder: RegistrarSupport): HashMap<Class<*>, RegistrarSupport> {
        val map = HashMap<Class<*>, RegistrarSupport>()
        map[clazz] = holder
        return map
    }

    /**
     * Copies first, so later changes to input do not show. Writes to the result throw
     * UnsupportedOperationException.
     */
    fun unmodifiableCopy(input: HashMap<*, *>): Map<*, *> {
        return Collections.unmodifiableMap(HashMap(input))
    }

    /**
     * The matcher starts unpositioned; call find or matches before reading groups.
     */
    fun regexMatcher(pattern: String, message: String, value: String, message2: String): Matcher {
        val matcher: Matcher = Pattern.compile(pattern).matcher(value)
        return matcher
    }

    fun regexMatcher(message: String, extra: String, pattern: String, message2: String, value: String): Matcher {
        return Pattern.compile(pattern).matcher(value)
    }

    fun addConcatenated(a: String, b: String, list: ArrayList<String>) {
        list.add(a + b)
    }

    fun appendMixed(builder: StringBuilder, a: Int, separator: String, b: Int, suffix: String) {
        builder.append(a)
        builder.append(separator)
        builder.append(b)
        builder.append(suffix)
    }

    fun appendMixed(builder: StringBuilder, prefix: String, separator: String, a: Int, suffix: String) {
        builder.append(prefix)
        builder.append(separator)
        builder.append(a)
        builder.append(suffix)
    }

    fun appendFourInto(builder: StringBuilder, first: String, second: String, third: String, fourth: String) {
        builder.append(first)
        builder.append(second)
        builder.append(third)
        builder.append(fourth)
    }

    fun discardCopy(map: HashMap<*, *>) {
        Collections.unmodifiableMap(HashMap(map))
    }
}
