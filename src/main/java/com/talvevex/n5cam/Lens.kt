package com.talvevex.n5cam

// One selectable lens: a short label and its zoom ratio.
data class Lens(val label: String, val zoom: Float)
