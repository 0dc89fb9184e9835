/*
 * Checks the latest-reading shelf: two issues are read, the shelf is opened from the account
 * screen, a cover is reopened, and one issue is deleted in edit mode. BookInfoDAO's table is
 * cleared first, so only the two issues read here can appear. Reading is done through the Reading
 * helpers, and readCover waits until the cover is clickable before going on. Rows are rebuilt
 * through the adapter after each change, and the delete is checked both on screen and in the
 * stored list.
 */
package cn.com.teldadex;

import static cn.com.teldadex.Reading.assertShows;
import static cn.com.teldadex.Reading.text;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import cn.com.teldadex.db.BookInfoDAO;
import cn.com.teldadex.db.BookInfoDTO;

import com.raldavan.kind52_295.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Latest reading: the issues read, opened again from there, and one deleted in edit mode. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class LatestReadingTest {

    @Before
    public void nothingReadYet() {
        // Clearing the stored reading list keeps earlier tests' reads from adding covers to the
        // shelf.
        new BookInfoDAO().cleantab(RuntimeEnvironment.getApplication());
    }

    @Test
    public void showsTheIssuesReadOpensOneAgainAndDeletesOneInEditMode() {
        readCover("1004");
        // The second issue is read from its magazine page, and the test returns to that page so
        // its toolbar leads to the account screen.
        QKJS_Activity magazine = Reading.magazinePage("2002");
        readCover(magazine);
        AppHost.returnTo(magazine);
        magazine.findViewById(R.id.daohang_home).performClick();
        Home_Activity home = AppHost.follow();
        home.findViewById(R.id.rl_home_latest_reading).performClick();
        LatestReading_Activity latest = AppHost.follow();

        ListView shelf = (ListView) latest.findViewById(R.id.lv_latest_read_list);
        // Both issues read share one row, so the third slot is invisible.
        assertEquals(1, shelf.getCount());
        View row = shelf.getAdapter().getView(0, null, shelf);
        // Covers keep reading order: 1004 first, then 2002, each matched by its small cover image
        // path.
        assertShows("/mag/books/1004/pic2_small.jpg", (ImageView) row.findViewById(R.id.iv_book1));
        assertShows("/mag/books/2002/pic2_small.jpg", (ImageView) row.findViewById(R.id.iv_book2));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.ll_book3).getVisibility());

        row.findViewById(R.id.iv_book1).performClick();
        final QKJS_Activity again = AppHost.follow();
        // The reopened page fills its name after it opens, so the name is awaited before the name
        // and number are compared.
        AppHost.waitUntil(() -> text(again, R.id.tv_qkjs_name).length() > 0);
        assertEquals("读者", text(again, R.id.tv_qkjs_name));
        assertEquals("201402", text(again, R.id.tv_qkjs_number));
        AppHost.returnTo(latest);

        latest.findViewById(R.id.favourite_edit).performClick();
        // getView with a null convertView builds a fresh row, so it reflects the edit mode that
        // the click just turned on.
        row = shelf.getAdapter().getView(0, null, shelf);
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_stop1).getVisibility());
        row.findViewById(R.id.iv_stop1).performClick();
        row = shelf.getAdapter().getView(0, null, shelf);
        assertShows("/mag/books/2002/pic2_small.jpg", (ImageView) row.findViewById(R.id.iv_book1));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.ll_book2).getVisibility());
        // The delete also removes the row from the store, leaving only 2002.
        List<BookInfoDTO> stored = new BookInfoDAO().getAllBookList(latest);
        assertEquals(1, stored.size());
        assertEquals("2002", stored.get(0).getListid());
    }

    private static void readCover(String listid) {
        readCover(Reading.magazinePage(listid));
    }

    /** Read: the issue's cover, which keeps it among the issues read once the server has answered. */
    private static void readCover(QKJS_Activity magazine) {
        final View cover = Reading.read(magazine).findViewById(R.id.iv_qkfm);
        // The next read or navigation starts only after the cover becomes clickable.
        AppHost.waitUntil(() -> cover.isClickable());
    }
}
