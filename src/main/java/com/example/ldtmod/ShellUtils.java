/*
 * Runs a shell command with raised rights and reports only its exit code. It goes through Shizuku
 * when its binder answers and permission is granted, and otherwise through su.
 */
package com.example.ldtmod;

import android.content.pm.PackageManager;

import rikka.shizuku.Shizuku;

public class ShellUtils {
    public static boolean isShizukuReady() {
        return Shizuku.pingBinder() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isRootAvailable() {
        return run(false, "id") == 0;
    }

    public static int executeCommand(String command) {
        return run(isShizukuReady(), command);
    }

    private static int run(boolean viaShizuku, String command) {
        String quiet = "{ " + command + "; } >/dev/null 2>&1"; // Bỏ đầu ra để lệnh không bị treo
        try {
            Process process = viaShizuku ? Shizuku.newProcess(new String[]{"sh", "-c", quiet}, null, null)
                    : Runtime.getRuntime().exec(new String[]{"su", "-c", quiet});
            return process.waitFor();
        } catch (Exception e) {
            // Any failure to start or wait, such as su being absent, becomes -1.
            return -1;
        }
    }
}
