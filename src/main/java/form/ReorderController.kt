package form

/** Moves items of an [order] and asks its [owner]'s list to refresh. */
class ReorderController(val order: Order, val owner: Owner) {

    /** The items in their order, changed under [lock]; publish() hands the new order on. */
    interface Order {
        val lock: Any
        val closed: Boolean
        val items: MutableList<Item>
        fun publish()
    }

    interface Item {
        val id: String
    }

    interface Owner {
        val list: ItemList
    }

    fun interface ItemList {
        fun requestRefresh(anchor: Any?)
    }
}
