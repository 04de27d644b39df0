/*
 * Wraps one value under an integer kind and casts that value to whatever type each method needs,
 * so a method works only on an instance built with a matching value, and a mismatch throws
 * ClassCastException. The content getters read a ContentInfo, and accept sends a Parcelable
 * request to a Binder service. reportResult logs a profile-install code and stores it on a
 * receiver. The position methods use a PrefStore, json and containsHashedKey read a File, and
 * getOrCompute uses a concurrent map of futures.
 */
package app.profile

import android.content.ClipData
import android.os.Parcel
import android.util.Log
import android.view.ContentInfo
import androidx.profileinstaller.ProfileInstallReceiver
import android.os.Parcelable
import app.aidl.AidlProxy
import app.callback.ResultCallbackBinder
import com.google.android.gms.common.api.internal.RemoteCall
import com.google.android.gms.common.internal.BaseGmsClient
import com.google.android.gms.tasks.TaskCompletionSource
import app.form.PrefStore
import app.install.ResultCallback
import app.bubble.Offset
import app.bubble.PositionKey
import app.bubble.Side
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import org.json.JSONObject

/**
 * Holds a [kind] code and a [value] whose meaning depends on the use: a wrapped
 * [ContentInfo], a profile-install receiver, a preference store of positions,
 * a JSON file of hashed keys, a cache of running computations or a remote request.
 */
class PayloadWrapper(val kind: Int, val value: Any?) : ContentPayload, RemoteCall<BaseGmsClient<*>, TaskCompletionSource<Void?>>, ResultCallback {

    /**
     * The source argument is ignored; only kind and value are kept.
     */
    constructor(source: Any?, kind: Int, value: Any?) : this(kind, value)

    /**
     * The no-argument form is the caching kind with an empty concurrent map, which is the shape
     * getOrCompute casts value to.
     */
    constructor() : this(Kind_CACHING, ConcurrentHashMap<String, CompletableFuture<Any>?>())

    constructor(info: ContentInfo) : this(Kind_CONTENT_INFO, info)

    override fun getClip(): ClipData {
        return (value as ContentInfo).clip
    }

    override fun accept(client: BaseGmsClient<*>, completion: TaskCompletionSource<Void?>) {
        when (kind) {
            // Kind 2 expects no reply, so the task is completed with null as soon as the one-way
            // call is sent.
            2 -> {
                val task = completion
                val service = client.service as AidlProxy
                val request = value as Parcelable
                val parcel = Parcel.obtain()
                parcel.writeInterfaceToken(service.mDescriptor)
                parcel.writeTypedObject(request, 0)
                try {
                    // one-way transaction
                    service.mRemote.transact(1, parcel, null, 1)
                } finally {
                    parcel.recycle()
                }
                task.setResult(null)
            }
            else -> {
                val task = completion
                // The task goes into a callback binder written ahead of the request, and it is not
                // completed here, so finishing it is left to that callback.
                val callback = ResultCallbackBinder(task, 1)
                val service = client.service as AidlProxy
                val request = value as Parcelable
                val parcel = Parcel.obtain()
                parcel.writeInterfaceToken(service.mDescriptor)
                parcel.writeStrongBinder(callback)
                parcel.writeTypedObject(request, 0)
                parcel.writeStrongBinder(null)
                try {
                    service.mRemote.transact(2, parcel, null, 1)
                } finally {
                    parcel.recycle()
                }
            }
        }
    }

    override fun getFlags(): Int {
        return (value as ContentInfo).flags
    }

    override fun reportDiagnostic() {
        Log.d("ProfileInstaller", DIAGNOSTIC_PROFILE_IS_COMPRESSED)
    }

    override fun getWrapped(): ContentInfo {
        return value as ContentInfo
    }

    override fun reportResult(resultCode: Int, data: Any?) {
        val resultCodeName: String
        // Unknown codes map to an empty name, which is still logged.
        resultCodeName = when (resultCode) {
            RESULT_INSTALL_SUCCESS -> "RESULT_INSTALL_SUCCESS"
            RESULT_ALREADY_INSTALLED -> "RESULT_ALREADY_INSTALLED"
            RESULT_UNSUPPORTED_ART_VERSION -> "RESULT_UNSUPPORTED_ART_VERSION"
            RESULT_NOT_WRITABLE -> "RESULT_NOT_WRITABLE"
            RESULT_DESIRED_FORMAT_UNSUPPORTED -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            RESULT_BASELINE_PROFILE_NOT_FOUND -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            RESULT_IO_EXCEPTION -> "RESULT_IO_EXCEPTION"
            RESULT_PARSE_EXCEPTION -> "RESULT_PARSE_EXCEPTION"
            RESULT_INSTALL_SKIP_FILE_SUCCESS -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            RESULT_DELETE_SKIP_FILE_SUCCESS -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }

        // Only these three failure codes log at error level with data as the cause, so for them
        // data must be a Throwable or null, or the cast throws.
        if ((resultCode == RESULT_BASELINE_PROFILE_NOT_FOUND
                    || resultCode == RESULT_IO_EXCEPTION
                    || resultCode == RESULT_PARSE_EXCEPTION)
        ) {
            Log.e("ProfileInstaller", resultCodeName, data as Throwable?)
        } else {
            Log.d("ProfileInstaller", resultCodeName)
        }
        (value as ProfileInstallReceiver).resultCode = resultCode
    }

    override fun getSource(): Int {
        return (value as ContentInfo).source
    }

