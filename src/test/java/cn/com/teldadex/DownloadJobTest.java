/*
 * Downloads issues from their pages into the app's download list as a newly registered user.
 * Before each test the download table and folder are emptied and a new user is registered on the
 * content server; logIn goes through the download button's log-in prompt, and
 * ContentServer.subscribe grants the subscription the download needs. The downloads run in
 * services that AppHost.serve delivers, and the tests read the list's rows by title through
 * waitForRow, which keeps serving while it polls. After each test LoginTest.forgetUser leaves the
 * app anonymous.
 */
package cn.com.teldadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.teldadex.db.DownloadBookInfoDAO;
import cn.com.teldadex.db.DBAdapter;
import cn.com.teldadex.http.HttpApi;
import cn.com.teldadex.utils.FileUtil;
import cn.com.teldadex.utils.Tools;

import com.common.download.utils.StorageUtils;
import com.raldavan.kind52_295.R;

import contentserver.ContentServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Downloading issues from their pages (from the home screen's carousel, or a past issue picked on a
 * page) into the download list, as a new user who logs in and gets a subscription from the test.
 */
@RunWith(AppTestRunner.class)
public class DownloadJobTest {
    /**
     * The action the download list's receiver listens on: the first test listens on it too, and
     * the second sends its own progress report with it.
     */
    private static final String LIST_ACTION = "com.common.download.activities.DownloadListActivity";
    private String user;

    @Before
    public void aNewUserWithNoDownloads() throws Exception {
        // Rows and files left by an earlier test would show in the list and change its counts.
        new DBAdapter(RuntimeEnvironment.getApplication()).open().delete("Download_Book_List", null);
        FileUtil.delete(new File(StorageUtils.FILE_ROOT));
        // A static flag; reset here so a value set in another test does not carry over.
        Tools.IS_READACTIVITY_TO_LOGIN = false;
        // nanoTime makes a name that is new on each run, so registering it does not clash with an
        // earlier user.
        user = "dl" + System.nanoTime();
        HttpApi.regUser(user, "pw", user + "@example.com", "", "", HttpApi.Mcode);
    }

    @After
    public void anonymous() {
        LoginTest.forgetUser();
    }

