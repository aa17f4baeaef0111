// Stands in for the app's REST backend: an in-memory HTTP server on loopback, run in-process by the tests and the start run.
package com.solrovik.backend;

import com.facebook.AccessToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * The REST API the app's requests call, kept in memory: HTTP Basic auth (email, md5 password as the
 * app sends it), JSON bodies wrapped as the requests read them, Location headers for created records.
 * Each instance starts from the seed file alone.
 */
public class BackendServer {
    /** Seed data, relative to the module directory (the working directory of the tests and the start run). */
    public static final String SEED = "stubs/backend/com/solrovik/backend/seed.json";
    private static final ObjectMapper JSON = new ObjectMapper();
    static {
        JSON.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
    }
    private static final Set<String> USER_EDITABLE = Set.of("firstname", "lastname", "phoneNumber", "photoUrl", "timeZone", "backgroundTracking");
    private static final Set<String> CAR_EDITABLE = Set.of("year", "make", "model", "color", "license", "fuelType", "photoUrl", "favorite");
    private static final Set<String> FUEL_TYPES = Set.of("REGULAR", "PREMIUM", "DIESEL");

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();     // by uuid
    private final Map<String, Map<String, Object>> cars = new LinkedHashMap<>();      // by uuid
    private final Map<String, Map<String, Object>> requests = new LinkedHashMap<>();  // by uuid
    private final Map<String, Map<String, Object>> discounts = new HashMap<>();       // by user uuid
    private final Map<String, Map<String, Object>> gasPrices = new HashMap<>();       // by zip
    private final Map<String, Map<String, Object>> promoCodes = new HashMap<>();      // by upper-case code
    private final Map<String, String> passwords = new HashMap<>();                    // user uuid -> md5 password
    private final Map<String, String> facebookPasswords = new HashMap<>();            // user uuid -> md5 of the last token
    private final Map<String, byte[]> photos = new HashMap<>();                       // file name -> bytes
    private final List<String> companyNames = new ArrayList<>();
    /** Each request as "METHOD address": the address shows which server setting the app used. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    private final String salt;
    private int referrals = 100, transactions;

    @SuppressWarnings("unchecked")
    private BackendServer(int port) throws IOException {
        Map<String, Object> seed = JSON.readValue(new File(SEED), Map.class);
        salt = (String) seed.get("passwordSalt");
        companyNames.addAll((List<String>) seed.get("companyNames"));
        for (Map<String, Object> g : (List<Map<String, Object>>) seed.get("gasPrices"))
            gasPrices.put((String) g.get("zip"), entity(g));
        for (Map<String, Object> p : (List<Map<String, Object>>) seed.get("promoCodes"))
            promoCodes.put(((String) p.get("code")).toUpperCase(), entity(p));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server with fresh state on the loopback address; port 0 picks a free port. */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    /** Closes the listening socket at once, so the next server can bind the port. */
    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    // ---- state for tests: the live stored maps (changing one changes what the server answers)

    public synchronized Map<String, Object> user(String email) {
        return byEmail(email);
    }

    public synchronized Map<String, Object> car(String uuid) {
        return cars.get(uuid);
    }

    public synchronized Map<String, Object> gasRequest(String uuid) {
        return requests.get(uuid);
    }

    public synchronized Map<String, Object> gasPrice(String zip) {
        return gasPrices.get(zip);
    }

    public synchronized Map<String, Object> discount(String email) {
        return discounts.get(uuidOf(byEmail(email)));
    }

    public synchronized List<Map<String, Object>> carsOf(String email) {
        return owned(cars, uuidOf(byEmail(email)));
    }

    public synchronized List<Map<String, Object>> requestsOf(String email) {
        return owned(requests, uuidOf(byEmail(email)));
    }

    /** Creates an account as POST /rest/users does (form keys email, password, firstname, lastname, phonenumber, timeZone, socialId, code, companyName); returns its uuid. */
    public synchronized String addUser(Map<String, String> form) {
        return createUser(form);
    }

