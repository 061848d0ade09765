package com.talvevex.n5cam

import android.content.Context

val Context.model: AppModel get() = (applicationContext as N5CamApp).model

fun formatBytes(b: Long): String {
  val u = listOf("B", "KB", "MB", "GB", "TB")
  var v = b.toDouble(); var i = 0
  // Decimal steps capped at TB, e.g. 1500 gives "1.5 KB".
  while (v >= 1000 && i < u.size - 1) { v /= 1000; i++ }
  return if (i == 0) "$b B" else "%.1f %s".format(v, u[i])
}
