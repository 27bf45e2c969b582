package com.example.ldtmod;

import android.content.pm.PackageManager;

import rikka.shizuku.Shizuku;

public class ShellUtils {
    public static boolean isShizukuReady() {
        return Shizuku.pingBinder() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isRootAvailable() {
        return executeAsRoot("id") == 0;
    }

    public static int executeCommand(String command) {
        if (!isShizukuReady()) return executeAsRoot(command);
        try {
            return Shizuku.newProcess(new String[]{"sh", "-c", quiet(command)}, null, null).waitFor();
        } catch (Exception e) {
            return -1;
        }
    }

    private static int executeAsRoot(String command) {
        try {
            return Runtime.getRuntime().exec(new String[]{"su", "-c", quiet(command)}).waitFor();
        } catch (Exception e) {
            return -1;
        }
    }

    // Bỏ đầu ra để lệnh không bị treo
    private static String quiet(String command) {
        return "{ " + command + "; } >/dev/null 2>&1";
    }
}
