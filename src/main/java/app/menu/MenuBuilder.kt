package app.menu

/** Builds the launcher's app list from the entries found and the user's launcher settings. */
object MenuBuilder {
    /**
     * The entries the launcher shows: those not switched off in [config], in the user's order
     * (entries without a place keep theirs, after the ordered ones), pinned entries first when
     * [LauncherConfig.showPinnedFirst] is on.
     */
    @JvmStatic
    fun getVisibleMenuItems(items: List<AppEntry>, config: LauncherConfig): List<AppEntry> {
        val shown = items.filter { config.enabled[it.id] ?: true }
        val ordered = shown.sortedBy { config.order.indexOf(it.id).let { i -> if (i < 0) Int.MAX_VALUE else i } }
        return if (config.showPinnedFirst) ordered.sortedBy { it.id !in config.pinned } else ordered
    }

    /** The visible entries built from the menus read ([discovered]; null: the standard apps). */
    @JvmStatic
    fun getVisibleMenuItems(discovered: ConnectionInfo?, config: LauncherConfig): List<AppEntry> =
        getVisibleMenuItems(buildItems(discovered, config), config)

    /** The launcher's state for the menus read: its visible entries (help screen, palette clicks). */
    @JvmStatic
    fun buildMenuState(discovered: ConnectionInfo?, config: LauncherConfig): MenuState =
        MenuState(getVisibleMenuItems(discovered, config))

    @JvmStatic
    fun buildMenuTree(discovered: ConnectionInfo?, config: LauncherConfig): MenuState = buildMenuState(discovered, config)

    /**
     * Every launcher entry: the catalogue apps installed on the user's Odoo (found by their root
     * menus or modules; the core apps while no menus were read), the other root menus found
     * ("detected"), the pages of the shown apps ("dest") and the user's own shortcuts ("custom").
     */
    @JvmStatic
    fun buildItems(discovered: ConnectionInfo?, config: LauncherConfig): List<AppEntry> {
        val out = ArrayList<AppEntry>()
        val rootMenus = discovered?.roots?.map { it.xmlid }?.toSet() ?: emptySet()
        val modules = discovered?.installedModules
        val shown = AppMenus.apps.filter { app ->
            if (discovered == null) app.key in AppMenus.coreModules
            else app.menus.any { it in rootMenus } || (modules != null && (listOf(app.module) + app.extraModules).any { it in modules })
        }
        for (app in shown) {
            out.add(AppEntry(app.key, app.key, app.name, app.icon, "", "app", app.category, app.keywords + app.names, app.key in config.pinned, true))
        }
        val catalogMenus = AppMenus.apps.flatMap { it.menus }.toSet()
        discovered?.roots?.filter { it.xmlid !in catalogMenus }?.forEach { root ->
            val key = root.xmlid.ifEmpty { "menu:" + root.id }
            out.add(AppEntry(key, key, root.name, "", "", "detected", "detected", emptyList(), key in config.pinned, true))
        }
        val shownKeys = shown.map { it.key }.toSet()
        for (page in AppMenus.shortcuts) {
            if (page.appKey !in shownKeys) continue
            out.add(AppEntry(page.key, page.key, page.title, page.icon, AppMenus.appsByKey[page.appKey]?.name ?: "", "dest", page.category, page.keywords, page.key in config.pinned, true))
        }
        for (spec in config.custom) {
            out.add(AppEntry(spec.id, spec.id, spec.label, spec.mode, "", "custom", "custom", spec.domain, spec.id in config.pinned, false))
        }
        return out
    }

    /** The menus read, arranged for opening entries: [model] the root menus outside the catalogue (the "detected" entries) by launcher key, [source] each catalogue app's root menu by app key, [subs] the sub-menus by xml id, [view] the installed modules and [verifiedIds] the window actions (null when they could not be read). */
    class MenuData(val model: List<MenuMatch>, val source: Map<String, MenuMatch>, val subs: Map<String, IntPair>, val view: Set<String>? = null, val verifiedIds: Set<String>? = null) {
        // The menu check's names: the catalogue apps' root menus ([source]), the sub-menus ([subs]).
        val cache: Map<String, MenuMatch> get() = source
        val liveMenus: Map<String, IntPair> get() = subs
    }

    /** One root menu under a launcher [key]: [label] its [MenuLabel], [owner] its menu id. */
    class MenuMatch(val key: String, val label: Any, val owner: Int) {
        /** The root menu ([label]) and its xml id, as the menu check reads them. */
        val menu: MenuLabel get() = label as MenuLabel
        val second: MenuLabel get() = menu
        val detail: String get() = menu.xmlid
    }

    /** [discovered]'s menus as [MenuData]; null while no menus were read. */
    @JvmStatic
    fun matchMenuData(discovered: ConnectionInfo?): MenuData? {
        val d = discovered ?: return null
        val catalogMenus = AppMenus.apps.flatMap { it.menus }.toSet()
        val model = d.roots.filter { it.xmlid !in catalogMenus }.map { MenuMatch(it.xmlid.ifEmpty { "menu:" + it.id }, it, it.id) }
        val source = LinkedHashMap<String, MenuMatch>()
        for (app in AppMenus.apps) {
            d.roots.firstOrNull { it.xmlid in app.menus }?.let { source[app.key] = MenuMatch(app.key, it, it.id) }
        }
        return MenuData(model, source, d.subs, d.installedModules, d.installedActions)
    }

    /** The web client's link to a menu, with the window action it opens when known; null without a [backend]. */
    @JvmStatic
    fun buildMenuUrl(backend: String?, menuId: Int, actionId: Int?): String? {
        val base = backend ?: return null
        return base + "/web#menu_id=" + menuId + if (actionId != null && actionId > 0) "&action=" + actionId else ""
    }

    /** The catalogue app [appKey]: its root menu when the menus were read, else its own link. */
    @JvmStatic
    fun buildAppUrl(menuData: MenuData?, backend: String?, baseUrl: String, appKey: String): String? {
        menuData?.source?.get(appKey)?.let { match ->
            val root = match.label as MenuLabel
            return buildMenuUrl(backend, root.id, root.actionId)
        }
        val app = AppMenus.appsByKey[appKey] ?: return null
        return buildActionUrl(backend, baseUrl, menuData, app.target, null)
    }

    /**
     * Where [link] opens: its sub-menu when the menus were read, its window action (under the app's
     * root menu [owner] when known), its path, or a new record of its model; null when none applies.
     */
    @JvmStatic
    fun buildActionUrl(backend: String?, baseUrl: String, menuData: MenuData?, link: SocialLink, owner: Int?): String? {
        val base = backend ?: return null
        link.menu?.let { xmlid -> menuData?.subs?.get(xmlid)?.let { sub -> return buildMenuUrl(base, sub.value, sub.second) } }
        link.action?.let { return base + "/web#action=" + it + if (owner != null) "&menu_id=" + owner else "" }
        link.path?.let { return UrlUtils.resolveUrl(baseUrl, it) }
        link.model?.let { return base + "/web#model=" + it + "&view_type=form" }
        return null
    }
}
