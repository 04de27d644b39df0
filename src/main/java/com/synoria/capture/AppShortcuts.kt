package com.synoria.capture

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import app.calls.CompatApi
import app.settings2.CaptureHub
import app.util.IconResolver
import com.synoria.capture.ui.MainActivity
import com.synoria.capture.ui.ShareReceiverActivity

/** The launcher's dynamic shortcuts: the workspace's shortcuts and the share targets. */
object AppShortcuts {

    @JvmStatic
    fun refreshDynamic(context: Context) {
        val manager = context.getSystemService(ShortcutManager::class.java) ?: return
        val repository = CaptureHub.getSession()
        // Workspace shortcuts run in MainActivity through RUN_SHORTCUT and shortcut_id.
        val launcher = repository.getShortcuts().map { d ->
            val intent = Intent(context, MainActivity::class.java).setAction(d.extras["action"])
            d.extras.forEach { (k, v) -> if (k != "action") intent.putExtra(k, v) }
            ShortcutInfo.Builder(context, d.shortcutId)
                .setShortLabel(d.shortLabel)
                .setLongLabel(d.longLabel)
                .setRank(d.rank)
                .setIcon(Icon.createWithResource(context, IconResolver.iconResourceByName(d.icon)))
                .setIntent(intent)
                .build()
        }
        // Share targets: the entries that carry share categories, shown in the system share sheet.
        val share = repository.buildShareList(context, true).mapNotNull { s ->
            val categories = s.intentData ?: return@mapNotNull null
            val builder = ShortcutInfo.Builder(context, s.id)
                .setShortLabel(s.shortLabel)
                .setLongLabel(s.longLabel)
                .setIcon(Icon.createWithResource(context, s.iconResId))
                .setCategories(categories)
                .setIntent(Intent(Intent.ACTION_SEND).setClass(context, ShareReceiverActivity::class.java))
            CompatApi.setLongLived(builder, true)
            builder.build()
        }
        manager.dynamicShortcuts = (launcher + share).take(manager.maxShortcutCountPerActivity)
    }
}
