/*
 * Robolectric tests that drive the account screen and the purchase screen against a content
 * server, each test with a freshly registered user. Helpers tap views and take the next started
 * intent from the application's shadow, so each tap is checked by the activity class it launches.
 * Plans are set directly on the server to check how current and expired subscriptions appear.
 */
package cn.com.teldadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import cn.com.teldadex.http.HttpApi;
import cn.com.teldadex.pojo.bookbklistInfo;

import com.common.download.activities.DownloadListActivity;
import com.raldavan.kind52_295.R;

import contentserver.ContentServer;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The account screen and the subscription screen, from the start. */
@RunWith(AppTestRunner.class)
public class AccountTest {

    /**
     * Runs after every test so no login carries into the next.
     */
    @After
    public void anonymous() {
        LoginTest.forgetUser();
    }

    /** A user of its own on the content server, password pw. */
    private static String newUser() throws Exception {
        // nanoTime keeps names distinct, so registrations on the shared server do not collide.
        String name = "acc" + System.nanoTime();
        assertTrue(HttpApi.regUser(name, "pw", name + "@example.com", "", "", "").IsValid);
        return name;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the view and answers the screen it starts. */
    private static ComponentName tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // The started intent is taken off the queue; if nothing started, it is null and
        // getComponent throws.
        return next().getComponent();
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void theAccountScreenShowsTheUserOpensItsEntriesAndLogsOut() throws Exception {
        String name = newUser();
        Home_Activity account = LoginTest.loginAndOpenAccount(name, "pw");
        assertEquals(name, text(account, R.id.home_person_name_value));
        assertEquals(name + "@example.com", text(account, R.id.home_person_email_value));

        assertEquals(LatestReading_Activity.class.getName(), tap(account, R.id.rl_home_latest_reading).getClassName());
        assertEquals(Favourite_Activity.class.getName(), tap(account, R.id.rl_home_collection).getClassName());
        assertEquals(DownloadListActivity.class.getName(), tap(account, R.id.rl_home_download).getClassName());
        account.findViewById(R.id.home_buy_read_service_tag).performClick();
        Intent buy = next();
        assertEquals(Buy_Activity.class.getName(), buy.getComponent().getClassName());
        // A user without a plan hands the purchase screen an empty BuyInfo.
        assertEquals("", buy.getStringExtra("BuyInfo"));

        account.findViewById(R.id.setting_exit_login_tag).performClick();
        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
        // After logout, the screen shows the default guest name and an empty email, and the user
        // id becomes "0".
        assertEquals("raldavan-user", text(account, R.id.home_person_name_value));
        assertEquals("", text(account, R.id.home_person_email_value));
        assertEquals("0", HttpApi.user.Uid);

        account.findViewById(R.id.home_buy_read_service_tag).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您还没有登录，请先登录再订阅。", shadowOf(dialog).getMessage().toString());
        // Confirming the not-logged-in dialog opens login; idle lets posted UI work run before the
        // started intent is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(Login_Activity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void buyShowsTheServersPricesAndAPurchaseStaysUnpaid() throws Exception {
        String name = newUser();
        Home_Activity account = LoginTest.loginAndOpenAccount(name, "pw");
        account.findViewById(R.id.home_buy_read_service_tag).performClick();
        Buy_Activity buy = AppHost.follow();
        // The prices load asynchronously, so the test waits until the year price text is filled.
        AppHost.waitUntil(() -> text(buy, R.id.buy_year_price).length() > 0);
        assertEquals("98.0元", text(buy, R.id.buy_year_price));
        assertEquals("9.8元", text(buy, R.id.buy_month_price));
        assertEquals("购买", text(buy, R.id.btn_buy_by_year));
        assertEquals("购买", text(buy, R.id.btn_buy_by_month));

        buy.findViewById(R.id.btn_buy_by_year).performClick();
        assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
        bookbklistInfo paid = null;
        // paid ends as the last issue with IfFree false, or null if there is none, in which case
        // the next line throws.
        for (bookbklistInfo issue : HttpApi.getTJBK_new()) {
            paid = issue.IfFree ? paid : issue;
        }
        assertTrue(HttpApi.getCanRead_New(paid.listid) > 0);
        assertEquals(1, HttpApi.getCanDL(paid.listid));
        account.findViewById(R.id.home_buy_read_service_tag).performClick();
        // BuyInfo is still empty, so the unpaid attempt recorded no plan.
        assertEquals("", next().getStringExtra("BuyInfo"));
    }

    /** Home gives Buy_Activity the plan of User.ErrInfo while its end date is to come. */
    @Test
    public void buyMarksACurrentPlanButNotAnExpiredOne() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        String current = newUser();
        // A month plan ending 30 days ahead; 86400000 ms is one day.
        ContentServer.shared().subscribe(current, "byMonth_Time", day.format(new Date(System.currentTimeMillis() + 86400000L * 30)));
        Buy_Activity buy = openBuy(current);
        // The current month plan shows the bought label and disables its button, while the year
        // plan stays purchasable.
        assertEquals("已购买", text(buy, R.id.btn_buy_by_month));
        assertFalse(buy.findViewById(R.id.btn_buy_by_month).isEnabled());
        assertEquals("购买", text(buy, R.id.btn_buy_by_year));

        String expired = newUser();
        // A year plan that ended yesterday counts as expired, so its button stays enabled with the
        // buy label.
        ContentServer.shared().subscribe(expired, "byYear_Time", day.format(new Date(System.currentTimeMillis() - 86400000L)));
        buy = openBuy(expired);
        assertEquals("购买", text(buy, R.id.btn_buy_by_year));
        assertTrue(((Button) buy.findViewById(R.id.btn_buy_by_year)).isEnabled());
    }

    private static Buy_Activity openBuy(String name) {
        // Logs in, opens the account screen and taps subscribe; follow returns the Buy_Activity
        // that the tap started.
        LoginTest.loginAndOpenAccount(name, "pw").findViewById(R.id.home_buy_read_service_tag).performClick();
        return AppHost.follow();
    }
}
