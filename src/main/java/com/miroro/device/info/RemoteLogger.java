/*
 * Sends log records to a remote URL as JSON, each tagged with a snapshot of device details. Every
 * public log method builds a fresh map and adds the fixed keys for tag, log, type and message. It
 * then calls addDeviceInfo and hands the map to sendLog, which posts it on the shared AsyncTask
 * thread pool so the caller never waits for the network. The inner LogTask reads the enclosing
 * instance's url when it runs, and returns the response or null when the post throws
 * NetworkException.
 */
package com.miroro.device.info;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.miroro.net.HttpResponse;
import com.miroro.net.LogSender;
import com.miroro.net.NetworkException;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public final class RemoteLogger {

    private String url;
    /**
     * Built once from the constructor's Context but queried again for every record, so values such
     * as battery level and connectivity are read at log time, not at construction.
     */
    private final DeviceInfo deviceInfo;

    public RemoteLogger(@NotNull String url, @NotNull Context context) {
        this.url = url;
        this.deviceInfo = new DeviceInfo(context);
    }

    private final void sendLog(HashMap<String, String> params) {
        // A new task per record, since an AsyncTask instance can be executed only once.
        LogTask task = new LogTask(params);
        // THREAD_POOL_EXECUTOR lets several records post in parallel instead of queueing one after
        // another on the serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Writes ten fixed keys after the caller's fields are in place, so an extra with one of these
     * names, such as "Device-IP", is replaced by the device value.
     */
    private final void addDeviceInfo(HashMap<String, String> params) {
        params.put("Device-Type", this.deviceInfo.getDeviceType());
        params.put("Device-Manufacturer", this.deviceInfo.getDeviceManufacturer());
        params.put("App-Version", this.deviceInfo.getAppVersion());
        params.put("Android-Api-Version", String.valueOf(this.deviceInfo.getSdkVersion()));
        params.put("OS-Device-ID", this.deviceInfo.getUuid());
        params.put("Network-Connected", String.valueOf(this.deviceInfo.isConnected()));
        params.put("Battery-Percentage", String.valueOf(this.deviceInfo.getBatteryLevel()));
        params.put("Device-IP", this.deviceInfo.getIpAddress());
        params.put("Network-Strength", String.valueOf(this.deviceInfo.getNetworkStrength()));
        params.put("App-Package-Name", this.deviceInfo.getClientPackage());
    }

    public final void logDebug(@NotNull String tag,
                               @NotNull String log,
                               @NotNull String msg) {
        HashMap<String, String> params = new HashMap<>();
        params.put("TAG", tag);
        params.put("Log", log);
        params.put("Type", "Debug");
        params.put("Message", msg);

        this.addDeviceInfo(params);
        this.sendLog(params);
    }

    public final void logDebugWithExtras(@NotNull String tag,
                                         @NotNull String log,
                                         @NotNull String msg,
                                         @NotNull HashMap<String, String> map) {
        HashMap<String, String> params = new HashMap<>();
        // Extras go in first so the fixed keys written next win: an extras map holding "Type"="x"
        // and "Msg"="y" ends up with Type "Debug" while Msg stays "y".
        params.putAll(map);
        params.put("TAG", tag);
        params.put("Log", log);
        params.put("Type", "Debug");
        params.put("Message", msg);

        this.addDeviceInfo(params);
        this.sendLog(params);
    }

    public final void logWarning( @NotNull String tag,
                                  @NotNull String log,
                                  @NotNull String warning) {
        HashMap<String, String> params = new HashMap<>();
        params.put("TAG", tag);
        params.put("Log", log);
        params.put("Type", "Warning");
        params.put("Message", warning);

        this.addDeviceInfo(params);
        this.sendLog(params);
    }

    public final void logWarningWithExtras(@NotNull String tag,
                                           @NotNull String log,
                                           @NotNull String msg,
                                           @NotNull HashMap<String, String> map) {
        HashMap<String, String> params = new HashMap<>();
        params.putAll(map);
        params.put("TAG", tag);
        params.put("Log", log);
        params.put("Type", "Warning");
        params.put("Message", msg);

        this.addDeviceInfo(params);
        this.sendLog(params);
    }

    public final void logError( @NotNull String tag,
                                @NotNull String log,
                                @NotNull String error) {
        HashMap<String, String> params = new HashMap<>();
        params.put("TAG", tag);
        params.put("Log", log);
        params.put("Type", "Error");
        params.put("Message", error);

        this.addDeviceInfo(params);
        this.sendLog(params);
    }

    public final void logErrorWithExtras(@NotNull String tag,
                                         @NotNull String log,
                                         @NotNull String msg,
                                         @NotNull HashMap<String, String> map) {
        HashMap<String, String> params = new HashMap<>();
        params.putAll(map);
        params.put("TAG", tag);
        params.put("Log", log);
        params.put("Type", "Error");
        params.put("Message", msg);

        this.addDeviceInfo(params);
        this.sendLog(params);
    }

    private final class LogTask extends AsyncTask<Void, Void, HttpResponse> {
        private final HashMap<String, String> body;

        @Override
        protected @Nullable HttpResponse doInBackground(Void[] params) {
            // Runs on a pool thread; the Void varargs are passed along but postLog never reads
            // them.
            return postLog(params);
        }

        protected @Nullable HttpResponse postLog(@NotNull Void[] params) {

            final String TAG = "Logger";
            HttpResponse response;
            HashMap<String, String> headers = new HashMap<>();

            try {
                // The map becomes one flat JSON object with every value a string, e.g.
                // {"Type":"Debug","Battery-Percentage":"80",...}.
                JSONObject jsonParams = new JSONObject(this.body);
                Log.d(TAG, "Logging Message: " + jsonParams);

                LogSender client = new LogSender();

                // Sent with an empty header map, to the outer RemoteLogger's url as it stands at
                // this moment.
                response = client.post(RemoteLogger.this.url, headers, jsonParams.toString());

            } catch (NetworkException e) {
                // Only NetworkException is caught here; the failure is logged at debug level and
                // becomes a null result.
                Log.d(TAG, "Failed to Log message: " + e + " " + e.getStackTrace());
                response = null;
            }

            return response;
        }

        public LogTask(@NotNull HashMap<String, String> body) {
            this.body = body;
        }

    }

}
