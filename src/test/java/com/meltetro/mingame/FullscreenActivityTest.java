/*
 * Drives FullscreenActivity under Robolectric from its launcher intent, against the local GameHost
 * HTTPS server, through its start-up: the APK download into the progress bar and cache, a retry
 * dialog after a failed download, the real-name dialog with its local and server checks, and the
 * install step. That step either starts the package installer or sends the user to the
 * unknown-sources settings page. setUp readies the server and an installer activity before each
 * test. launch builds the activity, and waitFor pumps the main looper while polling, since the
 * download and server answers arrive after the call that starts them.
 */
package com.meltetro.mingame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.gamehost.AppHost;
import com.example.gamehost.GameHost;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {
    /**
     * MIME type that marks the install request; waitForInstaller and the last test match started
     * intents against it.
     */
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    private Application app;
    /**
     * Kept so a test can set canRequestPackageInstalls, the value the permission request reads for
     * REQUEST_INSTALL_PACKAGES.
     */
    private ShadowPackageManager packageManager;

    @Before
    public void setUp() throws Exception {
        // Returns at once when the server is already up, so calling it before every test costs
        // little.
        GameHost.start();
        app = RuntimeEnvironment.getApplication();
        // Registers an activity that answers ACTION_VIEW of content APK URIs, so the install
        // intent has a target; the returned shadow lets tests grant install permission.
        packageManager = AppHost.addPackageInstaller(app);
    }

    /**
     * Starts the activity from the package's launch intent, as a home screen would, and runs it
     * through create, start and resume via setup().
     */
    private FullscreenActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(FullscreenActivity.class, launcher).setup().get();
    }

    /**
     * Polls up to 300 times, each time running pending main-looper tasks and then sleeping 50 ms
     * so work on other threads can progress, about 15 s in all; the final assert fails with what
     * as its message if the condition never held.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * Matching on name_input tells the real-name dialog apart from alert dialogs, which may also
     * be the latest dialog.
     */
    private static Dialog waitForRealNameDialog() throws InterruptedException {
        waitFor("real-name dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.name_input) != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the tip right after the click, so it holds only answers given on the spot; a server
     * answer needs a later waitFor on the tip.
     */
    private static String submit(Dialog dialog, String name, String idcard) {
        ((EditText) dialog.findViewById(R.id.name_input)).setText(name);
        ((EditText) dialog.findViewById(R.id.idcard_input)).setText(idcard);
        dialog.findViewById(R.id.btn_summit).performClick();
        return ((TextView) dialog.findViewById(R.id.tip)).getText().toString();
    }

    private Intent waitForInstaller() throws InterruptedException {
        // A one-element array lets the lambda store what it finds, since a lambda may capture only
        // effectively final locals.
        Intent[] started = new Intent[1];
        waitFor("package installer started", () -> {
            Intent next;
            // Drains every recorded start on each poll and keeps the APK one; other intents, such
            // as a settings page, are consumed and lost.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (APK_TYPE.equals(next.getType())) {
                    started[0] = next;
                }
            }
            return started[0] != null;
        });
        return started[0];
    }

    /**
     * Checks that the launch intent resolves to FullscreenActivity and that its layout holds a
     * progress bar with max 100 and the text view.
     */
    @Test
    public void launcherOpensFullscreenLayout() {
        FullscreenActivity activity = launch();

        assertEquals(FullscreenActivity.class.getName(), activity.getComponentName().getClassName());
        ProgressBar bar = activity.findViewById(R.id.progressbar);
        assertEquals(100, bar.getMax());
        assertNotNull(activity.findViewById(R.id.text));
    }

    @Test
    public void downloadFillsBarAndSavesPackage() throws Exception {
        FullscreenActivity activity = launch();
        ProgressBar bar = activity.findViewById(R.id.progressbar);
        TextView text = activity.findViewById(R.id.text);

        // The percentage is shown with two decimals, so only the exact text 正在下载：100.00% marks
        // completion.
        waitFor("download finished", () -> "正在下载：100.00%".equals(text.getText().toString()));
        assertEquals(100, bar.getProgress());
        // The saved APK must match byte for byte the file GameHost serves from stubs/gamehost, a
        // path taken relative to the working directory.
        File apk = new File(activity.getCacheDir(), "download/moguchongtu.apk");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/gamehost/GameRes/MinGameAPK/moguchongtu.apk")),
                Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void failedDownloadOffersRetry() throws Exception {
        // A plain file named download sits where the download directory must go, so saving the APK
        // fails and the error dialog appears.
        File blocker = new File(app.getCacheDir(), "download");
        assertTrue(blocker.createNewFile());
        FullscreenActivity activity = launch();

        waitFor("download error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("重试", retry.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Removing the blocker before clicking 重试 lets the retried download create its directory
        // and finish.
        assertTrue(blocker.delete());
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView text = activity.findViewById(R.id.text);
        waitFor("download finished", () -> "正在下载：100.00%".equals(text.getText().toString()));
    }

    @Test
    public void realNameDialogChecksInputAndServer() throws Exception {
        launch();
        Dialog dialog = waitForRealNameDialog();

        // The first two cases are refused on the spot, an empty name and then a 17-character ID,
        // so the tip is already set when submit returns.
        assertEquals("提示：请输入真实姓名", submit(dialog, "", "11010519491231002X"));
        assertEquals("提示：身份证格式错误", submit(dialog, "张三", "11010519491231002"));
        // Passes the local format check but not GameHost's: the first 17 digits weight-sum to 167,
        // and 167 % 11 = 2 selects X as the check character, not 1, so the server answers code 1.
        submit(dialog, "张三", "110105194912310021");
        TextView tip = dialog.findViewById(R.id.tip);
        waitFor("server refused", () -> "提示：认证失败。请如实填写认证信息。".equals(tip.getText().toString()));
        // A server refusal leaves the dialog open for another try.
        assertTrue(dialog.isShowing());
        submit(dialog, "张三", "11010519491231002X");
        // With the matching X ending the server records the sent openid and answers code 0, and
        // the dialog closes.
        waitFor("dialog closed", () -> !dialog.isShowing());
    }

    @Test
    public void grantedInstallStartsInstallerAndSecondLaunchSkipsDialog() throws Exception {
        // With install permission already granted the flow goes from the real-name dialog straight
        // to the installer, with no permission alert.
        packageManager.setCanRequestPackageInstalls(true);
        launch();
        submit(waitForRealNameDialog(), "张三", "11010519491231002X");
        Intent install = waitForInstaller();

        // The APK is handed over as a content URI under the provider's configured root name, and
        // the flag lets the installer read it.
        assertEquals("content://com.example.android.mgct.official.fileProvider/download/moguchongtu.apk",
                install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The second launch must reach the installer without a new dialog, so the latest dialog is
        // still the first launch's and the real-name check is not asked again.
        Dialog first = ShadowDialog.getLatestDialog();
        launch();
        waitForInstaller();
        assertEquals(first, ShadowDialog.getLatestDialog());
    }

    @Test
    public void missingPermissionAsksUntilGranted() throws Exception {
        launch();
        submit(waitForRealNameDialog(), "张三", "11010519491231002X");
        // Without install permission an alert appears whose positive button, 前往授权, leads to the
        // settings page.
        waitFor("permission dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("前往授权", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // With permission still off the click opens the settings page and a new alert follows, so
        // the wait looks for a showing alert other than the first one.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("permission dialog again", () -> ShadowAlertDialog.getLatestAlertDialog() != ask
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The settings intent is the next recorded start, as nothing has drained the list since
        // launch.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.example.android.mgct.official", settings.getDataString());
        assertFalse(ask.isShowing());

        // Granting now and clicking the new alert's button must lead to the installer.
        packageManager.setCanRequestPackageInstalls(true);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(APK_TYPE, waitForInstaller().getType());
    }
}
