// Stand-in for the app's REST backend (a replacement written for this project): accounts, credits,
// notebooks, profiles and results kept in memory, over HTTP on 127.0.0.1.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every API call is a POST answered with HTTP 200 and {"meta":{"error":..,"message":..}}; error 0
 * is success, 1 a refused request, 2 a missing or wrong access key. Authenticated calls carry the
 * query parameters user_id and access_key handed out by restLogin. Booleans go out as 1/0.
 */
public class BackendServer implements HttpHandler {

    static class Account {
        long id;
        String mail, username, name, surname, salt, hash, deviceToken, os;
        int creditos;
        Set<String> keys = new HashSet<String>();
        Set<Long> owned = new HashSet<Long>();
        Set<String> promotions = new HashSet<String>();
    }

    static class Profile {
        long id, userId;
        String name, json, image;
        int age;
    }

    static class Result {
        long profileId, elementId;
        String result, leftover;
        List<String> subresults;
        int state;
    }

    private final SecureRandom random = new SecureRandom();
    private final Catalogue catalogue;
    private final Map<Long, Account> accounts = new LinkedHashMap<Long, Account>();
    private final Map<Long, Profile> profiles = new LinkedHashMap<Long, Profile>();
    /** Keyed by "profile-element". */
    private final Map<String, Result> results = new LinkedHashMap<String, Result>();
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    /** Password reset requests: mail and time asked. */
    final List<String[]> resetRequests = new ArrayList<String[]>();
    private long nextUserId = 1, nextProfileId = 1, nextUpload = 1;

    private HttpServer server;
    private ExecutorService executor;

    BackendServer() throws IOException {
        catalogue = new Catalogue();
        for (JsonNode u : catalogue.root.path("users")) {
            Account a = createAccount(u.get("mail").asText(), u.get("mail").asText(), u.get("name").asText(), "",
                    u.get("password").asText());
            a.creditos = u.get("creditos").asInt();
        }
    }

    public static BackendServer start(int port) throws IOException {
        BackendServer b = new BackendServer();
        b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        b.server.createContext("/", b);
        b.executor = Executors.newFixedThreadPool(4);
        b.server.setExecutor(b.executor);
        b.server.start();
        return b;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        BackendServer b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(b.getUrl());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/files/tmp/") || path.startsWith("/media/view/")) {
            if (!"GET".equals(ex.getRequestMethod())) {
                Http.send(ex, 405, "text/plain", new byte[0]);
            } else {
                serveFile(ex, path);
            }
            return;
        }
        if (!"POST".equals(ex.getRequestMethod())) {
            Http.send(ex, 405, "text/plain", new byte[0]);
            return;
        }
        ObjectNode out;
        try {
            Http req = new Http(ex);
            synchronized (this) {
                out = api(path, req);
            }
        } catch (IllegalArgumentException e) {
            out = Http.envelope(1, "Bad request");
        } catch (IOException e) {
            out = Http.envelope(1, "Bad request");
        } catch (RuntimeException e) {
            e.printStackTrace();
            Http.send(ex, 500, "text/plain", new byte[0]);
            return;
        }
        if (out == null) {
            Http.send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        if (out.get("meta").get("error").asInt() != 0) {
            // The app's deserializers for these replies read info.User and data.Profile without
            // a check, so an error reply still carries empty ones.
            if (path.startsWith("/users/getUserInfo/")) {
                ObjectNode info = out.putObject("info");
                info.put("creditos", 0);
                info.putObject("User");
            } else if (path.equals("/profiles/addProfile") || path.equals("/profiles/editProfile")) {
                out.putObject("data").putObject("Profile");
            }
        }
        Http.sendJson(ex, out);
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        byte[] body = null;
        String type = "application/octet-stream";
        if (path.startsWith("/files/tmp/") && path.endsWith(".zip")) {
            String id = path.substring("/files/tmp/".length(), path.length() - 4);
            Catalogue.Notebook nb = id.matches("\\d{1,18}") ? catalogue.notebooks.get(Long.valueOf(id)) : null;
            if (nb != null) {
                try {
                    body = catalogue.zip(nb);
                } catch (IOException e) {
                    e.printStackTrace();
                    Http.send(ex, 500, "text/plain", new byte[0]);
                    return;
                }
                type = "application/zip";
            }
        } else if (path.startsWith("/media/view/")) {
            String name = path.substring("/media/view/".length());
            synchronized (this) {
                body = uploads.get(name);
            }
            if (body == null) {
                body = Catalogue.media(name);
            }
            type = name.endsWith(".png") ? "image/png" : name.endsWith(".wav") ? "audio/wav" : type;
        }
        if (body == null) {
            Http.send(ex, 404, "text/plain", new byte[0]);
        } else {
            Http.send(ex, 200, type, body);
        }
    }