    @Test
    public void aSubscriberDownloadsAnIssueWithItsProgressAndFindsItAfterARestart() throws Exception {
        // Logged in but not subscribed, the download button answers with a dialog instead of
        // starting.
        XKTJ_Activity home = logIn(IssuePage.start(), "1004");
        QKJS_Activity page = IssuePage.open(home, "1004");
        page.findViewById(R.id.qkjs_download_btn).performClick();
        assertEquals(page.getString(R.string.read_control_not_buy_download),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        ContentServer.shared().subscribe(user, "byYear_Time", "2099-12-31");
        // The page is opened again after subscribing, and its download button now queues the
        // issue.
        page = IssuePage.open(home, "1004");
        page.findViewById(R.id.qkjs_download_btn).performClick();
        assertEquals("已经加入下载队列", ShadowToast.getTextOfLatestToast());
        ListView rows = list(AppHost.follow());
        final List<Integer> shown = new ArrayList<Integer>();
        final ListView downloading = rows;
        // On each broadcast, records the first row's progress. The assertion below needs 100 and
        // at least one value strictly between 0 and 100, so progress was shown in steps, not only
        // at the end.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { // after the list's own receiver
                if (downloading.getChildCount() > 0) {
                    shown.add(progress(downloading.getChildAt(0)));
                }
            }
        }, new IntentFilter(LIST_ACTION));
        // Delivers the download service that the button started; waitForRow keeps serving while
        // the download runs.
        AppHost.serve();
        waitForRow(rows, "读者201402", DownloadJobTest::stored);
        assertTrue(shown.toString(), shown.contains(100) && shown.stream().anyMatch(p -> p > 0 && p < 100));

        // the app starts again: on another issue's page the user picks the downloaded one among past issues
        page = IssuePage.open(logIn(IssuePage.start(), "1003"), "1003");
        IssuePage.pickPastIssue(page, "201402");
        page.findViewById(R.id.qkjs_download_btn).performClick();
        assertEquals("本期刊已经下载", ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.daohang_home).performClick();
        AppHost.<Home_Activity>follow().findViewById(R.id.rl_home_download).performClick();
        rows = list(AppHost.follow());
        // The list opened again may start services; serve and idle run them before the rows are
        // counted.
        AppHost.serve();
        AppHost.idle();
        assertEquals(1, rows.getCount());
        assertTrue(stored(row(rows, "读者201402")));
    }

    @Test
    public void aRowPausesContinuesAndDeletesItsDownload() throws Exception {
        XKTJ_Activity home = logIn(IssuePage.start(), "1004");
        ContentServer.shared().subscribe(user, "byYear_Time", "2099-12-31");
        QKJS_Activity page = IssuePage.open(home, "1004");
        ListView rows;
        // With the port taken by a socket that answers nothing, the download stays running with
        // its pause button shown.
        ServerSocket stalled = stall();
        try {
            page.findViewById(R.id.qkjs_download_btn).performClick();
            rows = list(AppHost.follow());
            AppHost.serve();
            View row = waitForRow(rows, "读者201402", r -> r.findViewById(R.id.btn_pause).getVisibility() == View.VISIBLE);
            // the service reports a part done (pages fetched before the network stalled); pausing keeps it shown
            rows.getContext().sendBroadcast(new Intent(LIST_ACTION).putExtra("type", 0).putExtra("url", (String) row.getTag())
                    .putExtra("book_title", "读者201402").putExtra("process_progress", "40"));
            AppHost.idle();
            row.findViewById(R.id.btn_pause).performClick();
            AppHost.serve();
            AppHost.idle();
            assertTrue(paused(row(rows, "读者201402")));
            // Pausing leaves the 40 the report set, rather than resetting the bar.
            assertEquals(40, progress(row(rows, "读者201402")));

            // the list opened again from the home screen has it paused
            ((Activity) rows.getContext()).findViewById(R.id.daohang_home).performClick();
            AppHost.<Home_Activity>follow().findViewById(R.id.rl_home_download).performClick();
            rows = list(AppHost.follow());
            waitForRow(rows, "读者201402", DownloadJobTest::paused);
        } finally {
            // The stalled socket is closed before the server is asked for again, so its port is
            // free.
            stalled.close();
            ContentServer.shared();
        }

        // another download finishes: the paused one stays listed; it continues to the end, and is deleted
        ((Activity) rows.getContext()).findViewById(R.id.daohang_shouye).performClick();
        // Issue 1003 from the home screen's carousel: this download can finish, as the server
        // answers again.
        IssuePage.open(IssuePage.home(AppHost.<XKTJ_Activity>follow()), "1003").findViewById(R.id.qkjs_download_btn).performClick();
        rows = list(AppHost.follow());
        waitForRow(rows, "读者201401", DownloadJobTest::stored);
        // The paused row stays listed while the other finishes; continue takes it to stored, then
        // delete removes it.
        waitForRow(rows, "读者201402", DownloadJobTest::paused).findViewById(R.id.btn_continue).performClick();
        waitForRow(rows, "读者201402", DownloadJobTest::stored).findViewById(R.id.btn_delete).performClick();
        AppHost.serve();
        AppHost.idle();
        assertNull(row(rows, "读者201402"));
        assertEquals(1, rows.getCount());
        final Context app = rows.getContext();
        // Deleting ends off the main thread, so its files under FILE_ROOT and its record are
        // awaited; one record stays, the other issue's.
        AppHost.waitUntil(new BooleanSupplier() { // its files and its record go
            public boolean getAsBoolean() {
                return !new File(StorageUtils.FILE_ROOT + "1004").exists()
                        && new DownloadBookInfoDAO().getAllBookList(app).size() == 1;
            }
        });
    }

    /** The network stalls: the server's port takes connections and never answers. */
    private static ServerSocket stall() throws Exception {
        // The port comes from the server's url and the server stops before the bind.
        // setReuseAddress lets the bind succeed on a port just closed, and since nothing calls
        // accept, connections wait in the backlog with no reply.
        int port = URI.create(ContentServer.shared().url()).getPort();
        ContentServer.shared().stop();
        ServerSocket stalled = new ServerSocket();
        stalled.setReuseAddress(true);
        stalled.bind(new InetSocketAddress("127.0.0.1", port));
        return stalled;
    }

    private static ListView list(Activity downloads) {
        return (ListView) downloads.findViewById(R.id.download_list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int progress(View row) {
        return ((ProgressBar) row.findViewById(R.id.progress_bar)).getProgress();
    }

    /**
     * Looks only at the list's laid-out children, by their title text; null when no child has that
     * title.
     */
    private static View row(ListView rows, String title) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (text(rows.getChildAt(i), R.id.title).equals(title)) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    /** A finished download: full, with neither pause nor continue. */
    private static boolean stored(View row) {
        // Progress 100 with both buttons gone; paused below is the other state, continue shown and
        // pause gone.
        return progress(row) == 100 && row.findViewById(R.id.btn_pause).getVisibility() == View.GONE
                && row.findViewById(R.id.btn_continue).getVisibility() == View.GONE;
    }

    private static boolean paused(View row) {
        return row.findViewById(R.id.btn_pause).getVisibility() == View.GONE
                && row.findViewById(R.id.btn_continue).getVisibility() == View.VISIBLE;
    }

    /** Waits, the services running, until the list shows the row in that state. */
    private static View waitForRow(final ListView rows, final String title, final Predicate<View> state) {
        AppHost.waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                // Serving on each poll delivers the services the list or the download starts while
                // the wait runs.
                AppHost.serve();
                return row(rows, title) != null && state.test(row(rows, title));
            }
        });
        return row(rows, title);
    }

    /** Anonymous, the download button asks to log in: the user logs in and is back on the home screen. */
    private XKTJ_Activity logIn(XKTJ_Activity home, String listid) {
        // The download button of an anonymous user shows the not-logged-in dialog; its positive
        // button starts the log-in screen, and after logging in the app goes back to the home
        // screen.
        QKJS_Activity page = IssuePage.open(home, listid);
        page.findViewById(R.id.qkjs_download_btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(page.getString(R.string.read_control_not_login_download), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("登录成功", LoginTest.login(AppHost.<Login_Activity>follow(), user, "pw"));
        return IssuePage.home(AppHost.<XKTJ_Activity>follow());
    }
}
