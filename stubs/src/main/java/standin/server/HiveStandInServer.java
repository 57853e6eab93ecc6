/*
 * Stand-in for the SDK's servers (sign-in, provisioning and maintenance, profiles, membership,
 * login center, promotion, billing receipts, install referrer, social graph, device management, and
 * the game shell's notice banner and hack-app list), which are not part of this project. A plain
 * HTTP server on 127.0.0.1 at a port chosen when it starts. It answers each
 * request of com.prilerex.hiveprotocol (a JSON POST to <base>[/<zone>]/<family>/<api>) with a JSON
 * answer built from that request: players, tokens and sessions it creates and remembers, lists
 * from hive-standin.json beside it. Pages under /web/ answer a plain HTML page. The SDK finds it
 * through its own setting: com.prilerex.hivecore.Configuration.mirrorUrl = server.url().
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ids are kept apart by range: players count up from 10000001, guest uids from 700000001, new
 * device ids from 500000001, and a player's uid is its id plus 900000000.
 */
public final class HiveStandInServer {

    /** Key of an answer sent as plain text rather than JSON (Notice reads "OK" from its action and open calls). */
    private static final String PLAIN = "text/plain";

    private final HttpServer http;
    private final JSONObject data;
    private final Map<Long, JSONObject> players = new HashMap<>();
    private final Map<String, Long> guests = new HashMap<>();          // did -> player id
    private final Map<String, Long> accounts = new HashMap<>();        // "idp_id:idp_user_id" -> player id
    private final Map<Long, String> uids = new HashMap<>();            // player id (vid) -> login center uid
    private final Map<String, String> idpTokens = new HashMap<>();     // token from get_auth_idp_token -> idp code
    private final Set<String> purchased = new HashSet<>();             // receipts the store sold
    private final Map<String, JSONObject> received = new HashMap<>();  // "family/api" -> last request
    private final Map<Long, Set<String>> friends = new HashMap<>();    // player id -> uids befriended
    private final Map<Long, Set<String>> invited = new HashMap<>();    // player id -> uids invited
    private final Map<String, List<JSONObject>> inbox = new HashMap<>(); // uid -> messages and friend requests
    private final Map<String, JSONObject> saveData = new HashMap<>();  // uid -> saved game data
    private final Map<String, byte[]> images = new HashMap<>();        // image id -> uploaded bytes
    private final Map<String, String> guestKeys = new HashMap<>();     // guest uid -> key to sign in with
    private final Map<Long, List<JSONObject>> devices = new HashMap<>(); // player id -> registered devices
    private final Map<Long, String> authCodes = new HashMap<>();       // player id -> code last sent to its phone
    private final Set<String> verified = new HashSet<>();              // "player id:did" that entered the right code
    private final Map<String, Integer> noticeCalls = new HashMap<>();  // "api pid bid" -> Notice's action and open calls
    private final Map<String, Integer> noticeRewards = new HashMap<>(); // "appid udid" -> reward earned, not yet paid
    private final Random random = new Random();
    private long nextDeviceSeq = 1L;
    private long nextGuestUid = 700000001L;
    private long nextPlayerId = 10000001L;
    private long nextDeviceId = 500000001L;
    private int[] marketIds;                                            // markets a test named, or null
    private double lebiBalance;                                        // unpaid until a test tops it up
    private String web = "";                                           // pages' address for the current request