    private ObjectNode api(String path, Http req) throws IOException {
        if (path.equals("/users/restLogin")) {
            return login(req);
        } else if (path.equals("/users/addUser")) {
            return addUser(req);
        } else if (path.equals("/users/passRequest")) {
            return passRequest(req);
        } else if (path.equals("/collections/listCollections/1") && !req.query.containsKey("access_key")) {
            return collections(null, true);
        }
        boolean known = path.matches("/(users/(requestPurchase|getUserInfo/-?\\d+)"
                + "|notebooks/(giveNotebook|purchaseNotebook|recoverNotebooks|updateResults|notebookResults/-?\\d+"
                + "|notebookProfileResults/-?\\d+/-?\\d+)|promotions/usePromotion"
                + "|profiles/(getBadges|deleteProfile|editProfile|addProfile|listProfiles)"
                + "|collections/listCollections(/1)?)");
        if (!known) {
            return null;
        }
        Account a = authenticate(req);
        if (a == null) {
            ObjectNode out = Http.envelope(2, "Your session is not valid, please log in again");
            if (path.startsWith("/collections/") || path.equals("/profiles/listProfiles")) {
                out.putArray("data");
            }
            return out;
        }
        String[] p = path.substring(1).split("/");
        String call = p[1];
        if (call.equals("listCollections")) {
            return collections(a, p.length == 3);
        } else if (call.equals("getUserInfo")) {
            return userInfo(a, Long.parseLong(p[2]));
        } else if (call.equals("requestPurchase")) {
            return requestPurchase(a, req);
        } else if (call.equals("purchaseNotebook")) {
            return purchaseNotebook(a, req);
        } else if (call.equals("giveNotebook")) {
            return giveNotebook(a, req);
        } else if (call.equals("usePromotion")) {
            return usePromotion(a, req);
        } else if (call.equals("recoverNotebooks")) {
            return recoverNotebooks(a, req);
        } else if (call.equals("addProfile") || call.equals("editProfile")) {
            return saveProfile(a, req, call.equals("addProfile"));
        } else if (call.equals("listProfiles")) {
            ObjectNode out = Http.envelope(0, "");
            ArrayNode data = out.putArray("data");
            for (Profile pr : profilesOf(a)) {
                data.add(profileJson(pr));
            }
            return out;
        } else if (call.equals("deleteProfile")) {
            return deleteProfile(a, req);
        } else if (call.equals("getBadges")) {
            return badges(a, req);
        } else if (call.equals("updateResults")) {
            return updateResults(a, req);
        } else if (call.equals("notebookResults")) {
            return notebookResults(a, Long.parseLong(p[2]), null);
        } else {
            return notebookResults(a, Long.parseLong(p[2]), Long.valueOf(p[3]));
        }
    }

    // ---- accounts

    private Account authenticate(Http req) {
        String id = req.query.get("user_id");
        String key = req.query.get("access_key");
        if (id == null || key == null || !id.matches("\\d{1,18}")) {
            return null;
        }
        Account a = accounts.get(Long.valueOf(id));
        return a != null && a.keys.contains(key) ? a : null;
    }

    private Account byMail(String mail) {
        for (Account a : accounts.values()) {
            if (a.mail.equalsIgnoreCase(mail.trim())) {
                return a;
            }
        }
        return null;
    }

