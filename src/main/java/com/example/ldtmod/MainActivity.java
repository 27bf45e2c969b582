/*
 * Lets the user pick a zip file, choose one of two package folders with a pair of toggle buttons,
 * and extract the archive into the shared Android/data directory through a privileged shell. The
 * picker callback stores the chosen URI, display name and size in fields that the install button
 * reads later. installMod copies the content to a cache file on a worker thread and checks that
 * every entry path lies under the chosen folder. Only after that check passes does it run unzip
 * through ShellUtils. Shizuku permission is requested at startup, and again when neither Shizuku
 * nor root is ready at install time.
 */
package com.example.ldtmod;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import rikka.shizuku.Shizuku;

public class MainActivity extends AppCompatActivity {
    private static final int SHIZUKU_CODE = 1001;
    private Button btnPickFile, btnInstall, btnFF, btnFFMax;
    private TextView tvFileName;
    /**
     * Decides which of the two folder names installMod receives; it stays true until the second
     * toggle is pressed.
     */
    private boolean isFFNormalSelected = true;

    private Uri selectedFileUri = null;
    private String selectedFileName = "";
    private long selectedFileSize = 0;
    /**
     * Routes Shizuku's callback into the activity's own onRequestPermissionsResult. The single
     * grant result is wrapped in a one-element array so the length and index-0 check there still
     * work; the permission array is left empty because only the code and the result are read.
     */
    private final Shizuku.OnRequestPermissionResultListener shizukuListener =
            (requestCode, grantResult) -> onRequestPermissionsResult(requestCode, new String[0], new int[]{grantResult});

