// Stand-in for the Shizuku app's server (a host not had here): grants permission as a user who taps Allow,
// runs newProcess commands on this machine; other members do nothing.
package moe.shizuku.server;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.File;
import java.io.IOException;

import moe.shizuku.api.BinderContainer;

public class ShizukuServer extends IShizukuService.Stub {
    private IShizukuApplication application;
    private boolean permissionGranted;

    /** Hands this binder to the app, as the Shizuku app does. */
    public void start(Context context) {
        Bundle extras = new Bundle();
        extras.putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER", new BinderContainer(this));
        context.getContentResolver().call(Uri.parse("content://" + context.getPackageName() + ".shizuku"), "sendBinder", null, extras);
    }

    @Override
    public void attachApplication(IShizukuApplication application, String packageName) throws RemoteException {
        this.application = application;
        Bundle reply = new Bundle();
        reply.putBoolean("shizuku:attach-reply-permission-granted", permissionGranted);
        application.bindApplication(reply);
    }

    @Override
    public void requestPermission(int requestCode) throws RemoteException {
        permissionGranted = true;
        Bundle reply = new Bundle();
        reply.putBoolean("shizuku:request-permission-reply-allowed", true);
        application.dispatchRequestPermissionResult(requestCode, reply);
    }

    @Override
    public boolean checkSelfPermission() {
        return permissionGranted;
    }

    @Override
    public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) {
        Process process;
        try {
            process = Runtime.getRuntime().exec(cmd, env, dir == null ? null : new File(dir));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new IRemoteProcess.Stub() {
            @Override
            public int waitFor() throws RemoteException {
                try {
                    return process.waitFor();
                } catch (InterruptedException e) {
                    throw new RemoteException(e.toString());
                }
            }

            @Override public ParcelFileDescriptor getOutputStream() { return null; }
            @Override public ParcelFileDescriptor getInputStream() { return null; }
            @Override public ParcelFileDescriptor getErrorStream() { return null; }
            // Unlike a real Shizuku remote process, this one always reports exitValue 0 and alive
            // false whatever the command is doing. Only waitFor reflects the actual process.
            @Override public int exitValue() { return 0; }
            @Override public void destroy() { }
            @Override public boolean alive() { return false; }
            @Override public boolean waitForTimeout(long timeout, String unit) { return false; }
        };
    }

    @Override public int getVersion() { return 0; }
    @Override public int getUid() { return 0; }
    /**
     * Every permission gets 0 (PackageManager.PERMISSION_GRANTED) here, whereas the real server
     * checks the permission for its own uid.
     */
    @Override public int checkPermission(String permission) { return 0; }
    @Override public String getSELinuxContext() { return null; }
    @Override public String getSystemProperty(String name, String defaultValue) { return null; }
    @Override public void setSystemProperty(String name, String value) { }
    @Override public int addUserService(IShizukuServiceConnection connection, Bundle args) { return 0; }
    @Override public int removeUserService(IShizukuServiceConnection connection, Bundle args) { return 0; }
    @Override public boolean shouldShowRequestPermissionRationale() { return false; }
    @Override public void exit() { }
    @Override public void attachUserService(IBinder binder, Bundle options) { }
    @Override public void dispatchPackageChanged(Intent intent) { }
    @Override public boolean isHidden(int uid) { return false; }
    @Override public void dispatchPermissionConfirmationResult(int requestUid, int requestPid, int requestCode, Bundle data) { }
    @Override public int getFlagsForUid(int uid, int mask) { return 0; }
    @Override public void updateFlagsForUid(int uid, int mask, int value) { }
}
