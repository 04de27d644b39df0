/*
 * Wraps either a Context with a fixed payload or a pair of lists. The Context form offers two
 * services: building small themed panel views, and reading and writing events, reminders and
 * attendees through the calendar content provider. A calendar read runs one events query, then one
 * reminders query and one attendees query per returned row. A write puts the event row first and
 * then adds its reminders and attendees; an update deletes the old ones before adding them again.
 * Every member casts base or payload to the type it needs, so a store built by the other
 * constructor throws ClassCastException.
 */
package calendar.sync

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.provider.CalendarContract
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.calendar.CalendarEvent
import app.calendar.EventData
import app.capture.model.ConditionalRefreshTask
import app.media.UiHelpers
import app.permissions.CalendarAccess
import app.ui.ViewClickListener
import app.ui3.AccessibilityActionDelegate
import app.ui3.AccessibilityDelegate
import app.ui3.ButtonKind
import app.ui3.ThemeColors
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.util.DesignSettings
import com.synoria.capture.assist.TextHelpers

/**
 * queryEvents and queryById need the kind-1 projection in payload. createLabel's default color and
 * createRadioButton need the ScreenSettings of another kind. The remaining members need only a
 * Context base.
 */
internal class CalendarStore {
	/**
	 * Held as Any: a Context from the first constructor, the source list from the second; each use
	 * casts it.
	 */
	val base: Any
	/**
	 * The String projection array, a ScreenSettings or the items list, depending on the
	 * constructor and kind.
	 */
	val payload: Any

	// kind 1 keeps the event projection, any other kind keeps the theme colors
	constructor(ctx: Context, kind: Int) {
		base = ctx
		// The projection order fixes the cursor indexes queryEvents reads: 0 id, 1 calendar id, 2
		// title, 3 start, 4 end, 5 all-day, 6 location, 7 description.
		payload = when (kind) {
			1 -> arrayOf(
				CalendarContract.Events._ID, CalendarContract.Events.CALENDAR_ID, CalendarContract.Events.TITLE,
				CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND, CalendarContract.Events.ALL_DAY,
				CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.DESCRIPTION
			)
			else -> {
				// Theme colors are copied once here into a ScreenSettings, whereas the theme
				// property looks them up again on each read.
				val w = DesignSettings.getThemeColorsFor(ctx)
				ScreenSettings(
					primary = w.primary, primaryText = w.primaryText, selected = w.secondary,
					background = w.surface, divider = w.divider, hint = w.hint,
					danger = w.error, inactive = w.disabled, backdrop = w.overlay,
					outline = w.border, icon = w.tint, ripple = w.ripple
				)
			}
		}
	}

	/**
	 * List form: base and payload hold lists, so every Context-based member throws on a store
	 * built this way.
	 */
	constructor(items: ArrayList<*>, source: List<*>) {
		base = source
		payload = items
	}

	/**
	 * Converts dp to pixels through UiHelpers; toInt drops the fraction, so a result of 2.6
	 * becomes 2.
	 */
	fun toPixels(number: Number) = UiHelpers.dpToPx(base as Context, 1, number.toFloat()).toInt()

	/** The context and theme colors of a panel-kit store (the ctx constructor). */
	val context: Context get() = base as Context
	val theme: ThemeColors get() = DesignSettings.getThemeColorsFor(base as Context)

	/**
	 * The defaults -1 and -2 are LayoutParams MATCH_PARENT and WRAP_CONTENT. Margins arrive in dp
	 * and are converted one by one, and weight goes straight to the constructor.
	 */
	fun createLayoutParams(width: Int = -1, height: Int = -2, topMargin: Int = 0, bottomMargin: Int = 0, startMargin: Int = 0,
			endMargin: Int = 0, weight: Float = 0f): LinearLayout.LayoutParams =
		LinearLayout.LayoutParams(width, height, weight).apply {
			this.topMargin = toPixels(topMargin)
			this.bottomMargin = toPixels(bottomMargin)
			marginStart = toPixels(startMargin)
			marginEnd = toPixels(endMargin)
		}

