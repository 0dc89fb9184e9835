/*
 * Drives the app from its splash screen through the home and issue pages into Search, then checks
 * Search's keyword results, its A-Z grid's letter lists, the categories screen and the toolbars
 * against what HttpApi fetches from the same content server. The helpers build on each other:
 * search() reaches Search, letter() opens a letter's list from it, waitForRows and scrollToTheEnd
 * poll through AppHost.waitUntil while the app's own threads load, and covers() taps each shown
 * cover and reads the listid of the issue page it starts. sortList pages through HttpApi nine at a
 * time to get the ids a list should show.
 */
package cn.com.teldadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.teldadex.http.HttpApi;
import cn.com.teldadex.pojo.bookAllStats;
import cn.com.teldadex.pojo.bookbklistInfo;

import com.raldavan.kind52_295.R;

import contentserver.ContentServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Search, the A-Z grid, issue lists and categories, reached from the start. */
@RunWith(AppTestRunner.class)
public class BrowseTest {

    /** Start, the first magazine's page, its search button. */
    static Search_Activity search() {
        // Splash starts the home screen by itself, so follow waits for that start and builds the
        // activity.
        AppHost.open(Splash_Activity.class);
        XKTJ_Activity home = AppHost.follow();
        // The static list is filled by the app's own thread; the tap on enter_home comes only once
        // it holds at least one entry.
        AppHost.waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return SpaceApplication.tjbklistinfos.size() > 0;
            }
        });
        // The issue page's search icon starts Search, which follow returns typed to the caller.
        home.findViewById(R.id.enter_home).performClick();
        QKJS_Activity page = AppHost.follow();
        page.findViewById(R.id.toolbar_iv_search).performClick();
        return AppHost.follow();
    }

    /** Taps every cover the shelf list shows and gives the issues they open, in order. */
    static List<String> covers(ListView list) {
        // The two arrays run in parallel: index b of books is the cover inside cell b, a row
        // holding up to three books with the cells of missing ones not visible.
        int[] books = {R.id.iv_book1, R.id.iv_book2, R.id.iv_book3};
        int[] cells = {R.id.ll_book1, R.id.ll_book2, R.id.ll_book3};
        List<String> opened = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemViewType(i) < 0) {
                continue; // header or footer
            }
            // A null convertView builds a fresh row from the adapter, so rows outside the laid-out
            // children are covered too.
            View row = list.getAdapter().getView(i, null, list);
            for (int b = 0; b < books.length; b++) {
                if (row.findViewById(cells[b]).getVisibility() == View.VISIBLE) {
                    row.findViewById(books[b]).performClick();
                    // The started intent is taken right after each tap, so opened keeps tap order
                    // and no start is left queued for a later follow.
                    Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                    assertEquals(QKJS_Activity.class.getName(), next.getComponent().getClassName());
                    opened.add(next.getStringExtra("listid"));
                }
            }
        }
        return opened;
    }

    /**
     * The listid of each book in list order, the form covers() returns, so the two compare
     * directly.
     */
    static List<String> ids(List<bookbklistInfo> books) {
        List<String> ids = new ArrayList<String>();
        for (bookbklistInfo book : books) {
            ids.add(book.listid);
        }
        return ids;
    }

    /**
     * Fetches page n with nine per page from page 0 and stops at the first page shorter than nine.
     * With 9 issues: page 0 full, page 1 empty, two requests; with 14: pages of 9 and 5.
     */
    static List<String> sortList(String sortid) throws Exception {
        List<String> ids = new ArrayList<String>();
        JSONArray page;
        int n = 0;
        do {
            // n++ asks for the current page and moves on to the next in one step.
            page = new JSONObject(HttpApi.getSortListByPage(sortid, 9, n++)).getJSONArray("maglist");
            for (int i = 0; i < page.length(); i++) {
                ids.add(page.getJSONObject(i).getString("listid"));
            }
        } while (page.length() == 9);
        return ids;
    }

    /** Opens the list of a letter from Search's A-Z grid. */
    static FlymPad_Activity letter(Search_Activity search, String letter) {
        // button_two shows the grid; idle runs the switch so the grid's adapter is read after it.
        search.findViewById(R.id.button_two).performClick();
        AppHost.idle();
        AdapterView<?> grid = (AdapterView<?>) search.findViewById(R.id.search_gridview);
        assertEquals(26, grid.getAdapter().getCount());
        // The grid's position is the letter's offset from 'A', e.g. "D" gives 3; the assertion
        // below checks the cell really shows that letter.
        TextView button = (TextView) grid.getAdapter().getView(letter.charAt(0) - 'A', null, grid);
        assertEquals(letter, button.getText().toString());
        button.performClick();
        return AppHost.follow();
    }

    /** Scrolls to the end of an issue list until it loads no more; the covers it then shows. */
    static List<String> scrollToTheEnd(ListView list) {
        // The footer's content view inside the list; visible while the list may load more.
        final View more = list.findViewById(R.id.listview_footer_content);
        assertEquals(View.VISIBLE, more.getVisibility());
        // Selects the last data row: count includes headers and footers, so with 11 items and 1
        // footer the position is 9. Reaching the end is what makes the list load its next page.
        list.setSelection(list.getCount() - 1 - list.getFooterViewsCount());
        AppHost.waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return more.getVisibility() == View.GONE;
            }
        });
        // The wait ends on the footer's visibility; idle lets the adapter's refresh run before the
        // rows are read again.
        AppHost.idle();
        return covers(list);
    }

    static void waitForRows(final ListView list) {
        AppHost.waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                // True only once the adapter is set and holds at least one row besides its headers
                // and footers.
                return list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount()
                        + list.getFooterViewsCount();
            }
        });
    }

    @Test
    public void aKeywordShowsItsIssuesAndCountAnEmptyOrUnknownOneSaysSo() throws Exception {
        // The keyword's rows must match HttpApi's reply for the same keyword, and the count text
        // must be the string resource followed by the reply's size.
        final Search_Activity search = search();
        EditText key = (EditText) search.findViewById(R.id.search_key);
        View go = search.findViewById(R.id.search_btn);

        key.setText("读者");
        go.performClick();
        ListView list = (ListView) search.findViewById(R.id.lv_search_result_list);
        waitForRows(list);
        List<bookbklistInfo> expected = HttpApi.getListByKeyword("读者");
        assertEquals(search.getString(R.string.search_result_count) + expected.size(),
                ((TextView) search.findViewById(R.id.search_result_count)).getText().toString());
        assertEquals(ids(expected), covers(list));

        key.setText("");
        go.performClick();
        // No wait here: the empty keyword's toast is read straight after the click.
        assertEquals(search.getString(R.string.search_notice), ShadowToast.getTextOfLatestToast());

        key.setText("没有这本");
        go.performClick();
        // An unknown keyword goes to the server, so the toast is awaited instead of read at once.
        AppHost.waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return search.getString(R.string.search_no_result).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void aLetterOfTheGridListsItsIssuesNineAtATimeToAnEmptyPage() throws Exception {
        // The assertion below guards the setup: exactly nine issues for D, so the list's first
        // page is full and the next is empty, and scrolling to the end leaves the same nine
        // covers.
        List<String> expected = sortList("D");
        assertEquals("a full page, then an empty one", 9, expected.size());
        ListView list = (ListView) letter(search(), "D").findViewById(R.id.lv_flym_list);
        waitForRows(list);
        assertEquals(expected, covers(list));
        assertEquals(expected, scrollToTheEnd(list));
    }

    @Test
    public void withTheServerStoppedAnIssueListStopsLoadingAndWaiting() {
        // The first page loads before the server stops, so only the loads asked for afterwards
        // fail.
        Search_Activity search = search();
        ListView list = (ListView) letter(search, "D").findViewById(R.id.lv_flym_list);
        waitForRows(list);
        final View loading = list.findViewById(R.id.listview_footer_progressbar);
        ContentServer.shared().stop();
        try {
            ((View) loading.getParent().getParent()).performClick(); // the footer: load more
            // The footer's progress bar shows right after the tap, before the failing request
            // ends.
            assertEquals(View.VISIBLE, loading.getVisibility());
            // The same Search activity opens letter A, whose own progress view must also go away
            // once its load fails.
            final View progress = letter(search, "A").findViewById(R.id.progress);
            AppHost.waitUntil(new BooleanSupplier() {
                public boolean getAsBoolean() {
                    return loading.getVisibility() == View.GONE && progress.getVisibility() == View.GONE;
                }
            });
        } finally {
            // Asks for the shared server again so later tests find it.
            ContentServer.shared();
        }
    }

    @Test
    public void aShelfRowShowsOnlyTheFreeBadgeOfItsBook() {
        FlymPad_Activity letter = letter(search(), "S");
        ListView list = (ListView) letter.findViewById(R.id.lv_flym_list);
        waitForRows(list);
        // The activity's own list of books is read by reflection. The first book with FreeType
        // "FreeLimit" is searched for; with none, get throws IndexOutOfBoundsException.
        List<bookbklistInfo> books = ReflectionHelpers.getField(letter, "book_list_data");
        int i = 0;
        while (!"FreeLimit".equals(books.get(i).FreeType)) {
            i++;
        }
        // Three books to a row: index 4 gives row headers + 1, column 2, badge ids
        // "iv_book2_free_logo_hour" and "iv_book2_free_logo_today".
        int position = list.getHeaderViewsCount() + i / 3;
        View row = list.getAdapter().getView(position, null, list);
        String badge = "iv_book" + (i % 3 + 1) + "_free_logo_";
        // The ids are built from the column, so they are looked up by name through getIdentifier.
        View hour = row.findViewById(letter.getResources().getIdentifier(badge + "hour", "id", letter.getPackageName()));
        View today = row.findViewById(letter.getResources().getIdentifier(badge + "today", "id", letter.getPackageName()));
        assertEquals(View.VISIBLE, hour.getVisibility());
        // The book is changed in place and the old row passed back as convertView, so the check
        // covers a reused row dropping the hour badge it showed.
        books.get(i).FreeType = "FreeToday"; // the row again, for a book free today
        list.getAdapter().getView(position, row, list);
        assertEquals(View.GONE, hour.getVisibility());
        assertEquals(View.VISIBLE, today.getVisibility());
    }

    @Test
    public void theCategoriesShowTheirCountsAndOpenTheirIssuesNineAtATimeToAShortPage() throws Exception {
        letter(search(), "A").findViewById(R.id.daohang_fenlei).performClick();
        FenleiPad_Activity sorts = AppHost.follow();
        final ListView rows = (ListView) sorts.findViewById(R.id.sortlistview);
        waitForRows(rows);
        List<bookAllStats> expected = HttpApi.getAllSortStats();
        // The categories list has one row per category in the reply and nothing else.
        assertEquals(expected.size(), rows.getAdapter().getCount());
        for (int i = 0; i < expected.size(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            assertEquals(expected.get(i).sortname, ((TextView) row.findViewById(R.id.tv_sortname)).getText().toString());
            assertEquals(expected.get(i).pzcnt, ((TextView) row.findViewById(R.id.tv_pzcnt)).getText().toString());
            assertEquals(expected.get(i).qscnt, ((TextView) row.findViewById(R.id.tv_qscnt)).getText().toString());
        }

        // Tapping the first row at position 0 opens that category's issue list, whose toolbar
        // shows its name and issue count.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        FlymPad_Activity sort = AppHost.follow();
        assertEquals(expected.get(0).sortname, ((TextView) sort.findViewById(R.id.toolbar_tv_kind)).getText().toString());
        assertEquals(expected.get(0).qscnt, ((TextView) sort.findViewById(R.id.toolbar_tv_book_count)).getText().toString());
        List<String> issues = sortList(expected.get(0).sortid);
        // Between 10 and 17 issues means a full first page and a short second one, e.g. 14 gives 9
        // then 5, so the first covers are 9 and the scroll brings the rest.
        assertTrue("more than a page, the last one short", issues.size() > 9 && issues.size() < 18);
        ListView list = (ListView) sort.findViewById(R.id.lv_flym_list);
        waitForRows(list);
        assertEquals(issues.subList(0, 9), covers(list));
        assertEquals(issues, scrollToTheEnd(list));
    }

    /**
     * At mdpi, 160 dpi, 672 by 896 dp is 4.2 by 5.6 inches, and sqrt(4.2² + 5.6²) = sqrt(49) = 7;
     * only the list's first row is checked.
     */
    @Test
    @Config(qualifiers = "w672dp-h896dp-mdpi") // a screen of exactly 7 inches: a phone's list
    public void onASevenInchScreenTheCategoriesAreAList() throws Exception {
        letter(search(), "A").findViewById(R.id.daohang_fenlei).performClick();
        ListView rows = (ListView) AppHost.follow().findViewById(R.id.sortlistview);
        waitForRows(rows);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals(HttpApi.getAllSortStats().get(0).sortname, ((TextView) row.findViewById(R.id.tv_sortname)).getText().toString());
    }

    /** Taps each toolbar item: the screen it starts, or null for none (the screen itself). */
    static void assertToolbar(Activity screen, Object... itemsAndScreens) {
        // Arguments come in pairs: an item id, then the screen class its tap starts or null, so
        // ten arguments make five taps. The item's resource entry name is the assertion message,
        // naming the item that did not match.
        for (int i = 0; i < itemsAndScreens.length; i += 2) {
            View item = screen.findViewById((Integer) itemsAndScreens[i]);
            assertEquals(View.VISIBLE, item.getVisibility());
            item.performClick();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Class<?> expected = (Class<?>) itemsAndScreens[i + 1];
            assertEquals(screen.getResources().getResourceEntryName(item.getId()),
                    expected == null ? null : expected.getName(), next == null ? null : next.getComponent().getClassName());
        }
        // On every screen checked, the daohang_tuijian item is not visible.
        assertEquals(View.GONE, screen.findViewById(R.id.daohang_tuijian).getVisibility());
    }

    /** The top toolbar's back closes the screen (and starts the given one, or none). */
    static void assertBack(Activity screen, Class<?> then) {
        // The back icon must set the finishing flag; the started screen, if any, is taken at once
        // from the start queue.
        screen.findViewById(R.id.toolbar_iv_back).performClick();
        assertTrue(screen.isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(then == null ? null : then.getName(), next == null ? null : next.getComponent().getClassName());
    }

    @Test
    public void theToolbarsOpenTheScreensTheyName() {
        Search_Activity search = search();
        // Search's categories item starts the issue page rather than the categories screen that
        // the other screens start.
        assertToolbar(search, R.id.daohang_shouye, XKTJ_Activity.class, R.id.daohang_fenlei, QKJS_Activity.class,
                R.id.daohang_home, Home_Activity.class, R.id.daohang_setting, Setting_Activity.class,
                R.id.toolbar_iv_setting, Setting_Activity.class);

        FlymPad_Activity letter = letter(search, "S");
        assertToolbar(letter, R.id.daohang_shouye, XKTJ_Activity.class, R.id.daohang_fenlei, FenleiPad_Activity.class,
                R.id.daohang_home, Home_Activity.class, R.id.daohang_setting, Setting_Activity.class,
                R.id.toolbar_iv_search, Search_Activity.class, R.id.toolbar_iv_setting, Setting_Activity.class);

        letter.findViewById(R.id.daohang_fenlei).performClick();
        FenleiPad_Activity sorts = AppHost.follow();
        // Here daohang_fenlei maps to null: on the categories screen itself its tap starts
        // nothing.
        assertToolbar(sorts, R.id.daohang_shouye, XKTJ_Activity.class, R.id.daohang_fenlei, null,
                R.id.daohang_home, Home_Activity.class, R.id.daohang_setting, Setting_Activity.class,
                R.id.daohang_moreapp, MoreApp_Activity.class,
                R.id.toolbar_iv_search, Search_Activity.class, R.id.toolbar_iv_setting, Setting_Activity.class);

        sorts.findViewById(R.id.daohang_moreapp).performClick();
        MoreApp_Activity more = AppHost.follow();
        assertToolbar(more, R.id.daohang_shouye, XKTJ_Activity.class, R.id.daohang_fenlei, QKJS_Activity.class,
                R.id.daohang_home, Home_Activity.class, R.id.daohang_setting, Setting_Activity.class);

        // the 推荐 tab is hidden in this edition: tapped all the same to reach the rankings
        more.findViewById(R.id.daohang_tuijian).performClick();
        TJPM_Activity ranks = AppHost.follow();
        assertToolbar(ranks, R.id.daohang_shouye, XKTJ_Activity.class, R.id.daohang_fenlei, FenleiPad_Activity.class,
                R.id.daohang_home, Home_Activity.class, R.id.daohang_setting, Setting_Activity.class,
                R.id.toolbar_iv_search, Search_Activity.class, R.id.toolbar_iv_setting, Setting_Activity.class);

        // The screens are left in reverse order of opening; of these, only the letter list's back
        // starts another screen, Search.
        assertBack(ranks, null);
        assertBack(sorts, null);
        assertBack(letter, Search_Activity.class);
        assertBack(search, null);
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void onThePadTheCategoriesAreAGridWithTheLogoInTheMiddle() throws Exception {
        letter(search(), "A").findViewById(R.id.daohang_fenlei).performClick();
        FenleiPad_Activity sorts = AppHost.follow();
        final GridView grid = (GridView) sorts.findViewById(R.id.sortgridview);
        // A GridView has no header or footer counts, so the wait checks the grid's adapter
        // directly instead of waitForRows.
        AppHost.waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return grid.getAdapter().getCount() > 0;
            }
        });
        List<bookAllStats> expected = HttpApi.getAllSortStats();
        // One cell more than there are categories, and the phone's list stays empty.
        assertEquals(expected.size() + 1, grid.getAdapter().getCount());
        assertEquals(0, ((ListView) sorts.findViewById(R.id.sortlistview)).getCount());
        List<String> cells = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            cells.add(cell.findViewById(R.id.iv_logo) != null ? "logo"
                    : ((TextView) cell.findViewById(R.id.tv_sortname)).getText() + " "
                            + ((TextView) cell.findViewById(R.id.tv_pzcnt)).getText() + " "
                            + ((TextView) cell.findViewById(R.id.tv_qscnt)).getText());
        }
        List<String> names = new ArrayList<String>();
        for (bookAllStats sort : expected) {
            names.add(sort.sortname + " " + sort.pzcnt + " " + sort.qscnt);
        }
        // The logo is expected as the fifth cell: with 6 categories the cells are categories 0-3,
        // logo, categories 4-5.
        names.add(4, "logo");
        assertEquals(names, cells);

        // Tapping the logo cell at position 4 starts nothing.
        grid.performItemClick(grid.getAdapter().getView(4, null, grid), 4, 4);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Cell 3 comes before the logo, so its position is still the category's index in the
        // reply.
        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
        FlymPad_Activity sort = AppHost.follow();
        bookAllStats tapped = expected.get(3);
        assertEquals(tapped.sortname, ((TextView) sort.findViewById(R.id.toolbar_tv_kind)).getText().toString());
        assertEquals(tapped.qscnt, ((TextView) sort.findViewById(R.id.toolbar_tv_book_count)).getText().toString());
        ListView issues = (ListView) sort.findViewById(R.id.lv_flym_list);
        waitForRows(issues);
        assertEquals(sortList(tapped.sortid), covers(issues));

        // a reply of fewer than four categories: a cell for each, no logo
        ReflectionHelpers.<List<bookAllStats>>getField(sorts, "bookstatslist").remove(3);
        ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
        // idle lets the grid take the changed data before its count is read.
        AppHost.idle();
        // A count of 3 with three categories shows no logo cell is added; building cell 2 checks
        // the last one renders.
        assertEquals(3, grid.getAdapter().getCount());
        grid.getAdapter().getView(2, null, grid);
    }
}
