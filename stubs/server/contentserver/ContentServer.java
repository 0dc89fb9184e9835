// Stand-in for the magazine site's server, which can't be had here: answers every HttpApi call of
// shared/protocol.md from catalog.json beside it, and serves one-colour page images, tiles, minimal PDF
// parts, the newest version's package /app.apk and the /about, /moreapp and /ad pages. Users are
// the catalog's plus those registered while it runs; everyone is unpaid unless a test calls subscribe().
package contentserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class ContentServer {

    /** catalog.json */
    static class Catalog {
        String notice, about, adText;
        List<String> moreApps;
        Map<String, String> app, ad, logos, prices;
        int trialPages, partPages;
        Map<String, Integer> pageLayout;
        List<Sort> sorts;
        List<Title> titles;
        List<Issue> issues;
        List<Account> users;
    }

    static class Sort {
        String sortid, sortname;
    }

    static class Title {
        String bkpzid, bkmc, bkdh, initial, sortid, dj;
        int rank, hits;
    }

    static class Issue {
        String listid, bkpzid, date, freeType = "", dataType = "JPG";
        int qishu, pages;
        List<Article> articles = new ArrayList<>();
    }

    static class Article {
        String lm, title, content;
        int page;
    }

    static class Account {
        String Uid, Username, password, Email, serviceInfo;
    }

    static final String BKPATH = "/mag";
    static final Pattern PAGE = Pattern.compile("/mag/books/([^/]+)/pic(\\d+)_small\\.jpg");
    static final Pattern TILE = Pattern.compile("/mag/books/([^/]+)/pic(\\d+)/pic_(\\d+)\\.jpg");
    static final Pattern PDF = Pattern.compile("/mag/books/([^/]+)/pages_(\\d+)\\.PDF");
    /** Logos and category pictures; page images and their tiles by page, odd and even pages apart. */
    static final Color PICTURE = new Color(0x7E57C2), ODD_PAGE = new Color(0x90CAF9), EVEN_PAGE = new Color(0xF0C27B);
    static final Comparator<Issue> NEWEST = Comparator.comparing((Issue i) -> i.date)
            .thenComparing(i -> i.listid).reversed();

    private static ContentServer shared;

    private final Catalog catalog;
    private final List<Account> users;
    private final Map<String, String> subscriptions = new ConcurrentHashMap<>();
    private final Map<String, byte[]> jpegs = new ConcurrentHashMap<>();
    private HttpServer http;
    private int port;

    public ContentServer(int port) {
        this.port = port;
        catalog = new Gson().fromJson(new InputStreamReader(
                ContentServer.class.getResourceAsStream("catalog.json"), StandardCharsets.UTF_8), Catalog.class);
        users = new CopyOnWriteArrayList<>(catalog.users);
    }

    /** The one server of a test run, on a free loopback port; sets bookan.url to it. */
    public static synchronized ContentServer shared() {
        if (shared == null) {
            shared = new ContentServer(0);
        }
        if (shared.http == null) {
            shared.start();
        }
        System.setProperty("bookan.url", shared.url());
        return shared;
    }

    public static void main(String[] args) {
        ContentServer server = new ContentServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println("content server at " + server.url());
    }

    /** Starts, or starts again on the port it had. */
    public synchronized void start() {
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        port = http.getAddress().getPort();
    }

    public synchronized void stop() {
        http.stop(0);
        http = null;
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    /** Gives a user a subscription from today to endDate (yyyy-MM-dd). */
    public void subscribe(String username, String sType, String endDate) {
        Map<String, String> info = new LinkedHashMap<>();
        info.put("sType", sType);
        info.put("startDate", today());
        info.put("endDate", endDate);
        subscriptions.put(username, new Gson().toJson(info));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = new HashMap<>();
            // login and registration post their parameters (the password) as a form body
            String raw = "POST".equals(ex.getRequestMethod())
                    ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    : ex.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            if (path.startsWith("/api/")) {
                Object reply = api(path.substring(5), q);
                if (reply == null) {
                    send(ex, 404, "text/plain", new byte[0]);
                } else {
                    boolean text = reply instanceof String;
                    send(ex, 200, text ? "text/plain; charset=utf-8" : "application/json; charset=utf-8",
                            (text ? (String) reply : new Gson().toJson(reply)).getBytes(StandardCharsets.UTF_8));
                }
            } else {
                media(ex, path);
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object api(String method, Map<String, String> q) {
        switch (method) {
        case "getNotice":
            return catalog.notice;
        case "getAdInfo":
            Map<String, String> ad = new LinkedHashMap<>(catalog.ad);
            ad.put("adUrl", url() + "/ad");
            return Collections.singletonList(ad);
        case "getImg_new":
            Map<String, String> logos = new LinkedHashMap<>();
            catalog.logos.forEach((k, v) -> logos.put(k, url() + "/img/" + v));
            return logos;
        case "syncBaiduUser":
            return "ok";
        case "checkForUpdate":
            String v = q.getOrDefault("v", "").split("@")[0];
            if (compareVersions(v, catalog.app.get("newVersion")) >= 0) {
                return "";
            }
            Map<String, String> update = new LinkedHashMap<>(catalog.app);
            update.put("url", url() + "/app.apk");
            return update;
        case "getValidateByAll":
            Account a = account(q.get("username"));
            return user(a != null && a.password.equals(q.get("password")) ? a : null, q);
        case "canReg":
            return result(account(q.get("username")) == null);
        case "regUser":
            synchronized (users) {
                if (account(q.get("username")) != null) {
                    return user(null, q);
                }
                Account n = new Account();
                n.Uid = "" + (users.stream().mapToInt(u -> Integer.parseInt(u.Uid)).max().orElse(0) + 1);
                n.Username = q.get("username");
                n.password = q.get("password");
                n.Email = q.get("email");
                users.add(n);
                return user(n, q);
            }
        case "getAllStats":
            String newest = catalog.issues.stream().map(i -> i.date).max(String::compareTo).orElse("");
            List<Issue> today = issues(i -> i.date.equals(newest));
            return map("pzcnt", "" + catalog.titles.size(), "qscnt", "" + catalog.issues.size(),
                    "todaypzcnt", "" + today.stream().map(i -> i.bkpzid).distinct().count(),
                    "todayqscnt", "" + today.size());
        case "getAllSortStats":
            return catalog.sorts.stream().map(s -> map("sortid", s.sortid, "sortname", s.sortname,
                    "pzcnt", "" + catalog.titles.stream().filter(t -> t.sortid.equals(s.sortid)).count(),
                    "qscnt", "" + issues(i -> title(i).sortid.equals(s.sortid)).size(),
                    "sortimg4pad", url() + "/img/sort" + s.sortid + "_pad.jpg",
                    "sortimg4phone", url() + "/img/sort" + s.sortid + "_phone.jpg")).collect(Collectors.toList());
        case "getNewMagByPage":
            return maglist(issues(i -> true), q);
        case "getSortListByPage":
            String sortid = q.get("sortid");
            return maglist(issues(i -> title(i).sortid.equals(sortid) || title(i).initial.equals(sortid)), q);
        case "getTJBK_new":
            return latestPerTitle(NEWEST);
        case "getRankList":
            return latestPerTitle(Comparator.comparingInt((Issue i) -> title(i).rank));
        case "getHotList":
            return latestPerTitle(Comparator.comparingInt((Issue i) -> -title(i).hits));
        case "getListByKeyword":
            return issues(i -> title(i).bkmc.contains(q.get("keyword"))).stream().map(this::issue)
                    .collect(Collectors.toList());
        case "getAllYearByBkpzid":
            return issues(i -> i.bkpzid.equals(q.get("bkpzid"))).stream().map(i -> ("" + i.qishu).substring(0, 4))
                    .distinct().collect(Collectors.toList());
        case "getAllByYear_new":
            return issues(i -> i.bkpzid.equals(q.get("bkpzid")) && ("" + i.qishu).startsWith(q.get("year")))
                    .stream().map(this::issue).collect(Collectors.toList());
        case "getPayInfoByAll":
            return catalog.prices;
        }
        // the calls about one issue
        Issue issue = catalog.issues.stream().filter(i -> i.listid.equals(q.get("listid"))).findFirst().orElse(null);
        if (issue == null) {
            return null;
        }
        switch (method) {
        case "getInfoBylistid_new":
            return issue(issue);
        case "getbkInfoByID_new":
            Map<String, Object> bk = map("listid", issue.listid, "bkpath", BKPATH,
                    "urlPrefix", url() + BKPATH + "/books/", "dataType", issue.dataType, "pages", issue.pages,
                    "pagelist", partStarts(issue).stream().map(String::valueOf).collect(Collectors.joining(",")),
                    "IfFree", !issue.freeType.isEmpty(), "Updatedate", issue.date,
                    "mllist", issue.articles.stream().map(w -> map("lm", w.lm, "title", w.title, "page", "" + w.page))
                            .collect(Collectors.toList()));
            bk.putAll(catalog.pageLayout);
            return bk;
        case "getCanRead_New":
            return result(!issue.freeType.isEmpty() || subscribed(q) ? 0 : Math.min(catalog.trialPages, issue.pages));
        case "getCanDL":
            return result(subscribed(q) ? 0 : 1);
        case "getwzInfobyPage":
            return issue.articles.stream().filter(w -> ("" + w.page).equals(q.get("page")))
                    .map(w -> map("Title", w.title, "content", w.content)).collect(Collectors.toList());
        }
        return null;
    }

    private void media(HttpExchange ex, String path) throws IOException {
        Map<String, Integer> layout = catalog.pageLayout;
        int width = layout.get("width"), height = layout.get("height"), row = layout.get("row"), col = layout.get("col");
        Matcher page = PAGE.matcher(path), tile = TILE.matcher(path), pdf = PDF.matcher(path);
        if (path.equals("/about") || path.equals("/moreapp") || path.equals("/ad")) {
            String body = path.equals("/about") ? "<p>" + catalog.about + "</p>"
                    : path.equals("/ad") ? "<p>" + catalog.adText + "</p>"
                    : "<ul><li>" + String.join("</li><li>", catalog.moreApps) + "</li></ul>";
            send(ex, 200, "text/html; charset=utf-8", ("<html><head><meta charset=\"utf-8\"></head><body>" + body
                    + "</body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/app.apk")) {
            send(ex, 200, "application/vnd.android.package-archive", apk());
        } else if (path.matches("/img/[\\w.]+\\.jpg")) {
            send(ex, 200, "image/jpeg", jpeg(width / 8, height / 8, PICTURE));
        } else if (page.matches() && issue(page.group(1)) != null) {
            send(ex, 200, "image/jpeg", jpeg(width / 4, height / 4, page(page.group(2))));
        } else if (tile.matches() && issue(tile.group(1)) != null
                && Integer.parseInt(tile.group(3)) >= 1 && Integer.parseInt(tile.group(3)) <= row * col) {
            send(ex, 200, "image/jpeg", jpeg(width / col, height / row, page(tile.group(2))));
        } else if (pdf.matches() && issue(pdf.group(1)) != null && issue(pdf.group(1)).dataType.equals("PDF")) {
            Issue issue = issue(pdf.group(1));
            List<Integer> starts = partStarts(issue);
            int n = Integer.parseInt(pdf.group(2));
            if (n < 1 || n > starts.size()) {
                send(ex, 404, "text/plain", new byte[0]);
            } else {
                int pages = (n < starts.size() ? starts.get(n) : issue.pages + 1) - starts.get(n - 1);
                send(ex, 200, "application/pdf", pdf(pages, width / 2, height / 2));
            }
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private Account account(String username) {
        return users.stream().filter(u -> u.Username.equals(username)).findFirst().orElse(null);
    }

    /** The User reply: the account's, or IsValid false and Uid "0" when a is null. */
    private Map<String, Object> user(Account a, Map<String, String> q) {
        return map("IsValid", a != null, "Uid", a != null ? a.Uid : "0",
                "Username", a != null ? a.Username : q.get("username"), "Mcode", q.get("mcode"),
                "Email", a != null ? a.Email : null, "serviceInfo", a != null ? a.serviceInfo : null,
                "ErrInfo", a != null ? subscriptions.get(a.Username) : null);
    }

    private boolean subscribed(Map<String, String> q) {
        Account a = users.stream().filter(u -> u.Uid.equals(q.get("uid"))).findFirst().orElse(null);
        String info = a == null ? null : subscriptions.get(a.Username);
        return info != null && new Gson().fromJson(info, Map.class).get("endDate").toString().compareTo(today()) >= 0;
    }

    private Title title(Issue i) {
        return catalog.titles.stream().filter(t -> t.bkpzid.equals(i.bkpzid)).findFirst().get();
    }

    private Issue issue(String listid) {
        return catalog.issues.stream().filter(i -> i.listid.equals(listid)).findFirst().orElse(null);
    }

    /** The catalog's issues that pass, newest first. */
    private List<Issue> issues(Predicate<Issue> p) {
        return catalog.issues.stream().filter(p).sorted(NEWEST).collect(Collectors.toList());
    }

    private List<Map<String, Object>> latestPerTitle(Comparator<Issue> order) {
        return catalog.titles.stream().map(t -> issues(i -> i.bkpzid.equals(t.bkpzid)).get(0)).sorted(order)
                .map(this::issue).collect(Collectors.toList());
    }

    /** The first page of each PDF part: 1, 1 + partPages, ... */
    private List<Integer> partStarts(Issue issue) {
        List<Integer> starts = new ArrayList<>();
        for (int s = 1; s <= issue.pages; s += catalog.partPages) {
            starts.add(s);
        }
        return starts;
    }

    private String cover(Issue i) {
        return url() + BKPATH + "/books/" + i.listid + "/pic2_small.jpg";
    }

    private String logo(Title t) {
        return url() + "/img/logo" + t.bkpzid + ".jpg";
    }

    /** An issue as a bookbklistInfo; its folder bkdz is its listid. */
    private Map<String, Object> issue(Issue i) {
        Title t = title(i);
        String sortmc = catalog.sorts.stream().filter(s -> s.sortid.equals(t.sortid)).findFirst().get().sortname;
        return map("listid", i.listid, "qishu", i.qishu, "bkdz", i.listid, "bkpath", BKPATH, "coverPath", cover(i),
                "IfFree", !i.freeType.isEmpty(), "canDL", true, "FreeType", i.freeType, "updatedate", i.date,
                "pzInfo", map("bkpzid", t.bkpzid, "bkmc", t.bkmc, "bkdh", t.bkdh, "sortid", t.sortid,
                        "sortmc", sortmc, "hits", t.hits, "dj", t.dj, "rank", t.rank, "logoUrl", logo(t)));
    }

    /** One page (0-based) of a maglist reply. */
    private Map<String, Object> maglist(List<Issue> all, Map<String, String> q) {
        int size = Integer.parseInt(q.get("pageSize")), from = Integer.parseInt(q.get("page")) * size;
        return map("maglist", all.subList(Math.min(from, all.size()), Math.min(from + size, all.size())).stream()
                .map(i -> map("listid", i.listid, "qishu", "" + i.qishu, "bkmc", title(i).bkmc, "imgurl_l", cover(i),
                        "imgurl_s", cover(i), "img_logo", logo(title(i)), "freetype", i.freeType))
                .collect(Collectors.toList()));
    }

    private static Map<String, Object> result(Object value) {
        return map("result", value);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0,
                    i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private static Color page(String number) {
        return Integer.parseInt(number) % 2 == 0 ? EVEN_PAGE : ODD_PAGE;
    }

    /** A JPEG of one colour. */
    private byte[] jpeg(int w, int h, Color color) {
        return jpegs.computeIfAbsent(w + "x" + h + "#" + color.getRGB(), k -> {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics g = img.getGraphics();
            g.setColor(color);
            g.fillRect(0, 0, w, h);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "jpg", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        });
    }

    /** The newest version's package: a zip whose manifest names that version. */
    private byte[] apk() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            ZipEntry manifest = new ZipEntry("AndroidManifest.xml");
            manifest.setTime(0); // the same bytes for every request
            zip.putNextEntry(manifest);
            zip.write(("<manifest android:versionName=\"" + catalog.app.get("newVersion") + "\"/>")
                    .getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    /** A minimal valid PDF of blank pages. */
    private static byte[] pdf(int pages, int w, int h) {
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(3 + i).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        for (int i = 0; i < pages; i++) {
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] >>");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
