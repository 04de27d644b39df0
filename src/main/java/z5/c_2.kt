package z5

class c_2 : (Long, SemaphoreSegment?) -> SemaphoreSegment {

    override fun invoke(id: Long, prev: SemaphoreSegment?): SemaphoreSegment {
        // Reading the field makes sure e_2 is initialized before the segment is built
        e_2.a
        return SemaphoreSegment(id, prev, 0)
    }

    companion object {
        @JvmField
        val b = c_2()
    }
}
