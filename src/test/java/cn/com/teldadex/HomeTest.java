/*
 * Tests the home screen's carousel and refresh, the more-apps and rankings screens, a cover's
 * page, and leaving with two back presses, all against a ContentServer. Expected data is fetched
 * straight from HttpApi and compared with what the screens show. To prove a screen reads the local
 * store, some tests stop the shared server and call ContentServer.shared() again in a finally
 * block. Before each test, the day's tables and the in-memory rank and hot caches are emptied so
 * that no earlier run supplies the lists.
 */
package cn.com.teldadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.teldadex.db.DBAdapter;
import cn.com.teldadex.db.HotListBookInfoDAO;
import cn.com.teldadex.db.RankListBookInfoDAO;
import cn.com.teldadex.db.TodayUpdateBookInfoDAO;
import cn.com.teldadex.http.HttpApi;
import cn.com.teldadex.pojo.bookbklistInfo;

import com.raldavan.kind52_295.R;

import contentserver.ContentServer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The home screen (newest issues, the day's store, refresh, a cover's page, leaving), more apps and rankings. */
@RunWith(AppTestRunner.class)
public class HomeTest {

    @Before
    public void clearTheDaysLists() {
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        // These three tables hold the day's issues and the two ranking lists; the static caches
        // are cleared too, because the rankings can come from memory.
        for (String table : new String[] {"Today_Book_Info", "Rank_List_Book", "Hot_List_Book"}) {
            db.delete(table, null);
        }
        SpaceApplication.cache_rank_list.clear();
        SpaceApplication.cache_hot_list.clear();
    }

    /**
     * Collects the listids of the issues the app loaded; because a set drops duplicates, the
     * gallery-count check also fails if the list repeats an issue.
     */
    private static Set<String> shown(XKTJ_Activity home) {
        Set<String> ids = new HashSet<String>();
        for (bookbklistInfo book : SpaceApplication.tjbklistinfos) {
            ids.add(book.listid);
        }
        assertEquals(ids.size(), ((Gallery) home.findViewById(R.id.gallery_flow)).getCount());
        return ids;
    }

