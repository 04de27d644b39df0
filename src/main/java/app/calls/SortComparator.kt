/*
 * Packs many comparators into one class: kind selects a branch, and that branch casts delegate to
 * the type it expects. Most branches call the delegate's compare first and fall back to a field of
 * the elements only when it returns 0. Because delegate can itself be a SortComparator,
 * tie-breakers chain by nesting. Branches 6, 11, 19 and 22 use the delegate as data instead of
 * calling its compare. A kind paired with the wrong delegate or element type fails with
 * ClassCastException on the first comparison that reaches the cast.
 */
package app.calls

import app.activity2.TaskBucket
import app.activity2.TodayItem
import app.activity2.ActionKind
import app.activity2.TodayTimeComparator
import app.address.TextBlock
import app.assist.state.ScoreComparator
import app.assist.state.ScoredFilePair
import app.assist.state.TextSpan
import app.capture.model.IdNameRecord
import app.capture.model.OdooClient
import app.guide.GuideTopics
import app.guide.ScenarioRef
import app.menu.ChainedComparator
import app.menu.CountedItem
import app.menu.IndexedMatch
import app.menu.SortingComparator
import app.odoo.sync.CtxRecord
import app.odoo.sync.RecordComparator
import app.odoo.sync.RecordSearcher
import app.reminder.ActivityComparator
import app.rules.OrderComparator
import app.rules.ReplyTemplate
import app.rules.ScoredMatch
import app.rules.WhenHit
import app.sort.SortKeyComparator
import error.CheckComparator
import error.CheckInfo
import org.json.JSONObject
import outbox.DraftData
import outbox.ItemComparator

