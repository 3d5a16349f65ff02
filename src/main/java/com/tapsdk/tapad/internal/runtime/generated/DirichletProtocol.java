/*
 * Defines the integer codes of a binary message protocol: UI, video and host command opcodes,
 * event tags, lifecycle and telemetry facts, trace, adapter and asset codes, and the sizes, limits
 * and magic values of two wire formats. The file has no methods or state. Each nested holder
 * groups the values of one field, and a value means something only inside its own group. Several
 * groups share names but not numbers. Some groups are bit flags with a matching mask. The wire
 * groups fix header lengths and payload caps that an encoder and a decoder must both obey.
 */
package com.tapsdk.tapad.internal.runtime.generated;

/**
 * Every member is a public static final int initialised with a literal, so Java treats each one as
 * a compile-time constant and inlines it into any class that reads it. Changing a value therefore
 * needs a rebuild of every class that uses it, not just this one. The nested holders exist only to
 * scope names, so the same name, such as DESTROY or TERMINAL, can carry a different number in each
 * group.
 */
public final class DirichletProtocol {
    /**
     * The private constructor keeps the holder from being instantiated. Every nested class below
     * repeats this pattern, so none of them can be constructed either.
     */
    private DirichletProtocol() {}


    /**
     * The two render-surface kinds are numbered from zero, so a value left at the Java default of
     * 0 reads as SURFACE.
     */
    public static final class VideoViewType {
        private VideoViewType() {}
        public static final int SURFACE = 0;
        public static final int TEXTURE = 1;
    }

    /**
     * Levels rise from 0 to 4 in declaration order, so a threshold test such as level >= WARN
     * accepts WARN (3) and ERROR (4) and rejects VERBOSE, DEBUG and INFO.
     */
    public static final class LogLevel {
        private LogLevel() {}
        public static final int VERBOSE = 0;
        public static final int DEBUG = 1;
        public static final int INFO = 2;
        public static final int WARN = 3;
        public static final int ERROR = 4;
    }

    /**
     * The view kinds are sparse: 0–3, then 5 and 6, then 103, 105 and 106. Treat them as opaque
     * ids, and never use them as array indexes or loop over them as a range.
     */
    public static final class ViewType {
        private ViewType() {}
        public static final int CONTAINER = 0;
        public static final int TEXT = 1;
        public static final int IMAGE = 2;
        public static final int VIDEO = 3;
        public static final int LOTTIE = 5;
        public static final int CANVAS = 6;
        public static final int LINEAR = 103;
        public static final int WEB_VIEW = 105;
        public static final int WEB_CREATIVE = 106;
    }

    /**
     * The reasons start at 1 and run to 6 with no zero, so 0 is not a valid terminal reason and
     * can be told apart from an unset value. These numbers are separate from FallbackEventOpcode.
     * For example, RENDERER_FAILED is 5 here but 3 there, and WATCHDOG is 2 here but 4 there.
     */
    public static final class FallbackTerminalReason {
        private FallbackTerminalReason() {}
        public static final int CLOSED = 1;
        public static final int WATCHDOG = 2;
        public static final int INVALID_SPEC = 3;
        public static final int ASSET_UNAVAILABLE = 4;
        public static final int RENDERER_FAILED = 5;
        public static final int DESTROYED = 6;
    }

    /**
     * The three states are numbered in the order they are declared, starting at 0, so IDLE is also
     * what an int field holds by default. TERMINAL here is 2, while FallbackEffectOpcode.TERMINAL
     * is 3, so these two groups must not be mixed.
     */
    public static final class FallbackPresentationState {
        private FallbackPresentationState() {}
        public static final int IDLE = 0;
        public static final int PRESENTING = 1;
        public static final int TERMINAL = 2;
    }

    /**
     * Effect opcodes start at 1, so a zero opcode matches no effect. The opcode says which kind of
     * fallback effect a frame inside an effect batch holds.
     */
    public static final class FallbackEffectOpcode {
        private FallbackEffectOpcode() {}
        public static final int ARM_WATCHDOG = 1;
        public static final int RENDER_PACKAGE_IMAGE = 2;
        public static final int TERMINAL = 3;
    }

    /**
     * EFFECT_BATCH is the only fallback command opcode defined, and it has the value 1.
     */
    public static final class FallbackCommandOpcode {
        private FallbackCommandOpcode() {}
        public static final int EFFECT_BATCH = 1;
    }

    /**
     * These opcodes name the events fed into the fallback path, numbered 1 to 5. They do not line
     * up with the FallbackTerminalReason numbers even where the names match. CLOSE_REQUESTED (2)
     * and WATCHDOG (4) here, for example, are CLOSED (1) and WATCHDOG (2) as reasons.
     */
    public static final class FallbackEventOpcode {
        private FallbackEventOpcode() {}
        public static final int START = 1;
        public static final int CLOSE_REQUESTED = 2;
        public static final int RENDERER_FAILED = 3;
        public static final int WATCHDOG = 4;
        public static final int DESTROY = 5;
    }

    /**
     * Fixed parameters of the fallback effect-batch wire format. The three version and schema ids
     * are all 1, so a decoder that checks one of them against another constant will still pass if
     * the two are swapped by mistake.
     */
    public static final class FallbackWire {
        private FallbackWire() {}
        public static final int EFFECT_BATCH_VERSION_V1 = 1;
        public static final int EVENT_PAYLOAD_SCHEMA_V1 = 1;
        public static final int EFFECT_BATCH_PAYLOAD_SCHEMA_V1 = 1;
        /**
         * The batch header is 16 bytes and each effect frame header is 8. The frame-header length
         * is added once for every effect in the batch, while the batch header length is added once
         * in total.
         */
        public static final int EFFECT_BATCH_HEADER_LEN = 16;
        public static final int EFFECT_FRAME_HEADER_LEN = 8;
        /**
         * Suppose a batch is the 16-byte header followed by up to MAX_EFFECT_COUNT frames, each an
         * 8-byte frame header plus its payload. The largest valid batch is then 16 + 2 × (8 + 64)
         * = 160 bytes. Raising either cap raises that bound.
         */
        public static final int MAX_EFFECT_PAYLOAD_BYTES = 64;
        public static final int MAX_EFFECT_COUNT = 2;
        /**
         * The value the batch's leading 32-bit magic field must equal. By its name it is compared
         * as a little-endian unsigned 32-bit field. It is written here as a signed Java int, so a
         * decoder must read those four bytes in little-endian order before comparing.
         */
        public static final int EFFECT_BATCH_MAGIC_U32_LE = 1481003588;
    }

