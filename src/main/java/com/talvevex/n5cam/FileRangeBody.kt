/*
 * Sends len bytes of a file, starting at offset, as an OkHttp request body, so a large file can be
 * uploaded in parts. The file is opened again on every writeTo, so the body can be sent more than
 * once.
 */
package com.talvevex.n5cam

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink
import java.io.File
import java.io.RandomAccessFile

/** Streams a byte range of a file as a request body, reporting send progress. */
internal class FileRangeBody(
  private val file: File,
  private val offset: Long,
  private val len: Long,
  private val onProgress: (Long) -> Unit
) : RequestBody() {
  override fun contentType() = "application/octet-stream".toMediaType()
  override fun contentLength() = len

  override fun writeTo(sink: BufferedSink) {
    RandomAccessFile(file, "r").use { raf ->
      raf.seek(offset)
      val buf = ByteArray(256 * 1024)
      var left = len
      var sent = 0L
      var last = 0L
      while (left > 0) {
        // Each read asks for at most the bytes still left, so it never goes past the range.
        val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
        // If the file ends early, fewer bytes than contentLength are written.
        if (n < 0) break
        sink.write(buf, 0, n)
        left -= n
        sent += n
        // onProgress fires only after more than a million bytes since the last report, and it is
        // not called for the final remainder.
        if (sent - last > 1_000_000) { last = sent; onProgress(sent) }
      }
    }
  }
}
