/*
 * Turns a user-chosen image behind a content URI into JPEG bytes ready to store. The URI is opened
 * three times: first to decode only the size and MIME type for validation, then to read the EXIF
 * orientation, then to decode a subsampled bitmap. The bitmap is then rotated or mirrored per
 * EXIF, scaled so its longer side is at most 2048 pixels, and flattened onto white if it has
 * alpha. It is compressed at quality 86, and every intermediate bitmap is recycled before
 * returning.
 */
package ru.raldara.cabinet;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class PhotoImport {
    /**
     * openInputStream can return null; that case becomes an IOException with a user-facing
     * message.
     */
    private static InputStream open(ContentResolver resolver, Uri uri) throws IOException {
        InputStream stream = resolver.openInputStream(uri);
        if (stream == null) throw new IOException("Не удалось открыть выбранное фото.");
        return stream;
    }

    static byte[] read(ContentResolver resolver, Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream stream = open(resolver, uri)) {
            BitmapFactory.decodeStream(stream, null, bounds);
        }
        // Rejects images whose size could not be read, whose pixel count exceeds 240 million, or
        // whose type is not JPEG, PNG, WebP, HEIF or HEIC.
        if (bounds.outWidth < 1 || bounds.outHeight < 1
                || (long) bounds.outWidth * bounds.outHeight > 240_000_000L
                || (!"image/jpeg".equals(bounds.outMimeType) && !"image/png".equals(bounds.outMimeType)
                && !"image/webp".equals(bounds.outMimeType) && !"image/heif".equals(bounds.outMimeType)
                && !"image/heic".equals(bounds.outMimeType))) {
            throw new IOException("Не удалось прочитать фото. Выберите JPEG, PNG или WebP.");
        }
        // An unreadable EXIF block leaves the orientation normal instead of failing the import.
        int turn = ExifInterface.ORIENTATION_NORMAL;
        try (InputStream stream = open(resolver, uri)) {
            turn = new ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException ignored) {}
        // Doubles the sample size until the longer side fits in 3072. For 8000 pixels, 8000/1 and
        // 8000/2 are too large, and 8000/4 = 2000 fits, so the sample size is 4.
        int largest = Math.max(bounds.outWidth, bounds.outHeight);
        bounds.inSampleSize = 1;
        while (largest / bounds.inSampleSize > 3072) bounds.inSampleSize *= 2;
        bounds.inJustDecodeBounds = false;
        Bitmap source;
        try (InputStream stream = open(resolver, uri)) {
            source = BitmapFactory.decodeStream(stream, null, bounds);
        }
        if (source == null) throw new IOException("Телефон не смог прочитать выбранное фото.");
        Bitmap rotated = source;
        Bitmap encoded = source;
        try {
            Matrix matrix = new Matrix();
            switch (turn) {
                case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
                case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
                case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(-90); break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
                case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
                case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(-90); matrix.postScale(-1, 1); break;
                default: break;
            }
            // The scale never enlarges the image. A 3000-pixel longer side gives 2048/3000 ≈
            // 0.683, and 1500 pixels gives 1. Scaling is applied after the orientation in the same
            // matrix.
            float scale = Math.min(1, 2048f / Math.max(source.getWidth(), source.getHeight()));
            matrix.postScale(scale, scale);
            // Orientation and scale are applied in one filtered pass. createBitmap may return
            // source itself for an identity matrix, which the cleanup allows for.
            rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            encoded = rotated;
            // JPEG has no alpha, so transparent areas are painted onto opaque white before
            // encoding.
            if (rotated.hasAlpha()) {
                encoded = Bitmap.createBitmap(rotated.getWidth(), rotated.getHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(encoded);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(rotated, 0, 0, null);
            }
            try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                // Failed compression or output over 5 MiB raises an error instead of returning
                // bytes.
                if (!encoded.compress(Bitmap.CompressFormat.JPEG, 86, output)
                        || output.size() > Cabinet.PHOTO_LIMIT) {
                    throw new IOException("Не удалось подготовить фото для сохранения.");
                }
                return output.toByteArray();
            }
        } finally {
            // The identity checks ensure each distinct bitmap is recycled exactly once, even when
            // steps returned the same object.
            if (encoded != rotated) encoded.recycle();
            if (rotated != source) rotated.recycle();
            source.recycle();
        }
    }
}