    /**
     * The mediation lifecycle facts run without gaps from 1 to 79, and 0 is not used. Append new
     * facts with fresh numbers. Reusing or renumbering one would change the meaning of any fact
     * already encoded with the old value.
     */
    public static final class MediationLifecycleFact {
        private MediationLifecycleFact() {}
        public static final int ADS_LOAD_AUTO_SHOW = 1;
        public static final int ADS_ON_LOAD_FAIL = 2;
        public static final int ADS_ON_LOAD_SUCCESS = 3;
        public static final int ADS_PRELOAD = 4;
        public static final int AD_CODEBIT_BUILD_FAIL = 5;
        public static final int AD_CODEBIT_BUILD_SUCCESS = 6;
        public static final int AD_CODEBIT_GET_VIEW = 7;
        public static final int AD_CODEBIT_LOAD_TIMEOUT = 8;
        public static final int AD_CODEBIT_LOSS = 9;
        public static final int AD_CODEBIT_REQUEST_FAIL = 10;
        public static final int AD_CODEBIT_REQUEST_START = 11;
        public static final int AD_CODEBIT_REQUEST_SUCCESS = 12;
        public static final int AD_CODEBIT_SHOW = 13;
        public static final int AD_CODEBIT_WIN = 14;
        public static final int AD_DESTROY = 15;
        public static final int AD_LOAD = 16;
        public static final int AD_MEDIA_REFLECTION_SUCCESS = 17;
        public static final int AD_NETWORK_CONFIG_SKIPPED = 18;
        public static final int AD_NETWORK_SDK_INIT = 19;
        public static final int AD_NETWORK_SDK_INIT_FAIL = 20;
        public static final int AD_NETWORK_SDK_INIT_SUCCESS = 21;
        public static final int AD_SPACE_GET_VIEW = 22;
        public static final int AD_SPACE_SHOW = 23;
        public static final int AD_WIN_LOSS_TRANSMISSION = 24;
        public static final int APP_INTO_BACKGROUND = 25;
        public static final int APP_INTO_BEFORE = 26;
        public static final int CACHE_AD_INVALID = 27;
        public static final int CLIENT_REWARD_VERIFY = 28;
        public static final int DOWNLOAD_ON_CANCEL = 29;
        public static final int DOWNLOAD_ON_CONFIRM = 30;
        public static final int DOWNLOAD_WINDOW_CONFIRM = 31;
        public static final int MEDIA_LOSS = 32;
        public static final int MEDIA_WIN = 33;
        public static final int NATIVE_SPLASH_AUTO_CLOSE = 34;
        public static final int NATIVE_SPLASH_COUNTDOWN_START = 35;
        public static final int NATIVE_SPLASH_RENDER_START = 36;
        public static final int NATIVE_SPLASH_SKIP_CLICK = 37;
        public static final int NATIVE_SPLASH_SKIP_SHOW = 38;
        public static final int ON_CLICK = 39;
        public static final int ON_CLOSE = 40;
        public static final int ON_DOWNLOAD_ERROR = 41;
        public static final int ON_DOWNLOAD_FINISHED = 42;
        public static final int ON_DOWNLOAD_PAUSE = 43;
        public static final int ON_DOWNLOAD_START = 44;
        public static final int ON_INSTALLED = 45;
        public static final int ON_ITEM_CLICK = 46;
        public static final int ON_ITEM_ELSE_CLICK = 47;
        public static final int ON_ITEM_SHOW = 48;
        public static final int ON_RENDER_ERROR = 49;
        public static final int ON_RENDER_SUCCESS = 50;
        public static final int ON_SHOW = 51;
        public static final int ON_SHOW_SCREENSHOT = 52;
        public static final int ON_SKIPPED = 53;
        public static final int ON_VIDEO_COMPLETE = 54;
        public static final int ON_VIDEO_ERROR = 55;
        public static final int ON_VIDEO_PAUSE = 56;
        public static final int ON_VIDEO_PREPARED = 57;
        public static final int ON_VIDEO_RESUME = 58;
        public static final int ON_VIDEO_START = 59;
        public static final int SDK_INIT = 60;
        public static final int SELF_NATIVE_CLICK = 61;
        public static final int THREAD_POOL_EXCEPTION = 62;
        public static final int AD_MEDIA_REFLECTION_FAIL = 63;
        public static final int ADS_LOAD_REJECT = 64;
        public static final int LUA_BIDDING_START = 65;
        public static final int LUA_BIDDING_COMPLETE = 66;
        public static final int WATERFALL_START = 67;
        public static final int WATERFALL_COMPLETE = 68;
        public static final int RTB_START = 69;
        public static final int RTB_COMPLETE = 70;
        public static final int REVEAL_START = 71;
        public static final int REVEAL_COMPLETE = 72;
        public static final int BIDDING_LUA_SUCCESS = 73;
        public static final int BIDDING_LUA_FAIL = 74;
        public static final int BIDDING_LUA_AD_ITEM_FAIL = 75;
        public static final int AD_INVALID_SHOW = 76;
        public static final int PERMISSION_REQUEST = 77;
        public static final int AD_MEDIA_BUILD_SUCCESS = 78;
        public static final int AD_MEDIA_BUILD_FAIL = 79;
    }

    /**
     * The telemetry facts run from 1 to 26, but 9 is not assigned. The range therefore cannot be
     * used to size a dense array, and 9 must be rejected as unknown.
     */
    public static final class AndroidTelemetryFact {
        private AndroidTelemetryFact() {}
        public static final int SDK_INIT_START = 1;
        public static final int SDK_INIT_SUCCESS = 2;
        public static final int SDK_INIT_FAILED = 3;
        public static final int AD_LOAD_RESULT = 4;
        public static final int OAID_LOG = 5;
        public static final int ERROR_INTERNAL = 6;
        public static final int SHORTCUT_PIN_REQUEST = 7;
        public static final int SHORTCUT_PIN_RESULT = 8;
        public static final int PLUGIN_BUNDLE_UPDATE_SKIPPED = 10;
        public static final int PLUGIN_BUNDLE_DOWNLOAD_STARTED = 11;
        public static final int PLUGIN_BUNDLE_DOWNLOAD_SUCCEEDED = 12;
        public static final int PLUGIN_BUNDLE_DOWNLOAD_FAILED = 13;
        public static final int PLUGIN_BUNDLE_DOWNLOAD_INVALID_HASH = 14;
        public static final int PLUGIN_BUNDLE_INSTALL_SUCCEEDED = 15;
        public static final int PLUGIN_BUNDLE_INSTALL_FAILED = 16;
        public static final int FATAL_CRASH = 17;
        public static final int NATIVE_CRASH = 18;
        public static final int WEBVIEW_PAGE_STARTED = 19;
        public static final int WEBVIEW_PAGE_FINISHED = 20;
        public static final int WEBVIEW_ERROR = 21;
        public static final int MRAID_READY = 22;
        public static final int MRAID_API_CALL = 23;
        public static final int MRAID_EXPOSURE_CHANGE = 24;
        public static final int MRAID_AUDIO_VOLUME_CHANGE = 25;
        public static final int GOOGLE_EXIT_API_CALL = 26;
    }

