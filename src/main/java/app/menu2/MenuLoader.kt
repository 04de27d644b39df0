/*
 * Builds the menu snapshot for a session. It reads the ir.ui.menu tree through the first probe
 * that answers with JSON, falling back to a plain read of top-level menus. It then maps each
 * window-action menu to its app root, loads those actions, and groups them into one catalogue
 * entry per model and type filter. Create access and form details are then checked in parallel,
 * and default entries are added. The done set collects Chunk flags for gaps in the result. Create
 * access must be applied before forms are loaded, because the form step keeps only entries that
 * can still create.
 */
package app.menu2

import app.activity.getIntField
import app.activity.getStringField
import app.capture.model.ApiException
import outbox.DraftUtils
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/** Builds a MenuSnapshot from the server's menus and window actions. */
object MenuLoader {

  // Error codes that abort loading instead of being skipped.
  val FAILURE_CODES = setOf(
    "NETWORK", "TIMEOUT", "LOGGED_OUT", "SESSION_CHANGED",
    "AUTH_FAILED", "AUTH_EXPIRED", "BAD_URL", "BAD_DB",
    "VERSION_UNSUPPORTED", "NOT_CONNECTED", "NOT_CONFIGURED"
  )

  internal fun load(
    loader: OdooMenuLoader, version: SessionVersion, credentialsId: String,
    request: ProbeGroup, log: (String) -> Unit
  ): MenuSnapshot {
    // The stamp goes into the snapshot and into every FieldsLoader submitted below.
    val stamp = (request.cache() as Number).toLong()

    // Collects NO_MENUS, TIME_BUDGET and DETAILS_PARTIAL flags, returned as a list in the
    // snapshot.
    val done = mutableSetOf<Chunk>()
    log("Reading your Odoo menus")

    // The probe that worked last time goes first, then every other probe in order.
    val candidates = (listOf(loader.probeIndex) + loader.probes.indices).distinct()

    var tree: Any? = null
    var found = false
    for (candidate in candidates) {
      // Each probe pairs an ir.ui.menu method name with a builder whose result is cast to
      // JSONArray and used as the call's arguments.
      val (method, buildDomain) = loader.probes[candidate]
      try {
        tree = loader.client.callModelMethod("ir.ui.menu", method, buildDomain() as JSONArray, JSONObject())
        if (tree is JSONObject || tree is JSONArray) {
          // Storing the index puts this probe first on the next load; distinct() drops its second
          // occurrence from the list.
          loader.probeIndex = candidate
          found = true
          break
        }
      } catch (r: ApiException) {
        // Errors for which isFatalError is true abort the load; any other ApiException just
        // moves on to the next probe.
        if (loader.isFatalError(r)) throw r
      }
    }
    // No probe gave a usable answer: read the top-level menus directly.
    if (!found) {
      // Limited to 300 rows; a non-fatal error leaves tree null, and that null is what reaches
      // buildTree.
      tree = try {
        loader.client.searchRead(
          "ir.ui.menu", DraftUtils.jsonArray(DraftUtils.jsonArray("parent_id", "=", false)),
          listOf("name", "action", "web_icon"), 300
        )
      } catch (r: ApiException) {
        if (loader.isFatalError(r)) throw r
        null
      }
    }

    // The result pairs a map of menus keyed by id with the list of root ids, which is the shape
    // isAdministrative takes.
    val tags = MenuTreeParser.buildTree(tree)

    // Without roots the snapshot holds only the default entries, no apps and the NO_MENUS flag,
    // but access rights are still fetched.
    if (tags == null || tags.second.isEmpty()) {
      done.add(Chunk.NO_MENUS)
      val actions = addDefaultActions(loader, emptyList())
      val accessRights = fetchAccessRights(loader, request)
      return MenuSnapshot(credentialsId, (version as KnownVersion).major, stamp, actions, emptyList(), done.toList(), accessRights)
    }

    val roots = tags.second
    val menus = tags.first

    val rootProjects = mutableListOf<RangePair>()
    for (tag in menus.values) {
      if (tag.actionModel != "ir.actions.act_window") continue
      // Here flags acts as the action id (it becomes RangePair.offset), so menus without a
      // positive one are skipped.
      if (tag.flags <= 0) continue
      // A root menu is skipped when its values list is non-empty and kept as its own entry when it
      // is empty.
      if (tag.type in roots && tag.values.isNotEmpty()) continue

      // Walk up to the app root, at most 40 levels; without one the menu stands for itself.
      var rootId = tag.type
      var current = tag.type
      var hops = 0
      // Example: menu 12 whose sequence is 5, with 5 a root, reaches rootId 5 on the second pass;
      // a missing menu or a non-positive sequence stops the walk and keeps the menu's own id.
      while (hops++ < 40) {
        if (current in roots) {
          rootId = current
          break
        }
        val next = menus[current] ?: break
        current = next.sequence.takeIf { it > 0 } ?: break
      }
      // A root id missing from the menu map drops the menu.
      val root = menus[rootId] ?: continue
      rootProjects.add(RangePair(tag, root, tag.flags))
    }

    log("Reading window actions")

    val actionsById = HashMap<Int, WindowAction>()
    val rootIndex = roots.withIndex().associate { (i, id) -> id to i }
    // Non-administrative menus sort first, then earlier roots, then shallower menus, so the cap of
    // 220 distinct action ids drops the deepest administrative ones first.
    val actionIds = rootProjects
      .sortedWith(
        compareBy<RangePair>(
          { isAdministrative(tags, it.from) },
          { rootIndex[it.to.type] },
          { tags.collectAncestorIds(it.from.type).size }
        )
      )
      .map { it.offset }
    val batch = loader.loadActions(actionIds.distinct().take(220))
    for (j in batch) {
      // Only rows whose res_model looks like a model name are kept.
      val model = j.getStringField("res_model")
      // For example "sale.order" passes, while "Sale.Order" or an empty value is skipped.
      if (model.isBlank() || !Regex("^[a-z0-9_]+(\\.[a-z0-9_]+)*$").matches(model)) continue
      // The pair gives the parsed context map and the read-only flag.
      val filter = ContextParser.parseContext(j.opt("context"))
      val wa = WindowAction(
        id = j.getIntField("id"),
        name = j.getStringField("name").trim(),
        xmlId = model,
        viewModes = j.getStringField("view_mode"),
        target = j.getStringField("target"),
        context = filter.first,
        readOnly = filter.second
      )
      // A repeated id keeps the last row.
      actionsById[wa.id] = wa
    }

    // One row per model and type filter; pop-up actions and hidden models are left out.
    val targets = mutableMapOf<String, ModelRequest>()
    for (proj in rootProjects) {
      val action = actionsById[proj.offset] ?: continue
      if (action.target == "new") continue
      if (ModelRegistry.isHiddenModel(action.xmlId)) continue

      // The empty default makes module "" when the label has no dot.
      val actMenu = proj.to.label.substringBefore('.', "")
      val todo = action.xmlId == "project.task" && (actMenu == "project_todo" || "todo" in proj.from.label)
      // Example: model m whose type field has value x in the context gets item key "m~x"; no type
      // field or no value gives plain "m".
      val filterKey = if (todo) "todo" else {
        val fieldName = ModelRegistry.typeFieldByModel[action.xmlId]
        if (fieldName != null) action.context[fieldName] else null
      }

      val itemKey = "${action.xmlId}${filterKey?.let { "~$it" } ?: ""}"
      targets.getOrPut(itemKey) { ModelRequest(itemKey, action.xmlId, filterKey, todo) }.pending.add(Pair(proj, action))
    }

    // A model that is split by a type filter loses its unfiltered row.
    val splitModels = targets.values.filter { it.mTitle != null && !it.active }.map { it.model }
    for (model in splitModels.distinct()) {
      // An unfiltered row's key equals its model, so the model name removes it.
      targets.remove(model)
    }
    val targetOffset = roots.withIndex().associate { (i, id) -> id to i }
    val catalog = mutableListOf<CatalogEntry>()
    val areas = mutableMapOf<String, CatalogApp>()

    for (request in targets.values) {
      val entries = request.pending
        .sortedWith(
          compareBy<Pair<RangePair, WindowAction>>(
            { isAdministrative(tags, it.first.from) },
            { it.second.readOnly },
            { !it.second.hasFormView() },
            { request.active && "todo" !in it.first.from.label },
            { tags.collectAncestorIds(it.first.from.type).size },
            { targetOffset[it.first.to.type] ?: Int.MAX_VALUE },
            { it.first.offset }
          )
        )
      val rootChoice = entries.first()
      val route = rootChoice.first
      val action = rootChoice.second

      // Areas are keyed by the root menu's module, or by a slug of its name when it has none.
      val module = route.to.label.substringBefore('.', "")
      // Example: root name "My Sales App!" becomes "my-sales-app-", is trimmed to
      // "custom:my-sales-app", and an empty slug gives "custom:app".
      val sectionKey = if (module.isNotEmpty()) module else {
        val slug = route.to.name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').take(32)
        "custom:" + slug.ifEmpty { "app" }
      }
      val registry = ModelRegistry.findApp(request.model, request.mTitle)

      // Only the fallback style has a null key, and that null key later selects the entry for form
      // loading and leaves its defaults unfiltered.
      val style = when {
        request.active -> ContactType("To-Do", "check", "Green", "todo")
        registry != null -> registry
        else -> {
          var appName = action.name
          if (appName.isBlank()) appName = route.from.name
          val (rawIcon, rawColour) = ModelRegistry.iconColours[module] ?: Pair("plus", "Gray")
          ContactType(appName.trim().ifEmpty { "Record" }, rawIcon, rawColour, null)
        }
      }

      // An area is administrative only if every candidate menu is, or if its module is base.
      val administrative = entries.all { isAdministrative(tags, it.first.from) } || module == "base"

      val configPage = entries.any { it.second.hasFormView() }

      // When every action is read-only, the entry cannot create and carries a blocked reason.
      val onlySettings = entries.all { it.second.readOnly }

      // Known models keep only their type field and values set to "me"; at most 12 short keys are kept.
      val typeField = ModelRegistry.typeFieldByModel[request.model]
      val scope = when {
        style.key != null -> action.context.filter { (k, v) -> k == typeField || v == "me" }
        else -> action.context
      }.filter { (k, _) -> k.length < 64 }.toList().take(12).toMap()

      // The first request for an area fixes its name and order; roots without a position get order
      // 99.
      areas.getOrPut(sectionKey) {
        CatalogApp(sectionKey, route.to.name, module, targetOffset[route.to.type] ?: 99, route.to.type, route.to.flags)
      }

      catalog.add(
        CatalogEntry(
          id = request.key,
          model = request.model,
          label = style.name.orEmpty(),
          appKey = sectionKey,
          appName = route.to.name,
          icon = style.icon,
          colour = style.colour,
          defaults = scope,
          menuPath = tags.collectAncestorIds(route.from.type).joinToString(" > "),
          menuId = route.from.type,
          menuXmlid = route.from.label,
          actionId = action.id,
          canCreate = !onlySettings,
          blockedReason = if (onlySettings) "Odoo does not offer \"New\" here" else null,
          hasForm = configPage,
          config = administrative,
          typeId = style.key,
        )
      )
    }

    log("Checking what you may create")

    val types = catalog.map { it.model }.distinct()
    // Four threads; shutdownNow in finally interrupts any task still running on every exit path.
    val pool = Executors.newFixedThreadPool(max(1, 4))
    try {
      val access = HashMap<String, Boolean?>()
      // All checks start at once, but each get waits up to 120 seconds from its own call, so the
      // total wait can exceed that.
      val accessFutures = types.map { t -> t to pool.submit(Callable { loader.checkAccess(t) }) }
      var failure: Throwable? = null
      for ((t, fut) in accessFutures) {
        try {
          access[t] = fut.get(120, TimeUnit.SECONDS)
        } catch (e: ExecutionException) {
          // Only the first failure is kept, and all futures are still awaited before it is thrown;
          // any failure here aborts the load.
          if (failure == null) failure = e.cause ?: e
        } catch (e: TimeoutException) {
          if (failure == null) failure = ApiException("TIMEOUT", "")
        }
      }
      if (failure != null) throw failure

      // null drops the entry; false keeps it without create.
      val allowed = ArrayList<CatalogEntry>()
      for (entry in catalog) {
        var m: CatalogEntry? = entry
        if (access.containsKey(entry.model)) {
          val c = access[entry.model]
          // A false result also clears any blocked reason.
          if (c == null) m = null
          else if (c == false) m = entry.copy(canCreate = false, blockedReason = null)
        }
        if (m != null) allowed.add(m)
      }
      catalog.clear()
      catalog.addAll(allowed)

      log("Looking at the forms")

      // Only creatable entries with a form and no typeId qualify, and only the first 140 by id are
      // loaded.
      val forms = catalog.filter { it.canCreate && it.hasForm && it.typeId == null }
      val formFutures = forms.sortedWith(compareBy<CatalogEntry> { it.id }).take(140)
        .map { it.id to pool.submit(FieldsLoader(request, stamp, loader, it)) }
      val catalogues = HashMap<String, ModelDetails>()
      for ((id, fut) in formFutures) {
        try {
          // A null result leaves the entry without details.
          fut.get(120, TimeUnit.SECONDS)?.let { catalogues[id] = it }
        } catch (e: ExecutionException) {
          val cause = e.cause
          when {
            // Stale fields mark TIME_BUDGET, codes in FAILURE_CODES abort, and any other error or
            // timeout leaves the entry without details.
            cause is StaleFieldsException -> done.add(Chunk.TIME_BUDGET)
            cause is ApiException && cause.normalizedCode() in FAILURE_CODES -> throw cause
          }
        } catch (e: TimeoutException) {
        }
      }

      val detailed = ArrayList<CatalogEntry>()
      for (entry in catalog) {
        detailed.add(if (catalogues.containsKey(entry.id)) entry.copy(details = catalogues[entry.id]) else entry)
      }
      // This covers entries past the 140 cap as well as those whose load failed.
      if (detailed.any { it.isUsable && !it.config && it.typeId == null && it.details == null }) {
        done.add(Chunk.DETAILS_PARTIAL)
      }
      catalog.clear()
      catalog.addAll(detailed)
    } finally {
      pool.shutdownNow()
    }

    // Ordering is non-config entries first, then area order, where app keys missing from areas
    // give null and sort first, then creatable before blocked, then label.
    val actions = addDefaultActions(loader, catalog).sortedWith(
      compareBy<CatalogEntry>({ it.config }, { areas[it.appKey]?.order }, { !it.canCreate }, { it.label })
    )

    return MenuSnapshot(
      credentialsId, (version as KnownVersion).major, stamp,
      actions,
      areas.values.sortedWith(compareBy<CatalogApp> { it.order }),
      done.toList(),
      fetchAccessRights(loader, request)
    )
  }

