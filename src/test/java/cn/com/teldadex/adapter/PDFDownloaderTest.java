/*
 * Checks PDFDownloader against the shared content server. A part is downloaded through the
 * downloader's singleton and compared byte for byte with a direct fetch of the same URL. A second
 * request must find it again without a second write, after which the part is deleted, and a
 * missing part must report an error. The download helper bridges the downloader's thread and the
 * test thread: it waits on the listener's latch in short slices and idles the main looper between
 * them, failing after ten seconds. The SD card is marked mounted before each test, since the saved
 * files go under SDPATH.
 */
package cn.com.teldadex.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import cn.com.teldadex.AppTestRunner;
import contentserver.ContentServer;

/** PDFDownloader fetching PDF parts (as MuPDFActivity does) from the content server. */
@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class PDFDownloaderTest {
    /**
     * A part's URL is this prefix plus its number and ".PDF"; part 1 is on the server, part 9 is
     * not.
     */
    private static final String PARTS = "/mag/books/3001/pages_";   // the catalog's PDF issue

    /** One download's callbacks; they come on the download's own thread. */
    static class Listener implements PDFDownloader.PDFDownloaderListener {
        /**
         * Counted down once by whichever of success or error arrives, so download() can wait for
         * either outcome.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * The callbacks run on another thread, so progress is a thread-safe list and the two
         * results are volatile for the test thread to read.
         */
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        volatile String path;
        volatile boolean error;

        public void onDownloadFinished(String path) {
            this.path = path;
            done.countDown();
        }

        public void onError() {
            error = true;
            done.countDown();
        }

        public void onProgress(int percent) {
            progress.add(percent);
        }
    }

    @Before
    public void sdCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Each 20 ms wait that ends without an answer idles the main looper, in case the downloader
     * posts work there, and the test fails once about ten seconds have passed.
     */
    private static Listener download(String url) throws Exception {
        Listener listener = new Listener();
        PDFDownloader.getinstace(RuntimeEnvironment.getApplication()).download(url, listener);
        long end = System.currentTimeMillis() + 10000;
        while (!listener.done.await(20, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("no answer from PDFDownloader", System.currentTimeMillis() < end);
        }
        return listener;
    }

    @Test
    public void fetchesAPartIntoItsFileAndFindsItTheSecondTime() throws Exception {
        String url = ContentServer.shared().url() + PARTS + "1.PDF";
        byte[] part;
        // The expected bytes come straight from the server, without going through the downloader.
        try (InputStream in = new URL(url).openStream()) {
            part = in.readAllBytes();
        }

        Listener first = download(url);
        assertTrue(first.path.startsWith(PDFDownloader.SDPATH));
        assertArrayEquals(part, Files.readAllBytes(new File(first.path).toPath()));
        // The last progress report of a fresh download is 100.
        assertEquals(100, (int) first.progress.get(first.progress.size() - 1));

        Listener second = download(url);
        assertEquals(first.path, second.path);
        // Downloading the same URL again returns the same path with no progress callbacks, so the
        // saved file was not written again.
        assertTrue("found, not written again", second.progress.isEmpty());
        assertTrue("looked up by its address", PDFDownloader.containsKey(url));
        // Deleting by URL removes the saved file and reports true.
        assertTrue(PDFDownloader.detelefile(url));
        assertFalse(new File(first.path).exists());
    }

    @Test
    public void aPartTheServerLacksIsAnError() throws Exception {
        // Part 9 is not on the server, so the listener gets onError and its path stays null.
        Listener listener = download(ContentServer.shared().url() + PARTS + "9.PDF");
        assertTrue(listener.error);
        assertNull(listener.path);
    }
}