    /**
     * The Android lifecycle facts are numbered 1 to 8 and are separate from
     * MediationLifecycleFact. APP_BACKGROUND is 3 here, but APP_INTO_BACKGROUND is 25 there.
     */
    public static final class AndroidLifecycleFact {
        private AndroidLifecycleFact() {}
        public static final int ACTIVITY_PRESENT = 1;
        public static final int APP_FOREGROUND = 2;
        public static final int APP_BACKGROUND = 3;
        public static final int DEEPLINK_BEGIN = 4;
        public static final int DEEPLINK_CONFIRM = 5;
        public static final int DEEPLINK_CANCEL = 6;
        public static final int LANDING_LOADED = 7;
        public static final int LANDING_CLOSED = 8;
    }

    /**
     * STANDARD, with the value 0, is the only track provider defined.
     */
    public static final class TrackProvider {
        private TrackProvider() {}
        public static final int STANDARD = 0;
    }

    /**
     * The video properties that can be queried are numbered 0 to 3. They are separate from
     * ViewQueryProp, where 0 and 1 mean the view's pixel width and height rather than the video's
     * duration and position.
     */
    public static final class VideoQueryProp {
        private VideoQueryProp() {}
        public static final int DURATION = 0;
        public static final int POSITION = 1;
        public static final int WIDTH = 2;
        public static final int HEIGHT = 3;
    }

    /**
     * UNKNOWN takes 0, so an unset mode reads as unknown rather than as one of the real modes 1 to
     * 3.
     */
    public static final class InteractionOpenMode {
        private InteractionOpenMode() {}
        public static final int UNKNOWN = 0;
        public static final int EXTERNAL = 1;
        public static final int MODAL = 2;
        public static final int LIGHT = 3;
    }

    /**
     * The interaction events start at 0, so OPENED is also the default int value. A field that has
     * never been written cannot be told apart from a real OPENED event without a separate flag.
     */
    public static final class InteractionEvent {
        private InteractionEvent() {}
        public static final int OPENED = 0;
        public static final int FAILED = 1;
        public static final int FOREGROUNDED = 2;
        public static final int FALLBACK = 3;
        public static final int COMPLETED = 4;
        public static final int CANCELED = 5;
        public static final int BROWSER_NAVIGATION = 6;
        public static final int BROWSER_DOWNLOAD = 7;
    }

    /**
     * The dismiss reasons start at 0, with PROGRAMMATIC as the default. DESTROY is 4 here and also
     * 4 in OverlayCmd, but one is a reason and the other a command.
     */
    public static final class OverlayDismissReason {
        private OverlayDismissReason() {}
        public static final int PROGRAMMATIC = 0;
        public static final int BACK = 1;
        public static final int OUTSIDE = 2;
        public static final int LIFECYCLE = 3;
        public static final int DESTROY = 4;
    }

    /**
     * The overlay commands CREATE, SHOW, UPDATE, DISMISS and DESTROY are numbered 0 to 4 in that
     * order.
     */
    public static final class OverlayCmd {
        private OverlayCmd() {}
        public static final int CREATE = 0;
        public static final int SHOW = 1;
        public static final int UPDATE = 2;
        public static final int DISMISS = 3;
        public static final int DESTROY = 4;
    }

    /**
     * The popup commands have only two values. SHOW is 0 and DISMISS is 1, which is the reverse of
     * neither OverlayCmd, where SHOW is 1 and DISMISS is 3.
     */
    public static final class PopupCmd {
        private PopupCmd() {}
        public static final int SHOW = 0;
        public static final int DISMISS = 1;
    }

    /**
     * The view properties run densely from 0 to 6, so each value can index an array of
     * per-property results.
     */
    public static final class ViewQueryProp {
        private ViewQueryProp() {}
        public static final int WIDTH_PX = 0;
        public static final int HEIGHT_PX = 1;
        public static final int VISIBLE_WIDTH_PX = 2;
        public static final int VISIBLE_HEIGHT_PX = 3;
        public static final int AD_AREA_PERCENT = 4;
        public static final int SCREEN_AREA_PERCENT = 5;
        public static final int IS_SHOWN = 6;
        /**
         * COUNT equals the number of properties above, since 0 through 6 is 7 entries. It can be
         * used as the size of a results array. A new property must take the value 7, and COUNT
         * must then move to 8, or the array will be one slot short.
         */
        public static final int COUNT = 7;
    }

    /**
     * PASSIVE (0) and CONSUMING (1) are the only two touch modes.
     */
    public static final class TouchMode {
        private TouchMode() {}
        public static final int PASSIVE = 0;
        public static final int CONSUMING = 1;
    }

    /**
     * The touch actions DOWN, MOVE, UP and CANCEL are numbered 0 to 3.
     */
    public static final class TouchAction {
        private TouchAction() {}
        public static final int DOWN = 0;
        public static final int MOVE = 1;
        public static final int UP = 2;
        public static final int CANCEL = 3;
    }

    /**
     * Each feature is a distinct power of two, so a set of features is their bitwise OR and a
     * member test is (set & FEATURE) != 0. For example, RAW_TOUCH | OVERLAY = 2 | 4 = 6. The
     * declaration order differs from the bit order for LOTTIE/SHAKE and WEBVIEW/SURFACE_SESSION.
     * The highest bit, 32768, fits in the low 16 bits of an int.
     */
    public static final class HostFeature {
        private HostFeature() {}
        public static final int CAPABILITY_QUERY = 1;
        public static final int RAW_TOUCH = 2;
        public static final int OVERLAY = 4;
        public static final int LIFECYCLE_EVENTS = 8;
        public static final int INTERACTION_SESSION = 16;
        public static final int HAPTIC = 32;
        public static final int LOTTIE = 128;
        public static final int SHAKE = 64;
        public static final int SURFACE_SESSION = 512;
        public static final int WEBVIEW = 256;
        public static final int DOWNLOAD = 1024;
        public static final int MINI_PROGRAM = 2048;
        public static final int ENV_QUERY = 4096;
        public static final int DOWNLOAD_MULTI_URL = 16384;
        public static final int DOWNLOAD_EXECUTION_PLAN = 32768;
    }

