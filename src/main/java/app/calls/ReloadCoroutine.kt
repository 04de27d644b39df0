/*
 * A suspend function object that resolves one number key and then redraws the call list. It uses
 * the shared cache if it holds a result, or loads one on the IO dispatcher. A result is stored and
 * marked on every matching item, busy is cleared, and the list is re-rendered through
 * CallsScreen.renderCalls with all shared refs. When nothing is found, it calls the function held
 * in pump instead.
 */
package app.calls

import android.content.Context
import android.widget.LinearLayout
import app.ui.Navigator
import app.ui.WidgetKit
import app.ui3.ChipButton
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.ArrayList
import java.util.HashMap

class ReloadCoroutine(
    val cache: HashMap<String, LookupResult?>,
    val key: String,
    val items: ArrayList<RuleMatch>,
    val busy: Ref.BooleanRef,
    val pump: Ref.ObjectRef<Any?>,
    val loader: CallLogReader,
    val container: LinearLayout,
    val visible: Ref.BooleanRef,
    val context2: Context,
    val adapter: ChipButton,
    val selected: Ref.BooleanRef,
    val counter: Ref.IntRef,
    val result: Ref.ObjectRef<String>,
    val renderer: CallsScreen,
    val settings: Navigator,
    val theme: WidgetKit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // Cached result first; otherwise load it on the IO dispatcher.
        val call: LookupResult? = cache[key] ?: withContext(Dispatchers.IO) { loader.lookup(key) }
        if (call != null) {
            // A fresh load is cached here, so later runs for the same key skip the IO call; only
            // non-null results are ever stored.
            cache[key] = call
            items.forEach { if (it.call.number == key) { it.lookup = call
                it.loaded = true} }
        }
        // busy is cleared on both outcomes, found or not, before rendering or calling pump.
        busy.element = false
        if (call != null) {
            CallsScreen.renderCalls(
                container,
                visible,
                context2,
                items,
                adapter,
                selected,
                counter,
                result,
                renderer,
                settings,
                theme,
                pump
            )
        } else {
            // A null pump is reported as an uninitialized lateinit. Otherwise it is called as a
            // no-argument function and its return value is ignored.
            val next = pump.element
                ?: throw UninitializedPropertyAccessException("lateinit property pump has not been initialized")
            (next as () -> Any?)()
        }
    }
}
