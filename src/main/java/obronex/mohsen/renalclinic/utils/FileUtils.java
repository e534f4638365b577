/*
 * Static helpers for attachment files. The folder getters create their folder, under the app's
 * external files area or under shared external storage, and return its path. The name generators
 * join a prefix, the current second and a running counter. CreateFile copies a content uri or a
 * file into the app's renalclinic folder, taking the extension from FileInformation.getPath. The
 * remaining methods read names, extensions and MIME types, and load bytes or bitmaps as Base64
 * text.
 */
package obronex.mohsen.renalclinic.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import Classes.FileInformation;

/**
 * Folders, names, copies and encodings of the files the app attaches, records and downloads.
 */
public class FileUtils {
    /**
     * Process-wide and never reset, it keeps names made in the same second apart: two images in
     * one second end in _1.jpg and _2.jpg.
     */
    private static final AtomicInteger counter = new AtomicInteger();

    public static String getImagesPath(Context context) {
        return folder(new File(context.getExternalFilesDir(null), "images"));
    }

    /**
     * Unlike getImagesPath(Context), this one points under the shared external storage root rather
     * than the app's own folder.
     */
    public static String getImagesPath() {
        return folder(new File(Environment.getExternalStorageDirectory(), "renalclinic/images"));
    }

    public static String getVoicesPath(Context context) {
        return folder(new File(context.getExternalFilesDir(null), "voices"));
    }

    public static String getVoicesPath() {
        return folder(new File(Environment.getExternalStorageDirectory(), "renalclinic/voices"));
    }

    public static String generateImageName() {
        return generateName("IMG_", "jpg");
    }

    public static String generateVideoName() {
        return generateName("VID_", "mp4");
    }

    public static String generateVoiceName() {
        return generateName("VOICE_", "3gp");
    }

    /**
     * The app's own folder, where files to upload are copied and downloads are written.
     */
    public static String CreateFilePath(Context context) {
        return folder(new File(context.getExternalFilesDir(null), "renalclinic")) + "/";
    }

    /**
     * Copies the uri, or else the file at sourcefile, into the app's folder as name.ext and
     * returns the new file's path.
     */
    public static String CreateFile(Context context, Uri uri, String sourcefile, String name) {
        // For a content uri the provider's stored path or display name supplies the extension: a
        // display name lab.pdf gives pdf, so name "7" becomes 7.pdf. A source with no dot gives an
        // empty extension and a target name ending in a bare dot.
        String ext = getFileExt(uri != null ? FileInformation.getPath(context, uri) : sourcefile);
        File target = new File(CreateFilePath(context), name + "." + ext);
        // An existing file of the same name is overwritten, and any read or write failure surfaces
        // as an UncheckedIOException.
        try (InputStream in = uri != null ? context.getContentResolver().openInputStream(uri) : new FileInputStream(sourcefile);
             OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return target.getAbsolutePath();
    }

    public static String getFileExt(String path) {
        int dot = path.lastIndexOf('.');
        // Only a dot after the last slash counts: /a/12.jpg gives jpg, while /a.b/c gives ""
        // because the dot lies in a folder name; no dot at all also gives "".
        return dot > path.lastIndexOf('/') ? path.substring(dot + 1) : "";
    }

    public static String getFileExt(Uri uri) {
        return getFileExt(uri.getPath());
    }

    public static String getFileName(Uri uri) {
        return uri.getLastPathSegment();
    }

    public static String getFileName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        }
        // When the provider has no display name, the uri's last path segment is used instead.
        return getFileName(uri);
    }

    /**
     * "/files/12.jpg" -> "12.jpg"
     */
    public static String getFilenamefromURL(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    public static String getMimeType(Uri uri) {
        // Lower-casing lets PHOTO.JPG map like photo.jpg; an unknown or empty extension gives
        // null.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExt(uri).toLowerCase(Locale.ROOT));
    }

    public static byte[] getBytes(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // The whole stream is held in memory, so the array is as large as the file.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String getencoded(byte[] bytes) {
        // DEFAULT inserts line breaks into long output.
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    public static String getStringBmp(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return getencoded(out.toByteArray());
    }

    private static String folder(File dir) {
        // The mkdirs result is ignored; the path is returned whether or not the folder exists.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    private static String generateName(String prefix, String ext) {
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return prefix + time + "_" + counter.incrementAndGet() + "." + ext;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // 8 KB chunks; read returns -1 only at end of stream, so every byte is written before the
        // loop stops.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