    public static final class CapabilityPlatform {
        private CapabilityPlatform() {}
        public static final int UNKNOWN = 0;
        public static final int ANDROID = 1;
        public static final int IOS = 2;
        public static final int WEB = 3;
        public static final int PC = 4;
    }

    /**
     * These are ids for capability queries, not feature bits. WEBVIEW is 13 here but 256 in
     * HostFeature, so the two groups are not interchangeable. Ids 3 to 9 are not assigned, and
     * HAPTIC_FEEDBACK (10) is declared after VIBRATE_PERMISSION (11).
     */
    public static final class CapabilityQuery {
        private CapabilityQuery() {}
        /**
         * Two selectors, named for the low and high halves of the feature bitset. A caller that
         * wants the whole set must read both.
         */
        public static final int FEATURE_BITSET_LO = 1;
        public static final int FEATURE_BITSET_HI = 2;
        public static final int VIBRATE_PERMISSION = 11;
        public static final int HAPTIC_FEEDBACK = 10;
        public static final int NOTIFICATION_PERMISSION = 12;
        public static final int WEBVIEW = 13;
        public static final int LOTTIE = 14;
        public static final int SHAKE = 15;
        public static final int MINI_PROGRAM = 16;
        public static final int INSTALL_PERMISSION = 17;
        public static final int PLATFORM = 18;
        public static final int API_LEVEL = 19;
        public static final int ENV_QUERY = 20;
    }

    /**
     * The haptic commands FEEDBACK, VIBRATE and VIBRATE_CANCEL are numbered 0 to 2.
     */
    public static final class HapticCmd {
        private HapticCmd() {}
        public static final int FEEDBACK = 0;
        public static final int VIBRATE = 1;
        public static final int VIBRATE_CANCEL = 2;
    }

    /**
     * The shake commands run from 0 to 4. IS_ACTIVE is a query that sits among the control
     * commands CONFIG, START, STOP and RESET.
     */
    public static final class ShakeCmd {
        private ShakeCmd() {}
        public static final int CONFIG = 0;
        public static final int START = 1;
        public static final int STOP = 2;
        public static final int RESET = 3;
        public static final int IS_ACTIVE = 4;
    }

    /**
     * PREFETCH (0) and GET (1) mirror the separate host opcodes ENV_PREFETCH (14) and ENV_GET (15)
     * in HostCommandOpcode.
     */
    public static final class EnvCmd {
        private EnvCmd() {}
        public static final int PREFETCH = 0;
        public static final int GET = 1;
    }

    /**
     * The storage commands run from 0 to 4. CLEAR_NAMESPACE, going by its name, works on a whole
     * namespace rather than on a single key.
     */
    public static final class StorageCmd {
        private StorageCmd() {}
        public static final int CONTAINS = 0;
        public static final int GET_STRING = 1;
        public static final int SET_STRING = 2;
        public static final int REMOVE = 3;
        public static final int CLEAR_NAMESPACE = 4;
    }

    /**
     * The file probes EXISTS, IS_FILE, IS_DIR and LENGTH are numbered 0 to 3.
     */
    public static final class FileCmd {
        private FileCmd() {}
        public static final int EXISTS = 0;
        public static final int IS_FILE = 1;
        public static final int IS_DIR = 2;
        public static final int LENGTH = 3;
    }

    /**
     * The install failure codes start at 1, so 0 is free to mean that no failure occurred. The
     * failure codes are separate from InstallEvent, where 2 means INSTALLER_FAILED rather than
     * FILE_NOT_FOUND.
     */
    public static final class InstallFailure {
        private InstallFailure() {}
        public static final int INVALID_REQUEST = 1;
        public static final int FILE_NOT_FOUND = 2;
        public static final int URI_UNAVAILABLE = 3;
        public static final int PERMISSION_NOT_DECLARED = 4;
        public static final int INSTALLER_UNRESOLVED = 5;
        public static final int INSTALLER_START_FAILED = 6;
        public static final int CONTAINER_START_FAILED = 7;
    }

    /**
     * The install events are numbered 1 to 5.
     */
    public static final class InstallEvent {
        private InstallEvent() {}
        public static final int INSTALLER_LAUNCHED = 1;
        public static final int INSTALLER_FAILED = 2;
        public static final int PACKAGE_CHANGED = 3;
        public static final int HOST_FILE_READY = 4;
        public static final int DOWNLOAD_VERIFIED = 5;
    }

    /**
     * The install commands are numbered 1 to 4. IS_PACKAGE_INSTALLED here is 4, while
     * NavigateCmd.IS_INSTALLED is 5.
     */
    public static final class InstallCmd {
        private InstallCmd() {}
        public static final int REQUEST_APK_INSTALL = 1;
        public static final int WATCH_PACKAGE = 2;
        public static final int UNWATCH_PACKAGE = 3;
        public static final int IS_PACKAGE_INSTALLED = 4;
    }

    /**
     * START (0) and START_ADVANCED (1) are separate commands, followed by the pause, resume and
     * cancel controls at 2 to 4.
     */
    public static final class DownloadCmd {
        private DownloadCmd() {}
        public static final int START = 0;
        public static final int START_ADVANCED = 1;
        public static final int PAUSE = 2;
        public static final int RESUME = 3;
        public static final int CANCEL = 4;
    }

    /**
     * The navigation commands are not contiguous: 3 is not assigned, so OPEN_APP is 4. Match on
     * each value explicitly rather than treating the group as a range.
     */
    public static final class NavigateCmd {
        private NavigateCmd() {}
        public static final int OPEN_URL = 0;
        public static final int OPEN_APP_STORE = 1;
        public static final int OPEN_DEEP_LINK = 2;
        public static final int OPEN_APP = 4;
        public static final int IS_INSTALLED = 5;
        public static final int OPEN_AD_INTERACTION = 6;
        public static final int SHOW_TOAST = 7;
        public static final int GET_FEATURE_FLAG_I32 = 8;
        public static final int OPEN_MINI_PROGRAM = 9;
        public static final int PIN_SHORTCUT = 10;
    }

    /**
     * RESPONSE is 0 and covers any received response. The codes 1 to 6 are transport-level failure
     * kinds.
     */
    public static final class HttpTransport {
        private HttpTransport() {}
        public static final int RESPONSE = 0;
        public static final int NETWORK = 1;
        public static final int TIMEOUT = 2;
        public static final int DNS = 3;
        public static final int TLS = 4;
        public static final int CANCELLED = 5;
        public static final int INVALID_REQUEST = 6;
    }

