package com.example.gamehost;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meltetro.mingame.FullscreenActivity;
import com.meltetro.mingame.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The app's start here, a stand-in for the phone: Robolectric hosts FullscreenActivity as the
 * launcher starts it, against the game host stand-in. This console shows what the screen shows
 * and types what the user answers; the device's package installer and its settings page for
 * unknown app sources are only recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    private final BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(AppHost.class).wasSuccessful() ? 0 : 1);
    }

    /** The device's package installer, for ACTION_VIEW of an APK by its content URI. */
    public static ShadowPackageManager addPackageInstaller(Application app) throws Exception {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        // Only ACTION_VIEW of content URIs typed as APKs resolves to this installer; the
        // platform's installer also answers ACTION_INSTALL_PACKAGE.
        packageManager.addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType(APK_TYPE);
        packageManager.addIntentFilterForActivity(installer, filter);
        return packageManager;
    }

    @Test
    public void run() throws Exception {
        GameHost.start();
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packageManager = addPackageInstaller(app);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class, launcher).setup().get();
        ProgressBar bar = activity.findViewById(R.id.progressbar);
        TextView text = activity.findViewById(R.id.text);
        String shown = "";
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!shown.equals(text.getText().toString())) {
                shown = text.getText().toString();
                System.out.println("[屏幕] " + shown + "  进度条 " + bar.getProgress() + "/" + bar.getMax());
            }
            Intent started;
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                if (APK_TYPE.equals(started.getType())) {
                    System.out.println("[安装器] 打开 " + started.getData() + " (" + started.getType() + ")");
                    // The installer intent is only printed and the run ends; nothing is installed
                    // and no confirmation screen appears, as the device's installer would show.
                    return;
                }
                System.out.println("[系统设置] " + started.getAction() + " " + started.getData());
                if ("y".equalsIgnoreCase(ask("允许本应用安装未知应用？(y/n)"))) {
                    // Typing y only sets the shadow package manager's flag; on a device the grant
                    // comes from the user's switch on the opened settings page.
                    packageManager.setCanRequestPackageInstalls(true);
                }
            }
            Dialog dialog = null;
            for (Dialog shownDialog : ShadowDialog.getShownDialogs()) {
                if (shownDialog.isShowing()) {
                    dialog = shownDialog;
                }
            }
            if (dialog != null) {
                if (dialog instanceof AlertDialog) {
                    permission((AlertDialog) dialog);
                } else {
                    realName(dialog);
                }
            }
            Thread.sleep(50);
        }
    }

    private void permission(AlertDialog dialog) throws Exception {
        System.out.println("[对话框] " + shadowOf(dialog).getTitle() + "：" + shadowOf(dialog).getMessage());
        ask("回车点击「" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "」");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void realName(Dialog dialog) throws Exception {
        TextView tip = dialog.findViewById(R.id.tip);
        EditText name = dialog.findViewById(R.id.name_input);
        EditText idcard = dialog.findViewById(R.id.idcard_input);
        if (tip.getVisibility() == View.VISIBLE) {
            System.out.println("[实名认证] " + tip.getText());
        }
        System.out.println("[实名认证] 请填写姓名和身份证号");
        String nameText = ask("姓名：");
        name.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        name.setText(nameText);
        idcard.setText(ask("身份证号："));
        dialog.findViewById(R.id.btn_summit).performClick();
        for (int i = 0; i < 200 && dialog.isShowing() && tip.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        if (!dialog.isShowing()) {
            System.out.println("[实名认证] 通过");
        }
    }

    private String ask(String prompt) throws IOException {
        System.out.print(prompt);
        System.out.flush();
        String line = console.readLine();
        if (line == null) {
            throw new IOException("控制台已关闭");
        }
        return line.trim();
    }
}
