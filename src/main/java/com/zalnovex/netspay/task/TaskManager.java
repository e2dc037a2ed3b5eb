package com.zalnovex.netspay.task;

import android.os.Handler;
import android.os.Looper;

import com.quamera.nofsdk.o.LoginHelper;
import com.zalnovex.nets.hcesdk.callback.StatusCallback;

/**
 * Runs the SDK's host tasks off the main thread and reports on it.
 */
public class TaskManager {

    public static final String LOGTAG = TaskManager.class.getName();

    private static final TaskManager INSTANCE = new TaskManager();

    public static TaskManager getInstance() {
        return INSTANCE;
    }

    /**
     * Logs the application in; the callback gets success("00") or failure with the host's code.
     */
    public void applicationLogin(StatusCallback<String, String> callback) {
        new Thread(() -> {
            LoginHelper loginHelper = new LoginHelper();
            loginHelper.tag = LOGTAG;
            String responseCode = loginHelper.getResponseCode();
            new Handler(Looper.getMainLooper()).post(() -> {
                if (callback == null) {
                    return;
                }
                if ("00".equals(responseCode)) {
                    callback.success(responseCode);
                } else {
                    callback.failure(responseCode);
                }
            });
        }).start();
    }
}