    /**
     * GET (0) and POST (1) are the only HTTP methods defined.
     */
    public static final class HttpMethod {
        private HttpMethod() {}
        public static final int GET = 0;
        public static final int POST = 1;
    }

    /**
     * The video events are numbered 0 to 5. They are separate from VideoCmd, where 0 is PLAY
     * rather than PROGRESS.
     */
    public static final class VideoEvent {
        private VideoEvent() {}
        public static final int PROGRESS = 0;
        public static final int COMPLETE = 1;
        public static final int ERROR = 2;
        public static final int READY = 3;
        public static final int FIRST_FRAME = 4;
        public static final int SIZE_CHANGED = 5;
    }

    /**
     * The video commands are numbered 0 to 6. The last four, SEEK, SET_VOLUME, SET_MUTED and
     * SET_LOOP, set state rather than drive playback.
     */
    public static final class VideoCmd {
        private VideoCmd() {}
        public static final int PLAY = 0;
        public static final int PAUSE = 1;
        public static final int STOP = 2;
        public static final int SEEK = 3;
        public static final int SET_VOLUME = 4;
        public static final int SET_MUTED = 5;
        public static final int SET_LOOP = 6;
    }

    /**
     * The observations are single bits (1, 2 and 4), so several can be reported together. For
     * example, 5 means DUPLICATE_DROPPED together with LATE_DROPPED.
     */
    public static final class TraceFakeObservation {
        private TraceFakeObservation() {}
        public static final int DUPLICATE_DROPPED = 1;
        public static final int OUT_OF_ORDER = 2;
        public static final int LATE_DROPPED = 4;
        /**
         * KNOWN_MASK is 1 | 2 | 4 = 7. Any bit outside it is unknown, so a value such as 9 fails
         * the test (value & ~KNOWN_MASK) == 0. A new observation needs both a fresh power of two
         * and a wider mask.
         */
        public static final int KNOWN_MASK = 7;
    }

    /**
     * The fake terminal outcomes are numbered 1 to 5, with only SUCCESS (1) marking success.
     */
    public static final class TraceFakeTerminal {
        private TraceFakeTerminal() {}
        public static final int SUCCESS = 1;
        public static final int FAILURE = 2;
        public static final int TRAPPED = 3;
        public static final int TIMED_OUT = 4;
        public static final int CANCELLED = 5;
    }

    /**
     * The fake capability kinds HTTP, STORAGE, MEDIA, VIEW and ADAPTER are numbered 1 to 5.
     */
    public static final class TraceFakeCapability {
        private TraceFakeCapability() {}
        public static final int HTTP = 1;
        public static final int STORAGE = 2;
        public static final int MEDIA = 3;
        public static final int VIEW = 4;
        public static final int ADAPTER = 5;
    }

    /**
     * The fault codes are numbered 1 to 7. DUPLICATE_CALLBACK sits at 7, after the other callback
     * faults at 1 and 2.
     */
    public static final class TraceFaultCode {
        private TraceFaultCode() {}
        public static final int LATE_CALLBACK = 1;
        public static final int OUT_OF_ORDER_CALLBACK = 2;
        public static final int CAPACITY_EXCEEDED = 3;
        public static final int TRAP = 4;
        public static final int TIMEOUT = 5;
        public static final int CANCEL = 6;
        public static final int DUPLICATE_CALLBACK = 7;
    }

    /**
     * The SDK callback events run without gaps from 1 to 41. Names that appear in AdapterEvent
     * carry different numbers here, for example LOAD_SUCCEEDED is 1 here and 3 there, so an
     * adapter event needs an explicit mapping rather than a cast.
     */
    public static final class SdkCallbackEvent {
        private SdkCallbackEvent() {}
        public static final int LOAD_SUCCEEDED = 1;
        public static final int LOAD_FAILED = 2;
        public static final int CACHED = 3;
        public static final int SHOWN = 4;
        public static final int VALID_EXPOSURE = 5;
        public static final int CLICKED = 6;
        public static final int CLOSED = 7;
        public static final int SHOW_FAILED = 8;
        public static final int REWARDED = 9;
        public static final int SKIPPED = 10;
        public static final int RENDER_SUCCEEDED = 11;
        public static final int RENDER_FAILED = 12;
        public static final int VIDEO_CACHED = 13;
        public static final int VIDEO_STARTED = 14;
        public static final int VIDEO_PAUSED = 15;
        public static final int VIDEO_RESUMED = 16;
        public static final int VIDEO_COMPLETED = 17;
        public static final int VIDEO_FAILED = 18;
        public static final int TIME_OVER = 19;
        public static final int DOWNLOAD_STARTED = 20;
        public static final int DOWNLOAD_PROGRESS = 21;
        public static final int DOWNLOAD_PAUSED = 22;
        public static final int DOWNLOAD_COMPLETED = 23;
        public static final int DOWNLOAD_FAILED = 24;
        public static final int INSTALLED = 25;
        public static final int ITEM_SHOWN = 26;
        public static final int ITEM_CLICKED = 27;
        public static final int CREATIVE_CLICKED = 28;
        public static final int INVALID_EXPOSURE = 29;
        public static final int AD_CHANGED = 30;
        public static final int AD_CHANGE_FAILED = 31;
        public static final int INIT_SUCCEEDED = 32;
        public static final int INIT_FAILED = 33;
        public static final int CANCELLED = 34;
        public static final int DISTINCT_SHOWN = 35;
        public static final int DOWNLOAD_CANCELLED = 36;
        public static final int DOWNLOAD_CONFIRMED = 37;
        public static final int VIDEO_VOLUME_OPENED = 38;
        public static final int VIDEO_VOLUME_CLOSED = 39;
        public static final int DOWNLOAD_IDLE = 40;
        public static final int VIDEO_PREPARED = 41;
    }

    /**
     * RANDOM_DRAW, with the value 1, is the only execution fact defined.
     */
    public static final class TraceExecutionFact {
        private TraceExecutionFact() {}
        public static final int RANDOM_DRAW = 1;
    }

    /**
     * SUCCESS and VERIFIED are independent bits. KNOWN_MASK = 1 | 2 = 3, so a value of 3 carries
     * both facts, and any value with a bit outside 3 is unknown.
     */
    public static final class TraceCallbackFact {
        private TraceCallbackFact() {}
        public static final int SUCCESS = 1;
        public static final int VERIFIED = 2;
        public static final int KNOWN_MASK = 3;
    }

