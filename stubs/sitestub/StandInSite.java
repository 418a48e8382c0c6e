/*
 * A small stand-in, on 127.0.0.1, for the dictionary web site that the app
 * com.ellatra.eksilite reads (topics, entries, buddies, sign-in), written for
 * its runs and tests here. It answers exactly the requests the app makes, with
 * the markup the app's jsoup calls read. Every page is computed from a small
 * in-memory data set (built in the constructor) and the request.
 */
package sitestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.*;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Function;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StandInSite {
    /** A user with buddies (mehmet, zeynep). */
    public static final String USER_NICK = "ayse";
    public static final String USER_EMAIL = "ayse@example.com";
    public static final String USER_PASSWORD = "ayse123";
    /** Title of a topic whose full view has three pages. */
    public static final String TOPIC_MANY_PAGES = "kahve";

    static final int LIST_PAGE = 10, ENTRY_PAGE = 10, POPULAR_PAGE = 5;
    static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    static final Locale TR = Locale.forLanguageTag("tr");

    record User(String nick, int id, String email, String password, Set<String> buddies) {}

    record Topic(int id, String title, List<Entry> entries) {
        String path() { return "/" + title.replace(' ', '-') + "--" + id; }
    }

    static final class Entry {
        int id;
        final String author, text;
        final LocalDateTime time;
        final Set<String> favs = new TreeSet<>();
        Entry(String author, LocalDateTime time, String text) { this.author = author; this.time = time; this.text = text; }
    }

    /** One row of a buddy list: topic, count, the latest entry and the buddy to show. */
    record Hit(Topic topic, int count, Entry latest, String nick) {}

    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Topic> topics = new ArrayList<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>(); // token -> nick
    private final Map<String, String> csrf = new ConcurrentHashMap<>();     // cookie value -> form token
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService pool;

    private StandInSite() {
        String[] nicks = {"ayse", "mehmet", "zeynep", "can", "deniz", "elif", "burak", "selin"};
        for (int k = 0; k < nicks.length; k++)
            users.put(nicks[k], new User(nicks[k], 1000 + 7 * k, nicks[k] + "@example.com", nicks[k] + "123", new TreeSet<>()));
        users.get("ayse").buddies().addAll(List.of("mehmet", "zeynep"));
        users.get("mehmet").buddies().add("ayse");

        String[] words = {"kahve", "kitap", "deniz", "yağmur", "şehir", "müzik", "sinema", "kedi", "bahar", "tren", "çay", "ada", "gece", "sokak"};
        String[] tails = {"", " sevgisi", " üzerine düşünceler"};
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 3 * words.length; i++) titles.add(words[i % words.length] + tails[i / words.length]);

        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
        LocalDateTime todayStart = now.toLocalDate().atStartOfDay();
        LocalDateTime todayBase = now.minusHours(4).isAfter(todayStart) ? now.minusHours(4) : todayStart;
        List<Entry> all = new ArrayList<>();
        for (int i = 0; i < titles.size(); i++) {
            Topic t = new Topic(100 + 3 * i, titles.get(i), new ArrayList<>());
            int n = i == 0 ? 27 : 2 + (i * 7) % 13;
            int today = i % 3 == 2 ? 0 : Math.min(n, 1 + i % 4), older = n - today;
            for (int j = 0; j < n; j++) {
                LocalDateTime time = j < older
                        ? todayStart.minusDays(older - j + i % 3).plusHours(8 + (i * 5 + j * 3) % 14).plusMinutes((i * 11 + j * 7) % 60)
                        : todayBase.plusMinutes(5 + i + (j - older) * 53);
                String author = j == 0 ? (i % 2 == 0 ? "mehmet" : "zeynep") : nicks[(i * 3 + j) % nicks.length];
                String other = titles.get((i + j + 1) % titles.size());
                String text = t.title() + " hakkında " + (j + 1) + ". entry, yazan " + author + ".";
                if (j % 4 == 1) text += "<br>ikinci satır burada.";
                if (j % 6 == 2) text += " <a class=\"b\" href=\"/?q=" + URLEncoder.encode(other, UTF_8) + "\">(bkz: " + esc(other) + ")</a>";
                Entry e = new Entry(author, time, text);
                for (int k = 0; k < nicks.length; k++)
                    if ((i * 31 + j * 17 + k * 13) % 7 == 0) e.favs.add(nicks[k]);
                if (i % 4 == 0 && j % 5 == 1) e.favs.addAll(users.keySet()); // a few very popular entries
                if (j == 0) e.favs.add(i % 2 == 0 ? "zeynep" : "mehmet");    // every topic has a buddy favourite
                e.favs.remove(author);
                t.entries().add(e);
                all.add(e);
            }
            topics.add(t);
        }
        all.sort(Comparator.comparing(e -> e.time)); // ids follow time, as on the real thing
        for (int k = 0; k < all.size(); k++) all.get(k).id = 10001 + k;
    }

    public static StandInSite start(int port) throws IOException {
        StandInSite s = new StandInSite();
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.pool = Executors.newCachedThreadPool();
        s.server.setExecutor(s.pool);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); pool.shutdownNow(); }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            String nick = sessions.get(cookies(ex).getOrDefault("a", ""));
            if (path.equals("/giris") && method.equals("POST")) signIn(ex);
            else if (!method.equals("GET")) notFound(ex);
            else if (path.equals("/giris")) send(ex, 200, signInPage(ex));
            else if (path.equals("/")) {
                String title = q.get("q");
                if (title != null && !title.isBlank()) lookup(ex, title);
                else send(ex, 200, home(nick));
            } else if (path.equals("/basliklar/gundem")) gundem(ex, q);
            else if (path.equals("/basliklar/bugun") || path.startsWith("/basliklar/bugun/")) bugun(ex, path);
            else if (path.equals("/basliklar/badientry") || path.equals("/basliklar/badifav")) badi(ex, path.endsWith("fav"), q, nick);
            else if (path.matches("/.*--\\d+")) {
                int id = Integer.parseInt(path.substring(path.lastIndexOf("--") + 2));
                Topic t = topics.stream().filter(x -> x.id() == id).findFirst().orElse(null);
                if (t == null) notFound(ex);
                else topic(ex, t, q, nick);
            } else lookup(ex, path.substring(1));
        } catch (IllegalArgumentException | DateTimeException e) {
            send(ex, 400, doc("hata", "<p>" + esc(String.valueOf(e.getMessage())) + "</p>"));
        } finally {
            ex.close();
        }
    }

    // ---- topic lists ----

    private void gundem(HttpExchange ex, Map<String, String> q) throws IOException {
        List<Topic> l = topics.stream()
                .sorted(Comparator.comparingInt((Topic t) -> -t.entries().size()).thenComparingInt(Topic::id)).toList();
        send(ex, 200, topicList("gündem", slice(l, page(q), LIST_PAGE),
                t -> li(t.path() + "?a=popular", t.title(), t.entries().size(), "")));
    }

    private void bugun(HttpExchange ex, String path) throws IOException {
        String n = path.substring("/basliklar/bugun".length()).replace("/", "");
        int p = n.isEmpty() ? 1 : Integer.parseInt(n);
        LocalDate today = LocalDate.now();
        List<Hit> l = topics.stream()
                .map(t -> hit(t, t.entries().stream().filter(e -> e.time.toLocalDate().equals(today)).toList(), null))
                .filter(Objects::nonNull).sorted(Comparator.comparing((Hit h) -> h.latest().time).reversed()).toList();
        send(ex, 200, topicList("bugün", slice(l, p, LIST_PAGE),
                h -> li(h.topic().path() + "?day=" + today, h.topic().title(), h.count(), "")));
    }

    private void badi(HttpExchange ex, boolean favs, Map<String, String> q, String nick) throws IOException {
        if (nick == null) { send(ex, 403, doc("giriş gerekli", "<p>önce giriş yapın</p>")); return; }
        Set<String> buddies = users.get(nick).buddies();
        List<Hit> l = new ArrayList<>();
        for (Topic t : topics) {
            if (!favs) { l.add(hit(t, t.entries().stream().filter(e -> buddies.contains(e.author)).toList(), null)); continue; }
            List<Entry> es = new ArrayList<>();   // one item per (entry, buddy) favourite
            for (Entry e : t.entries()) for (String b : buddies) if (e.favs.contains(b)) es.add(e);
            l.add(hit(t, es, buddies));
        }
        l = l.stream().filter(Objects::nonNull).sorted(Comparator.comparing((Hit h) -> h.latest().time).reversed()).toList();
        send(ex, 200, topicList(favs ? "badi favorileri" : "badi entry'leri", slice(l, page(q), LIST_PAGE),
                h -> li(h.topic().path(), h.topic().title(), h.count(), "<div class=\"detail\">" + esc(h.nick()) + "</div>")));
    }

    /** Summarises matching entries of a topic (null if none); nick = author, or first buddy who favourited. */
    private static Hit hit(Topic t, List<Entry> es, Set<String> favBuddies) {
        if (es.isEmpty()) return null;
        Entry last = Collections.max(es, Comparator.comparing(e -> e.time));
        String nick = favBuddies == null ? last.author
                : favBuddies.stream().filter(last.favs::contains).findFirst().orElse("");
        return new Hit(t, es.size(), last, nick);
    }

    private static String li(String href, String title, int count, String extra) {
        return "<li><a href=\"" + esc(href) + "\">" + esc(title) + " <small>" + count + "</small>" + extra + "</a></li>";
    }

    private static <T> String topicList(String name, List<T> items, Function<T, String> li) {
        return doc(name, "<div id=\"content-body\"><ul class=\"topic-list\">"
                + items.stream().map(li).collect(Collectors.joining()) + "</ul></div>");
    }

    // ---- one topic ----

    private void topic(HttpExchange ex, Topic t, Map<String, String> q, String nick) throws IOException {
        List<Entry> all = t.entries(), view = all;
        String day = q.get("day"), above = "", below = "";
        boolean popular = "popular".equals(q.get("a")) && (day == null || day.isEmpty());
        int size = popular ? POPULAR_PAGE : ENTRY_PAGE, p = page(q);
        if (day != null && !day.isEmpty()) {
            LocalDate d = LocalDate.parse(day);
            view = all.stream().filter(e -> e.time.toLocalDate().equals(d)).toList();
            long earlier = all.stream().filter(e -> e.time.toLocalDate().isBefore(d)).count();
            if (earlier > 0) above = showAll(t, earlier);
        } else if (popular) {
            view = all.stream().sorted(Comparator.comparingInt((Entry e) -> -e.favs.size())
                    .thenComparing(e -> e.time).thenComparingInt(e -> e.id)).limit(POPULAR_PAGE).toList();
        }
        List<Entry> shown = slice(view, p, size);
        if (popular && all.size() > shown.size())
            below = showAll(t, all.size() - shown.size()) + "<div class=\"sub-title-menu\"></div>";
        int pages = Math.max(1, (view.size() + size - 1) / size);
        StringBuilder b = new StringBuilder("<div id=\"topic\"><h1 id=\"title\" data-title=\"").append(esc(t.title()))
                .append("\"><a href=\"").append(esc(t.path())).append("\">").append(esc(t.title())).append("</a></h1>");
        if (pages > 1)
            b.append("<div class=\"pager\" data-pagecount=\"").append(pages).append("\" data-currentpage=\"").append(p).append("\"></div>");
        b.append(above).append("<ul id=\"entry-list\">");
        for (Entry e : shown)
            b.append("<li data-id=\"").append(e.id).append("\" data-author=\"").append(esc(e.author))
                    .append("\" data-author-id=\"").append(users.get(e.author).id())
                    .append("\" data-isfavorite=\"").append(nick != null && e.favs.contains(nick))
                    .append("\" data-favorite-count=\"").append(e.favs.size()).append("\"><div class=\"content\">")
                    .append(e.text).append("</div><footer><a class=\"entry-date permalink\" href=\"/entry/").append(e.id)
                    .append("\">").append(SHOWN.format(e.time)).append("</a></footer></li>");
        b.append("</ul>").append(below).append("</div>");
        send(ex, 200, doc(t.title(), b.toString()));
    }

    private static String showAll(Topic t, long n) {
        return "<a class=\"showall more-data\" href=\"" + esc(t.path()) + "\">" + n + " entry daha</a>";
    }

    /** Redirects to the topic whose title matches (case and surrounding spaces ignored), else 404. */
    private void lookup(HttpExchange ex, String title) throws IOException {
        String s = title.strip();
        Topic t = topics.stream().filter(x -> x.title().equalsIgnoreCase(s)
                || x.title().equals(s.toLowerCase(TR))).findFirst().orElse(null);
        if (t == null) notFound(ex);
        else redirect(ex, "/" + URLEncoder.encode(t.path().substring(1), UTF_8)); // slug has no spaces
    }

    // ---- home and sign-in ----

    private String home(String nick) {
        String nav = "<a href=\"/basliklar/gundem\">gündem</a> <a href=\"/basliklar/bugun/1\">bugün</a> ";
        return doc("sözlük", nick == null ? nav + "<a href=\"/giris\">giriş</a>"
                : nav + "<a href=\"/basliklar/badientry\">badi</a> <span class=\"nick\">" + esc(nick) + "</span>");
    }

    private String signInPage(HttpExchange ex) {
        String token = randomToken(), cookie = randomToken();
        csrf.put(cookie, token);
        ex.getResponseHeaders().add("Set-Cookie", "__RequestVerificationToken=" + cookie + "; path=/");
        return doc("giriş", "<div id=\"login-form-container\"><form method=\"post\" action=\"/giris\">"
                + "<input type=\"hidden\" name=\"__RequestVerificationToken\" value=\"" + token + "\">"
                + "<input name=\"UserName\"><input name=\"Password\" type=\"password\">"
                + "<input type=\"checkbox\" name=\"RememberMe\" value=\"true\">"
                + "<button type=\"submit\">giriş</button></form></div>");
    }

    private void signIn(HttpExchange ex) throws IOException {
        Map<String, String> f = params(new String(ex.getRequestBody().readAllBytes(), UTF_8));
        String cookie = cookies(ex).get("__RequestVerificationToken");
        String expected = cookie == null ? null : csrf.remove(cookie); // a token is good once
        User u = users.values().stream().filter(x -> x.email().equalsIgnoreCase(f.getOrDefault("UserName", "").strip())
                && x.password().equals(f.get("Password"))).findFirst().orElse(null);
        if (u == null || expected == null || !expected.equals(f.get("__RequestVerificationToken"))) {
            send(ex, 200, signInPage(ex));
            return;
        }
        String session = randomToken();
        sessions.put(session, u.nick());
        ex.getResponseHeaders().add("Set-Cookie", "a=" + session + "; path=/");
        ex.getResponseHeaders().add("Set-Cookie", "sticky_id=" + randomToken() + "; path=/");
        redirect(ex, "/");
    }

    // ---- helpers ----

    private String randomToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (kv.isEmpty()) continue;
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return m;
    }

    private static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> m = new HashMap<>();
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String kv : h.split(";")) {
                int i = kv.indexOf('=');
                if (i > 0) m.put(kv.substring(0, i).trim(), kv.substring(i + 1).trim());
            }
        return m;
    }

    private static int page(Map<String, String> q) {
        String p = q.get("p");
        return p == null || p.isEmpty() ? 1 : Math.max(1, Integer.parseInt(p));
    }

    private static <T> List<T> slice(List<T> l, int p, int size) {
        int from = Math.min(l.size(), (Math.max(p, 1) - 1) * size);
        return l.subList(from, Math.min(l.size(), from + size));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String doc(String title, String body) {
        return "<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>" + body + "</body></html>";
    }

    private static void send(HttpExchange ex, int code, String html) throws IOException {
        byte[] b = html.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }

    private static void notFound(HttpExchange ex) throws IOException { send(ex, 404, doc("yok", "<p>bulunamadı</p>")); }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }
}