	/**
	 * The same with the margins named top, bottom, start and end (the attachments card); a width
	 * of 0 takes the row's free space (weight 1).
	 */
	fun createLayoutParams(width: Int = -1, height: Int = -2, top: Int = 0, bottom: Int = 0, start: Int = 0,
			end: Int = 0): LinearLayout.LayoutParams =
		createLayoutParams(width, height, topMargin = top, bottomMargin = bottom, startMargin = start, endMargin = end,
			weight = if (width == 0) 1f else 0f)

	/**
	 * Radius is given in dp. A one-dp stroke is drawn only when strokeColor is not
	 * Color.TRANSPARENT (0), so passing 0 means no border.
	 */
	fun createBackground(color: Int, radius: Int, strokeColor: Int): GradientDrawable = GradientDrawable().apply {
		setColor(color)
		cornerRadius = toPixels(radius).toFloat()
		if (strokeColor != Color.TRANSPARENT) setStroke(toPixels(1), strokeColor)
	}

	/**
	 * The size goes through TextStyles.setSnappedTextSize rather than setTextSize. Bold keeps the
	 * current typeface family and only adds the style.
	 */
	fun createText(text: CharSequence, textSize: Float, textColor: Int, isBold: Boolean): TextView =
		TextView(base as Context).apply {
			setText(text)
			TextStyles.setSnappedTextSize(this, textSize)
			setTextColor(textColor)
			if (isBold) setTypeface(typeface, Typeface.BOLD)

			// Aligns to the view's start edge, which is the right edge in right-to-left layouts.
			textAlignment = View.TEXT_ALIGNMENT_VIEW_START
		}

	/**
	 * The default color reads payload as ScreenSettings, so omitting textColor on a kind-1 or list
	 * store throws.
	 */
	fun createLabel(text: String, textSize: Float, textColor: Int = (payload as ScreenSettings).primaryText, isBold: Boolean = false): TextView =
		createText(text, textSize, textColor, isBold)

	/**
	 * A selected option gets the strong subhead style in the selected color and the selected
	 * button look. Its accessibility delegate is given the role name android.widget.RadioButton
	 * and a ConditionalRefreshTask holding the selected state.
	 */
	fun createRadioButton(label: String, isSelected: Boolean, contentDescription: String, onClick: () -> Unit): TextView {
		val settings = payload as ScreenSettings
		return TextView(base as Context).apply {
			text = label
			TextStyles.applyStyle(this, if (isSelected) TextStyle2.SubheadStrong else TextStyle2.Subhead, if (isSelected) settings.selected else settings.primaryText)
			ThemedViews.applyButtonStyle(this, isSelected, false)
			isClickable = true
			isFocusable = true
			setContentDescription(if (isSelected) "$contentDescription, selected" else contentDescription)
			val checkedState = ConditionalRefreshTask(1, isSelected)
			setContentDescription(contentDescription)
			isFocusable = true
			accessibilityDelegate = AccessibilityActionDelegate("android.widget.RadioButton", 0, checkedState)
			// ViewClickListener receives this view, the callback and 8; createCheckableView passes
			// 9 in the same place.
			setOnClickListener(ViewClickListener(this, onClick, 8))
		}
	}

	/**
	 * A horizontal row whose children are centered vertically; it takes its Context from base.
	 */
	fun createRow(): LinearLayout =
		LinearLayout(base as Context).apply {
			orientation = LinearLayout.HORIZONTAL
			gravity = Gravity.CENTER_VERTICAL
		}

	/**
	 * Selection picks the primary or secondary button kind instead of changing the text style, and
	 * the view gets a plain AccessibilityDelegate with no radio role.
	 */
	fun createCheckableView(label: String, isSelected: Boolean, contentDescription: String, onClick: () -> Unit): TextView =
		TextView(base as Context).apply {
			text = label
			ThemedViews.applyDefaultStyledButton(this, if (isSelected) ButtonKind.Primary else ButtonKind.Secondary)
			setContentDescription(contentDescription)
			setContentDescription(contentDescription)
			isFocusable = true
			accessibilityDelegate = AccessibilityDelegate()
			setOnClickListener(ViewClickListener(this, onClick, 9))
		}

