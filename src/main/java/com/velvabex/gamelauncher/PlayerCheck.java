/*
 * Gates play on the player's verified age. checkPlayerID asks the auth server for the user's age,
 * the server time and a canPlay flag, stores them in static fields, and onGotPlayerAge then
 * branches on the age: players 18 and over get ad-tracking activation after a configurable delay,
 * and younger players get a polling timer that can block play with a modal dialog. When the server
 * reports a nonzero code, or a minor chooses to re-authenticate, showIDInput collects a name and
 * ID number and uploadPlayerRealNameAuth submits them. That path refreshes the same static fields
 * and reaches onGotPlayerAge once the player presses the dialog button. Every call shares the
 * static state, so the latest server response wins.
 */
package com.velvabex.gamelauncher;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.velvabex.adtracking.AdTracking;
import com.velvabex.gameenginehelper.GameEngineHelper;
import com.velvabex.kutils.KConfig;
import com.velvabex.logutils.KLog;
import com.velvabex.netutils.HttpUtils;
import com.kongzue.dialogx.dialogs.CustomDialog;
import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.dialogs.PopTip;
import com.kongzue.dialogx.interfaces.OnBindView;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerCheck {
    /**
     * Age from the latest successful response; it stays 0 until one arrives, and onGotPlayerAge
     * would treat 0 as under 18.
     */
    private static int PLAYER_AGE = 0;
    /**
     * Server clock minus device clock in ms, taken when the response is handled; checkPlayTime
     * adds it to System.currentTimeMillis() so the hour check follows server time.
     */
    private static long TIME_GAP = 0;
    /**
     * The server's canPlay flag; checkPlayTime shows the block dialog whenever it is false.
     */
    private static boolean IS_YOUNG_DAY = false;

    /**
     * uploadPlayerRealNameAuth reports 0 on success, -2 for server code 1, -3 for server code 11,
     * and -1 for network failure, parse failure or any other code.
     */
    private interface RealNameAuthCallback {
        void onResult(int result);
    }

    /**
     * Runs the first check at once and then every 10000 ms on the java.util.Timer's own background
     * thread; each run rebuilds the hour from the device clock corrected by TIME_GAP.
     */
    private static void checkPlayTime() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Calendar instance = Calendar.getInstance();
                Date date = new Date(System.currentTimeMillis() + TIME_GAP);
                instance.setTime(date);
                // Passes only while the corrected hour is 20 and canPlay is true; otherwise the
                // timer is cancelled before the dialog is built, so one checkPlayTime call shows
                // it at most once, e.g. a tick at 21:05 stops polling and shows it.
                if (instance.get(Calendar.HOUR_OF_DAY) != 20 || !IS_YOUNG_DAY) {
                    timer.cancel();
                    MessageDialog.build()
                            .setTitle("提示")
                            .setMessage("根据《关于进一步严格管理切实防止未成年人沉迷网络游戏的通知》，当前时间段禁止未成年人游戏。")
                            .setCancelable(false)
                            .setCancelButton("重新认证").setCancelButtonClickListener((dialog,v)->{
                                // The form leads back to onGotPlayerAge after a successful upload,
                                // which starts a fresh timer if the age is still under 18.
                                showIDInput(GameEngineHelper.getGameActivity());
                                return false;
                            })
                            .setOkButton("退出游戏").setOkButtonClickListener((dialog,v)->{
                                // finishAffinity closes the task's activities before System.exit
                                // ends the process.
                                GameEngineHelper.getGameActivity().finishAffinity();
                                System.exit(0);
                                return false;
                            }).show();
                }
            }
        }, 0, 10000);
    }

    /**
     * Looks up the stored verification for uid. Both failure dialogs retry by calling this method
     * again with the same arguments, with no limit on attempts.
     */
    public static void checkPlayerID(Activity activity, String uid) {
        JSONObject object = new JSONObject();
        try {
            // JSONObject.put throws JSONException only for a null key or a non-finite number, so
            // this catch is not expected to run for a string value.
            object.put("userId", uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.httpPostWithAppid("https://game-auth.example/default/user/getUserAuth", object, new HttpUtils.HttpListener() {
            @Override
            public void onFail(JSONObject error) {
                MessageDialog.build()
                        .setTitle("提示")
                        .setMessage("连接用户认证服务器失败，请重试")
                        .setOkButton("重试").setCancelable(false).setOkButtonClickListener((dialog, v) -> {
                    checkPlayerID(activity, uid);
                    return false;
                }).show();
            }

            @Override
            public void onSuccess(JSONObject response) {
                KLog.d("PlayerCheck", response.toString());

                try {
                    // Code 0 means the user is already verified; any other code sends the player
                    // to the ID form.
                    if (response.getInt("code") == 0) {

                        JSONObject jsonObject = response.getJSONObject("data");
                        PLAYER_AGE = jsonObject.getInt("age");
                        // E.g. a server timestamp of 5000 read while the device clock shows 4000
                        // stores a gap of 1000.
                        TIME_GAP = jsonObject.getLong("timestamp") - System.currentTimeMillis();
                        IS_YOUNG_DAY = jsonObject.getBoolean("canPlay");
                        onGotPlayerAge();
                    } else {
                        showIDInput(activity);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MessageDialog.build()
                            .setTitle("提示")
                            .setMessage("获取用户认证信息失败，请重试")
                            .setOkButton("重试").setCancelable(false).setOkButtonClickListener((dialog, v) -> {
                        checkPlayerID(activity, uid);
                        return false;
                    }).show();
                }
            }
        });
    }

    /**
     * Each call with an age under 18 starts another polling timer; calls for 18 and over schedule
     * one activation report each.
     */
    private static void onGotPlayerAge() {
        if (PLAYER_AGE < 18) {
            checkPlayTime();
        } else {
            // The delay is stored in seconds under ReportDelayTime, default 10, and is multiplied
            // by 1000L below, so the default wait is 10000 ms.
            int interval = KConfig.getMMKV().getInt("ReportDelayTime", 10);
            KLog.d("Proxy", "上报激活 延迟" + interval + "秒");
            // Posted to the main looper; the game activity is fetched when the delayed task runs,
            // not when it is scheduled.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                AdTracking.initSDK(GameEngineHelper.getGameActivity().getApplication(),
                        new AdTracking.ConfigBuilder()
                                .setOceanEngineAppId(KConfig.getString("OceanEngineAppId", ""))
                                .setDeviceId(KConfig.getString("OpenId", ""))
                                .setUserId(KConfig.getString("UserId", ""))
                                .build()
                );
                AdTracking.reportInit();
            }, interval * 1000L);
        }
    }

    /**
     * The form is not cancelable and only a success result dismisses it, so the player leaves it
     * only by passing verification.
     */
    private static void showIDInput(Activity ctx) {
        CustomDialog.show(new OnBindView<CustomDialog>(R.layout.view_realname_auth_input) {
            @Override
            public void onBind(CustomDialog dialog, View v) {
                Button btnSummit = v.findViewById(R.id.btn_summit);
                EditText nameInput = v.findViewById(R.id.name_input);
                EditText idcardInput = v.findViewById(R.id.idcard_input);

                nameInput.selectAll();
                nameInput.requestFocus();

                btnSummit.setOnClickListener((bv) -> {
                    String name = nameInput.getText().toString();
                    String idcard = idcardInput.getText().toString();
                    // Only a non-empty name and an ID of exactly 18 characters are checked here;
                    // the server judges the content.
                    if (name.length() > 0) {
                        if (idcard.length() == 18) {
                            uploadPlayerRealNameAuth(name, idcard, result -> {
                                // Results -1, -2 and -3 all show the same toast and leave the form
                                // open for another try.
                                if (result == 0) {
                                    dialog.dismiss();
                                } else {
                                    PopTip.show("认证失败");
                                }
                            });
                        } else {
                            PopTip.show("身份证格式错误");
                        }
                    } else {
                        PopTip.show("请输入姓名");
                    }
                });
            }
        })
                .setCancelable(false)
                .setMaskColor(Color.parseColor("#90000000"));
    }

    /**
     * Sends the name and ID together with the UserId stored in KConfig, not the uid given to
     * checkPlayerID. On code 0 it stores the same three fields that checkPlayerID stores.
     */
    private static void uploadPlayerRealNameAuth(String name, String idcard, @NonNull RealNameAuthCallback callback) {
        JSONObject object = new JSONObject();
        try {
            object.put("userId", KConfig.getString("UserId", ""));
            object.put("name", name);
            object.put("idcard", idcard);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.httpPostWithAppid("https://game-auth.example/default/user/auth", object, new HttpUtils.HttpListener() {
            @Override
            public void onFail(JSONObject error) {
                callback.onResult(-1);
            }

            @Override
            public void onSuccess(JSONObject response) {
                KLog.d("PlayerCheck", response.toString());
                try {
                    if (response.getInt("code") == 0) {
                        JSONObject jsonObject = response.getJSONObject("data");
                        PLAYER_AGE = jsonObject.getInt("age");
                        TIME_GAP = jsonObject.getLong("timestamp") - System.currentTimeMillis();
                        IS_YOUNG_DAY = jsonObject.getBoolean("canPlay");
                        // A player under 18 must accept the restriction terms before
                        // onGotPlayerAge runs; older players see a plain success dialog.
                        if (PLAYER_AGE < 18) {
                            MessageDialog.build()
                                    .setTitle("防止沉迷限制提示")
                                    .setMessage(R.string.young_agreement)
                                    .setCancelable(false)
                                    .setOkButton("我同意防沉迷限制进入游戏").setOkButtonClickListener((dialog, v) -> {
                                onGotPlayerAge();
                                return false;
                            }).show();
                        } else {
                            MessageDialog.build()
                                    .setTitle("欢迎!")
                                    .setMessage("认证成功！")
                                    .setOkButton("继续游戏").setCancelable(false).setOkButtonClickListener((dialog, v) -> {
                                onGotPlayerAge();

                                return false;
                            }).show();
                        }

                        // Reported right after the dialog is shown, so the form closes while the
                        // dialog waits for its button.
                        callback.onResult(0);
                    } else if (response.getInt("code") == 1) {
                        callback.onResult(-2);
                    } else if (response.getInt("code") == 11) {
                        callback.onResult(-3);
                    } else {
                        callback.onResult(-1);
                    }
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    callback.onResult(-1);
                }
            }
        });
    }

    public void checkGameTimeLimit(){

    }

}
