package com.talvevex.n5cam

import android.content.Context

/**
 * Row callback for [RecordingCard] that starts uploading [recording] right away.
 */
internal class UploadRecordingAction(
    private val ctx: Context, private val recording: Recording,
) : () -> Unit { override fun invoke() { Uploader.uploadNow(ctx, recording.id) } }