    /** Finishes a request the way the delivery side does: totals, a transaction number, status FINISHED. */
    public synchronized Map<String, Object> finishRequest(String uuid, double gallons, double pricePerGallon, double deliveryFee,
                                                          double discount, double serviceChargePercent) {
        Map<String, Object> r = requests.get(uuid);
        double owed = Math.max(0, gallons * pricePerGallon + deliveryFee - discount);
        double serviceCharge = round(owed * serviceChargePercent);
        r.putAll(fields("gallons", gallons, "pricePerGallon", pricePerGallon, "deliveryFee", deliveryFee, "discount", discount,
                "serviceChargePercent", serviceChargePercent, "serviceCharge", serviceCharge, "total", round(owed + serviceCharge),
                "transactionNumber", String.format("TX%06d", ++transactions), "status", "FINISHED"));
        return touch(r);
    }

    // ---- HTTP plumbing

    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private record Reply(int code, String type, byte[] body, Map<String, String> headers) {
        Reply with(String name, String value) {
            Map<String, String> h = new LinkedHashMap<>(headers);
            h.put(name, value);
            return new Reply(code, type, body, h);
        }
    }

    /** One parsed request: path segments after /rest, query, form or JSON body, raw bytes, this server's base URL. */
    private record Req(String method, String[] seg, Map<String, String> query, Map<String, String> form,
                       Map<String, Object> json, byte[] raw, String type, String auth, String base) {
        String id() {
            return seg.length > 1 ? seg[1] : null;
        }
    }