    /**
     * Registered as a field initializer so registration happens while the activity is being
     * constructed, before it is started, as the Activity Result API requires.
     */
    private final ActivityResultLauncher<Intent> filePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    selectedFileUri = result.getData().getData();
                    if (selectedFileUri != null) {
                        // If a column is absent, the name or size keeps its value from the
                        // previous pick, or its initial empty string and zero.
                        Cursor cursor = getContentResolver().query(selectedFileUri, null, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                            if (nameIndex != -1) selectedFileName = cursor.getString(nameIndex);
                            if (sizeIndex != -1) selectedFileSize = cursor.getLong(sizeIndex);
                        }
                        if (cursor != null) cursor.close();
                        // Converts bytes to mebibytes; for example, 5,242,880 bytes is shown as
                        // 5.00 MB.
                        double sizeMb = selectedFileSize / (1024.0 * 1024.0);
                        tvFileName.setText(String.format("%s (%.2f MB)", selectedFileName, sizeMb));
                    }
                }
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        btnPickFile = findViewById(R.id.btnPickFile);
        btnInstall = findViewById(R.id.btnInstall);
        tvFileName = findViewById(R.id.tvFileName);
        btnFF = findViewById(R.id.btnFF);
        btnFFMax = findViewById(R.id.btnFFMax);

        // The listener is added before checkPermissions, so a request issued there can deliver its
        // result.
        Shizuku.addRequestPermissionResultListener(shizukuListener);
        checkPermissions();

        // The two toggles act as a single choice: the pressed one gets the filled accent color
        // with white text, and the other is reset to white with accent-colored text.
        btnFF.setOnClickListener(v -> {
            isFFNormalSelected = true;
            btnFF.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.parseColor("#2196F3")));
            btnFF.setTextColor(Color.WHITE);
            btnFFMax.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.WHITE));
            btnFFMax.setTextColor(Color.parseColor("#2196F3"));
        });

        btnFFMax.setOnClickListener(v -> {
            isFFNormalSelected = false;
            btnFFMax.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.parseColor("#2196F3")));
            btnFFMax.setTextColor(Color.WHITE);
            btnFF.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.WHITE));
            btnFF.setTextColor(Color.parseColor("#2196F3"));
        });

        btnPickFile.setOnClickListener(v -> {
            // The zip MIME type limits what the picker offers; the chosen result arrives in
            // filePickerLauncher.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("application/zip");
            filePickerLauncher.launch(intent);
        });

        btnInstall.setOnClickListener(v -> {
            if (selectedFileUri == null) {
                Toast.makeText(this, "Vui lòng chọn file mod trước!", Toast.LENGTH_SHORT).show();
                return;
            }
            // Either backend is enough to install; if neither is available, checkPermissions runs
            // again so the user can grant access and tap install once more.
            if (!ShellUtils.isShizukuReady() && !ShellUtils.isRootAvailable()) {
                Toast.makeText(this, "Cần cấp quyền Shizuku hoặc Root để cài đặt!", Toast.LENGTH_LONG).show();
                checkPermissions();
                return;
            }
            String targetFolder = isFFNormalSelected ? "com.dts.freefireth" : "com.dts.freefiremax";
            installMod(targetFolder);
        });
    }

    @Override
    protected void onDestroy() {
        // Pairs with the addition in onCreate so the listener, which captures this activity, is no
        // longer registered with Shizuku.
        Shizuku.removeRequestPermissionResultListener(shizukuListener);
        super.onDestroy();
    }

    private void checkPermissions() {
        // A reachable Shizuku binder takes priority; the root branch only shows a toast and
        // requests nothing.
        if (Shizuku.pingBinder()) {
            if (Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED) {
                Shizuku.requestPermission(SHIZUKU_CODE);
            }
        } else if (ShellUtils.isRootAvailable()) {
            Toast.makeText(this, "Đã có quyền Root!", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Vui lòng kích hoạt Shizuku hoặc Root!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1001 with a granted first result is acknowledged; a denial passes
        // without feedback.
        if (requestCode == SHIZUKU_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Đã cấp quyền Shizuku!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Converts backslashes to slashes, rejects absolute paths and any ".." segment, then accepts
     * the folder itself or anything beneath it. For folder "a": "a/x.bin" passes, "a/../b" fails
     * on "..", "ab/x" fails because the prefix must be "a/", and "/a/x" fails as absolute.
     */
    private static boolean isEntryInFolder(String name, String folder) {
        String n = name.replace('\\', '/');
        if (n.startsWith("/")) return false;
        for (String part : n.split("/")) {
            if (part.equals("..")) return false;
        }
        return n.equals(folder) || n.startsWith(folder + "/");
    }

    private void installMod(String targetGameFolder) {
        // The button stays disabled while the worker runs, and every exit path re-enables it on
        // the UI thread.
        btnInstall.setEnabled(false);
        btnInstall.setText("ĐANG CÀI ĐẶT...");

        new Thread(() -> {
            boolean foundTarget = false;
            boolean allInTarget = true;
            // A fixed name in the external cache, so each run overwrites the previous copy.
            File tempFile = new File(getExternalCacheDir(), "temp_mod.zip");
            try {
                // The picked content is copied to a real file because the shell unzip step needs a
                // filesystem path, not a content URI.
                try (InputStream input = getContentResolver().openInputStream(selectedFileUri);
                     FileOutputStream output = new FileOutputStream(tempFile)) {
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = input.read(buffer)) != -1) output.write(buffer, 0, bytesRead);
                }

                // Kiểm tra mọi mục trong file zip đều nằm trong thư mục của game đã chọn
                try (ZipInputStream zis = new ZipInputStream(new FileInputStream(tempFile))) {
                    ZipEntry entry;
                    // The loop stops at the first entry outside the folder. foundTarget turns true
                    // only after an entry passes, so an empty archive also fails.
                    while ((entry = zis.getNextEntry()) != null) {
                        if (!isEntryInFolder(entry.getName(), targetGameFolder)) {
                            allInTarget = false;
                            break;
                        }
                        foundTarget = true;
                    }
                }

                // Empty or mixed archives are rejected before any shell command runs, and the temp
                // copy is removed.
                if (!foundTarget || !allInTarget) {
                    tempFile.delete();
                    runOnUiThread(() -> {
                        Toast.makeText(this, "File Mod không hợp lệ hoặc bạn chọn sai game!", Toast.LENGTH_LONG).show();
                        btnInstall.setEnabled(true);
                        btnInstall.setText("CÀI ĐẶT MOD");
                    });
                    return;
                }

                // Extraction is relative to Android/data, so each entry's leading package folder
                // decides where its files land; -o overwrites existing files. Because of &&, the
                // temp file is removed only when unzip exits with 0.
                String command = "unzip -o '" + tempFile.getAbsolutePath() + "' -d '/storage/emulated/0/Android/data/' && rm -f '" + tempFile.getAbsolutePath() + "'";
                int exitCode = ShellUtils.executeCommand(command);

                // Views are touched only through runOnUiThread because this code runs on the
                // worker thread.
                runOnUiThread(() -> {
                    btnInstall.setEnabled(true);
                    btnInstall.setText("CÀI ĐẶT MOD");

                    // Mã trả về 0 nghĩa là thành công
                    if (exitCode == 0) {
                        Toast.makeText(this, "✅ Cài đặt Mod thành công!", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, "❌ Lỗi thực thi (Mã: " + exitCode + "). Thử lại sau.", Toast.LENGTH_LONG).show();
                    }
                });

            } catch (Exception e) {
                // Copy, zip-parsing and shell failures all land here; the temp file is deleted and
                // the exception message is shown.
                e.printStackTrace();
                tempFile.delete();
                runOnUiThread(() -> {
                    Toast.makeText(this, "Lỗi cài đặt: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    btnInstall.setEnabled(true);
                    btnInstall.setText("CÀI ĐẶT MOD");
                });
            }
        }).start();
    }
}
