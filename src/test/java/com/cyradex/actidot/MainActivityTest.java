/*
 * Exercises MainActivity under Robolectric by posting saveImage messages to the ReportAlbum plugin
 * through the WebView's JavaScript bridge and reading the JSON reply the bridge evaluates back.
 * start builds a fresh activity before each test, after registering a current WebView package. The
 * saveImage helper idles every looper in rounds and, when a result is given, answers the
 * permission request partway through. The tests then check error texts, the media store row and
 * the stored bytes, and the below-Android-10 test changes SDK_INT and the media provider before
 * its calls.
 */
package com.cyradex.actidot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore.Images.Media;
import android.util.Base64;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    /**
     * The one permission the permission request must name; it is also granted to the application
     * when a test answers with PERMISSION_GRANTED.
     */
    private static final String[] WRITE = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private MainActivity activity;

    @Before
    public void start() {
        // The WebView package is set before setupActivity so it is already in place when the
        // activity is built.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120";
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    /** Calls saveImage as the web layer does, answers a permission dialog with the given result. */
    private JSONObject saveImage(String base64, int... permission) throws Exception {
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\"1\","
            + "\"pluginId\":\"ReportAlbum\",\"methodName\":\"saveImage\",\"options\":{\"base64\":\"" + base64 + "\"}}");
        // Four idle rounds let queued work finish on every looper. Round 2 is where the started
        // permission request is expected, so the dialog is answered there and only when a result
        // is passed.
        for (int round = 0; round < 4; round += 1) {
            if (round == 2 && permission.length > 0) {
                Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
                assertArrayEquals(WRITE, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
                // A granted answer also grants the permission to the application, so a later
                // permission check agrees with the dialog result.
                if (permission[0] == PackageManager.PERMISSION_GRANTED) {
                    shadowOf(activity.getApplication()).grantPermissions(WRITE);
                }
                // Result code -1 is Activity.RESULT_OK; the reply copies the request intent and
                // adds the given results array.
                shadowOf(activity).receiveResult(request, -1,
                    new Intent(request).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, permission));
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
        // The JSON object is cut from the first '{' to the last '}', which drops any call text
        // around the callback reply.
        String reply = webView.getLastEvaluatedJavascript();
        return new JSONObject(reply.substring(reply.indexOf('{'), reply.lastIndexOf('}') + 1));
    }

    @Test
    public void startsWithReportAlbumPlugin() {
        assertTrue(activity.getBridge().getPlugin("ReportAlbum").getInstance() instanceof ReportAlbumPlugin);
        assertEquals("Actidot", activity.getString(R.string.app_name));
    }

    @Test
    public void savesPngToAlbum() throws Exception {
        // Each invalid input, the empty string included, must give the same error message.
        for (String invalid : new String[]{"", "bm90IGEgcG5n"}) {
            assertEquals("Report could not be saved to the album.", saveImage(invalid).getJSONObject("error").getString("message"));
        }
        // The failed saves must leave the media store without rows.
        assertEquals(0, activity.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null, null, null).getCount());

        JSONObject data = saveImage(PNG).getJSONObject("data");
        // The name has the form Actidot_ plus digits plus .png, for example Actidot_123.png.
        assertTrue(data.getString("name").matches("Actidot_\\d+\\.png"));
        Uri uri = Uri.parse(data.getString("uri"));
        Cursor row = activity.getContentResolver().query(uri, new String[]{Media.RELATIVE_PATH, Media.IS_PENDING}, null, null);
        row.moveToFirst();
        assertEquals("Pictures/Actidot", row.getString(0));
        // IS_PENDING 0 shows the row was marked finished after its bytes were written.
        assertEquals(0, row.getInt(1));
        assertArrayEquals(Base64.decode(PNG, 0), activity.getContentResolver().openInputStream(uri).readAllBytes());
    }

    @Test
    public void asksForStorageBelowAndroid10() throws Exception {
        // SDK_INT 28 sends the save down the pre-Android-10 path that asks for the storage
        // permission.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        // Below Android 10 the media provider writes the _data file; here the resolver records it.
        ShadowContentResolver.registerProviderInternal("media", null);
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Bytes opened for writing at row 1 under the external images uri land in written, so they
        // can be compared with the decoded input.
        resolver.registerOutputStream(Uri.parse(Media.EXTERNAL_CONTENT_URI + "/1"), written);
        // The API 35 parser drops this maxSdkVersion 28 permission, which Android 9 keeps.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).requestedPermissions = WRITE;

        // A denied answer must give the settings message; the granted call then supplies the name
        // checked against the first recorded insert.
        assertEquals("Allow photo storage in system settings to save the report.",
            saveImage(PNG, PackageManager.PERMISSION_DENIED).getJSONObject("error").getString("message"));
        String name = saveImage(PNG, PackageManager.PERMISSION_GRANTED).getJSONObject("data").getString("name");
        // The DATA path must end in Pictures/Actidot/ followed by the returned file name.
        assertTrue(resolver.getInsertStatements().get(0).getContentValues().getAsString(Media.DATA).endsWith("/Pictures/Actidot/" + name));
        assertArrayEquals(Base64.decode(PNG, 0), written.toByteArray());
    }
}
