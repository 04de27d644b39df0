/*
 * Converts settings between JSON and SettingsData and keeps them within fixed limits.
 * parseSettings reads each section, falling back to defaults for missing or mistyped values,
 * builds a SettingsData and passes it through sanitize. sanitize clamps numbers into ranges, drops
 * invalid names, types and duplicates, and caps list sizes. toJson writes the same shape back,
 * tagged with format and version, and can leave out the bubble visibility state and the tour flag.
 * validate checks largely the same limits without changing anything and returns readable problem
 * messages, so a caller can show why a settings object would be altered.
 */
package app.form

import app.activity.JsonOptions
import app.bubble.BarsMode
import app.bubble.BubbleHand
import app.bubble.BubbleOptions
import app.bubble.BubbleSize
import app.bubble.TabStyle
import app.capture.model.FileTypes
import app.menu.LauncherConfig
import app.menu.ModelSearch
import app.menu.ShortcutSpec
import app.util.ShortcutBuilder
import org.json.JSONArray
import org.json.JSONObject

/** Разбор, нормализация, запись и проверка настроек в формате `oqc.settings`. */
internal object SettingsCodec {

    /**
     * Field names start with a lowercase letter or an underscore, followed by up to 63 more
     * characters from a-z, 0-9 or underscore, so 64 characters at most. "1st" and "Name" fail;
     * "_x1" passes.
     */
    @JvmField
    val FIELD_NAME = Regex("^[a-z_][a-z0-9_]{0,63}$")

    @JvmField
    val MIME_TYPE = Regex("^[a-z0-9][a-z0-9.+-]*/([a-z0-9][a-z0-9.+-]*|\\*)$")

    /**
     * One to eight lowercase letters or digits with no dot: "pdf" passes, while ".pdf" and
     * "tar.gz" fail.
     */
    @JvmField
    val EXTENSION = Regex("^[a-z0-9]{1,8}$")

    /**
     * Matches U+0000 through U+001F and U+007F, so a tab or newline inside a value counts as a
     * control character.
     */
    @JvmField
    val CONTROL_CHARS = Regex("[\u0000-\u001f\u007f]")

    /**
     * Only a real JSON boolean is used; the string "true", a number, a missing key or a null
     * object all give the default.
     */
    fun readBoolean(json: JSONObject?, key: String, default: Boolean): Boolean =
        if (json != null && json.opt(key) is Boolean) json.getBoolean(key) else default

    /**
     * Any JSON number is accepted and truncated by toInt, so 12.9 becomes 12. A numeric string
     * such as "30", a missing key or a null object gives the default. The argument order differs
     * from readBoolean.
     */
    fun readInt(default: Int, key: String, json: JSONObject?): Int =
        (json?.opt(key) as? Number)?.toInt() ?: default

    /** Только строковые элементы массива; прочие пропускаются. */
    fun stringList(array: JSONArray?): ArrayList<String> {
        val result = ArrayList<String>()
        // A null array gives an empty range, so the !! below is only reached with a non-null
        // array. The result keeps array order and duplicates.
        for (i in 0 until (array?.length() ?: 0)) {
            (array!!.opt(i) as? String)?.let { result.add(it) }
        }
        return result
    }

