/*
 * Tests the magazine page opened from a home-screen cover: the issue's details, the star that adds
 * and removes a favourite, the toolbar and back button, and the past issues grouped by year. The
 * page helper starts the app, taps the cover, and waits until the shown issue number equals the
 * qishu the server gives for that listid. Assertions therefore read a filled page. Before each
 * test, the FavouriteBook and Outdate_Book_List tables are emptied, so stored rows from other
 * tests cannot change what the page shows.
 */
package cn.com.teldadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.teldadex.db.DBAdapter;
import cn.com.teldadex.db.FavouriteBookInfoDAO;
import cn.com.teldadex.http.HttpApi;
import cn.com.teldadex.pojo.bookbklistInfo;

import com.raldavan.kind52_295.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The magazine page (QKJS_Activity), opened from a cover of the home screen. */
@RunWith(AppTestRunner.class)
public class MagazinePageTest {

    @Before
    public void clearStoredLists() {
        // Without this, a favourite left by another test would make the first star tap remove
        // instead of add.
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        db.delete("FavouriteBook", null);
        db.delete("Outdate_Book_List", null);
    }

    /** Start, and tap the home screen's cover of that issue. */
    static QKJS_Activity page(String listid) {
        // tap is used instead of open; this helper's readiness test is the shown number, checked
        // in waitForIssue.
        QKJS_Activity page = IssuePage.tap(IssuePage.start(), listid);
        waitForIssue(page, listid);
        return page;
    }

    static void waitForIssue(QKJS_Activity page, String listid) {
        final TextView number = (TextView) page.findViewById(R.id.tv_qkjs_number);
        final String qishu;
        try {
            // The expected number comes from the server; checked exceptions are wrapped because
            // this helper declares none.
            qishu = "" + HttpApi.getInfoBylistid_new(listid).qishu;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        AppHost.waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return qishu.equals(number.getText().toString());
            }
        });
    }

    static String text(QKJS_Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheIssueAndItsStarAddsAndRemovesTheFavourite() throws Exception {
        bookbklistInfo issue = HttpApi.getInfoBylistid_new("2002");
        // 2002 must be free today, which is why the today-free logo is visible and the hourly one
        // is gone.
        assertEquals("FreeToday", issue.FreeType);
        final QKJS_Activity page = page("2002");
        assertEquals(issue.pzInfo.bkmc, text(page, R.id.tv_qkjs_name));
        assertEquals("" + issue.pzInfo.hits, text(page, R.id.tv_qkjs_browser_count));
        assertEquals(issue.pzInfo.sortmc, text(page, R.id.tv_qkjs_kind));
        assertEquals(issue.updatedate, text(page, R.id.tv_qkjs_update_time));
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_book_free_logo_today).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.iv_book_free_logo_hour).getVisibility());
        // The front cover loads after the text, so its drawable is awaited before the star is
        // used.
        AppHost.waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return ((ImageView) page.findViewById(R.id.iv_qkjs_front_cover)).getDrawable() != null;
            }
        });

        FavouriteBookInfoDAO favourites = new FavouriteBookInfoDAO();
        View star = page.findViewById(R.id.qkjs_star);
        // The first tap adds the favourite and the second removes it; each is checked by its toast
        // and in the FavouriteBook store.
        star.performClick();
        assertEquals(page.getString(R.string.qkjs_favorite_add_done), ShadowToast.getTextOfLatestToast());
        assertTrue(favourites.queryFavouriteBookInfo(page, "2002"));
        star.performClick();
        assertEquals(page.getString(R.string.qkjs_favorite_add_cancel), ShadowToast.getTextOfLatestToast());
        assertFalse(favourites.queryFavouriteBookInfo(page, "2002"));

        // Pairs each toolbar button with the screen class the test expects, with null for
        // daohang_fenlei.
        BrowseTest.assertToolbar(page, R.id.daohang_shouye, XKTJ_Activity.class, R.id.daohang_fenlei, null,
                R.id.daohang_home, Home_Activity.class, R.id.daohang_setting, Setting_Activity.class,
                R.id.daohang_moreapp, MoreApp_Activity.class,
                R.id.toolbar_iv_search, Search_Activity.class, R.id.toolbar_iv_setting, Setting_Activity.class);
        BrowseTest.assertBack(page, null);
    }

    @Test
    public void pastIssuesAreGroupedByYearNewestFirstAndEachOpensItsPage() throws Exception {
        QKJS_Activity page = page("1004");
        final ListView years = (ListView) page.findViewById(R.id.lv_qkjs_list);
        // Waits for both year rows and for the second year's gallery to fill, so both years are
        // loaded before reading.
        AppHost.waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return years.getAdapter().getCount() == 2
                        && ((AdapterView<?>) years.getAdapter().getView(1, null, years).findViewById(R.id.gallery1))
                                .getAdapter().getCount() > 0;
            }
        });
        List<String> shown = new ArrayList<String>();
        AdapterView<?> row = null;
        // Builds one string per year row, the year label followed by its issue numbers, for
        // example "2014年 201402 201401".
        for (int y = 0; y < years.getAdapter().getCount(); y++) {
            View yearRow = years.getAdapter().getView(y, null, years);
            row = (AdapterView<?>) yearRow.findViewById(R.id.gallery1);
            StringBuilder issues = new StringBuilder(((TextView) yearRow.findViewById(R.id.tv_year)).getText());
            for (int i = 0; i < row.getAdapter().getCount(); i++) {
                View cell = row.getAdapter().getView(i, null, row);
                issues.append(' ').append(((TextView) cell.findViewById(R.id.tv_qishu)).getText());
            }
            shown.add(issues.toString());
        }
        List<String> expected = new ArrayList<String>();
        // The expected strings are built from the same server calls, using bkpzid "1" and the year
        // plus 年.
        for (String year : HttpApi.getAllYearByBkpzid("1")) {
            StringBuilder issues = new StringBuilder(year + "年");
            for (bookbklistInfo issue : HttpApi.getAllByYear_new(year, "1")) {
                issues.append(' ').append(issue.qishu);
            }
            expected.add(issues.toString());
        }
        assertEquals(expected, shown);
        // The newest year comes first, and within it the newest issue.
        assertEquals("2014年 201402 201401", shown.get(0));

        // the last issue of the last year
        int last = row.getAdapter().getCount() - 1;
        // After the loop, row is the last year's gallery, so this taps its last issue.
        row.performItemClick(row.getAdapter().getView(last, null, row), last, last);
        // The listid is read from the server's 2013 list at the same index as the tapped cell.
        String listid = HttpApi.getAllByYear_new("2013", "1").get(last).listid;
        assertNotNull(listid);
        // The tap changes the same page to the picked issue, so its number and name are read from
        // this page object.
        assertEquals("201301", text(page, R.id.tv_qkjs_number));
        assertEquals(HttpApi.getInfoBylistid_new(listid).pzInfo.bkmc, text(page, R.id.tv_qkjs_name));
    }
}
