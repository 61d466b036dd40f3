/*
 * Shows a live camera preview, decodes linear barcodes from preview frames with ZXing, and returns
 * the first usable text to the caller as the "code" extra with RESULT_OK. The camera opens only
 * when three things are true: the activity is resumed, the surface exists and camera permission is
 * granted. Whichever of onResume, surfaceCreated or the permission result makes the last of these
 * true triggers the open. Frames are requested one at a time through a one-shot callback. Each
 * frame is decoded on a single background thread, then judged on the UI thread. That step re-arms
 * the callback after a pause, or finishes the activity. The camera and resumed fields are compared
 * on the UI thread so frames from a released camera or a paused activity are dropped.
 */
package ru.raldara.cabinet;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BarcodeCamera extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * The reader is stateful and is used only inside tasks on the single-thread executor, so
     * decodes never share it concurrently; its hints are set in onCreate before any frame can
     * arrive.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * One thread means decodes run strictly one after another in submission order.
     */
    private final ExecutorService frames = Executors.newSingleThreadExecutor();
    private Camera camera;
    private SurfaceHolder holder;
    private TextView instruction;
    /**
     * Written only on the UI thread; start() refuses to open the camera while this is false.
     */
    private boolean resumed;

    /**
     * Limits decoding to seven linear formats and asks ZXing to spend more effort per frame.
     */
    static Map<DecodeHintType, Object> hints() {
        Map<DecodeHintType, Object> values = new EnumMap<>(DecodeHintType.class);
        values.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(
                BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
                BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.ITF));
        values.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        return values;
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        instruction = new TextView(this);
        instruction.setPadding(24, 24, 24, 24);
        instruction.setText("Наведите камеру на штрихкод упаковки.");
        layout.addView(instruction);
        SurfaceView surface = new SurfaceView(this);
        // The full width, and height 0 with weight 1, make the preview take all space left between
        // the text and the button.
        layout.addView(surface, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button manual = new Button(this);
        manual.setText("Ввести код вручную");
        // Finishing without setResult leaves the activity's default RESULT_CANCELED, which the
        // caller sees as a manual entry.
        manual.setOnClickListener(v -> finish());
        layout.addView(manual);
        setContentView(layout);
        reader.setHints(hints());
        surface.getHolder().addCallback(this);
        // When permission is already granted, nothing is requested here and onResume or
        // surfaceCreated opens the camera instead.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        super.onRequestPermissionsResult(code, names, results);
        // Only one permission is requested, so only the first result matters; an empty array, as
        // when the request is interrupted, falls to the message.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) start();
        else instruction.setText("Нет доступа к камере. Вы можете ввести код вручную.");
    }

    @Override public void onResume() {
        super.onResume();
        // Set before start() so its guard can pass.
        resumed = true;
        start();
    }

    @Override public void onPause() {
        // Cleared before stop() so pending UI callbacks and delayed re-arms see the paused state
        // and do nothing.
        resumed = false;
        stop();
        super.onPause();
    }

    @Override public void surfaceCreated(SurfaceHolder created) {
        holder = created;
        start();
    }
    @Override public void surfaceChanged(SurfaceHolder changed, int format, int width, int height) {}
    @Override public void surfaceDestroyed(SurfaceHolder destroyed) {
        // The camera is released while the surface still exists, before the holder reference is
        // dropped.
        stop();
        holder = null;
    }

    private void start() {
        // Makes start() idempotent: any missing condition or an already open camera returns at
        // once, so the several callers can call it freely.
        if (!resumed || holder == null || camera != null
                || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        try {
            // Camera.open() gives the first back-facing camera or null. A null result, or any
            // failure in the setup below, lands in the catch block.
            camera = Camera.open();
            Camera.Parameters settings = camera.getParameters();
            List<String> focus = settings.getSupportedFocusModes();
            // Continuous focus is used only when the device lists it; otherwise the device default
            // mode stays.
            if (focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                settings.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            // 640x480 is chosen only if it is in the supported list; otherwise the default size
            // stays, which is fine because onPreviewFrame reads the actual size back.
            for (Camera.Size size : settings.getSupportedPreviewSizes()) {
                if (size.width == 640 && size.height == 480) {
                    settings.setPreviewSize(640, 480);
                    break;
                }
            }
            camera.setParameters(settings);
            // Rotates only the on-screen preview by 90 degrees; frame bytes keep the sensor
            // orientation, which is why decodeFrame retries with a rotated image.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            // Delivers exactly one frame, then stops; onPreviewFrame must re-arm it, which
            // throttles decoding to one frame in flight.
            camera.setOneShotPreviewCallback(this);
        } catch (Exception error) {
            // Releases a camera that opened but failed during setup, leaving camera null so a
            // later start() may try again.
            stop();
            instruction.setText("Камера недоступна. Введите цифры с упаковки.");
        }
    }

    private void stop() {
        if (camera != null) {
            // The callback is cleared and the field nulled so any frame still in flight fails the
            // camera identity checks.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * Tries the frame as delivered, then a 90-degree rotation, so a barcode lying either way
     * across the sensor can be read; a second failure propagates the ReaderException.
     */
    static String decodeFrame(MultiFormatReader reader, byte[] pixels, int width, int height) throws ReaderException {
        try {
            return read(reader, pixels, width, height);
        } catch (ReaderException first) {
            // Retry with the luminance plane rotated by 90 degrees.
            byte[] rotated = new byte[width * height];
            // Copies only the first width*height bytes, the luminance plane that leads the default
            // NV21 preview format; chroma is dropped.
            for (int y = 0; y < height; y++) for (int x = 0; x < width; x++)
                rotated[x * height + height - 1 - y] = pixels[y * width + x];
            // Width and height swap because the rotated image is height pixels wide.
            return read(reader, rotated, height, width);
        }
    }

    private static String read(MultiFormatReader reader, byte[] pixels, int width, int height) throws ReaderException {
        try {
            // The crop covers the whole frame, and false means the image is not mirrored.
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    pixels, width, height, 0, 0, width, height, false)))).getText();
        } finally {
            // Reset runs after success and failure alike, so state from the first attempt does not
            // leak into the rotated retry or the next frame.
            reader.reset();
        }
    }

    @Override public void onPreviewFrame(byte[] bytes, Camera frameCamera) {
        // Frames from an old camera or without a buffer are dropped without re-arming.
        if (frameCamera != camera || bytes == null) return;
        // The size is read here, on the callback thread, while the camera is still open, rather
        // than inside the background task.
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        frames.execute(() -> {
            String code = null;
            try { code = decodeFrame(reader, bytes, size.width, size.height); }
            catch (ReaderException ignored) {}
            // Copied into a variable that is never reassigned so the UI lambda can capture it.
            String detected = code;
            runOnUiThread(() -> {
                // By now the camera may have been released or the activity paused; either way the
                // frame is dropped and nothing is re-armed.
                if (camera != frameCamera || !resumed) return;
                // Empty text or text longer than 80 characters counts as no result, and scanning
                // resumes after a 140 ms delay.
                if (detected == null || detected.isEmpty() || detected.length() > 80) {
                    instruction.postDelayed(() -> {
                        // Rechecked because a pause or camera release can happen during the delay.
                        if (camera == frameCamera && resumed) frameCamera.setOneShotPreviewCallback(this);
                    }, 140);
                } else {
                    setResult(RESULT_OK, new Intent().putExtra("code", detected));
                    finish();
                }
            });
        });
    }

    @Override public void onDestroy() {
        // Interrupts a queued or running decode; any UI callback it still posts finds camera no
        // longer equal to its frame camera and returns.
        frames.shutdownNow();
        super.onDestroy();
    }
}
