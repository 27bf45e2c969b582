/*
 * Drives MainActivity under Robolectric through launch, game choice, zip picking and install,
 * checking its toasts, its button colours and the files it leaves in the game's data folder.
 * pickZip fakes the document picker: it serves a temp zip through the shadow content resolver and
 * answers the GET_CONTENT request that the activity started. install clicks the install button,
 * then polls until the button is enabled again. Commands run for real on the test machine, so
 * tearDown hands Shizuku a null binder and deletes the game folder after every test.
 */
package com.example.ldtmod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import moe.shizuku.server.ShizukuServer;
import rikka.shizuku.Shizuku;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This is an absolute device path, so the tests create and remove it on the machine running
     * them.
     */
    private static final File GAME_DIR = new File("/storage/emulated/0/Android/data/com.dts.freefireth");

    @After
    public void tearDown() throws Exception {
        Shizuku.onBinderReceived(null, null);
        Runtime.getRuntime().exec(new String[]{"rm", "-rf", GAME_DIR.getPath()}).waitFor();
    }

    private MainActivity launch() {
        GAME_DIR.getParentFile().mkdirs(); // as on the phone
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.example.ldtmod");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private void pickZip(MainActivity activity, boolean truncated) throws Exception {
        File zip = File.createTempFile("mod", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The entry sits under com.dts.freefireth, so installErrors expects this zip to be
            // rejected when FF Max is chosen.
            out.putNextEntry(new ZipEntry("com.dts.freefireth/files/mod.txt"));
        }
        // Cutting off the last 22 bytes removes the zip's end-of-central-directory record, which
        // is 22 bytes when it has no comment, so the archive can no longer be read.
        if (truncated) new RandomAccessFile(zip, "rw").setLength(zip.length() - 22); // unzip then fails
        // the document picker's part
        Uri uri = Uri.parse("content://picker/mod.zip");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE));
        cursor.setResults(new Object[][]{{zip.getName(), zip.length()}});
        shadowOf(activity.getContentResolver()).setCursor(uri, cursor);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new FileInputStream(zip));
        activity.findViewById(R.id.btnPickFile).performClick();
        // The click must have started a GET_CONTENT request for a zip, and receiveResult answers
        // that same request with the fake URI.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("application/zip", request.getType());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        // For example, a 150-byte temp zip named mod123.zip shows as "mod123.zip (0.00 MB)",
        // because 150 / 1048576 rounds to 0.00.
        assertEquals(String.format("%s (%.2f MB)", zip.getName(), zip.length() / (1024.0 * 1024.0)),
                ((TextView) activity.findViewById(R.id.tvFileName)).getText().toString());
    }

    private String install(MainActivity activity) throws Exception {
        Button button = activity.findViewById(R.id.btnInstall);
        button.performClick();
        // Polls up to 300 times at 100 ms, about 30 seconds, and idles the main looper each time
        // so work posted to the UI thread can re-enable the button. The loop stops early once the
        // button is enabled.
        for (int i = 0; i < 300 && !button.isEnabled(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A timed-out install fails here. Otherwise the latest toast is the install outcome.
        assertEquals("CÀI ĐẶT MOD", button.getText().toString());
        return ShadowToast.getTextOfLatestToast();
    }

    private void assertInstalls(MainActivity activity) throws Exception {
        pickZip(activity, false);
        assertEquals("✅ Cài đặt Mod thành công!", install(activity));
        assertTrue(new File(GAME_DIR, "files/mod.txt").isFile());
        // After a successful install, the copy of the zip in the external cache must be gone.
        assertFalse(new File(activity.getExternalCacheDir(), "temp_mod.zip").exists());
    }

    @Test
    public void start() {
        MainActivity activity = launch();
        assertEquals("LDT Mod", activity.getSupportActionBar().getTitle());
        // Expects the root toast at launch, so this test needs a machine where root is found.
        assertEquals("Đã có quyền Root!", ShadowToast.getTextOfLatestToast());
        for (int id : new int[]{R.id.btnFF, R.id.btnFFMax, R.id.btnPickFile, R.id.tvFileName, R.id.btnInstall}) {
            // Only prints these labels, it asserts nothing about them.
            System.out.println("[" + ((TextView) activity.findViewById(id)).getText() + "]");
        }
    }

    @Test
    public void chooseGameSwapsColours() {
        MainActivity activity = launch();
        Button ff = activity.findViewById(R.id.btnFF), ffMax = activity.findViewById(R.id.btnFFMax);
        // The chosen game's button gets a blue tint with white text, and the other button gets a
        // white tint with blue text.
        int blue = Color.parseColor("#2196F3");
        ffMax.performClick();
        assertEquals(blue, ffMax.getBackgroundTintList().getDefaultColor());
        assertEquals(Color.WHITE, ffMax.getCurrentTextColor());
        assertEquals(Color.WHITE, ff.getBackgroundTintList().getDefaultColor());
        assertEquals(blue, ff.getCurrentTextColor());
        ff.performClick();
        assertEquals(blue, ff.getBackgroundTintList().getDefaultColor());
        assertEquals(blue, ffMax.getCurrentTextColor());
    }

    @Test
    public void pickModThenInstallThroughRoot() throws Exception {
        assertInstalls(launch());
    }

    @Test
    public void installThroughShizukuAfterItGrantsPermission() throws Exception {
        // Hands the server's binder to the app before launch. Permission is not granted yet, so
        // the next line expects not ready.
        new ShizukuServer().start(RuntimeEnvironment.getApplication());
        assertFalse(ShellUtils.isShizukuReady());
        MainActivity activity = launch();
        // Idling lets the permission request and its reply run on the main thread. After that,
        // isShizukuReady is true and ShellUtils.executeCommand goes through Shizuku.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Đã cấp quyền Shizuku!", ShadowToast.getTextOfLatestToast());
        assertTrue(ShellUtils.isShizukuReady());
        assertInstalls(activity);
    }

    @Test
    public void installErrors() throws Exception {
        MainActivity activity = launch();
        // With no zip picked, the click only toasts, so no polling is needed.
        activity.findViewById(R.id.btnInstall).performClick();
        assertEquals("Vui lòng chọn file mod trước!", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btnFFMax).performClick();
        pickZip(activity, false);
        assertEquals("File Mod không hợp lệ hoặc bạn chọn sai game!", install(activity));
        // The rejected install must not create the Free Fire data folder.
        assertFalse(GAME_DIR.exists());

        activity.findViewById(R.id.btnFF).performClick();
        pickZip(activity, true);
        // The truncated zip makes the install command fail, and the toast is expected to carry
        // that command's exit code 9.
        assertEquals("❌ Lỗi thực thi (Mã: 9). Thử lại sau.", install(activity));
    }
}
