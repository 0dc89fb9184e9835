/*
 * Checks the app's start against the content server. With the server running, the gallery holds
 * exactly the newest magazines' listids and the notice matches the server's. With the server
 * stopped, the splash shows a failure toast and still opens the home screen.
 */
package cn.com.teldadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Gallery;
import android.widget.TextView;

import cn.com.teldadex.http.HttpApi;
import cn.com.teldadex.pojo.bookbklistInfo;

import com.raldavan.kind52_295.R;

import contentserver.ContentServer;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** The start: Splash_Activity opens the home screen, filled from the content server. */
@RunWith(AppTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensTheHomeScreenWithTheServersNewestIssuesAndNotice() throws Exception {
        XKTJ_Activity home = IssuePage.start();
        Gallery gallery = (Gallery) home.findViewById(R.id.gallery_flow);

        // Asks the server directly with getNewMagByPage(9, 0) and collects the listids of its
        // maglist.
        JSONArray newest = new JSONObject(HttpApi.getNewMagByPage(9, 0)).getJSONArray("maglist");
        Set<String> expected = new HashSet<String>();
        for (int i = 0; i < newest.length(); i++) {
            expected.add(newest.getJSONObject(i).getString("listid"));
        }
        Set<String> shown = new HashSet<String>();
        for (bookbklistInfo book : SpaceApplication.tjbklistinfos) {
            shown.add(book.listid);
        }
        // The listids are compared as sets, so order does not count. The gallery's size must equal
        // the number of distinct listids.
        assertEquals(expected.size(), gallery.getCount());
        assertEquals(expected, shown);
        assertEquals(HttpApi.getNotice(), ((TextView) home.findViewById(R.id.tv_notice)).getText().toString());
    }

    @Test
    public void withTheServerStoppedTheSplashSaysSoAndStillOpensTheHomeScreen() {
        ContentServer.shared().stop();
        try {
            AppHost.open(Splash_Activity.class);
            assertTrue(AppHost.follow() instanceof XKTJ_Activity);
            assertEquals("连接网络失败", ShadowToast.getTextOfLatestToast());
        } finally {
            // Calls ContentServer.shared() again after the stop. Being in finally, the call runs
            // even when an assertion above fails.
            ContentServer.shared();
        }
    }
}
