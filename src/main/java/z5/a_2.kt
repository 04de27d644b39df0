package z5

class a_2 : (Long, SemaphoreSegment?) -> SemaphoreSegment {

    /**
     * Builds each segment from its id and predecessor, always passing 0.
     */
    override fun invoke(id: Long, prev: SemaphoreSegment?): SemaphoreSegment {
        // Reading the field makes sure e_2 is initialized before the segment is built
        e_2.a
        return SemaphoreSegment(id, prev, 0)
    }

    companion object {
        @JvmField
        val b = a_2()
    }
}