    /**
     * Every section is optional: a missing or wrongly typed section falls back to the defaults
     * written here or to the type's own constructor defaults. The assembled result always goes
     * through sanitize before it is returned. The format and version keys written by toJson are
     * not read here.
     */
    fun parseSettings(json: JSONObject): SettingsData {
        val defaults = linkedMapOf<String, Map<String, String>>()
        val defaultsJson = json.optJSONObject("defaults")
        // Each model's defaults are read with optString, one entry per key, and a model whose
        // value is not an object is skipped. Unknown models and invalid fields are removed later
        // by sanitize.
        defaultsJson?.keys()?.forEach { model ->
            defaultsJson.optJSONObject(model)?.let { obj ->
                defaults[model] = obj.keys().asSequence().map { key -> key to obj.optString(key) }.toMap()
            }
        }

        val requiredOverrides = linkedMapOf<String, Set<String>>()
        val requiredJson = json.optJSONObject("requiredOverrides")
        // A model whose value is not an array gets an empty set through stringList(null), and
        // sanitize then drops that model.
        requiredJson?.keys()?.forEach { model ->
            requiredOverrides[model] = stringList(requiredJson.optJSONArray(model)).toSet()
        }

        val limits = json.optJSONObject("limits")
        val contact = json.optJSONObject("privacy")
        val retention = json.optJSONObject("retention")
        val searchJson = json.optJSONObject("search")
        // Entries that are not objects are skipped before CustomModels.parseModel runs; validation
        // and the cap of 20 happen in sanitize.
        val customModels = json.optJSONArray("customModels")
            .let { array -> (0 until (array?.length() ?: 0)).mapNotNull { array?.optJSONObject(it) } }
            .map(CustomModels::parseModel)
        val allowedActions = stringList(json.optJSONArray("allowedActions")).toSet()
        // A missing models array falls back to ModelSearch.modelNames, but an empty array stays
        // empty here and only falls back in sanitize. recentsMax defaults to 30 and is clamped to
        // 5..30 later.
        val searchOptions = SearchOptions(
            models = searchJson?.optJSONArray("models")?.let { stringList(it) } ?: ModelSearch.modelNames,
            autoOpenSingle = readBoolean(searchJson, "autoOpenSingle", false),
            recentsMax = readInt(30, "recentsMax", searchJson)
        )

        val appsJson = json.optJSONObject("apps")
        // Without an apps object, every launcher setting comes from LauncherConfig() unchanged.
        val launcher = if (appsJson == null) {
            LauncherConfig()
        } else {
            val base = LauncherConfig()
            val enabled = linkedMapOf<String, Boolean>()
            val enabledJson = appsJson.optJSONObject("enabled")
            if (enabledJson != null) {
                // At most 1000 keys are read. Keys that fail idPattern or whose values are not
                // booleans still count toward that limit.
                for (key in enabledJson.keys().asSequence().take(1000)) {
                    if (LauncherConfig.idPattern.matches(key) && enabledJson.opt(key) is Boolean) {
                        enabled[key] = enabledJson.getBoolean(key)
                    }
                }
            }
            val custom = ArrayList<ShortcutSpec>()
            val customIds = HashSet<String>()
            val customJson = appsJson.optJSONArray("custom")
            if (customJson != null) {
                // Only the first 50 array slots are examined, and a slot that is not an object
                // still uses up one of them.
                for (i in 0 until minOf(customJson.length(), 50)) {
                    val itemJson = customJson.optJSONObject(i) ?: continue
                    val keywordsJson = itemJson.optJSONArray("keywords")
                    // Unlike stringList, no keyword slot is skipped here: each index produces one
                    // optString result.
                    val keywords = (0 until (keywordsJson?.length() ?: 0)).map { keywordsJson!!.optString(it) }
                    // Building and checking the shortcut is left to ShortcutBuilder; a null item
                    // means the entry was refused, and it is ignored.
                    val item = ShortcutBuilder.buildShortcut(
                        itemJson.optString("id"),
                        itemJson.optString("label"),
                        itemJson.optString("icon"),
                        itemJson.optString("url"),
                        itemJson.optString("model"),
                        keywords
                    ).item
                    // Повторный id пользовательского ярлыка не добавляется.
                    if (item != null && customIds.add(item.id)) {
                        custom.add(item)
                    }
                }
            }
            // Uses customIds, so this must run after the custom shortcuts are parsed. Any id that
            // isNewCustomId reports for these ids is dropped from enabled, order and pinned.
            val enabledKnown = enabled.filterKeys { !ShortcutBuilder.isNewCustomId(customIds, it) }
            // order and pinned are read with 1000 and 12 passed as the second argument to
            // parseStringList, then filtered against customIds the same way as enabled.
            val order = ShortcutBuilder.parseStringList(appsJson.optJSONArray("order"), 1000)
                .filter { !ShortcutBuilder.isNewCustomId(customIds, it) }
            val pinned = ShortcutBuilder.parseStringList(appsJson.optJSONArray("pinned"), 12)
                .filter { !ShortcutBuilder.isNewCustomId(customIds, it) }
            // The three flags are taken from the apps object only when they are real booleans, and
            // their JSON keys differ from the property names. showDestinations fills
            // showSuggestions, onlyInstalled fills showRecent, and includeDetected fills
            // showPinnedFirst; toJson writes them back under the same keys. openIn and layout fall
            // back to the base value unless the string is one of the listed choices.
            LauncherConfig(
                enabledKnown,
                order,
                pinned,
                custom,
                if (appsJson.opt("showDestinations") is Boolean) appsJson.getBoolean("showDestinations")
                else base.showSuggestions,
                if (appsJson.opt("onlyInstalled") is Boolean) appsJson.getBoolean("onlyInstalled")
                else base.showRecent,
                if (appsJson.opt("includeDetected") is Boolean) appsJson.getBoolean("includeDetected")
                else base.showPinnedFirst,
                appsJson.optString("openIn").takeIf { it in LauncherConfig.openInChoices } ?: base.openIn,
                appsJson.optString("layout").takeIf { it in LauncherConfig.layoutChoices } ?: base.layout
            )
        }

        val bubbleJson = json.optJSONObject("bubble")
        val bubble = if (bubbleJson != null) {
            val base = BubbleOptions()
            // Each enum field is matched by its key string, and a missing, non-string or
            // unrecognised value selects the fixed fallback constant, such as BarsMode.KEEP for
            // duringCall. Numeric fields accept any JSON number, truncated to Int. coerced() is
            // applied here and again in sanitize.
            BubbleOptions(
                JsonOptions.optBoolean(bubbleJson, "autoHide", true),
                JsonOptions.optBoolean(bubbleJson, "hideFullscreen", true),
                JsonOptions.optBoolean(bubbleJson, "hideLandscape", true),
                JsonOptions.optBoolean(bubbleJson, "hideWhileMedia", false),
                (bubbleJson.opt("duringCall") as? String)
                    .let { key -> BarsMode.values().firstOrNull { it.key == key } } ?: BarsMode.KEEP,
                (bubbleJson.opt("edge") as? String)
                    .let { key -> TabStyle.values().firstOrNull { it.key == key } } ?: TabStyle.SLIM_TAB,
                JsonOptions.optBoolean(bubbleJson, "idleFade", base.idleFade),
                (bubbleJson.opt("idleSeconds") as? Number)?.toInt() ?: base.idleSeconds,
                JsonOptions.optBoolean(bubbleJson, "showOnlyOnRequest", base.showOnlyOnRequest),
                (bubbleJson.opt("size") as? String)
                    .let { key -> BubbleSize.values().firstOrNull { it.key == key } } ?: BubbleSize.M,
                (bubbleJson.opt("opacityPct") as? Number)?.toInt() ?: base.opacityPct,
                (bubbleJson.opt("hand") as? String)
                    .let { key -> BubbleHand.values().firstOrNull { it.key == key } } ?: BubbleHand.RIGHT,
                JsonOptions.optBoolean(bubbleJson, "dragToHide", base.dragToHide),
                JsonOptions.optBoolean(bubbleJson, "hiddenIndefinitely", false)
            ).coerced()
        } else {
            BubbleOptions()
        }

        // Numbers fall back to 5 MB, 90 history days, 14 draft days and a 20000 ms timeout when
        // missing or non-numeric, and all four privacy switches default to true. Example:
        // timeoutMs 1000 in the JSON is read as 1000 and raised to 5000 by sanitize. companyId
        // becomes null unless it is a number, and bubbleHiddenUntil becomes 0 when absent.
        return SettingsData(
            defaults = defaults,
            requiredOverrides = requiredOverrides,
            allowedActions = allowedActions,
            limits = AttachmentLimits(
                maxMb = readInt(5, "maxAttachmentMB", limits),
                allowedMime = limits?.optJSONArray("allowedMime")?.let { stringList(it) } ?: FileTypes.allowedMimeTypes,
                extraBlockedExt = stringList(limits?.optJSONArray("extraBlockedExt"))
            ),
            privacy = CallContact(
                includeSourceUrl = readBoolean(contact, "includeSourceUrl", true),
                includeSourceDetails = readBoolean(contact, "includeSourceDetails", true),
                autoScreenshot = readBoolean(contact, "autoScreenshot", true),
                addLogNote = readBoolean(contact, "addLogNote", true)
            ),
            retention = DateSection(
                historyDays = readInt(90, "historyDays", retention),
                draftDays = readInt(14, "draftDays", retention)
            ),
            requirePreview = readBoolean(json.optJSONObject("approvals"), "requirePreview", false),
            timeoutMs = readInt(20_000, "timeoutMs", json),
            companyId = (json.opt("companyId") as? Number)?.toInt(),
            customModels = customModels,
            search = searchOptions,
            apps = launcher,
            bubbleHiddenUntil = (json.opt("bubbleHiddenUntil") as? Number)?.toLong() ?: 0L,
            tourDone = readBoolean(json, "tourDone", false),
            bubble = bubble
        ).let { sanitize(it) }
    }

