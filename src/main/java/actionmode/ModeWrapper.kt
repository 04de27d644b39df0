package actionmode

import android.content.Context
import androidx.appcompat.view.ActionMode
import androidx.appcompat.view.SupportActionModeWrapper

/** The library's framework-mode wrapper of a support action mode, with the mode it wraps readable. */
class ModeWrapper(context: Context, val wrapped: ActionMode) : SupportActionModeWrapper(context, wrapped)
