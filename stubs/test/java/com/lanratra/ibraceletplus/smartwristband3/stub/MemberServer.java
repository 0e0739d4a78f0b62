/*
 * Stand-in for the member server (test side): one small HTTPS server on port 8081 of the address
 * that stubs/hosts points the app's api.*.example host names at (127.0.0.1). It answers every order the app sends,
 * whatever the path: a JSON POST {"action_cmd", "seq_id", "version", "body"} gets
 * {"error_code": "<code as a string>", "seq_id", "body"}; 200 is success, 41004 an unknown or
 * expired token ("tid"). It keeps members, tokens, profiles, follows, likes and uploaded fitness
 * records in memory and computes every answer from them. Besides the orders it answers the
 * firmware check (a form POST method=bracelet.firmwareupgrade, the product code as the last path
 * segment), the firmware download (GET /firmware/<versionCode>.bin), the app update check
 * (GET /update/...) and members' pictures (GET /picture/<memberid>), whose address member_info and
 * friends give as "headimg". Each start() begins with an empty server; stop() drops it.
 */
package com.lanratra.ibraceletplus.smartwristband3.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public final class MemberServer implements HttpHandler {

    public static final int PORT = 8081;

    static final String OK = "200";
    static final String BAD_REQUEST = "40001";
    static final String USER_EXISTS = "41001";
    static final String WRONG_LOGIN = "41002";
    static final String TOKEN_EXPIRED = "41004";
    static final String NO_SUCH_MEMBER = "41005";
    static final String FOLLOW_SELF = "41006";
    static final String ALREADY_LIKED = "41007";

    /** Fitness records of one download page; a page always holds whole upload batches. */
    static final int DOWNLOAD_PAGE = 200;
    static final long TOKEN_LIFETIME_MS = 30L * 24 * 3600 * 1000;

    private static MemberServer running;

    private final HttpServer http;
    private final Map<String, Member> membersByName = new LinkedHashMap<String, Member>();
    private final Map<String, Member> membersById = new LinkedHashMap<String, Member>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<String, Firmware> firmwareByProduct = new HashMap<String, Firmware>();
    private JSONObject appRelease;
    private byte[] newMemberPicture;
    private int nextMemberNo = 10001;

    static final class Member {
        final String memberid;
        final String uid;
        final String username;
        final String pwd;
        /** name, gender, height, weight, stride, birth and the other user_update fields. */
        final JSONObject profile = new JSONObject();
        final JSONObject device = new JSONObject();
        final Set<String> follows = new LinkedHashSet<String>();
        /** datestr -> memberids that liked this member's day. */
        final Map<String, Set<String>> likes = new HashMap<String, Set<String>>();
        /** mac_id|timestamp -> record, with the upload batch as "sync_key". */
        final Map<String, JSONObject> records = new LinkedHashMap<String, JSONObject>();
        int syncKey;
        long lastUploadSeconds;
        byte[] picture;
        long pictureTime;

        Member(String memberid, String uid, String username, String pwd) {
            this.memberid = memberid;
            this.uid = uid;
            this.username = username;
            this.pwd = pwd;
        }
    }

    static final class Session {
        final Member member;
        long expiresAt;

        Session(Member member, long expiresAt) {
            this.member = member;
            this.expiresAt = expiresAt;
        }
    }

    static final class Firmware {
        final String versionCode;
        final byte[] image;
        final String tips;

        Firmware(String versionCode, byte[] image, String tips) {
            this.versionCode = versionCode;
            this.image = image;
            this.tips = tips;
        }
    }

    /** An order's answer: its code and body. */
    static final class Reply {
        final String code;
        final JSONObject body;

        Reply(String code, JSONObject body) {
            this.code = code;
            this.body = body;
        }
    }

    private MemberServer() throws IOException {
        http = StubServers.listen("api.server.example", PORT, true, this, "member-server");
    }

    /** For tests: an order sent to this server as the app sends them; gives the answer's body. */
    public static JSONObject order(String action, JSONObject body) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL("https://api.server.example:" + PORT + "/ronaldo-member")
                    .openConnection();
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = http.getOutputStream()) {
                out.write(new JSONObject().put("action_cmd", action).put("body", body).toString().getBytes("UTF-8"));
            }
            return new JSONObject(read(http.getInputStream(), "UTF-8")).getJSONObject("body");
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts an empty member server, unless one is running. */
    public static synchronized void start() {
        if (running != null) {
            return;
        }
        try {
            running = new MemberServer();
        } catch (IOException e) {
            throw new IllegalStateException("member server: can't listen on port " + PORT, e);
        }
        running.http.start();
    }

    public static synchronized void stop() {
        if (running != null) {
            StubServers.close(running.http);
            running = null;
        }
    }

    private static synchronized MemberServer get() {
        if (running == null) {
            throw new IllegalStateException("member server not started");
        }
        return running;
    }

    /** Ends every session, so that each token the app holds answers 41004. */
    public static void expireTokens() {
        MemberServer server = get();
        synchronized (server) {
            for (Session session : server.sessions.values()) {
                session.expiresAt = 0;
            }
        }
    }

    /**
     * Publishes a firmware image. versionCode has the band's 12-character version form: characters
     * 4-7 are the product code it is offered for, 8 on the version.
     */
    public static void putFirmware(String versionCode, byte[] image, String tips) {
        MemberServer server = get();
        synchronized (server) {
            server.firmwareByProduct.put(versionCode.substring(4, 8), new Firmware(versionCode, image, tips));
        }
    }

    /** Publishes an app release for the update check. */
    public static void publishApp(int versionCode, String versionName, String updateContent) throws JSONException {
        MemberServer server = get();
        synchronized (server) {
            server.appRelease = new JSONObject()
                    .put("versionCode", versionCode)
                    .put("versionName", versionName)
                    .put("updateContent", updateContent);
        }
    }

    /** Gives the member (member id or user name) a picture (PNG or JPEG bytes). */
    public static void putPicture(String member, byte[] picture) throws IOException {
        MemberServer server = get();
        synchronized (server) {
            Member m = server.findMember(member);
            m.picture = picture;
            m.pictureTime = System.currentTimeMillis();
        }
    }

    /** The picture that each member registering from now on gets (the start's -Dpicture). */
    public static void putNewMembersPicture(byte[] picture) {
        MemberServer server = get();
        synchronized (server) {
            server.newMemberPicture = picture;
        }
    }

    // ---------------------------------------------------------------- HTTP

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod())) {
                if (path.startsWith("/firmware/")) {
                    Firmware firmware = firmwareByFile(path.substring("/firmware/".length()));
                    if (firmware == null) {
                        send(exchange, 404, "text/plain", "no such firmware".getBytes("UTF-8"));
                    } else {
                        send(exchange, 200, "application/octet-stream", firmware.image);
                    }
                } else if (path.startsWith("/update")) {
                    sendJson(exchange, 200, appUpdate(host));
                } else if (path.startsWith("/picture/")) {
                    byte[] picture = picture(path.substring("/picture/".length()));
                    if (picture == null) {
                        send(exchange, 404, "text/plain", "no such picture".getBytes("UTF-8"));
                    } else {
                        send(exchange, 200, "application/octet-stream", picture);
                    }
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
                }
                return;
            }
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String text = read(exchange.getRequestBody(), charsetOf(contentType));
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                Map<String, String> form = parseForm(text);
                if ("bracelet.firmwareupgrade".equals(form.get("method"))) {
                    String product = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8");
                    JSONObject info = firmwareInfo(product, host);
                    sendJson(exchange, info == null ? 404 : 200,
                            info == null ? new JSONObject().put("error", "no firmware for product " + product) : info);
                } else {
                    sendJson(exchange, 400, new JSONObject().put("error", "unknown method"));
                }
                return;
            }
            JSONObject order;
            try {
                order = new JSONObject(text);
            } catch (JSONException e) {
                sendJson(exchange, 200, answer(null, new Reply(BAD_REQUEST, error("not a JSON order"))));
                return;
            }
            JSONObject body = order.optJSONObject("body");
            Reply reply = dispatch(order.optString("action_cmd"), body == null ? new JSONObject() : body, host);
            sendJson(exchange, 200, answer(order.opt("seq_id"), reply));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        } finally {
            exchange.close();
        }
    }

    private static JSONObject answer(Object seqId, Reply reply) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("error_code", reply.code);
        if (seqId != null) {
            json.put("seq_id", seqId);
        }
        json.put("body", reply.body);
        return json;
    }

    private static String charsetOf(String contentType) {
        if (contentType != null) {
            int i = contentType.toLowerCase(Locale.ROOT).indexOf("charset=");
            if (i >= 0) {
                return contentType.substring(i + 8).trim();
            }
        }
        return "ISO-8859-1";
    }

    private static String read(InputStream in, String charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString(charset);
    }

    private static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes("UTF-8"));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    // ---------------------------------------------------------------- orders

    synchronized Reply dispatch(String action, JSONObject body, String host) throws Exception {
        if ("register".equals(action)) {
            return register(body);
        }
        if ("login".equals(action)) {
            return login(body);
        }
        Member member = authenticate(body.optString("tid"));
        if (member == null) {
            return new Reply(TOKEN_EXPIRED, error("token expired or unknown"));
        }
        if ("member_info".equals(action)) {
            return memberInfo(member, host);
        } else if ("user_update".equals(action)) {
            return userUpdate(member, body);
        } else if ("jpush_update".equals(action)) {
            member.device.put("phone_id", body.optString("phone_id"));
            member.device.put("registrationID", body.optString("registrationID"));
            return new Reply(OK, new JSONObject());
        } else if ("query_synckey".equals(action)) {
            return new Reply(OK, new JSONObject().put("sync_key", "100_" + member.syncKey));
        } else if ("friends".equals(action)) {
            return friends(member, host);
        } else if ("follow".equals(action)) {
            return follow(member, body.optString("qrcode").trim());
        } else if ("likes".equals(action)) {
            return like(member, body);
        } else if ("query_member_summary_bylist".equals(action)) {
            return summaries(member, body);
        } else if ("query_board_rank".equals(action)) {
            return boardRank(member, body);
        } else if ("query_board".equals(action)) {
            return board(body);
        } else if ("fitness_upload".equals(action)) {
            return upload(member, body);
        } else if ("fitness_download".equals(action)) {
            return download(member, body);
        }
        return new Reply(BAD_REQUEST, error("unknown action_cmd " + action));
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error_msg", message);
    }

    /** The app sends user names URL-encoded (and the register form sends the e-mail the same way). */
    private static String plain(String value) throws IOException {
        return URLDecoder.decode(value, "UTF-8");
    }

    private static String encoded(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private Member authenticate(String tid) {
        Session session = sessions.get(tid);
        if (session == null || session.expiresAt <= System.currentTimeMillis()) {
            return null;
        }
        return session.member;
    }

    private Reply register(JSONObject body) throws Exception {
        String username = plain(body.optString("username")).trim();
        String pwd = body.optString("pwd");
        if (username.length() == 0 || pwd.length() == 0) {
            return new Reply(BAD_REQUEST, error("username and pwd are needed"));
        }
        if (membersByName.containsKey(username.toLowerCase(Locale.ROOT))) {
            return new Reply(USER_EXISTS, error("username taken").put("activate_flag", 1));
        }
        int no = nextMemberNo++;
        Member member = new Member(String.valueOf(no), String.valueOf(no + 10000), username, pwd);
        member.device.put("phone_id", body.optString("phone_id"));
        member.device.put("device_name", body.optString("device_name"));
        member.picture = newMemberPicture;
        member.pictureTime = System.currentTimeMillis();
        membersByName.put(username.toLowerCase(Locale.ROOT), member);
        membersById.put(member.memberid, member);
        return new Reply(OK, new JSONObject().put("memberid", member.memberid).put("uid", member.uid));
    }

    private Reply login(JSONObject body) throws Exception {
        Member member = membersByName.get(plain(body.optString("username")).trim().toLowerCase(Locale.ROOT));
        if (member == null || !member.pwd.equals(body.optString("pwd"))) {
            return new Reply(WRONG_LOGIN, error("wrong username or password"));
        }
        String tid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(tid, new Session(member, System.currentTimeMillis() + TOKEN_LIFETIME_MS));
        return new Reply(OK, new JSONObject()
                .put("tid", tid)
                .put("memberid", member.memberid)
                .put("uid", member.uid)
                .put("username", encoded(member.username)));
    }

    private Reply memberInfo(Member member, String host) throws Exception {
        JSONObject info = new JSONObject().put("uid", member.uid);
        for (String key : new String[] {"gender", "height", "weight", "stride", "birth"}) {
            if (member.profile.has(key)) {
                info.put(key, member.profile.get(key));
            }
        }
        if (member.profile.has("name")) {
            info.put("name", encoded(member.profile.getString("name")));
        }
        if (member.picture != null) {
            info.put("headimg", pictureUrl(member, host));
        }
        return new Reply(OK, new JSONObject()
                .put("memberid", member.memberid)
                .put("userinfo", new JSONArray().put(info)));
    }

    private Reply userUpdate(Member member, JSONObject body) throws Exception {
        for (String key : new String[] {"gender", "height", "weight", "stride", "birth"}) {
            if (body.has(key)) {
                member.profile.put(key, String.valueOf(body.get(key)));
            }
        }
        if (body.has("name")) {
            member.profile.put("name", plain(body.getString("name")));
        }
        JSONArray names = body.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            String key = names.getString(i);
            if (key.startsWith("LT_")) {
                member.profile.put(key, body.get(key));
            }
        }
        return new Reply(OK, new JSONObject());
    }

    /** The address of the member's picture on this server, by the host name the app asked. */
    private static String pictureUrl(Member member, String host) {
        return "https://" + host + "/picture/" + member.memberid;
    }

    private synchronized byte[] picture(String memberid) {
        Member member = membersById.get(memberid);
        return member == null ? null : member.picture;
    }

    private Reply friends(Member member, String host) throws Exception {
        JSONArray friends = new JSONArray();
        List<Member> list = new ArrayList<Member>();
        list.add(member);
        for (String id : member.follows) {
            list.add(membersById.get(id));
        }
        for (Member friend : list) {
            friends.put(new JSONObject()
                    .put("memberid", friend.memberid)
                    .put("username", encoded(friend.username))
                    .put("name", encoded(friend.profile.optString("name")))
                    .put("remark", "")
                    .put("headimg", friend.picture == null ? "" : encoded(pictureUrl(friend, host)))
                    .put("headimg_updatetime", friend.pictureTime)
                    .put("last_upload_fitness_timestamp", friend.lastUploadSeconds));
        }
        return new Reply(OK, new JSONObject().put("friends", friends));
    }

    /** The QR code or id names the member by member id or by user name. */
    private Member findMember(String key) throws IOException {
        Member member = membersById.get(key);
        return member != null ? member : membersByName.get(plain(key).toLowerCase(Locale.ROOT));
    }

    private Reply follow(Member member, String qrcode) throws Exception {
        Member target = findMember(qrcode);
        if (target == null) {
            return new Reply(NO_SUCH_MEMBER, error("no member " + qrcode));
        }
        if (target == member) {
            return new Reply(FOLLOW_SELF, error("can't follow yourself"));
        }
        member.follows.add(target.memberid);
        return new Reply(OK, new JSONObject().put("memberid", target.memberid));
    }

    private static String datestr(JSONObject body) {
        String datestr = body.optString("datestr");
        return datestr.length() > 0 ? datestr : new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
    }

    private Reply like(Member member, JSONObject body) throws Exception {
        Member target = membersById.get(body.optString("memberid"));
        if (target == null) {
            return new Reply(NO_SUCH_MEMBER, error("no member " + body.optString("memberid")));
        }
        String day = datestr(body);
        Set<String> likers = target.likes.get(day);
        if (likers == null) {
            likers = new HashSet<String>();
            target.likes.put(day, likers);
        }
        if (!likers.add(member.memberid)) {
            return new Reply(ALREADY_LIKED, error("already liked"));
        }
        return new Reply(OK, new JSONObject().put("memberid", target.memberid).put("zan_number", likers.size()));
    }

    /** Steps and calories of a member's records on a day (the day of the record's local datetime). */
    private static double[] dayTotals(Member member, String day) {
        double steps = 0;
        double calories = 0;
        for (JSONObject record : member.records.values()) {
            if (record.optString("datetime").startsWith(day)) {
                steps += record.optDouble("step", 0);
                calories += record.optDouble("calories", 0);
            }
        }
        return new double[] {steps, calories};
    }

    private Reply summaries(Member member, JSONObject body) throws Exception {
        String day = datestr(body);
        JSONArray ids = body.optJSONArray("memberidlist");
        JSONArray summaries = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            Member other = membersById.get(ids.optString(i));
            if (other == null) {
                continue;
            }
            double[] totals = dayTotals(other, day);
            Set<String> likers = other.likes.get(day);
            summaries.put(new JSONObject()
                    .put("memberid", other.memberid)
                    .put("sum_step", (int) totals[0])
                    .put("sum_calories", totals[1])
                    .put("zan_number", likers == null ? 0 : likers.size())
                    .put("zan_enable", likers != null && likers.contains(member.memberid) ? 0 : 1));
        }
        return new Reply(OK, new JSONObject().put("membersummarys", summaries));
    }

    /** Members with steps on the day, most steps first (ties by member id). */
    private List<Member> boardOf(final String day) {
        final Map<Member, Integer> steps = new HashMap<Member, Integer>();
        List<Member> board = new ArrayList<Member>();
        for (Member member : membersById.values()) {
            int sum = (int) dayTotals(member, day)[0];
            if (sum > 0) {
                steps.put(member, sum);
                board.add(member);
            }
        }
        Collections.sort(board, new Comparator<Member>() {
            @Override
            public int compare(Member a, Member b) {
                int diff = steps.get(b) - steps.get(a);
                return diff != 0 ? diff : a.memberid.compareTo(b.memberid);
            }
        });
        return board;
    }

    private Reply boardRank(Member member, JSONObject body) throws Exception {
        String day = datestr(body);
        List<Member> board = boardOf(day);
        return new Reply(OK, new JSONObject()
                .put("rank", board.indexOf(member) + 1)
                .put("sum_step", (int) dayTotals(member, day)[0]));
    }

    private Reply board(JSONObject body) throws Exception {
        String day = datestr(body);
        List<Member> board = boardOf(day);
        int skip = Math.max(0, body.optInt("dataskip", 0));
        int limit = body.optInt("datalimit", 30);
        JSONArray list = new JSONArray();
        for (int i = skip; i < board.size() && i < skip + limit; i++) {
            Member member = board.get(i);
            JSONObject row = new JSONObject()
                    .put("memberid", member.memberid)
                    .put("username", encoded(member.username))
                    .put("sum_step", (int) dayTotals(member, day)[0]);
            if (member.profile.has("name")) {
                row.put("name", encoded(member.profile.getString("name")));
            }
            list.put(row);
        }
        return new Reply(OK, new JSONObject().put("memberlist", list).put("total", board.size()));
    }

    private Reply upload(Member member, JSONObject body) throws Exception {
        if (!"fitness".equals(body.optString("data_type"))) {
            return new Reply(BAD_REQUEST, error("data_type must be fitness"));
        }
        JSONArray datalist = body.optJSONArray("datalist");
        List<JSONObject> accepted = new ArrayList<JSONObject>();
        JSONArray ids = new JSONArray();
        for (int i = 0; datalist != null && i < datalist.length(); i++) {
            JSONObject record = datalist.optJSONObject(i);
            if (record == null || !record.has("id") || !record.has("mac_id") || !record.has("timestamp")
                    || record.optString("datetime").length() < 10) {
                continue;
            }
            accepted.add(record);
            ids.put(record.getString("id"));
        }
        if (!accepted.isEmpty()) {
            member.syncKey++;
            for (JSONObject record : accepted) {
                JSONObject stored = new JSONObject(record.toString()).put("sync_key", member.syncKey);
                String key = record.getString("mac_id") + "|" + record.getString("timestamp");
                member.records.remove(key);
                member.records.put(key, stored);
            }
            member.lastUploadSeconds = System.currentTimeMillis() / 1000;
        }
        return new Reply(OK, new JSONObject().put("ids", ids).put("sync_key", member.syncKey));
    }

    private Reply download(Member member, JSONObject body) throws Exception {
        if (!"fitness".equals(body.optString("data_type"))) {
            return new Reply(BAD_REQUEST, error("data_type must be fitness"));
        }
        int from = body.optInt("sync_key", 0);
        int target = body.optInt("target_key", member.syncKey);
        int upTo = Math.min(target, member.syncKey);
        TreeMap<Integer, List<JSONObject>> batches = new TreeMap<Integer, List<JSONObject>>();
        for (JSONObject record : member.records.values()) {
            int key = record.getInt("sync_key");
            if (key > from && key <= upTo) {
                if (!batches.containsKey(key)) {
                    batches.put(key, new ArrayList<JSONObject>());
                }
                batches.get(key).add(record);
            }
        }
        JSONArray datalist = new JSONArray();
        int reached = target;
        for (Map.Entry<Integer, List<JSONObject>> batch : batches.entrySet()) {
            if (datalist.length() >= DOWNLOAD_PAGE) {
                reached = batch.getKey() - 1;
                break;
            }
            for (JSONObject record : batch.getValue()) {
                datalist.put(new JSONObject()
                        .put("mac_id", record.getString("mac_id"))
                        .put("datetime", record.getString("datetime"))
                        .put("timestamp", Long.parseLong(record.getString("timestamp")))
                        .put("step", record.optInt("step"))
                        .put("heartrate", record.optInt("heartrate"))
                        .put("distance", record.optInt("distance"))
                        .put("calories", record.optInt("calories"))
                        .put("mode", record.optInt("mode")));
            }
        }
        return new Reply(OK, new JSONObject().put("datalist", datalist).put("sync_key", reached));
    }

    // ---------------------------------------------------------------- firmware and app update

    private synchronized Firmware firmwareByFile(String file) {
        for (Firmware firmware : firmwareByProduct.values()) {
            if ((firmware.versionCode + ".bin").equals(file)) {
                return firmware;
            }
        }
        return null;
    }

    private synchronized JSONObject firmwareInfo(String product, String host) throws Exception {
        Firmware firmware = firmwareByProduct.get(product);
        if (firmware == null) {
            return null;
        }
        return new JSONObject().put("updateInfo", new JSONObject()
                .put("versionCode", firmware.versionCode)
                .put("fwUrl", "https://" + host + "/firmware/" + encoded(firmware.versionCode) + ".bin")
                .put("updateTips", new JSONObject().put("default", firmware.tips)));
    }

    private synchronized JSONObject appUpdate(String host) throws Exception {
        if (appRelease == null) {
            return new JSONObject().put("hasUpdate", false);
        }
        return new JSONObject(appRelease.toString())
                .put("hasUpdate", true)
                .put("url", "https://" + host + "/update/" + appRelease.getString("versionName") + ".apk");
    }
}
