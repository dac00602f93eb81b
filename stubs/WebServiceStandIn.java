/*
 * Stand-in for the app's server, not the real one: that server commands the climate installations
 * of its sites and is not rebuilt here. This one answers the web-service calls of Utils
 * (<host>/rmiservice/rmicontrol.svc/<Method>, JSON POST, answers wrapped as {"d": ...}) from a small
 * in-memory data set, and serves the web-app files of stubs/webapp (<host>/webapp/<file>).
 * The app's host names reach it through the JVM's proxy settings (http.proxyHost/http.proxyPort,
 * https.proxyHost/https.proxyPort), so requests arrive with absolute URLs: it routes on the path.
 * Start it alone as the README says; the tests start their own.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceStandIn {

    public static class User {
        public final String userId, username;
        public String password, nome, cognome;
        final String ruolo;
        final boolean isAdmin, termCond;
        final List<Integer> sites, adminOfSites;
        public boolean disabled;

        User(String userId, String username, String password, String nome, String cognome, String ruolo,
             boolean isAdmin, boolean termCond, List<Integer> sites, List<Integer> adminOfSites) {
            this.userId = userId; this.username = username; this.password = password; this.nome = nome;
            this.cognome = cognome; this.ruolo = ruolo; this.isAdmin = isAdmin; this.termCond = termCond;
            this.sites = sites; this.adminOfSites = adminOfSites;
        }
    }

    static class Site {
        final int siteId;
        final String ubicazione, city;
        final JSONObject contract;
        final JSONArray features, mnets;
        final int automaticCounters;

        Site(int siteId, String ubicazione, String city, JSONObject contract, JSONArray features, int automaticCounters, JSONArray mnets) {
            this.siteId = siteId; this.ubicazione = ubicazione; this.city = city; this.contract = contract;
            this.features = features; this.automaticCounters = automaticCounters; this.mnets = mnets;
        }
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    final Map<Integer, Site> sites = new LinkedHashMap<>();
    /** Open sessions: guidSessione to its user. */
    public final Map<String, User> sessions = new ConcurrentHashMap<>();
    /** Every request, as "METHOD url". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** The date of the web-app pages, as v5_UPDATE.HTML gives it. */
    public volatile String pagesDate = "01/12/2026";

    private final Path webapp;
    private HttpServer server;

    public WebServiceStandIn(Path webapp) throws JSONException {
        this.webapp = webapp;
        addUser("1", "demo", "demo", "Demo", "User", "USER", false, true, List.of(1, 2, 3), List.of());
        addUser("2", "admin", "Admin#2026", "Anna", "Bianchi", "ADMIN", true, true, List.of(1, 2, 3), List.of(1, 2, 3));
        addUser("3", "mario", "Mario#2026", "Mario", "Rossi", "MANAGER", false, true, List.of(1), List.of(1));
        addUser("4", "luigi", "Luigi#2026", "Luigi", "Verdi", "USER", false, false, List.of(2), List.of());

        addSite(new Site(1, "Milano Office", "Milan", contract("MI01", 1, 0, 1, 1),
                features(true, true), 2, mnets(new Object[]{1, "North", 1, 2, 3}, new Object[]{2, "South", 4, 5})));
        addSite(new Site(2, "Roma Depot", "Rome", contract("RM02", 0, 1, 0, 0),
                features(false, true), 0, mnets(new Object[]{3, "Main", 1})));
        addSite(new Site(3, "Torino Lab", "Turin", null, new JSONArray(), 1, new JSONArray()));
    }

    private void addUser(String id, String username, String password, String nome, String cognome, String ruolo,
                         boolean isAdmin, boolean termCond, List<Integer> sites, List<Integer> adminOfSites) {
        users.put(id, new User(id, username, password, nome, cognome, ruolo, isAdmin, termCond, sites, adminOfSites));
    }

    private void addSite(Site site) {
        sites.put(site.siteId, site);
    }

    private static JSONObject contract(String code, int download, int energy, int charge, int notification) throws JSONException {
        return new JSONObject().put("CodiceUbicazione", code).put("Download", download).put("Energy", energy)
                .put("Charge", charge).put("NotificaAllarmi", notification);
    }

    private static JSONArray features(boolean homepage, boolean alarms) throws JSONException {
        return new JSONArray()
                .put(new JSONObject().put("FeatureCode", "WEB_HOMEPAGE").put("FeatureName", "Home page")
                        .put("FeatureResourceKey", "feature_homepage").put("IsActive", homepage))
                .put(new JSONObject().put("FeatureCode", "WEB_ALARM_OPEN").put("FeatureName", "Open alarms")
                        .put("FeatureResourceKey", "feature_alarms").put("IsActive", alarms));
    }

    /** Each row: M-NET id, name, then its EC numbers. */
    private static JSONArray mnets(Object[]... rows) throws JSONException {
        JSONArray list = new JSONArray();
        for (Object[] row : rows) {
            list.put(new JSONObject().put("Mnet", row[0]).put("NomeMnet", row[1])
                    .put("EcList", new JSONArray(Arrays.asList(row).subList(2, row.length))));
        }
        return list;
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        try {
            if (path.startsWith("/rmiservice/rmicontrol.svc/") && exchange.getRequestMethod().equals("POST")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Object d = call(path.substring(path.lastIndexOf('/') + 1), new JSONObject(body));
                send(exchange, 200, new JSONObject().put("d", d).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/webapp/") && exchange.getRequestMethod().equals("GET")) {
                send(exchange, 200, webappFile(path.substring("/webapp/".length())));
            } else {
                send(exchange, 404, new byte[0]);
            }
        } catch (Refused refused) {
            send(exchange, refused.status, new byte[0]);
        } catch (JSONException e) {
            send(exchange, 400, new byte[0]);
        }
    }

    private static class Refused extends RuntimeException {
        final int status;

        Refused(int status) {
            this.status = status;
        }
    }

    private Object call(String method, JSONObject request) throws JSONException {
        if (method.equals("DoLogin")) return doLogin(request);

        User caller = sessions.get(request.optString("guidSessione"));
        if (method.equals("IsValidSession")) return caller != null;
        if (caller == null) throw new Refused(401);

        switch (method) {
            case "DoLogout":
                sessions.remove(request.getString("guidSessione"));
                return JSONObject.NULL;
            case "GetAvailableSites": {
                JSONArray list = new JSONArray();
                for (int id : caller.sites) {
                    Site site = sites.get(id);
                    list.put(new JSONObject().put("cityYahooMeteo", site.city).put("siteId", id).put("ubicazione", site.ubicazione));
                }
                return new JSONObject().put("sitesList", list);
            }
            case "GetFunzioniContratto": {
                JSONObject contract = site(request, "SiteId").contract;
                return contract == null ? JSONObject.NULL : contract;
            }
            case "GetFeaturesForSite":
                return site(request, "SiteId").features;
            case "ExistAutomaticCounter":
                return site(request, "SiteId").automaticCounters;
            case "IsUserAdmin":
                return user(request).adminOfSites.contains(site(request, "SiteId").siteId) ? 1 : 0;
            case "GetEcList":
                return site(request, "siteID").mnets;
            case "GetMyUsers": {
                JSONArray list = new JSONArray();
                for (User user : users.values()) {
                    if (caller.isAdmin || user.sites.stream().anyMatch(caller.sites::contains))
                        list.put(new JSONObject().put("userId", user.userId).put("username", user.username));
                }
                return new JSONObject().put("usersList", list);
            }
            case "UpdateUserInfo": {
                User user = user(request);
                user.cognome = request.getString("cognome");
                user.nome = request.getString("nome");
                return 1;
            }
            case "ChangeUserPassword": {
                User user = user(request);
                if (!user.password.equals(request.getString("OldPwd"))) return 0;
                user.password = request.getString("NewPwd");
                return 1;
            }
            case "DisableUserAccount": {
                User user = user(request);
                user.disabled = true;
                sessions.values().removeIf(u -> u == user);
                return 1;
            }
            default:
                throw new Refused(404);
        }
    }

    private JSONObject doLogin(JSONObject request) throws JSONException {
        User user = null;
        for (User u : users.values()) {
            if (u.username.equals(request.getString("username")) && u.password.equals(request.getString("password"))) user = u;
        }
        if (user == null || user.disabled) throw new Refused(401);

        String guid = UUID.randomUUID().toString();
        sessions.put(guid, user);
        Site first = sites.get(user.sites.get(0));
        return new JSONObject().put("guidSessione", guid).put("isAdmin", user.isAdmin).put("userId", user.userId)
                .put("NumSites", user.sites.size()).put("SiteId", first.siteId).put("SiteName", first.ubicazione)
                .put("Nome", user.nome).put("Cognome", user.cognome).put("Ruolo", user.ruolo)
                .put("TermCond", user.termCond).put("webUrl", "http://hvac-portal.example/webapp/")
                .put("ContactEmail", "support-" + first.siteId + "@hvac-portal.example");
    }

    private Site site(JSONObject request, String key) throws JSONException {
        Site site = sites.get(request.getInt(key));
        if (site == null) throw new Refused(404);
        return site;
    }

    private User user(JSONObject request) throws JSONException {
        User user = users.get(request.getString("userId"));
        if (user == null) throw new Refused(404);
        return user;
    }

    private byte[] webappFile(String name) throws IOException {
        if (name.equals("v5_UPDATE.HTML")) return pagesDate.getBytes(StandardCharsets.UTF_8);
        if (name.equals("Resource_Android.zip")) return zip(webapp.resolve("Resource_Android"));
        Path file = webapp.resolve(name);
        if (!Files.isRegularFile(file)) throw new Refused(404);
        return Files.readAllBytes(file);
    }

    /** The zip of a folder, with paths relative to it (values/strings.xml, values-it/strings.xml). */
    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Arguments: the port (8080 unless given), then the web-app folder (stubs/webapp unless given). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path webapp = Path.of(args.length > 1 ? args[1] : "stubs/webapp");
        new WebServiceStandIn(webapp).start(port);
        System.out.println("Stand-in listening on 127.0.0.1:" + port + ", web app from " + webapp);
    }
}
