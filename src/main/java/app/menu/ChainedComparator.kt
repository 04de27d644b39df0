/*
 * Wraps a comparator with a tie-breaker chosen by kind, for matches, calendar events, folder
 * items, labelled values, suggestions, action ids and calendars. Each kind casts both arguments to
 * the type it expects, so a list of the wrong element type throws ClassCastException. The
 * tie-break runs only when the delegate returns 0.
 */
package app.menu

import app.activity3.CalendarEvent
import app.calendar.CalendarInfo2
import app.capture.model.DupeMatch
import app.media.FolderItem
import app.overlay2.ActionId
import app.sorting.RoleCatalog
import app.sorting.Suggestion
import java.util.Comparator
import java.util.LinkedHashMap
import java.util.Locale

/** Each kind runs [delegate] (a Comparator) and breaks its ties on the field the kind names. */
@Suppress("UNCHECKED_CAST")
class ChainedComparator(val kind: Int, val delegate: Any) : Comparator<Any> {
	/**
	 * compareValues puts null before any value. Kinds 1, 6, 11, 12, 13 and the default compare o2
	 * with o1, so their ties sort descending. For Booleans this puts true first: in kind 11, for
	 * example, a Google calendar sorts before a non-Google one when the delegate ties.
	 */
	override fun compare(o1: Any, o2: Any): Int = when (kind) {
		0 -> (delegate as Comparator<Any>).compare(o1, o2).let { if (it == 0) compareValues((o1 as IndexedMatch).recIndex, (o2 as IndexedMatch).recIndex) else it }
		1 -> (delegate as Comparator<Any>).compare(o1, o2).let { if (it == 0) compareValues((o2 as IndexedMatch).score, (o1 as IndexedMatch).score) else it }
		2 -> (delegate as Comparator<Any>).compare(o1, o2).let { if (it == 0) compareValues((o1 as DupeMatch).archived, (o2 as DupeMatch).archived) else it }
		3 -> (delegate as Comparator<Any>).compare(o1, o2).let { if (it == 0) compareValues((o1 as CalendarEvent).name, (o2 as CalendarEvent).name) else it }
		4 -> (delegate as Comparator<Any>).compare(o1, o2).let { if (it == 0) compareValues((o1 as FolderItem).media.ref, (o2 as FolderItem).media.ref) else it }
		// Lowercasing with Locale.ROOT makes this tie-break ignore case the same way on any device
		// locale.
		5 -> (delegate as Comparator<Any>).compare(o1, o2).let { if (it == 0) compareValues((o1 as NamedValues).label.lowercase(Locale.ROOT), (o2 as NamedValues).label.lowercase(Locale.ROOT)) else it }
		// The higher value of primary + secondary + tertiary comes first.
		6 -> (delegate as Comparator<Any>).compare(o1, o2).let { if (it == 0) compareValues((o2 as NamedValues).primary + o2.secondary + o2.tertiary, (o1 as NamedValues).primary + o1.secondary + o1.tertiary) else it }
		// A role missing from RoleCatalog.roles gets index -1, so it sorts before every listed
		// role.
		7 -> (delegate as Comparator<Any>).compare(o1, o2).let { if (it == 0) compareValues(RoleCatalog.roles.indexOf((o1 as Suggestion).role), RoleCatalog.roles.indexOf((o2 as Suggestion).role)) else it }
		// Only this kind does not call the delegate as a comparator. The delegate is a map from
		// ActionId to Int, and ids sort by descending value, with missing ids counted as 0. For
		// example, {A=3, B=5} orders B, then A, then any unlisted id.
		8 -> compareValues((delegate as LinkedHashMap<ActionId, Int>)[o2 as ActionId] ?: 0, delegate[o1 as ActionId] ?: 0)
		9 -> (delegate as Comparator<Any>).compare(o1, o2).let { if (it == 0) compareValues((o1 as CalendarInfo2).accountName.lowercase(Locale.ROOT), (o2 as CalendarInfo2).accountName.lowercase(Locale.ROOT)) else it }
		10 -> (delegate as Comparator<Any>).compare(o1, o2).let { if (it == 0) compareValues((o1 as CalendarInfo2).id, (o2 as CalendarInfo2).id) else it }
		11 -> (delegate as Comparator<Any>).compare(o1, o2).let { if (it == 0) compareValues((o2 as CalendarInfo2).isGoogle, (o1 as CalendarInfo2).isGoogle) else it }
		12 -> (delegate as Comparator<Any>).compare(o1, o2).let { if (it == 0) compareValues((o2 as CalendarInfo2).isOwnedByUser, (o1 as CalendarInfo2).isOwnedByUser) else it }
		13 -> (delegate as Comparator<Any>).compare(o1, o2).let {
			// Calendars that are visible and either syncing or local come first.
			if (it == 0) compareValues((o2 as CalendarInfo2).run { visible && (syncEnabled || isLocal) }, (o1 as CalendarInfo2).run { visible && (syncEnabled || isLocal) })
			else it
		}
		else -> (delegate as Comparator<Any>).compare(o1, o2).let {
			// Any kind outside 0 to 13 lands here; calendars with an accessLevel of 700 or more
			// come first.
			if (it == 0) compareValues((o2 as CalendarInfo2).accessLevel >= 700, (o1 as CalendarInfo2).accessLevel >= 700)
			else it
		}
	}
}