	@Suppress("UNCHECKED_CAST")
	fun queryEvents(selection: String, selectionArgs: Array<String>): ArrayList<CalendarEvent> {
		val list = ArrayList<CalendarEvent>()
		(base as Context).contentResolver.query(CalendarContract.Events.CONTENT_URI, payload as Array<String>, TextHelpers.concatThreeBuilder("deleted=0 AND (", selection, ")"),
				selectionArgs, "${CalendarContract.Events.DTSTART} ASC")?.use { cursor ->
			while (cursor.moveToNext()) {
				// Each row triggers two more queries, so n events cost 2n extra provider calls.
				// Null text columns become empty strings, and all-day is true only for the value
				// 1.
				val id = cursor.getLong(0)
				list.add(CalendarEvent(id, cursor.getLong(1), cursor.getString(2).orEmpty(), cursor.getLong(3), cursor.getLong(4), cursor.getInt(5) == 1,
						cursor.getString(6).orEmpty(), cursor.getString(7).orEmpty(), queryReminders(id), queryAttendees(id)))
			}
		}
		return list
	}

	/**
	 * Returns the minutes of every reminder stored for the event, in provider order; no rows or a
	 * null cursor give an empty list.
	 */
	fun queryReminders(eventId: Long): ArrayList<Int> {
		val list = ArrayList<Int>()
		(base as Context).contentResolver.query(CalendarContract.Reminders.CONTENT_URI, arrayOf(CalendarContract.Reminders.MINUTES), "${CalendarContract.Reminders.EVENT_ID}=?", arrayOf(eventId.toString()), null)?.use {
			while (it.moveToNext()) {
				list.add(it.getInt(0))
			}
		}
		return list
	}

	fun queryAttendees(eventId: Long): ArrayList<String> {
		val list = ArrayList<String>()
		(base as Context).contentResolver.query(CalendarContract.Attendees.CONTENT_URI, arrayOf(CalendarContract.Attendees.ATTENDEE_EMAIL),
				"${CalendarContract.Attendees.EVENT_ID}=?", arrayOf(eventId.toString()), null)?.use { cursor ->
			while (cursor.moveToNext()) {
				// Null addresses are skipped, so the list can be shorter than the number of
				// attendee rows.
				cursor.getString(0)?.also(list::add)
			}
		}
		return list
	}

