package com.talvevex.n5cam

/** Default per-item lambda for list items: always yields null. */
internal object NullItemFunction : (Any) -> Nothing? { override fun invoke(item: Any): Nothing? = null }