    /** Типы записей, которые бывают вообще: базовые плюс модели, которые описал юзер. */
    fun allowedRecordTypes(settings: SettingsData) =
        RecordTypes.ALL + settings.customModels.map(CustomModel::id)

    /**
     * Returns a copy in which every list, map and number lies within the limits that validate
     * reports on, so parsed or imported settings are repaired rather than rejected. Record types
     * are checked against the built-in types plus the ids of all incoming custom models, including
     * ones this method may then drop as invalid.
     */
    fun sanitize(settings: SettingsData): SettingsData {
        val allowed = allowedRecordTypes(settings)
        val allowedSet = allowed.toSet()

        // Per model, field names must match FIELD_NAME, and values must be non-blank, at most 120
        // characters and free of control characters. The length test uses the untrimmed value,
        // which is trimmed only after filtering and after the first 30 surviving entries are
        // taken, so " red " is kept as "red". Models left with no fields are removed.
        val defaults = settings.defaults
            .filterKeys(allowedSet::contains)
            .mapValues { (_, fields) ->
                fields
                    .filterKeys { it.matches(FIELD_NAME) }
                    .filterValues { value -> value.isNotBlank() && value.length <= 120 && !value.contains(CONTROL_CHARS) }
                    .entries
                    .take(30)
                    .associate { (key, value) -> key to value.trim() }
            }
            .filterValues { it.isNotEmpty() }

        // Uses the same name filter and 30-field cap as defaults; a model whose set ends up empty
        // is removed.
        val overrides = settings.requiredOverrides
            .filterKeys(allowedSet::contains)
            .mapValues { (_, fields) ->
                fields
                    .filter { it.matches(FIELD_NAME) }
                    .take(30)
                    .toSet()
            }
            .filterValues { it.isNotEmpty() }

        val actions = settings.allowedActions
            .filter { it in allowedSet }
            .toSet()
        // When the list names every allowed record type, it is stored as an empty set. A partial
        // list, such as two of five types, is kept as it is, and an empty list also stays empty.
        val completeActions = if (actions.containsAll(allowedSet)) emptySet() else actions

        val limits = settings.limits
        // MIME entries are lowercased and trimmed before matching, so " Image/PNG" is kept as
        // "image/png". If nothing valid remains, the list falls back to FileTypes.allowedMimeTypes.
        val mime = limits.allowedMime
            .map { it.lowercase().trim() }
            .filter { it.matches(MIME_TYPE) }
            .distinct()
            .take(30)
            .ifEmpty { FileTypes.allowedMimeTypes }
        // Extensions are lowercased, trimmed and stripped of leading dots before matching, so "
        // .PDF" becomes "pdf". Entries that match after this normalisation collapse into one, and
        // at most 40 are kept. Unlike the MIME list, an empty result stays empty.
        val blockedExt = limits.extraBlockedExt
            .map { it.lowercase().trim().trimStart('.') }
            .filter { it.matches(EXTENSION) }
            .distinct()
            .take(40)

        val retention = settings.retention
        // For example, 150000 becomes 120000 and 3000 becomes 5000.
        val timeoutMs = settings.timeoutMs.coerceIn(5_000, 120_000)
        // Zero or negative ids become null, the same as an absent id.
        val companyId = settings.companyId?.takeIf { it > 0 }
        // Каждая модель проверяется с учётом уже принятых перед ней.
        val known = mutableSetOf<String>()
        // The cap of 20 is applied after validation, so it keeps the first 20 models that passed,
        // not the first 20 in the input.
        val customModels = buildList {
            for (model in settings.customModels) {
                if (CustomModels.validate(model, known).isEmpty()) {
                    known += model.id
                    add(model)
                }
            }
        }.take(20)
        val search = settings.search
        // Names not in ModelSearch.modelSpecs are dropped and duplicates removed. If nothing
        // remains, the empty list is replaced by ModelSearch.modelNames.
        val searchModels = search.models.filter { it in ModelSearch.modelSpecs }
            .distinct()
            .ifEmpty { ModelSearch.modelNames }
        // Fields not listed here, such as privacy, requirePreview, apps and tourDone, pass through
        // unchanged.
        return settings.copy(
            defaults = defaults,
            requiredOverrides = overrides,
            allowedActions = completeActions,
            limits = AttachmentLimits(
                maxMb = limits.maxMb.coerceIn(1, 25),
                allowedMime = mime,
                extraBlockedExt = blockedExt
            ),
            retention = retention.copy(
                historyDays = retention.historyDays.coerceIn(1, 365),
                draftDays = retention.draftDays.coerceIn(1, 90)
            ),
            timeoutMs = timeoutMs,
            companyId = companyId,
            customModels = customModels,
            search = search.copy(models = searchModels, recentsMax = search.recentsMax.coerceIn(5, 30)),
            bubbleHiddenUntil = settings.bubbleHiddenUntil.coerceAtLeast(0L),
            bubble = settings.bubble.coerced()
        )
    }

