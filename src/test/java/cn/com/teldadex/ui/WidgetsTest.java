/*
 * Checks three of the app's widgets under Robolectric with a plain Application. ImageDownloader
 * loads one cover into an ImageView, and a second view must then get the same Bitmap object.
 * MyListView is laid out at a chosen row so its scrolling code runs, while the test counts
 * onLoadMore calls. NavigationToolBar is clicked inside a bare activity, and the activities it
 * starts are read back.
 */
package cn.com.teldadex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import cn.com.teldadex.AppTestRunner;
import cn.com.teldadex.FenleiPad_Activity;
import cn.com.teldadex.XKTJ_Activity;
import cn.com.teldadex.adapter.ImageDownloader;

import com.raldavan.kind52_295.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** The app's own widgets: the image loader, the load-more list and the navigation toolbar. */
@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class WidgetsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void imageDownloaderPutsACoverOnTheViewAndAnswersAgainFromItsCache() throws Exception {
        // ImageDownloader saves through PDFDownloader, which needs the SD card
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The server address is read from a system property, not from ContentServer.
        String url = System.getProperty("bookan.url") + "/mag/books/1001/pic2_small.jpg";
        ImageView first = new ImageView(ctx);
        ImageDownloader.getinstace(ctx).download(url, first);
        // Polls for up to about ten seconds, 200 rounds of 50 ms, idling the main looper each
        // round so the downloader's posted result can reach the view.
        for (int i = 0; i < 200 && first.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("the cover arrives", first.getDrawable());
        Bitmap cover = ((BitmapDrawable) first.getDrawable()).getBitmap();

        ImageView second = new ImageView(ctx);
        ImageDownloader.getinstace(ctx).download(url, second);
        // The second view has its drawable at once, with no waiting, and it is the very same
        // Bitmap object.
        assertSame(cover, ((BitmapDrawable) second.getDrawable()).getBitmap());
    }

    @Test
    public void myListViewLoadsMoreAtTheEndOfTheListUntilLoadMoreIsOff() {
        MyListView list = new MyListView(ctx, null);
        // An array, so the anonymous listener can count into it.
        final int[] loads = {0};
        list.setMyListViewListener(new MyListView.MyListViewListener() {
            public void onRefresh() {
            }

            public void onLoadMore() {
                loads[0]++;
            }
        });
        // Load-more is switched on before the rows are shown.
        list.setPullLoadEnable(true);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < 40; i++) {
            rows.add("row " + i);
        }
        list.setAdapter(new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, rows));
        // Row 0 at the top gives no load.
        showAt(list, 0);
        assertEquals("not at the top", 0, loads[0]);
        // Showing the last of the 40 rows calls onLoadMore exactly once.
        showAt(list, 39);
        assertEquals("at the end", 1, loads[0]);

        // After stopLoadMore and with load-more off, reaching the end again adds no call.
        list.stopLoadMore();
        list.setPullLoadEnable(false);
        showAt(list, 0);
        showAt(list, 39);
        assertEquals("load-more off", 1, loads[0]);
    }

    @Test
    public void navigationToolBarItemsOpenTheirScreens() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        NavigationToolBar bar = new NavigationToolBar(screen);
        bar.findViewById(R.id.daohang_fenlei).performClick();
        // Each click starts its screen from the host activity; getNextStartedActivity reads them
        // back in click order.
        assertEquals(FenleiPad_Activity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        bar.findViewById(R.id.daohang_home).performClick();
        assertEquals(XKTJ_Activity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    private static void showAt(MyListView list, int row) {
        list.setSelection(row);
        // A fixed 480 by 400 measure and layout follow the selection, so the list places its rows
        // around it as on screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 400);
    }
}