class SortComparator(
    val kind: Int,
    val delegate: Any
) : Comparator<Any> {

    /**
     * Reversed operands (b before a) in a tie-breaker give descending order, and a before b gives
     * ascending order. Any kind outside 0 to 28 takes the final branch.
     */
    override fun compare(a: Any?, b: Any?): Int {
        return when (kind) {
            // Ties put newer timestamps first. With the operands reversed, compareValues sends
            // null timestamps last.
            0 -> {
                val base = (delegate as SortKeyComparator).compare(a, b)
                if (base != 0) base else compareValues((b as ActivityEntry).timestamp, (a as ActivityEntry).timestamp)
            }
            // Ties put more totalMessages first.
            1 -> {
                val base = (delegate as SortComparator).compare(a, b)
                if (base != 0) base else (b as ActivityEntry).totalMessages.compareTo((a as ActivityEntry).totalMessages)
            }
            2 -> {
                val base = (delegate as ScoreComparator).compare(a, b)
                // Ties order by the Pair's second value ascending, with nulls first.
                if (base != 0) base else compareValues(
                    (a as Pair<*, *>).second as Comparable<*>?,
                    (b as Pair<*, *>).second as Comparable<*>?
                )
            }
            3 -> {
                val base = (delegate as ScoreComparator).compare(a, b)
                // Ties put the smaller secondsPerSide first.
                if (base != 0) base else (a as ScoredFilePair).secondsPerSide.compareTo((b as ScoredFilePair).secondsPerSide)
            }
            4 -> {
                val base = (delegate as SortComparator).compare(a, b)
                // Ties put the higher fileId of the TextBlock in the Pair's first slot first.
                if (base != 0) base else ((b as Pair<*, *>).first as TextBlock).fileId
                    .compareTo(((a as Pair<*, *>).first as TextBlock).fileId)
            }
            5 -> {
                val base = (delegate as ScoreComparator).compare(a, b)
                // Ties put the earlier end first.
                if (base != 0) base else (a as TextSpan).end.compareTo((b as TextSpan).end)
            }
            6 -> {
                val client = delegate as OdooClient
                // There is no tie-breaker. Because false sorts before true, records whose recordId
                // equals client.uid go after all the others.
                val base = compareValues((a as IdNameRecord).recordId == client.uid, (b as IdNameRecord).recordId == client.uid)
                base
            }
            7 -> {
                val base = (delegate as SortComparator).compare(a, b)
                // Ties follow matchType's enum declaration order.
                if (base != 0) base else (a as CtxRecord).matchType.ordinal.compareTo((b as CtxRecord).matchType.ordinal)
            }
            8 -> {
                val base = (delegate as RecordComparator).compare(a, b)
                // Ties put higher priority first.
                if (base != 0) base else (b as CtxRecord).priority.compareTo((a as CtxRecord).priority)
            }
            9 -> {
                val base = (delegate as SortComparator).compare(a, b)
                // Ties put the newest writeDate first and null dates last. Kind 13 applies the
                // same rule.
                if (base != 0) base else compareValues((b as CtxRecord).writeDate, (a as CtxRecord).writeDate)
            }
            10 -> {
                val base = (delegate as SortComparator).compare(a, b)
                // Ties put the higher recordId first, while kind 12 puts the lower one first.
                if (base != 0) base else (b as CtxRecord).recordId.compareTo((a as CtxRecord).recordId)
            }
            11 -> {
                val searcher = delegate as RecordSearcher
                // Lower matchRank comes first. matchRank runs for both records on every
                // comparison.
                compareValues(
                    searcher.matchRank(a as CtxRecord),
                    searcher.matchRank(b as CtxRecord)
                )
            }
            12 -> {
                val base = (delegate as SortComparator).compare(a, b)
                if (base != 0) base else (a as CtxRecord).recordId.compareTo((b as CtxRecord).recordId)
            }
            13 -> {
                val base = (delegate as SortComparator).compare(a, b)
                if (base != 0) base else compareValues((b as CtxRecord).writeDate, (a as CtxRecord).writeDate)
            }
            14 -> {
                var base = (delegate as OrderComparator).compare(a, b)
                // Ties put the longer span (end minus start) first.
                if (base == 0) base = compareValues((b as ScoredMatch).end - b.start, (a as ScoredMatch).end - a.start)
                base
            }
            15 -> {
                var base = (delegate as OrderComparator).compare(a, b)
                // Ties compare as integers, so "9" sorts before "10". A tie between strings that
                // are not numeric throws NumberFormatException.
                if (base == 0) base = (a as String).toInt().compareTo((b as String).toInt())
                base
            }
            16 -> {
                var base = (delegate as SortComparator).compare(a, b)
                // Ties keep the original list position through IndexedValue.index.
                if (base == 0) base = compareValues((a as IndexedValue<*>).index, (b as IndexedValue<*>).index)
                base
            }
            17 -> {
                var base = (delegate as OrderComparator).compare(a, b)
                // Ties order by the template's sortParts, descending.
                if (base == 0) base = compareValues(
                    ((b as IndexedValue<*>).value as ReplyTemplate).sortParts,
                    ((a as IndexedValue<*>).value as ReplyTemplate).sortParts
                )
                base
            }
            18 -> {
                var base = (delegate as OrderComparator).compare(a, b)
                // Ties put the later startTime first.
                if (base == 0) base = (b as WhenHit).startTime.compareTo((a as WhenHit).startTime)
                base
            }
            19 -> {
                val key = delegate as String
                // Orders descending by the string under key. optString gives "" for a missing key,
                // so those objects sort last.
                compareValues((b as JSONObject).optString(key), (a as JSONObject).optString(key))
            }
            20 -> {
                var base = (delegate as ItemComparator).compare(a, b)
                // Ties put the earlier createdAt first.
                if (base == 0) base = compareValues((a as DraftData).createdAt, (b as DraftData).createdAt)
                base
            }
            21 -> {
                var base = (delegate as CheckComparator).compare(a, b)
                // Ties put the smaller x first.
                if (base == 0) base = (a as CheckInfo).x.compareTo((b as CheckInfo).x)
                base
            }
            22 -> {
                val order = delegate as List<*>
                // Orders by the position of matchType in the list. A type missing from the list
                // gets -1 from indexOf and so sorts before every listed type.
                compareValues(order.indexOf((a as CtxRecord).matchType), order.indexOf((b as CtxRecord).matchType))
            }
            23 -> {
                var base = (delegate as SortComparator).compare(a, b)
                if (base == 0) {
                    // On a tie, TODAY items whose primary action is not CALL score 1 and sort
                    // after the rest.
                    val aMissed = if ((a as TodayItem).bucket == TaskBucket.TODAY && a.primary != ActionKind.CALL) 1 else 0
                    val bMissed = if ((b as TodayItem).bucket == TaskBucket.TODAY && b.primary != ActionKind.CALL) 1 else 0
                    base = aMissed.compareTo(bMissed)
                }
                base
            }
            24 -> {
                var base = (delegate as TodayTimeComparator).compare(a, b)
                if (base == 0) {
                    val second = b as TodayItem
                    val first = a as TodayItem
                    // Ties put MISSED_CALL items with a later atMs first. Other buckets count as
                    // 0, so they follow any missed call with a positive atMs.
                    base = compareValues(
                        if (second.bucket == TaskBucket.MISSED_CALL) second.atMs else 0L,
                        if (first.bucket == TaskBucket.MISSED_CALL) first.atMs else 0L
                    )
                }
                base
            }
            25 -> {
                var base = (delegate as SortComparator).compare(a, b)
                if (base == 0) {
                    val second = b as TodayItem
                    val first = a as TodayItem
                    // Ties put more daysLate first for OVERDUE or STALE items. Other buckets count
                    // as 0.
                    base = compareValues(
                        if (second.bucket == TaskBucket.OVERDUE || second.bucket == TaskBucket.STALE) second.daysLate else 0,
                        if (first.bucket == TaskBucket.OVERDUE || first.bucket == TaskBucket.STALE) first.daysLate else 0
                    )
                }
                base
            }
            26 -> {
                var base = (delegate as ActivityComparator).compare(a, b)
                // Ties follow the scenario's position in GuideTopics.articles. A scenario not in
                // that list gets -1 and comes first.
                if (base == 0) base = GuideTopics.articles.indexOf((a as ScenarioRef).scenario)
                    .compareTo(GuideTopics.articles.indexOf((b as ScenarioRef).scenario))
                base
            }
            27 -> {
                // The !! makes this branch throw on null elements. Ties compare labels after
                // lowercase(), so case does not affect the order.
                var base = (delegate as ChainedComparator).compare(a!!, b!!)
                if (base == 0) base = (a as CountedItem).item.label.lowercase()
                    .compareTo((b as CountedItem).item.label.lowercase())
                base
            }
            28 -> {
                val base = (delegate as SortComparator).compare(a, b)
                // Ties order by subtitle ascending, with null first.
                if (base != 0) base else compareValues((a as CountedItem).item.subtitle, (b as CountedItem).item.subtitle)
            }
            else -> {
                // Ties put the smaller groupIndex first.
                val base = (delegate as SortingComparator).compare(a, b)
                if (base != 0) base else (a as IndexedMatch).groupIndex.compareTo((b as IndexedMatch).groupIndex)
            }
        }
    }
}
