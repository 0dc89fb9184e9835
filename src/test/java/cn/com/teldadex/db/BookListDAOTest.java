/*
 * Tests the DAO classes over the app's tables: favourites, the daily home, rank, hot and outdated
 * lists, and downloads. Every test first empties the six tables through DBAdapter, so rows never
 * carry over between tests. Rows are built with fill, which sets the listid, a fixed issue 201401,
 * a cover path built from the listid, a title, a rank and the insert date. The insert date decides
 * which rows the daily lists return. today() writes the date in the screens' form, while 2000-0-1
 * is always an earlier day.
 */
package cn.com.teldadex.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules the screens' caches rest on: what each table gives back, and in which order. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BookListDAOTest {
    private Context ctx;

    @Before
    public void clearTables() {
        ctx = RuntimeEnvironment.getApplication();
        DBAdapter db = new DBAdapter(ctx).open();
        // Each table is deleted from with no condition, leaving it empty for the test.
        for (String table : new String[] {"FavouriteBook", "Today_Book_Info", "Rank_List_Book",
                "Hot_List_Book", "Outdate_Book_List", "Download_Book_List"}) {
            db.delete(table, null);
        }
    }

    /** The date stamp as the screens write it: the month counts from 0. */
    private static String today() {
        // Calendar.MONTH counts from 0, so a day in March gives month 2 in the stamp; the daily
        // lists are matched against this same form.
        GregorianCalendar c = new GregorianCalendar();
        return c.get(Calendar.YEAR) + "-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.DAY_OF_MONTH);
    }

    private static <T extends BookInfoDTO> T fill(T dto, String listid, String insertdate) {
        dto.setListid(listid);
        dto.setQishu("201401");
        // The cover path follows from the listid, which lets the download test match a row on
        // listid and cover together.
        dto.setCoverPath("http://127.0.0.1/mag/books/" + listid + "/pic2_small.jpg");
        dto.setBkmc("title " + listid);
        dto.setRank("1");
        dto.setInsertdate(insertdate);
        return dto;
    }

    /**
     * The outdated list's DTO gets only a listid and a date, not the fields fill sets.
     */
    private static OutdateBookInfoDTO outdate(String listid, String insertdate) {
        OutdateBookInfoDTO dto = new OutdateBookInfoDTO();
        dto.setListid(listid);
        dto.setInsertdate(insertdate);
        return dto;
    }

    /**
     * Reduces a list to its listids in the order returned, so order can be compared with a plain
     * list.
     */
    private static List<String> ids(List<? extends BookInfoDTO> list) {
        List<String> ids = new ArrayList<String>();
        for (BookInfoDTO dto : list) {
            ids.add(dto.getListid());
        }
        return ids;
    }

    @Test
    public void favouriteIsAddedFoundAndRemoved() {
        FavouriteBookInfoDAO dao = new FavouriteBookInfoDAO();
        // An empty favourites table gives null rather than an empty list.
        assertNull(dao.getAllFavouriteBookList(ctx));
        assertFalse(dao.queryFavouriteBookInfo(ctx, "1001"));

        assertTrue(dao.insertFavouriteBookInfo(ctx, fill(new FavouriteBookInfoDTO(), "1001", "2000-0-1")));
        // A second 1001 is refused even with another date, so listid is unique in this table.
        assertFalse("the same issue twice clashes on listid",
                dao.insertFavouriteBookInfo(ctx, fill(new FavouriteBookInfoDTO(), "1001", today())));
        assertTrue(dao.insertFavouriteBookInfo(ctx, fill(new FavouriteBookInfoDTO(), "1002", today())));
        assertTrue(dao.queryFavouriteBookInfo(ctx, "1001"));
        // Row 1001 carries the earlier date yet is listed, so favourites are not filtered by day.
        assertEquals("favourites are kept whatever their day",
                Arrays.asList("1001", "1002"), ids(dao.getAllFavouriteBookList(ctx)));

        assertTrue(dao.deleteFavouriteBookInfo(ctx, "1001"));
        assertFalse("nothing left to delete", dao.deleteFavouriteBookInfo(ctx, "1001"));
        assertFalse(dao.queryFavouriteBookInfo(ctx, "1001"));
        assertEquals(Arrays.asList("1002"), ids(dao.getAllFavouriteBookList(ctx)));
    }

    @Test
    public void dailyListsGiveOnlyTodaysRowsInStoredOrder() {
        TodayUpdateBookInfoDAO todayDao = new TodayUpdateBookInfoDAO();
        RankListBookInfoDAO rankDao = new RankListBookInfoDAO();
        HotListBookInfoDAO hotDao = new HotListBookInfoDAO();
        OutdateBookInfoDAO outdateDao = new OutdateBookInfoDAO();
        // Inserted in the order 3, 1, old, 2; the row named old carries the earlier date and must
        // be missing from every daily list.
        for (String id : new String[] {"3", "1", "old", "2"}) {
            String date = id.equals("old") ? "2000-0-1" : today();
            todayDao.insertBookInfo(ctx, fill(new TodayUpdateBookInfoDTO(), id, date));
            rankDao.insertBookInfo(ctx, fill(new RankListBookInfoDTO(), id, date));
            hotDao.insertBookInfo(ctx, fill(new HotListBookInfoDTO(), id, date));
            outdateDao.insertBookInfo(ctx, outdate(id, date));
        }
        List<String> expected = Arrays.asList("3", "1", "2");
        // All rows share issue 201401, so the order falls to the titles "title 1" to "title 3".
        assertEquals("the home list sorts as its fresh view: issue, then title",
                Arrays.asList("1", "2", "3"), ids(todayDao.getAllBookList(ctx)));
        // Rank, hot and outdated lists follow insertion order: 3, 1, 2, with old left out.
        assertEquals(expected, ids(rankDao.getAllBookList(ctx)));
        assertEquals(expected, ids(hotDao.getAllBookList(ctx)));
        List<String> outdated = new ArrayList<String>();
        for (OutdateBookInfoDTO dto : outdateDao.getAllBookList(ctx)) {
            outdated.add(dto.getListid());
        }
        assertEquals(expected, outdated);

        // a row stored again moves to the end, as the screens delete and insert
        assertTrue(rankDao.deleteBookInfo(ctx, "3"));
        rankDao.insertBookInfo(ctx, fill(new RankListBookInfoDTO(), "3", today()));
        assertEquals(Arrays.asList("1", "2", "3"), ids(rankDao.getAllBookList(ctx)));
        // A row read back keeps the issue value that fill wrote.
        assertEquals("201401", rankDao.getAllBookList(ctx).get(0).getQishu());
    }

    @Test
    public void dailyListIsNullWhenOnlyEarlierDaysAreStored() {
        HotListBookInfoDAO dao = new HotListBookInfoDAO();
        dao.insertBookInfo(ctx, fill(new HotListBookInfoDTO(), "1001", "2000-0-1"));
        // With only earlier-dated rows stored, the daily list gives null, not an empty list.
        assertNull(dao.getAllBookList(ctx));
    }

    @Test
    public void downloadIsFoundByListidAndCover() {
        DownloadBookInfoDAO dao = new DownloadBookInfoDAO();
        DownloadBookInfoDTO dto = fill(new DownloadBookInfoDTO(), "1001", "2000-0-1");
        // A download is found only when listid and cover path both match; either one differing
        // gives false.
        assertFalse(dao.queryBookInfo(ctx, "1001", dto.getCoverPath()));
        assertTrue(dao.insertBookInfo(ctx, dto));

        assertTrue(dao.queryBookInfo(ctx, "1001", dto.getCoverPath()));
        assertFalse(dao.queryBookInfo(ctx, "1001", "http://127.0.0.1/other.jpg"));
        assertFalse(dao.queryBookInfo(ctx, "1002", dto.getCoverPath()));
        // The download row carries the earlier date yet is listed, so downloads are not filtered
        // by day.
        assertEquals("downloads are listed whatever their day", Arrays.asList("1001"), ids(dao.getAllBookList(ctx)));
    }
}
