/*
 * A stand-in for the app's offers backend, written for this project: the real web backend
 * cannot be had. It follows the calls in com.gr.offerdose.services.Services and serves, on
 * 127.0.0.1 only, the addresses named in com.gr.offerdose.beans.WebApis: /mobapp/<file>.php and
 * /mobapp/new_apis/<file>.php. Each call is a POST with a form body (GET with a query string
 * works too); each reply is a JSON object with "error" (boolean) and "message" (string), and
 * every other value is a string.
 *
 * The catalogue (categories, regions, stores with their branches, offers) is read from a JSON
 * data file: the system property "offersbackend.data", by default
 * stubs/offersbackend/catalogue.json relative to the working directory. Users (made on their
 * first login, by e-mail), their chosen categories and regions, settings, favourites, last
 * known location and delivered-notification counts live in memory. Pictures (offer, store and
 * branch images, map icons) are addresses on this server, /img/<name>.png, answered with a
 * plain one-colour PNG made at run time.
 *
 * Location rule, the same everywhere: a request's latitude/longitude is used when both are
 * numbers; otherwise the user's last known location (stored by login and background_sync);
 * otherwise 0,0. A store's distance is that of its nearest site (the store or one of its
 * branches), in great-circle kilometres, written like "2.4 km".
 */
package offersbackend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Requests go through serveApi, which decodes the form, finds the Endpoint by the path after the
 * API prefix and runs it while holding this object's lock. Handlers read the catalogue maps, which
 * do not change after start-up, and change User records. They refuse a request by throwing Fail,
 * which becomes an error reply with status 200. Pictures are served apart from that lock, from a
 * concurrent cache.
 */
public final class OffersBackend {

    // ---- the catalogue, as the data file holds it (field names are the file's keys) ----

    private static class Named { String id, name; }
    /**
     * icon is used only to name the map icon picture "icon_" + icon; index does not check it.
     */
    private static final class Category extends Named { String icon; }
    private static final class Region extends Named { }
    private static final class Branch {
        String id, location, address, phone, image;
        double latitude, longitude;
    }
    /**
     * region and category must name entries of the catalogue's lists, or index stops start-up.
     * branches starts empty so a store with no "branches" key still has a list.
     */
    private static final class Store {
        String id, name, region, category, address, phone, website, facebook, twitter, google, image;
        double latitude, longitude;
        List<Branch> branches = new ArrayList<>();
    }
    /**
     * type "1" is a price offer that uses actual_price and offer_price; type "2" is a deal that
     * uses deal. index refuses any other type. The dates are kept as strings and compared only as
     * text.
     */
    private static final class Offer {
        String id, store, type, title, description, deal, start_date, end_date, image;
        double actual_price, offer_price;
    }
    private static final class Catalogue {
        List<Category> categories = new ArrayList<>();
        List<Region> regions = new ArrayList<>();
        List<Store> stores = new ArrayList<>();
        List<Offer> offers = new ArrayList<>();
    }

    // ---- what the server remembers about a user ----

    private static final class User {
        final String id, email;
        String platform = "", gcmId = "";
        /**
         * Boxed, so null means no location known yet; remember sets both together, so either both
         * are null or neither is.
         */
        Double latitude, longitude;
        /** The reply keys of user_details, with a new user's defaults. */
        final Map<String, String> settings = new LinkedHashMap<>();
        /**
         * Chosen ids in the order they were saved; savePreferences replaces the whole set each
         * time.
         */
        final Set<String> categories = new LinkedHashSet<>(), regions = new LinkedHashSet<>();
        /**
         * Fav ids come from the server-wide counter nextFavId, so no two users ever share one.
         */
        final Map<String, String> favourites = new LinkedHashMap<>(); // Fav_id -> Offer_id
        /**
         * Counts iGotNotification calls only; notifications does not read or change it.
         */
        int notifications;

        User(String id, String email) {
            this.id = id;
            this.email = email;
            // Defaults Preferences understands: language "1" English / "2" Greek, distance a whole
            // number for the seek bar, price code "1" (the lowest range label) to "6", switches "Yes"/"No".
            settings.put("Language", "1");
            settings.put("Distance", "10");
            settings.put("Price", "1");
            settings.put("Manual", "Yes");
            settings.put("Geofence", "No");
        }
    }

