package cn.com.teldadex.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import cn.com.teldadex.AppTestRunner;
import cn.com.teldadex.pojo.AllStats;
import cn.com.teldadex.pojo.User;
import cn.com.teldadex.pojo.bookAllStats;
import cn.com.teldadex.pojo.bookbklistInfo;
import contentserver.ContentServer;

/** HttpApi against the content server: paging, lists, search, counts, users and the paid checks. */
@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpApiTest {
    private static final JsonObject CATALOG = new Gson().fromJson(new InputStreamReader(
            ContentServer.class.getResourceAsStream("catalog.json"), StandardCharsets.UTF_8), JsonObject.class);
    private static final String PAID = "1004", FREE = "2002";

    @Before
    public void anonymous() {
        HttpApi.user = null;
    }

    private static JSONArray maglist(String reply) throws Exception {
        return new JSONObject(reply).getJSONArray("maglist");
    }

    @Test
    public void newestIssuesComePageByPageUntilAShortPage() throws Exception {
        List<String> seen = new ArrayList<>();
        JSONArray page;
        int n = 0;
        do {
            page = maglist(HttpApi.getNewMagByPage(4, n++));
            for (int i = 0; i < page.length(); i++) {
                seen.add(page.getJSONObject(i).getString("listid"));
            }
        } while (page.length() == 4);
        assertEquals(CATALOG.getAsJsonArray("issues").size(), new HashSet<>(seen).size());
        assertTrue(page.length() > 0);
        assertEquals(0, maglist(HttpApi.getNewMagByPage(4, n)).length());
        JSONObject first = maglist(HttpApi.getNewMagByPage(4, 0)).getJSONObject(0);
        assertTrue(first.getInt("qishu") >= maglist(HttpApi.getNewMagByPage(4, n - 1)).getJSONObject(0).getInt("qishu"));
    }

    @Test
    public void statsCountTheCatalogAndEachCategoryListsItsIssues() throws Exception {
        AllStats all = HttpApi.getAllStats();
        assertEquals("" + CATALOG.getAsJsonArray("titles").size(), all.pzcnt);
        assertEquals("" + CATALOG.getAsJsonArray("issues").size(), all.qscnt);
        int titles = 0, issues = 0;
        for (bookAllStats sort : HttpApi.getAllSortStats()) {
            assertEquals(Integer.parseInt(sort.qscnt), maglist(HttpApi.getSortListByPage(sort.sortid, 100, 0)).length());
            titles += Integer.parseInt(sort.pzcnt);
            issues += Integer.parseInt(sort.qscnt);
        }
        assertEquals(all.pzcnt, "" + titles);
        assertEquals(all.qscnt, "" + issues);

        JSONArray s = maglist(HttpApi.getSortListByPage("S", 9, 0));
        HashSet<String> names = new HashSet<>();
        for (int i = 0; i < s.length(); i++) {
            names.add(s.getJSONObject(i).getString("bkmc"));
        }
        assertEquals(new HashSet<>(Arrays.asList("时尚芭莎", "三联生活周刊")), names);
    }

    @Test
    public void searchFindsTitlesContainingTheKeyword() throws Exception {
        List<bookbklistInfo> found = HttpApi.getListByKeyword("文摘");
        assertFalse(found.isEmpty());
        for (bookbklistInfo b : found) {
            assertTrue(b.pzInfo.bkmc.contains("文摘"));
        }
        assertTrue(HttpApi.getListByKeyword("足球").isEmpty());
    }

    @Test
    public void loginChecksThePassword() throws Exception {
        JsonObject seed = CATALOG.getAsJsonArray("users").get(0).getAsJsonObject();
        String name = seed.get("Username").getAsString();
        User user = HttpApi.getValidateByAll(HttpApi.Mcode, name, seed.get("password").getAsString());
        assertTrue(user.IsValid);
        assertEquals(seed.get("Uid").getAsString(), user.Uid);
        assertEquals(user, HttpApi.user);
        user = HttpApi.getValidateByAll(HttpApi.Mcode, name, "wrong");
        assertFalse(user.IsValid);
        assertEquals("0", user.Uid);
    }

    @Test
    public void aNameRegistersOnce() throws Exception {
        String name = "r" + System.nanoTime();
        assertTrue(HttpApi.canReg(name));
        assertTrue(HttpApi.regUser(name, "pw", "r@example.com", "", "", HttpApi.Mcode).IsValid);
        assertFalse(HttpApi.canReg(name));
        assertFalse(HttpApi.regUser(name, "other", "r@example.com", "", "", HttpApi.Mcode).IsValid);
        assertTrue(HttpApi.getValidateByAll(HttpApi.Mcode, name, "pw").IsValid);
    }

    @Test
    public void trialPagesForAPaidIssueAndNoneForAFreeOne() throws Exception {
        assertEquals(CATALOG.get("trialPages").getAsInt(), HttpApi.getCanRead_New(PAID));
        assertEquals(0, HttpApi.getCanRead_New(FREE));
    }

    @Test
    public void onlyASubscriptionGivesTheDownloadRight() throws Exception {
        String name = "u" + System.nanoTime();
        HttpApi.regUser(name, "pw", "u@example.com", "", "", HttpApi.Mcode);
        assertTrue(HttpApi.getValidateByAll(HttpApi.Mcode, name, "pw").IsValid);
        assertEquals(1, HttpApi.getCanDL(PAID));
        ContentServer.shared().subscribe(name, "byYear_Time", "2000-01-01");
        assertEquals(1, HttpApi.getCanDL(PAID));
        ContentServer.shared().subscribe(name, "byYear_Time", "2999-12-31");
        assertEquals(0, HttpApi.getCanDL(PAID));
        assertEquals(0, HttpApi.getCanRead_New(PAID));
        assertTrue(HttpApi.getValidateByAll(HttpApi.Mcode, name, "pw").ErrInfo.contains("2999-12-31"));
    }

    @Test
    public void aCallThrowsWhileTheServerIsStopped() throws Exception {
        ContentServer.shared().stop();
        try {
            HttpApi.getNotice();
            fail();
        } catch (Exception expected) {
        } finally {
            ContentServer.shared();
        }
        assertEquals(CATALOG.get("notice").getAsString(), HttpApi.getNotice());
    }
}
