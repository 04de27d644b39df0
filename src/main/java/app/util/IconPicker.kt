/*
 * Maps an IconKind to a drawable by the enum's ordinal and builds an icon view with the given
 * colour and size through IconViewFactory.
 */
package app.util

import android.content.Context
import android.widget.ImageView
import app.ui3.IconKind
import com.synoria.capture.R

object IconPicker {

    fun iconFor(ctx: Context, kind: IconKind, color: Int, size: Int): ImageView {
        // The mapping follows declaration order, so reordering IconKind entries or inserting new
        // ones changes which icon each kind gets. Ordinals 20 and 21 share the list icon, and any
        // ordinal above 31 throws.
        val res = when (kind.ordinal) {
            0 -> R.drawable.ic_star
            1 -> R.drawable.ic_clock
            2 -> R.drawable.ic_phone
            3 -> R.drawable.ic_mail
            4 -> R.drawable.ic_check
            5 -> R.drawable.ic_edit
            6 -> R.drawable.ic_plus
            7 -> R.drawable.ic_search
            8 -> R.drawable.ic_funnel
            9 -> R.drawable.ic_close
            10 -> R.drawable.ic_chevron_right
            11 -> R.drawable.ic_chevron_down
            12 -> R.drawable.ic_building
            13 -> R.drawable.ic_person
            14 -> R.drawable.ic_checklist
            15 -> R.drawable.ic_ticket
            16 -> R.drawable.ic_calendar
            17 -> R.drawable.ic_scan
            18 -> R.drawable.ic_file
            19 -> R.drawable.ic_chart
            20, 21 -> R.drawable.ic_list
            22 -> R.drawable.ic_share
            23 -> R.drawable.ic_chat
            24 -> R.drawable.ic_link
            25 -> R.drawable.ic_more
            26 -> R.drawable.ic_book
            27 -> R.drawable.ic_info
            28 -> R.drawable.ic_gear
            29 -> R.drawable.ic_grid
            30 -> R.drawable.ic_target
            31 -> R.drawable.ic_sun
            else -> throw error.UnknownStateException(0)
        }
        return IconViewFactory.createIcon(ctx, res, color, size)
    }


    /** [iconFor] under the name MyDayPage calls. */
    fun create(ctx: Context, kind: IconKind, color: Int, size: Int): ImageView = iconFor(ctx, kind, color, size)
}
