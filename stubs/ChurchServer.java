// ChurchServer: a stand-in, on this machine, for the servers mission21kr talks to: the church's web API
// (/church/NAME.php), its photo server (/photo/api/*.php, /photo/upload.php, /photo/unlinkImage.php,
// /photo/person/...), Google's geocoder (/maps/api/geocode/xml) and the Play store details page
// (/store/apps/details). Data are loaded at start from stubs/seed.txt and the images under stubs/photo/,
// then searched and changed in memory only (nothing is written back to disk).
// Run from the repo root, as root (port 80):  java stubs/ChurchServer.java
// The app's JVM gets -Djdk.net.hosts.file=stubs/hosts so maps.googleapis.com and play.google.com land here.
// The same handler also answers over TLS on 127.0.0.1:443 (the member screens ask the geocoder over https), with
// the self-signed key pair in stubs/maps.p12 (password changeit), made once with the JDK's keytool:
//   keytool -genkeypair -alias maps -keyalg RSA -keysize 2048 -dname CN=maps.googleapis.com
//           -ext san=dns:maps.googleapis.com -validity 36500 -storetype PKCS12 -keystore stubs/maps.p12 -storepass changeit
// The app's JVM takes that file as its trust store (-Djavax.net.ssl.trustStore=stubs/maps.p12).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Where it answers for Google's geocoder, this stub does less than that service: it checks no API
 * key and needs an address equal to a geocode row. Google's Geocoding API refuses requests without
 * a key and matches addresses loosely.
 */
public class ChurchServer {
    static final String PHOTO_URL = "http://127.0.0.1/photo";
    static final List<String> MEMBER = List.of("PER_NUM", "NAME", "SINGUB", "JIKBUN", "KYOGU", "GUYUK", "BIRTHDAY",
            "REGISTDAY", "HOME_TEL", "HAND_PHONE", "EMAIL", "ADDRESS", "FAMILY_CODE", "FaceImagePath");
    static final List<String> VISIT = List.of("id", "sb_date", "sb_name", "sb_pastor", "sb_subject", "sb_code", "sb_memo");
    static final List<String> ATTEND = List.of("RecID", "Per_num", "Per_name", "PrayName", "attendDay");
    static final List<String> PHOTO = List.of("RECID", "imageDate", "imagefile");
    static final String OK = "<root><result>ok</result></root>", FAIL = "<root><result>fail</result></root>";

    /** Seed tables by section name; each record maps column name to value. Guarded by synchronized (db). */
    static final Map<String, List<Map<String, String>>> db = new HashMap<>();
    /** Stored images by path below the photo server, e.g. "/person/C001/face1.jpg". */
    static final Map<String, byte[]> files = new HashMap<>();

    record Reply(int status, String type, byte[] body) {
        static Reply xml(String s) { return new Reply(200, "text/xml; charset=utf-8", s.getBytes(UTF_8)); }
        static Reply text(int status, String s) { return new Reply(status, "text/plain; charset=utf-8", s.getBytes(UTF_8)); }
        static Reply notFound() { return text(404, "not found"); }
    }

    record Part(String filename, byte[] data) {}