    /**
     * UNKNOWN takes 0, so a thread that was never recorded reads as unknown rather than MAIN.
     */
    public static final class TraceCallbackThread {
        private TraceCallbackThread() {}
        public static final int UNKNOWN = 0;
        public static final int MAIN = 1;
        public static final int BACKGROUND = 2;
    }

    /**
     * ADN (1) and MEDIATION (2) are the only product modes, and 0 is not a valid mode.
     */
    public static final class TraceProductMode {
        private TraceProductMode() {}
        public static final int ADN = 1;
        public static final int MEDIATION = 2;
    }

    /**
     * The payload schemas run from 0 to 10, and the redacted form sits apart at 255, the largest
     * value an unsigned byte can hold. This 255 differs from
     * TracePayloadMode.REDACTED_HMAC_SHA256, which is 2, so a schema value and a mode value must
     * not be compared.
     */
    public static final class TracePayloadSchema {
        private TracePayloadSchema() {}
        public static final int NONE = 0;
        public static final int BOOL_V1 = 1;
        public static final int U64_V1 = 2;
        public static final int I64_V1 = 3;
        public static final int STATUS_V1 = 4;
        public static final int TIMER_V1 = 5;
        public static final int FAULT_V1 = 6;
        public static final int SDK_CALLBACK_V1 = 7;
        public static final int RANDOM_V1 = 8;
        public static final int FAULT_INJECTION_V1 = 9;
        public static final int FAKE_CAPABILITY_V1 = 10;
        public static final int REDACTED_HMAC_SHA256_V1 = 255;
    }

    /**
     * NONE is 0 and the other two modes are 1 and 2. The mode is a separate field from the payload
     * schema above.
     */
    public static final class TracePayloadMode {
        private TracePayloadMode() {}
        public static final int NONE = 0;
        public static final int REPLAY_SAFE = 1;
        public static final int REDACTED_HMAC_SHA256 = 2;
    }

    /**
     * FACT is 0. The values 1 to 6 pair each open with its close (request, attempt and surface),
     * with the close always being the open plus 1. The values 7 to 9 record timer and fault steps.
     */
    public static final class TraceLifecycle {
        private TraceLifecycle() {}
        public static final int FACT = 0;
        public static final int REQUEST_OPEN = 1;
        public static final int REQUEST_CLOSE = 2;
        public static final int ATTEMPT_OPEN = 3;
        public static final int ATTEMPT_CLOSE = 4;
        public static final int SURFACE_OPEN = 5;
        public static final int SURFACE_CLOSE = 6;
        public static final int TIMER_SCHEDULED = 7;
        public static final int TIMER_FIRED = 8;
        public static final int FAULT_APPLIED = 9;
    }

    /**
     * COMMAND and EVENT carry the same values as BoundaryKind and AdapterMessageKind. FAULT (3)
     * exists only in the trace kinds.
     */
    public static final class TraceKind {
        private TraceKind() {}
        public static final int COMMAND = 1;
        public static final int EVENT = 2;
        public static final int FAULT = 3;
    }

    /**
     * The trace domains have the same names and values, 1 to 5, as BoundaryDomain.
     */
    public static final class TraceDomain {
        private TraceDomain() {}
        public static final int SDK = 1;
        public static final int HOST = 2;
        public static final int ADAPTER = 3;
        public static final int UI = 4;
        public static final int FALLBACK = 5;
    }

    /**
     * UNKNOWN takes 0. The phases 1 to 6 follow the order initialize, load, cache, show,
     * interaction, destroy.
     */
    public static final class AdapterFailurePhase {
        private AdapterFailurePhase() {}
        public static final int UNKNOWN = 0;
        public static final int INITIALIZE = 1;
        public static final int LOAD = 2;
        public static final int CACHE = 3;
        public static final int SHOW = 4;
        public static final int INTERACTION = 5;
        public static final int DESTROY = 6;
    }

    /**
     * The adapter events are numbered 1 to 17. LOAD_RESULT (17) sits apart from the separate
     * LOAD_SUCCEEDED (3) and LOAD_FAILED (4).
     */
    public static final class AdapterEvent {
        private AdapterEvent() {}
        public static final int INITIALIZED = 1;
        public static final int INIT_FAILED = 2;
        public static final int LOAD_SUCCEEDED = 3;
        public static final int LOAD_FAILED = 4;
        public static final int CACHED = 5;
        public static final int SHOWN = 6;
        public static final int VALID_EXPOSURE = 7;
        public static final int CLICKED = 8;
        public static final int REWARDED = 9;
        public static final int CLOSED = 10;
        public static final int SHOW_FAILED = 11;
        public static final int VIDEO_STARTED = 12;
        public static final int VIDEO_PAUSED = 13;
        public static final int VIDEO_COMPLETED = 14;
        public static final int VIDEO_ERROR = 15;
        public static final int SKIPPED = 16;
        public static final int LOAD_RESULT = 17;
    }

    /**
     * The adapter commands are numbered 1 to 9. CANCEL (3) comes between LOAD and SHOW, and
     * COMMIT_TERMINAL is last at 9.
     */
    public static final class AdapterCommand {
        private AdapterCommand() {}
        public static final int INITIALIZE = 1;
        public static final int LOAD = 2;
        public static final int CANCEL = 3;
        public static final int SHOW = 4;
        public static final int DESTROY = 5;
        public static final int NOTIFY_WIN = 6;
        public static final int NOTIFY_LOSS = 7;
        public static final int TRANSFER = 8;
        public static final int COMMIT_TERMINAL = 9;
    }

    /**
     * COMMAND (1) and EVENT (2) match the values of BoundaryKind.
     */
    public static final class AdapterMessageKind {
        private AdapterMessageKind() {}
        public static final int COMMAND = 1;
        public static final int EVENT = 2;
    }

    /**
     * ADMITTED is the only positive result, and every rejection is negative, running from -9351 to
     * -9360. A caller can therefore test for admission with result > 0, while the exact rejection
     * is found by comparing against each constant.
     */
    public static final class ShowAdmissionResult {
        private ShowAdmissionResult() {}
        public static final int ADMITTED = 1;
        public static final int REJECT_NOT_READY = -9351;
        public static final int REJECT_EXPIRED = -9352;
        public static final int REJECT_UNSUPPORTED_MATERIAL = -9353;
        public static final int REJECT_ALREADY_CLAIMED = -9354;
        public static final int REJECT_OWNER_DESTROYED = -9355;
        public static final int REJECT_NOT_PRESENTABLE = -9356;
        public static final int REJECT_BACKGROUND = -9357;
        public static final int REJECT_INVALID_CLOCK = -9358;
        public static final int REJECT_FORMAT_MISMATCH = -9359;
        public static final int REJECT_INVALID_HOST_FACTS = -9360;
    }

