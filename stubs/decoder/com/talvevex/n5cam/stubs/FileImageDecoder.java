// Stand-in for the phone's image decoder reading a picked photo through its file descriptor, which
// the Robolectric host leaves undone on SDK 35 (no decoder comes back): a shadow of ImageDecoder
// that reads the bytes from where the caller left the descriptor and decodes them as an in-memory
// image, as the host does for the app's other images. Under native graphics (the start), the stock
// shadow stays. Registered in src/test/resources/robolectric.properties.
package com.talvevex.n5cam.stubs;

import android.graphics.ImageDecoder;
import android.graphics.ImageDecoder.Source;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowNativeImageDecoder;

@Implements(value = ImageDecoder.class, minSdk = 28, shadowPicker = FileImageDecoder.Picker.class)
public class FileImageDecoder extends ShadowImageDecoder {
  @Implementation(minSdk = 31)
  protected static ImageDecoder nCreate(
      FileDescriptor fd, long length, boolean preferAnimation, Source source) throws IOException {
    FileInputStream in = new FileInputStream(fd);  // left open: the descriptor is the caller's
    byte[] data = length < 0 ? in.readAllBytes() : in.readNBytes((int) length);
    return nCreate(data, 0, data.length, preferAnimation, source);
  }

  /** This shadow under legacy graphics (the tests), the stock native one under native graphics. */
  public static final class Picker extends GraphicsShadowPicker<Object> {
    public Picker() {
      super(FileImageDecoder.class, ShadowNativeImageDecoder.class);
    }
  }
}
