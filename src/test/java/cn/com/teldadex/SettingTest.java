/*
 * Drives the settings screen, reached from Splash through the magazine page's toolbar. It checks
 * the version and id texts, the server's about page, the network choice surviving a restart, cache
 * clearing, and the update check against the content server. The tests share state across screens:
 * the package info in Robolectric's package manager, SpaceApplication's static fields, files under
 * FileUtil.BASEPATH, and the shared ContentServer. Each call to openSettings builds a fresh
 * screen, so changes made between calls are read again.
 */
package cn.com.teldadex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.com.teldadex.http.HttpApi;
import cn.com.teldadex.utils.FileUtil;

import com.raldavan.kind52_295.R;

import contentserver.ContentServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, from the start. */
@RunWith(AppTestRunner.class)
public class SettingTest {

    /**
     * The package name serves both for package manager lookups and for the version text, which
     * ends with it.
     */
    private static final String PACKAGE = "com.raldavan.kind52_295";

    /** From the start: the magazine's page, then its bottom toolbar's 设置. */
    private static Setting_Activity openSettings() {
        AppHost.open(Splash_Activity.class);
        return LoginTest.openFromMagazine(AppHost.follow(), R.id.daohang_setting);
    }

    private static int shown(Setting_Activity setting, int id) {
        // Returns the drawable resource a view's background was made from, so checkbox (chosen)
        // can be told apart from checkbox_no.
        return shadowOf(setting.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void showsTheVersionAndIdAndTheServersAboutPage() throws Exception {
        Setting_Activity setting = openSettings();
        String version = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(PACKAGE, 0).versionName;
        // The version row reads versionName, then "@", then the package name.
        assertEquals(version + "@" + PACKAGE, ((TextView) setting.findViewById(R.id.setting_version_value)).getText().toString());
        assertEquals(HttpApi.Mcode, ((TextView) setting.findViewById(R.id.setting_id_value)).getText().toString());
        assertFalse(HttpApi.Mcode.isEmpty());

        setting.findViewById(R.id.setting_about_us_tag).performClick();
        WebView page = (WebView) shadowOf((AlertDialog) setting.aboutDialog).getView();
        assertTrue(AppHost.load(page).contains("期刊阅读：随时随地阅读正版杂志。"));
        // The about page's address carries the app's version as the v parameter.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/about?v=" + HttpApi.versionName));
        assertTrue(setting.aboutDialog.isShowing());
        // The progress indicator is hidden once the about page has loaded.
        assertEquals(View.GONE, setting.findViewById(R.id.progress_setting).getVisibility());
    }

    @Test
    public void theNetworkChoiceIsKeptAcrossARestart() {
        Setting_Activity setting = openSettings();
        // Before any choice is made, auto is the checked network option.
        assertEquals(R.drawable.checkbox, shown(setting, R.id.setting_network_iv_auto));
        setting.findViewById(R.id.setting_network_iv_liantong).performClick();

        // the app starts again: a new process, its Application created over the data it stored
        SpaceApplication.nettype = 1;
        // Runs onCreate again on the same Application object. The checks after this line show
        // liantong still checked and auto unchecked, so the choice is read back from stored data.
        RuntimeEnvironment.getApplication().onCreate();
        setting = openSettings();
        assertEquals(R.drawable.checkbox, shown(setting, R.id.setting_network_iv_liantong));
        assertEquals(R.drawable.checkbox_no, shown(setting, R.id.setting_network_iv_auto));
    }

    @Test
    public void clearingTheCacheDeletesTheAppsFolder() throws Exception {
        Setting_Activity setting = openSettings();
        File cover = new File(FileUtil.BASEPATH, "pic/cover.jpg");
        cover.getParentFile().mkdirs();
        // A one-byte file under pic gives the folder content to delete.
        Files.write(cover.toPath(), new byte[] { 1 });

        setting.findViewById(R.id.setting_clear_cache_tag).performClick();
        // The whole BASEPATH folder is gone, not just its files.
        assertFalse(new File(FileUtil.BASEPATH).exists());
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, setting.findViewById(R.id.progress_setting).getVisibility());
    }

    @Test
    public void theUpdateCheckSaysNewestOrOffersTheServersNewVersionAndInstallsIt() throws Exception {
        Setting_Activity setting = openSettings();
        setting.findViewById(R.id.setting_check_update_tag).performClick();
        // The check runs in the background, so the test waits for its toast.
        AppHost.waitUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("已经是最新版本", ShadowToast.getTextOfLatestToast());

        // an older version is installed
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Setting the installed versionName to 0.9 makes the server's 1.0 newer. Settings is then
        // opened again so the new screen reads the changed value.
        shadowOf(pm).getInternalMutablePackageInfo(PACKAGE).versionName = "0.9";
        setting = openSettings();
        setting.findViewById(R.id.setting_check_update_tag).performClick();
        AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The offer shows the server's version and its notes, separated by a newline.
        assertEquals("发现新版本：1.0\n修正了一些问题", shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] install = new Intent[1];
        // A lambda can't assign a local variable, so a one-element array carries the intent out.
        // The wait lasts until the download ends and the install activity starts.
        AppHost.waitUntil(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        try (InputStream served = new URL(ContentServer.shared().url() + "/app.apk").openStream()) {
            // The file the install intent points at must match the server's app.apk byte for byte.
            assertArrayEquals(readAll(served), Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reading into a non-empty buffer returns at least one byte or -1 at the end, so the loop
        // stops only at the end.
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