    private Account createAccount(String mail, String username, String name, String surname, String password) {
        Account a = new Account();
        a.id = nextUserId++;
        a.mail = mail.trim();
        a.username = username;
        a.name = name;
        a.surname = surname;
        a.salt = token(8);
        a.hash = hash(a.salt, password);
        accounts.put(a.id, a);
        return a;
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    private static String hash(String salt, String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder s = new StringBuilder();
            for (byte x : d) {
                s.append(String.format("%02x", x));
            }
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private ObjectNode login(Http req) {
        String mail = req.fields.get("username");
        String password = req.fields.get("password");
        Account a = mail == null ? null : byMail(mail);
        if (a == null || password == null || !a.hash.equals(hash(a.salt, password))) {
            return Http.envelope(1, "Wrong e-mail or password");
        }
        a.deviceToken = req.fields.get("device_token");
        a.os = req.fields.get("os");
        String key = token(16);
        a.keys.add(key);
        ObjectNode out = Http.envelope(0, "");
        ObjectNode meta = (ObjectNode) out.get("meta");
        meta.put("user_id", String.valueOf(a.id));
        meta.put("access_key", key);
        return out;
    }

    private ObjectNode addUser(Http req) throws IOException {
        JsonNode f = Http.MAPPER.readTree(required(req, "fields"));
        String mail = text(f, "mail");
        String password = text(f, "password");
        if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password.isEmpty()) {
            return Http.envelope(1, "A valid e-mail and a password are required");
        }
        if (byMail(mail) != null) {
            return Http.envelope(1, "This e-mail is already registered");
        }
        String username = text(f, "username").isEmpty() ? mail : text(f, "username");
        Account a = createAccount(mail, username, text(f, "name"), text(f, "surname"), password);
        ObjectNode out = Http.envelope(0, "");
        out.set("data", userJson(a));
        return out;
    }

    private ObjectNode passRequest(Http req) {
        String mail = req.fields.get("mail");
        Account a = mail == null ? null : byMail(mail);
        if (a == null) {
            return Http.envelope(1, "There is no account with this e-mail");
        }
        resetRequests.add(new String[]{a.mail, String.valueOf(System.currentTimeMillis())});
        return Http.envelope(0, "");
    }

    private ObjectNode userInfo(Account a, long userId) {
        if (userId != a.id) {
            return Http.envelope(1, "This is not your account");
        }
        ObjectNode out = Http.envelope(0, "");
        ObjectNode info = out.putObject("info");
        info.put("creditos", a.creditos);
        info.set("User", userJson(a));
        return out;
    }

    private static ObjectNode userJson(Account a) {
        ObjectNode u = Http.MAPPER.createObjectNode();
        u.put("id", a.id);
        u.put("username", a.username);
        u.put("mail", a.mail);
        u.put("name", a.name);
        u.put("surname", a.surname);
        return u;
    }

    // ---- credits and notebooks

    private boolean has(Account a, Catalogue.Notebook nb) {
        return nb.price == 0 || (a != null && a.owned.contains(nb.id));
    }

    private ObjectNode collections(Account a, boolean mine) {
        ObjectNode out = Http.envelope(0, "");
        ArrayNode data = out.putArray("data");
        for (JsonNode c : catalogue.root.get("collections")) {
            ArrayNode list = Http.MAPPER.createArrayNode();
            for (JsonNode id : c.get("notebooks")) {
                Catalogue.Notebook nb = catalogue.notebooks.get(id.asLong());
                if (!mine || has(a, nb)) {
                    list.add(catalogue.listing(nb, has(a, nb)));
                }
            }
            if (!mine || list.size() > 0) {
                data.add(catalogue.collection(c, list));
            }
        }
        return out;
    }

    private Catalogue.Notebook notebook(Http req) {
        Catalogue.Notebook nb = catalogue.notebooks.get(Long.valueOf(required(req, "notebook_id")));
        if (nb == null) {
            throw new IllegalArgumentException("no such notebook");
        }
        return nb;
    }

    private ObjectNode purchaseNotebook(Account a, Http req) {
        Catalogue.Notebook nb = notebook(req);
        if (has(a, nb)) {
            return Http.envelope(1, "You already have this notebook");
        }
        if (a.creditos < nb.price) {
            return Http.envelope(1, "You have not enough rubis");
        }
        a.creditos -= nb.price;
        a.owned.add(nb.id);
        return Http.envelope(0, "");
    }

    private ObjectNode giveNotebook(Account a, Http req) {
        Catalogue.Notebook nb = notebook(req);
        Account to = byMail(required(req, "mail"));
        if (!a.owned.contains(nb.id)) {
            return Http.envelope(1, "You have not bought this notebook");
        }
        if (to == null || to == a) {
            return Http.envelope(1, "There is no other account with this e-mail");
        }
        if (has(to, nb)) {
            return Http.envelope(1, "That user already has this notebook");
        }
        a.owned.remove(nb.id);
        to.owned.add(nb.id);
        return Http.envelope(0, "");
    }

    private ObjectNode usePromotion(Account a, Http req) {
        String code = required(req, "code").trim();
        for (JsonNode p : catalogue.root.get("promotions")) {
            if (p.get("code").asText().equalsIgnoreCase(code)) {
                String key = p.get("code").asText();
                if (a.promotions.contains(key)) {
                    return Http.envelope(1, "You have already used this code");
                }
                Catalogue.Notebook nb = p.has("notebook") ? catalogue.notebooks.get(p.get("notebook").asLong()) : null;
                if (nb != null && has(a, nb) && !p.has("credits")) {
                    return Http.envelope(1, "You already have this notebook");
                }
                a.promotions.add(key);
                a.creditos += p.path("credits").asInt(0);
                if (nb != null && !has(a, nb)) {
                    a.owned.add(nb.id);
                }
                return Http.envelope(0, "");
            }
        }
        return Http.envelope(1, "This code is not valid");
    }

    /**
     * shop_token is {"response":{Play purchase data},"signature":".."}. A purchase counts only when
     * Play's signature checks out against the app's Play key, which this replacement does not have:
     * every coin purchase is refused and nothing is credited.
     */
    private ObjectNode requestPurchase(Account a, Http req) {
        return Http.envelope(1, "The purchase's signature cannot be verified");
    }

    private ObjectNode recoverNotebooks(Account a, Http req) throws IOException {
        int assigned = 0;
        for (JsonNode ref : Http.MAPPER.readTree(required(req, "fields")).path("refs")) {
            Catalogue.Notebook nb = catalogue.byReference(ref.asText());
            if (nb != null && !has(a, nb)) {
                a.owned.add(nb.id);
                assigned++;
            }
        }
        ObjectNode out = Http.envelope(0, "");
        out.putObject("data").put("asignados", assigned);
        return out;
    }

    // ---- profiles

    private List<Profile> profilesOf(Account a) {
        List<Profile> list = new ArrayList<Profile>();
        for (Profile p : profiles.values()) {
            if (p.userId == a.id) {
                list.add(p);
            }
        }
        return list;
    }

    private Profile ownProfile(Account a, String id) {
        Profile p = id == null || !id.matches("\\d{1,18}") ? null : profiles.get(Long.valueOf(id));
        return p != null && p.userId == a.id ? p : null;
    }

    private ObjectNode profileJson(Profile p) {
        int draws = 0, others = 0;
        for (Result r : results.values()) {
            if (r.profileId == p.id && r.state == 1) {
                if ("draw".equals(catalogue.elements.get(r.elementId).type)) {
                    draws++;
                } else {
                    others++;
                }
            }
        }
        ObjectNode o = Http.MAPPER.createObjectNode();
        o.put("id", p.id);
        o.put("name", p.name);
        o.put("age", p.age);
        o.put("image", p.image);
        o.put("json", p.json);
        o.put("dibujo", draws);
        o.put("noDibujo", others);
        return o;
    }

    /**
     * Multipart id (edit only), name, age, image_info (avatar JSON) and image (PNG, optional).
     */
    private ObjectNode saveProfile(Account a, Http req, boolean add) {
        Profile p;
        if (add) {
            p = new Profile();
            p.userId = a.id;
        } else {
            p = ownProfile(a, req.fields.get("id"));
            if (p == null) {
                return Http.envelope(1, "This profile is not yours");
            }
        }
        String name = req.fields.containsKey("name") ? req.fields.get("name").trim() : "";
        int age = Integer.parseInt(required(req, "age").trim());
        if (name.isEmpty() || age < 0) {
            return Http.envelope(1, "Name and age are required");
        }
        byte[] image = req.files.get("image");
        if (image != null && !isPng(image)) {
            return Http.envelope(1, "The picture must be a PNG image");
        }
        if (add) {
            p.id = nextProfileId++;
            profiles.put(p.id, p);
        }
        p.name = name;
        p.age = age;
        if (req.fields.containsKey("image_info")) {
            p.json = req.fields.get("image_info");
        }
        if (image != null) {
            if (p.image != null) {
                uploads.remove(p.image);
            }
            // A new name on each upload, so image caches of the old picture do not apply.
            p.image = "profile_" + p.id + "_" + (nextUpload++) + ".png";
            uploads.put(p.image, image);
        }
        ObjectNode out = Http.envelope(0, "");
        out.putObject("data").set("Profile", profileJson(p));
        return out;
    }

    private static boolean isPng(byte[] b) {
        return b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
    }

    private ObjectNode deleteProfile(Account a, Http req) {
        Profile p = ownProfile(a, req.fields.get("profile_id"));
        if (p == null) {
            return Http.envelope(1, "This profile is not yours");
        }
        profiles.remove(p.id);
        if (p.image != null) {
            uploads.remove(p.image);
        }
        // Stats are computed from the results, so they go with them.
        for (java.util.Iterator<Result> it = results.values().iterator(); it.hasNext(); ) {
            if (it.next().profileId == p.id) {
                it.remove();
            }
        }
        return Http.envelope(0, "");
    }

    /**
     * Badge rules: "correct" (n correct answers), "draws" (n correct draws), "page" (a page
     * fully correct) and "notebook" (a notebook fully correct).
     */
    private ObjectNode badges(Account a, Http req) {
        Profile p = ownProfile(a, req.fields.get("profile_id"));
        if (p == null) {
            return Http.envelope(1, "This profile is not yours");
        }
        Set<Long> correct = new HashSet<Long>();
        int draws = 0;
        for (Result r : results.values()) {
            if (r.profileId == p.id && r.state == 1) {
                correct.add(r.elementId);
                if ("draw".equals(catalogue.elements.get(r.elementId).type)) {
                    draws++;
                }
            }
        }
        boolean page = false, notebook = false;
        for (Catalogue.Notebook nb : catalogue.notebooks.values()) {
            boolean all = true;
            for (Catalogue.Page pg : nb.pageList) {
                boolean full = true;
                for (Catalogue.Element el : pg.elements) {
                    full &= correct.contains(el.id);
                }
                page |= full;
                all &= full;
            }
            notebook |= all;
        }
        ObjectNode out = Http.envelope(0, "");
        ArrayNode data = out.putArray("data");
        for (JsonNode b : catalogue.root.get("badges")) {
            String rule = b.get("rule").asText();
            int n = b.path("count").asInt(1);
            boolean got = rule.equals("correct") ? correct.size() >= n
                    : rule.equals("draws") ? draws >= n
                    : rule.equals("page") ? page : notebook;
            ObjectNode o = data.addObject();
            o.put("id", b.get("id").asLong());
            o.put("image", b.get("image").asText());
            o.put("acquired", got ? 1 : 0);
        }
        return out;
    }

    // ---- results

    /**
     * fields is {"results":[{profile_id, element_id, result, subresults, leftover, state}]}. All
     * are checked before any is stored; the state is worked out here from the element's answer.
     */
    private ObjectNode updateResults(Account a, Http req) throws IOException {
        JsonNode list = Http.MAPPER.readTree(required(req, "fields")).path("results");
        if (!list.isArray() || list.size() == 0) {
            return Http.envelope(1, "No results sent");
        }
        for (JsonNode r : list) {
            if (ownProfile(a, r.path("profile_id").asText()) == null) {
                return Http.envelope(1, "This profile is not yours");
            }
            if (!catalogue.elements.containsKey(r.path("element_id").asLong(-1))) {
                return Http.envelope(1, "Unknown exercise");
            }
        }
        for (JsonNode r : list) {
            Result res = new Result();
            res.profileId = r.get("profile_id").asLong();
            res.elementId = r.get("element_id").asLong();
            res.result = r.path("result").isNull() ? null : r.path("result").asText(null);
            res.leftover = r.path("leftover").isNull() ? null : r.path("leftover").asText(null);
            if (r.path("subresults").isArray()) {
                res.subresults = new ArrayList<String>();
                for (JsonNode s : r.get("subresults")) {
                    res.subresults.add(s.asText());
                }
            }
            res.state = Catalogue.isCorrect(catalogue.elements.get(res.elementId), res.result) ? 1 : 0;
            results.put(res.profileId + "-" + res.elementId, res);
        }
        return Http.envelope(0, "");
    }

    /**
     * Results of one profile (or of all the caller's profiles) on one notebook, with the stats
     * worked out from them: per page and per notebook, operations_total is the number of
     * exercises, operations_ok the correct ones, operations_fail the stored wrong ones, and
     * max_page the page's pos (for the notebook, the highest pos with a correct exercise).
     */
    private ObjectNode notebookResults(Account a, long notebookId, Long profileId) {
        Catalogue.Notebook nb = catalogue.notebooks.get(notebookId);
        if (nb == null) {
            return Http.envelope(1, "Unknown notebook");
        }
        List<Profile> targets;
        if (profileId == null) {
            targets = profilesOf(a);
        } else {
            Profile p = ownProfile(a, String.valueOf(profileId));
            if (p == null) {
                return Http.envelope(1, "This profile is not yours");
            }
            targets = new ArrayList<Profile>();
            targets.add(p);
        }
        ObjectNode out = Http.envelope(0, "");
        ObjectNode info = out.putObject("info");
        info.put("notebook_id", nb.id);
        ArrayNode nbStats = info.putArray("notebook_stats");
        ArrayNode pageStats = info.putArray("page_stats");
        ArrayNode list = info.putArray("results");
        for (Profile p : targets) {
            int ok = 0, fail = 0, total = 0, maxPage = 0;
            boolean any = false;
            for (Catalogue.Page pg : nb.pageList) {
                int pageOk = 0, pageFail = 0;
                for (Catalogue.Element el : pg.elements) {
                    Result r = results.get(p.id + "-" + el.id);
                    if (r != null) {
                        list.add(resultJson(r));
                        if (r.state == 1) {
                            pageOk++;
                        } else {
                            pageFail++;
                        }
                    }
                }
                total += pg.elements.size();
                ok += pageOk;
                fail += pageFail;
                if (pageOk > 0) {
                    maxPage = Math.max(maxPage, pg.pos);
                }
                if (pageOk + pageFail > 0) {
                    any = true;
                    ObjectNode s = stat(p.id, pageOk, pageFail, pg.elements.size(), pg.pos);
                    s.put("page_id", pg.id);
                    pageStats.add(s);
                }
            }
            if (any) {
                nbStats.add(stat(p.id, ok, fail, total, maxPage));
            }
        }
        return out;
    }

    private static ObjectNode stat(long profileId, int ok, int fail, int total, int maxPage) {
        ObjectNode s = Http.MAPPER.createObjectNode();
        s.put("profile_id", profileId);
        s.put("operations_ok", ok);
        s.put("operations_fail", fail);
        s.put("operations_total", total);
        s.put("max_page", maxPage);
        return s;
    }

    /**
     * The app keeps result and leftover as the raw JSON text of the value, so numbers go out as
     * JSON numbers and anything else as a string.
     */
    private static ObjectNode resultJson(Result r) {
        ObjectNode o = Http.MAPPER.createObjectNode();
        o.put("profile_id", r.profileId);
        o.put("element_id", r.elementId);
        putValue(o, "result", r.result == null ? "" : r.result);
        if (r.subresults != null && !r.subresults.isEmpty()) {
            ArrayNode subs = o.putArray("subresults");
            for (String s : r.subresults) {
                if (isNumber(s)) {
                    subs.add(new java.math.BigDecimal(s));
                } else {
                    subs.add(s);
                }
            }
        }
        if (r.leftover != null && !r.leftover.isEmpty()) {
            putValue(o, "leftover", r.leftover);
        }
        o.put("state", r.state);
        return o;
    }

    private static boolean isNumber(String s) {
        return s.matches("-?(0|[1-9]\\d*)(\\.\\d+)?");
    }

    private static void putValue(ObjectNode o, String key, String value) {
        if (isNumber(value)) {
            o.put(key, new java.math.BigDecimal(value));
        } else {
            o.put(key, value);
        }
    }

    // ---- helpers

    private static String required(Http req, String name) {
        String v = req.fields.get(name);
        if (v == null) {
            throw new IllegalArgumentException("missing " + name);
        }
        return v;
    }

    private static String text(JsonNode node, String key) {
        JsonNode v = node.get(key);
        return v == null || v.isNull() ? "" : v.asText().trim();
    }
}