  /** Adds the Activity, Note and phone calendar entries unless the catalogue already has them; Activity is also left out when access to it is explicitly denied. */
  fun addDefaultActions(
    loader: OdooMenuLoader,
    catalog: List<CatalogEntry>
  ): ArrayList<CatalogEntry> {
    val updated = ArrayList(catalog)
    // runCatching swallows every error, fatal ones included, so only an explicit false hides
    // Activity.
    val activityDenied = runCatching { loader.checkAccess("mail.activity") }.getOrNull() == false
    if (!containsModel("mail.activity", updated) && !activityDenied)
      updated.add(
        CatalogEntry(
          id = "mail.activity",
          model = "mail.activity",
          label = "Activity",
          appKey = "mail",
          appName = "Discuss",
          icon = "clock",
          colour = "Orange",
          menuPath = "Discuss > Activity",
          typeId = "activity"
        )
      )
    // The check compares ids, so the note entry is keyed "note" although its model is
    // mail.message.
    if (!containsModel("note", updated))
      updated.add(
        CatalogEntry(
          id = "note",
          model = "mail.message",
          label = "Note on a record",
          appKey = "mail",
          appName = "Discuss",
          icon = "edit",
          colour = "Orange",
          menuPath = "Discuss > Note",
          typeId = "note"
        )
      )
    if (!containsModel("calendar", updated))
      updated.add(
        CatalogEntry(
          id = "calendar",
          model = "calendar",
          label = "Google Calendar event",
          appKey = "phone",
          appName = "Phone calendar",
          icon = "calendar",
          colour = "Blue",
          menuPath = "Phone calendar",
          typeId = "calendar"
        )
      )
    return updated
  }

