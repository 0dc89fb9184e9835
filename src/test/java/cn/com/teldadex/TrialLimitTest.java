/*
 * Drives the text reader through the Reading helpers to check the trial limit, always starting
 * logged out. The paid issue is paged forward until the reader refuses to go past page 6 and shows
 * the log-in prompt. The test then logs in from that prompt through Login_Activity and returns to
 * the same reader. There the refusal now offers a subscription instead. The free issue is paged to
 * its last page with no dialog at all.
 */
package cn.com.teldadex;

import static cn.com.teldadex.Reading.assertShows;
import static cn.com.teldadex.Reading.swipe;
import static cn.com.teldadex.Reading.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import cn.com.teldadex.http.HttpApi;

import com.raldavan.kind52_295.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The trial limit: a paid issue stops after the server's trial pages; a free one reads to its end. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class TrialLimitTest {

    @Before
    public void anonymous() {
        // Clearing the static user makes each test start logged out, and resetting the alert
        // dialogs drops any left by an earlier test, so the assertNull checks below see only this
        // test's dialogs.
        HttpApi.user = null;
        ShadowAlertDialog.reset();
    }

    @Test
    public void aPaidIssueStopsAfterTheTrialPagesAskingToLogInThenLoggedInToSubscribe() {
        // Opening from the contents at entry 0 lands on page 2 of 20, so the loop starts at page
        // 3.
        Read_Activity_With_Text reader = Reading.readFromContents("1004", 0);
        assertEquals("2/20", text(reader, R.id.tool_bar_current_page));
        // Each swipe advances one page through pages 3 to 6, and no dialog appears yet.
        for (int page = 3; page <= 6; page++) {
            swipe(reader, true);
            assertEquals(page + "/20", text(reader, R.id.tool_bar_current_page));
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The swipe past page 6 is refused: the counter stays at 6/20 and the prompt appears
        // instead.
        swipe(reader, true);
        assertEquals("6/20", text(reader, R.id.tool_bar_current_page));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您还没有登录，只能试读前6页；登录并订阅后可阅读全文。", shadowOf(dialog).getMessage().toString());

        // log in from the dialog, as the reader offers
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Login_Activity login = AppHost.follow();
        ((EditText) login.findViewById(R.id.et_username)).setText("reader");
        ((EditText) login.findViewById(R.id.et_pwd)).setText("reader123");
        login.findViewById(R.id.btn_login).performClick();
        // Instead of asserting at once, the test waits until the login screen is finishing and the
        // application's cached user is valid before reading the toast.
        AppHost.waitUntil(() -> login.isFinishing() && SpaceApplication.cache_user.IsValid);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        AppHost.returnTo(reader);

        // no subscription: the same trial pages, then the offer to subscribe
        swipe(reader, true);
        // Logged in but not subscribed, the limit is still six pages; only the message and the
        // positive button change.
        assertEquals("6/20", text(reader, R.id.tool_bar_current_page));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您还没有订阅本刊，只能试读前6页；订阅后可阅读全文。", shadowOf(dialog).getMessage().toString());
        assertEquals("去订阅", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void aFreeIssueReadsToItsLastPage() {
        // The free issue has 16 pages; starting again on page 2, fourteen swipes reach 16/16.
        Read_Activity_With_Text reader = Reading.readFromContents("2002", 0);
        ViewFlipper flipper = (ViewFlipper) reader.findViewById(R.id.flipper);
        for (int page = 3; page <= 16; page++) {
            swipe(reader, true);
            assertEquals(page + "/16", text(reader, R.id.tool_bar_current_page));
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The last page shows pic17, the picture numbers running one ahead of the page numbers.
        assertShows("/mag/books/2002/pic17_small.jpg", (ImageView) flipper.getCurrentView().findViewById(R.id.iv_bookimage));
    }
}
