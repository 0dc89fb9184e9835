/*
 * Drives phone reading end to end, starting as an anonymous user and moving through the shared
 * Reading steps: the magazine page, the issue's cover, its contents list, the text reader, the
 * big-picture pager and the PDF viewer, and back again. Each screen loads from the content server
 * in the background, so the tests wait with AppHost.waitUntil before they check anything. One test
 * checks that the delayed advert never shows once the cover is destroyed early. The last test
 * checks the issue's page-to-PDF-part mapping against the page counts that pdfPages reads from the
 * parts the server holds.
 */
package cn.com.teldadex;

import static cn.com.teldadex.Reading.assertShows;
import static cn.com.teldadex.Reading.swipe;
import static cn.com.teldadex.Reading.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import cn.com.teldadex.http.HttpApi;
import cn.com.teldadex.pad.ReadBigPicActivity2;
import cn.com.teldadex.pojo.bookbkInfo;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.raldavan.kind52_295.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Reading on a phone: the magazine page's Read, the issue's cover and contents, its pages, text and big pictures. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class PhoneReadingTest {

    @Before
    public void anonymous() {
        // HttpApi.user is a static field, so each test sets it here to start from the anonymous
        // state.
        HttpApi.user = null;
    }

    @Test
    public void readsAnIssueFromItsCoverAndContentsPageByPageWithTextAndBigPicture() {
        QKSY_Activity cover = (QKSY_Activity) Reading.read(Reading.magazinePage("1004"));
        assertEquals("读者", text(cover, R.id.tv_title));
        // the cover: the server's picture of page 2, a page picture (a quarter of the 960x1320 page)
        final ImageView fm = (ImageView) cover.findViewById(R.id.iv_qkfm);
        // The wait ends only once a bitmap 240 wide is set, which is 960/4. The next line checks
        // 330, which is 1320/4, so the cover is the quarter-size page picture and not just any
        // drawable.
        AppHost.waitUntil(() -> fm.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) fm.getDrawable()).getBitmap().getWidth() == 240);
        assertEquals(330, ((BitmapDrawable) fm.getDrawable()).getBitmap().getHeight());
        // the server's advert is on: it shows after its delay
        AppHost.pass(1000);
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad instanceof QKSY_Activity.AdDialog && ad.isShowing());
        // The advert's WebView loads BOOKANURL + "/ad", the server's advert page.
        assertEquals(HttpApi.BOOKANURL + "/ad", shadowOf((WebView) ad.findViewById(R.id.dialog_ad)).getLastLoadedUrl());
        ad.findViewById(R.id.ad_close_img).performClick();
        assertFalse(ad.isShowing());

        cover.findViewById(R.id.btn_mulu).performClick();
        QKFLML_Activity contents = AppHost.follow();
        final ListView list = (ListView) contents.findViewById(R.id.lv_qkflml_list);
        AppHost.waitUntil(() -> list.getCount() > 0);
        String[] rows = {"首页 2", "冬夜 4", "灯下 4", "老师 10"};
        assertEquals(rows.length, list.getCount());
        for (int i = 0; i < rows.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The row's title text loses its first three characters and is joined to its page
            // number by a space, so row 1 reads "冬夜 4".
            assertEquals(rows[i], text(row, R.id.tv_title).substring(3) + " " + text(row, R.id.pageNum));
        }

        // Position and id 1 select the second row, which opens the reader at page 4 of 20.
        list.performItemClick(null, 1, 1);
        Read_Activity_With_Text reader = AppHost.follow();
        ViewFlipper flipper = (ViewFlipper) reader.findViewById(R.id.flipper);
        View page = flipper.getCurrentView();
        assertEquals("4/20", text(reader, R.id.tool_bar_current_page));
        // Page 4 shows pic5_small.jpg and page 5 shows pic6, so the picture number is one more
        // than the toolbar page.
        assertShows("/mag/books/1004/pic5_small.jpg", (ImageView) page.findViewById(R.id.iv_bookimage));
        AppHost.waitUntil(() -> text(page, R.id.tv_book).length() > 0);
        assertEquals("灯下", text(page, R.id.spline));
        assertEquals("\u3000\u3000雪落无声。\n\n\u3000\u3000一盏灯，一本书。", text(page, R.id.tv_book).trim());

        swipe(reader, true);
        View next = flipper.getCurrentView();
        assertEquals("5/20", text(reader, R.id.tool_bar_current_page));
        assertShows("/mag/books/1004/pic6_small.jpg", (ImageView) next.findViewById(R.id.iv_bookimage));
        // A swipe back returns to the same page and picture, so paging is symmetric.
        swipe(reader, false);
        assertEquals("4/20", text(reader, R.id.tool_bar_current_page));
        assertShows("/mag/books/1004/pic5_small.jpg", (ImageView) flipper.getCurrentView().findViewById(R.id.iv_bookimage));

        // a double tap on the page: its big picture, in tiles
        ImageView picture = (ImageView) flipper.getCurrentView().findViewById(R.id.iv_bookimage);
        // Two clicks in a row make a double tap on the page picture.
        picture.performClick();
        picture.performClick();
        ReadBigPicActivity2 big = AppHost.follow();
        ViewPager pager = (ViewPager) big.findViewById(R.id.read_big_picture_viewpage);
        // The pager's current index is 5, the picture number, and not the toolbar's 4.
        assertEquals(5, pager.getCurrentItem());
        String tiles = null;
        // The pager can hold the WebViews of neighbouring pages too, so the one whose HTML names
        // /pic5/ is searched for.
        for (int i = 0; i < pager.getChildCount(); i++) {
            String html = shadowOf((WebView) pager.getChildAt(i)).getLastLoadDataWithBaseURL().data;
            if (html.contains("/pic5/")) {
                tiles = html;
            }
        }
        assertNotNull(tiles);
        // The tiles must be exactly pic_1 to pic_24: all 24 must be present, and the next check
        // rules out a 25th.
        for (int k = 1; k <= 24; k++) {
            assertTrue(tiles.contains("src=\"" + HttpApi.BOOKANURL + "/mag/books/1004/pic5/pic_" + k + ".jpg\""));
        }
        assertFalse(tiles.contains("pic_25.jpg"));
        // Going back finishes the big-picture screen, and the resumed reader is still on 4/20.
        AppHost.back(big);
        assertTrue(big.isFinishing());
        AppHost.returnTo(reader);
        assertEquals("4/20", text(reader, R.id.tool_bar_current_page));
    }

    @Test
    public void theAdvertDoesNotShowOnceTheCoverIsLeftForTheContentsBeforeItsDelay() {
        QKSY_Activity cover = (QKSY_Activity) Reading.read(Reading.magazinePage("1004"));
        cover.findViewById(R.id.btn_mulu).performClick();
        AppHost.follow();
        // The cover is destroyed while its advert is still pending, then the clock passes the
        // delay.
        AppHost.destroy(cover);
        AppHost.pass(1000);
        // A null here means no dialog of any kind was created during the test.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void opensAPdfIssuesPageInThePdfViewerAndComesBackToThePageReachedThere() {
        // Row 1 of issue 3001 opens the reader at 5/24.
        Read_Activity_With_Text reader = Reading.readFromContents("3001", 1);
        assertEquals("5/24", text(reader, R.id.tool_bar_current_page));

        // page 6 of the issue is the 6th page of its first PDF part (pages 1 to 10)
        ImageView picture = (ImageView) ((ViewFlipper) reader.findViewById(R.id.flipper)).getCurrentView()
                .findViewById(R.id.iv_bookimage);
        // The double tap opens the viewer on the first PDF part, at place 6 of its 10 pages.
        picture.performClick();
        picture.performClick();
        final MuPDFActivity pdf = AppHost.follow();
        assertEquals(HttpApi.BOOKANURL + "/mag/books/3001/pages_1.PDF", pdf.getIntent().getStringExtra("bookurl"));
        AppHost.waitUntil(() -> text(pdf, R.id.pageNumber).length() > 0);
        assertEquals("6 / 10", text(pdf, R.id.pageNumber));
        View screen = pdf.getWindow().getDecorView();
        // A tap three quarters of the way across the screen moves the viewer one page on, from 6
        // to 7.
        Reading.tap(screen, screen.getWidth() * 3 / 4f);
        assertEquals("7 / 10", text(pdf, R.id.pageNumber));
        AppHost.back(pdf);
        assertTrue(pdf.isFinishing());

        // The reader takes back the page reached in the viewer: page 7 of part 1 returns as 6/24
        // with pic7_small.jpg.
        AppHost.returnTo(reader);
        assertEquals("6/24", text(reader, R.id.tool_bar_current_page));
        assertShows("/mag/books/3001/pic7_small.jpg", (ImageView) ((ViewFlipper) reader.findViewById(R.id.flipper))
                .getCurrentView().findViewById(R.id.iv_bookimage));
    }

    /** The rule the PDF reader rests on: each page is found in the part the server holds it in, at its place there. */
    @Test
    public void everyPageOfAPdfIssueIsFoundInItsPartAtItsPlace() throws Exception {
        // Fetches the issue's description from the content server, the same data the reader uses.
        bookbkInfo issue = HttpApi.getbkInfoByID_new("3001");
        int page = 1;
        // Walks parts 1, 2 and so on while issue pages remain. Pages count from 1 and places from
        // 0, so with a 10-page first part, pages 1 to 10 map to part 1 at places 0 to 9, and page
        // 11 maps to part 2 at place 0.
        for (int part = 1; page <= issue.pages; part++) {
            int partPages = pdfPages(issue.urlPrefix + "3001/pages_" + part + ".PDF");
            for (int place = 0; place < partPages; place++, page++) {
                assertEquals("part of page " + page, part, issue.pdfIndexForPageIndex(page));
                assertEquals("place of page " + page, place, issue.pdfPaddingForPageIndex(page));
            }
        }
    }

    private static int pdfPages(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            // The negative lookahead skips "/Type /Pages" tree nodes and counts page objects only.
            // ISO_8859_1 maps each byte to one char, so binary streams can't break decoding.
            Matcher page = Pattern.compile("/Type\\s*/Page(?!s)").matcher(
                    new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
            int count = 0;
            while (page.find()) {
                count++;
            }
            return count;
        }
    }
}
