// Stand-in for the shop server that can't be had: the store's REST API (catalogue, customers, carts, wishlists,
// orders, points), the pictures its data names (/media/...), the news and video API and the licence server (/api/v1/gettime, /api/v1/verifyapp, which always
// refuses). It answers on 127.0.0.1:8080 from its data file shop-data.json beside it, loaded fresh on every start.
package com.rendavio.stubserver;

import com.rendavio.jancartapi.Manager.JCAuthorizationManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ShopServer {
    public static final int PORT = 8080;
    private static final String API = "/api/rest/rendavio/", JSON = "application/json", TEXT = "text/plain";
    // One server per JVM, even when tests run in several Robolectric sandboxes (each has its own copy of this class).
    private static final String RUNNING = "com.rendavio.stubserver.running";
    private static HttpServer server;

    /** Starts the server with fresh data; does nothing if this copy of the class already runs it. */
    public static synchronized void start() {
        Object running = System.getProperties().get(RUNNING);
        if (running != null && running == server) return;
        if (running instanceof HttpServer) ((HttpServer) running).stop(0);
        server = null;
        try {
            final ShopServer shop = new ShopServer();
            for (long end = System.currentTimeMillis() + 120000; server == null; ) {
                try {
                    server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
                } catch (java.net.BindException busy) { // another test run on this machine has the port: wait for it
                    if (System.currentTimeMillis() > end) throw busy;
                    Thread.sleep(200);
                }
            }
            server.createContext("/", shop::handle);
            server.createContext("/media/", shop::media);
            server.start();
            System.getProperties().put(RUNNING, server);
        } catch (IOException | JSONException | InterruptedException e) {
            throw new IllegalStateException("stand-in shop server did not start", e);
        }
    }

    public static synchronized void stop() {
        Object running = System.getProperties().get(RUNNING);
        if (running instanceof HttpServer) ((HttpServer) running).stop(0);
        System.getProperties().remove(RUNNING);
        server = null;
    }

    // ---- state ----
    private final JSONObject data;
    private final Map<Integer, JSONObject> products = new LinkedHashMap<>(), categories = new LinkedHashMap<>(),
            customers = new LinkedHashMap<>(), carts = new LinkedHashMap<>(), orders = new LinkedHashMap<>(),
            wishlists = new LinkedHashMap<>();
    private final Map<String, JSONObject> attributes = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Random random = new Random();
    private int nextId = 1000;

    private ShopServer() throws IOException, JSONException {
        try (InputStream in = ShopServer.class.getResourceAsStream("shop-data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        index(products, data.getJSONArray("products"), "entity_id");
        index(categories, data.getJSONArray("categories"), "id");
        index(customers, data.getJSONArray("customers"), "entity_id");
        index(orders, data.getJSONArray("orders"), "entity_id");
        index(wishlists, data.getJSONArray("wishlists"), "wishlist_id");
        JSONArray attrs = data.getJSONArray("attributes");
        for (int i = 0; i < attrs.length(); i++) attributes.put(attrs.getJSONObject(i).getString("id"), attrs.getJSONObject(i));
        for (JSONObject c : customers.values()) for (JSONObject a : list(c.getJSONArray("addresses"))) nextId = Math.max(nextId, a.getInt("entity_id") + 1);
        for (JSONObject o : orders.values()) for (JSONObject it : list(o.getJSONArray("items"))) nextId = Math.max(nextId, it.getInt("item_id") + 1);
    }

    private void index(Map<Integer, JSONObject> map, JSONArray array, String key) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            map.put(array.getJSONObject(i).getInt(key), array.getJSONObject(i));
            nextId = Math.max(nextId, array.getJSONObject(i).getInt(key) + 1);
        }
    }

    // ---- HTTP plumbing ----
    static final class Fail extends RuntimeException {
        final int status; final String body;
        Fail(int status, String body) { super(body); this.status = status; this.body = body; }
    }

    static final class Req {
        String method, path; Map<String, String> q = new LinkedHashMap<>(); JSONObject body = new JSONObject();
        Matcher m; String token;
        boolean is(String method, String regex) {
            if (!this.method.equals(method)) return false;
            m = Pattern.compile(regex).matcher(path);
            return m.matches();
        }
        int id(int group) { return Integer.parseInt(m.group(group)); }
    }

    /** A reply: status, body (null = empty), content type and an optional Location header. */
    static final class Res {
        final int status; final String body, type, location;
        Res(int status, String body, String type, String location) { this.status = status; this.body = body; this.type = type; this.location = location; }
    }

    private static Res json(Object o) { return new Res(200, o.toString(), JSON, null); }
    private static Res created(String location) { return new Res(200, null, null, location); }
    private static Res success() throws JSONException { return json(new JSONObject().put("success", true)); }

    /** The error shape most callers read: {"messages":{"error":[{"code":..,"message":..}]}}. */
    private static Fail fail(int status, int code, String message) {
        try {
            JSONObject e = new JSONObject().put("code", code).put("message", message);
            return new Fail(status, new JSONObject().put("messages", new JSONObject().put("error", new JSONArray().put(e))).toString());
        } catch (JSONException x) { throw new IllegalStateException(x); }
    }

    private void handle(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.path = URLDecoder.decode(ex.getRequestURI().getRawPath().replace("+", "%2B"), "UTF-8");
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) parseForm(query.replace('?', '&'), r.q);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (body.startsWith("{")) r.body = new JSONObject(body);
            else if (!body.isEmpty()) { Map<String, String> form = new LinkedHashMap<>(); parseForm(body, form); r.body = new JSONObject(form); }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Only oauth_token is read from the Authorization header, and neither the OAuth
            // signature nor the oauth_secret handed out at sign-in is ever checked here; a Magento
            // REST server using OAuth 1.0a checks the signature of every request.
            Matcher t = Pattern.compile("oauth_token=\"([^\"]*)\"").matcher(auth == null ? "" : auth);
            if (t.find()) r.token = URLDecoder.decode(t.group(1), "UTF-8");
            synchronized (this) { res = route(r); }
        } catch (Fail f) {
            res = new Res(f.status, f.body, f.body.startsWith("{") ? JSON : TEXT, null);
        } catch (Exception e) {
            res = new Res(500, String.valueOf(e), TEXT, null);
        }
        if (res.type != null) ex.getResponseHeaders().set("Content-Type", res.type);
        if (res.location != null) ex.getResponseHeaders().set("Location", res.location);
        // This server can only send the header as "Content-type", which Volley's charset lookup misses (it then reads
        // ISO-8859-1), so text beyond ASCII goes out as JSON unicode escapes.
        StringBuilder ascii = new StringBuilder();
        for (char ch : (res.body == null ? "" : res.body).toCharArray()) ascii.append(ch < 128 ? String.valueOf(ch) : String.format("\\u%04x", (int) ch));
        byte[] bytes = ascii.toString().getBytes(StandardCharsets.US_ASCII);
        // An empty error body goes out chunked: the JDK client then hands Volley an (empty) error stream, not none.
        ex.sendResponseHeaders(res.status, bytes.length > 0 ? bytes.length : res.status >= 400 ? 0 : -1);
        if (bytes.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
        ex.close();
    }

    /** The pictures the data names (product, slider, category, certificate images): a PNG drawn for each path. */
    private void media(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        byte[] png = null;
        // Any GET whose path appears quoted somewhere in the data gets a freshly drawn 320x240
        // PNG, a flat colour taken from the path's hash with a white disc on it, in place of a
        // stored picture; a shop's media path serves the uploaded image file itself, while here a
        // path the data does not name, or any other method, gets 404 with no body.
        if (ex.getRequestMethod().equals("GET") && data.toString().replace("\\/", "/").contains("\"" + path + "\"")) {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(320, 240, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = img.createGraphics();
            g.setColor(new java.awt.Color(path.hashCode() & 0xffffff));
            g.fillRect(0, 0, 320, 240);
            g.setColor(java.awt.Color.WHITE);
            g.fillOval(110, 70, 100, 100);
            g.dispose();
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", out);
            png = out.toByteArray();
        }
        if (png != null) ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(png != null ? 200 : 404, png != null ? png.length : -1);
        if (png != null) try (OutputStream out = ex.getResponseBody()) { out.write(png); }
        ex.close();
    }

    private static void parseForm(String s, Map<String, String> into) throws IOException {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private Res route(Req r) throws Exception {
        String p = r.path;
        // The time is this machine's own clock in milliseconds since the epoch, as plain text, not
        // the clock of a separate licence server.
        if (p.equals("/api/v1/gettime") && r.method.equals("GET")) return new Res(200, String.valueOf(System.currentTimeMillis()), TEXT, null);
        if (p.equals("/api/v1/verifyapp")) return json(new JSONObject().put("result", new JSONObject().put("code", 403).put("message", "application not licensed")));
        if (p.equals("/other_api/get_news.php")) return feed(r, "news", "news_count", "news", "date", "name");
        if (p.equals("/other_api/get_video.php")) return feed(r, "videos", "videoes_count", "videoes", "video_length", "name");
        if (!p.startsWith(API)) throw fail(404, 404, "not found");
        r.path = p.substring(API.length());
        // customers and sign-in
        if (r.is("POST", "signin")) return signIn(r);
        if (r.is("POST", "signout")) { tokens.remove(r.body.optString("access_token")); return success(); }
        if (r.is("POST", "customers")) return signUp(r);
        if (r.is("GET", "customers/(\\d+)/verify")) { me(r, r.id(1)); return json(new JSONObject().put("message", "success")); }
        if (r.is("GET", "customers/(\\d+)")) return json(customerJson(me(r, r.id(1))));
        if (r.is("PUT", "customers/(\\d+)")) return r.token == null ? forgotPassword(r) : updateCustomer(r, me(r, r.id(1)));
        if (r.is("GET", "customers/(\\d+)/addresses")) return json(me(r, r.id(1)).getJSONArray("addresses"));
        if (r.is("POST", "customers/(\\d+)/addresses")) return addAddress(me(r, r.id(1)), r.body);
        // catalogue and shop data
        if (r.is("GET", "categories/(\\d+)")) return json(categoryJson(rootOf(r, r.id(1)), 1));
        if (r.is("GET", "categories/(\\d+)/products")) return productList(r, inCategory(rootOf(r, r.id(1)).getInt("id")), true);
        if (r.is("GET", "search/(.*)")) return productList(r, search(r.m.group(1)), false);
        if (r.is("GET", "products")) return byIds(r);
        if (r.is("GET", "products/(\\d+)")) return json(productJson(product(r.id(1)), true));
        if (r.is("GET", "home")) return home();
        if (r.is("GET", "stores")) return json(stores());
        if (r.is("GET", "currencies")) return json(data.getJSONArray("currencies"));
        if (r.is("GET", "countries")) return countries("register".equals(r.q.get("action")));
        if (r.is("GET", "countries/([A-Z]{2})/regions")) return json(country(r.m.group(1)).getJSONArray("regions"));
        if (r.is("GET", "pages/([\\w-]+)")) return json(page(r.m.group(1)));
        // carts and points
        if (r.is("GET", "carts")) return json(r.token == null ? new JSONArray() : new JSONArray().put(new JSONObject().put("cart_id", String.valueOf(customerCart(me(r)).getInt("cart_id")))));
        if (r.is("POST", "carts")) return addCart(r);
        if (r.is("GET", "carts/(\\d+)")) return json(cartJson(cart(r, r.id(1))));
        if (r.is("PUT", "carts/(\\d+)")) return updateWhole(cart(r, r.id(1)), r.body.optJSONArray("products"));
        if (r.is("DELETE", "carts/(\\d+)")) { carts.remove(cart(r, r.id(1)).getInt("cart_id")); return success(); }
        if (r.is("GET", "carts/(\\d+)/count")) return json(new JSONObject().put("item_count", cartJson(cart(r, r.id(1))).getInt("items_qty")));
        if (r.is("PUT", "carts/(\\d+)/merge")) return merge(r);
        if (r.is("POST", "carts/(\\d+)/address")) return setCartAddress(cart(r, r.id(1)), r.body);
        if (r.is("GET", "carts/(\\d+)/shipping_methods")) return json(shippingMethods(cart(r, r.id(1)), r.q.get("region_code")));
        if (r.is("POST", "carts/(\\d+)/shipping_methods")) return setShippingMethod(cart(r, r.id(1)), r.body.optString("code"));
        if (r.is("GET", "carts/(\\d+)/payment_methods")) { cart(r, r.id(1)); return json(data.getJSONArray("payment_methods")); }
        if (r.is("POST", "carts/(\\d+)/payment_methods")) return setPaymentMethod(cart(r, r.id(1)), r.body.optJSONObject("payment_method"));
        if (r.is("POST", "carts/(\\d+)/coupons")) return setCoupon(cart(r, r.id(1)), r.body.optString("coupon_code"));
        if (r.is("DELETE", "carts/(\\d+)/coupons/(.+)")) return cancelCoupon(cart(r, r.id(1)), r.m.group(2));
        if (r.is("GET", "cart")) return points(r, customerCart(me(r)));
        // wishlists
        if (r.is("GET", "wishlists")) return json(wishlistOf(me(r), false) == null ? new JSONArray() : new JSONArray().put(new JSONObject().put("wishlist_id", String.valueOf(wishlistOf(me(r), false).getInt("wishlist_id")))));
        if (r.is("POST", "wishlists")) return addWishlist(r);
        if (r.is("GET", "wishlists/(\\d+)")) return json(wishlistJson(wishlist(r, r.id(1))));
        if (r.is("PUT", "wishlists/(\\d+)")) { updateWishlist(wishlist(r, r.id(1)), r.body.optJSONArray("products")); return success(); }
        if (r.is("POST", "wishlists/(\\d+)/cart")) return wishlistToCart(r, wishlist(r, r.id(1)));
        // orders
        if (r.is("POST", "orders")) return placeOrder(r);
        if (r.is("GET", "orders")) return customerOrders(r);
        if (r.is("GET", "orders/(\\d+)")) return json(order(r, r.id(1)));
        if (r.is("POST", "orders/confirm")) return confirmPayPal(r);
        throw fail(404, 404, "no route for " + r.method + " " + p);
    }

    // ---- helpers ----
    private static List<JSONObject> list(JSONArray a) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private static double round(double v) { return Math.round(v * 100.0) / 100.0; }
    private static String money(double v) { return String.format(Locale.US, "%.2f", v); }
    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /** Sorts keys so that two option maps compare equal whatever order they were sent in. */
    private static String canon(Object o) throws JSONException {
        if (o instanceof JSONObject) {
            TreeMap<String, String> m = new TreeMap<>();
            for (Iterator<String> it = ((JSONObject) o).keys(); it.hasNext(); ) { String k = it.next(); m.put(k, canon(((JSONObject) o).get(k))); }
            return m.toString();
        }
        if (o instanceof JSONArray) {
            List<String> l = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) o).length(); i++) l.add(canon(((JSONArray) o).get(i)));
            l.sort(null);
            return l.toString();
        }
        return String.valueOf(o);
    }

    private JSONObject product(int id) {
        JSONObject p = products.get(id);
        if (p == null) throw fail(404, 404, "product_not_found");
        return p;
    }

    private String decrypt(String encrypted, String keyIndex) {
        try {
            int s = Integer.parseInt(keyIndex);
            byte[] cipher = Base64.getMimeDecoder().decode(encrypted);
            return new String(new AES256JNCryptor().decryptData(cipher, JCAuthorizationManager.encrypyKey[s].toCharArray()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null; // not a password this shop's app encrypted
        }
    }

    // ---- customers ----
    private JSONObject customerByEmail(String email) {
        for (JSONObject c : customers.values()) if (c.optString("email").equalsIgnoreCase(email)) return c;
        return null;
    }

    /** The signed-in customer, from the oauth_token of the request's Authorization header. */
    private JSONObject me(Req r) {
        Integer id = r.token == null ? null : tokens.get(r.token);
        if (id == null) throw fail(401, 401, "This account is not signed in, or was signed in on another device.");
        return customers.get(id);
    }

    private JSONObject me(Req r, int customerId) {
        JSONObject c = me(r);
        if (c.optInt("entity_id") != customerId) throw fail(403, 403, "access denied");
        return c;
    }

    private int group(JSONObject customer) { return customer == null ? 0 : customer.optInt("group_id", 1); }

    private Res signIn(Req r) throws JSONException {
        JSONObject b = r.body;
        if (!data.getString("consumer_key").equals(b.optString("consumer_key"))) throw new Fail(401, "{\"error\":{\"code\":401,\"message\":\"unknown consumer\"}}");
        JSONObject c = customerByEmail(b.optString("username"));
        if (c == null) throw new Fail(404, ""); // the app reads an empty error body as "not registered"
        // as Magento does, an account that is not activated is refused before its password is checked
        if (!c.optBoolean("active", true)) throw new Fail(400, "{\"error\":{\"code\":1,\"message\":\"account not activated\"}}");
        if (!c.getString("password").equals(decrypt(b.optString("password"), b.optString("s")))) throw new Fail(400, "{\"error\":{\"code\":2,\"message\":\"wrong password\"}}");
        int id = c.getInt("entity_id");
        tokens.values().removeIf(v -> v == id); // one device at a time: an older token is signed out
        String token = Long.toHexString(random.nextLong()), secret = Long.toHexString(random.nextLong());
        tokens.put(token, id);
        return json(new JSONObject().put("content", new JSONObject().put("customer_id", String.valueOf(id)).put("oauth_token", token).put("oauth_secret", secret)));
    }

    private Res signUp(Req r) throws JSONException {
        JSONObject b = r.body;
        if (b.optString("email").indexOf('@') < 1) throw new Fail(400, "{\"error\":{\"code\":3,\"message\":\"invalid email\"}}");
        if (customerByEmail(b.getString("email")) != null) throw new Fail(400, "{\"error\":{\"code\":2,\"message\":\"customer already exists\"}}");
        String password = decrypt(b.optString("password"), b.optString("s"));
        if (password == null || password.isEmpty()) throw new Fail(400, "{\"error\":{\"code\":3,\"message\":\"password could not be read\"}}");
        JSONObject c = new JSONObject(b.toString());
        c.remove("s");
        c.put("entity_id", nextId++).put("password", password).put("points", 0).put("addresses", new JSONArray()).put("created_at", now());
        customers.put(c.getInt("entity_id"), c);
        return created("/api/rest/customers/" + c.getInt("entity_id"));
    }

    private JSONObject customerJson(JSONObject c) throws JSONException {
        JSONObject out = new JSONObject(c.toString());
        out.remove("password");
        out.remove("addresses");
        return out;
    }

    private Res forgotPassword(Req r) throws JSONException {
        JSONObject c = customerByEmail(r.body.optString("email"));
        if (c == null) throw fail(404, 404, "No account is registered with this e-mail.");
        // Only the request time is stamped on the customer: no reset e-mail or reset link is sent,
        // and the password stays as it was.
        c.put("password_reset_requested_at", now());
        return success();
    }

    private Res updateCustomer(Req r, JSONObject c) throws JSONException {
        JSONObject b = new JSONObject(r.body.toString());
        if (!b.optString("password").isEmpty()) { // a new password, with the current one, both encrypted with key s
            if (!c.getString("password").equals(decrypt(b.optString("old_password"), b.optString("s")))) throw fail(400, 2, "The current password is wrong.");
            String password = decrypt(b.getString("password"), b.optString("s"));
            if (password == null || password.isEmpty()) throw fail(400, 3, "The new password could not be read.");
            c.put("password", password);
        }
        for (String k : new String[]{"password", "old_password", "s", "entity_id", "addresses", "points", "group_id"}) b.remove(k);
        if (b.has("email") && customerByEmail(b.getString("email")) != null && customerByEmail(b.getString("email")) != c) throw fail(400, 4, "This e-mail is already used.");
        for (Iterator<String> it = b.keys(); it.hasNext(); ) { String k = it.next(); c.put(k, b.get(k)); }
        return success();
    }

    /** Stores an address sent as JCAddress.getJsonObject/getJsonObjectForCustomer, resolving region_id to its name. */
    private JSONObject address(JSONObject a, JSONObject owner) throws JSONException {
        if (a.has("address_id")) {
            for (JSONObject saved : owner == null ? new ArrayList<JSONObject>() : list(owner.getJSONArray("addresses")))
                if (saved.getInt("entity_id") == a.getInt("address_id")) return new JSONObject(saved.toString());
            throw fail(400, 400, "address not found");
        }
        for (String k : new String[]{"firstname", "lastname", "city", "country_id", "telephone", "postcode"})
            if (a.optString(k).isEmpty()) throw fail(400, 400, "address field missing: " + k);
        if (a.optJSONArray("street") == null || a.getJSONArray("street").length() == 0) throw fail(400, 400, "address field missing: street");
        JSONObject out = new JSONObject(a.toString());
        if (a.has("region_id")) for (JSONObject region : list(country(a.getString("country_id")).getJSONArray("regions")))
            if (region.getString("region_id").equals(a.getString("region_id"))) out.put("region", region.getString("name"));
        if (!out.has("region")) out.put("region", "");
        out.remove("use_for_shipping");
        return out;
    }

    private Res addAddress(JSONObject c, JSONObject body) throws JSONException {
        JSONObject a = address(body, null);
        JSONArray saved = c.getJSONArray("addresses");
        a.put("entity_id", nextId++).put("is_default_billing", saved.length() == 0 ? 1 : 0).put("is_default_shipping", saved.length() == 0 ? 1 : 0);
        if (!a.has("company")) a.put("company", JSONObject.NULL);
        if (!a.has("fax")) a.put("fax", JSONObject.NULL);
        saved.put(a);
        return created("/api/rest/rendavio/customers/" + c.getInt("entity_id") + "/addresses/" + a.getInt("entity_id"));
    }

    // ---- catalogue ----
    private JSONArray stores() throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject s : list(data.getJSONArray("stores"))) out.put(new JSONObject().put("code", s.getString("code")).put("store_id", s.getString("store_id")));
        return out;
    }

    /** Category 0 is the root category of the store asked for. */
    private JSONObject rootOf(Req r, int id) throws JSONException {
        if (id == 0) {
            int root = 1;
            for (JSONObject s : list(data.getJSONArray("stores"))) if (s.getString("store_id").equals(r.q.get("store"))) root = s.getInt("root_category");
            id = root;
        }
        JSONObject c = categories.get(id);
        if (c == null) throw fail(404, 404, "category not found");
        return c;
    }

    private List<JSONObject> childrenOf(int id) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : categories.values()) if (c.getInt("parent") == id) out.add(c);
        out.sort(Comparator.comparingInt(c -> c.optInt("position")));
        return out;
    }

    private JSONObject categoryJson(JSONObject c, int level) throws JSONException {
        JSONArray children = new JSONArray();
        for (JSONObject child : childrenOf(c.getInt("id"))) children.put(categoryJson(child, level + 1));
        return new JSONObject().put("entity_id", c.getInt("id")).put("parent_id", c.getInt("parent")).put("name", c.getString("name"))
                .put("position", c.optInt("position")).put("level", level).put("image", c.optString("image"))
                .put("is_active", c.optBoolean("active", true) ? "1" : "0").put("include_in_menu", c.optBoolean("in_menu", true) ? "1" : "0")
                .put("children", children).put("product_count", inCategory(c.getInt("id")).size());
    }

    /** The visible products of a category and of every category below it. */
    private List<JSONObject> inCategory(int id) throws JSONException {
        List<Integer> ids = new ArrayList<>();
        ids.add(id);
        for (int i = 0; i < ids.size(); i++) for (JSONObject child : childrenOf(ids.get(i))) ids.add(child.getInt("id"));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : products.values()) {
            JSONArray cats = p.optJSONArray("categories");
            for (int i = 0; cats != null && i < cats.length(); i++) if (ids.contains(cats.getInt(i)) && p.optBoolean("visible", true)) { out.add(p); break; }
        }
        return out;
    }

    private List<JSONObject> search(String keyword) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        String[] words = keyword.toLowerCase(Locale.ROOT).trim().split("[\\s+]+");
        for (JSONObject p : products.values()) {
            if (!p.optBoolean("visible", true)) continue;
            String text = (p.getString("name") + " " + p.getString("sku") + " " + p.optString("short_description") + " " + p.optString("brand")).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) all &= text.contains(w);
            if (all) out.add(p);
        }
        return out;
    }

    private boolean inStock(JSONObject p) { return p.optInt("stock") > 0; }

    /** The price a customer group pays for qty pieces: the lowest of price, special, group and tier prices. */
    private double finalPrice(JSONObject p, int qty, int group) throws JSONException {
        double price = p.optDouble("price", 0);
        if (p.has("special_price")) price = Math.min(price, p.getDouble("special_price"));
        JSONObject gp = p.optJSONObject("group_price");
        if (gp != null && gp.has(String.valueOf(group))) price = Math.min(price, gp.getDouble(String.valueOf(group)));
        for (JSONObject tier : list(p.optJSONArray("tier_price"))) if (qty >= tier.getInt("qty")) price = Math.min(price, tier.getDouble("price"));
        return price;
    }

    /** The guest price used to sort and filter lists (bundles: their cheapest full selection). */
    private double listPrice(JSONObject p) throws JSONException {
        if ("bundle".equals(p.optString("type_id"))) {
            double sum = 0;
            for (JSONObject o : list(p.getJSONArray("bundle_options"))) {
                if (o.getInt("required") != 1) continue;
                double min = Double.MAX_VALUE;
                for (JSONObject ch : list(o.getJSONArray("choices"))) min = Math.min(min, finalPrice(product(ch.getInt("product_id")), 1, 0) * ch.getInt("qty"));
                sum += min;
            }
            return sum;
        }
        if ("grouped".equals(p.optString("type_id"))) {
            double min = Double.MAX_VALUE;
            for (int i = 0; i < p.getJSONArray("associated").length(); i++) min = Math.min(min, finalPrice(product(p.getJSONArray("associated").getInt(i)), 1, 0));
            return min;
        }
        return finalPrice(p, 1, 0);
    }

    private JSONObject thumbnail(JSONObject p) throws JSONException {
        for (JSONObject img : list(p.optJSONArray("images")))
            if (img.optString("types").contains("thumbnail")) return new JSONObject().put("url", img.getString("url")).put("label", img.optString("label"));
        return null;
    }

    private JSONArray groupPrice(JSONObject p) throws JSONException {
        JSONArray out = new JSONArray();
        JSONObject gp = p.optJSONObject("group_price");
        if (gp != null) for (Iterator<String> it = gp.keys(); it.hasNext(); ) { String g = it.next(); out.put(new JSONObject().put("cust_group", g).put("price", money(gp.getDouble(g)))); }
        return out;
    }

    private JSONObject productJson(JSONObject p, boolean detail) throws JSONException {
        JSONObject o = new JSONObject().put("entity_id", p.getInt("entity_id")).put("name", p.getString("name")).put("sku", p.getString("sku"))
                .put("type_id", p.getString("type_id")).put("short_description", p.optString("short_description"))
                .put("rating", p.optInt("rating")).put("url", "http://127.0.0.1:8080/" + p.getString("sku").toLowerCase(Locale.ROOT) + ".html")
                .put("price", p.has("price") ? String.format(Locale.US, "%.4f", p.getDouble("price")) : money(listPrice(p)))
                .put("special_price", p.has("special_price") ? String.format(Locale.US, "%.4f", p.getDouble("special_price")) : JSONObject.NULL)
                .put("is_in_stock", inStock(p) ? "1" : "0").put("new_label", p.optBoolean("new"))
                .put("sale_label", p.optBoolean("sale") || p.has("special_price")).put("group_price", groupPrice(p));
        if (p.has("organic")) o.put("organic", p.getString("organic"));
        if (p.has("brand")) o.put("brand", p.getString("brand"));
        JSONObject thumb = thumbnail(p);
        if (thumb != null) o.put("thumbnail", thumb);
        if (!detail) return o;
        o.put("description", p.optString("description")).put("images", p.optJSONArray("images") == null ? new JSONArray() : p.getJSONArray("images"));
        JSONArray more = new JSONArray();
        for (JSONObject a : list(p.optJSONArray("more"))) more.put(a);
        for (JSONObject attr : attributes.values()) if (p.has(attr.getString("code")) && !p.has("configurable_attributes"))
            more.put(new JSONObject().put("attribute_code", attr.getString("code")).put("frontend_label", attr.getString("label"))
                    .put("value", attr.getJSONObject("options").optString(p.getString(attr.getString("code")))));
        more.put(new JSONObject().put("attribute_code", "shown_in_home").put("frontend_label", "Shown in home").put("value", p.optBoolean("home") ? "Yes" : "No"));
        o.put("additional_attributes", more);
        JSONArray tiers = new JSONArray();
        for (JSONObject t : list(p.optJSONArray("tier_price")))
            tiers.put(new JSONObject().put("qty", String.format(Locale.US, "%.4f", t.getDouble("qty"))).put("price_with_tax", money(t.getDouble("price"))).put("price_without_tax", money(t.getDouble("price"))));
        o.put("tier_price", tiers);
        JSONArray rules = new JSONArray();
        for (JSONObject rule : list(data.getJSONArray("promotions"))) {
            boolean applies = false;
            for (JSONObject c : inCategory(rule.getInt("category_id"))) applies |= c == p;
            if (applies) rules.put(rule);
        }
        o.put("promotion_rule", rules);
        JSONArray certs = new JSONArray();
        for (int i = 0; p.has("certificates") && i < p.getJSONArray("certificates").length(); i++)
            certs.put(data.getJSONObject("certificates").getJSONObject(p.getJSONArray("certificates").getString(i)));
        o.put("certificates", certs);
        JSONArray related = new JSONArray();
        for (int i = 0; p.has("related") && i < p.getJSONArray("related").length(); i++) {
            JSONObject rp = product(p.getJSONArray("related").getInt(i));
            JSONArray imgs = new JSONArray();
            for (JSONObject img : list(rp.optJSONArray("images"))) imgs.put(new JSONObject().put("url", img.getString("url")));
            related.put(new JSONObject().put("product_id", String.valueOf(rp.getInt("entity_id"))).put("images", imgs));
        }
        o.put("related_products", related);
        if (p.has("configurable_attributes")) o.put("configurable_options", configurableOptions(p));
        if (p.has("bundle_options")) o.put("bundle_options", bundleOptions(p));
        if (p.has("associated")) {
            JSONArray assoc = new JSONArray();
            for (int i = 0; i < p.getJSONArray("associated").length(); i++) {
                JSONObject a = product(p.getJSONArray("associated").getInt(i));
                assoc.put(new JSONObject().put("name", a.getString("name")).put("entity_id", String.valueOf(a.getInt("entity_id"))).put("price", money(a.getDouble("price")))
                        .put("special_price", a.has("special_price") ? money(a.getDouble("special_price")) : "null").put("group_price", groupPrice(a))
                        .put("is_in_stock", inStock(a) ? "1" : "0"));
            }
            o.put("associated_products", assoc);
        }
        return o;
    }

    /** Each configurable attribute with the options its in-stock children have, and the children for each option. */
    private JSONObject configurableOptions(JSONObject p) throws JSONException {
        JSONArray attrs = new JSONArray();
        for (int i = 0; i < p.getJSONArray("configurable_attributes").length(); i++) {
            JSONObject attr = attributes.get(p.getJSONArray("configurable_attributes").getString(i));
            Map<String, JSONObject> options = new LinkedHashMap<>();
            for (int j = 0; j < p.getJSONArray("children").length(); j++) {
                JSONObject child = product(p.getJSONArray("children").getInt(j));
                if (!inStock(child)) continue;
                String value = child.getString(attr.getString("code"));
                if (!options.containsKey(value)) options.put(value, new JSONObject().put("id", Integer.parseInt(value))
                        .put("label", attr.getJSONObject("options").getString(value)).put("products", new JSONArray()).put("price", 0.0));
                options.get(value).getJSONArray("products").put(child.getInt("entity_id"));
                options.get(value).put("price", Math.max(options.get(value).getDouble("price"), child.getDouble("price") - p.getDouble("price")));
            }
            attrs.put(new JSONObject().put("id", Integer.parseInt(attr.getString("id"))).put("label", attr.getString("label")).put("options", new JSONArray(options.values())));
        }
        return new JSONObject().put("attributes", attrs);
    }

    private JSONArray bundleOptions(JSONObject p) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject o : list(p.getJSONArray("bundle_options"))) {
            JSONArray choices = new JSONArray();
            for (JSONObject ch : list(o.getJSONArray("choices"))) {
                JSONObject cp = product(ch.getInt("product_id"));
                choices.put(new JSONObject().put("selection_id", ch.getInt("selection_id")).put("option_id", o.getInt("option_id")).put("product_id", cp.getInt("entity_id"))
                        .put("type_id", cp.getString("type_id")).put("name", cp.getString("name")).put("sku", cp.getString("sku")).put("position", choices.length())
                        .put("is_default", ch.optInt("is_default")).put("selection_can_change_qty", ch.optInt("can_change_qty")).put("selection_qty", ch.getInt("qty"))
                        .put("status", 1).put("is_in_stock", inStock(cp) ? 1 : 0).put("is_salable", inStock(cp) ? 1 : 0));
            }
            out.put(new JSONObject().put("option_id", o.getInt("option_id")).put("parent_id", p.getInt("entity_id")).put("required", o.getInt("required"))
                    .put("position", o.getInt("position")).put("default_title", o.getString("title")).put("type", o.getString("type")).put("choices", choices));
        }
        return out;
    }

    /** filter[i][attribute] with [from]/[to] (price, -1 = open) or [in] (an option id, or [in][k] ids). */
    private List<JSONObject> filter(List<JSONObject> in, Map<String, String> q) throws JSONException {
        List<JSONObject> out = new ArrayList<>(in);
        Matcher m = Pattern.compile("filter\\[(\\d+)]\\[attribute]").matcher("");
        for (Map.Entry<String, String> e : q.entrySet()) {
            if (!m.reset(e.getKey()).matches()) continue;
            String n = "filter[" + m.group(1) + "]", attr = e.getValue();
            if (attr.equals("price")) {
                double from = Double.parseDouble(q.getOrDefault(n + "[from]", "-1")), to = Double.parseDouble(q.getOrDefault(n + "[to]", "-1"));
                out.removeIf(p -> { try { double v = listPrice(p); return from >= 0 && v < from || to >= 0 && v > to; } catch (JSONException x) { return true; } });
                continue;
            }
            List<String> wanted = new ArrayList<>();
            for (Map.Entry<String, String> v : q.entrySet()) if (v.getKey().equals(n + "[in]") || v.getKey().startsWith(n + "[in][")) wanted.add(v.getValue());
            String code = attr.equals("entity_id") ? "entity_id" : attributes.containsKey(attr) ? attributes.get(attr).getString("code") : attr;
            out.removeIf(p -> !wanted.contains(p.optString(code)));
        }
        return out;
    }

    private JSONArray filtersFor(List<JSONObject> list) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject attr : attributes.values()) {
            if (!"multiselect".equals(attr.optString("type"))) continue;
            JSONArray options = new JSONArray();
            for (Iterator<String> it = attr.getJSONObject("options").keys(); it.hasNext(); ) {
                String id = it.next();
                int count = 0;
                for (JSONObject p : list) if (id.equals(p.optString(attr.getString("code")))) count++;
                if (count > 0) options.put(new JSONObject().put("option_id", id).put("option_title", attr.getJSONObject("options").getString(id)).put("count", String.valueOf(count)));
            }
            if (options.length() > 0) out.put(new JSONObject().put("option_set_id", attr.getString("id")).put("attribute_label", attr.getString("label")).put("filter_type", "multiselect").put("filter_options", options));
        }
        TreeMap<Integer, Integer> buckets = new TreeMap<>();
        for (JSONObject p : list) buckets.merge((int) (listPrice(p) / 100) * 100, 1, Integer::sum);
        JSONArray ranges = new JSONArray();
        for (Map.Entry<Integer, Integer> b : buckets.entrySet()) ranges.put(new JSONObject().put("from", b.getKey()).put("to", b.getKey() + 100).put("count", String.valueOf(b.getValue())));
        if (ranges.length() > 0) out.put(new JSONObject().put("option_set_id", "price").put("attribute_label", "Price").put("filter_type", "price").put("filter_options", ranges));
        return out;
    }

    /** Filters, sorts (order=name|price, dir) and pages (limit, page; a page past the end repeats the last one). */
    private Res productList(Req r, List<JSONObject> all, boolean withFilters) throws JSONException {
        List<JSONObject> found = filter(all, r.q);
        String order = r.q.getOrDefault("order", "position");
        Comparator<JSONObject> cmp = order.equals("name") ? Comparator.comparing(p -> p.optString("name").toLowerCase(Locale.ROOT))
                : order.equals("price") ? Comparator.comparingDouble(p -> { try { return listPrice(p); } catch (JSONException e) { return 0; } })
                : Comparator.comparingInt(p -> p.optInt("entity_id"));
        found.sort("desc".equalsIgnoreCase(r.q.get("dir")) ? cmp.reversed() : cmp);
        int limit = Math.max(1, Integer.parseInt(r.q.getOrDefault("limit", "20")));
        int pages = Math.max(1, (found.size() + limit - 1) / limit), page = Math.min(Math.max(1, Integer.parseInt(r.q.getOrDefault("page", "1"))), pages);
        JSONArray out = new JSONArray();
        for (JSONObject p : found.subList(Math.min(found.size(), (page - 1) * limit), Math.min(found.size(), page * limit))) out.put(productJson(p, false));
        JSONObject res = new JSONObject().put("products", out);
        if (withFilters) res.put("filters", filtersFor(found)).put("group_product_count", found.size());
        return json(res);
    }

    private Res byIds(Req r) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject p : filter(new ArrayList<>(products.values()), r.q)) out.put(productJson(p, false));
        return json(out);
    }

    private Res home() throws JSONException {
        JSONArray ids = new JSONArray(), cats = new JSONArray();
        for (JSONObject p : products.values()) if (p.optBoolean("home")) ids.put(p.getInt("entity_id"));
        for (JSONObject c : categories.values()) if (c.optBoolean("home")) cats.put(c.getInt("id"));
        return json(new JSONObject().put("slider", data.getJSONArray("sliders")).put("product", ids).put("category", cats));
    }

    private JSONObject country(String id) throws JSONException {
        for (JSONObject c : list(data.getJSONArray("countries"))) if (c.getString("country_id").equals(id)) return c;
        throw fail(404, 404, "country not found");
    }

    /** Registration lists every country; otherwise only the countries the shop ships to. */
    private Res countries(boolean all) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject c : list(data.getJSONArray("countries")))
            if (all || c.optBoolean("shipping")) out.put(new JSONObject().put("country_id", c.getString("country_id")).put("iso3_code", c.getString("iso3_code")).put("name", c.getString("name")));
        return json(out);
    }

    private JSONObject page(String key) throws JSONException {
        if (!data.getJSONObject("pages").has(key)) throw fail(404, 404, "page not found");
        return data.getJSONObject("pages").getJSONObject(key);
    }

    private Res feed(Req r, String key, String countKey, String listKey, String dateKey, String titleKey) throws JSONException {
        List<JSONObject> items = list(data.getJSONArray(key));
        String order = r.q.get("order");
        if (order != null) {
            String field = order.equals("title") ? titleKey : dateKey;
            Comparator<JSONObject> cmp = Comparator.comparing(o -> o.optString(field));
            items.sort("desc".equalsIgnoreCase(r.q.get("dir")) ? cmp.reversed() : cmp);
        }
        int limit = Math.max(1, Integer.parseInt(r.q.getOrDefault("limit", "1000")));
        int pages = Math.max(1, (items.size() + limit - 1) / limit), page = Math.max(1, Integer.parseInt(r.q.getOrDefault("page", "1")));
        JSONArray out = new JSONArray();
        for (JSONObject o : items.subList(Math.min(items.size(), (page - 1) * limit), Math.min(items.size(), page * limit))) out.put(o);
        return json(new JSONObject().put(countKey, items.size()).put("page", page).put("total_page", pages).put(listKey, out));
    }

    // ---- carts ----
    private JSONObject newCart(JSONObject customer, Req r) throws JSONException {
        JSONObject cart = new JSONObject().put("cart_id", nextId++).put("customer_id", customer == null ? 0 : customer.getInt("entity_id"))
                .put("store", r.q.getOrDefault("store", "1")).put("currency", r.q.getOrDefault("currency", "HKD")).put("lines", new JSONArray()).put("points_used", 0);
        carts.put(cart.getInt("cart_id"), cart);
        return cart;
    }

    /** The signed-in customer's active cart, made on first use. */
    private JSONObject customerCart(JSONObject customer) throws JSONException {
        for (JSONObject c : carts.values()) if (c.getInt("customer_id") == customer.getInt("entity_id")) return c;
        Req none = new Req();
        return newCart(customer, none);
    }

    /** A cart the request may use: a guest cart, or the signed-in customer's own. */
    private JSONObject cart(Req r, int id) throws JSONException {
        return owned(r, carts.get(id), "quote_not_exists");
    }

    /** A guest's record (customer_id 0) is open to anyone who has its id; a customer's only to that customer. */
    private JSONObject owned(Req r, JSONObject o, String missing) throws JSONException {
        if (o == null) throw fail(404, 404, missing);
        if (o.getInt("customer_id") != 0 && me(r).getInt("entity_id") != o.getInt("customer_id")) throw fail(403, 403, "access denied");
        return o;
    }

    private Res addCart(Req r) throws JSONException {
        JSONObject customer = r.token == null ? null : me(r);
        JSONObject cart = customer == null ? newCart(null, r) : customerCart(customer);
        updateCart(cart, r.body.optJSONArray("products"));
        return created("/api/rest/rendavio/carts/" + cart.getInt("cart_id"));
    }

    private JSONObject line(JSONObject cart, int itemId) throws JSONException {
        for (JSONObject l : list(cart.getJSONArray("lines"))) if (l.getInt("item_id") == itemId || l.optInt("child_id") == itemId) return l;
        throw fail(404, 404, "item_not_found");
    }

    /** A cart update is all or nothing: when one request is refused, the lines stay as they were. */
    private Res updateWhole(JSONObject cart, JSONArray requests) throws JSONException {
        JSONArray before = new JSONArray(cart.getJSONArray("lines").toString());
        try {
            updateCart(cart, requests);
        } catch (Fail f) {
            cart.put("lines", before);
            throw f;
        }
        return success();
    }

    /** Applies buy requests: item_id with qty 0 removes, item_id with qty updates, no item_id adds (joining an identical line). */
    private void updateCart(JSONObject cart, JSONArray requests) throws JSONException {
        for (JSONObject br : list(requests)) {
            int itemId = br.optInt("item_id"), qty = br.optInt("qty");
            if (itemId > 0) {
                JSONObject l = line(cart, itemId);
                if (qty <= 0) { removeLine(cart, l); continue; }
                JSONObject resolved = resolve(br.has("product") ? br : new JSONObject(l.getJSONObject("options").toString()).put("product", l.getInt("product_id")), qty);
                for (Iterator<String> it = resolved.keys(); it.hasNext(); ) { String k = it.next(); l.put(k, resolved.get(k)); }
            } else if (qty > 0) {
                JSONObject add = resolve(br, qty);
                JSONObject same = null;
                for (JSONObject l : list(cart.getJSONArray("lines")))
                    if (l.getInt("product_id") == add.getInt("product_id") && canon(l.getJSONObject("options")).equals(canon(add.getJSONObject("options")))) same = l;
                if (same != null) { same.put("qty", same.getInt("qty") + qty); continue; }
                add.put("item_id", nextId++).put("original_item_id", br.optInt("original_item_id"));
                if (add.has("child_product_id")) add.put("child_id", nextId++);
                cart.getJSONArray("lines").put(add);
            }
        }
    }

    private void removeLine(JSONObject cart, JSONObject line) throws JSONException {
        JSONArray kept = new JSONArray();
        for (JSONObject l : list(cart.getJSONArray("lines"))) if (l != line) kept.put(l);
        cart.put("lines", kept);
    }

    /** Checks a buy request against the catalogue: the product, its stock, its configurable child or bundle selections. */
    private JSONObject resolve(JSONObject br, int qty) throws JSONException {
        JSONObject p = product(br.optInt("product"));
        if (!p.optBoolean("visible", true) && !"simple".equals(p.getString("type_id"))) throw fail(400, 400, "product_not_found");
        JSONObject options = new JSONObject();
        for (String k : new String[]{"options", "super_attribute", "bundle_option", "bundle_option_qty"}) if (br.has(k)) options.put(k, br.get(k));
        JSONObject line = new JSONObject().put("product_id", p.getInt("entity_id")).put("qty", qty).put("options", options);
        String type = p.getString("type_id");
        if (type.equals("grouped")) throw fail(400, 400, "Please specify the quantity of product(s).");
        if (type.equals("configurable")) {
            JSONObject sa = br.optJSONObject("super_attribute");
            JSONObject match = null;
            for (int i = 0; sa != null && i < p.getJSONArray("children").length(); i++) {
                JSONObject child = product(p.getJSONArray("children").getInt(i));
                boolean all = true;
                for (int j = 0; j < p.getJSONArray("configurable_attributes").length(); j++) {
                    String attr = p.getJSONArray("configurable_attributes").getString(j);
                    all &= child.optString(attributes.get(attr).getString("code")).equals(sa.optString(attr));
                }
                if (all) match = child;
            }
            if (match == null) throw fail(400, 400, "Please specify the product's option(s).");
            if (!inStock(match)) throw fail(400, 400, match.getString("name") + " is out of stock.");
            line.put("child_product_id", match.getInt("entity_id"));
        } else if (!inStock(p)) {
            throw fail(400, 400, p.getString("name") + " is out of stock.");
        }
        if (type.equals("bundle")) {
            JSONObject chosen = br.optJSONObject("bundle_option");
            for (JSONObject o : list(p.getJSONArray("bundle_options"))) {
                JSONArray sel = chosen == null ? null : chosen.optJSONArray(String.valueOf(o.getInt("option_id")));
                if (o.getInt("required") == 1 && (sel == null || sel.length() == 0)) throw fail(400, 400, "Please select all required options.");
                for (int i = 0; sel != null && i < sel.length(); i++) choice(p, sel.getInt(i));
            }
        }
        return line;
    }

    private JSONObject choice(JSONObject bundle, int selectionId) throws JSONException {
        for (JSONObject o : list(bundle.getJSONArray("bundle_options")))
            for (JSONObject ch : list(o.getJSONArray("choices"))) if (ch.getInt("selection_id") == selectionId) return new JSONObject(ch.toString()).put("option_id", o.getInt("option_id"));
        throw fail(400, 400, "bundle selection " + selectionId + " not found");
    }

    /** Unit price of a cart line for the cart's customer group. */
    private double unitPrice(JSONObject l, int group) throws JSONException {
        JSONObject p = product(l.getInt("product_id"));
        int qty = l.getInt("qty");
        if (l.has("child_product_id")) return finalPrice(product(l.getInt("child_product_id")), qty, group);
        if (!"bundle".equals(p.getString("type_id"))) return finalPrice(p, qty, group);
        double sum = 0;
        JSONObject chosen = l.getJSONObject("options").optJSONObject("bundle_option"), qties = l.getJSONObject("options").optJSONObject("bundle_option_qty");
        for (Iterator<String> it = chosen == null ? new ArrayList<String>().iterator() : chosen.keys(); it.hasNext(); ) {
            String optionId = it.next();
            for (int i = 0; i < chosen.getJSONArray(optionId).length(); i++) {
                JSONObject ch = choice(p, chosen.getJSONArray(optionId).getInt(i));
                int selQty = ch.optInt("can_change_qty") == 1 && qties != null && qties.optInt(optionId) > 0 ? qties.optInt(optionId) : ch.getInt("qty");
                sum += finalPrice(product(ch.getInt("product_id")), selQty * qty, group) * selQty;
            }
        }
        return sum;
    }

    private double couponDiscount(JSONObject cart, double subtotal) throws JSONException {
        JSONObject coupon = coupon(cart.optString("coupon_code", null));
        if (coupon == null) return 0;
        return round("percent".equals(coupon.getString("type")) ? subtotal * coupon.getDouble("amount") / 100 : Math.min(subtotal, coupon.getDouble("amount")));
    }

    private JSONObject coupon(String code) throws JSONException {
        for (JSONObject c : list(data.getJSONArray("coupons"))) if (c.getString("code").equalsIgnoreCase(code)) return c;
        return null;
    }

    private double pointValue() throws JSONException { return data.getJSONObject("points").getDouble("value"); }

    private JSONObject cartJson(JSONObject cart) throws JSONException {
        JSONObject customer = customers.get(cart.getInt("customer_id"));
        int group = group(customer);
        JSONArray items = new JSONArray();
        double subtotal = 0;
        int qtySum = 0;
        for (JSONObject l : list(cart.getJSONArray("lines"))) {
            JSONObject p = product(l.getInt("product_id"));
            int qty = l.getInt("qty");
            double unit = round(unitPrice(l, group)), row = round(unit * qty);
            subtotal += row;
            qtySum += qty;
            JSONObject br = new JSONObject(l.getJSONObject("options").toString()).put("product", p.getInt("entity_id")).put("qty", qty);
            if (l.optInt("original_item_id") > 0) br.put("original_item_id", l.getInt("original_item_id"));
            JSONObject thumb = thumbnail(p);
            items.put(new JSONObject().put("item_id", l.getInt("item_id")).put("parent_item_id", JSONObject.NULL).put("product_id", p.getInt("entity_id"))
                    .put("product_type", p.getString("type_id")).put("sku", p.getString("sku")).put("name", p.getString("name")).put("qty", qty).put("price", unit)
                    .put("base_price", money(unit)).put("base_tax_amount", "0.00").put("base_discount_amount", "0.00").put("base_row_total", money(row))
                    .put("image", thumb == null ? "" : thumb.getString("url")).put("buy_request", br));
            if (l.has("child_product_id")) {
                JSONObject child = product(l.getInt("child_product_id"));
                JSONObject childBr = new JSONObject(br.toString());
                if (!childBr.has("original_item_id")) childBr.put("original_item_id", l.getInt("item_id"));
                items.put(new JSONObject().put("item_id", l.getInt("child_id")).put("parent_item_id", l.getInt("item_id")).put("product_id", child.getInt("entity_id"))
                        .put("product_type", child.getString("type_id")).put("sku", child.getString("sku")).put("name", child.getString("name")).put("qty", qty)
                        .put("price", 0.0).put("buy_request", childBr));
            }
        }
        subtotal = round(subtotal);
        double withDiscount = round(subtotal - couponDiscount(cart, subtotal));
        int points = cart.optInt("points_used");
        double pointDiscount = round(Math.min(points * pointValue(), withDiscount));
        double shipping = 0;
        if (cart.has("shipping_method")) for (JSONObject m : list(shippingMethods(cart, null)))
            if (m.getString("code").equals(cart.getString("shipping_method"))) shipping = m.getDouble("price");
        JSONObject ship = cart.has("shipping") ? new JSONObject(cart.getJSONObject("shipping").toString()) : new JSONObject();
        ship.put("base_shipping_amount", money(shipping)).put("shipping_method", cart.optString("shipping_method", null))
                .put("awardpoint_amount", String.valueOf(points)).put("awardpointdiscount_amount", pointDiscount);
        JSONObject addresses = new JSONObject().put("shipping_address", ship);
        if (cart.has("billing")) addresses.put("billing_address", cart.getJSONObject("billing"));
        return new JSONObject().put("grand_total", round(withDiscount - pointDiscount + shipping)).put("subtotal", subtotal)
                .put("items_count", cart.getJSONArray("lines").length()).put("items_qty", qtySum)
                .put("coupon_code", cart.has("coupon_code") ? cart.getString("coupon_code") : JSONObject.NULL).put("subtotal_with_discount", withDiscount)
                .put("items", items).put("addresses", addresses).put("payment_method", cart.optString("payment_method", null))
                .put("customer_email", customer != null ? customer.getString("email") : cart.optString("email", null)).put("store_currency_code", cart.getString("currency"));
    }

    /** Moves the guest cart's lines into the customer's cart (joining identical lines); the guest cart is gone after. */
    private Res merge(Req r) throws JSONException {
        JSONObject target = cart(r, r.id(1));
        JSONObject guest = carts.get(r.body.optInt("quote_id"));
        if (guest == null || guest.getInt("customer_id") != 0) throw fail(404, 404, "quote_not_exists");
        JSONArray requests = new JSONArray();
        for (JSONObject l : list(guest.getJSONArray("lines"))) requests.put(new JSONObject(l.getJSONObject("options").toString()).put("product", l.getInt("product_id")).put("qty", l.getInt("qty")));
        updateCart(target, requests);
        if (!target.has("coupon_code") && guest.has("coupon_code")) target.put("coupon_code", guest.getString("coupon_code"));
        carts.remove(guest.getInt("cart_id"));
        return success();
    }

    private Res setCartAddress(JSONObject cart, JSONObject b) throws JSONException {
        JSONObject owner = customers.get(cart.getInt("customer_id"));
        if (!b.has("billing")) throw fail(400, 400, "billing address missing");
        JSONObject billing = address(b.getJSONObject("billing"), owner);
        cart.put("billing", billing);
        cart.put("shipping", b.has("shipping") ? address(b.getJSONObject("shipping"), owner) : billing);
        if (b.has("email")) cart.put("email", b.getString("email"));
        if (b.has("encrypt_password")) {
            String password = decrypt(b.getString("encrypt_password"), b.optString("s"));
            if (password == null) throw fail(400, 400, "password could not be read");
            cart.put("register_password", password);
        }
        return success();
    }

    /** The methods that ship to the cart's address (or region), with their prices for this cart. */
    private JSONArray shippingMethods(JSONObject cart, String regionCode) throws JSONException {
        JSONObject ship = cart.optJSONObject("shipping");
        String country = ship == null ? null : ship.optString("country_id");
        if (regionCode == null && ship != null && ship.has("region_id"))
            for (JSONObject reg : list(country(country).getJSONArray("regions"))) if (reg.getString("region_id").equals(ship.getString("region_id"))) regionCode = reg.getString("code");
        if (regionCode == null && ship != null && country != null)
            for (JSONObject reg : list(country(country).getJSONArray("regions"))) if (reg.getString("name").equals(ship.optString("region"))) regionCode = reg.getString("code");
        double subtotal = 0;
        for (JSONObject l : list(cart.getJSONArray("lines"))) subtotal += round(unitPrice(l, group(customers.get(cart.getInt("customer_id"))))) * l.getInt("qty");
        JSONArray out = new JSONArray();
        for (JSONObject m : list(data.getJSONArray("shipping_methods"))) {
            JSONArray countries = m.optJSONArray("countries");
            if (countries != null && country != null && !countries.toString().contains("\"" + country + "\"")) continue;
            if (m.has("min_subtotal") && subtotal < m.getDouble("min_subtotal")) continue;
            JSONObject regionPrices = m.optJSONObject("region_prices");
            double price = regionPrices != null && regionCode != null && regionPrices.has(regionCode) ? regionPrices.getDouble(regionCode) : m.getDouble("price");
            JSONObject o = new JSONObject(m.toString()).put("price", price);
            for (String k : new String[]{"countries", "region_prices", "min_subtotal"}) o.remove(k);
            out.put(o);
        }
        return out;
    }

    private Res setShippingMethod(JSONObject cart, String code) throws JSONException {
        for (JSONObject m : list(shippingMethods(cart, null))) if (m.getString("code").equals(code)) { cart.put("shipping_method", code); return success(); }
        throw fail(400, 400, "Shipping method " + code + " is not available.");
    }

    private Res setPaymentMethod(JSONObject cart, JSONObject method) throws JSONException {
        String code = method == null ? "" : method.optString("method");
        for (JSONObject m : list(data.getJSONArray("payment_methods"))) if (m.getString("code").equals(code)) { cart.put("payment_method", code); return success(); }
        throw fail(400, 400, "Payment method " + code + " is not available.");
    }

    private Res setCoupon(JSONObject cart, String code) throws JSONException {
        JSONObject coupon = coupon(code);
        double subtotal = cartJson(cart).getDouble("subtotal");
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        if (coupon == null || cart.getJSONArray("lines").length() == 0 || subtotal < coupon.optDouble("min_subtotal", 0)
                || coupon.has("to_date") && coupon.getString("to_date").compareTo(today) < 0)
            throw fail(400, 0, "Coupon code \"" + code + "\" is not valid.");
        cart.put("coupon_code", coupon.getString("code"));
        return success();
    }

    private Res cancelCoupon(JSONObject cart, String code) throws JSONException {
        if (!code.equalsIgnoreCase(cart.optString("coupon_code"))) throw fail(400, 0, "Coupon code \"" + code + "\" is not applied to this cart.");
        cart.remove("coupon_code");
        return success();
    }

    /** action=get_point (balance), earn_point (what this cart earns), apply_point&point_used=n, cancel_point; the number rides in cart_id. */
    private Res points(Req r, JSONObject cart) throws JSONException {
        JSONObject customer = me(r);
        String action = r.q.getOrDefault("action", "");
        JSONObject cartJson = cartJson(cart);
        switch (action) {
            case "get_point":
                return json(new JSONArray().put(new JSONObject().put("cart_id", String.valueOf(customer.optInt("points")))));
            case "earn_point":
                double paid = cartJson.getDouble("subtotal_with_discount") - cartJson.getJSONObject("addresses").getJSONObject("shipping_address").getDouble("awardpointdiscount_amount");
                return json(new JSONArray().put(new JSONObject().put("cart_id", (int) (paid / data.getJSONObject("points").getInt("earn_per")))));
            case "apply_point":
                int n = Integer.parseInt(r.q.getOrDefault("point_used", "0"));
                if (n <= 0 || n > customer.optInt("points")) throw fail(400, 1, "Not enough points.");
                if (n * pointValue() > cartJson.getDouble("subtotal_with_discount")) throw fail(400, 2, "The points are worth more than the cart.");
                cart.put("points_used", n);
                return json(new JSONArray());
            case "cancel_point":
                cart.put("points_used", 0);
                return json(new JSONArray());
            default:
                throw fail(400, 400, "unknown action " + action);
        }
    }

    // ---- wishlists ----
    private JSONObject wishlistOf(JSONObject customer, boolean create) throws JSONException {
        for (JSONObject w : wishlists.values()) if (w.getInt("customer_id") == customer.getInt("entity_id")) return w;
        if (!create) return null;
        JSONObject w = new JSONObject().put("wishlist_id", nextId++).put("customer_id", customer.getInt("entity_id")).put("shared", 0)
                .put("sharing_code", Long.toHexString(random.nextLong())).put("updated_at", now()).put("items", new JSONArray());
        wishlists.put(w.getInt("wishlist_id"), w);
        return w;
    }

    private JSONObject wishlist(Req r, int id) throws JSONException {
        JSONObject w = wishlists.get(id);
        if (w == null) throw fail(404, 404, "wishlist not found");
        if (w.getInt("customer_id") != me(r).getInt("entity_id")) throw fail(403, 403, "access denied");
        return w;
    }

    private JSONObject wishlistJson(JSONObject w) throws JSONException {
        JSONArray items = new JSONArray();
        for (JSONObject it : list(w.getJSONArray("items"))) {
            JSONObject p = product(it.getInt("product_id"));
            items.put(new JSONObject().put("wishlist_item_id", it.getInt("wishlist_item_id")).put("wishlist_id", w.getInt("wishlist_id")).put("product_id", p.getInt("entity_id"))
                    .put("store_id", 1).put("added_at", it.getString("added_at")).put("description", it.optString("description")).put("qty", it.getInt("qty"))
                    .put("product", productJson(p, false)).put("product_name", p.getString("name")).put("price", listPrice(p)));
        }
        return new JSONObject().put("customer_id", w.getInt("customer_id")).put("wishlist_id", w.getInt("wishlist_id")).put("shared", w.getInt("shared"))
                .put("sharing_code", w.getString("sharing_code")).put("updated_at", w.getString("updated_at")).put("items", items);
    }

    private Res addWishlist(Req r) throws JSONException {
        JSONObject w = wishlistOf(me(r), true);
        updateWishlist(w, r.body.optJSONArray("products"));
        return created("/api/rest/rendavio/wishlists/" + w.getInt("wishlist_id"));
    }

    private void updateWishlist(JSONObject w, JSONArray requests) throws JSONException {
        for (JSONObject br : list(requests)) {
            int itemId = br.optInt("item_id"), qty = br.optInt("qty");
            if (itemId == 0 && qty <= 0) continue; // as in the cart, a product sent without a quantity (a grouped product's item not chosen) is not added
            JSONObject item = null;
            for (JSONObject it : list(w.getJSONArray("items"))) if (it.getInt("wishlist_item_id") == itemId || itemId == 0 && it.getInt("product_id") == br.optInt("product")) item = it;
            if (itemId > 0 && item == null) throw fail(404, 404, "wishlist item not found");
            if (item != null && qty <= 0) {
                JSONArray kept = new JSONArray();
                for (JSONObject it : list(w.getJSONArray("items"))) if (it != item) kept.put(it);
                w.put("items", kept);
            } else if (item != null) {
                item.put("qty", itemId > 0 ? qty : item.getInt("qty") + qty);
            } else {
                product(br.optInt("product"));
                JSONObject request = new JSONObject(br.toString());
                request.remove("item_id");
                w.getJSONArray("items").put(new JSONObject().put("wishlist_item_id", nextId++).put("product_id", br.getInt("product")).put("qty", Math.max(1, qty))
                        .put("description", "").put("added_at", now()).put("buy_request", request));
            }
        }
        w.put("updated_at", now());
    }

    private Res wishlistToCart(Req r, JSONObject w) throws JSONException {
        JSONArray ids = r.body.optJSONArray("item_ids"), requests = new JSONArray(), kept = new JSONArray();
        for (JSONObject it : list(w.getJSONArray("items"))) {
            boolean chosen = false;
            for (int i = 0; ids != null && i < ids.length(); i++) chosen |= ids.getInt(i) == it.getInt("wishlist_item_id");
            if (chosen) requests.put(new JSONObject(it.getJSONObject("buy_request").toString()).put("qty", it.getInt("qty")));
            else kept.put(it);
        }
        if (requests.length() == 0) throw fail(400, 400, "no wishlist item chosen");
        updateCart(customerCart(me(r)), requests);
        w.put("items", kept).put("updated_at", now());
        return success();
    }

    // ---- orders ----
    private Res placeOrder(Req r) throws JSONException {
        JSONObject cart = cart(r, r.body.optInt("cart_id"));
        JSONObject c = cartJson(cart);
        if (cart.getJSONArray("lines").length() == 0) throw fail(400, 1, "The cart is empty.");
        if (!cart.has("billing")) throw fail(400, 2, "Please set the billing address.");
        if (!cart.has("shipping_method")) throw fail(400, 3, "Please choose a shipping method.");
        if (!cart.has("payment_method")) throw fail(400, 4, "Please choose a payment method.");
        JSONObject customer = customers.get(cart.getInt("customer_id"));
        if (customer == null && cart.has("register_password")) { // checkout with registration: the account is made now
            customer = customerByEmail(cart.optString("email"));
            if (customer != null) throw fail(400, 5, "This e-mail is already registered.");
            JSONObject b = cart.getJSONObject("billing");
            customer = new JSONObject().put("entity_id", nextId++).put("email", cart.getString("email")).put("password", cart.getString("register_password"))
                    .put("firstname", b.getString("firstname")).put("lastname", b.getString("lastname")).put("group_id", 1).put("points", 0)
                    .put("addresses", new JSONArray()).put("created_at", now());
            customers.put(customer.getInt("entity_id"), customer);
        }
        if (customer == null && cart.optString("email").isEmpty()) throw fail(400, 6, "Please give an e-mail address.");
        JSONObject ship = c.getJSONObject("addresses").getJSONObject("shipping_address");
        int id = nextId++;
        JSONArray items = new JSONArray();
        for (JSONObject it : list(c.getJSONArray("items"))) {
            if (!it.isNull("parent_item_id")) continue;
            items.put(new JSONObject().put("item_id", nextId++).put("product_id", it.getInt("product_id")).put("product_type", it.getString("product_type"))
                    .put("sku", it.getString("sku")).put("name", it.getString("name")).put("qty_ordered", it.getInt("qty")).put("price", it.getDouble("price"))
                    .put("base_price", it.getString("base_price")).put("base_row_total", it.getString("base_row_total")).put("base_tax_amount", "0.00").put("base_discount_amount", "0.00"));
        }
        JSONObject order = new JSONObject().put("entity_id", id).put("increment_id", String.format(Locale.US, "1%08d", id))
                .put("customer_id", customer == null ? 0 : customer.getInt("entity_id")).put("customer_email", customer == null ? cart.getString("email") : customer.getString("email"))
                .put("created_at", now()).put("status", "pending").put("store_currency_code", cart.getString("currency")).put("subtotal", c.getDouble("subtotal"))
                .put("discount_amount", round(c.getDouble("subtotal") - c.getDouble("subtotal_with_discount"))).put("coupon_code", c.get("coupon_code"))
                .put("shipping_amount", Double.parseDouble(ship.getString("base_shipping_amount"))).put("awardpointdiscount_amount", ship.getDouble("awardpointdiscount_amount"))
                .put("base_grand_total", c.getDouble("grand_total")).put("grand_total", c.getDouble("grand_total")).put("shipping_method", cart.getString("shipping_method"))
                .put("payment", new JSONObject().put("method", cart.getString("payment_method")).put("paid", false))
                .put("billing_address", cart.getJSONObject("billing")).put("shipping_address", cart.getJSONObject("shipping")).put("items", items);
        for (String k : new String[]{"billing_address", "shipping_address"}) if (!order.getJSONObject(k).has("entity_id")) order.getJSONObject(k).put("entity_id", nextId++);
        if (customer != null) {
            int earned = (int) ((c.getDouble("subtotal_with_discount") - ship.getDouble("awardpointdiscount_amount")) / data.getJSONObject("points").getInt("earn_per"));
            customer.put("points", customer.optInt("points") - cart.optInt("points_used") + earned);
        }
        // Placing an order leaves every product's stock as it was in this stub, whereas a Magento
        // store, by default, lowers stock when the order is placed.
        orders.put(id, order);
        for (String k : new String[]{"coupon_code", "shipping_method", "payment_method", "register_password"}) cart.remove(k);
        cart.put("lines", new JSONArray()).put("points_used", 0);
        return created("/api/rest/rendavio/orders/" + id);
    }

    /** Guest orders are read by id; a customer's orders only by that customer. */
    private JSONObject order(Req r, int id) throws JSONException {
        return owned(r, orders.get(id), "order not found");
    }

    private Res customerOrders(Req r) throws JSONException {
        int me = me(r).getInt("entity_id");
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject o : orders.values()) if (o.getInt("customer_id") == me) mine.add(0, o);
        int limit = Math.max(1, Integer.parseInt(r.q.getOrDefault("limit", "1000"))), page = Math.max(1, Integer.parseInt(r.q.getOrDefault("page", "1")));
        return json(new JSONArray(mine.subList(Math.min(mine.size(), (page - 1) * limit), Math.min(mine.size(), page * limit))));
    }

    /** Records a PayPal payment: the confirmation must be an approved payment of this order's total. */
    private Res confirmPayPal(Req r) throws JSONException {
        JSONObject order = null;
        for (JSONObject o : orders.values()) if (o.getString("increment_id").equals(r.body.optString("increment_id"))) order = o;
        if (order == null) throw fail(404, 404, "order not found");
        JSONObject confirmation = r.body.optJSONObject("confirmation");
        JSONObject response = confirmation == null ? null : confirmation.optJSONObject("response");
        if (response == null || !"approved".equals(response.optString("state")) || response.optString("id").isEmpty())
            throw fail(400, 1, "The PayPal payment was not approved.");
        JSONObject payment = confirmation.optJSONObject("payment");
        if (payment != null && payment.has("amount") && Math.abs(payment.getDouble("amount") - order.getDouble("base_grand_total")) > 0.005)
            throw fail(400, 2, "The PayPal payment does not match the order total.");
        if (order.getJSONObject("payment").optBoolean("paid")) throw fail(400, 3, "The order is already paid.");
        order.getJSONObject("payment").put("paid", true).put("paypal_id", response.getString("id"));
        order.put("status", "processing");
        return success();
    }
}
