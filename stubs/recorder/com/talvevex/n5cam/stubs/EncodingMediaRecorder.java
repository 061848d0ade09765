// Stand-in for the phone's video encoder behind MediaRecorder, which the Robolectric host lacks:
// a shadow that, while the recorder runs, writes MPEG-TS null packets to the output file at the
// configured bit rate, so the original grows as a recording would. As the encoder does, it starts
// the file at start(), writes frames from the first 20 ms on, and fails stop() when no frame came.
// Registered in src/test/resources/robolectric.properties.
package com.talvevex.n5cam.stubs;

import android.media.MediaRecorder;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class EncodingMediaRecorder extends ShadowMediaRecorder {
  private static final int PACKET = 188;
  private File file;
  private volatile Thread writer;

  @Implementation
  protected void setOutputFile(File file) {
    this.file = file;
    super.setOutputFile(file.getPath());
  }

  @Implementation
  @Override
  protected void start() {
    super.start();
    long bytesPerSecond = Math.max(PACKET, getVideoEncodingBitRate() / 8L);
    FileOutputStream out;
    try {
      out = new FileOutputStream(file);
      out.write(packet());
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    Thread t = new Thread(() -> write(out, bytesPerSecond), "n5cam-encoder");
    writer = t;
    t.start();
  }

  @Implementation
  @Override
  protected void stop() {
    Thread t = writer;
    writer = null;
    if (t != null) {
      try { t.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
    super.stop();
    if (file.length() <= PACKET) throw new RuntimeException("stop failed: no frame was encoded");
  }

  private static byte[] packet() {
    byte[] packet = new byte[PACKET];
    packet[0] = 0x47; packet[1] = 0x1F; packet[2] = (byte) 0xFF; packet[3] = 0x10; // null packet, PID 0x1FFF
    return packet;
  }

  private void write(FileOutputStream file, long bytesPerSecond) {
    byte[] packet = packet();
    long started = System.nanoTime(), written = PACKET;
    try (FileOutputStream out = file) {
      while (true) {
        Thread.sleep(20);
        if (writer != Thread.currentThread()) break;
        long due = (long) ((System.nanoTime() - started) / 1e9 * bytesPerSecond) + PACKET;
        for (; written < due; written += PACKET) out.write(packet);
        out.flush();
      }
    } catch (IOException | InterruptedException e) {
      // The recording ends where writing failed, as a full disk would end it.
    }
  }
}