  /**
   * Compares entry ids, not models.
   */
  fun containsModel(s: String, list: ArrayList<CatalogEntry>): Boolean {
    for (entry in list) {
      if (entry.id == s) return true
    }
    return false
  }

  // True when the menu or one of its ancestors (at most 20 levels) outside the app roots looks like configuration, reporting or a dashboard.
  fun isAdministrative(tree: Pair<Map<Int, ActionBinding>, List<Int>>, chosen: ActionBinding?): Boolean {
    val offsets = tree.second
    val menus = tree.first
    var current: ActionBinding? = chosen
    var budget = 20

    while (current != null && budget-- > 0) {
      val offset = current.type
      val label = current.label.lowercase()

      // Only non-root menus are tested; for example a label containing "report" matches through
      // the substring test.
      if (offset !in offsets && (
            "config" in label || "settings" in label || "menu_administration" in label ||
                    "report" in label || "analysis" in label || "dashboard" in label || "overview" in label)
      )
        return true
      if (offset !in offsets) {
        val sections = setOf("configuration", "reporting", "dashboard", "dashboards", "overview", "analysis")
        if (current.name.lowercase() in sections) return true
      }
      // Moves to the parent through sequence; an id missing from the map ends the loop with false.
      current = menus[current.sequence]
    }
    return false
  }

  // Fatal error codes propagate; any other failure skips the group.
  @Throws(ApiException::class)
  fun fetchAccessRights(
    loader: OdooMenuLoader,
    request: ProbeGroup
  ): LinkedHashMap<String, Boolean> {
    val rights = LinkedHashMap<String, Boolean>()
    // Groups that fail with a non-fatal error are left out, so the map holds only answered groups,
    // in groupProbes order.
    for (group in request.groupProbes) {
      val hasAccess = try {
        loader.hasGroup(group)
      } catch (r: ApiException) {
        // Uses FAILURE_CODES, not loader.isFatalError, to decide what aborts.
        if (r.normalizedCode() in FAILURE_CODES) throw r
        null
      }
      if (hasAccess != null) rights[group] = hasAccess
    }
    return rights
  }
}
