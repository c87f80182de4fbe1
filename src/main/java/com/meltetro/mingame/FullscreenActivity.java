/*
 * Downloads an APK in the background and, at the same time, gets a device id and checks real-name
 * authentication with a server. The system installer starts only once both of these have finished.
 * onCreate starts the download thread and the id lookup. The id, or a random UUID when the lookup
 * returns an empty string, becomes openid and is passed to checkAntiAddiction. That check either
 * passes at once or shows a form whose name and ID number are posted to the server. The flags
 * isDownloadOK and isAntiAddictionOK are both set on the main thread, and whichever side finishes
 * second calls requestInstallAPK.
 */
package com.meltetro.mingame;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.meltetro.mingame.databinding.ActivityFullscreenBinding;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.tencent.mmkv.MMKV;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class FullscreenActivity extends AppCompatActivity {

    /**
     * View binding for the fullscreen layout; the download loop updates its progressbar and text
     * views through runOnUiThread.
     */
    private ActivityFullscreenBinding binding;

    /**
     * Set to true once real-name authentication passes. The download thread's completion block
     * reads it on the main thread to decide whether to start installing.
     */
    private boolean isAntiAddictionOK = false;
    /**
     * Set on the main thread when the download finishes. afterAntiAddiction reads it to choose
     * between installing now and leaving the install to the download completion block.
     */
    private boolean isDownloadOK = false;
    /**
     * The downloaded APK. It is null until the download finishes and is assigned in the same
     * main-thread block as isDownloadOK.
     */
    private File apkfile = null;
    /**
     * Device id sent as openid in both auth requests. It stays empty until the OAID callback runs,
     * and that callback is also what starts checkAntiAddiction.
     */
    private String openid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The shared request queue must exist before the OAID lookup or the auth checks send any
        // request.
        HttpUtils.init(getApplication());

        binding = ActivityFullscreenBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Progress starts at zero; each chunk the download loop reads moves it toward 100.
        binding.progressbar.setProgress(0);

        // The download starts before the id lookup, so both run at the same time. The download
        // runs on its own thread and reports back through runOnUiThread.
        downloadFile(Constants.APK_URL);

        // MMKV must be initialized before defaultMMKV is used in the callback below.
        MMKV.initialize(getApplication());
        OAIDHelper.getOAID(this, (oaid, info) -> {
            // When the lookup fails, the id arrives as an empty string. A random UUID replaces it,
            // so a failed lookup still gives an id to authenticate with.
            if (Objects.equals(oaid, "")) {
                oaid = UUID.randomUUID().toString();
            }
            // The same id is stored under two keys. checkAntiAddiction runs only after openid is
            // assigned, so its request carries the id.
            MMKV.defaultMMKV().putString("OPEN_ID", oaid);
            MMKV.defaultMMKV().putString("OpenId", oaid);
            openid = oaid;
            checkAntiAddiction();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("Test", String.format(Locale.CHINA,"on activity result RequestCode:%d ResultCode:%d", requestCode, resultCode));
    }

    /**
     * Streams fileUrl into the cache download folder on a new thread, raising the progress after
     * every read of up to 1024 bytes. Any exception shows a retry dialog, and its button calls
     * downloadFile again with the same URL, which starts a fresh thread.
     */
    public void downloadFile(String fileUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String apkPath = getFilesDir().getAbsolutePath();
                    long startTime = System.currentTimeMillis();
                    Log.i("DOWNLOAD","startTime="+startTime);

                    // The file name is the last path segment; for example, a URL ending in
                    // /a/b.apk gives b.apk.
                    String fileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);

                    URL url = new URL(fileUrl);
                    URLConnection conn = url.openConnection();
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    int length = conn.getContentLength();
                    // The total length is needed to compute the percentage. An unknown (-1) or
                    // zero length throws, which leads to the retry dialog.
                    if (length <= 0) {
                        throw new RuntimeException("无法获知文件大小 ");
                    }
                    if (is == null) {
                        throw new RuntimeException("stream is null");
                    }

                    File apkDir = new File(apkPath);
                    if (!apkDir.exists() && !apkDir.mkdirs()) {
                        Log.e("DOWNLOAD", "mkdirs failed.");
                    }
                    // The file goes under cacheDir/download, and getFile creates that folder if it
                    // is missing.
                    File file = getFile(FullscreenActivity.this, fileName);
                    FileOutputStream fos = new FileOutputStream(file);
                    byte[] buf = new byte[1024];

                    int total = 0;
                    while (true) {
                        int len = is.read(buf);
                        if (len == -1) {
                            break;
                        }
                        fos.write(buf, 0, len);
                        total += len;
                        // A final copy of total is captured for the lambda, because total keeps
                        // changing on this thread.
                        final int downloaded = total;
                        runOnUiThread(() -> {
                            // The percentage is computed in float and the int cast truncates it.
                            // For example, 512000 of 2048000 bytes gives 25 on the bar and 25.00%
                            // in the text.
                            binding.progressbar.setProgress((int) (downloaded * 100.f / length));
                            binding.text.setText(String.format(Locale.CHINA,"正在下载：%.2f%%",  downloaded * 100.f / length));

                        });
                    }
                    Log.i("DOWNLOAD","download success"); long endTime = System.currentTimeMillis();
                    Log.i("DOWNLOAD","totalTime="+ (endTime - startTime));
                    is.close();
                    fos.close();

                    // The flags are set on the main thread, where the auth callbacks also run, so
                    // the two paths cannot interleave. If authentication already passed, the
                    // install starts here; otherwise afterAntiAddiction starts it later.
                    runOnUiThread(() -> {
                        isDownloadOK = true;
                        apkfile = file;
                        if (isAntiAddictionOK) {
                            requestInstallAPK(file);
                        }
                    });
                } catch (Exception e) {
                    Log.e("DOWNLOAD", "error: " + e.getMessage(), e);
                    // showNormalDialog moves to the UI thread itself, so it can be called from
                    // this worker thread. The empty cancel text means only the retry button is
                    // shown.
                    showNormalDialog("提示", "下载失败，请检查网络后重试", "重试", "", dialog -> {
                        dialog.dismiss();
                        downloadFile(fileUrl);
                    });
                }
            }
        }).start();
    }

    /**
     * Returns a File named fileName under cacheDir/download, creating the folder if needed.
     * Returns null when the folder cannot be created.
     */
    private File getFile(Context context, String fileName) {
        File mdir = new File(context.getCacheDir(), "download");
        if (!mdir.exists() && !mdir.mkdir()) {
            return null;
        }
        return new File(mdir, fileName);
    }

    /**
     * On API 23 and later, the install-packages permission is checked first; below that, the
     * install starts at once.
     */
    private void requestInstallAPK(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (XXPermissions.isGranted(FullscreenActivity.this, Permission.REQUEST_INSTALL_PACKAGES)) {
                installAPK(file);
            } else {
                // The empty cancel text means the dialog offers only the authorize button.
                showNormalDialog("提示", "安装更新需要授权安装应用权限", "前往授权", "", dialog -> {
                    dialog.dismiss();
                    XXPermissions.with(FullscreenActivity.this)
                            .permission(Permission.REQUEST_INSTALL_PACKAGES)
                            .request(new OnPermissionCallback() {
                                @Override
                                public void onGranted(List<String> permissions, boolean allGranted) {
                                    installAPK(file);
                                }

                                @Override
                                public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                                    // When the user has chosen not to be asked again, the system
                                    // will no longer prompt. The confirm button therefore opens
                                    // the permission settings page, and the second button runs the
                                    // whole check again.
                                    if (doNotAskAgain) {
                                        showNormalDialog("提示", "安装更新需要授权安装应用权限", "前往授权", "已授权", new DialogListener() {
                                            @Override
                                            public void onConfirm(DialogInterface dialog) {
                                                // 如果被拒绝授权，则去提示授权
                                                XXPermissions.startPermissionActivity(getApplicationContext(), permissions);
                                            }

                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                dialog.dismiss();
                                                requestInstallAPK(file);
                                            }
                                        });
                                    } else {
                                        // A plain denial loops back to the explanation dialog
                                        // until the permission is granted.
                                        requestInstallAPK(file);
                                    }
                                }
                            });
                });
            }
        } else {
            installAPK(file);
        }
    }

    /**
     * Starts the installer only when at least one activity resolves the intent. Any exception is
     * printed and otherwise ignored.
     */
    private void installAPK(File file) {
        try {

            Intent install = getInstallAppIntent(this, file);
            List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(install, 0);//有可能不存在应用可以匹配该intent
            if (resolveInfos.size() > 0) {
                // The intent carries FLAG_ACTIVITY_NEW_TASK, which Android requires when an
                // activity is started from the application context.
                getApplication().startActivity(install);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取安装apk Intent
     *
     * @param apkFile 文件
     * @return 安装 Intent
     */
    public static Intent getInstallAppIntent(Activity activity, File apkFile) {
        try {
            // Builds an ACTION_VIEW intent with the APK MIME type. From Android 7.0 on, a file Uri
            // cannot be handed to another app, so a FileProvider content Uri replaces it.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Uri fileUri = Uri.fromFile(apkFile);

            // 适配 Android 7.0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority is the package name plus .fileProvider. getUriForFile throws when
                // no matching provider covers the file's folder, and the catch below then returns
                // null.
                fileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", apkFile);

                // 给目标应用一个临时授权
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            }
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
            return intent;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Button callbacks for showNormalDialog. onCancel by default only dismisses, so most callers
     * pass a lambda for onConfirm alone.
     */
    private interface DialogListener {
        void onConfirm(DialogInterface dialog);

        default void onCancel(DialogInterface dialog) {
            dialog.dismiss();
        }
    }

    /**
     * Builds and shows the AlertDialog on the UI thread, so callers on any thread can use it. The
     * negative button is added only when cancel is non-empty.
     */
    private void showNormalDialog(String title, String content, String confirm, String cancel, DialogListener listener) {
        FullscreenActivity.this.runOnUiThread(() -> {
            AlertDialog.Builder dialog = new AlertDialog.Builder(FullscreenActivity.this);
            dialog.setTitle(title);
            dialog.setMessage(content);
            dialog.setPositiveButton(confirm, (dialog1, which) -> {
                listener.onConfirm(dialog1);
            });

            if (cancel.length() > 0) {
                dialog.setNegativeButton(cancel, (dialog2, which) -> {
                    listener.onCancel(dialog2);
                });
            }
            // Back presses cannot close the dialog, so the user must choose a button.
            dialog.setCancelable(false);
            dialog.show();
        });
    }

    /**
     * Shows the non-closable real-name form. The tip view reports validation or server failures
     * and is hidden again as soon as either field is touched.
     */
    private void showAntiAddiction() {
        FullscreenActivity.this.runOnUiThread(() -> {
            Dialog dialog = new Dialog(FullscreenActivity.this, R.style.custom_dialog);
            dialog.setContentView(R.layout.dialog_anti_addiction);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            TextView tipView = dialog.findViewById(R.id.tip);
            Button btnSummit = dialog.findViewById(R.id.btn_summit);
            EditText name = dialog.findViewById(R.id.name_input);
            EditText idcard = dialog.findViewById(R.id.idcard_input);

            // Returning false lets the touch continue to the EditText, so focus and the keyboard
            // still work.
            name.setOnTouchListener((v, event) -> {
                tipView.setVisibility(View.INVISIBLE);
                return false;
            });

            idcard.setOnTouchListener((v, event) -> {
                tipView.setVisibility(View.INVISIBLE);
                return false;
            });

            name.selectAll();
            name.requestFocus();
            btnSummit.setOnClickListener(v -> {
                String nameStr = name.getText().toString();
                String idcardStr = idcard.getText().toString();
                // The name must be non-empty, then the ID number must be exactly 18 characters;
                // only the length is checked. For example, 17 characters shows the format tip and
                // sends nothing.
                if (nameStr.length() > 0) {
                    if (idcardStr.length() == 18) {
                        // Age is sent as -1. Every non-zero result, including the -2 and -3 mapped
                        // from server codes 1 and 11, shows the same failure tip.
                        uploadPlayerRealNameAuth(nameStr, idcardStr, -1, code -> {
                            if (code == 0) {
                                dialog.dismiss();
                                isAntiAddictionOK = true;
                                afterAntiAddiction();
                            } else {
                                tipView.setText("提示：认证失败。请如实填写认证信息。");
                                tipView.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        tipView.setText("提示：身份证格式错误");
                        tipView.setVisibility(View.VISIBLE);
                    }
                } else {
                    tipView.setText("提示：请输入真实姓名");
                    tipView.setVisibility(View.VISIBLE);
                }
            });
        });
    }

    private interface RealNameAuthCallback {
        /**
         * @param code
         *  0: 认证成功；其余为失败
         */
        void onResult(int code);
    }

    /**
     * Posts openid, name and ID number to the auth endpoint and maps the server code for the
     * callback: 0 gives 0, 1 gives -2, 11 gives -3. Any other code, a missing code or a failed
     * request gives -1.
     */
    private void uploadPlayerRealNameAuth(String truename, String idcard, int age, RealNameAuthCallback callback) {
        JSONObject body = new JSONObject();
        try {
            // If a put fails, the remaining fields are skipped, but the request is still sent.
            body.put("userId", 0);
            body.put("openid", openid);
            body.put("name", truename);
            body.put("idcard", idcard);
            body.put("age", age);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpUtils.httpPostWithAppid(Constants.ServerURL, body, new HttpUtils.HttpListener() {
            @Override
            public void onSuccess(JSONObject resp) {
                try {
                    if (resp.getInt("code") == 0) {
                        callback.onResult(0);
                    } else if (resp.getInt("code") == 1) {
                        callback.onResult(-2);
                    } else if (resp.getInt("code") == 11) {
                        callback.onResult(-3);
                    } else {
                        callback.onResult(-1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onResult(-1);
                }
            }
            @Override
            public void onFail(JSONObject resp) {
                callback.onResult(-1);
            }
        });
    }

    /**
     * Runs on the main thread after authentication passes. It installs now if the download has
     * already finished; otherwise it records the pass so the download completion block installs.
     */
    private void afterAntiAddiction() {
        if (isDownloadOK) {
            requestInstallAPK(apkfile);
        } else {
            isAntiAddictionOK = true;
        }
    }

    // 获取实名认证信息
    private void checkAntiAddiction() {
        // Asks the server whether openid is already authenticated. Code 0 skips the form; any
        // other code, a missing code or a failed request shows the form.
        JSONObject body = new JSONObject();
        try {
            body.put("openid", openid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpUtils.httpPostWithAppid(Constants.GetAuthServerURL, body, new HttpUtils.HttpListener() {
            @Override
            public void onSuccess(JSONObject resp) {
                try {
                    if (resp.getInt("code") == 0) {
                        isAntiAddictionOK = true;
                        afterAntiAddiction();
                    } else {
                        showAntiAddiction();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAntiAddiction();
                }
            }

            @Override
            public void onFail(JSONObject resp) {
                showAntiAddiction();
            }
        });
    }
}
