package com.talvevex.n5cam

/** Maps a list index to the key of the item at that index. */
internal class ItemKeyAt(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException unless i is within 0 until items.size.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