	/**
	 * Runs the general query filtered by id and keeps the first match, or null when nothing
	 * matches.
	 */
	fun queryById(id: Long): CalendarEvent? = queryEvents("${CalendarContract.Events._ID}=?", arrayOf(id.toString())).firstOrNull()
	/**
	 * Returns the new event id, parsed from the last segment of the returned URI.
	 * validateCalendarSelection runs first. Throws IllegalStateException when the provider returns
	 * no URI or a segment that is not a number.
	 */
	fun insertEvent(event: EventData): Long {
		val context = base as Context
		CalendarAccess.validateCalendarSelection(context, event.calendarId)
		val uri = context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, toContentValues(event))
			?: error("The calendar did not accept the event.")
		val id = uri.lastPathSegment?.toLongOrNull() ?: error("The calendar returned no event id.")
		// Reminders and attendees are added only after the event row exists, because they need its
		// id.
		insertDetails(id, event)
		return id
	}

	fun updateEvent(eventId: Long, event: EventData): Boolean {
		val context = base as Context
		CalendarAccess.validateCalendarSelection(context, event.calendarId)
		val rows = context.contentResolver.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), toContentValues(event), null, null)
		// When no event row matched the id, returns false and leaves reminders and attendees
		// untouched.
		if (rows <= 0) return false
		// Existing reminders and attendees are deleted and rewritten from event, so the lists in
		// event replace, rather than add to, what was stored.
		context.contentResolver.delete(CalendarContract.Reminders.CONTENT_URI, "${CalendarContract.Reminders.EVENT_ID}=?", arrayOf(eventId.toString()))
		context.contentResolver.delete(CalendarContract.Attendees.CONTENT_URI, "${CalendarContract.Attendees.EVENT_ID}=?", arrayOf(eventId.toString()))
		insertDetails(eventId, event)
		return true
	}

	/**
	 * Inserts one alert reminder per minutes value and one required, invited attendee per address.
	 * Duplicates in either list become duplicate rows, and insert results are not checked.
	 */
	fun insertDetails(eventId: Long, event: EventData) {
		val context = base as Context
		for (minutes in event.reminders) {
			context.contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, ContentValues().apply {
				put(CalendarContract.Reminders.EVENT_ID, eventId)
				put(CalendarContract.Reminders.MINUTES, minutes)
				put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
			})
		}
		for (email in event.attendees) {
			context.contentResolver.insert(CalendarContract.Attendees.CONTENT_URI, ContentValues().apply {
				put(CalendarContract.Attendees.EVENT_ID, eventId)
				put(CalendarContract.Attendees.ATTENDEE_EMAIL, email)
				put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, CalendarContract.Attendees.RELATIONSHIP_ATTENDEE)
				put(CalendarContract.Attendees.ATTENDEE_TYPE, CalendarContract.Attendees.TYPE_REQUIRED)
				put(CalendarContract.Attendees.ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_INVITED)
			})
		}
	}

	companion object {
		/**
		 * [createLayoutParams] called with a default mask (bit i set = argument i left at its
		 * default: width, height, top, bottom, start, end), as the overlay panels call it.
		 */
		@JvmStatic
		fun createLayoutParams(store: CalendarStore, width: Int, height: Int, top: Int?, bottom: Int?, start: Int?,
				end: Int?, mask: Int): LinearLayout.LayoutParams {
			// given(i) is true when bit i is clear. Example: mask 0b000011 leaves width and height
			// at -1 and -2 and takes all four margins from the arguments, with a null margin read
			// as 0.
			fun given(bit: Int) = mask and (1 shl bit) == 0
			// Weight is 1 only when width was given and equals 0, matching the
			// top/bottom/start/end overload.
			return store.createLayoutParams(if (given(0)) width else -1, if (given(1)) height else -2,
				topMargin = if (given(2)) top ?: 0 else 0, bottomMargin = if (given(3)) bottom ?: 0 else 0,
				startMargin = if (given(4)) start ?: 0 else 0, endMargin = if (given(5)) end ?: 0 else 0,
				weight = if (given(0) && width == 0) 1f else 0f)
		}

		/**
		 * Builds the event row, with booleans written as 1 or 0. HAS_ALARM records whether any
		 * reminder exists. Attendee data and the organizer are written only when the attendee list
		 * is non-empty, and the organizer also only when it is not empty.
		 */
		@JvmStatic
		fun toContentValues(event: EventData): ContentValues {
			val calendarId = event.calendarId
			val organizer = event.organizer
			return ContentValues().apply {
				put(CalendarContract.Events.CALENDAR_ID, calendarId)
				put(CalendarContract.Events.TITLE, event.title)
				put(CalendarContract.Events.DESCRIPTION, event.description)
				put(CalendarContract.Events.EVENT_LOCATION, event.location)
				put(CalendarContract.Events.DTSTART, event.startMillis)
				put(CalendarContract.Events.DTEND, event.endMillis)
				put(CalendarContract.Events.EVENT_TIMEZONE, event.timeZone)
				put(CalendarContract.Events.ALL_DAY, if (event.allDay) 1 else 0)
				put(CalendarContract.Events.HAS_ALARM, if (event.reminders.isNotEmpty()) 1 else 0)
				if (event.attendees.isNotEmpty()) {
					put(CalendarContract.Events.HAS_ATTENDEE_DATA, 1)
					if (organizer.isNotEmpty()) put(CalendarContract.Events.ORGANIZER, organizer)
				}
			}
		}
	}

    /** [queryById] under the name the calendar check uses. */
    fun read(id: Long): CalendarEvent? = queryById(id)
}
