package cn.com.teldadex.pad;

import static cn.com.teldadex.Reading.assertShows;
import static cn.com.teldadex.Reading.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.com.teldadex.AppHost;
import cn.com.teldadex.AppTestRunner;
import cn.com.teldadex.Reading;
import cn.com.teldadex.http.HttpApi;

import com.raldavan.kind52_295.R;
import com.xiexj.ebook.BookLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Reading on a pad: ABook's two-page view, its contents and thumbnails, a page's big picture and article text. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(qualifiers = "xlarge-land")
public class PadReadingTest {

    @Before
    public void anonymous() {
        HttpApi.user = null;
    }

    @Test
    public void readsTwoPagesAtATimeJumpsFromContentsAndThumbnailsAndOpensAPagesPictureAndText() {
        ABook book = (ABook) Reading.read(Reading.magazinePage("1004"));
        final BookLayout spread = child((ViewGroup) book.findViewById(R.id.content_view), BookLayout.class);
        AppHost.waitUntil(() -> spread.getChildCount() > 0);
        assertSpread(spread, "/mag/books/1004/pic2_small.jpg");
        assertEquals("1/20", text(book, R.id.tool_bar_current_page));
        AppHost.pass(1000);
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad instanceof ABook.AdDialog && ad.isShowing());
        ad.findViewById(R.id.ad_close_img).performClick();

        book.findViewById(R.id.toolbar_page_next).performClick();
        assertEquals("3/20", text(book, R.id.tool_bar_current_page));
        assertSpread(spread, "/mag/books/1004/pic3_small.jpg", "/mag/books/1004/pic4_small.jpg");

        // the contents: the articles; an entry turns the book to its page, inside the trial pages without a word
        book.findViewById(R.id.toolbar_contents).performClick();
        NavigationBar bar = child((ViewGroup) book.findViewById(R.id.content_view), NavigationBar.class);
        assertEquals(View.VISIBLE, bar.getVisibility());
        ListView contents = (ListView) bar.findViewById(R.id.list);
        String[] rows = {"冬夜 4", "灯下 4", "老师 10"};
        assertEquals(rows.length, contents.getCount());
        for (int i = 0; i < rows.length; i++) {
            View row = contents.getAdapter().getView(i, null, contents);
            assertEquals(rows[i], text(row, R.id.tv_title).substring(3) + " " + text(row, R.id.page_num));
        }
        contents.performItemClick(null, 0, 0);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("4/20", text(book, R.id.tool_bar_current_page));
        assertSpread(spread, "/mag/books/1004/pic5_small.jpg", "/mag/books/1004/pic6_small.jpg");
        assertSame(ad, ShadowDialog.getLatestDialog());

        // the thumbnails: page N's picture under -N-; a thumbnail turns the book to its page
        book.findViewById(R.id.toolbar_contents).performClick();
        bar.findViewById(R.id.radioThumail).performClick();
        GridView thumbs = (GridView) bar.findViewById(R.id.grid);
        assertEquals(View.VISIBLE, thumbs.getVisibility());
        assertEquals(21, thumbs.getCount());
        View thumb = thumbs.getAdapter().getView(3, null, thumbs);
        assertEquals("-3-", text(thumb, R.id.pageNum));
        assertShows("/mag/books/1004/pic4_small.jpg", (ImageView) thumb.findViewById(R.id.imageView));
        thumbs.performItemClick(thumb, 3, 0);
        assertEquals("3/20", text(book, R.id.tool_bar_current_page));
        assertSpread(spread, "/mag/books/1004/pic3_small.jpg", "/mag/books/1004/pic4_small.jpg");
        book.findViewById(R.id.toolbar_page_next).performClick();
        assertEquals("5/20", text(book, R.id.tool_bar_current_page));

        // a double tap on page 4's picture (pic5): its big picture in tiles, and the article that starts there
        View left = spread.getChildAt(0);
        Reading.tap(left, left.getWidth() / 2f);
        Reading.tap(left, left.getWidth() / 2f);
        ReadBigPicActivity2 big = AppHost.follow();
        ViewPager pager = (ViewPager) big.findViewById(R.id.read_big_picture_viewpage);
        assertEquals(5, pager.getCurrentItem());
        String tiles = "";
        for (int i = 0; i < pager.getChildCount(); i++) {
            tiles += shadowOf((WebView) pager.getChildAt(i)).getLastLoadDataWithBaseURL().data;
        }
        for (int k = 1; k <= 24; k++) {
            assertTrue(tiles.contains("src=\"" + HttpApi.BOOKANURL + "/mag/books/1004/pic5/pic_" + k + ".jpg\""));
        }
        View textButton = big.findViewById(R.id.btn_readtext);
        assertEquals(View.VISIBLE, textButton.getVisibility());
        textButton.performClick();
        final Dialog article = ShadowDialog.getLatestDialog();
        AppHost.waitUntil(() -> text(article.getWindow().getDecorView(), R.id.tv_content).length() > 0);
        assertEquals("灯下", text(article.getWindow().getDecorView(), R.id.tv_title));
        assertEquals("\u3000\u3000雪落无声。\n\n\u3000\u3000一盏灯，一本书。",
                text(article.getWindow().getDecorView(), R.id.tv_content).trim());