    private HiveStandInServer() throws IOException {
        data = load();
        // Port 0 lets the system pick a free port, and binding the loopback address keeps the
        // server off other hosts. A backlog of 0 takes the system default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One context for "/" takes every path. With no executor set, HttpServer runs requests one
        // at a time on its own thread. Tests call the hooks from other threads, so shared state is
        // only touched inside synchronized code.
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on 127.0.0.1 at a free port. */
    public static HiveStandInServer start() throws IOException {
        return new HiveStandInServer();
    }

    /** The base address to put in the SDK's mirrorUrl setting. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Test hook: the billing server lists these markets (IAPV4Type ids) instead of the data file's. */
    public synchronized void setMarketIds(int... ids) {
        marketIds = ids;
    }

    /** Records a receipt as sold by the store. Only a test's own call does this. */
    public synchronized void addPurchase(String receipt) {
        purchased.add(receipt);
    }

    /** The last request that came in for family/api, or null. */
    public synchronized JSONObject lastRequest(String family, String api) {
        return received.get(family + "/" + api);
    }

    /** Sets the Lebi wallet's balance. Only a test's own call does this. */
    public synchronized void setLebiBalance(double balance) {
        lebiBalance = balance;
    }

    /** The code last sent to the player's phone, as the player reads it there; null when none is pending. */
    public synchronized String authCode(long playerId) {
        return authCodes.get(playerId);
    }

    /** How many times Notice sent api ("action.c2s" or "open.c2s") for the banner pid/bid. */
    public synchronized int noticeCalls(String api, int pid, int bid) {
        return noticeCalls.getOrDefault(api + " " + pid + " " + bid, 0);
    }

    /** Registers a device of the player, as a verified registration from that did does. Only a test's own call does this. */
    public synchronized void addDevice(long playerId, String did, String deviceName) throws JSONException {
        register(playerId, did, deviceName);
    }

    private static JSONObject load() throws IOException {
        // The name resolves against this class's package, so the file sits at
        // standin/server/hive-standin.json on the classpath.
        try (InputStream in = HiveStandInServer.class.getResourceAsStream("hive-standin.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // Wrapped so that start() only has to declare IOException.
            throw new IOException("hive-standin.json: " + e, e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        // A new connection per request: a kept-alive one may be closed by this server as the SDK reuses it.
        exchange.getResponseHeaders().set("Connection", "close");
        String type;
        String answer;
        // "/web/" may come anywhere in the path, so pages work under a zone prefix too. A path
        // that is not a known image gets the HTML page.
        int page = path.indexOf("/web/");
        byte[] image = page >= 0 ? image(path) : null;
        if (image != null) {
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            exchange.sendResponseHeaders(200, image.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(image);
            }
            return;
        }
        if (page >= 0) {
            type = "text/html; charset=utf-8";
            // 5 is the length of "/web/": "/z1/web/promotion/abc" gives the heading
            // "promotion/abc".
            answer = "<html><body><h1>" + path.substring(page + 5) + "</h1></body></html>";
        } else {
            type = "application/json; charset=utf-8";
            // "/z1/authv4/signin" splits to ["", "z1", "authv4", "signin"], giving family "authv4"
            // and api "signin". "/" splits to an empty array, so both are empty and the request
            // ends as an unknown api.
            String[] parts = path.split("/");
            String family = parts.length >= 2 ? parts[parts.length - 2] : "";
            String api = parts.length >= 1 ? parts[parts.length - 1] : "";
            JSONObject answerJson;
            try {
                // An empty body counts as {}. A body that is not JSON answers 4000.
                JSONObject request = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
                synchronized (this) {
                    received.put(family + "/" + api, request);
                    // Strips "/<family>/<api>" (the 2 is for its two slashes). "/z1/authv4/signin"
                    // is 17 long, minus 6 + 6 + 2, leaving "/z1", so web becomes url() +
                    // "/z1/web/". Math.max keeps "/" from going negative. This must be set before
                    // answer(), because the handlers build page addresses from it.
                    web = url() + path.substring(0, Math.max(0, path.length() - family.length() - api.length() - 2)) + "/web/";
                    // Without an Authorization header this is null, and every call that needs a
                    // session answers 7001.
                    answerJson = answer(family, api, request, exchange.getRequestHeaders().getFirst("Authorization"));
                }
            } catch (JSONException e) {
                answerJson = fail(4000, "invalid request: " + e.getMessage());
            }
            answer = answerJson.toString();
            // A handler that puts the PLAIN key gets its text sent as-is instead of the JSON.
            if (answerJson.has(PLAIN)) {
                type = "text/plain; charset=utf-8";
                answer = answerJson.optString(PLAIN);
            }
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject answer(String family, String api, JSONObject req, String authorization) throws JSONException {
        // The game shell's calls are routed before the appid check, because WrapperProtection's
        // check sends an empty body.
        if (api.endsWith(".c2s")) return c2s(family + "/" + api, req);
        if (req.optString("appid").isEmpty()) {
            return fail(4001, "appid is required");
        }
        switch (family) {
            case "authv4": return authv4(api, req, authorization);
            case "provision": return provision(api, req);
            case "profile": return profile(api, req, authorization);
            case "membership": return session(req, authorization);
            case "adultconfirm": return adultCheck(req);
            case "logincenter": return loginCenter(api, req);
            case "promotion": return promotion(api, req);
            case "iapv4": return iapv4(api, req);
            case "inapp": return inapp(api, req);
            // Social calls are routed by the body's "path" field, not by the URL's api.
            case "social": return social(req.optString("path"), req, authorization);
            case "devicemanagement": return deviceManagement(api, req, authorization);
            case "activeuser": return req.optString("referrer").isEmpty() ? fail(4001, "referrer is required") : ok();
            default: return fail(4004, "unknown api " + family + "/" + api);
        }
    }

    // ---- sign-in (authv4) ----

    private JSONObject authv4(String api, JSONObject req, String authorization) throws JSONException {
        String did = req.optString("did");
        String idpId = req.optString("idp_id");
        String idpUserId = req.optString("idp_user_id");
        // A custom auth key replaces the idp, so its account key is "CUSTOM:<key>".
        if (!req.optString("custom_auth_key").isEmpty()) {
            idpId = "CUSTOM";
            idpUserId = req.optString("custom_auth_key");
        }
        switch (api) {
            case "idp": {
                JSONArray list = new JSONArray();
                JSONArray names = data.getJSONArray("idp_list");
                for (int i = 0; i < names.length(); i++) list.put(new JSONObject().put("idp_id", names.getString(i)));
                return ok().put("data", list);
            }
            case "blacklist": {
                JSONObject blacklist = data.getJSONObject("blacklist");
                if (contains(blacklist.getJSONArray("did"), did)) {
                    return fail(2001, "blocked").put("block", blacklist.getJSONObject("block"));
                }
                return ok();
            }
            case "signin": {
                // Guests are keyed by did alone: the same did always gets the same player, and
                // requests without a did all share the player of the empty did.
                Long id = guests.get(did);
                JSONObject player = id == null ? null : players.get(id);
                // A deleted player is gone from players, so its did gets a new player here.
                if (player == null) {
                    player = newPlayer(did);
                    guests.put(did, player.getLong("player_id"));
                }
                return signedIn(player);
            }
            case "signin_idp":
            case "custom_auth_signin_idp": {
                if (idpUserId.isEmpty()) return fail(4001, "idp_user_id is required");
                Long id = accounts.get(idpId + ":" + idpUserId);
                JSONObject player = id == null ? null : players.get(id);
                if (player == null) {
                    player = newPlayer(did);
                    // The new player is not put in guests, so a later guest sign-in from the same
                    // did makes a separate player.
                    bind(player, idpId, idpUserId);
                }
                return signedIn(player);
            }
            case "get_auth_idp_token": {
                String token = UUID.randomUUID().toString();
                idpTokens.put(token, req.optString("idp_code"));
                return ok().put("idp_token", token);
            }
            case "get_auth_idp": {
                // Only the token's existence is checked. The player is looked up by the request's
                // idp_id and idp_user_id, not the stored idp code, and the token stays valid for
                // later calls.
                if (!idpTokens.containsKey(req.optString("idp_token"))) return fail(7002, "unknown idp token");
                Long id = accounts.get(idpId + ":" + idpUserId);
                JSONObject player = id == null ? null : players.get(id);
                if (player == null) {
                    player = newPlayer(did);
                    bind(player, idpId, idpUserId);
                }
                return signedIn(player);
            }
            case "is_gamer_id": {
                // An account without a player yet first picks its gamer id on the gamer-id page.
                boolean known = accounts.containsKey(idpId + ":" + idpUserId);
                JSONObject answer = ok().put("is_gamer_id", known);
                return known ? answer : answer.put("gamer_id_url", web + "authv4/gamer_id").put("signature", UUID.randomUUID().toString());
            }
            case "get_idp_uid": {
                JSONArray list = new JSONArray();
                // A comma-separated list: "a, b" looks up "a" and "b", and ids with no player are
                // left out of the answer.
                for (String userId : idpUserId.split(",")) {
                    Long id = accounts.get(idpId + ":" + userId.trim());
                    if (id != null) list.put(new JSONObject().put("idp_user_id", userId.trim()).put("player_id", id));
                }
                return ok().put("data", list);
            }
            default:
                break;
        }
        // Every other sign-in request acts on a signed-in player.
        JSONObject player = authorized(req, authorization);
        if (player == null) return fail(7001, "invalid session");
        switch (api) {
            case "signin_player":
                return current(player);
            case "connect":
            case "custom_auth_connect": {
                Long owner = accounts.get(idpId + ":" + idpUserId);
                // owner is a Long and the other side a long, so this compares values, not
                // references.
                if (owner != null && owner != player.getLong("player_id")) {
                    // result_code 1002 replaces current()'s 0. The account stays with its owner
                    // and this player is left as it was.
                    return current(player).put("result_code", 1002).put("result_msg", "account belongs to another player")
                            .put("conflict_player", publicPlayer(players.get(owner)));
                }
                bind(player, idpId, idpUserId);
                return current(player);
            }
            case "disconnect":
                // Removes the player's entry for idp_id whatever its user id, but only the account
                // key of the given idp_user_id.
                player.getJSONObject("idp").remove(idpId);
                accounts.remove(idpId + ":" + idpUserId);
                return current(player);
            case "select_idp": {
                JSONObject chosen = req.optJSONObject("player");
                if (chosen == null) return fail(4001, "player is required");
                Long other = accounts.get(chosen.optString("idp_id") + ":" + chosen.optString("idp_user_id"));
                // Moves the account: the other player loses the idp, then bind() points the
                // account key at this player.
                if (other != null && players.containsKey(other)) players.get(other).getJSONObject("idp").remove(chosen.optString("idp_id"));
                bind(player, chosen.optString("idp_id"), chosen.optString("idp_user_id"));
                return current(player);
            }
            case "get_policy":
                return ok().put("policy_type", req.optString("policy_type")).put("agreed", false);
            case "get_hivetalkplus_login_token":
                return ok().put("login_token", "talkplus-" + player.getLong("player_id") + "-" + UUID.randomUUID());
            case "player_delete": {
                long id = player.getLong("player_id");
                players.remove(id);
                // Removes one guest entry mapping to the id, and every account mapping to it. The
                // player's token dies with it, since authorized() no longer finds the player.
                guests.values().remove(id);
                accounts.values().removeIf(v -> v == id);
                return ok();
            }
            default:
                return fail(4004, "unknown api authv4/" + api);
        }
    }

    private JSONObject newPlayer(String did) throws JSONException {
        long id = nextPlayerId++;
        JSONObject player = new JSONObject().put("player_id", id).put("did", did)
                .put("player_name", "Player " + id).put("player_img_url", "").put("idp", new JSONObject());
        players.put(id, player);
        return player;
    }

    private void bind(JSONObject player, String idpId, String idpUserId) throws JSONException {
        player.getJSONObject("idp").put(idpId, idpUserId);
        accounts.put(idpId + ":" + idpUserId, player.getLong("player_id"));
    }

    /** A fresh session for the player: a new token each sign-in. */
    private JSONObject signedIn(JSONObject player) throws JSONException {
        // Replacing the token makes every earlier session of this player answer 7001.
        player.put("player_token", UUID.randomUUID().toString());
        return current(player);
    }

    /** The player's current session; the calls of a signed-in player keep its token. */
    private JSONObject current(JSONObject player) throws JSONException {
        return ok().put("player_id", player.getLong("player_id")).put("player_token", player.getString("player_token"))
                .put("did", player.optString("did")).put("player_name", player.optString("player_name"))
                .put("player_img_url", player.optString("player_img_url")).put("data", linked(player));
    }

    private JSONObject publicPlayer(JSONObject player) throws JSONException {
        return new JSONObject().put("player_id", player.getLong("player_id")).put("player_name", player.optString("player_name"))
                .put("player_img_url", player.optString("player_img_url")).put("data", linked(player));
    }

    /**
     * One entry per idp_id, because the idp object holds one user id for each idp.
     */
    private static JSONArray linked(JSONObject player) throws JSONException {
        JSONArray list = new JSONArray();
        JSONObject idp = player.getJSONObject("idp");
        for (Iterator<String> names = idp.keys(); names.hasNext(); ) {
            String name = names.next();
            list.put(new JSONObject().put("player_id", player.getLong("player_id")).put("idp_id", name).put("idp_user_id", idp.getString(name)));
        }
        return list;
    }

    /** The player named by player_id whose current token is the Authorization header, or null. */
    private JSONObject authorized(JSONObject req, String authorization) {
        // A missing player_id reads as 0, which no player has.
        JSONObject player = players.get(req.optLong("player_id"));
        if (player == null || authorization == null || !authorization.equals(player.optString("player_token"))) return null;
        return player;
    }

    // ---- provisioning ----

    private JSONObject provision(String api, JSONObject req) throws JSONException {
        JSONObject answer = ok();
        switch (api) {
            case "get_maintenance": {
                // Maintenance is listed per server_id; an unknown one gets an empty list.
                JSONArray list = data.getJSONObject("maintenance").optJSONArray(req.optString("server_id"));
                return answer.put("maintenance", list == null ? new JSONArray() : list);
            }
            case "integration": {
                // A device without an id gets a new one.
                String did = req.optString("did");
                if (did.isEmpty()) did = String.valueOf(nextDeviceId++);
                return answer.put("did", did).put("maintenance", new JSONArray());
            }
            case "get_agreement":
            case "get_blocked_country":
                return answer.put("maintenance", new JSONArray());
            case "metadata_init_interaction":
                return answer.put("maintenance", new JSONArray()).put("metadata", data.getJSONObject("metadata"));
            case "get_whitelist_domain":
                return answer.put("domains", data.getJSONArray("whitelist_domain"));
            case "add_download":
            case "add_set_info":
                return req.optString("did").isEmpty() ? fail(4001, "did is required") : answer;
            default:
                return fail(4004, "unknown api provision/" + api);
        }
    }

    // ---- profiles and sessions ----

    private JSONObject profile(String api, JSONObject req, String authorization) throws JSONException {
        if (api.equals("get_player")) {
            // Needs no session. Unknown ids are skipped, so the answer may be shorter than the
            // request.
            JSONArray ids = req.optJSONArray("player_id");
            JSONArray list = new JSONArray();
            for (int i = 0; ids != null && i < ids.length(); i++) {
                JSONObject player = players.get(ids.optLong(i));
                if (player != null) list.put(publicPlayer(player));
            }
            return ok().put("data", list);
        }
        JSONObject player = authorized(req, authorization);
        if (player == null) return fail(7001, "invalid session");
        // Any profile api may rename the player. "upload" takes the image address from the
        // request, while "upload_file" points at a page under web and keeps no bytes.
        if (!req.optString("profile_name").isEmpty()) player.put("player_name", req.getString("profile_name"));
        if (api.equals("upload")) {
            player.put("player_img_url", req.optString("profile_img"));
        } else if (api.equals("upload_file")) {
            player.put("player_img_url", web + "profile/" + player.getLong("player_id") + ".png");
        }
        return ok().put("data", new JSONArray().put(publicPlayer(player)));
    }

    private JSONObject session(JSONObject req, String authorization) throws JSONException {
        JSONObject player = authorized(req, authorization);
        // Both the Authorization header and the body's player_token must be the player's current
        // token.
        if (player == null || !req.optString("player_token").equals(authorization)) return fail(7001, "invalid session");
        return ok().put("session_key", UUID.randomUUID().toString());
    }

    private JSONObject adultCheck(JSONObject req) throws JSONException {
        // This api takes its session from vid and vid_sessionkey in the body, not from the header.
        JSONObject player = players.get(req.optLong("vid"));
        if (player == null || !req.optString("vid_sessionkey").equals(player.optString("player_token"))) {
            // The verdict of this api is its result field: neither "Y" nor "N" is a refusal.
            return ok().put("result", "E").put("result_msg", "invalid session");
        }
        boolean ask = contains(data.getJSONArray("adult_check_country"), req.optString("country"));
        return ok().put("result", ask ? "Y" : "N").put("auth_url", ask ? web + "adultconfirm/auth" : "");
    }

    private JSONObject loginCenter(String api, JSONObject req) throws JSONException {
        JSONArray list = new JSONArray();
        if (api.equals("get_uid")) {
            for (String vid : ids(req.opt("vid"))) {
                Long id = parseLong(vid);
                if (id == null || !players.containsKey(id)) {
                    list.put("0");
                } else {
                    // Same rule as uidOf: vid 10000001 gives uid "910000001". An unknown or
                    // non-numeric vid gives "0" in its place, so the answer keeps the request's
                    // order and length.
                    uids.putIfAbsent(id, String.valueOf(id + 900000000L));
                    list.put(uids.get(id));
                }
            }
            return ok().put("uid_list", list);
        }
        if (api.equals("get_vid")) {
            for (String uid : ids(req.opt("uid"))) {
                String vid = "0";
                // Finds only uids already handed out by get_uid or uidOf; others answer "0".
                for (Map.Entry<Long, String> e : uids.entrySet()) if (e.getValue().equals(uid)) vid = String.valueOf(e.getKey());
                list.put(vid);
            }
            return ok().put("vid_list", list);
        }
        return fail(4004, "unknown api logincenter/" + api);
    }

    // ---- promotion ----

    private JSONObject promotion(String api, JSONObject req) throws JSONException {
        JSONObject promotion = data.getJSONObject("promotion");
        switch (api) {
            case "init": {
                JSONObject asked = req.optJSONObject("promotion");
                // The fields are read from a nested "promotion" object when one is sent, otherwise
                // from the top level. An empty value means no filter.
                String type = asked != null ? asked.optString("type_webview") : req.optString("type_webview");
                String key = asked != null ? asked.optString("content_key") : req.optString("content_key");
                JSONArray list = new JSONArray();
                JSONArray images = new JSONArray();
                JSONArray all = promotion.getJSONArray("webview");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject view = all.getJSONObject(i);
                    if (!type.isEmpty() && !type.equals(view.optString("type_webview"))) continue;
                    if (!key.isEmpty() && !key.equals(view.optString("content_key"))) continue;
                    // A copy, so adding url never changes the data file's view object.
                    list.put(new JSONObject(view.toString()).put("url", web + "promotion/" + view.optString("content_key")));
                    images.put(web + "promotion/" + view.optString("content_key") + ".png");
                }
                // No view under the content key asked for: the key is unknown.
                if (!key.isEmpty() && list.length() == 0) return fail(4004, "unknown content key " + key);
                return ok().put("webview", list).put("count", list.length()).put("use_cutout", false)
                        .put("image_list", images);
            }
            case "banner":
            case "banner_list": {
                // The banners of the campaign and banner types asked for; "all" lets every one through.
                boolean list = api.equals("banner_list");
                // An empty value matches only banners whose field is empty too.
                String camp = req.optString(list ? "promotion_type" : "type_camp");
                String kind = req.optString(list ? "banner_type" : "type_banner");
                JSONArray banners = new JSONArray();
                JSONArray all = promotion.getJSONArray("banner");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject banner = all.getJSONObject(i);
                    if ((camp.equals("all") || camp.equals(banner.optString("type_camp")))
                            && (kind.equals("all") || kind.equals(banner.optString("type_banner")))) banners.put(banner);
                }
                return ok().put("data", banners);
            }
            case "badge":
                return ok().put("badge", promotion.getJSONArray("badge"));
            case "review":
                return merge(ok(), promotion.getJSONObject("review"));
            case "more_games":
                return merge(ok(), promotion.getJSONObject("more_games"));
            case "ua_user":
                return ok().put("data", promotion.getJSONObject("ua_user"));
            case "ua_sender_info":
                return ok().put("result_status", 0).put("sender_vid", "");
            case "coupon": {
                String coupon = req.optString("coupon_id");
                JSONArray coupons = promotion.getJSONArray("coupon");
                for (int i = 0; i < coupons.length(); i++) {
                    // Coupons are not used up: the same one is accepted on every call.
                    if (coupons.getString(i).equals(coupon)) return ok().put("coupon_id", coupon);
                }
                return fail(4100, "unknown coupon " + coupon);
            }
            case "news_navigation": {
                // Works on a copy, because prefixing the urls in place would prefix them again on
                // every call.
                JSONObject navigation = new JSONObject(promotion.getJSONObject("navigation").toString());
                JSONArray menus = navigation.getJSONArray("menu_list");
                for (int i = 0; i < menus.length(); i++) {
                    JSONObject contents = menus.getJSONObject(i).optJSONObject("contents");
                    if (contents != null && !contents.optString("url").isEmpty()) {
                        contents.put("url", web + "promotion/" + contents.getString("url"));
                    }
                }
                return ok().put("result", navigation);
            }
            case "review_click":
            case "more_games_click":
            case "video_end":
            case "video_close":
            case "cpi":
                return ok();
            default:
                return fail(4004, "unknown api promotion/" + api);
        }
    }

    // ---- the game shell's servers (wrapper.module.Notice, WrapperProtection) ----

    /**
     * Notice's banner list is the data file's for the request's app id, its images served from
     * notice/ beside it. Action and open are counted per pid and bid of a listed banner and answer
     * plain text ("OK", or "FAIL|1" for a banner not listed); an action earns the banner's reward for
     * the app id and udid, which get_reward pays out once. WrapperProtection's check sends nothing
     * and gets the data file's period and package names.
     */
    private JSONObject c2s(String api, JSONObject req) throws JSONException {
        // WrapperProtection's check ignores the request.
        if (api.equals("protect/check.c2s")) return merge(ok(), data.getJSONObject("protect"));
        // Banners are looked up by appid. An unknown appid lists nothing and gets no reward.
        JSONObject notice = data.getJSONObject("notice").optJSONObject(req.optString("appid"));
        JSONArray banners = notice == null ? new JSONArray() : notice.getJSONArray("banner");
        // Rewards are kept per "appid udid".
        String player = req.optString("appid") + " " + req.optString("udid");
        switch (api) {
            case "promotion/request.c2s": {
                JSONArray list = new JSONArray();
                for (int i = 0; i < banners.length(); i++) {
                    String image = web + "notice/" + banners.getJSONObject(i).getString("image");
                    // A copy, so the data file's banner is never changed. One image serves all
                    // three orientations.
                    list.put(new JSONObject(banners.getJSONObject(i).toString())
                            .put("imageurl_ver", image).put("imageurl_hor", image).put("imageurl_pad", image));
                }
                return merge(ok(), notice == null ? new JSONObject() : notice).put("count", list.length()).put("banner", list);
            }
            case "promotion/action.c2s":
            case "promotion/open.c2s":
                for (int i = 0; i < banners.length(); i++) {
                    JSONObject banner = banners.getJSONObject(i);
                    if (banner.getInt("pid") != req.optInt("pid") || banner.getInt("bid") != req.optInt("bid")) continue;
                    // substring(10) drops "promotion/", making keys like "action.c2s 3 7", the
                    // form noticeCalls() reads.
                    noticeCalls.merge(api.substring(10) + " " + req.optInt("pid") + " " + req.optInt("bid"), 1, Integer::sum);
                    // A banner without a reward adds 0. Only action earns, and only for the first
                    // listed banner that matches.
                    if (api.equals("promotion/action.c2s")) noticeRewards.merge(player, banner.optInt("reward"), Integer::sum);
                    return new JSONObject().put(PLAIN, "OK");
                }
                return new JSONObject().put(PLAIN, "FAIL|1");
            case "promotion/get_reward.c2s": {
                // remove() pays the reward out once. Nothing earned, or a total of 0, answers
                // result 1.
                Integer amount = noticeRewards.remove(player);
                return amount == null || amount == 0 ? new JSONObject().put("result", 1).put("message", "no reward earned")
                        : new JSONObject().put("result", 0).put("amount", amount);
            }
            default:
                return fail(4004, "unknown api " + api);
        }
    }

    // ---- social graph ----

    private synchronized byte[] image(String path) throws IOException {
        if (path.contains("/web/notice/")) {
            // Notice images are classpath resources under this class's package:
            // ".../web/notice/a.jpg" reads standin/server/notice/a.jpg. A missing one falls back
            // to the HTML page.
            try (InputStream in = HiveStandInServer.class.getResourceAsStream(path.substring(path.indexOf("/web/") + 5))) {
                return in == null ? null : in.readAllBytes();
            }
        }
        int at = path.indexOf("/web/social/image/");
        return at < 0 ? null : images.get(path.substring(at + "/web/social/image/".length()));
    }

    private String uidOf(long playerId) {
        // Assigned on first use with the same rule as get_uid, so both always give the same uid.
        return uids.computeIfAbsent(playerId, id -> String.valueOf(id + 900000000L));
    }

    private JSONObject profileOf(JSONObject player) throws JSONException {
        long id = player.getLong("player_id");
        return new JSONObject().put("uid", uidOf(id)).put("vid", String.valueOf(id)).put("id", String.valueOf(id))
                .put("name", player.optString("player_name")).put("picture", player.optString("player_img_url"))
                .put("comment", player.optString("comment")).put("relation", "hive").put("game_friend", true);
    }

    /** The profile of a uid: a member of the data file or a player of this server; null if none. */
    private JSONObject user(String uid) throws JSONException {
        // Data file members are searched first, so a member wins over a player with the same uid.
        JSONArray members = data.getJSONObject("social").getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).optString("uid").equals(uid)) return members.getJSONObject(i);
        }
        for (JSONObject player : players.values()) {
            // uidOf gives every player a uid as a side effect of this search.
            if (uidOf(player.getLong("player_id")).equals(uid)) return profileOf(player);
        }
        return null;
    }

    private JSONArray users(Iterable<String> uidList, int limit) throws JSONException {
        JSONArray list = new JSONArray();
        for (String uid : uidList) {
            JSONObject user = user(uid);
            // A limit of 0 or less means no limit. Unknown uids are skipped and don't count
            // towards it.
            if (user != null && (limit <= 0 || list.length() < limit)) list.put(user);
        }
        return list;
    }

    private static Set<String> of(Map<Long, Set<String>> map, long id) {
        // Creates an empty set on first use and returns the stored set, so additions to it are
        // kept.
        return map.computeIfAbsent(id, k -> new HashSet<>());
    }

    /** The graph apis of the signed-in player (guest keys and device checks need no player). */
    private JSONObject social(String path, JSONObject req, String authorization) throws JSONException {
        switch (path) {
            case "guest/key": {
                String guest = req.optString("guest_uid");
                // Reuses the given guest uid or makes a new one. A new key replaces the guest's
                // old one.
                if (guest.isEmpty()) guest = String.valueOf(nextGuestUid++);
                String key = UUID.randomUUID().toString();
                guestKeys.put(guest, key);
                return ok().put("guest_uid", guest).put("key", key);
            }
            case "guest/generate": {
                String guest = String.valueOf(nextGuestUid++);
                // The public key itself is stored as the key, so a login must send it back as the
                // signature.
                guestKeys.put(guest, req.optString("public_key"));
                return ok().put("guest_uid", guest);
            }
            case "guest/login": {
                String guest = req.optString("guest_uid");
                String key = guestKeys.get(guest);
                if (key == null || !key.equals(req.optString("signature"))) return fail(4003, "invalid signature");
                // The key is dropped once used, so each key signs in one time.
                guestKeys.remove(guest);
                return ok().put("uid", guest).put("sessionkey", UUID.randomUUID().toString())
                        .put("peppermint_guest", UUID.randomUUID().toString());
            }
            case "guest/status_savedata":
                return ok().put("has_savedata", saveData.containsKey(req.optString("uid")));
            case "device/registered":
                // A did is registered once it has signed in as a guest.
                return ok().put("registered", guests.containsKey(req.optString("did")));
            default:
                break;
        }
        JSONObject player = authorized(req, authorization);
        if (player == null) return fail(7001, "invalid session");
        long id = player.getLong("player_id");
        String me = uidOf(id);
        JSONArray members = data.getJSONObject("social").getJSONArray("members");
        switch (path) {
            case "user/me":
                return ok().put("user", profileOf(player));
            case "user/modify_info":
                if (req.optString("name").trim().isEmpty()) return fail(4001, "name is required");
                player.put("player_name", req.getString("name"));
                return ok().put("user", profileOf(player));
            case "friends": {
                String type = req.optString("type");
                List<String> list = new ArrayList<>();
                // "invited" lists invitees only. "allgame" lists every member, "ingame" members
                // with game_friend, and any other type members without it. Friends this player
                // requested are added unless the type is "outgame".
                if (type.equals("invited")) {
                    list.addAll(of(invited, id));
                } else {
                    for (int i = 0; i < members.length(); i++) {
                        boolean game = members.getJSONObject(i).optBoolean("game_friend");
                        if (type.equals("allgame") || game == type.equals("ingame")) list.add(members.getJSONObject(i).optString("uid"));
                    }
                    if (!type.equals("outgame")) list.addAll(of(friends, id));
                }
                return ok().put("data", users(list, req.optInt("limit")));
            }
            case "message/get_invitations": {
                JSONArray list = users(of(invited, id), req.optInt("limit"));
                return ok().put("data", list).put("count", list.length());
            }
            case "users":
                return ok().put("data", users(ids(req.opt("uid_list")), 0));
            case "profile/get_user": {
                JSONArray list = new JSONArray();
                for (String uid : ids(req.opt("uid_list"))) {
                    JSONObject user = user(uid);
                    if (user == null) continue;
                    list.put(new JSONObject().put("user_id", uid).put("player_id", user.optString("vid")).put("status", "Y")
                            .put("profile_name", user.optString("name")).put("profile_img", user.optString("picture")));
                }
                return ok().put("data", list);
            }
            case "message/write": {
                List<String> to = ids(req.opt("uid"));
                // Every recipient is checked before any inbox is written, so an unknown uid
                // delivers nothing.
                if (to.isEmpty() || req.optString("text").isEmpty()) return fail(4001, "uid and text are required");
                for (String uid : to) if (user(uid) == null) return fail(4004, "unknown uid " + uid);
                JSONObject message = new JSONObject().put("from", me).put("text", req.optString("text"))
                        .put("picture", req.optString("picture")).put("invite", req.optBoolean("invite"));
                // All recipients share the same message object.
                for (String uid : to) inbox.computeIfAbsent(uid, k -> new ArrayList<>()).add(message);
                if (req.optBoolean("invite")) of(invited, id).addAll(to);
                return ok().put("message_id", UUID.randomUUID().toString()).put("uid_list", new JSONArray(to));
            }
            case "message/noticount":
                // The count includes friend requests as well as messages.
                return ok().put("count", inbox.getOrDefault(me, new ArrayList<>()).size());
            case "user/me/notifications":
                return ok().put("data", new JSONArray(inbox.getOrDefault(me, new ArrayList<>())));
            case "friends/request": {
                String uid = req.optString("friend_uid");
                if (user(uid) == null) return fail(4004, "unknown uid " + uid);
                // The requester counts the uid as a friend at once, before any answer from the
                // other side.
                of(friends, id).add(uid);
                inbox.computeIfAbsent(uid, k -> new ArrayList<>()).add(new JSONObject().put("from", me).put("friend_request", true));
                return ok();
            }
            case "friends/receive_list":
            case "friends/reject_request": {
                List<String> from = new ArrayList<>();
                // receive_list lists the senders of friend requests. reject_request first removes
                // the requests from the given uid and lists the rest. An inbox that doesn't exist
                // is a throwaway empty list.
                for (Iterator<JSONObject> it = inbox.getOrDefault(me, new ArrayList<>()).iterator(); it.hasNext(); ) {
                    JSONObject m = it.next();
                    if (!m.optBoolean("friend_request")) continue;
                    if (path.equals("friends/reject_request") && m.optString("from").equals(req.optString("uid"))) it.remove();
                    else from.add(m.optString("from"));
                }
                return ok().put("data", users(from, req.optInt("count")));
            }
            case "friends/facebook": {
                List<String> list = new ArrayList<>();
                for (int i = 0; i < members.length(); i++) {
                    if (members.getJSONObject(i).optString("relation").equals("facebook")) list.add(members.getJSONObject(i).optString("uid"));
                }
                return ok().put("data", users(list, 0));
            }
            case "savedata/upload":
                saveData.put(me, new JSONObject().put("data", req.optString("data")).put("hash", req.optString("hash")));
                return ok();
            case "savedata/download":
                return saveData.containsKey(me) ? merge(ok(), saveData.get(me)) : fail(4004, "no saved data");
            case "savedata/delete":
                return saveData.remove(me) != null ? ok() : fail(4004, "no saved data");
            case "upload/image_with_json": {
                byte[] bytes;
                try {
                    // Not Base64 answers 4001. An empty string decodes to no bytes and is refused
                    // just below.
                    bytes = java.util.Base64.getDecoder().decode(req.optString("image"));
                } catch (IllegalArgumentException e) {
                    return fail(4001, "image is not base64");
                }
                if (bytes.length == 0) return fail(4001, "image is required");
                String name = UUID.randomUUID() + ".jpg";
                // Kept in memory and served back by image() under this name.
                images.put(name, bytes);
                return ok().put("url", web + "social/image/" + name);
            }
            case "wall/write":
                return req.optString("text").isEmpty() ? fail(4001, "text is required") : ok().put("post_id", UUID.randomUUID().toString());
            case "social/connect":
                return ok().put("uid", me);
            case "aca_login_play_games_service_set":
                player.put("pgs_player_id", req.optString("player_id_pgs"));
                return ok();
            case "aca_login_play_games_service":
                return ok().put("use_pgs", !player.optString("pgs_player_id").isEmpty());
            case "aca_user_quit_request":
                // Clears only the player's social data; the player and its sign-in accounts
                // remain.
                friends.remove(id);
                invited.remove(id);
                inbox.remove(me);
                saveData.remove(me);
                return ok();
            default:
                // "user/910000001" looks up uid "910000001"; 5 is the length of "user/".
                if (path.matches("user/\\d+")) {
                    JSONObject user = user(path.substring(5));
                    return user == null ? fail(4004, "unknown user") : ok().put("user", user);
                }
                return fail(4004, "unknown api social/" + path);
        }
    }

    // ---- billing ----

    private JSONObject iapv4(String api, JSONObject req) throws JSONException {
        JSONObject iap = data.getJSONObject("iapv4");
        switch (api) {
            case "market": {
                // The data file's markets, or the ones a test named, each with the data file's pid lists.
                JSONArray markets = iap.getJSONArray("market");
                if (marketIds != null) {
                    JSONArray named = new JSONArray();
                    // Each named id gets a copy of the data file's first market, so the data file
                    // needs at least one. setMarketIds(1, 2) lists two copies, with market_id 1
                    // and 2.
                    for (int id : marketIds) {
                        named.put(new JSONObject(markets.getJSONObject(0).toString()).put("market_id", id));
                    }
                    markets = named;
                }
                return ok().put("market", markets).put("market_select_url", web + "iapv4/market_select");
            }
            case "product":
                return ok().put("market_product_info", iap.getJSONObject("market_product_info"))
                        .put("products", iap.getJSONArray("products"))
                        .put("update_date", iap.getJSONObject("market_product_info").optString("update_date"));
            case "purchase":
                // Never approves a receipt that the store did not sell.
                if (!purchased.contains(req.optString("hiveiap_receipt")) && !StoreLedger.names(req.optString("hiveiap_receipt"))) return fail(3001, "receipt not purchased");
                return ok();
            case "pre_purchase":
            case "post_purchase":
                return ok();
            case "lebi_balance":
                // The balance is truncated to an int: 12.9 shows as 12.
                return ok().put("balance", (int) lebiBalance).put("charge_url", web + "iapv4/lebi_charge");
            case "lebi_purchase": {
                // A missing price reads as Double.MAX_VALUE, so it is refused as too high for any
                // balance a test sets.
                double price = req.optDouble("price", Double.MAX_VALUE);
                // A price equal to the balance is allowed and leaves 0.
                if (price > lebiBalance) return fail(3002, "balance too low").put("balance", (int) lebiBalance);
                lebiBalance -= price;
                String receipt = "lebi-" + UUID.randomUUID();
                // Recorded as sold, so verifying this receipt afterwards passes.
                purchased.add(receipt);
                return ok().put("receipt", receipt).put("market_pid", req.optString("market_pid")).put("balance", (int) lebiBalance);
            }
            default:
                return fail(4004, "unknown api iapv4/" + api);
        }
    }

    /**
     * The game billing module's server (legacy, answers {"result":0|1}): "<market>_verify" approves
     * a purchase only when the request names a receipt or purchase id the store sold, "<market>_log"
     * takes the log, "onestore_init" gives the OneStore licence key.
     */
    private JSONObject inapp(String api, JSONObject req) throws JSONException {
        if (api.endsWith("_verify")) {
            // Matches sold receipts anywhere in the request's JSON text, so the field that carries
            // them doesn't matter.
            String body = req.toString();
            boolean sold = StoreLedger.names(body);
            for (String receipt : purchased) {
                sold |= body.contains(receipt);
            }
            return sold ? new JSONObject().put("result", 0).put("errormsg", "")
                    : new JSONObject().put("result", 1).put("errormsg", "Verification failed");
        }
        if (api.endsWith("_log")) return new JSONObject().put("result", 0);
        if (api.equals("onestore_init")) {
            return new JSONObject().put("result", 0).put("onestore_license_key",
                    data.getJSONObject("iapv4").getJSONArray("market").getJSONObject(0).getString("license_key"));
        }
        return fail(4004, "unknown api inapp/" + api);
    }

    // ---- device management ----

    /**
     * The player's registered devices. A did registers once its player entered the code sent to the
     * player's phone; names are unique among the player's devices; the device in use can't be
     * deleted.
     */
    private JSONObject deviceManagement(String api, JSONObject req, String authorization) throws JSONException {
        JSONObject player = authorized(req, authorization);
        if (player == null) return fail(7001, "invalid session");
        long id = player.getLong("player_id");
        String did = req.optString("did");
        String name = req.optString("device_name").trim();
        List<JSONObject> list = devices.computeIfAbsent(id, k -> new ArrayList<>());
        JSONObject device = null;
        // Devices are matched by seq. Seqs come from one counter shared by all players, so each is
        // unique.
        for (JSONObject d : list) if (d.getString("seq").equals(req.optString("seq"))) device = d;
        switch (api) {
            case "device_list":
                return deviceList(id, did);
            case "send_auth_code": {
                // Six digits, zero-padded: 42 gives "000042". A new code replaces any pending one.
                authCodes.put(id, String.format("%06d", random.nextInt(1000000)));
                String number = String.valueOf(id);
                // The last four digits of the player id, so player 10000001 shows "***-****-0001".
                return ok().put("phone_number", "***-****-" + number.substring(Math.max(0, number.length() - 4)));
            }
            case "verify_auth_code":
                if (!req.optString("code").equals(authCodes.get(id))) return fail(3101, "the code is not correct");
                // The code works once. What it verifies is the pair of player and did, and that
                // pair stays verified.
                authCodes.remove(id);
                verified.add(id + ":" + did);
                return ok();
            case "register_device":
                if (!verified.contains(id + ":" + did)) return fail(3102, "identity not verified");
                // The count limit is checked before the name, so a full list answers 3103 whatever
                // the name.
                if (list.size() >= data.getJSONObject("device_management").getInt("max_device_count")) return fail(3103, "too many devices");
                if (name.isEmpty() || named(list, name) != null) return fail(3106, "the device name is empty or in use");
                register(id, did, name);
                return deviceList(id, did);
            case "change_device_name":
                if (device == null) return fail(3104, "no such device");
                JSONObject other = named(list, name);
                // Renaming a device to its own name is allowed.
                if (name.isEmpty() || (other != null && other != device)) return fail(3106, "the device name is empty or in use");
                device.put("device_name", name);
                return deviceList(id, did);
            case "delete_device":
                if (device == null) return fail(3104, "no such device");
                // "In use" means the did of this request.
                if (device.getString("did").equals(did)) return fail(3105, "the device in use can't be deleted");
                list.remove(device);
                return deviceList(id, did);
            default:
                return fail(4004, "unknown api devicemanagement/" + api);
        }
    }

    private void register(long playerId, String did, String name) throws JSONException {
        // add_date is the server's local date as yyyy-MM-dd.
        devices.computeIfAbsent(playerId, k -> new ArrayList<>()).add(new JSONObject().put("seq", String.valueOf(nextDeviceSeq++))
                .put("did", did).put("device_name", name).put("add_date", java.time.LocalDate.now().toString()));
    }

    private static JSONObject named(List<JSONObject> list, String name) {
        for (JSONObject d : list) if (d.optString("device_name").equals(name)) return d;
        return null;
    }

    private JSONObject deviceList(long playerId, String did) throws JSONException {
        JSONArray list = new JSONArray();
        JSONObject answer = ok().put("max_device_count", data.getJSONObject("device_management").getInt("max_device_count"));
        for (JSONObject d : devices.getOrDefault(playerId, new ArrayList<>())) {
            list.put(new JSONObject().put("seq", d.getString("seq")).put("device_name", d.getString("device_name")).put("add_date", d.getString("add_date")));
            // The answer's seq is the device of the request's did; if that did is listed twice,
            // the last one wins.
            if (d.getString("did").equals(did)) answer.put("seq", d.getString("seq"));
        }
        return answer.put("data", list);
    }

    // ---- helpers ----

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("result_code", 0).put("result_msg", "success");
    }

    /**
     * JSONException is checked here, so it is caught to let fail() be called without a throws
     * clause. The code and message appear both at the top and in the errors array.
     */
    private static JSONObject fail(int code, String message) {
        try {
            return new JSONObject().put("result_code", code).put("result_msg", message)
                    .put("errors", new JSONArray().put(new JSONObject().put("code", code).put("message", message)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Shallow: the keys of from overwrite those of into, including result_code if from has one.
     */
    private static JSONObject merge(JSONObject into, JSONObject from) throws JSONException {
        for (Iterator<String> names = from.keys(); names.hasNext(); ) {
            String name = names.next();
            into.put(name, from.get(name));
        }
        return into;
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) if (array.optString(i).equals(value)) return true;
        return false;
    }

    /** An id list sent as a JSON array or as a comma-separated string. */
    private static List<String> ids(Object value) {
        List<String> list = new ArrayList<>();
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) list.add(array.optString(i));
        } else if (value != null && !value.toString().isEmpty()) {
            for (String part : value.toString().split(",")) list.add(part.trim());
        }
        return list;
    }

    private static Long parseLong(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
