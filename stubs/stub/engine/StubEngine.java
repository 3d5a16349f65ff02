/*
 * Plays the ad engine behind the runtime and module shadows; one counter hands out runtime and
 * module handles, kept in static maps, and destroying a runtime drops its modules. A module loads
 * only for a bundle whose header passed and whose version reaches the floor. An instance is
 * created, loaded from a StubAdServer space, presented through a host-created surface, then
 * rendered, which maps click and close ids to targets that dispatch events resolve. Callbacks are
 * dropped until a host is set; notifications accumulate in a static list.
 */
package stub.engine;

import com.tapsdk.tapad.internal.runtime.HostAPIImpl;
import com.tapsdk.tapad.internal.runtime.generated.DirichletProtocol;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the native ad engine under test (it is not part of the SDK). A plain Java engine
 * behind the shadows of DirichletRuntime and WasmModule: it keeps the HostAPIImpl it is given,
 * accepts a bundle with a valid header, answers the exports the presenters call, and answers
 * every load from the request and the ad inventory of {@link StubAdServer}. Every callback goes
 * through HostAPIImpl.callbackNative, target -1 for the presenter and the surface id for
 * surface-level events.
 */
public final class StubEngine {

    static final String BOOTSTRAP_EXPORT = "adn_install_publisher";
    private static final List<String> EXPORTS = java.util.Arrays.asList(
            "ad_create_instance", "ad_destroy_instance", "ad_load_instance", "ad_is_ready_instance",
            "ad_send_win_notification_instance", "ad_send_loss_notification_instance",
            "ad_present_banner_instance_v2", "ad_render_banner",
            "ad_present_splash_instance_v2", "ad_render_splash",
            "ad_present_interstitial_instance_v2", "ad_render_interstitial",
            "ad_render_interstitial_with_safe_area",
            "ad_present_instance_v2", "ad_render_surface_with_safe_area", "on_change_ad_result_instance",
            "ad_express_feed_event_instance", "ad_express_feed_bidding_instance",
            "ad_express_feed_is_valid_instance", "ad_present_express_feed_template_instance",
            "ad_render_express_feed_template",
            "ad_native_feed_event_instance", "ad_native_feed_bidding_instance",
            "ad_native_feed_is_valid_instance", "ad_present_native_feed_media_instance",
            "ad_render_native_feed_media",
            "user_action_submit", "ad_send_load_loss_notification", BOOTSTRAP_EXPORT);

    private static final AtomicLong NEXT_HANDLE = new AtomicLong(0x5100);
    private static final Map<Long, StubEngine> RUNTIMES = new ConcurrentHashMap<>();
    private static final Map<Long, StubEngine> MODULES = new ConcurrentHashMap<>();
    private static final Map<String, String> PUBLISHER_SETTINGS = new ConcurrentHashMap<>();
    private static final List<String> RECEIVED = new CopyOnWriteArrayList<>();

