// Stand-in for WebRTC's SurfaceTextureHelper, which needs EGL and GLES: a SurfaceTexture for the
// camera to draw into; each frame it gets becomes a VideoFrame of the set size and rotation for
// the listener.
package org.webrtc;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import java.nio.ByteBuffer;

public class SurfaceTextureHelper {
  private final Handler handler;
  private final SurfaceTexture surfaceTexture = new SurfaceTexture(false);
  private volatile int width = 1280, height = 720, rotation;

  private SurfaceTextureHelper(String threadName) {
    HandlerThread thread = new HandlerThread(threadName);
    thread.start();
    handler = new Handler(thread.getLooper());
  }

  /**
   * The shared context is ignored, while WebRTC builds its EGL context from it.
   */
  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper(threadName);
  }

  public void startListening(VideoSink listener) {
    surfaceTexture.setOnFrameAvailableListener(st -> {
      // WebRTC passes on an OES texture buffer, but here each frame is a grey I420 buffer of the
      // last size set.
      VideoFrame frame = new VideoFrame(new Frame(width, height), rotation, System.nanoTime());
      listener.onFrame(frame);
      frame.release();
    }, handler);
  }

  public void stopListening() { surfaceTexture.setOnFrameAvailableListener(null); }

  public void setTextureSize(int width, int height) {
    this.width = width;
    this.height = height;
    surfaceTexture.setDefaultBufferSize(width, height);
  }

  public void setFrameRotation(int rotation) { this.rotation = rotation; }

  public SurfaceTexture getSurfaceTexture() { return surfaceTexture; }

  public Handler getHandler() { return handler; }

  /**
   * Only the handler thread stops here, while WebRTC also releases the SurfaceTexture and its GL
   * texture.
   */
  public void dispose() { handler.getLooper().quitSafely(); }

  /** A grey I420 picture of the texture's size. */
  private static final class Frame implements VideoFrame.I420Buffer {
    private final int width, height;
    private final ByteBuffer y, u, v;

    Frame(int width, int height) {
      this.width = width;
      this.height = height;
      y = fill(width * height);
      u = fill((width + 1) / 2 * ((height + 1) / 2));
      v = fill((width + 1) / 2 * ((height + 1) / 2));
    }

    private static ByteBuffer fill(int n) {
      ByteBuffer b = ByteBuffer.allocate(n);
      while (b.hasRemaining()) b.put((byte) 128);
      b.flip();
      return b;
    }

    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public ByteBuffer getDataY() { return y.duplicate(); }
    @Override public ByteBuffer getDataU() { return u.duplicate(); }
    @Override public ByteBuffer getDataV() { return v.duplicate(); }
    @Override public int getStrideY() { return width; }
    @Override public int getStrideU() { return (width + 1) / 2; }
    @Override public int getStrideV() { return (width + 1) / 2; }
    @Override public VideoFrame.I420Buffer toI420() { return this; }
    @Override public void retain() {}
    @Override public void release() {}
    @Override public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
      return new Frame(scaleWidth, scaleHeight);
    }
  }
}