    /**
     * Writes one key per section, using the key names parseSettings reads, so the output can be
     * parsed back. requiredOverrides and allowedActions are sorted to give a stable order; the
     * other lists keep their stored order.
     */
    fun toJson(
        settings: SettingsData,
        /** true — без видимости пузыря, срока его скрытия и отметки о пройденном туре. */
        stripBubbleVisibility: Boolean
    ) = JSONObject()
        .put("format", "oqc.settings")
        .put("version", 1)
        .put(
            "defaults",
            JSONObject().apply {
                // Defaults are written as plain string values, matching the optString reading in
                // parseSettings.
                settings.defaults.forEach { (model, values) ->
                    put(
                        model,
                        JSONObject().apply {
                            values.forEach { (key, value) -> put(key, value) }
                        }
                    )
                }
            }
        )
        .put(
            "requiredOverrides",
            JSONObject().apply {
                settings.requiredOverrides.forEach { (model, values) ->
                    put(model, JSONArray(values.sorted()))
                }
            }
        )
        .put("allowedActions", JSONArray(settings.allowedActions.sorted()))
        .put(
            "limits",
            JSONObject()
                .put("maxAttachmentMB", settings.limits.maxMb)
                .put("allowedMime", JSONArray(settings.limits.allowedMime))
                .put("extraBlockedExt", JSONArray(settings.limits.extraBlockedExt))
        )
        .put(
            "privacy",
            JSONObject()
                .put("includeSourceUrl", settings.privacy.includeSourceUrl)
                .put("includeSourceDetails", settings.privacy.includeSourceDetails)
                .put("autoScreenshot", settings.privacy.autoScreenshot)
                .put("addLogNote", settings.privacy.addLogNote)
        )
        .put(
            "retention",
            JSONObject()
                .put("historyDays", settings.retention.historyDays)
                .put("draftDays", settings.retention.draftDays)
        )
        .put("approvals", JSONObject().put("requirePreview", settings.requirePreview))
        .put("timeoutMs", settings.timeoutMs)
        .put("companyId", settings.companyId ?: JSONObject.NULL)
        .put("customModels", JSONArray(settings.customModels.map(CustomModels::toJson)))
        .put(
            "search",
            JSONObject()
                .put("models", JSONArray(settings.search.models))
                .put("autoOpenSingle", settings.search.autoOpenSingle)
                .put("recentsMax", settings.search.recentsMax)
        )
        .put(
            "apps",
            JSONObject()
                .put(
                    "enabled",
                    JSONObject().apply {
                        // enabled is written as a flat object mapping each id to a boolean, the
                        // shape parseSettings expects for apps.enabled.
                        settings.launcher.enabled.forEach { (id, on) -> put(id, on) }
                    }
                )
                .put("order", JSONArray(settings.launcher.order))
                .put("pinned", JSONArray(settings.launcher.pinned))
                .put(
                    "custom",
                    JSONArray().apply {
                        // Each shortcut is stored under the keys whose values parseSettings passes
                        // to buildShortcut: mode is written as icon and domain as keywords.
                        settings.launcher.custom.forEach { item ->
                            put(
                                JSONObject()
                                    .put("id", item.id)
                                    .put("label", item.label)
                                    .put("icon", item.mode)
                                    .put("url", item.url)
                                    .put("model", item.model)
                                    .put("keywords", JSONArray(item.domain))
                            )
                        }
                    }
                )
                .put("showDestinations", settings.launcher.showSuggestions)
                .put("onlyInstalled", settings.launcher.showRecent)
                .put("includeDetected", settings.launcher.showPinnedFirst)
                .put("openIn", settings.launcher.openIn)
                .put("layout", settings.launcher.layout)
        )
        .put(
            "bubble",
            JSONObject()
                .put("autoHide", settings.bubble.autoHide)
                .put("hideFullscreen", settings.bubble.hideFullscreen)
                .put("hideLandscape", settings.bubble.hideLandscape)
                .put("hideWhileMedia", settings.bubble.hideWhileMedia)
                .put("duringCall", settings.bubble.duringCall.key)
                .put("edge", settings.bubble.edge.key)
                .put("idleFade", settings.bubble.idleFade)
                .put("idleSeconds", settings.bubble.idleSeconds)
                .put("showOnlyOnRequest", settings.bubble.showOnlyOnRequest)
                .put("size", settings.bubble.size.key)
                .put("opacityPct", settings.bubble.opacityPct)
                .put("hand", settings.bubble.hand.key)
                .put("dragToHide", settings.bubble.dragToHide)
                .also { if (!stripBubbleVisibility) it.put("hiddenIndefinitely", settings.bubble.hiddenIndefinitely) }
        )
        .apply {
            // With stripBubbleVisibility set, bubbleHiddenUntil and tourDone are left out along
            // with bubble.hiddenIndefinitely. parseSettings then falls back to 0 and false for the
            // two top-level values.
            if (!stripBubbleVisibility) {
                put("bubbleHiddenUntil", settings.bubbleHiddenUntil).put("tourDone", settings.tourDone)
            }
        }

