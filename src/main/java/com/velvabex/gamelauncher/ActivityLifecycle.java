/*
 * Measures how long each activity stays in the foreground and reports the totals.
 * onActivityResumed records a start time, and onActivityPaused adds the elapsed interval to that
 * activity's total, then checks whether to upload. The check also runs every minute once
 * startAutoReport is called, on the Timer's background thread. Each upload sends the game
 * activity's time and the overall sum as two reports, then clears the totals.
 */
package com.velvabex.gamelauncher;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvabex.gameenginehelper.GameEngineHelper;
import com.velvabex.kutils.KConfig;
import com.velvabex.logutils.KLog;
import com.velvabex.netutils.HttpUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLifecycle implements Application.ActivityLifecycleCallbacks {

    /**
     * Accumulated foreground milliseconds per activity, cleared on each upload so every report
     * covers only time since the previous one.
     */
    private final Map<Activity, Long> activityRunningTime = new HashMap<>();
    /**
     * Last resume time per activity, removed when the activity is destroyed.
     */
    private final Map<Activity, Long> activityShowTimestamp = new HashMap<>();

    private Timer autoTimer;

    private synchronized void checkAndUploadRunningTime() {
        long runningTime = 0;
        long runningTimeGame = 0;
        for (Map.Entry<Activity, Long> activityLongEntry : activityRunningTime.entrySet()) {
            // Identity comparison: only the instance GameEngineHelper currently returns counts as
            // game time, which is also included in the overall sum.
            if (activityLongEntry.getKey() == GameEngineHelper.getGameActivity()) {
                runningTimeGame = activityLongEntry.getValue();
            }
            runningTime += activityLongEntry.getValue();
        }
        // Uploads only when combined time exceeds ten seconds and a non-empty UserId is stored;
        // otherwise totals keep growing. Example: 4000 ms game plus 7000 ms other is 11000, so
        // 4000 and 11000 are sent.
        if (runningTime > 10000 && !KConfig.getString("UserId", "").equals("")) {
            activityRunningTime.clear();
            reportToServer(runningTimeGame, true);
            reportToServer(runningTime, false);
        }
    }

    /**
     * 获取Activity类名
     */
    private String getActivityName(Activity activity) {
        return activity.getClass().getCanonicalName();
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        activityShowTimestamp.put(activity, System.currentTimeMillis());
    }

    @Override
    public synchronized void onActivityPaused(@NonNull Activity activity) {
        final Long resumeTime = activityShowTimestamp.get(activity);
        if (resumeTime != null) {
            // For example, resumed at 1000 and paused at 6000 adds 5000 ms.
            long activityRunningInThisTime = System.currentTimeMillis() - resumeTime;
            Long activityRunningTimePrevious = activityRunningTime.get(activity);
            if (activityRunningTimePrevious == null) {
                activityRunningTimePrevious = 0L;
            }
            activityRunningTime.put(activity, activityRunningTimePrevious + activityRunningInThisTime);
            KLog.d(this, "%s 累计运行: %d ms  本次运行: %d ms", getActivityName(activity), activityRunningTimePrevious + activityRunningInThisTime, activityRunningInThisTime);
        }
        // Runs even when the activity had no resume stamp.
        checkAndUploadRunningTime();
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        activityShowTimestamp.remove(activity);
    }

    private void reportToServer(final long duration, final boolean onlyGame) {

        final JSONObject param = new JSONObject();
        try {
            param.put("userId", KConfig.getString("UserId", ""));
            // Milliseconds are truncated to whole seconds, so 11999 ms becomes 11.
            param.put("onlinetime", (int)(duration / 1000));
            // 0 marks game-only time, 1 the overall total.
            param.put("type", onlyGame ? 0 : 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpUtils.httpPostWithAppid(
                "https://game.launcher.example/default/user/onlinetime",
                param,
                new HttpUtils.HttpListener() {
                    @Override
                    public void onSuccess(JSONObject object) {
                        KLog.d(this, "上报时长 %s  %d秒 " + param.toString() + object.toString(), onlyGame ? "Game": "APP", duration / 1000);
                    }

                    @Override
                    public void onFail(JSONObject object) {

                    }
                }
        );
    }

    public void startAutoReport() {
        // Cancelling the previous timer keeps repeated calls from leaving several timers checking
        // in parallel.
        if (autoTimer != null) {
            autoTimer.cancel();
        }
        autoTimer = new Timer();
        // First check after one minute, then once every minute.
        autoTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkAndUploadRunningTime();
            }
        },60 * 1000,60 * 1000);
    }
}
