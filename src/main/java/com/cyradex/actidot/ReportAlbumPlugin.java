/*
 * Saves a base64-encoded PNG from the web layer into the Pictures/Actidot album through
 * MediaStore. saveImage asks for the legacy storage-write permission only below Android 10,
 * detouring through albumPermission when it must ask; both paths end in writeImage. writeImage
 * checks the size and PNG signature, then inserts a MediaStore row. The row is pending on Android
 * 10 and later and tied to a file path before that. It writes the bytes, publishes the row and
 * resolves with its uri and name. Any failure deletes the partial row and file and rejects the
 * call.
 */
package com.cyradex.actidot;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

@CapacitorPlugin(
    name = "ReportAlbum",
    permissions = @Permission(alias = "album", strings = android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
)
public class ReportAlbumPlugin extends Plugin {
    /**
     * Bounds the base64 text before decoding; 12,000,000 characters decode to at most 9,000,000
     * bytes, at 4 characters per 3 bytes.
     */
    private static final int MAX_BASE64_LENGTH = 12_000_000;
    // PNG file signature
    private static final byte[] PNG_SIGNATURE = new byte[]{
        (byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a
    };

    @PluginMethod
    public void saveImage(PluginCall call) {
        // Android 10 (Q) and later write through scoped MediaStore without this permission, so
        // only older versions ask for it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && getPermissionState("album") != PermissionState.GRANTED) {
            // Capacitor keeps the call and resumes it in albumPermission once the user answers the
            // prompt.
            requestPermissionForAlias("album", call, "albumPermission");
            return;
        }
        writeImage(call);
    }

    @PermissionCallback
    private void albumPermission(PluginCall call) {
        if (getPermissionState("album") == PermissionState.GRANTED) {
            writeImage(call);
            return;
        }
        call.reject("Allow photo storage in system settings to save the report.");
    }

    private void writeImage(PluginCall call) {
        Uri uri = null;
        File file = null;
        try {
            // A missing value becomes empty, which decodes to zero bytes and fails the length
            // check below.
            String base64 = call.getString("base64", "");
            if (base64.length() > MAX_BASE64_LENGTH) {
                throw new IOException("Report image is too large.");
            }
            // Malformed base64 throws IllegalArgumentException, which the catch-all below turns
            // into a rejection.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            if (bytes.length < PNG_SIGNATURE.length) {
                throw new IOException("Invalid report image.");
            }
            for (int index = 0; index < PNG_SIGNATURE.length; index += 1) {
                if (bytes[index] != PNG_SIGNATURE[index]) {
                    throw new IOException("Invalid report image.");
                }
            }
            String name = "Actidot_" + System.currentTimeMillis() + ".png";
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Actidot");
                // Keeps the entry hidden from other apps until the bytes are written and the flag
                // is cleared below.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
            } else {
                File directory = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    "Actidot"
                );
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Cannot create report album.");
                }
                file = new File(directory, name);
                // Before Q, the row records the absolute file path, and the file is kept so a
                // failure can delete it.
                values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            }

            uri = getContext().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("Cannot create report image.");
            }
            try (OutputStream output = getContext().getContentResolver().openOutputStream(uri)) {
                if (output == null) {
                    throw new IOException("Cannot write report image.");
                }
                output.write(bytes);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues update = new ContentValues();
                update.put(MediaStore.Images.Media.IS_PENDING, 0);
                // Exactly one row must change; otherwise the image would stay pending, so this
                // counts as a failure.
                if (getContext().getContentResolver().update(uri, update, null, null) != 1) {
                    throw new IOException("Cannot publish report image.");
                }
            }
            JSObject result = new JSObject();
            result.put("uri", uri.toString());
            result.put("name", name);
            call.resolve(result);
        } catch (Exception error) {
            // uri and file are still null when a failure happens before they are set, so cleanup
            // touches only what was created.
            if (uri != null) {
                getContext().getContentResolver().delete(uri, null, null);
            }
            if (file != null && file.exists()) {
                file.delete();
            }
            call.reject("Report could not be saved to the album.", error);
        }
    }
}