    private static Reply text(int code, String message) {
        return new Reply(code, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8), Map.of());
    }

    private static Reply json(Object body) throws IOException {
        return new Reply(200, "application/json", JSON.writeValueAsBytes(body), Map.of());
    }

    private static Reply created(String location) {
        return text(201, "Created").with("Location", location);
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req req = parse(ex);
            calls.add(req.method() + " " + req.base() + ex.getRequestURI().getRawPath());
            synchronized (this) {
                reply = route(req);
            }
        } catch (Fail f) {
            reply = text(f.code, f.getMessage());
        } catch (Exception e) {
            reply = text(500, String.valueOf(e));
        }
        reply.headers().forEach(ex.getResponseHeaders()::set);
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(reply.code(), reply.body().length == 0 ? -1 : reply.body().length);
        if (reply.body().length > 0)
            ex.getResponseBody().write(reply.body());
        ex.close();
    }

    @SuppressWarnings("unchecked")
    private Req parse(HttpExchange ex) throws IOException {
        byte[] raw = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> form = new HashMap<>();
        Map<String, Object> json = new HashMap<>();
        if (type.startsWith("application/x-www-form-urlencoded"))
            form = decode(new String(raw, StandardCharsets.UTF_8));
        else if (type.startsWith("application/json") && raw.length > 0)
            json = JSON.readValue(raw, Map.class);
        String path = ex.getRequestURI().getRawPath();
        if (!path.startsWith("/rest/"))
            throw new Fail(404, "Not Found");
        String host = ex.getRequestHeaders().getFirst("Host");
        return new Req(ex.getRequestMethod(), path.substring(6).split("/"), decode(ex.getRequestURI().getRawQuery()), form, json, raw,
                type, ex.getRequestHeaders().getFirst("Authorization"), "http://" + (host != null ? host : "127.0.0.1:" + port()));
    }

    private static Map<String, String> decode(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded != null && !encoded.isEmpty())
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return map;
    }

    private Reply route(Req r) throws IOException {
        String[] s = r.seg();
        // "users/{id}/cars" -> "users/{id}/cars", "users/cars" stays; other second segments are ids
        String second = s.length < 2 ? "" : "/" + (Set.of("cars", "cards", "applyPromoCode").contains(s[1]) && s[0].equals("users") ? s[1] : "{id}");
        String key = r.method() + " " + s[0] + second + (s.length > 2 ? "/" + s[2] : "");
        return switch (key) {
            case "POST login" -> {
                String uuid = uuidOf(me(r));
                yield text(200, uuid).with("uuid", uuid);
            }
            case "GET users/{id}" -> json(Map.of("User", mine(r)));
            case "PUT users/{id}" -> {
                merge(mine(r), r.json(), USER_EDITABLE);
                yield text(200, "");
            }
            case "POST users" -> created(r.base() + "/rest/users/" + createUser(r.form()));
            case "POST forgot" -> {
                Map<String, Object> u = byEmail(r.form().get("email"));
                if (u != null)
                    touch(u).put("resettingPassword", true);
                yield text(200, "If the address has an account, a new password is on its way.");
            }
            case "POST logout" -> text(200, "Logged out");
            case "POST tokens" -> {
                touch(me(r)).put("deviceToken", r.form().get("value"));
                yield text(200, "Token stored");
            }
            case "POST facebook" -> facebook(r.form().get("token"));
            case "GET companynames" -> json(companyNames);
            case "POST users/cars" -> created(r.base() + "/rest/cars/" + createCar(me(r), r.form()));
            case "GET users/{id}/cars" -> json(Map.of("Car", owned(cars, uuidOf(mine(r)))));
            case "GET cars/{id}" -> json(Map.of("Car", own(cars, r)));
            case "PUT cars/{id}" -> {
                Map<String, Object> car = own(cars, r);
                if (r.json().containsKey("fuelType") && !FUEL_TYPES.contains(String.valueOf(r.json().get("fuelType"))))
                    throw new Fail(400, "Unknown fuel type");
                merge(car, r.json(), CAR_EDITABLE);
                yield text(200, "");
            }
            case "DELETE cars/{id}" -> {
                cars.remove(uuidOf(own(cars, r)));
                yield text(200, "");
            }
            case "POST users/cards" -> {
                Map<String, Object> u = touch(me(r));
                u.putAll(fields("cardId", r.form().get("token"), "redactedAccount", r.form().get("redactedAccount"), "cardExpired", false));
                yield created(r.base() + "/rest/users/" + uuidOf(u));
            }
            case "POST photos" -> {
                me(r);
                String name = UUID.randomUUID() + ".jpg";
                photos.put(name, filePart(r.type(), r.raw()));
                yield created(r.base() + "/rest/photos/" + name);
            }
            case "GET photos/{id}" -> {
                byte[] photo = photos.get(r.id());
                if (photo == null)
                    throw new Fail(404, "Not Found");
                yield new Reply(200, "image/jpeg", photo, Map.of());
            }
            case "GET gasprices" -> {
                me(r);
                Map<String, Object> price = gasPrices.get(r.query().get("zip"));
                yield json(Map.of("GasPrice", price == null ? List.of() : List.of(price)));
            }
            case "POST gasrequests" -> created(r.base() + "/rest/gasrequests/" + createGasRequest(me(r), r.form()));
            case "GET gasrequests/{id}" -> json(Map.of("GasRequest", own(requests, r)));
            case "PUT gasrequests/{id}" -> {
                Map<String, Object> request = own(requests, r);
                Object status = r.json().get("status");
                if ("CANCELLED".equals(status) && "CREATED".equals(request.get("status")))
                    touch(request).put("status", status);
                else if (status != null && !status.equals(request.get("status")))
                    throw new Fail(409, "This request can no longer be changed.");
                yield text(200, "");
            }
            case "GET users/{id}/gasrequests" -> json(Map.of("GasRequest", owned(requests, uuidOf(mine(r)))));
            case "GET users/{id}/discount" -> json(Map.of("Discount", discounts.get(uuidOf(mine(r)))));
            case "GET promocodes" -> {
                me(r);
                yield json(Map.of("PromoCode", promo(r.query().get("code"))));
            }
            case "POST users/applyPromoCode" -> {
                applyPromo(me(r), promo(r.form().get("code")));
                yield text(200, "Promo code applied");
            }
            case "PUT password" -> {
                String password = r.form().get("password");
                if (password == null || password.isEmpty())
                    throw new Fail(400, "Please choose a password.");
                passwords.put(uuidOf(touch(me(r))), password);
                yield text(200, "Password changed");
            }
            default -> throw new Fail(404, "Not Found");
        };
    }

    // ---- the API's rules

    /** The signed-in user from the Basic credentials, or 401. */
    private Map<String, Object> me(Req r) {
        if (r.auth() != null && r.auth().startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(r.auth().substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            Map<String, Object> u = colon < 0 ? null : byEmail(pair.substring(0, colon));
            String password = colon < 0 ? null : pair.substring(colon + 1);
            if (u != null && (password.equals(passwords.get(uuidOf(u))) || password.equals(facebookPasswords.get(uuidOf(u)))))
                return u;
        }
        throw new Fail(401, "Invalid email or password");
    }

    /** The signed-in user when the path names their own uuid; another uuid is not found. */
    private Map<String, Object> mine(Req r) {
        Map<String, Object> u = me(r);
        if (!uuidOf(u).equals(r.id()))
            throw new Fail(404, "Not Found");
        return u;
    }

    /** A car or request of the signed-in user named by the path. */
    private Map<String, Object> own(Map<String, Map<String, Object>> table, Req r) {
        return own(table, r.id(), me(r));
    }

    private Map<String, Object> own(Map<String, Map<String, Object>> table, String uuid, Map<String, Object> user) {
        Map<String, Object> e = uuid == null ? null : table.get(uuid);
        if (e == null || !uuidOf(user).equals(e.get("userUuid")))
            throw new Fail(404, "Not Found");
        return e;
    }

    private String createUser(Map<String, String> form) {
        String email = form.get("email"), password = form.get("password"), code = form.get("code");
        if (email == null || email.isBlank() || password == null || password.isEmpty())
            throw new Fail(400, "An email address and a password are required.");
        if (byEmail(email) != null)
            throw new Fail(409, "An account with this email already exists.");
        boolean hasCode = code != null && !code.isBlank();
        Map<String, Object> referrer = hasCode ? byReferral(code.trim()) : null;
        Map<String, Object> promo = hasCode && referrer == null ? promoCodes.get(code.trim().toUpperCase()) : null;
        if (hasCode && referrer == null && (promo == null || !Boolean.TRUE.equals(promo.get("active"))))
            throw new Fail(400, "Unknown promo code: " + code.trim());
        String first = form.getOrDefault("firstname", "");
        String referral = (first.replaceAll("[^A-Za-z]", "") + "XXXX").substring(0, 4).toUpperCase() + (++referrals);
        Map<String, Object> u = entity(fields("firstname", first, "lastname", form.get("lastname"), "email", email.toLowerCase(),
                "facebookId", form.get("socialId"), "phoneNumber", form.get("phonenumber"), "timeZone", form.get("timeZone"),
                "cardExpired", false, "promoCodePresent", false, "backgroundTracking", false, "resettingPassword", false,
                "role", "Customer", "referralCode", referral, "usedPromoCodes", "", "companyUuid", null));
        if (form.get("companyName") != null && companyNames.contains(form.get("companyName")))
            u.put("companyUuid", UUID.nameUUIDFromBytes(form.get("companyName").getBytes(StandardCharsets.UTF_8)).toString());
        String uuid = uuidOf(u);
        users.put(uuid, u);
        passwords.put(uuid, password);
        discounts.put(uuid, entity(fields("userUuid", uuid, "discountAmount", 0.0, "credits", 0)));
        if (referrer != null)
            discounts.get(uuid).put("credits", 1);  // a friend's referral code waives the first delivery fee
        if (promo != null)
            applyPromo(u, promo);
        return uuid;
    }

    /** 202 for a Facebook user without an account, 200 for a known one, who may then sign in with the token's password. */
    private Reply facebook(String token) {
        JSONObject profile = token == null ? null : AccessToken.profileOf(token);
        if (profile == null)
            throw new Fail(401, "Invalid Facebook token");
        String fbId = profile.optString("id"), email = profile.optString("email");
        Map<String, Object> u = users.values().stream().filter(x -> fbId.equals(x.get("facebookId"))).findFirst().orElse(null);
        if (u == null)
            return text(202, "New Facebook user");
        touch(u).put("facebookId", fbId);
        facebookPasswords.put(uuidOf(u), md5(email + salt + token));
        return text(200, "Known Facebook user");
    }

    private String createCar(Map<String, Object> user, Map<String, String> form) {
        if (!FUEL_TYPES.contains(String.valueOf(form.get("fuelType"))))
            throw new Fail(400, "Unknown fuel type");
        Map<String, Object> car = entity(fields("userUuid", uuidOf(user), "year", form.get("year"), "make", form.get("make"),
                "model", form.get("model"), "color", form.get("color"), "license", form.get("license"), "fuelType", form.get("fuelType"),
                "favorite", Boolean.parseBoolean(form.get("favorite")), "photoUrl", form.get("photoUrl")));
        cars.put(uuidOf(car), car);
        return uuidOf(car);
    }

    private String createGasRequest(Map<String, Object> user, Map<String, String> form) {
        Map<String, Object> car = own(cars, form.get("carUuid"), user);
        Map<String, Object> request = entity(fields("userUuid", uuidOf(user), "status", "CREATED",
                "latitude", number(form.get("latitude")), "longitude", number(form.get("longitude")), "elevation", number(form.get("elevation")),
                "friendlyAddress", form.get("friendlyAddress"), "zip", form.get("zip"), "notes", form.get("notes"),
                "city", form.get("city"), "state", form.get("state"), "county", form.get("county"), "neighborhood", form.get("neighborhood"),
                "hours", (int) (double) number(form.getOrDefault("hours", "0")), "carUuid", uuidOf(car), "carYear", car.get("year"),
                "carModel", car.get("model"), "carLicense", car.get("license"), "transactionNumber", null, "total", 0.0, "gallons", 0.0,
                "pricePerGallon", 0.0, "deliveryFee", 0.0, "discount", 0.0, "serviceCharge", 0.0, "serviceChargePercent", 0.0));
        requests.put(uuidOf(request), request);
        return uuidOf(request);
    }

    private Map<String, Object> promo(String code) {
        Map<String, Object> promo = code == null ? null : promoCodes.get(code.trim().toUpperCase());
        if (promo == null)
            throw new Fail(404, "Not Found");
        return promo;
    }

    /** A CREDIT code adds its amount to the user's credit once; any other type becomes the user's current promotion. */
    private void applyPromo(Map<String, Object> user, Map<String, Object> promo) {
        if (!Boolean.TRUE.equals(promo.get("active")))
            throw new Fail(400, "This promo code has expired.");
        String code = (String) promo.get("code"), used = (String) user.get("usedPromoCodes");
        if ("CREDIT".equals(promo.get("promoCodeType"))) {
            if (List.of(used.split(",")).contains(code))
                throw new Fail(400, "You have already used this promo code.");
            Map<String, Object> d = touch(discounts.get(uuidOf(user)));
            d.put("discountAmount", ((Number) d.get("discountAmount")).doubleValue() + ((Number) promo.get("amount")).doubleValue());
        } else {
            user.putAll(fields("promoCode", code, "promoCodePresent", true));
        }
        touch(user).put("usedPromoCodes", used.isEmpty() ? code : used + "," + code);
    }

    // ---- helpers

    private Map<String, Object> byEmail(String email) {
        return email == null ? null : users.values().stream().filter(u -> email.equalsIgnoreCase((String) u.get("email"))).findFirst().orElse(null);
    }

    private Map<String, Object> byReferral(String code) {
        return users.values().stream().filter(u -> code.equalsIgnoreCase((String) u.get("referralCode"))).findFirst().orElse(null);
    }

    private static List<Map<String, Object>> owned(Map<String, Map<String, Object>> table, String userUuid) {
        return table.values().stream().filter(e -> e.get("userUuid").equals(userUuid)).toList();
    }

    private static String uuidOf(Map<String, Object> e) {
        return e == null ? null : (String) e.get("uuid");
    }

    private static void merge(Map<String, Object> e, Map<String, Object> changes, Set<String> editable) {
        changes.forEach((k, v) -> {
            if (editable.contains(k))
                e.put(k, v);
        });
        touch(e);
    }

    /** A new record: uuid (also _id), creation and update times, then the given fields. */
    private static Map<String, Object> entity(Map<String, Object> values) {
        String uuid = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        Map<String, Object> e = fields("uuid", uuid, "_id", uuid, "created_date", Instant.ofEpochMilli(now).toString(), "createMillisecondsGMT", now);
        e.putAll(values);
        return touch(e);
    }

    private static Map<String, Object> touch(Map<String, Object> e) {
        long now = System.currentTimeMillis();
        e.put("updated_date", Instant.ofEpochMilli(now).toString());
        e.put("updatedMillisecondsGMT", now);
        return e;
    }

    private static Map<String, Object> fields(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static Double number(String s) {
        try {
            return s == null ? null : Double.valueOf(s);
        } catch (NumberFormatException e) {
            throw new Fail(400, "Not a number: " + s);
        }
    }

    private static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The part named "file" of a multipart/form-data body. */
    private static byte[] filePart(String type, byte[] raw) {
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        for (String part : new String(raw, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head > 0 && part.substring(0, head).contains("name=\"file\""))
                return part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
        }
        throw new Fail(400, "No file in the upload");
    }
}
