package com.talvevex.n5cam

/** Maps a list index to the content type of the item at that index (see ItemKeyAt). */
internal class ItemContentTypeAt(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    /**
     * A null result passes straight through; out-of-range i throws, as in ItemKeyAt.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