    /** A request the rules refuse: becomes {"error":true,"message":...}. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * No cause, suppression off and no stack trace, because Fail only carries a reply message.
         * Building it then costs little.
         */
        Fail(String message) { super(message, null, false, false); }
    }

    /**
     * Takes the decoded form fields and returns the whole reply object. It may throw Fail to
     * refuse the request.
     */
    private interface Endpoint { JsonObject handle(Map<String, String> form); }

    /**
     * Both end in "/", so a request path minus the prefix is the route key or picture name, for
     * example "/img/shop.png" gives "shop.png".
     */
    private static final String API = "/mobapp/", IMG = "/img/";
    /** Settings update_profile may change: form field -> user_details key and accepted values. */
    private static final Map<String, String> SETTING_KEYS = Map.of(
            "price", "Price", "distance", "Distance", "language", "Language", "manual", "Manual", "geofence", "Geofence");
    /**
     * Example: distance "007" passes (one to six digits), "1000000" and "-5" fail. Price "7" fails
     * and language "3" fails.
     */
    private static final Map<String, Predicate<String>> SETTING_RULES = Map.of(
            "Price", v -> v.matches("[1-6]"), "Distance", v -> v.matches("\\d{1,6}"),
            "Language", v -> v.matches("[12]"), "Manual", v -> v.matches("Yes|No"), "Geofence", v -> v.matches("Yes|No"));

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Catalogue data;
    private final Map<String, Category> categories = new LinkedHashMap<>();
    private final Map<String, Region> regions = new LinkedHashMap<>();
    private final Map<String, Store> stores = new LinkedHashMap<>();
    private final Map<String, Offer> offers = new LinkedHashMap<>();
    /**
     * usersByEmail is keyed by the trimmed, lower-cased e-mail, so logins that differ only in case
     * or surrounding spaces reach the same User.
     */
    private final Map<String, User> users = new LinkedHashMap<>(), usersByEmail = new HashMap<>();
    private final Map<String, Endpoint> routes = new HashMap<>();
    /**
     * Concurrent because servePicture fills it from pool threads without taking this object's
     * lock.
     */
    private final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
    /**
     * Both counters are changed only by handlers running under the lock, so ids are never handed
     * out twice.
     */
    private int nextUserId = 1, nextFavId = 1;
    private final HttpServer server;
    private final ExecutorService executor;

    // ---- public API ----

    /** Starts a server on 127.0.0.1:port (0 = any free port) with the catalogue from the data file. */
    public static OffersBackend start(int port) {
        // A missing or unreadable data file, or a port already in use, arrives as an
        // UncheckedIOException.
        try {
            return new OffersBackend(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** "http://127.0.0.1:PORT/mobapp/", the value for the app's BaseUrl. */
    public String baseUrl() {
        // Reads the port the server actually bound, so it gives the real number when start was
        // called with 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + API;
    }

    public void stop() {
        // Stops at once without waiting for exchanges in progress; shutdownNow then interrupts the
        // pool threads.
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * For tests, a copy of what the server holds about a user, or null for an unknown id: keys
     * user_id, email, gcm_id, latitude and longitude ("" when unknown), Language, Distance, Price,
     * Manual, Geofence, categories and regions (chosen ids, comma separated), favourites (offer
     * ids, comma separated) and notifications (delivered-notification count).
     */
    public synchronized Map<String, String> user(String userId) {
        // Runs under the same lock as the handlers, so the copy never mixes the state before and
        // after one request.
        User u = users.get(userId);
        if (u == null) return null;
        Map<String, String> m = new LinkedHashMap<>();
        m.put("user_id", u.id);
        m.put("email", u.email);
        m.put("gcm_id", u.gcmId);
        m.put("latitude", u.latitude == null ? "" : String.valueOf(u.latitude));
        m.put("longitude", u.longitude == null ? "" : String.valueOf(u.longitude));
        m.putAll(u.settings);
        m.put("categories", String.join(",", u.categories));
        m.put("regions", String.join(",", u.regions));
        m.put("favourites", String.join(",", u.favourites.values()));
        m.put("notifications", String.valueOf(u.notifications));
        return Collections.unmodifiableMap(m);
    }

    /** Runs the server on the port in args[0] (default 8089) until the process is stopped. */
    public static void main(String[] args) {
        // A non-numeric argument throws NumberFormatException before any server starts.
        OffersBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        // The hook stops the server when the process terminates.
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        System.out.println(backend.baseUrl());
    }

    // ---- set-up ----

    private OffersBackend(int port) throws IOException {
        // A relative path resolves against the process's working directory, so the default works
        // only when it is run from the folder that holds stubs.
        Path file = Paths.get(System.getProperty("offersbackend.data", "stubs/offersbackend/catalogue.json"));
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            data = gson.fromJson(r, Catalogue.class);
        }
        // Indexing and routing finish before the server starts, so no request can see half-built
        // maps.
        index();
        route();
        // Backlog 0 lets the system choose the queue length.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Daemon threads, so the pool alone does not keep the process alive.
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "offersbackend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext(API, this::serveApi);
        server.createContext(IMG, this::servePicture);
        server.start();
    }

    /** Indexes the catalogue by id and checks that every reference in it resolves. */
    private void index() {
        // A repeated id replaces the earlier entry in the index map, while the data lists, which
        // the offer and store pages walk, keep both.
        data.categories.forEach(c -> categories.put(c.id, c));
        data.regions.forEach(r -> regions.put(r.id, r));
        for (Store s : data.stores) {
            // An explicit null in the data file replaces the empty list Gson's construction gave;
            // this puts it back so distance and the branch rows can iterate it.
            if (s.branches == null) s.branches = new ArrayList<>();
            if (!regions.containsKey(s.region) || !categories.containsKey(s.category))
                throw new IllegalStateException("store " + s.id + ": unknown region or category");
            stores.put(s.id, s);
        }
        // Offers are checked after all stores are indexed, so an offer may name a store anywhere
        // in the file.
        for (Offer o : data.offers) {
            if (!stores.containsKey(o.store)) throw new IllegalStateException("offer " + o.id + ": unknown store");
            if (!"1".equals(o.type) && !"2".equals(o.type)) throw new IllegalStateException("offer " + o.id + ": type");
            offers.put(o.id, o);
        }
    }

    private void route() {
        routes.put("registration.php", this::login);
        routes.put("categories.php", f -> choices(f, "Catogories_list", "Category_id", data.categories, u -> u.categories));
        routes.put("regions.php", f -> choices(f, "Regions_list", "Reg_id", data.regions, u -> u.regions));
        routes.put("user_preferences.php", this::savePreferences);
        routes.put("user_details.php", this::userDetails);
        routes.put("update_profile.php", this::updateProfile);
        routes.put("new_apis/get_offers_mm.php", f -> offerPage(f, (u, o) -> true, "No offers found"));
        routes.put("new_apis/my_preferences_mm.php",
                f -> offerPage(f, (u, o) -> u.regions.contains(storeOf(o).region), "No offers in your regions"));
        routes.put("search_offers.php", this::searchOffers);
        routes.put("new_apis/get_offers_based_on_category_mm.php", this::categoryOffers);
        routes.put("new_apis/get_stores_mm.php", this::mapStores);
        // Both offer-detail addresses share one handler and give the same reply.
        routes.put("individual_offer.php", this::offerDetails);
        routes.put("individual_offer_new.php", this::offerDetails);
        routes.put("add_favourite.php", this::addFavourite);
        routes.put("new_apis/my_favourites_list_mm.php", this::favourites);
        routes.put("delete_favourite.php", this::deleteFavourite);
        routes.put("new_apis/get_stores_based_on_preferences_mm.php",
                f -> storePage(f, (u, s) -> u.regions.contains(s.region), "No stores in your regions"));
        routes.put("new_apis/stores_near_by_mm.php", f -> storePage(f, (u, s) -> true, "No stores found"));
        routes.put("search_stores.php", this::searchStores);
        routes.put("get_offers_based_on_stores.php", f -> storeOffers(f, false));
        routes.put("search_individual_store.php", f -> storeOffers(f, true));
        routes.put("notifications.php", this::notifications);
        routes.put("iGotNotification.php", this::gotNotification);
        routes.put("background_sync.php", this::backgroundSync);
    }

    // ---- users, login, choices and settings ----

    private JsonObject login(Map<String, String> f) {
        // A missing email field gives "", which fails below with "Enter Email ID".
        String email = field(f, "email").trim().toLowerCase(Locale.ROOT);
        if (email.isEmpty()) throw new Fail("Enter Email ID");
        if (!email.contains("@") || !email.contains(".")) throw new Fail("Invalid Email ID");
        User u = usersByEmail.get(email);
        boolean created = u == null;
        if (created) {
            // Ids are sequential from "1", in order of first login.
            u = new User(String.valueOf(nextUserId++), email);
            users.put(u.id, u);
            usersByEmail.put(email, u);
        }
        // platform and gcm_id are overwritten on every login; a field left out clears the stored
        // value to "".
        u.platform = field(f, "platform");
        u.gcmId = field(f, "gcm_id");
        // Only "1" or "2" changes the language; anything else, including a missing field, keeps
        // the current one.
        if (SETTING_RULES.get("Language").test(field(f, "language"))) u.settings.put("Language", field(f, "language"));
        remember(u, f);
        JsonObject r = ok(created ? "Registered successfully" : "Logged in successfully");
        r.addProperty("access", u.regions.isEmpty() ? "Yes" : "No");
        r.add("User_details", obj("User_id", u.id, "Email", u.email));
        return r;
    }

    private JsonObject choices(Map<String, String> f, String listKey, String idKey,
                               List<? extends Named> all, Function<User, Set<String>> chosen) {
        // An unknown user_id throws Fail before any list is built.
        Set<String> mine = chosen.apply(known(f));
        JsonArray list = new JsonArray();
        for (Named n : all) list.add(obj("Name", n.name, idKey, n.id, "State", mine.contains(n.id) ? "Yes" : "No"));
        // The count is of all entries, not of the ones the user chose; every entry is listed with
        // State "Yes" or "No".
        JsonObject r = ok(all.size() + " found");
        r.add(listKey, list);
        return r;
    }

    /** Field "preferences": {"user_id":..,"type":"1" categories or "2" regions,"preference_ids":[{"ID":..}]}. */
    private JsonObject savePreferences(Map<String, String> f) {
        JsonObject p;
        try {
            // Input that is not JSON, or JSON that is not an object, ends here as a Fail.
            p = new JsonParser().parse(field(f, "preferences")).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fail("preferences is not a JSON object");
        }
        User u = known(text(p.get("user_id")));
        String type = text(p.get("type"));
        // type picks both the id map to check against and, below, the set to replace, so "1" and
        // "2" can't be mixed.
        Map<String, ? extends Named> known = "1".equals(type) ? categories : "2".equals(type) ? regions : null;
        if (known == null) throw new Fail("Unknown preference type");
        Set<String> ids = new LinkedHashSet<>();
        JsonElement list = p.get("preference_ids");
        // A missing or non-array preference_ids gives an empty set, which clears the user's
        // choices.
        if (list != null && list.isJsonArray()) {
            for (JsonElement e : list.getAsJsonArray()) {
                // Entries may be {"ID":..} objects or bare values; a number 3 is read as "3".
                String id = e.isJsonObject() ? text(e.getAsJsonObject().get("ID")) : text(e);
                // The check runs before the set is touched, so one unknown id leaves the previous
                // choices whole.
                if (!known.containsKey(id)) throw new Fail("Unknown id " + id);
                ids.add(id);
            }
        }
        Set<String> target = "1".equals(type) ? u.categories : u.regions;
        target.clear();
        target.addAll(ids);
        return ok(("1".equals(type) ? "Categories" : "Regions") + " saved");
    }

    private JsonObject userDetails(Map<String, String> f) {
        JsonObject details = new JsonObject();
        // Copies the settings in insertion order: Language, Distance, Price, Manual, Geofence.
        known(f).settings.forEach(details::addProperty);
        JsonObject r = ok("User details");
        r.add("User_details", details);
        return r;
    }

    /** Stores each setting sent; an empty one keeps its value, an unknown value is refused. */
    private JsonObject updateProfile(Map<String, String> f) {
        User u = known(f);
        Map<String, String> changes = new HashMap<>();
        // Map.of gives no fixed order, which does not matter here. Changes are gathered first and
        // the Fail propagates out of forEach, so one invalid value leaves every setting unchanged.
        SETTING_KEYS.forEach((field, key) -> {
            String v = field(f, field).trim();
            if (v.isEmpty()) return;
            if (!SETTING_RULES.get(key).test(v)) throw new Fail("Invalid " + field + ": " + v);
            changes.put(key, v);
        });
        u.settings.putAll(changes);
        return ok("Profile updated");
    }

    private JsonObject backgroundSync(Map<String, String> f) {
        User u = known(f);
        // Fail when either coordinate is missing, not a number or out of range; nothing is stored
        // then.
        if (!remember(u, f)) throw new Fail("No location given");
        return ok("Location stored");
    }

    private JsonObject gotNotification(Map<String, String> f) {
        User u = known(f);
        // The user id is checked but nothing else; every call adds one.
        u.notifications++;
        return ok("Notification received");
    }

    // ---- offers ----

    private interface UserFilter<T> { boolean test(User u, T item); }

    private JsonObject offerPage(Map<String, String> f, UserFilter<Offer> which, String none) {
        User u = known(f);
        double[] p = point(f, u);
        // storeOf gives each offer its store, whose nearest site sets the sort order.
        List<Offer> found = nearest(data.offers, o -> which.test(u, o), this::storeOf, p);
        return page(found, none, "Offers_count", "Offers_list", o -> offerRow(o, p), f);
    }

    private JsonObject searchOffers(Map<String, String> f) {
        // Checks the user first, so an unknown user gets "Unknown user" even with an empty
        // keyword.
        known(f);
        String kw = keyword(f);
        return offerPage(f, (u, o) -> matches(kw, o.title, o.description, categoryOf(o).name, storeOf(o).name),
                "No offers match " + kw);
    }

    /** state "1": only offers in the user's regions; "0": all. */
    private JsonObject categoryOffers(Map<String, String> f) {
        // Both are checked before offerPage checks the user, so these errors come first.
        String cat = field(f, "category_id"), state = field(f, "state");
        if (!categories.containsKey(cat)) throw new Fail("Unknown category");
        if (!state.equals("0") && !state.equals("1")) throw new Fail("state must be 0 or 1");
        return offerPage(f, (u, o) -> storeOf(o).category.equals(cat)
                && (state.equals("0") || u.regions.contains(storeOf(o).region)), "No offers in this category");
    }

    /** The offers of the user's chosen categories in the user's chosen regions, newest start first. */
    private JsonObject notifications(Map<String, String> f) {
        User u = known(f);
        double[] p = point(f, u);
        // No paging here. The sort compares start_date as text, so it follows time only for dates
        // written year first.
        List<JsonObject> rows = data.offers.stream()
                .filter(o -> u.categories.contains(storeOf(o).category) && u.regions.contains(storeOf(o).region))
                .sorted(Comparator.comparing((Offer o) -> o.start_date).reversed())
                .map(o -> offerRow(o, p)).collect(Collectors.toList());
        if (rows.isEmpty()) throw new Fail("No notifications");
        JsonObject r = ok(rows.size() + " notifications");
        r.add("Notifications", array(rows));
        return r;
    }

    /** One offer with its store's details and the branch window min..max-1. */
    private JsonObject offerDetails(Map<String, String> f) {
        User u = known(f);
        Offer o = offers.get(field(f, "offer_id"));
        if (o == null) throw new Fail("Unknown offer");
        Store s = storeOf(o);
        // An empty map means the request's own coordinates are ignored: the distance uses the last
        // known location, else 0,0.
        JsonObject d = offerRow(o, point(Map.of(), u));
        // "store_branch" is "1" when the store has any branch; branchs_count is the full number,
        // whatever window is sent.
        fill(d, "Store_name", s.name, "Description", o.description,
                "Favourite", u.favourites.containsValue(o.id) ? "Yes" : "No",
                "Start_date", o.start_date, "End_date", o.end_date, "Discount", discount(o),
                "Website", s.website, "facebook", s.facebook, "twitter", s.twitter, "google", s.google,
                "Latitude", String.valueOf(s.latitude), "Longitude", String.valueOf(s.longitude),
                "Address", s.address, "Phone", s.phone, "Store_id", s.id,
                "store_branch", s.branches.isEmpty() ? "0" : "1", "branchs_count", String.valueOf(s.branches.size()),
                "Map_icon", picture("icon_" + categoryOf(o).icon));
        // min and max page the store's branches here, not offers; with neither sent every branch
        // is listed.
        int[] w = window(f, s.branches.size());
        d.add("branch_result", array(s.branches.subList(w[0], w[1]).stream().map(this::branchRow).collect(Collectors.toList())));
        JsonObject r = ok("Offer details");
        r.add("Offers_list", array(List.of(d)));
        return r;
    }

    private JsonObject addFavourite(Map<String, String> f) {
        User u = known(f);
        String offerId = field(f, "offer_id");
        if (!offers.containsKey(offerId)) throw new Fail("Unknown offer");
        // Adding an offer already saved returns its existing Fav_id rather than a second entry.
        String favId = u.favourites.entrySet().stream().filter(e -> e.getValue().equals(offerId))
                .map(Map.Entry::getKey).findFirst().orElse(null);
        boolean already = favId != null;
        if (!already) u.favourites.put(favId = String.valueOf(nextFavId++), offerId);
        JsonObject r = ok(already ? "Already in favourites" : "Added to favourites");
        r.addProperty("Fav_id", favId);
        return r;
    }

    /** The user's favourites in the order added, each an offer row with its Fav_id. */
    private JsonObject favourites(Map<String, String> f) {
        User u = known(f);
        double[] p = point(f, u);
        return page(new ArrayList<>(u.favourites.entrySet()), "No favourites", "Offers_count", "Offers_list", e -> {
            // Catalogue offers never change after start-up and addFavourite accepts only known
            // ids, so this lookup finds a row.
            JsonObject row = offerRow(offers.get(e.getValue()), p);
            row.addProperty("Fav_id", e.getKey());
            return row;
        }, f);
    }

    private JsonObject deleteFavourite(Map<String, String> f) {
        // Only the caller's own map is searched, so another user's Fav_id is "Unknown favourite".
        if (known(f).favourites.remove(field(f, "fav_id")) == null) throw new Fail("Unknown favourite");
        return ok("Removed from favourites");
    }

    // ---- stores ----

    private JsonObject storePage(Map<String, String> f, UserFilter<Store> which, String none) {
        User u = known(f);
        double[] p = point(f, u);
        // Stores are their own location, hence the identity function for where.
        List<Store> found = nearest(data.stores, s -> which.test(u, s), s -> s, p);
        return page(found, none, "Stores_count", "Stores_list", s -> storeRow(s, p), f);
    }

    private JsonObject searchStores(Map<String, String> f) {
        known(f);
        String kw = keyword(f);
        return storePage(f, (u, s) -> matches(kw, s.name, s.address), "No stores match " + kw);
    }

    /** Every store, nearest first, with its category and all its branches (for the map). */
    private JsonObject mapStores(Map<String, String> f) {
        // The user is checked first; an unknown one fails before any store is read.
        double[] p = point(f, known(f));
        List<JsonObject> rows = new ArrayList<>();
        // Unlike storePage there is no filter and no window: every store with every branch.
        for (Store s : nearest(data.stores, s -> true, s -> s, p)) {
            JsonObject row = storeRow(s, p);
            fill(row, "Category_id", s.category, "store_branch", s.branches.isEmpty() ? "0" : "1",
                    "Latitude", String.valueOf(s.latitude), "Longitude", String.valueOf(s.longitude));
            row.add("branch_result", array(s.branches.stream().map(this::branchRow).collect(Collectors.toList())));
            rows.add(row);
        }
        if (rows.isEmpty()) throw new Fail("No stores found");
        JsonObject r = ok(rows.size() + " stores");
        r.add("Stores_list", array(rows));
        return r;
    }

    /** A store's offers, optionally only those matching the keyword. */
    private JsonObject storeOffers(Map<String, String> f, boolean search) {
        User u = known(f);
        Store s = stores.get(field(f, "store_id"));
        if (s == null) throw new Fail("Unknown store");
        String kw = search ? keyword(f) : "";
        double[] p = point(f, u);
        // Offers stay in catalogue order, unsorted and unpaged. search needs a keyword, and a
        // store with no offers is an error.
        List<JsonObject> rows = data.offers.stream()
                .filter(o -> o.store.equals(s.id) && (!search || matches(kw, o.title, o.description, categoryOf(o).name)))
                .map(o -> offerRow(o, p)).collect(Collectors.toList());
        if (rows.isEmpty()) throw new Fail(search ? "No offers match " + kw : "This store has no offers");
        JsonObject r = ok(rows.size() + " offers");
        r.addProperty("Store_name", s.name);
        r.addProperty("Offers_count", String.valueOf(rows.size()));
        // This reply names its list Offer_list, unlike the Offers_list of the offer pages.
        r.add("Offer_list", array(rows));
        return r;
    }

    // ---- reply rows ----

    private JsonObject offerRow(Offer o, double[] p) {
        // index allows only "1" and "2", so a false here means a deal: the prices are sent as "",
        // and a price offer sends Deal as "".
        boolean price = o.type.equals("1");
        return obj("Offer_id", o.id, "Title", o.title, "Category", categoryOf(o).name, "Type", o.type,
                "Deal", price ? "" : o.deal, "Image", picture(o.image), "Distance", km(distance(storeOf(o), p)),
                "Actual_price", price ? euro(o.actual_price) : "", "Offer_price", price ? euro(o.offer_price) : "");
    }

    private JsonObject storeRow(Store s, double[] p) {
        return obj("Store_id", s.id, "Store_name", s.name, "Address", s.address, "Phone", s.phone,
                "Image", picture(s.image), "Distance", km(distance(s, p)));
    }

    private JsonObject branchRow(Branch b) {
        return obj("branch_id", b.id, "location", b.location, "latitude", String.valueOf(b.latitude),
                "longitude", String.valueOf(b.longitude), "address", b.address, "phone", b.phone, "image", picture(b.image));
    }

    private static String euro(double v) {
        // Whole amounts drop the decimals: 12.0 gives "€12", 12.5 gives "€12.50".
        return "\u20ac" + (v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.2f", v));
    }

    private static String discount(Offer o) {
        // Empty for deals and for a zero or negative actual price, which also avoids dividing by
        // zero.
        if (!o.type.equals("1") || o.actual_price <= 0) return "";
        // Rounded to a whole percent: actual 20, offer 15 gives 100 × 5 / 20 = "25%".
        return Math.round(100 * (o.actual_price - o.offer_price) / o.actual_price) + "%";
    }

    private String picture(String name) {
        // Built from the live port. A catalogue name with characters other than letters, digits,
        // "_" and "-" yields an address servePicture answers with 404.
        return "http://127.0.0.1:" + server.getAddress().getPort() + IMG + name + ".png";
    }

    // ---- shared helpers ----

    private Store storeOf(Offer o) { return stores.get(o.store); }

    private Category categoryOf(Offer o) { return categories.get(storeOf(o).category); }

    /**
     * A missing user_id gives "", which no user has, so it fails as "Unknown user".
     */
    private User known(Map<String, String> f) { return known(field(f, "user_id")); }

    private User known(String id) {
        User u = users.get(id);
        if (u == null) throw new Fail("Unknown user");
        return u;
    }

    /** Stores the request's point as the user's last known location; false when none was sent. */
    private static boolean remember(User u, Map<String, String> f) {
        double[] p = sent(f);
        if (p == null) return false;
        u.latitude = p[0];
        u.longitude = p[1];
        return true;
    }

    /** The request's point, else the user's last known location, else 0,0. */
    private static double[] point(Map<String, String> f, User u) {
        double[] p = sent(f);
        if (p != null) return p;
        // remember sets both coordinates together, so a non-null latitude means longitude is set
        // too.
        if (u.latitude != null) return new double[] {u.latitude, u.longitude};
        return new double[] {0, 0};
    }

    /** The latitude and longitude the request sent, or null when either is missing or out of range. */
    private static double[] sent(Map<String, String> f) {
        // Latitude may be at most 90 away from zero and longitude at most 180.
        Double lat = coordinate(f.get("latitude"), 90), lon = coordinate(f.get("longitude"), 180);
        return lat == null || lon == null ? null : new double[] {lat, lon};
    }

    private static Double coordinate(String s, double limit) {
        try {
            // A missing field gives null here; the NullPointerException from trim is caught below
            // like bad text. NaN and infinities fail the range test, so they also give null.
            double v = Double.parseDouble(s.trim());
            return Math.abs(v) <= limit ? v : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Kilometres from p to the nearest site of the store: the store itself or a branch. */
    private static double distance(Store s, double[] p) {
        // Starts from the store's own position, so a store without branches uses just that.
        double d = greatCircle(s.latitude, s.longitude, p);
        for (Branch b : s.branches) d = Math.min(d, greatCircle(b.latitude, b.longitude, p));
        return d;
    }

    private static double greatCircle(double lat, double lon, double[] p) {
        // Haversine formula on a sphere of radius 6371 km; for example two points one degree of
        // latitude apart come to about 111.2 km.
        double dLat = Math.toRadians(p[0] - lat), dLon = Math.toRadians(p[1] - lon);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(p[0])) * Math.pow(Math.sin(dLon / 2), 2);
        // The min keeps rounding from pushing the square root above 1, which would make asin give
        // NaN.
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /**
     * One decimal with a point in every locale: 2.44 gives "2.4 km".
     */
    private static String km(double d) { return String.format(Locale.ROOT, "%.1f km", d); }

    /** The items kept by the filter, nearest first (ties in catalogue order). */
    private static <T> List<T> nearest(List<T> items, Predicate<T> keep, Function<T, Store> where, double[] p) {
        // Distances are worked out inside the comparator, so a store's distance may be recomputed
        // several times during one sort.
        return items.stream().filter(keep)
                .sorted(Comparator.comparingDouble((T t) -> distance(where.apply(t), p)))
                .collect(Collectors.toList());
    }

    /** Items min..max-1 of the whole result as rows, with the total count; an empty result is an error. */
    private <T> JsonObject page(List<T> all, String none, String countKey, String listKey,
                                Function<T, JsonObject> row, Map<String, String> f) {
        // An empty result is refused before paging. A window that turns out empty, such as min
        // past the end, still succeeds with an empty list.
        if (all.isEmpty()) throw new Fail(none);
        int[] w = window(f, all.size());
        // The message and the count give the whole result, not the window's size.
        JsonObject r = ok(all.size() + " found");
        r.addProperty(countKey, String.valueOf(all.size()));
        r.add(listKey, array(all.subList(w[0], w[1]).stream().map(row).collect(Collectors.toList())));
        return r;
    }

    /** The window [min, max) from the form, clipped to 0..total; missing min/max mean the whole list. */
    private static int[] window(Map<String, String> f, int total) {
        // Example with total 5: min 3, max 10 gives [3, 5]; min -2 gives 0; max 1 with min 3 gives
        // [3, 3], an empty window.
        int min = number(f, "min", 0), max = number(f, "max", total);
        min = Math.max(0, Math.min(min, total));
        return new int[] {min, Math.max(min, Math.min(max, total))};
    }

    private static int number(Map<String, String> f, String key, int otherwise) {
        String v = field(f, key).trim();
        if (v.isEmpty()) return otherwise;
        try {
            // A number too large for an int also fails to parse and becomes the Fail below.
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new Fail(key + " is not a number");
        }
    }

    private static String keyword(Map<String, String> f) {
        String kw = field(f, "keyword").trim();
        if (kw.isEmpty()) throw new Fail("Enter a keyword");
        return kw;
    }

    /** The keyword, any case, in one of the texts (HTML tags left out). */
    private static boolean matches(String keyword, String... texts) {
        String kw = keyword.toLowerCase(Locale.ROOT);
        for (String t : texts)
            if (t != null && t.replaceAll("<[^>]*>", " ").toLowerCase(Locale.ROOT).contains(kw)) return true;
        return false;
    }

    /**
     * A missing field and an empty one look the same to every handler.
     */
    private static String field(Map<String, String> f, String key) { return f.getOrDefault(key, ""); }

    private static String text(JsonElement e) {
        // Arrays and objects give "" as well, so a nested user_id fails as an unknown user.
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    private static JsonObject ok(String message) { return reply(false, message); }

    private static JsonObject failure(String message) { return reply(true, message); }

    private static JsonObject reply(boolean error, String message) {
        JsonObject r = new JsonObject();
        // error is a real JSON boolean; every other value the handlers add is a string.
        r.addProperty("error", error);
        r.addProperty("message", message);
        return r;
    }

    /** An object of string values from key, value pairs (null becomes ""). */
    private static JsonObject obj(String... kv) { return fill(new JsonObject(), kv); }

    /**
     * kv is read in key, value pairs, so an odd count throws and the request ends as a server
     * error. Null values become "" so each reply keeps all its keys.
     */
    private static JsonObject fill(JsonObject o, String... kv) {
        for (int i = 0; i < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        return o;
    }

    private static JsonArray array(List<JsonObject> rows) {
        JsonArray a = new JsonArray();
        rows.forEach(a::add);
        return a;
    }

    // ---- HTTP ----

    private void serveApi(HttpExchange ex) throws IOException {
        // The context matches by prefix, so this leaves the route key, for example
        // "new_apis/get_stores_mm.php".
        String path = ex.getRequestURI().getPath().substring(API.length());
        Endpoint endpoint = routes.get(path);
        JsonObject reply;
        int status = 200;
        try {
            if (endpoint == null) {
                status = 404;
                reply = failure("No such address: " + API + path);
            } else {
                // The body is read before taking the lock, so a slow client does not hold up other
                // requests.
                Map<String, String> form = form(ex);
                // The one lock on this object makes every handler, and user(), run one at a time
                // over the shared maps and counters.
                synchronized (this) {
                    reply = endpoint.handle(form);
                }
            }
        } catch (Fail e) {
            reply = failure(e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            reply = failure("Server error: " + e);
        }
        send(ex, status, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    /** /img/<name>.png: a plain square in a colour made from the name. */
    private void servePicture(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(IMG.length());
        // Names outside the pattern, including any with "/" or "..", get 404 and are never cached.
        if (!name.matches("[A-Za-z0-9_-]+\\.png")) {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Each name's picture is made once and then served from the cache.
        send(ex, 200, "image/png", pictures.computeIfAbsent(name, OffersBackend::png));
    }

    private static byte[] png(String name) {
        // The hue comes from the low 16 bits of the name's hash, so the same name always gives the
        // same 64 by 64 colour.
        int size = 64, rgb = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.6f, 0.85f);
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Writing into a byte array does not fail in practice, so an IOException here is only
            // rethrown unchecked.
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** The form fields of the query string and of a form-encoded body (UTF-8). */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> f = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), f);
        // The body is parsed after the query, so a field sent in both keeps the body's value.
        parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), f);
        return f;
    }

    private static void parse(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            // Skips empty pairs, as in "a=1&&b=2"; a pair without "=" gets the value "".
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                // Decoding turns "+" into a space; a bad percent sequence throws
                // IllegalArgumentException, turned into a Fail below.
                into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                throw new Fail("Malformed form field: " + pair);
            }
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        // For HEAD, -1 sends no body length and no body is written.
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        // Closing the response stream ends the exchange.
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) out.write(body);
        }
    }
}