        // swiped back to page 3, the text is page 3's (none); back, the reader is told it moved one page back
        Reading.swipe(big, false);
        assertEquals(4, pager.getCurrentItem());
        textButton.performClick();
        final Dialog none = ShadowDialog.getLatestDialog();
        AppHost.waitUntil(() -> none.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals("", text(none.getWindow().getDecorView(), R.id.tv_title));
        AppHost.back(big);
        assertEquals(-1, big.getSharedPreferences("bkconfig", 0).getInt("offset", 0));
    }

    @Test
    public void leftBeforeItsDelayTheReaderShowsNoAdvert() {
        ABook book = (ABook) Reading.read(Reading.magazinePage("1004"));
        AppHost.back(book);
        AppHost.destroy(book);
        ShadowDialog.reset();
        AppHost.pass(1000);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    @Config(qualifiers = "xlarge-port")
    public void uprightItShowsOnePageAtATimeInBookPageFragmentsWithTheArticleText() {
        ABook book = (ABook) Reading.read(Reading.magazinePage("1004"));
        final ViewPager pager = (ViewPager) book.findViewById(R.id.view_pager);
        // the reader loads its book info from onCreate and again from onResume, and each load sets up the pages anew
        AppHost.waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().equals("cn.com.teldadex.pad.ABook$LoadBookTask")));
        AppHost.idle();
        AppHost.waitUntil(() -> pager.getAdapter() != null && pager.getChildCount() > 0);
        assertEquals(View.VISIBLE, pager.getVisibility());

        // the contents' first entry, on page 4: page 4's picture, and its article from the page's text button
        book.findViewById(R.id.toolbar_contents).performClick();
        ((ListView) book.findViewById(R.id.list)).performItemClick(null, 0, 0);
        assertEquals("4/20", text(book, R.id.tool_bar_current_page));
        View page = page(pager);
        assertShows("/mag/books/1004/pic5_small.jpg", (ImageView) page.findViewById(R.id.imageView));
        page.findViewById(R.id.btn_readtext).performClick();
        final Dialog article = ShadowDialog.getLatestDialog();
        AppHost.waitUntil(() -> text(article.getWindow().getDecorView(), R.id.tv_content).length() > 0);
        assertEquals("灯下", text(article.getWindow().getDecorView(), R.id.tv_title));
        article.findViewById(R.id.ll_cancel_textread).performClick();

        // page 5 has no article of its own: the article going on from page 4
        book.findViewById(R.id.toolbar_page_next).performClick();
        page(pager).findViewById(R.id.btn_readtext).performClick();
        final Dialog more = ShadowDialog.getLatestDialog();
        AppHost.waitUntil(() -> more.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals("灯下", text(more.getWindow().getDecorView(), R.id.tv_title));
        more.findViewById(R.id.ll_cancel_textread).performClick();
        book.findViewById(R.id.toolbar_page_pre).performClick();

        // a double tap on the page: its big picture, in tiles
        page.findViewById(R.id.imageView).performClick();
        page.findViewById(R.id.imageView).performClick();
        ReadBigPicActivity2 big = AppHost.follow();
        ViewPager tiles = (ViewPager) big.findViewById(R.id.read_big_picture_viewpage);
        assertEquals(5, tiles.getCurrentItem());
        assertTrue(tiles.getChildCount() > 0);
        AppHost.returnTo(book);

        book.findViewById(R.id.toolbar_page_pre).performClick();
        assertEquals("3/20", text(book, R.id.tool_bar_current_page));
        assertShows("/mag/books/1004/pic4_small.jpg", (ImageView) page(pager).findViewById(R.id.imageView));

        // thumbnails: the last trial page opens, the page past it asks to log in
        book.findViewById(R.id.toolbar_contents).performClick();
        book.findViewById(R.id.radioThumail).performClick();
        GridView thumbs = (GridView) book.findViewById(R.id.grid);
        AppHost.pass(1000); // the advert is up by then
        ShadowAlertDialog.reset();
        thumbs.performItemClick(null, 6, 0);
        assertEquals("6/20", text(book, R.id.tool_bar_current_page));
        assertShows("/mag/books/1004/pic7_small.jpg", (ImageView) page(pager).findViewById(R.id.imageView));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        book.findViewById(R.id.toolbar_contents).performClick();
        thumbs.performItemClick(null, 7, 0);
        assertEquals("6/20", text(book, R.id.tool_bar_current_page));
        assertEquals("您还没有登录，只能试读前6页；登录并订阅后可阅读全文。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** The view of the pager's current page. */
    private static View page(ViewPager pager) {
        return ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    private static void assertSpread(BookLayout spread, String... pictures) {
        assertEquals(pictures.length, spread.getChildCount());
        for (int i = 0; i < pictures.length; i++) {
            assertShows(pictures[i], (ImageView) ((ViewGroup) spread.getChildAt(i)).getChildAt(0));
        }
    }

    private static <T extends View> T child(ViewGroup parent, Class<T> cls) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (cls.isInstance(parent.getChildAt(i))) {
                return cls.cast(parent.getChildAt(i));
            }
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }
}