    /**
     * Runs [settings] for [key], sharing its result with callers that ask for the
     * same key while it is still running.
     */
    fun getOrCompute(key: String, settings: () -> Any): Any {
        @Suppress("UNCHECKED_CAST")
        val cache = value as ConcurrentHashMap<String, CompletableFuture<Any>?>

        val f = CompletableFuture<Any>()
        // putIfAbsent decides which caller runs the work. For example, if A and B both ask for
        // "k", A inserts f and computes, while B finds A's future and blocks until it finishes.
        val previous = cache.putIfAbsent(key, f)
        if (previous != null) {
            try {
                return previous.get()
            } catch (e: ExecutionException) {
                // Unwraps the other caller's failure so waiters see the same exception the
                // computing caller threw.
                throw e.cause ?: e
            }
        }
        try {
            val v = settings()
            f.complete(v)
            return v
        } catch (throwable: Throwable) {
            f.completeExceptionally(throwable)
            throw throwable
        } finally {
            // Passing f removes only this call's own future, never a newer one. Because the entry
            // goes away once the work is done, results are not kept, and a later call for the same
            // key runs settings again.
            cache.remove(key, f)
        }
    }

    /**
     * Returns `true` if the JSON file has an entry for the first 16 hex digits
     * of the SHA-1 of [key].
     */
    @Synchronized
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun containsHashedKey(key: String): Boolean {
        // The file is reread and parsed on every call.
        val jsonObject = json
        val digest = MessageDigest.getInstance("SHA-1")
        val hash = digest.digest(key.toByteArray(Charsets.UTF_8))
        val hexString = StringBuilder()
        hash.forEach {
            // Java formats a negative Byte with %02x as its unsigned value, so each of the 20
            // SHA-1 bytes gives two lowercase hex digits, 40 in all.
            hexString.append(
                String.format(
                    "%02x",
                    it
                )
            )
        }

        return jsonObject.has(hexString.toString().take(16))
    }

    /** Reads the saved [Offset] for [key], or `null` if none is saved or it can't be parsed. */
    fun readPosition(key: PositionKey): Offset? {
        // Keys are namespaced with "pos_" so they match what writePosition stores.
        val raw = (value as PrefStore).readString("pos_" + key.key) ?: return null

        // format: "L:0.9650" or "R:0.9650"
        if (raw.length < 3 || raw[1] != ':') return null
        val side = when (raw[0]) {
            'L' -> Side.LEFT
            'R' -> Side.RIGHT
            else -> return null
        }
        val rationale = raw.substring(2)

        // Values such as "R:0.5" give RIGHT and 0.5, and "L:1.7" parses but is clamped to 1.0
        // below. Text that is not a number, like "L:x", returns null.
        val f: Float? = rationale.toFloatOrNull()
        val v = f ?: return null
        // NaN is rejected because coerceIn would not bring it into range.
        if (v.isNaN()) return null
        return Offset(side, v.coerceIn(0f, 1f))
    }

    /** The JSON object stored in the file, or an empty one if it can't be read or parsed. */
    val json: JSONObject
        get() {
            // Any failure, such as a missing file, bad JSON or a value that is not a File, yields
            // an empty object instead of throwing.
            return runCatching {
                JSONObject(
                    (value as File).readText(
                        Charsets.UTF_8
                    )
                )
            }.getOrElse {
                JSONObject()
            }
        }

    /** Saves [offset] for [key], overwriting a previous value. */
    fun writePosition(key: PositionKey, offset: Offset) {
        // Locale.ROOT keeps a dot as the decimal separator, so toFloatOrNull in readPosition can
        // parse it back. For example, LEFT with 0.96503 is stored as "L:0.9650".
        val prefix = if (offset.side == Side.LEFT) "L:" else "R:"
        (value as PrefStore).putString(
            "pos_" + key.key,
            prefix + java.lang.String.format(
                Locale.ROOT,
                "%.4f",
                offset.y.coerceIn(0f, 1f)
            )
        )
    }

    override fun toString(): String {
        // Only the string and ContentInfo kinds get a custom form, and the rest fall back to the
        // default object text.
        when (kind) {
            Kind_COMPRESSED_BACKUP -> return "<" + value as String + ">"
            Kind_CONTENT_INFO -> return "ContentInfoCompat{" + value + "}"
            else -> return super.toString()
        }
    }

    companion object {
        const val RESULT_DELETE_SKIP_FILE_SUCCESS: Int = 11

        const val RESULT_ALREADY_INSTALLED: Int = 2

        const val DIAGNOSTIC_PROFILE_IS_COMPRESSED: String = "DIAGNOSTIC_PROFILE_IS_COMPRESSED"

        const val RESULT_NOT_WRITABLE: Int = 4

        const val RESULT_PARSE_EXCEPTION: Int = 8

        const val RESULT_INSTALL_SUCCESS: Int = 1

        const val RESULT_DESIRED_FORMAT_UNSUPPORTED: Int = 5

        const val RESULT_IO_EXCEPTION: Int = 7

        const val RESULT_INSTALL_SKIP_FILE_SUCCESS: Int = 10

        const val RESULT_UNSUPPORTED_ART_VERSION: Int = 3

        const val RESULT_BASELINE_PROFILE_NOT_FOUND: Int = 6

        /** [value] is a wrapped [ContentInfo]. */
        private const val Kind_CONTENT_INFO = 8

        /** [value] is a string shown in angle brackets by [toString]. */
        private const val Kind_COMPRESSED_BACKUP = 7

        /** [value] is the cache used by [getOrCompute]. */
        private const val Kind_CACHING: Int = 3
    }
}