    public static void main(String[] args) throws Exception {
        loadSeed(Path.of("stubs/seed.txt"));
        loadFiles(Path.of("stubs/photo"));
        ExecutorService pool = Executors.newFixedThreadPool(4);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", ChurchServer::handle);
        server.setExecutor(pool);
        server.start();

        char[] password = "changeit".toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File("stubs/maps.p12"), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls));
        secure.createContext("/", ChurchServer::handle);
        secure.setExecutor(pool);
        secure.start();
        System.out.println("ChurchServer listening on 127.0.0.1:80 and 127.0.0.1:443 (TLS)");
    }

    // ---------------------------------------------------------------- loading

    static final Pattern RELATIVE_DATE = Pattern.compile("(\\d{4})?@([+-]\\d+)");

    /** "1960@+3" → 1960 with the month-day of today+3; "@-1" → yesterday's full date (yyyy-MM-dd). */
    static String resolveDates(String value) {
        Matcher m = RELATIVE_DATE.matcher(value);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String day = LocalDate.now().plusDays(Long.parseLong(m.group(2))).toString();
            m.appendReplacement(sb, m.group(1) == null ? day : m.group(1) + day.substring(4));
        }
        return m.appendTail(sb).toString();
    }

    static void loadSeed(Path file) throws IOException {
        List<Map<String, String>> table = null;
        String[] cols = null;
        for (String line : Files.readAllLines(file, UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            if (line.startsWith("[")) {
                table = new ArrayList<>();
                db.put(line.substring(1, line.indexOf(']')).trim(), table);
                cols = null;
                continue;
            }
            String[] f = line.split("\t", -1);
            if (cols == null) { cols = f; continue; }
            Map<String, String> r = new LinkedHashMap<>();
            for (int i = 0; i < cols.length; i++) {
                String v = i < f.length ? f[i].trim() : "";
                r.put(cols[i].trim(), v.equals("-") ? "" : resolveDates(v));
            }
            table.add(r);
        }
        for (Map<String, String> m : db.get("members"))
            m.put("FaceImagePath", m.get("FACE").isEmpty() ? "" : imageUrl(m.get("church"), m.get("FACE")));
        for (Map<String, String> p : db.get("photos"))
            p.put("imagefile", imageUrl(p.get("church"), p.get("file")));
    }

    static String imageUrl(String church, String file) { return PHOTO_URL + "/person/" + church + "/" + file; }

    static void loadFiles(Path root) throws IOException {
        if (!Files.isDirectory(root)) return;
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path p : paths.filter(Files::isRegularFile).toList())
                files.put("/" + root.relativize(p).toString().replace('\\', '/'), Files.readAllBytes(p));
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    static void handle(HttpExchange ex) {
        try {
            Reply reply;
            try {
                byte[] body = ex.getRequestBody().readAllBytes();
                Map<String, String> p = new HashMap<>();
                Map<String, Part> uploads = new HashMap<>();
                parseForm(ex.getRequestURI().getRawQuery(), p);
                String type = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
                if (type.toLowerCase().startsWith("multipart/form-data")) parseMultipart(body, type, p, uploads);
                else parseForm(new String(body, ISO_8859_1), p);
                synchronized (db) {
                    reply = route(ex.getRequestURI().getPath(), p, uploads);
                }
            } catch (Exception e) {
                e.printStackTrace();
                reply = Reply.text(500, String.valueOf(e));
            }
            ex.getResponseHeaders().set("Content-Type", reply.type());
            ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body());
            }
        } catch (IOException e) {
            System.err.println("reply failed: " + e);
        } finally {
            ex.close();
        }
    }

    /** Lenient x-www-form-urlencoded: raw spaces, colons, slashes and raw UTF-8 bytes pass through as they are. */
    static void parseForm(String raw, Map<String, String> p) {
        if (raw == null) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            p.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    /** Chars below 256 are taken as raw bytes (the body is read as ISO-8859-1), %XX as bytes; then UTF-8. */
    static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int hi = i + 2 < s.length() ? Character.digit(s.charAt(i + 1), 16) : -1;
            int lo = i + 2 < s.length() ? Character.digit(s.charAt(i + 2), 16) : -1;
            if (c == '+') out.write(' ');
            else if (c == '%' && hi >= 0 && lo >= 0) { out.write(hi * 16 + lo); i += 2; }
            else if (c < 256) out.write(c);
            else {
                int cp = s.codePointAt(i);
                out.writeBytes(new String(Character.toChars(cp)).getBytes(UTF_8));
                i += Character.charCount(cp) - 1;
            }
        }
        return out.toString(UTF_8);
    }

    /** multipart/form-data, binary-safe: plain fields go to p, file fields (with a filename) to uploads. */
    static void parseMultipart(byte[] body, String type, Map<String, String> p, Map<String, Part> uploads) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!b.find()) return;
        byte[] delim = ("\r\n--" + b.group(1)).getBytes(ISO_8859_1);
        byte[] data = new byte[body.length + 2];               // a leading CRLF makes the first delimiter
        data[0] = '\r';                                          // look like all the others
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int pos = indexOf(data, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') break;
            int headEnd = indexOf(data, "\r\n\r\n".getBytes(ISO_8859_1), start);
            if (headEnd < 0) break;
            int next = indexOf(data, delim, headEnd + 4);
            if (next < 0) next = data.length;
            String head = new String(data, start, headEnd - start, UTF_8);
            String name = attribute(head, "name"), filename = attribute(head, "filename");
            byte[] content = Arrays.copyOfRange(data, headEnd + 4, next);
            if (name != null && filename != null) uploads.put(name, new Part(filename, content));
            else if (name != null) p.put(name, new String(content, UTF_8));
            pos = next < data.length ? next : -1;
        }
    }

    static String attribute(String head, String key) {
        Matcher m = Pattern.compile("(?i)(?<![a-z])" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- answers

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    /** One <tablerow> per record with the given children, no whitespace anywhere. */
    static String rows(Collection<Map<String, String>> records, List<String> cols) {
        StringBuilder sb = new StringBuilder("<root>");
        for (Map<String, String> r : records) {
            sb.append("<tablerow>");
            for (String c : cols) sb.append('<').append(c).append('>').append(esc(r.getOrDefault(c, ""))).append("</").append(c).append('>');
            sb.append("</tablerow>");
        }
        return sb.append("</root>").toString();
    }

    /** The records of a table, of the church the call names (all churches when no churchcode is sent). */
    static Stream<Map<String, String>> table(String name, Map<String, String> p) {
        String church = p.get("churchcode");
        return db.get(name).stream().filter(r -> church == null || church.equals(r.get("church")));
    }

    static String arg(Map<String, String> p, String key) { return p.getOrDefault(key, "").trim(); }

    static int nextId(String table, String col) {
        return db.get(table).stream().mapToInt(r -> toInt(r.get(col))).max().orElse(0) + 1;
    }

    static int toInt(String s) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return 0; }
    }

    /** Newest first: by the date column, then by the id column, both descending. */
    static Comparator<Map<String, String>> newestFirst(String dateCol, String idCol) {
        Comparator<Map<String, String>> byDate = Comparator.comparing(r -> r.getOrDefault(dateCol, ""));
        return byDate.thenComparingInt(r -> toInt(r.get(idCol))).reversed();
    }

    /** "2026-1-5" → "2026-01-05"; anything that is not y-m-d comes back trimmed. */
    static String normDate(String s) {
        String[] f = s.trim().split("[- ]");
        if (f.length < 3) return s.trim();
        try {
            return String.format("%04d-%02d-%02d", Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]));
        } catch (NumberFormatException e) {
            return s.trim();
        }
    }

    /** Month-day of "yyyy-M-d" or "M-d", zero-padded as "MM-dd". */
    static String monthDay(String s) {
        String[] f = s.trim().split("-");
        if (f.length < 2) return s.trim();
        String m = f[f.length - 2], d = f[f.length - 1];
        return (m.length() < 2 ? "0" + m : m) + "-" + (d.length() < 2 ? "0" + d : d);
    }

    /** from..to inclusive; a range whose end lies before its start wraps over the new year. */
    static boolean inRange(String x, String from, String to) {
        if (from.isEmpty() || to.isEmpty()) return false;
        return from.compareTo(to) <= 0 ? x.compareTo(from) >= 0 && x.compareTo(to) <= 0
                                       : x.compareTo(from) >= 0 || x.compareTo(to) <= 0;
    }

    /** Date range of two possibly unpadded dates; an empty bound is open. */
    static boolean inDates(String date, String from, String to) {
        String d = normDate(date), a = normDate(from), b = normDate(to);
        return (a.isEmpty() || d.compareTo(a) >= 0) && (b.isEmpty() || d.compareTo(b) <= 0);
    }

    // ---------------------------------------------------------------- routes

    static Reply route(String path, Map<String, String> p, Map<String, Part> uploads) {
        if (path.startsWith("/church/")) return church(path.substring("/church/".length()), p);
        if (path.startsWith("/photo/api/")) return photoApi(path.substring("/photo/api/".length()), p);
        if (path.equals("/photo/upload.php")) return upload(p, uploads);
        if (path.equals("/photo/unlinkImage.php")) {
            String file = arg(p, "imagefile");
            boolean gone = files.remove("/person/" + arg(p, "churchcode") + "/" + file.substring(file.lastIndexOf('/') + 1)) != null;
            return Reply.text(200, gone ? "ok" : " fail!");
        }
        if (path.startsWith("/photo/person/")) {
            byte[] image = files.get(path.substring("/photo".length()));
            if (image == null) return Reply.notFound();
            String type = path.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
            return new Reply(200, type, image);
        }
        if (path.equals("/maps/api/geocode/xml")) return geocode(arg(p, "address"));
        if (path.equals("/store/apps/details")) {
            Optional<Map<String, String>> app = db.get("store").stream().filter(r -> r.get("package").equals(arg(p, "id"))).findFirst();
            if (app.isEmpty()) return Reply.notFound();
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(app.get().get("package"))
                    + "</title></head><body><div itemprop=\"softwareVersion\"> " + esc(app.get().get("version")) + " </div></body></html>";
            return new Reply(200, "text/html; charset=utf-8", html.getBytes(UTF_8));
        }
        return Reply.notFound();
    }

    static Reply geocode(String address) {
        Optional<Map<String, String>> hit = db.get("geocode").stream().filter(r -> r.get("address").equals(address)).findFirst();
        if (hit.isEmpty()) return Reply.xml("<GeocodeResponse><status>ZERO_RESULTS</status></GeocodeResponse>");
        // A hit carries only the status and the location's lat and lng. The real Geocoding API
        // result also holds fields such as formatted_address, address_component and place_id.
        return Reply.xml("<GeocodeResponse><status>OK</status><result><geometry><location><lat>" + hit.get().get("lat")
                + "</lat><lng>" + hit.get().get("lng") + "</lng></location></geometry></result></GeocodeResponse>");
    }

    static Reply church(String name, Map<String, String> p) {
        List<Map<String, String>> members = table("members", p).toList();
        switch (name) {
            case "Login.php": {
                List<Map<String, String>> hits = db.get("logins").stream()
                        .filter(r -> r.get("loginid").equals(arg(p, "loginid")) && r.get("password").equals(p.getOrDefault("password", "")))
                        .map(r -> Map.of("churchcode", r.get("church"))).toList();
                return Reply.xml(rows(hits, List.of("churchcode")));
            }
            case "getGroupList.php":
                return Reply.xml(rows(table("groups", p).toList(), List.of("REC_ID", "CodeFValue")));
            case "SearchPersonGroup.php": {
                String group = arg(p, "groupcode");
                String byId = table("groups", p).filter(g -> g.get("REC_ID").equals(group)).map(g -> g.get("CodeFValue")).findFirst().orElse(group);
                return members(members.stream().filter(m -> !byId.isEmpty() && List.of(m.get("GROUPS").split("\\s*,\\s*")).contains(byId)));
            }
            case "getKyoList.php":
                return Reply.xml(rows(distinct(members.stream(), "KYOGU", "CodeSValue"), List.of("CodeSValue")));
            case "getGuyukList.php":
                return Reply.xml(rows(distinct(members.stream().filter(m -> m.get("KYOGU").equals(arg(p, "kyogu"))), "GUYUK", "guyuk"), List.of("guyuk")));
            case "getGuyukResult.php": {
                List<Map<String, String>> hits = members.stream()
                        .filter(m -> m.get("KYOGU").equals(arg(p, "kyogu")) && m.get("GUYUK").equals(arg(p, "guyuk")))
                        .map(m -> { Map<String, String> r = new HashMap<>(m); r.put("per_num", m.get("PER_NUM")); return r; }).toList();
                List<String> cols = new ArrayList<>(MEMBER);
                cols.add("per_num");
                return Reply.xml(rows(hits, cols));
            }
            case "SearchPersonName.php":
                return members(members.stream().filter(m -> m.get("NAME").contains(arg(p, "personname"))));
            case "SearchPersonField.php":
                if (!arg(p, "gbcode").equals("9")) return Reply.xml("<root></root>");
                return members(members.stream().filter(m -> m.get("FAMILY_CODE").equals(arg(p, "keyword"))));
            case "SearchPersonNumber.php":
                return members(members.stream().filter(m -> m.get("PER_NUM").equals(arg(p, "personcode"))));
            case "SearchPersonDate.php": {
                String k1 = arg(p, "keyword1"), k2 = arg(p, "keyword2");
                if (arg(p, "gbcode").equals("13")) {
                    String k3 = arg(p, "keyword3"), k4 = arg(p, "keyword4");
                    return members(members.stream().filter(m -> m.get("CALENDAR").equals("lunar")
                            ? inRange(monthDay(m.get("BIRTHDAY")), monthDay(k3), monthDay(k4))
                            : inRange(monthDay(m.get("BIRTHDAY")), monthDay(k1), monthDay(k2))));
                }
                if (arg(p, "gbcode").equals("26"))
                    return Reply.xml(rows(table("visits", p).filter(v -> inDates(v.get("sb_date"), k1, k2))
                            .sorted(newestFirst("sb_date", "id")).toList(), VISIT));
                return Reply.xml("<root></root>");
            }
            case "PersonInfoUpdateApp.php":
                return update(members, "PER_NUM", arg(p, "personcode"), p, Map.of("registDay", "REGISTDAY", "birthday", "BIRTHDAY",
                        "singub", "SINGUB", "jikbun", "JIKBUN", "kyogu", "KYOGU", "guyuk", "GUYUK", "home_tel", "HOME_TEL",
                        "hand_phone", "HAND_PHONE", "email", "EMAIL", "address", "ADDRESS"));
            case "PersonFaceUpdate.php":
                return update(members, "PER_NUM", arg(p, "personcode"), p, Map.of("imagepath", "FaceImagePath"));
            case "getSimbangInfo.php":
                return Reply.xml(rows(table("visits", p).filter(v -> v.get("sb_code").equals(arg(p, "familycode")))
                        .sorted(newestFirst("sb_date", "id")).toList(), VISIT));
            case "SimbangInsert.php": {
                Map<String, String> v = new LinkedHashMap<>();
                v.put("church", arg(p, "churchcode"));
                v.put("id", String.valueOf(nextId("visits", "id")));
                v.put("sb_date", normDate(arg(p, "sbdate")));
                v.put("sb_name", arg(p, "sbname"));
                v.put("sb_pastor", arg(p, "sbpastor"));
                v.put("sb_subject", arg(p, "sbsubject"));
                v.put("sb_code", arg(p, "sbcode"));
                v.put("sb_memo", p.getOrDefault("sbmemo", ""));
                v.put("sb_gyogu", arg(p, "sbgyogu"));
                db.get("visits").add(v);
                return Reply.xml(OK);
            }
            case "SimbangDetail.php":
                return Reply.xml(rows(table("visits", p).filter(v -> v.get("id").equals(arg(p, "idcode"))).toList(), VISIT));
            case "SimbangUpdate.php": {
                Map<String, String> q = new HashMap<>(p);
                q.computeIfPresent("sbdate", (k, d) -> normDate(d));
                return update(table("visits", p).toList(), "id", arg(p, "selectcode"), q,
                        Map.of("sbdate", "sb_date", "sbpastor", "sb_pastor", "sbsubject", "sb_subject", "sbmemo", "sb_memo"));
            }
            case "SimbangDelete.php":
                return delete("visits", "id", p);
            case "getPrayList.php":
                return Reply.xml(rows(table("services", p).toList(), List.of("CodeSValue")));
            case "SearchAttendance.php":
                return Reply.xml(rows(table("attendance", p).filter(a -> a.get("Per_num").equals(arg(p, "personcode")))
                        .sorted(newestFirst("attendDay", "RecID")).toList(), ATTEND));
            case "SearchAttendList.php":   // prayname is not filtered on: the app filters by PrayName itself
                return Reply.xml(rows(table("attendance", p).filter(a -> inDates(a.get("attendDay"), arg(p, "keyword1"), arg(p, "keyword2")))
                        .sorted(newestFirst("attendDay", "RecID")).toList(), ATTEND));
            case "AttendanceInsert.php": {
                String person = arg(p, "personcode");
                String name2 = !arg(p, "username").isEmpty() ? arg(p, "username")
                        : members.stream().filter(m -> m.get("PER_NUM").equals(person)).map(m -> m.get("NAME")).findFirst().orElse("");
                Map<String, String> a = new LinkedHashMap<>();
                a.put("church", arg(p, "churchcode"));
                a.put("RecID", String.valueOf(nextId("attendance", "RecID")));
                a.put("Per_num", person);
                a.put("Per_name", name2);
                a.put("PrayName", arg(p, "prayname"));
                a.put("attendDay", normDate(arg(p, "attendday")));
                db.get("attendance").add(a);
                return Reply.xml(OK);
            }
            case "AttendanceDelete.php":
                return delete("attendance", "RecID", p);
            default:
                return Reply.notFound();
        }
    }

    static Reply members(Stream<Map<String, String>> hits) { return Reply.xml(rows(hits.toList(), MEMBER)); }

    /** Distinct values of one column, in first-seen order, as one-column rows named as. */
    static List<Map<String, String>> distinct(Stream<Map<String, String>> records, String col, String as) {
        return records.map(r -> r.get(col)).filter(v -> !v.isEmpty()).distinct().map(v -> Map.of(as, v)).collect(Collectors.toList());
    }

    /** Sets, on the record whose key column equals id, each column whose parameter was sent. */
    static Reply update(List<Map<String, String>> records, String keyCol, String id, Map<String, String> p, Map<String, String> paramToCol) {
        Optional<Map<String, String>> hit = records.stream().filter(r -> r.get(keyCol).equals(id)).findFirst();
        if (hit.isEmpty()) return Reply.xml(FAIL);
        paramToCol.forEach((param, col) -> { if (p.containsKey(param)) hit.get().put(col, p.get(param).trim()); });
        return Reply.xml(OK);
    }

    static Reply delete(String tableName, String keyCol, Map<String, String> p) {
        Set<Map<String, String>> hits = Collections.newSetFromMap(new IdentityHashMap<>());
        table(tableName, p).filter(r -> r.get(keyCol).equals(arg(p, "selectcode"))).forEach(hits::add);
        db.get(tableName).removeIf(hits::contains);
        return Reply.xml(hits.isEmpty() ? FAIL : OK);
    }

    static Reply photoApi(String name, Map<String, String> p) {
        switch (name) {
            case "photolist.php": {
                String person = p.getOrDefault("personcode", "0").trim();
                return Reply.xml(rows(table("photos", p).filter(r -> r.get("personcode").equals(person))
                        .sorted(newestFirst("imageDate", "RECID")).toList(), PHOTO));
            }
            case "photoInsert.php": {
                String url = arg(p, "imagefile");
                Map<String, String> r = new LinkedHashMap<>();
                r.put("church", arg(p, "churchcode"));
                r.put("RECID", String.valueOf(nextId("photos", "RECID")));
                r.put("personcode", p.getOrDefault("personcode", "0").trim());
                r.put("imageDate", arg(p, "currentdate"));
                r.put("imagefile", url);
                r.put("file", url.substring(url.lastIndexOf('/') + 1));
                r.put("filename", arg(p, "filename"));
                db.get("photos").add(r);
                return Reply.xml(OK);
            }
            case "photoDelete.php": {
                Map<String, String> q = new HashMap<>(p);
                q.put("selectcode", arg(p, "photoid"));
                return delete("photos", "RECID", q);
            }
            default:
                return Reply.notFound();
        }
    }

    /** Stores the uploaded file as /person/CHURCHCODE/FILENAME; answers "ok" + that folder, " fail!" without a file. */
    static Reply upload(Map<String, String> p, Map<String, Part> uploads) {
        Part file = uploads.get("userfile");
        String church = arg(p, "churchcode");
        String filename = file == null ? "" : file.filename().substring(Math.max(file.filename().lastIndexOf('/'), file.filename().lastIndexOf('\\')) + 1);
        if (filename.isEmpty() || church.isEmpty() || church.contains("/")) return Reply.text(200, " fail!");
        String folder = "/person/" + church + "/";
        files.put(folder + filename, file.data());
        return Reply.text(200, "ok" + folder);
    }
}
