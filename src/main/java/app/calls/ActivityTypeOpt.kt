/*
 * Wraps an IdNameRecord with a category string as a value type that counts as equal only when both
 * the record and the category match.
 */
package app.calls

import app.capture.model.IdNameRecord

class ActivityTypeOpt(val category: String, val rec: IdNameRecord) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ActivityTypeOpt) return false
        if (rec != other.rec) return false
        if (category != other.category) return false
        return true
    }

    /**
     * Hashes the same two fields that equals compares, so equal options always share a hash.
     */
    override fun hashCode(): Int = rec.hashCode() * 31 + category.hashCode()

    override fun toString(): String = "ActivityTypeOpt(rec=$rec, category=$category)"
}