    /**
     * Waits until the list is visible and filled, then checks that its listids come in the
     * server's order and that only the first three rows show a rank number.
     */
    private static void assertRows(TJPM_Activity ranks, int list, List<bookbklistInfo> expected) {
        final ListView rows = (ListView) ranks.findViewById(list);
        AppHost.waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return rows.getVisibility() == View.VISIBLE && rows.getAdapter().getCount() > 0;
            }
        });
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            ids.add(((bookbklistInfo) rows.getAdapter().getItem(i)).listid);
            View row = rows.getAdapter().getView(i, null, rows);
            // Row index 0 must show "1" and index 2 must show "3"; index 3 and later show an empty
            // string.
            assertEquals(i < 3 ? "" + (i + 1) : "", ((TextView) row.findViewById(R.id.tv_paiming_num)).getText().toString());
        }
        List<String> server = new ArrayList<String>();
        for (bookbklistInfo book : expected) {
            server.add(book.listid);
        }
        assertEquals(server, ids);
    }

    private static Set<String> newest() throws Exception {
        // The arguments 9 and 0 are the same ones getTodayBook is called with below, so this set
        // is the page the home screen itself requests.
        JSONArray page = new JSONObject(HttpApi.getNewMagByPage(9, 0)).getJSONArray("maglist");
        Set<String> ids = new HashSet<String>();
        for (int i = 0; i < page.length(); i++) {
            ids.add(page.getJSONObject(i).getString("listid"));
        }
        return ids;
    }

    @Test
    public void theDaysIssuesComeFromTheStoreUntilRefreshAsksTheServerAgain() throws Exception {
        Set<String> expected = newest();
        assertEquals(expected, shown(IssuePage.start()));
        // With the server stopped, the second start can only show the same set if the first start
        // stored it in Today_Book_Info.
        ContentServer.shared().stop();
        XKTJ_Activity home;
        try {
            home = IssuePage.start();
            assertEquals(expected, shown(home));
        } finally {
            ContentServer.shared();
        }

        // Emptying the table before the refresh means the DAO count at the end passes only if the
        // refresh wrote the rows again.
        new DBAdapter(home).open().delete("Today_Book_Info", null);
        final View refresh = home.findViewById(R.id.refresh);
        refresh.performClick();
        // The refresh button's animation is cleared when the refresh ends; waiting for null keeps
        // the gallery from being read mid-fetch.
        AppHost.waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return refresh.getAnimation() == null;
            }
        });
        assertEquals(expected, shown(home));
        assertEquals(expected.size(), new TodayUpdateBookInfoDAO().getAllBookList(home).size());
    }

    @Test
    public void whenTheNewestIssuesCannotBeFetchedTheRefreshStopsAndSaysSo() {
        XKTJ_Activity home = IssuePage.start();
        final View refresh = home.findViewById(R.id.refresh);
        Animation spin = AnimationUtils.loadAnimation(home, R.anim.refresh); // a refresh, its counts came
        spin.setRepeatCount(Animation.INFINITE);
        // The spin is started by hand so the test can watch getTodayBook stop it.
        refresh.startAnimation(spin);
        ShadowToast.reset();
        ContentServer.shared().stop();
        try {
            // The private getTodayBook is called directly with the server down; the wait passes
            // only once the animation is cleared and some toast has appeared.
            ReflectionHelpers.callInstanceMethod(home, "getTodayBook",
                    ClassParameter.from(int.class, 9), ClassParameter.from(int.class, 0));
            AppHost.waitUntil(new BooleanSupplier() {
                public boolean getAsBoolean() {
                    return refresh.getAnimation() == null && ShadowToast.getTextOfLatestToast() != null;
                }
            });
        } finally {
            ContentServer.shared();
        }
    }

    @Test
    public void moreAppsShowTheServersPageAndRankingsComeInTheServersOrderThenFromTheStore() throws Exception {
        // The server's ranking lists are fetched first to give the expected order for both passes.
        final List<bookbklistInfo> rank = HttpApi.getRankList(), hot = HttpApi.getHotList();
        MoreApp_Activity more = moreApps();
        WebView web = (WebView) more.findViewById(R.id.more_app_web_page);
        // The loaded URL is the more_app_url string followed by "?v=" and HttpApi.versionName.
        assertEquals(more.getString(R.string.more_app_url) + "?v=" + HttpApi.versionName,
                shadowOf(web).getLastLoadedUrl());
        String page = AppHost.load(web);
        // The page text is the assertion message, so a failure prints what was loaded.
        assertTrue(page, page.contains("读者精选"));
        assertRankings(rankings(more), rank, hot);

        // the same day, in a new process (no lists in memory) and with no server: from the store
        AppHost.waitUntil(new BooleanSupplier() {
            // Waits until both store tables hold as many rows as the server lists, so the
            // store-only pass below does not race the writes.
            public boolean getAsBoolean() {
                Context app = RuntimeEnvironment.getApplication();
                List<?> ranked = new RankListBookInfoDAO().getAllBookList(app), hits = new HotListBookInfoDAO().getAllBookList(app);
                return ranked != null && ranked.size() == rank.size() && hits != null && hits.size() == hot.size();
            }
        });
        // With the caches cleared and the server stopped, the store is the only source left for
        // the second rankings screen.
        SpaceApplication.cache_rank_list.clear();
        SpaceApplication.cache_hot_list.clear();
        ContentServer.shared().stop();
        try {
            assertRankings(rankings(moreApps()), rank, hot);
        } finally {
            ContentServer.shared();
        }
    }

    private static MoreApp_Activity moreApps() {
        IssuePage.start().findViewById(R.id.more_magazine).performClick();
        return AppHost.follow();
    }

    /** The 推荐 tab is hidden in this edition (shown for channels 1 and 2 only): it is tapped all the same. */
    private static TJPM_Activity rankings(MoreApp_Activity more) {
        more.findViewById(R.id.daohang_tuijian).performClick();
        return AppHost.follow();
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void onThePadTheRankingsAreShelvesWhoseCoversOpenTheirIssues() throws Exception {
        List<bookbklistInfo> rank = HttpApi.getRankList(), hot = HttpApi.getHotList();
        TJPM_Activity ranks = rankings(moreApps());
        assertShelf(ranks, rank);
        ranks.findViewById(R.id.tv_tjpm_tj).performClick();
        assertShelf(ranks, hot);
    }

    /** Waits for the shelf (eight covers a row) and taps each cover: the issues they open. */
    private static void assertShelf(TJPM_Activity ranks, List<bookbklistInfo> expected) {
        final ListView shelf = (ListView) ranks.findViewById(R.id.lv_tjpm_list_rank);
        // Ceiling division into rows of eight: 17 issues give (17 + 7) / 8 = 3 rows, and 16 give
        // 2.
        final int rows = (expected.size() + 7) / 8;
        AppHost.waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return shelf.getAdapter().getCount() == rows;
            }
        });
        List<String> ids = new ArrayList<String>(), opened = new ArrayList<String>();
        for (int i = 0; i < expected.size(); i++) {
            ids.add(expected.get(i).listid);
            // Issue i sits in row i / 8 at cover iv_book(i % 8 + 1); for example, i = 10 is row 1,
            // iv_book3.
            View row = shelf.getAdapter().getView(i / 8, null, shelf);
            row.findViewById(ranks.getResources().getIdentifier("iv_book" + (i % 8 + 1), "id", ranks.getPackageName())).performClick();
            // getNextStartedActivity takes the intent off the queue, so each tap's listid extra is
            // read exactly once.
            opened.add(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("listid"));
        }
        assertEquals(ids, opened);
    }

    private static void assertRankings(TJPM_Activity ranks, List<bookbklistInfo> rank, List<bookbklistInfo> hot) {
        assertRows(ranks, R.id.lv_tjpm_list_rank, rank);
        // tv_tjpm_tj switches the screen to the hot list, which has its own ListView.
        ranks.findViewById(R.id.tv_tjpm_tj).performClick();
        assertRows(ranks, R.id.lv_tjpm_list_hot, hot);
    }

    @Test
    public void coverOpensItsMagazinePageAndBackTwiceLeaves() throws Exception {
        XKTJ_Activity home = IssuePage.start();
        Gallery gallery = (Gallery) home.findViewById(R.id.gallery_flow);
        // The third issue's data is taken before the tap, to compare with the page that opens.
        bookbklistInfo book = SpaceApplication.tjbklistinfos.get(2);
        gallery.performItemClick(gallery.getAdapter().getView(2, null, gallery), 2, 2);
        QKJS_Activity page = AppHost.follow();
        assertEquals(book.listid, page.getIntent().getStringExtra("listid"));
        final TextView title = (TextView) page.findViewById(R.id.tv_qkjs_name);
        // The title fills after the page opens, so it is awaited before its text is compared.
        AppHost.waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return title.getText().length() > 0;
            }
        });
        assertEquals(book.pzInfo.bkmc, title.getText().toString());

        // a lone press only warns, each time its three seconds pass; a second one within them leaves
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Two lone presses, each followed by a 3.3-second sleep that outlasts the three-second
        // window, so each press warns again.
        for (int lone = 0; lone < 2; lone++) {
            ShadowToast.reset();
            home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            assertEquals("点击两次退出", ShadowToast.getTextOfLatestToast());
            assertFalse(home.isFinishing());
            Thread.sleep(3300);
        }
        // The first press of this pair only warns; the second comes within the window and finishes
        // both the home screen and the page above it.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(home.isFinishing());
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(home.isFinishing() && page.isFinishing());
    }
}
