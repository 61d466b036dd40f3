/*
 * Host stand-in for the phone's camera (named in robolectric.properties): Robolectric's camera gives
 * no picture, while a phone's preview shows what the lens sees. This one remembers the camera the
 * app opened and, asked to, gives its preview one NV21 frame at the preview size showing a code as a
 * barcode, drawn with ZXing's writer into the frame's luminance on a white card.
 */
package ru.raldara.host;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class HostCamera extends ShadowCamera {
    private static Camera opened;

    @Implementation
    protected static Camera open() {
        opened = ShadowCamera.open();
        return opened;
    }

    @Resetter
    public static void forget() {
        opened = null;
    }

    /** Shows the code to the preview of the open camera as one frame; false while no preview runs. */
    public static boolean show(String code) throws WriterException {
        Camera camera = opened;
        if (camera == null) return false;
        HostCamera lens = Shadow.extract(camera);
        if (lens.isReleased() || !lens.isPreviewing()) return false;
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width, height = size.height;
        // Luminance plane white, chroma neutral; the code's bars black across the middle.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) 255);
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        BitMatrix bars = new MultiFormatWriter().encode(code, BarcodeFormat.CODE_128, width * 7 / 8, height / 3);
        int left = (width - bars.getWidth()) / 2, top = (height - bars.getHeight()) / 2;
        for (int y = 0; y < bars.getHeight(); y++)
            for (int x = 0; x < bars.getWidth(); x++)
                if (bars.get(x, y)) frame[(top + y) * width + left + x] = 0;
        lens.invokePreviewCallback(frame);
        return true;
    }
}