    /**
     * Проверка настроек: возвращает список проблем, пустой, если всё корректно.
     */
    fun validate(settings: SettingsData): MutableList<String> {
        // Reports problems instead of fixing them and leaves settings untouched; most checks
        // correspond to a sanitize rule. Messages are collected in section order.
        val errors = mutableListOf<String>()
        val allowed = allowedRecordTypes(settings).toSet()

        // A model with too many fields gets one count message plus one message per bad key or
        // value, so several messages can refer to the same model.
        settings.defaults.forEach { (model, fields) ->
            if (model !in allowed) errors += "Defaults: unknown record type \"$model\"."
            if (fields.size > 30) errors += "Defaults for $model: at most 30 fields."
            fields.forEach { (key, value) ->
                if (!key.matches(FIELD_NAME)) {
                    errors += "Defaults for $model: \"$key\" is not a valid field name (a-z, 0-9, _)."
                }
                when {
                    // Blank is tested first, so a whitespace-only value yields only the
                    // empty-value message.
                    value.isBlank() -> errors += "Defaults for $model: the value of $key is empty (remove the line instead)."
                    value.length > 120 || value.contains(CONTROL_CHARS) ->
                        errors += "Defaults for $model: the value of $key is too long or contains control characters."
                }
            }
        }
        settings.requiredOverrides.forEach { (model, fields) ->
            if (model !in allowed) errors += "Required fields: unknown record type \"$model\"."
            if (fields.size > 30) errors += "Required fields for $model: at most 30 fields."
            fields.forEach { field ->
                if (!field.matches(FIELD_NAME)) errors += "Required fields for $model: \"$field\" is not a valid field name."
            }
        }
        settings.allowedActions.forEach { type ->
            if (type !in allowed) errors += "Allowed actions: unknown record type \"$type\"."
        }

        val limits = settings.limits
        // These ranges match the clamps in sanitize: 1..25 MB, 1..365 and 1..90 days, and
        // 5000..120000 ms for the timeout.
        if (limits.maxMb !in 1..25) errors += "Maximum attachment size must be between 1 and 25 MB."
        if (limits.allowedMime.size > 30) errors += "At most 30 allowed file types."
        // Entries are lowercased but not trimmed, so " image/png" is reported here even though
        // sanitize would keep it as "image/png".
        limits.allowedMime.forEach { mime ->
            if (!mime.lowercase().matches(MIME_TYPE)) {
                errors += "\"$mime\" is not a file type like application/pdf or image/*."
            }
        }
        if (limits.extraBlockedExt.size > 40) errors += "At most 40 extra blocked extensions."
        // A leading dot or space is likewise reported here, while sanitize strips it: ".pdf" fails
        // here but becomes "pdf" there.
        limits.extraBlockedExt.forEach { ext ->
            if (!ext.lowercase().matches(EXTENSION)) {
                errors += "\"$ext\" is not a file extension (letters and digits, no dot)."
            }
        }

        if (settings.retention.historyDays !in 1..365) errors += "History retention must be between 1 and 365 days."
        if (settings.retention.draftDays !in 1..90) errors += "Draft and queue retention must be between 1 and 90 days."
        if (settings.timeoutMs !in 5_000..120_000) errors += "Request timeout must be between 5 and 120 seconds."
        // Zero and negative ids are reported; sanitize turns them into null instead.
        if (settings.companyId != null && settings.companyId <= 0) errors += "Company id must be a positive number."

        // Unlike sanitize, every model's id is added to seenModels whether or not it passed, so a
        // later model is also checked against rejected ones. The count message comes before the
        // per-model messages.
        val modelProblems = mutableListOf<String>()
        if (settings.customModels.size > 20) modelProblems += "At most 20 custom record types."
        val seenModels = HashSet<String>()
        for (model in settings.customModels) {
            modelProblems += CustomModels.validate(model, seenModels)
            seenModels += model.id
        }
        errors += modelProblems

        // One message covers any number of unknown names. An empty list gets its own message,
        // while sanitize would replace it with ModelSearch.modelNames.
        if (settings.search.models.any { it !in ModelSearch.modelSpecs }) {
            errors += "Search: unknown model in the list."
        }
        if (settings.search.models.isEmpty()) errors += "Search: keep at least one kind of record switched on."
        if (settings.search.recentsMax !in 5..30) errors += "Recents to keep must be between 5 and 30."

        return errors
    }
}