    /**
     * The host facts are single bits: OWNER_ALIVE is 1, PRESENTABLE is 2 and APP_FOREGROUND is 4.
     * For example, 3 means the owner is alive and presentable while the app is not in the
     * foreground.
     */
    public static final class ShowHostFact {
        private ShowHostFact() {}
        public static final int OWNER_ALIVE = 1;
        public static final int PRESENTABLE = 2;
        public static final int APP_FOREGROUND = 4;
        /**
         * MASK is 1 | 2 | 4 = 7, covering every known host fact. A value of 7 means all three
         * facts hold, and a bit outside the mask is not a defined fact.
         */
        public static final int MASK = 7;
    }

    /**
     * UNKNOWN takes 0. The real ad formats run from 1 to 6, with two feed variants at 5 and 6.
     */
    public static final class AdFormat {
        private AdFormat() {}
        public static final int UNKNOWN = 0;
        public static final int REWARD = 1;
        public static final int INTERSTITIAL = 2;
        public static final int SPLASH = 3;
        public static final int BANNER = 4;
        public static final int FEED_NATIVE = 5;
        public static final int FEED_EXPRESS = 6;
    }

    /**
     * BATCH, with the value 1, is the only adapter boundary opcode.
     */
    public static final class AdapterBoundaryOpcode {
        private AdapterBoundaryOpcode() {}
        public static final int BATCH = 1;
    }

    /**
     * NONE (0) means no failure, and the failure causes run from 1 to 13. Their numbers do not
     * line up with AssetTransferOutcome: both use 7 for TOO_LARGE, but DISK_FULL is 10 here and 6
     * there.
     */
    public static final class AssetFailureCode {
        private AssetFailureCode() {}
        public static final int NONE = 0;
        public static final int INVALID_SPEC = 1;
        public static final int UNSUPPORTED_KIND_OR_SCHEME = 2;
        public static final int CAPACITY = 3;
        public static final int DEADLINE = 4;
        public static final int TRANSPORT = 5;
        public static final int HTTP = 6;
        public static final int TOO_LARGE = 7;
        public static final int CORRUPT = 8;
        public static final int PROBE = 9;
        public static final int DISK_FULL = 10;
        public static final int CANCELLED = 11;
        public static final int EXPIRED = 12;
        public static final int INTERNAL = 13;
    }

    /**
     * The receipt states are numbered 1 to 4 with no zero, so 0 cannot be mistaken for PENDING.
     */
    public static final class AssetReceiptState {
        private AssetReceiptState() {}
        public static final int PENDING = 1;
        public static final int READY = 2;
        public static final int FAILED = 3;
        public static final int CANCELLED = 4;
    }

    /**
     * READY is 1 and REDIRECT is 2. The outcomes from 3 to 8 are failures or a cancellation.
     */
    public static final class AssetTransferOutcome {
        private AssetTransferOutcome() {}
        public static final int READY = 1;
        public static final int REDIRECT = 2;
        public static final int TRANSPORT_FAILED = 3;
        public static final int PROBE_FAILED = 4;
        public static final int CANCELLED = 5;
        public static final int DISK_FULL = 6;
        public static final int TOO_LARGE = 7;
        public static final int HTTP_FAILED = 8;
    }

    /**
     * The transfer operations are numbered 1 to 5. The network fetch, the local probe and the
     * stream probe each have their own operation.
     */
    public static final class AssetTransferOperation {
        private AssetTransferOperation() {}
        public static final int FETCH_AND_PROBE = 1;
        public static final int PROBE_LOCAL = 2;
        public static final int PROBE_STREAM = 3;
        public static final int CANCEL = 4;
        public static final int DROP_DECODED = 5;
    }

    /**
     * The asset roles are numbered 1 to 5, with PRIMARY as 1.
     */
    public static final class AssetRole {
        private AssetRole() {}
        public static final int PRIMARY = 1;
        public static final int COVER = 2;
        public static final int ICON = 3;
        public static final int AD_LOGO = 4;
        public static final int TEMPLATE_RESOURCE = 5;
    }

    /**
     * The asset kinds are numbered 1 to 6 with no zero. VIDEO_FILE (2) and VIDEO_STREAM (3) are
     * separate kinds.
     */
    public static final class AssetKind {
        private AssetKind() {}
        public static final int IMAGE = 1;
        public static final int VIDEO_FILE = 2;
        public static final int VIDEO_STREAM = 3;
        public static final int LOTTIE_JSON = 4;
        public static final int HTML = 5;
        public static final int PLAYABLE_ARCHIVE = 6;
    }

    /**
     * The host command opcodes run densely from 1 to 31. They form a separate numbering from
     * Opcode, where VIDEO_CREATE is 20 rather than 1, so a value must be read against the table
     * that matches its message.
     */
    public static final class HostCommandOpcode {
        private HostCommandOpcode() {}
        public static final int VIDEO_CREATE = 1;
        public static final int VIDEO_CONTROL = 2;
        public static final int VIDEO_ON_EVENT = 3;
        public static final int VIDEO_ATTACH = 4;
        public static final int VIDEO_DESTROY = 5;
        public static final int VIDEO_QUERY = 6;
        public static final int HTTP_REQUEST = 7;
        public static final int NAVIGATE = 8;
        public static final int DOWNLOAD = 9;
        public static final int FILE = 10;
        public static final int STORAGE_EXEC = 11;
        public static final int STORAGE_GET = 12;
        public static final int CAPABILITY = 13;
        public static final int ENV_PREFETCH = 14;
        public static final int ENV_GET = 15;
        public static final int CALLBACK_NATIVE = 16;
        public static final int SURFACE_CREATE = 17;
        public static final int SURFACE_ATTACH = 18;
        public static final int SURFACE_UPDATE = 19;
        public static final int SURFACE_DESTROY = 20;
        public static final int SHAKE = 21;
        public static final int HAPTIC = 22;
        public static final int OVERLAY = 23;
        public static final int TRACK = 24;
        public static final int HTTP_CANCEL = 25;
        public static final int ASSET_ACQUIRE = 26;
        public static final int ASSET_RECEIPT = 27;
        public static final int ASSET_RELEASE = 28;
        public static final int INSTALL = 29;
        public static final int ASSET_METADATA = 30;
        public static final int ASSET_READ = 31;
    }

