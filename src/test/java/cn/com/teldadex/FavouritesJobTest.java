/*
 * Checks that starred issues appear on the favourites shelf, that each cover opens its own page,
 * and that edit mode deletes one. Two issues are starred on the same page: the issue the carousel
 * opens, then a past issue picked from its rows. The home screen's collection entry then opens the
 * shelf. Covers are checked with issueOpenedBy, which taps a cover, waits until the opened page
 * has loaded, and reads its issue number.
 */
package cn.com.teldadex;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.teldadex.db.DBAdapter;

import com.raldavan.kind52_295.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** My favourites: issues starred on their pages, shown from the home screen's 我的收藏 entry. */
@RunWith(AppTestRunner.class)
public class FavouritesJobTest {

    @Before
    public void noFavouritesYet() {
        // Emptying FavouriteBook first keeps stars left by other tests off the shelf, where they
        // would break the one-row, two-cover counts below.
        new DBAdapter(RuntimeEnvironment.getApplication()).open().delete("FavouriteBook", null);
    }

    @Test
    public void starredIssuesAreListedEachOpensItsPageAndEditModeDeletesOne() {
        QKJS_Activity page = IssuePage.open(IssuePage.start(), "1004");
        page.findViewById(R.id.qkjs_star).performClick();
        assertEquals(page.getString(R.string.qkjs_favorite_add_done), ShadowToast.getTextOfLatestToast());
        // Switching the page to 201401 makes the second star click star another issue; a second
        // click on the same issue would remove its favourite instead.
        IssuePage.pickPastIssue(page, "201401");
        page.findViewById(R.id.qkjs_star).performClick();
        page.findViewById(R.id.daohang_home).performClick();
        AppHost.<Home_Activity>follow().findViewById(R.id.rl_home_collection).performClick();
        Favourite_Activity favourites = AppHost.follow();
        ListView shelf = (ListView) favourites.findViewById(R.id.lv_favourite_list);

        // Both favourites fit in one shelf row, so the row's third slot stays invisible.
        assertEquals(1, shelf.getChildCount());
        assertEquals(View.INVISIBLE, shelf.getChildAt(0).findViewById(R.id.ll_book3).getVisibility());
        // Covers keep starring order: the issue first shown for listid 1004 carries number 201402
        // and comes first, then the picked 201401.
        assertEquals("201402", issueOpenedBy(shelf.getChildAt(0).findViewById(R.id.iv_book1)));
        assertEquals("201401", issueOpenedBy(shelf.getChildAt(0).findViewById(R.id.iv_book2)));

        favourites.findViewById(R.id.favourite_edit).performClick();
        // Idling lets edit mode's layout change run before the delete icon's visibility is read.
        AppHost.idle();
        View delete = shelf.getChildAt(0).findViewById(R.id.iv_stop1);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        AppHost.idle();
        // Once the first favourite is deleted, 201401 moves into slot one and the second slot
        // hides.
        assertEquals(View.INVISIBLE, shelf.getChildAt(0).findViewById(R.id.ll_book2).getVisibility());
        assertEquals("201401", issueOpenedBy(shelf.getChildAt(0).findViewById(R.id.iv_book1)));
    }

    /** Taps a cover on the shelf: the number of the issue whose page opens. */
    private static String issueOpenedBy(View cover) {
        cover.performClick();
        // Waiting for loaded means the number read next belongs to the tapped issue and not to a
        // half-filled page.
        QKJS_Activity page = IssuePage.loaded(AppHost.<QKJS_Activity>follow());
        return ((TextView) page.findViewById(R.id.tv_qkjs_number)).getText().toString();
    }
}