    private volatile HostAPIImpl host;
    private final Map<String, Long> bundles = new ConcurrentHashMap<>();
    private final Map<Integer, Instance> instances = new ConcurrentHashMap<>();
    private final Map<Integer, Target> dispatch = new ConcurrentHashMap<>();
    private final Map<Integer, String> downloadPaths = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);

    /** One ad instance: what was asked, what was answered, and its items (1 for non-feeds). */
    private static final class Instance {
        final int id;
        volatile String kind = "";
        volatile JSONObject request = new JSONObject();
        volatile StubAdServer.Space space;
        volatile boolean loaded;
        volatile boolean presented;
        final Map<Integer, Item> items = new ConcurrentHashMap<>();

        Instance(int id) {
            this.id = id;
        }
    }

    private static final class Item {
        final int id;
        final StubAdServer.Creative creative;
        volatile int surfaceId = -1;
        volatile int[] views;
        volatile boolean shown;
        volatile boolean validShown;
        volatile boolean released;

        Item(int id, StubAdServer.Creative creative) {
            this.id = id;
            this.creative = creative;
        }
    }

    /** What a dispatch id was handed out for: a click (role 0), close (1) or download (2) of an item. */
    private static final class Target {
        final Instance instance;
        final Item item;
        final int role;

        Target(Instance instance, Item item, int role) {
            this.instance = instance;
            this.item = item;
            this.role = role;
        }
    }

    /** Set by a test for an engine that cannot start: nativeInit then answers 0 (reset it after). */
    public static volatile boolean unavailable;

    // ---- runtime (DirichletRuntime natives) ----

    static long create() {
        if (unavailable) {
            return 0;
        }
        long ptr = NEXT_HANDLE.incrementAndGet();
        RUNTIMES.put(ptr, new StubEngine());
        return ptr;
    }

    static StubEngine runtime(long ptr) {
        return RUNTIMES.get(ptr);
    }

    static void destroy(long ptr) {
        StubEngine engine = RUNTIMES.remove(ptr);
        MODULES.values().removeIf(e -> e == engine);
    }

    void setHost(HostAPIImpl hostApi) {
        host = hostApi;
    }

    /** "DRCH", format 1.1, version (u64 at 80, 0 when absent) not below the floor. */
    boolean loadBundle(String bundleId, byte[] bytes, long floorVersion) {
        if (bundleId == null || bytes == null || bytes.length < 8
                || bytes[0] != 'D' || bytes[1] != 'R' || bytes[2] != 'C' || bytes[3] != 'H'
                || u16(bytes, 4) != 1 || u16(bytes, 6) != 1) {
            return false;
        }
        long version = 0;
        for (int i = 7; bytes.length >= 88 && i >= 0; i--) {
            version = (version << 8) | (bytes[80 + i] & 0xff);
        }
        if (version < floorVersion) {
            return false;
        }
        bundles.put(bundleId, version);
        return true;
    }

    long loadModule(String bundleId) {
        if (!bundles.containsKey(bundleId)) {
            return 0;
        }
        long handle = NEXT_HANDLE.incrementAndGet();
        MODULES.put(handle, this);
        return handle;
    }

    void dispatchEvent(int event, int[] params, String str) {
        if (params == null || params.length == 0) {
            return;
        }
        if (event == 1) {
            Target target = dispatch.get(params[0]);
            if (target != null && target.role == 0) {
                click(target.instance, target.item, "creative");
            } else if (target != null) {
                close(target.instance, target.item);
            }
        } else if (event == 3 && params.length > 3 && params[0] >= 0 && params[0] < 6) {
            // [state, host download id, dispatchId, progress, error]: told to the feed item as its
            // state; a completed APK is handed to the installer and its package watched.
            String[] states = {"downloading", "completed", "error", "paused", "downloading", "idle"};
            Target target = dispatch.get(params[2]);
            downloadState(target, states[params[0]], params[3]);
            String path = downloadPaths.remove(params[2]);
            HostAPIImpl hostApi = host;
            if (params[0] == 1 && path != null && target != null && hostApi != null) {
                hostApi.install(DirichletProtocol.InstallCmd.REQUEST_APK_INSTALL, params[2],
                        json("filePath", path).toString(), null);
                hostApi.install(DirichletProtocol.InstallCmd.WATCH_PACKAGE, params[2],
                        target.item.creative.packageName(), null);
            }
        } else if (event == 4 && str != null) {
            // [dispatchId] with the downloaded file's path, sent just before the completed state.
            downloadPaths.put(params[0], str);
        } else if (event == 22 && params.length > 2 && params[0] == DirichletProtocol.InstallEvent.PACKAGE_CHANGED) {
            // [install event, dispatchId, code]: the watched package was added (1) or replaced (2).
            downloadState(dispatch.get(params[1]), "installed", 100);
        }
    }

    private void downloadState(Target target, String state, int progress) {
        Instance instance = target == null ? null : target.instance;
        if (instance != null && instance.kind.endsWith("_feed")) {
            send(instance, "express_feed".equals(instance.kind) ? "onExpressFeedDownloadState"
                    : "onNativeFeedDownloadState", itemEvent(instance, target.item.id, json("state", state, "progress", progress)));
        }
    }

    static boolean putPublisherSetting(String table, String value) {
        if (table == null || table.isEmpty()) {
            return false;
        }
        PUBLISHER_SETTINGS.put(table, value == null ? "" : value);
        return true;
    }

    static String publisherSettingsSnapshot() {
        return new JSONObject(PUBLISHER_SETTINGS).toString();
    }

    /**
     * What the engine was told by win/loss and load-loss notifications, feed pause/resume and
     * instance destroys, oldest first.
     */
    public static List<String> receivedNotifications() {
        return RECEIVED;
    }

    // ---- module (WasmModule natives) ----

    static StubEngine module(long modulePtr) {
        return MODULES.get(modulePtr);
    }

    static boolean hasFunction(String name) {
        return EXPORTS.contains(name);
    }

    int callInt(String fn, Object[] args) {
        Instance instance = args != null && args.length > 0 && args[0] instanceof Number
                ? instances.get(intArg(args, 0)) : null;
        switch (fn) {
            case "ad_create_instance": {
                int id = nextId.getAndIncrement();
                instances.put(id, new Instance(id));
                return id;
            }
            case BOOTSTRAP_EXPORT:
                return parse(args != null && args.length > 0 ? String.valueOf(args[0]) : null) != null ? 1 : 0;
            case "ad_is_ready_instance":
                return instance != null && instance.loaded && !instance.presented ? 1 : 0;
            case "ad_express_feed_is_valid_instance":
            case "ad_native_feed_is_valid_instance": {
                Item item = instance == null ? null : instance.items.get(intArg(args, 1));
                return item != null && !item.released ? 1 : 0;
            }
            case "ad_present_banner_instance_v2":
                return present(instance, 1, intArg(args, 1), "{\"entry\":\"ad_render_banner\"}");
            case "ad_present_splash_instance_v2":
                return present(instance, 1, intArg(args, 1), "{\"entry\":\"ad_render_splash\"}");
            case "ad_present_interstitial_instance_v2":
                return present(instance, 1, 0, "{\"entry\":\"ad_render_interstitial\",\"surface\":3}");
            case "ad_present_instance_v2":
                return present(instance, 1, 0, "{\"entry\":\"ad_render\",\"surface\":1}");
            case "ad_present_express_feed_template_instance":
                return present(instance, intArg(args, 1), intArg(args, 2),
                        "{\"entry\":\"ad_render_express_feed_template\"}");
            case "ad_present_native_feed_media_instance":
                return present(instance, intArg(args, 1), intArg(args, 2),
                        "{\"entry\":\"ad_render_native_feed_media\"}");
            case "ad_express_feed_event_instance":
            case "ad_native_feed_event_instance":
                return feedEvent(instance, intArg(args, 1), parse(String.valueOf(args[2])));
            case "ad_express_feed_bidding_instance":
            case "ad_native_feed_bidding_instance":
                record(fn + (intArg(args, 2) == 1 ? ":won" : ":lost"), instance, args[3]);
                return 1;
            default:
                return 0;
        }
    }

    void callVoid(String fn, Object[] args) {
        Instance instance = args != null && args.length > 0 && args[0] instanceof Number
                ? instances.get(intArg(args, 0)) : null;
        switch (fn) {
            case "ad_load_instance":
                load(instance, String.valueOf(args[1]), parse(String.valueOf(args[2])));
                break;
            case "ad_render_banner":
            case "ad_render_splash":
            case "ad_render_express_feed_template":
            case "ad_render_native_feed_media":
            case "ad_render_surface_with_safe_area":
            case "ad_render_interstitial_with_safe_area":
                render(instance, intArg(args, 1), ((Number) args[2]).floatValue(), ((Number) args[3]).floatValue());
                break;
            case "ad_destroy_instance":
                if (instance != null) {
                    record(fn, instance, "");
                    instances.remove(instance.id);
                    dispatch.values().removeIf(target -> target.instance == instance);
                }
                break;
            case "ad_send_win_notification_instance":
            case "ad_send_loss_notification_instance":
                record(fn, instance, args[1]);
                break;
            case "ad_send_load_loss_notification":
                record(fn, null, args[0]);
                break;
            case "user_action_submit":
                submitUserActions(instance, parse(String.valueOf(args[1])));
                break;
            default:
                break;
        }
    }

    // ---- formats ----

    private void load(Instance instance, String kind, JSONObject request) {
        if (instance == null || request == null) {
            return;
        }
        instance.kind = kind;
        instance.request = request;
        long spaceId = request.optLong("space_id");
        StubAdServer.Space space = StubAdServer.space(spaceId);
        String name = callbackPrefix(kind);
        if (space == null || !space.serves(kind) || space.creatives.isEmpty()) {
            send(instance, "on" + name + "AdError", json("code", -2,
                    "message", "no ad for space " + spaceId, "request_id", request.optString("request_id")));
            return;
        }
        instance.space = space;
        boolean feed = kind.endsWith("_feed");
        for (StubAdServer.Creative creative : feed ? space.creatives : space.creatives.subList(0, 1)) {
            instance.items.put(creative.index, new Item(creative.index, creative));
        }
        instance.loaded = true;
        StubAdServer.Creative first = space.creatives.get(0);
        JSONObject loaded = common(instance, first);
        if (feed) {
            JSONArray items = new JSONArray();
            for (Item item : instance.items.values()) {
                items.put(feedItem(instance, item.creative));
            }
            put(loaded, "items", items);
        } else if ("banner".equals(kind)) {
            put(loaded, "orientation", 0);
            put(loaded, "preferred_height_dp", 94);
        } else if ("splash".equals(kind)) {
            put(loaded, "image_url", first.imageUrl());
            put(loaded, "expire_time", System.currentTimeMillis() / 1000 + 1800);
        } else if ("reward".equals(kind)) {
            put(loaded, "reward_name", request.optString("reward_name"));
            put(loaded, "reward_amount", request.optInt("reward_amount"));
        }
        send(instance, "on" + name + "AdLoaded", loaded);
    }

    private JSONObject common(Instance instance, StubAdServer.Creative creative) {
        String requestId = instance.request.optString("request_id");
        JSONObject extra = json("space_id", creative.space.id, "title", creative.title,
                "click_kind", creative.clickKind, "media_global_settings", publisherSettingsSnapshot());
        return json("price", creative.price, "bid_type", 1,
                "track_id", trackId(instance, creative), "request_id", requestId, "req_uuid", "req-" + creative.space.id + "-" + instance.id,
                "media_extra_info", extra);
    }

    private JSONObject feedItem(Instance instance, StubAdServer.Creative creative) {
        JSONObject item = common(instance, creative);
        boolean download = "download".equals(creative.clickKind);
        put(item, "item_id", creative.index);
        put(item, "title", creative.title);
        put(item, "description", creative.description);
        put(item, "icon_url", creative.imageUrl());
        put(item, "images", new JSONArray().put(json("image_url", creative.imageUrl(), "width", 360, "height", 240)));
        put(item, "preferred_width_dp", 375);
        put(item, "preferred_height_dp", 162);
        put(item, "template_preferred_height_dp", 162);
        put(item, "interaction_type", download ? 1 : 0);
        put(item, "image_mode", 1);
        put(item, "compliance", download ? json("app_name", creative.appName()) : new JSONObject());
        if (download) {
            put(item, "apk_size_bytes", creative.apkSize());
        }
        return item;
    }

    /** Creates the surface and attaches it: inline to the presenter's host token, else an Activity. */
    private int present(Instance instance, int itemId, int hostToken, String assignment) {
        Item item = instance == null || !instance.loaded ? null : instance.items.get(itemId);
        HostAPIImpl hostApi = host;
        if (item == null || item.released || hostApi == null) {
            return -1;
        }
        int surfaceId = hostApi.surfaceCreate(instance.id, assignment);
        if (surfaceId <= 0) {
            return surfaceId;
        }
        item.surfaceId = surfaceId;
        if (hostApi.surfaceAttach(surfaceId, hostToken, assignment) != 0) {
            hostApi.surfaceDestroy(surfaceId);
            item.surfaceId = -1;
            return -1;
        }
        instance.presented = true;
        return surfaceId;
    }

    /** Draws the creative (image, title, close) on the surface, hooks clicks, then reports the show. */
    private void render(Instance instance, int surfaceId, float widthDp, float heightDp) {
        Item item = null;
        for (Item candidate : instance == null ? java.util.Collections.<Item>emptyList() : instance.items.values()) {
            if (candidate.surfaceId == surfaceId) {
                item = candidate;
            }
        }
        HostAPIImpl hostApi = host;
        if (item == null || hostApi == null) {
            return;
        }
        if (item.views != null) {
            // Rendered again at a new size: only the layout changes.
            hostApi.viewSetLayout(surfaceId, item.views[0], 12, 12, Math.max(1, widthDp - 60), 24);
            if (item.views.length > 1) {
                hostApi.viewSetLayout(surfaceId, item.views[1], Math.max(0, widthDp - 40), 8, 32, 24);
            }
            return;
        }
        int clickId = nextId.getAndIncrement();
        dispatch.put(clickId, new Target(instance, item, 0));
        int root = hostApi.viewCreate(surfaceId, DirichletProtocol.ViewType.CONTAINER, "root");
        hostApi.viewSetStyle(surfaceId, root, "backgroundColor", "#FFFFFF");
        int image = hostApi.viewCreate(surfaceId, DirichletProtocol.ViewType.IMAGE, "creative.image");
        hostApi.viewSetImage(surfaceId, image, item.creative.imageUrl());
        hostApi.viewSetLayout(surfaceId, image, 0, 0, 0, 0);
        int title = hostApi.viewCreate(surfaceId, DirichletProtocol.ViewType.TEXT, "creative.title");
        hostApi.viewSetText(surfaceId, title, item.creative.title);
        hostApi.viewSetLayout(surfaceId, title, 12, 12, Math.max(1, widthDp - 60), 24);
        for (int view : new int[]{image, title}) {
            hostApi.viewAddChild(surfaceId, root, view);
            hostApi.viewOnClick(surfaceId, view, clickId);
            hostApi.viewShow(surfaceId, view);
        }
        if (!"native_feed".equals(instance.kind)) {
            int closeId = nextId.getAndIncrement();
            dispatch.put(closeId, new Target(instance, item, 1));
            int close = hostApi.viewCreate(surfaceId, DirichletProtocol.ViewType.TEXT, "creative.close");
            hostApi.viewSetText(surfaceId, close, "splash".equals(instance.kind) ? "Skip" : "\u00d7");
            hostApi.viewSetLayout(surfaceId, close, Math.max(0, widthDp - 40), 8, 32, 24);
            hostApi.viewAddChild(surfaceId, root, close);
            hostApi.viewOnClick(surfaceId, close, closeId);
            hostApi.viewShow(surfaceId, close);
            item.views = new int[]{title, close};
        } else {
            item.views = new int[]{title};
        }
        hostApi.viewShow(surfaceId, root);
        if ("express_feed".equals(instance.kind)) {
            show(instance, item, 100);
        } else if (!"native_feed".equals(instance.kind) && !item.shown) {
            item.shown = true;
            send(instance, "onAdShow", new JSONObject());
            send(instance, "onAdValidShow", new JSONObject());
            if ("reward".equals(instance.kind)) {
                send(instance, "onVideoComplete", new JSONObject());
                send(instance, "onRewardVerify", json("success", true,
                        "amount", instance.request.optInt("reward_amount"),
                        "name", instance.request.optString("reward_name"), "code", 0, "message", ""));
            }
        }
    }

    /** A feed item's event: click, visibility (show at any visible part, valid show at half) or release. */
    private int feedEvent(Instance instance, int itemId, JSONObject event) {
        Item item = instance == null ? null : instance.items.get(itemId);
        if (item == null || event == null) {
            return 0;
        }
        switch (event.optString("type")) {
            case "click":
                click(instance, item, event.optString("role", "view"));
                break;
            case "visibility":
                if (event.optBoolean("attached")) {
                    show(instance, item, event.optInt("visible_percent"));
                }
                break;
            case "release":
                item.released = true;
                break;
            case "pause":
            case "resume":
                record(event.optString("type"), instance, item.id);
                break;
            default:
                break;
        }
        return 1;
    }

    private void show(Instance instance, Item item, int visiblePercent) {
        String prefix = "express_feed".equals(instance.kind) ? "onExpressFeedAd" : "onNativeFeedAd";
        if (visiblePercent > 0 && !item.shown) {
            item.shown = true;
            send(instance, prefix + "Show", itemEvent(instance, item.id, new JSONObject()));
        }
        if (visiblePercent >= 50 && !item.validShown) {
            item.validShown = true;
            send(instance, prefix + "ValidShow", itemEvent(instance, item.id, new JSONObject()));
        }
    }

    /** Reports the click, then does what the creative says: landing page, deep link or download. */
    private void click(Instance instance, Item item, String role) {
        if ("express_feed".equals(instance.kind)) {
            send(instance, "onExpressFeedAdClicked", itemEvent(instance, item.id, new JSONObject()));
        } else if ("native_feed".equals(instance.kind)) {
            send(instance, "creative".equals(role) ? "onNativeFeedAdCreativeClick" : "onNativeFeedAdClicked",
                    itemEvent(instance, item.id, new JSONObject()));
        } else {
            send(instance, "onAdClick", new JSONObject());
        }
        StubAdServer.Creative creative = item.creative;
        HostAPIImpl hostApi = host;
        if (hostApi == null) {
            return;
        }
        JSONObject owner = json("instanceId", instance.id);
        if (item.surfaceId > 0) {
            put(owner, "surfaceId", item.surfaceId);
        }
        switch (creative.clickKind) {
            case "landing_page":
                put(owner, "url", creative.landingUrl());
                put(owner, "title", creative.title);
                put(owner, "request_id", instance.request.optString("request_id"));
                put(owner, "track_id", trackId(instance, creative));
                put(owner, "sessionId", nextId.getAndIncrement());
                hostApi.callbackNative(instance.id, item.surfaceId > 0 ? item.surfaceId : -1,
                        "open_internal_webview", owner.toString());
                break;
            case "deep_link":
                hostApi.navigate(DirichletProtocol.NavigateCmd.OPEN_DEEP_LINK, creative.deepLink(), owner.toString());
                break;
            case "download": {
                int downloadId = nextId.getAndIncrement();
                dispatch.put(downloadId, new Target(instance, item, 2));
                hostApi.download(DirichletProtocol.DownloadCmd.START_ADVANCED,
                        json("url", creative.apkUrl(), "md5", creative.apkMd5(),
                        "expectedSize", creative.apkSize(), "fileName", creative.apkFileName(),
                        "title", creative.appName(), "iconUrl", creative.imageUrl(),
                        "packageName", creative.packageName(), "appName", creative.appName()).toString(),
                        downloadId);
                break;
            }
            default:
                break;
        }
    }

    private void close(Instance instance, Item item) {
        if ("express_feed".equals(instance.kind)) {
            send(instance, "onExpressFeedAdClose", itemEvent(instance, item.id, new JSONObject()));
            return;
        }
        if ("splash".equals(instance.kind)) {
            send(instance, "onAdSkip", new JSONObject());
        }
        send(instance, "onAdClose", new JSONObject());
    }

    /** Success when every action has a positive type and time; an error naming the first bad one otherwise. */
    private void submitUserActions(Instance instance, JSONObject request) {
        JSONArray actions = request == null ? null : request.optJSONArray("actions");
        String problem = actions == null || actions.length() == 0 ? "no user actions" : null;
        for (int i = 0; problem == null && i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            if (action == null || action.optInt("action_type") <= 0 || action.optLong("action_time") <= 0) {
                problem = "invalid user action at " + i;
            }
        }
        if (instance != null) {
            send(instance, problem == null ? "onUserActionSuccess" : "onUserActionError",
                    problem == null ? json("code", 0, "message", "")
                            : json("code", 400, "message", problem));
        }
    }

    private void record(String fn, Instance instance, Object payload) {
        String where = instance == null ? "" : instance.kind + ":"
                + (instance.space == null ? 0 : instance.space.id) + ":";
        RECEIVED.add(fn + ":" + where + payload);
    }

    // ---- helpers ----

    private void send(Instance instance, String type, JSONObject payload) {
        HostAPIImpl hostApi = host;
        if (hostApi != null) {
            hostApi.callbackNative(instance.id, -1, type, payload.toString());
        }
    }

    /** Express feed items carry their fields under "data"; native feed items carry them flat. */
    private static JSONObject itemEvent(Instance instance, int itemId, JSONObject data) {
        if ("express_feed".equals(instance.kind)) {
            return json("item_id", itemId, "data", data);
        }
        put(data, "item_id", itemId);
        return data;
    }

    private static String trackId(Instance instance, StubAdServer.Creative creative) {
        return instance.kind + "-" + creative.space.id + "-" + instance.id + "-" + creative.index;
    }

    private static String callbackPrefix(String kind) {
        switch (kind) {
            case "express_feed":
                return "ExpressFeed";
            case "native_feed":
                return "NativeFeed";
            default:
                return kind.isEmpty() ? "" : Character.toUpperCase(kind.charAt(0)) + kind.substring(1);
        }
    }

    private static int intArg(Object[] args, int index) {
        return args != null && index < args.length && args[index] instanceof Number
                ? ((Number) args[index]).intValue() : -1;
    }

    private static int u16(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8;
    }

    private static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }

    private static JSONObject json(Object... pairs) {
        JSONObject result = new JSONObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            put(result, (String) pairs[i], pairs[i + 1]);
        }
        return result;
    }

    private static void put(JSONObject target, String key, Object value) {
        try {
            target.put(key, value);
        } catch (Exception ignored) {
            // a value JSON cannot hold is left out
        }
    }
}