    /**
     * EXECUTE_BATCH, with the value 1, is the only UI boundary opcode.
     */
    public static final class UiBoundaryOpcode {
        private UiBoundaryOpcode() {}
        public static final int EXECUTE_BATCH = 1;
    }

    /**
     * COMMAND is 1 and EVENT is 2, so 0 is not a valid boundary kind.
     */
    public static final class BoundaryKind {
        private BoundaryKind() {}
        public static final int COMMAND = 1;
        public static final int EVENT = 2;
    }

    /**
     * The boundary domains have the same names and values, 1 to 5, as TraceDomain.
     */
    public static final class BoundaryDomain {
        private BoundaryDomain() {}
        public static final int SDK = 1;
        public static final int HOST = 2;
        public static final int ADAPTER = 3;
        public static final int UI = 4;
        public static final int FALLBACK = 5;
    }

    /**
     * Fixed parameters of the main boundary wire format. The schema version and all four
     * payload-schema ids equal 1.
     */
    public static final class BoundaryWire {
        private BoundaryWire() {}
        /**
         * The header is 32 bytes and the payload can be at most 2097152 bytes, which is 2 × 1024 ×
         * 1024, or 2 MiB. A full frame is therefore at most 32 + 2097152 = 2097184 bytes, which
         * fits easily in an int.
         */
        public static final int HEADER_LEN = 32;
        /**
         * The value the header's 32-bit magic field must equal. By its name it is read as a
         * little-endian unsigned 32-bit field. It is stored here as a signed Java int, so the four
         * bytes must be assembled in little-endian order before comparing.
         */
        public static final int MAGIC_U32_LE = 1313165892;
        public static final int SCHEMA_VERSION = 1;
        public static final int MAX_PAYLOAD_LEN = 2097152;
        public static final int UI_COMMAND_BATCH_PAYLOAD_SCHEMA_V1 = 1;
        public static final int DISPATCH_EVENT_PAYLOAD_SCHEMA_V1 = 1;
        public static final int HOST_COMMAND_PAYLOAD_SCHEMA_V1 = 1;
        public static final int ADAPTER_BATCH_PAYLOAD_SCHEMA_V1 = 1;
        /**
         * This flag is bit 1 of the dispatch event's flags. When it is clear, no string part is
         * expected.
         */
        public static final int DISPATCH_EVENT_FLAG_STRING_PRESENT = 1;
        /**
         * A dispatch event payload has an 8-byte fixed part. It can carry at most 16 int arguments
         * and a string of at most 65536 bytes, which is 64 KiB. Both caps apply on top of the
         * fixed part, and every payload is still bounded by MAX_PAYLOAD_LEN.
         */
        public static final int DISPATCH_EVENT_PAYLOAD_FIXED_LEN = 8;
        public static final int DISPATCH_EVENT_MAX_INT_ARGS = 16;
        public static final int DISPATCH_EVENT_MAX_STRING_BYTES = 65536;
    }

    /**
     * The event tags run from 1 to 19 and then 22 to 23, so 20 and 21 are not assigned. An unknown
     * tag has to be rejected explicitly rather than caught by a range check.
     */
    public static final class EventTag {
        private EventTag() {}
        public static final int TAG_CLICK = 1;
        public static final int TAG_ANIMATION_FRAME = 2;
        public static final int TAG_DOWNLOAD_EVENT = 3;
        public static final int TAG_SET_DOWNLOAD_FILE_PATH = 4;
        public static final int TAG_TIMER = 5;
        public static final int TAG_PAUSE = 6;
        public static final int TAG_RESUME = 7;
        public static final int TAG_DESTROY = 8;
        public static final int TAG_ACTIVITY_RESULT = 9;
        public static final int TAG_NEW_INTENT = 10;
        public static final int TAG_PERMISSION_RESULT = 11;
        public static final int TAG_WINDOW_FOCUS = 12;
        public static final int TAG_CONFIGURATION_CHANGED = 13;
        public static final int TAG_MEMORY_PRESSURE = 14;
        public static final int TAG_TOUCH = 15;
        public static final int TAG_INTERACTION = 16;
        public static final int TAG_OVERLAY_DISMISS = 17;
        public static final int TAG_CREATIVE_BRIDGE = 18;
        public static final int TAG_CREATIVE_HOST_EVENT = 19;
        public static final int TAG_INSTALL = 22;
        public static final int TAG_ANDROID_WEBVIEW_FACT = 23;
    }

    /**
     * The UI opcodes are grouped in numeric bands: view operations at 1 to 15, video at 20 to 24,
     * HTTP at 30, timers at 40 and 41, navigation at 50, download at 60, and host services from 70
     * to 79. A new opcode should take a free number in its band.
     */
    public static final class Opcode {
        private Opcode() {}
        public static final int VIEW_CREATE = 1;
        public static final int VIEW_LAYOUT = 2;
        public static final int VIEW_STYLE_STR = 3;
        public static final int VIEW_STYLE_F32 = 4;
        public static final int VIEW_STYLE_BOOL = 5;
        public static final int VIEW_TEXT = 6;
        public static final int VIEW_IMAGE = 7;
        public static final int VIEW_CLICK = 8;
        public static final int VIEW_ADD_CHILD = 9;
        public static final int VIEW_SHOW = 10;
        public static final int VIEW_PADDING = 11;
        public static final int VIEW_DESTROY = 12;
        public static final int VIEW_HIDE = 13;
        public static final int VIEW_SET_PROP = 14;
        public static final int VIEW_TOUCH = 15;
        public static final int VIDEO_CREATE = 20;
        public static final int VIDEO_CONTROL = 21;
        public static final int VIDEO_ON_EVENT = 22;
        public static final int VIDEO_ATTACH = 23;
        public static final int VIDEO_DESTROY = 24;
        /**
         * NAVIGATE is declared before HTTP_REQUEST but holds the larger value, 50 against 30. Only
         * the number matters, so declaration order carries no meaning here.
         */
        public static final int NAVIGATE = 50;
        public static final int HTTP_REQUEST = 30;
        public static final int TIMER_SET = 40;
        public static final int TIMER_CANCEL = 41;
        public static final int DOWNLOAD = 60;
        public static final int CALLBACK_NATIVE = 70;
        public static final int SHAKE = 71;
        public static final int POPUP = 72;
        public static final int LOG = 73;
        public static final int FILE = 74;
        public static final int STORAGE = 75;
        public static final int CAPABILITY = 76;
        public static final int OVERLAY = 77;
        public static final int ENV = 78;
        public static final int CREATIVE_HOST = 79;
    }

}
