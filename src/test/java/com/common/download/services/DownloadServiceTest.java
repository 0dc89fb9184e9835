/*
 * Robolectric tests that drive the download service with intent commands and check its broadcasts,
 * its files on storage and its database record. A receiver registered before each test collects
 * every intent broadcast on the list activity's action. The add command is built from two HttpApi
 * replies for a listid. Each command goes through startCommand on one service controller, which is
 * created by the first send. settle() then waits for threads named "DownloadService" and drains
 * the main looper. Only then are the broadcast types, the files under StorageUtils.FILE_ROOT +
 * bkdz and the DownloadBookInfoDAO query compared with what each test expects.
 */
package com.common.download.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import cn.com.teldadex.AppTestRunner;
import cn.com.teldadex.db.DownloadBookInfoDAO;
import cn.com.teldadex.http.HttpApi;
import cn.com.teldadex.pojo.bookbkInfo;
import cn.com.teldadex.pojo.bookbklistInfo;

import com.common.download.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** The download service, driven with the commands QKJS_Activity and the download list send. */
@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class DownloadServiceTest {
    private static final String ACTION = "com.common.download.services.IDownloadService";
    /**
     * Holds intents in delivery order, so types() and indexed reads such as get(3) depend on that
     * order.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Context ctx;
    /**
     * Null until the first send() of a test, then reused, so every later command in that test
     * reaches the same service instance.
     */
    private ServiceController<? extends Service> service;

    @Before
    public void listenAsTheList() {
        ctx = RuntimeEnvironment.getApplication();
        // Registered before any command is sent, so the add command's first broadcast is not
        // missed.
        ctx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs only when the main looper is idled, which is why settle() and the tests
                // call idle().
                broadcasts.add(intent);
            }
        }, new IntentFilter("com.common.download.activities.DownloadListActivity"));
    }

    /** QKJS_Activity.goDownloadBook's add command for an issue of the content server. */
    private static Intent add(String listid) throws Exception {
        bookbklistInfo book = HttpApi.getInfoBylistid_new(listid);
        bookbkInfo reading = HttpApi.getbkInfoByID_new(listid);
        // pdf_file_size passes pages - 1, the last page's index, to pdfIndexForPageIndex.
        return new Intent(ACTION).putExtra("type", 6)
                .putExtra("url", reading.urlPrefix + book.bkdz + "/pic")
                .putExtra("book_page_num", reading.pages)
                .putExtra("pdf_file_size", reading.pdfIndexForPageIndex(reading.pages - 1))
                .putExtra("listid", listid).putExtra("bkdz", book.bkdz)
                .putExtra("url_prefix", reading.urlPrefix).putExtra("fm_url", book.coverPath)
                .putExtra("title", book.pzInfo.bkmc).putExtra("qishu", book.qishu + "")
                .putExtra("book_info", book);
    }

    /** Sends a command the way the app does: to the service the manifest names for the action. */
    private void send(Intent command) throws Exception {
        if (service == null) {
            // Resolves the service the manifest declares for ACTION; with no matching service,
            // resolveService gives null and this line throws.
            String name = ctx.getPackageManager().resolveService(command, 0).serviceInfo.name;
            // create() runs the service's onCreate once, on the first command only.
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), command).create();
        }
        // Every command is started with flags 0 and startId 1.
        service.withIntent(command).startCommand(0, 1);
    }

    private static Intent command(int type, Intent add) {
        // Copies url, listid and bkdz from the add command, so a follow-up command names the same
        // task.
        return new Intent(ACTION).putExtra("type", type).putExtra("url", add.getStringExtra("url"))
                .putExtra("listid", add.getStringExtra("listid")).putExtra("bkdz", add.getStringExtra("bkdz"));
    }

    /** Waits for the service's threads, then delivers what they broadcast. */
    private void settle() throws InterruptedException {
        // Only threads alive at this snapshot are joined. Each join gives up after 20 seconds, and
        // the assertions then see whatever state was reached by then.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("DownloadService")) {
                t.join(20000);
            }
        }
        // Delivers the broadcasts the threads queued on the main looper to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Integer> types() {
        List<Integer> types = new ArrayList<Integer>();
        for (Intent i : broadcasts) {
            // -1 marks a broadcast with no type extra.
            types.add(i.getIntExtra("type", -1));
        }
        return types;
    }

    private static String[] files(String bkdz) {
        // list() gives null when the folder does not exist; tests use that to mean no folder was
        // made or it was removed. Sorting makes assertArrayEquals independent of file-system
        // order.
        String[] names = new File(StorageUtils.FILE_ROOT + bkdz).list();
        if (names != null) {
            Arrays.sort(names);
        }
        return names;
    }

    /** QKJS_Activity's check before it adds a download. */
    private boolean downloaded(Intent add) {
        return new DownloadBookInfoDAO().queryBookInfo(ctx, add.getStringExtra("listid"), add.getStringExtra("fm_url"));
    }

    @Test
    public void addDownloadsThePdfPartsThenStoresTheIssueAndReportsCompletion() throws Exception {
        Intent add = add("3001");
        send(add);
        settle();

        assertArrayEquals(new String[] {"pages_1.PDF", "pages_2.PDF", "pages_3.PDF"}, files("3001"));
        // One type 6, three type 0 broadcasts, then a final type 1.
        assertEquals(Arrays.asList(6, 0, 0, 0, 1), types());
        // Index 3 is the last type 0 broadcast, which must carry progress "100".
        Intent last = broadcasts.get(3);
        assertEquals("100", last.getStringExtra("process_progress"));
        assertEquals(add.getStringExtra("url"), last.getStringExtra("url"));
        assertEquals("时尚芭莎201402", last.getStringExtra("book_title"));
        assertTrue(downloaded(add));
    }

    @Test
    public void pauseStopsTheDownloadAndContinueFinishesIt() throws Exception {
        Intent add = add("1001");
        send(add);
        // Sent before settle(), so command 3 reaches the service while the download thread may
        // still be running.
        send(command(3, add));
        settle();
        // Only the main looper is idled here, not settle(), so the checks see what command 2
        // broadcasts straight away.
        send(new Intent(ACTION).putExtra("type", 2));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(types().contains(1));
        // The folder may not exist yet, hence the null case.
        assertTrue(files("1001") == null || files("1001").length < 20);
        assertFalse(downloaded(add));
        Intent announced = broadcasts.get(broadcasts.size() - 1);
        assertEquals(6, announced.getIntExtra("type", -1));
        assertTrue(announced.getBooleanExtra("is_paused", false));

        send(command(5, add));
        settle();
        // After command 5 and settle(), the last broadcast must be type 1 and the folder must hold
        // all 20 files.
        assertEquals(1, (int) types().get(types().size() - 1));
        assertEquals(20, files("1001").length);
        assertTrue(Arrays.asList(files("1001")).containsAll(Arrays.asList("pic2_small.jpg", "pic21_small.jpg")));
        assertTrue(downloaded(add));
    }

    @Test
    public void deleteRemovesTheTaskAndItsFiles() throws Exception {
        Intent add = add("2001");
        send(add);
        send(command(4, add));
        settle();
        // Cleared so the check below sees only what command 2 broadcasts after command 4.
        broadcasts.clear();
        send(new Intent(ACTION).putExtra("type", 2));
        shadowOf(Looper.getMainLooper()).idle();

        // Unlike the pause test, where command 2 produced a type 6 broadcast with is_paused, here
        // it must broadcast nothing.
        assertTrue(broadcasts.isEmpty());
        assertNull(files("2001"));
        assertFalse(downloaded(add));
    }
}
