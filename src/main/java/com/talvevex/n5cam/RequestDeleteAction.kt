package com.talvevex.n5cam

import androidx.compose.runtime.MutableState

/**
 * Row callback for [RecordingCard] that marks [recording] as the one awaiting
 * delete confirmation.
 */
internal class RequestDeleteAction(
    private val recording: Recording, private val confirmDelete: MutableState<Recording?>,
) : () -> Unit { override fun invoke() { confirmDelete.value = recording } }
