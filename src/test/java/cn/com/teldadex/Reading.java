package cn.com.teldadex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raldavan.kind52_295.R;

import java.util.concurrent.atomic.AtomicBoolean;

/** The steps the reading jobs share, taken as a user takes them from the start. */
public final class Reading {

    private Reading() {
    }

    /** From the start to an issue's magazine page: Splash, the home screen's cover of the issue, loaded. */
    public static QKJS_Activity magazinePage(String listid) {
        // This goes from the start to the home screen, then to the issue's cover there.
        QKJS_Activity page = IssuePage.tap(IssuePage.start(), listid);
        final View read = page.findViewById(R.id.qkjs_read_btn);
        // The Read button is waited for before it is clicked.
        AppHost.waitUntil(() -> read.getVisibility() == View.VISIBLE);
        // with the issue the page asks the server for its readable pages, in the app's serial background tasks
        final AtomicBoolean asked = new AtomicBoolean();
        // AsyncTask.execute(Runnable) runs on the serial executor. So this marker runs only after
        // every task queued before it, the page's request included.
        AsyncTask.execute(() -> asked.set(true));
        AppHost.waitUntil(asked::get);
        return page;
    }

    /** The magazine page's Read button: the reader the app opens for this screen. */
    public static Activity read(QKJS_Activity page) {
        page.findViewById(R.id.qkjs_read_btn).performClick();
        return AppHost.follow();
    }

    /** From the start through the issue's cover and contents to the reader, at the contents' row. */
    public static Read_Activity_With_Text readFromContents(String listid, int row) {
        Activity cover = read(magazinePage(listid));
        // the contents come with the issue, which the cover page loads first
        final View picture = cover.findViewById(R.id.iv_qkfm);
        AppHost.waitUntil(picture::isClickable);
        cover.findViewById(R.id.btn_mulu).performClick();
        QKFLML_Activity contents = AppHost.follow();
        final ListView list = (ListView) contents.findViewById(R.id.lv_qkflml_list);
        AppHost.waitUntil(() -> list.getCount() > 0);
        // Position and id are both the row, and no row view is passed.
        list.performItemClick(null, row, row);
        return AppHost.follow();
    }

    /** A swipe across the screen: towards the left (next page) or the right (previous page). */
    public static void swipe(Activity activity, boolean toNext) {
        long t = SystemClock.uptimeMillis();
        // The pointer moves across 300 px at y 300 in three moves 10 ms apart. Going to the next
        // page, it goes down at 400, moves through 300, 200 and 100, and comes up at 100 after 30
        // ms.
        float from = toNext ? 400 : 100, to = toNext ? 100 : 400;
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 300, 0));
        for (int i = 1; i <= 3; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    from + (to - from) * i / 3, 300, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, to, 300, 0));
        // The looper runs so the flip is done before the caller reads the page.
        AppHost.idle();
    }

    /** A tap on a view, x pixels from its left edge. */
    public static void tap(View view, float x) {
        long t = SystemClock.uptimeMillis();
        // The tap lands at half the view's height, with down and up 50 ms apart.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
        AppHost.idle();
    }

    /** Waits for the view to show the server's picture at that path (the downloader's file is named after its address). */
    public static void assertShows(final String path, final ImageView view) {
        try {
            AppHost.waitUntil(() -> path.equals(shownPicture(view)));
        } catch (AssertionError e) {
            assertEquals(path, shownPicture(view));
        }
    }

    public static String shownPicture(ImageView view) {
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return null;
        }
        String file = shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromPath();
        // This leaves the server path. For example,
        // ".../raldavan/pic/<folder>/mag/books/1004/pic5_small.jpg" becomes
        // "/mag/books/1004/pic5_small.jpg". The result is null when no bitmap is shown or it was
        // not made from a file.
        return file == null ? null : file.replaceFirst(".*/raldavan/pic/[^/]+", "");
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(View root, int id) {
        // The id must be a TextView in this tree; any other view fails the cast.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
