/*
 * Loads images from URIs or in-memory bytes, decodes them at a bounded size and hands the result
 * to an ImageView or a callback. A call to load or loadBitmap builds a Request, which first checks
 * the decoded-memory LRU under a key made of the source key plus the variant (size, corner radius,
 * blur and whether animation is allowed). On a miss the Request joins or creates an InFlight for
 * that key, and one InFlight serves up to 64 requests. For http and https sources the InFlight
 * attaches to a SourceFetch keyed by the source alone, so variants share one download, and each
 * variant then queues its own decode on the shared worker pool. The finished InFlight caches a
 * usable result and delivers it to each remaining request, posted to the main thread except on the
 * blocking path. The static maps shared across threads are guarded by three locks: one for view
 * bindings, one for variants and one for source downloads.
 */
package com.tapsdk.tapad.internal.runtime.image;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tapsdk.tapad.internal.runtime.RustResolvedAsset;
import com.tapsdk.tapad.internal.runtime.plugin.utils.BlurHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Bounded image loader.
 *
 * Shared source fetches, exact variant coalescing, one bounded decode pool,
 * decode-time scaling, a small decoded-memory LRU, view-bound placeholders and
 * GIF playback.
 */
public final class MechanicalImageLoader {
    private static final String TAG = "DirichletImage";
    /**
     * Read once at class load; both the worker count and the decoded-cache budget below are
     * derived from it.
     */
    private static final long MAX_HEAP_BYTES = Runtime.getRuntime().maxMemory();
    /**
     * Example: a 256 MiB heap is not below 192 MiB but is below 384 MiB, so two workers; a 512 MiB
     * heap gets three.
     */
    private static final int WORKER_COUNT = MAX_HEAP_BYTES < 192L << 20 ? 1
            : MAX_HEAP_BYTES < 384L << 20 ? 2 : 3;
    /**
     * One sixteenth of the heap, kept between 2 MiB and 12 MiB. Example: a 128 MiB heap gives 8
     * MiB, while a 512 MiB heap would give 32 MiB and is capped at 12 MiB.
     */
    private static final int MEMORY_CACHE_BYTES = (int) Math.max(
            2L << 20,
            Math.min(12L << 20, MAX_HEAP_BYTES / 16L));
    private static final int CONNECT_TIMEOUT_MS = 8_000;
    private static final int READ_TIMEOUT_MS = 12_000;
    /**
     * Caps how long loadBitmapBlocking waits on its latch; on timeout the request is cancelled
     * before the IOException is thrown.
     */
    private static final int BLOCKING_TIMEOUT_MS = 30_000;
    /**
     * 20 MiB limit on encoded input, applied to byte sources, local files, resource streams and
     * network bodies.
     */
    private static final int MAX_IMAGE_BYTES = 20 << 20;
    /**
     * GIF data above 8 MiB is rejected outright when a Movie would be built, rather than decoded
     * as a still bitmap.
     */
    private static final int MAX_ANIMATED_IMAGE_BYTES = 8 << 20;
    /**
     * Counts redirect hops, so readNetwork opens at most six connections: the first plus five
     * redirects.
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * Caps both the requests attached to one InFlight and the InFlight variants attached to one
     * SourceFetch.
     */
    private static final int MAX_TARGETS_PER_REQUEST = 64;
    /**
     * Longer URIs and redirect Location headers are rejected before they are parsed.
     */
    private static final int MAX_SOURCE_CHARS = 8192;
    /**
     * Used both as the upper clamp for requested sizes and as the decode target when a dimension
     * is left at 0.
     */
    private static final int MAX_DECODE_DIMENSION_PX = 2048;
    /**
     * Neither decoded side may exceed this, even when the requested target is larger.
     */
    private static final int HARD_MAX_DECODE_DIMENSION_PX = 4096;
    /**
     * 4 << 20 is 4,194,304 decoded pixels; at ARGB_8888 that is 16 MiB per bitmap.
     */
    private static final long MAX_DECODE_PIXELS = 4L << 20;

    /**
     * Main-thread handler used to bind requests, deliver view results and clear views.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Guards TARGET_REQUESTS and LIFECYCLE_TARGETS.
     */
    private static final Object TARGET_LOCK = new Object();
    /**
     * Guards IN_FLIGHT, each InFlight's request list, and the cache insert inside InFlight.finish
     * so that it cannot interleave with dropDecoded or clearMemoryCache.
     */
    private static final Object IN_FLIGHT_LOCK = new Object();
    /**
     * Guards SOURCE_IN_FLIGHT and each SourceFetch's consumers, complete, encoded and failure
     * fields.
     */
    private static final Object SOURCE_IN_FLIGHT_LOCK = new Object();
    /**
     * Set by the first Request so that only one memory callback is registered; it is reset if
     * registration throws, so a later Request retries.
     */
    private static final AtomicBoolean MEMORY_CALLBACK_REGISTERED = new AtomicBoolean(false);
    private static final AtomicLong REQUEST_SEQUENCE = new AtomicLong();
    /**
     * Gives anonymous byte sources a unique key suffix and supplies the unique fallback when
     * content hashing is unavailable.
     */
    private static final AtomicLong SOURCE_SEQUENCE = new AtomicLong();
    /**
     * Maps a view to the one request allowed to write into it; weak keys let discarded views be
     * collected.
     */
    private static final WeakHashMap<ImageView, Request> TARGET_REQUESTS = new WeakHashMap<>();
    /**
     * Marks views that already carry the detach listener, so each view gets one listener however
     * often it is loaded.
     */
    private static final WeakHashMap<ImageView, Boolean> LIFECYCLE_TARGETS = new WeakHashMap<>();
    /**
     * Keyed by the full variant key, so two requests join the same decode only when source, size,
     * effects and animation flag all match.
     */
    private static final Map<String, InFlight> IN_FLIGHT = new HashMap<>();
    /**
     * Keyed by the source key alone, so differently sized variants of one network URI share a
     * single download.
     */
    private static final Map<String, SourceFetch> SOURCE_IN_FLIGHT = new HashMap<>();
    /**
     * Fixed at WORKER_COUNT threads with a 32-slot queue; when both are full, submit throws
     * RejectedExecutionException, which callers turn into a "queue is full" IOException. Downloads
     * and decodes share this pool.
     */
    private static final ThreadPoolExecutor WORKERS = new ThreadPoolExecutor(
            WORKER_COUNT, WORKER_COUNT, 30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(32),
            runnable -> {
                // Each worker lowers its own priority before running its task; if the platform
                // refuses, the task still runs at the default priority.
                Thread thread = new Thread(() -> {
                    try {
                        android.os.Process.setThreadPriority(
                                android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    } catch (RuntimeException ignored) {
                    }
                    runnable.run();
                }, TAG);
                // Daemon threads do not keep the process alive on their own.
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Has no queue: a disconnect task runs only if a thread is free or can be created, up to
     * WORKER_COUNT; otherwise execute rejects and disconnectConnection drops the task.
     */
    private static final ThreadPoolExecutor CONNECTION_CLEANUP = new ThreadPoolExecutor(
            0, WORKER_COUNT, 30L, TimeUnit.SECONDS,
            new SynchronousQueue<>(),
            runnable -> {
                Thread thread = new Thread(() -> {
                    try {
                        android.os.Process.setThreadPriority(
                                android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    } catch (RuntimeException ignored) {
                    }
                    runnable.run();
                }, TAG + "Cleanup");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Capacity is in bytes, not entries: each value is weighed by its cacheBytes snapshot.
     */
    private static final LruCache<String, Decoded> MEMORY_CACHE =
            new LruCache<String, Decoded>(MEMORY_CACHE_BYTES) {
                @Override
                protected int sizeOf(String key, Decoded value) {
                    // A null value weighs nothing.
                    return value == null ? 0 : value.cacheBytes;
                }
            };

    static {
        // Idle core workers exit after 30 seconds, so the pool holds no threads when there is no
        // work.
        WORKERS.allowCoreThreadTimeOut(true);
    }

    private MechanicalImageLoader() {
    }

    /** Image source: a URI or encoded bytes, together with its cache key. */
    public static final class Source {
        /**
         * The factories set exactly one of uri or bytes; the other stays null.
         */
        private final String uri;
        private final byte[] bytes;
        /**
         * The prefix (uri, bytes or bytes-key) keeps the kinds apart. This is the prefix of every
         * cache and IN_FLIGHT key and the SOURCE_IN_FLIGHT key itself.
         */
        private final String key;
        /**
         * A short hash of the key, used to label trace events without exposing the source text.
         */
        private final String traceId;

        private Source(String uri, byte[] bytes, String key) {
            this.uri = uri;
            this.bytes = bytes;
            this.key = key;
            this.traceId = textFingerprint(key);
        }

        public static Source uri(String value) {
            // A null value gets the same key as an empty one; readSource rejects both with "empty
            // image URI".
            return new Source(value, null, "uri:" + (value == null ? "" : value));
        }

        public static Source bytes(byte[] value) {
            // Length and a process-wide counter make the key unique per call, even for equal
            // arrays.
            int length = value == null ? 0 : value.length;
            return new Source(null, value,
                    "bytes:" + length + ":" + SOURCE_SEQUENCE.incrementAndGet());
        }

        /** Equal bytes share in-flight and decoded-memory work without retaining them as a key. */
        public static Source bytes(String stableKey, byte[] value) {
            // Two calls share work only when stableKey, length and the 128-bit content digest all
            // match; only the digest, not the array, goes into the key.
            String safeKey = stableKey == null ? "" : stableKey;
            int length = value == null ? 0 : value.length;
            return new Source(null, value,
                    "bytes-key:" + safeKey + ":" + length + ":" + contentFingerprint(value));
        }

        public String key() {
            return key;
        }

        public boolean isNetworkUri() {
            // Checked before Uri.parse so oversized strings are never parsed; such a URI is not
            // treated as a network source.
            if (uri == null || uri.isEmpty() || uri.length() > MAX_SOURCE_CHARS) {
                return false;
            }
            String scheme = Uri.parse(uri).getScheme();
            return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
        }

        /**
         * Returns null for non-file URIs, so decode falls back to reading bytes. For file URIs it
         * returns whatever requireLocalFile resolves, and decode then reads straight from disk.
         */
        public File localFile() throws IOException {
            if (uri == null) {
                return null;
            }
            if (uri.length() > MAX_SOURCE_CHARS) {
                throw new IOException("image URI too long");
            }
            if (!"file".equalsIgnoreCase(Uri.parse(uri).getScheme())) {
                return null;
            }
            return RustResolvedAsset.requireLocalFile(uri);
        }
    }

    public static final class Options {
        /**
         * A target size of 0 means unset; resolvedOptions may fill it from the view, and
         * decodeOptions falls back to MAX_DECODE_DIMENSION_PX.
         */
        private final int targetWidth;
        private final int targetHeight;
        private final int cornerRadiusPx;
        private final int blurRadius;
        private final int blurSampling;
        private final int placeholderResId;
        private final int errorResId;

        public static Builder builder() {
            return new Builder();
        }

        public static Options defaults() {
            return builder().build();
        }

        private Options(Builder builder) {
            // Example: 5000 becomes 2048, and -3 or 0 become 0, meaning unset.
            targetWidth = clampDimension(builder.targetWidth);
            targetHeight = clampDimension(builder.targetHeight);
            cornerRadiusPx = Math.max(0, builder.cornerRadiusPx);
            // Blur radius is held to 0..25 and sampling to at least 1, so a builder value of 40
            // becomes 25 and a sampling of 0 becomes 1.
            blurRadius = Math.max(0, Math.min(25, builder.blurRadius));
            blurSampling = Math.max(1, builder.blurSampling);
            placeholderResId = builder.placeholderResId;
            errorResId = builder.errorResId;
        }

        /**
         * Rounding and blur are applied only to bitmaps by transform, so either effect forces a
         * still bitmap instead of a Movie.
         */
        private boolean supportsAnimation() {
            return cornerRadiusPx == 0 && blurRadius == 0;
        }

        /**
         * Example: targetSize 200x100 with radius 8 and no blur gives "200x100:r8:b0x1".
         * Placeholder and error ids are left out because they do not change the decoded pixels.
         */
        private String decodeKey() {
            return targetWidth + "x" + targetHeight + ":r" + cornerRadiusPx + ":b" + blurRadius
                    + "x" + blurSampling;
        }

        public static final class Builder {
            private int targetWidth;
            private int targetHeight;
            private int cornerRadiusPx;
            private int blurRadius;
            /**
             * Default sampling of 1 means the blur runs at full size.
             */
            private int blurSampling = 1;
            private int placeholderResId;
            private int errorResId;

            /**
             * Values are stored as given; the Options constructor clamps them.
             */
            public Builder targetSize(int widthPx, int heightPx) {
                targetWidth = widthPx;
                targetHeight = heightPx;
                return this;
            }

            public Builder cornerRadiusPx(int radiusPx) {
                cornerRadiusPx = radiusPx;
                return this;
            }

            public Builder blur(int radius, int sampling) {
                blurRadius = radius;
                blurSampling = sampling;
                return this;
            }

            public Builder placeholderResId(int resId) {
                placeholderResId = resId;
                return this;
            }

            public Builder errorResId(int resId) {
                errorResId = resId;
                return this;
            }

            public Options build() {
                return new Options(this);
            }
        }
    }

    public static final class Decoded {
        /**
         * A still image uses bitmap only, while an animated one uses movie and animatedBytes.
         */
        private final Bitmap bitmap;
        private final Movie movie;
        /**
         * The encoded GIF bytes are kept alive with the Movie and counted in the entry's weight.
         */
        private final byte[] animatedBytes;
        // The weight when cached. LruCache must be told the same size on removal as on insert,
        // even after a caller has recycled the bitmap.
        private final int cacheBytes;

        private Decoded(Bitmap bitmap, Movie movie, byte[] animatedBytes) {
            this.bitmap = bitmap;
            this.movie = movie;
            this.animatedBytes = animatedBytes;
            // Taken once at construction; later recycling changes byteCount but not this weight.
            this.cacheBytes = byteCount();
        }

        public static Decoded bitmap(Bitmap value) {
            return new Decoded(value, null, null);
        }

        public static Decoded movie(Movie value, byte[] bytes) {
            return new Decoded(null, value, bytes);
        }

        /**
         * Movie example: a 200x100 movie from 50,000 bytes has movieBytes 80,000, and the result
         * is max(100,000, 130,000), so 130,000.
         */
        public int byteCount() {
            // A recycled bitmap weighs 0 and is reported unusable, so cached() removes it on the
            // next lookup. The cache itself weighs each entry by cacheBytes.
            if (bitmap != null && !bitmap.isRecycled()) {
                try {
                    return Math.max(0, bitmap.getByteCount());
                } catch (RuntimeException ignored) {
                    return 0;
                }
            }
            if (animatedBytes == null) {
                return 0;
            }
            long movieBytes = 0L;
            if (movie != null) {
                try {
                    movieBytes = (long) movie.width() * movie.height() * 4L;
                } catch (RuntimeException ignored) {
                    movieBytes = 0L;
                }
            }
            // Clamped so a very large estimate cannot overflow the int weight.
            return (int) Math.min(Integer.MAX_VALUE,
                    Math.max(animatedBytes.length * 2L, movieBytes + animatedBytes.length));
        }

        /**
         * A cached entry whose bitmap was recycled fails this check and is dropped by cached().
         */
        public boolean isUsable() {
            if (bitmap != null && !bitmap.isRecycled()) {
                return true;
            }
            return movie != null && animatedBytes != null && animatedBytes.length > 0;
        }
    }

    /**
     * bitmap is null for animated results and failures; error is null on success.
     */
    public interface BitmapCallback {
        void onResult(Request request, Bitmap bitmap, Exception error);
    }

    /** Cancellation and lifecycle token for one requested display operation. */
    public static final class Request {
        /**
         * Process-wide increasing id used to label trace events for this request.
         */
        private final long requestId = REQUEST_SEQUENCE.incrementAndGet();
        private final long createdAtMs = SystemClock.elapsedRealtime();
        /**
         * The application context is held so the request does not keep an Activity alive; the
         * given context must be non-null.
         */
        private final Context context;
        /**
         * Weak so a pending request does not keep the view alive; null means a callback-only
         * request from loadBitmap.
         */
        private final WeakReference<ImageView> target;
        private final Options options;
        private final BitmapCallback callback;
        /**
         * True posts delivery to the main looper; false runs it on whichever thread finishes the
         * decode.
         */
        private final boolean callbackOnMain;
        /**
         * cancelled records an explicit cancel; complete is set by cancel or by the first delivery
         * and stops any second delivery.
         */
        private final AtomicBoolean cancelled = new AtomicBoolean(false);
        private final AtomicBoolean complete = new AtomicBoolean(false);
        private final AtomicBoolean firstDrawLogged = new AtomicBoolean(false);
        /**
         * Set by InFlight.add and cleared by InFlight.remove or finish; cancel reads it to detach
         * from shared work.
         */
        private volatile InFlight inFlight;
        private volatile String sourceTraceId = "unknown";
        private volatile String variantTrace = "unknown";
        /**
         * Stays -1 until a delivery completes; onImageDrawn uses this to skip requests that have
         * not delivered.
         */
        private volatile long deliveredAtMs = -1L;

        private Request(Context context, ImageView target, Options options,
                        BitmapCallback callback, boolean callbackOnMain) {
            this.context = context.getApplicationContext();
            this.target = target == null ? null : new WeakReference<>(target);
            this.options = options;
            this.callback = callback;
            this.callbackOnMain = callbackOnMain;
            // The first Request in the process registers the trim-memory callback against the
            // application context.
            ensureMemoryCallback(this.context);
        }

        /**
         * Serves from the cache if possible, otherwise joins or creates the InFlight for this
         * exact variant and starts it if newly created. Failures are reported through deliver, not
         * thrown.
         */
        private void start(Source source, boolean allowAnimatedView) {
            if (isCancelled()) {
                return;
            }
            // Options are resolved before the key is built, so the key reflects the measured view
            // size rather than 0x0.
            Options current = resolvedOptions();
            boolean wantsMovie = allowAnimatedView && current.supportsAnimation();
            sourceTraceId = source.traceId;
            variantTrace = current.decodeKey() + ":a" + (wantsMovie ? '1' : '0');
            // Example: Source.uri with value V, a 200x100 target, no effects and animation allowed
            // gives "uri:V|200x100:r0:b0x1:a1".
            String key = source.key() + '|' + current.decodeKey() + ":a" + (wantsMovie ? '1' : '0');
            trace("request", sourceTraceId, requestId,
                    "variant=" + variantTrace + " " + executorState());
            // Lock-free fast path; LruCache.get is internally synchronized.
            Decoded memory = cached(key);
            if (memory != null) {
                trace("memory_hit", sourceTraceId, requestId,
                        "variant=" + variantTrace);
                deliver(memory, null);
                return;
            }

            InFlight flight = null;
            boolean startFlight = false;
            synchronized (IN_FLIGHT_LOCK) {
                // Checked again under the lock because another flight may have finished and cached
                // this key since the first lookup.
                memory = cached(key);
                if (memory == null) {
                    flight = IN_FLIGHT.get(key);
                    if (flight == null) {
                        flight = new InFlight(key, context, source, current, wantsMovie);
                        IN_FLIGHT.put(key, flight);
                        startFlight = true;
                    }
                    // add fails when this request was cancelled or 64 live requests already wait.
                    // A flight created just now is removed again so no empty flight stays
                    // registered.
                    if (!flight.add(this)) {
                        if (startFlight && IN_FLIGHT.get(key) == flight) {
                            IN_FLIGHT.remove(key);
                        }
                        flight = null;
                    }
                }
            }
            if (memory != null) {
                trace("memory_hit", sourceTraceId, requestId,
                        "variant=" + variantTrace + " raced=1");
                deliver(memory, null);
                return;
            }
            if (flight == null) {
                // Delivered like any other failure, so the view shows the error resource and the
                // callback sees the IOException.
                deliver(null, new IOException("too many image targets for one resource"));
                return;
            }
            if (startFlight) {
                trace("variant_queue", sourceTraceId, requestId,
                        "variant=" + variantTrace + " " + executorState());
                // Started after the lock is released, so IN_FLIGHT_LOCK is not held during
                // SourceFetch.attach or executor submission.
                flight.start();
            } else {
                trace("variant_join", sourceTraceId, requestId,
                        "variant=" + variantTrace);
            }
        }

        /**
         * Runs once. Marking complete makes a delivery task already posted to the main thread exit
         * early, and leaving the flight cancels the shared work when this was its last request.
         */
        public void cancel() {
            if (cancelled.compareAndSet(false, true)) {
                complete.set(true);
                trace("cancel", sourceTraceId, requestId,
                        "total_ms=" + elapsedSince(createdAtMs));
                InFlight flight = inFlight;
                if (flight != null) {
                    flight.remove(this);
                }
            }
        }

        public boolean isCancelled() {
            return cancelled.get();
        }

        public boolean isComplete() {
            return complete.get();
        }

        /**
         * An explicit size wins. Otherwise the size comes from the laid-out size, the measured
         * size, positive layout params and finally the display size, in that order. Example: an
         * unmeasured view with width param 300 and height WRAP_CONTENT gets 300 by the display
         * height, which the Options constructor then clamps to at most 2048.
         */
        private Options resolvedOptions() {
            if (options.targetWidth > 0 || options.targetHeight > 0 || target == null) {
                return options;
            }
            ImageView view = target.get();
            if (view == null) {
                return options;
            }
            int width = view.getWidth() > 0 ? view.getWidth() : view.getMeasuredWidth();
            int height = view.getHeight() > 0 ? view.getHeight() : view.getMeasuredHeight();
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null) {
                if (width <= 0 && params.width > 0) {
                    width = params.width;
                }
                if (height <= 0 && params.height > 0) {
                    height = params.height;
                }
            }
            if (width <= 0 || height <= 0) {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                if (width <= 0) {
                    width = metrics.widthPixels;
                }
                if (height <= 0) {
                    height = metrics.heightPixels;
                }
            }
            return Options.builder()
                    .targetSize(width, height)
                    .cornerRadiusPx(options.cornerRadiusPx)
                    .blur(options.blurRadius, options.blurSampling)
                    .placeholderResId(options.placeholderResId)
                    .errorResId(options.errorResId)
                    .build();
        }

        /**
         * Wraps delivery in a task that is posted to the main looper or, for callbackOnMain false,
         * run on the calling thread.
         */
        private void deliver(Decoded decoded, Exception error) {
            Runnable deliverTask = () -> {
                // The compareAndSet lets only the first delivery through and also rejects delivery
                // after cancel, since cancel sets complete too.
                if (isCancelled() || !complete.compareAndSet(false, true)) {
                    return;
                }
                Exception result = error;
                Bitmap bitmap = decoded == null ? null : decoded.bitmap;
                ImageView view = target == null ? null : target.get();
                if (view != null) {
                    // The view was rebound to a newer request, so this stale result is dropped
                    // without a callback.
                    if (currentRequest(view) != this) {
                        return;
                    }
                    try {
                        if (decoded != null && decoded.movie != null) {
                            // A fresh MovieDrawable per delivery, so views sharing one cached
                            // Decoded each keep their own animation clock.
                            MovieDrawable drawable = new MovieDrawable(decoded);
                            view.setImageDrawable(drawable);
                            drawable.start();
                        } else if (bitmap != null) {
                            view.setImageBitmap(bitmap);
                        } else {
                            // Reached when decode failed: the error resource or an empty view is
                            // shown.
                            applyResourceOrClear(view, options.errorResId);
                        }
                    } catch (Throwable throwable) {
                        // A failure while applying the image is reported to the callback and
                        // replaced by the error resource.
                        result = asException(throwable);
                        applyResourceOrClear(view, options.errorResId);
                    }
                } else if (target != null) {
                    // The view was given but has since been collected, so there is no one to
                    // deliver to and the callback is skipped.
                    return;
                }
                if (callback != null) {
                    try {
                        callback.onResult(this, bitmap, result);
                    } catch (Throwable ignored) {
                    }
                }
                // Recorded after the callback so onImageDrawn can measure delivery to first draw.
                deliveredAtMs = SystemClock.elapsedRealtime();
                trace("deliver", sourceTraceId, requestId,
                        "variant=" + variantTrace + " success="
                                + (decoded != null && result == null ? 1 : 0)
                                + " error=" + failureCode(result)
                                + " total_ms=" + elapsedSince(createdAtMs));
            };
            if (callbackOnMain) {
                try {
                    // post returns false when the main looper is quitting; the request is then
                    // marked complete so it does not appear pending.
                    if (!MAIN.post(deliverTask)) {
                        complete.set(true);
                    }
                } catch (RuntimeException ignored) {
                    complete.set(true);
                }
            } else {
                deliverTask.run();
            }
        }
    }

    /**
     * Lets blocking I/O be stopped. requireActive polls isCancelled between steps, and
     * installConnection registers the live connection so a cancel can disconnect it.
     */
    public interface DecodeControl {
        boolean isCancelled();

        void installConnection(HttpURLConnection connection) throws IOException;

        void clearConnection(HttpURLConnection connection);
    }

    /**
     * One decode of one variant shared by every request with the same full key. Its request list
     * is guarded by IN_FLIGHT_LOCK.
     */
    public static final class InFlight implements DecodeControl {
        private final String key;
        private final Context context;
        private final Source source;
        private final Options options;
        private final boolean allowAnimated;
        private final List<Request> requests = new ArrayList<>();
        private final AtomicBoolean cancelled = new AtomicBoolean(false);
        private final long createdAtMs = SystemClock.elapsedRealtime();
        private volatile HttpURLConnection connection;
        private volatile Future<?> future;
        private volatile SourceFetch sourceFetch;
        private volatile long decodeQueuedAtMs;
        private volatile long decodeStartedAtMs;
        /**
         * Cleared by dropDecoded and clearMemoryCache so a decode finishing afterwards is
         * delivered but not put back into the cache.
         */
        private volatile boolean cacheable = true;

        public InFlight(String key, Context context, Source source, Options options,
                        boolean allowAnimated) {
            this.key = key;
            this.context = context;
            this.source = source;
            this.options = options;
            this.allowAnimated = allowAnimated;
        }

        /**
         * Must be called with IN_FLIGHT_LOCK held; Request.start does so. Returns false when the
         * request cannot be attached.
         */
        public boolean add(Request request) {
            if (request.isCancelled()) {
                return false;
            }
            // Cancelled requests are pruned first so they do not use up the 64 slots.
            for (int index = requests.size() - 1; index >= 0; index--) {
                if (requests.get(index).isCancelled()) {
                    requests.remove(index);
                }
            }
            // At most 64 live requests per variant; the 65th is refused.
            if (requests.size() >= MAX_TARGETS_PER_REQUEST) {
                return false;
            }
            requests.add(request);
            request.inFlight = this;
            // Checked again after publishing inFlight: a cancel that ran before the field was set
            // could not detach the request, so it is undone here.
            if (request.isCancelled()) {
                requests.remove(request);
                request.inFlight = null;
                return false;
            }
            return true;
        }

        /**
         * The last request to leave unregisters the flight and cancels its download and decode.
         */
        public void remove(Request request) {
            synchronized (IN_FLIGHT_LOCK) {
                requests.remove(request);
                request.inFlight = null;
                if (!requests.isEmpty()) {
                    return;
                }
                if (IN_FLIGHT.get(key) == this) {
                    IN_FLIGHT.remove(key);
                }
                cancelWork();
            }
        }

        /**
         * Runs once. It detaches from the shared download, which stops only when no other variant
         * still uses it, disconnects this flight's own connection and interrupts its queued or
         * running decode.
         */
        public void cancelWork() {
            if (cancelled.compareAndSet(false, true)) {
                SourceFetch shared = sourceFetch;
                sourceFetch = null;
                if (shared != null) {
                    shared.remove(this);
                }
                HttpURLConnection activeConnection = connection;
                if (activeConnection != null) {
                    activeConnection.disconnect();
                }
                Future<?> activeFuture = future;
                if (activeFuture != null) {
                    activeFuture.cancel(true);
                }
            }
        }

        /**
         * http and https sources go through a shared SourceFetch; files, resources and byte
         * sources are decoded directly.
         */
        public void start() {
            if (source.isNetworkUri()) {
                SourceFetch.attach(this);
            } else {
                submitDecode(null);
            }
        }

        /**
         * Ignores a fetch this flight is no longer attached to, or any result after cancel.
         * Otherwise a download failure is delivered and downloaded bytes are queued for decode.
         */
        public void onSourceReady(SourceFetch fetch, byte[] encoded, Exception error) {
            if (sourceFetch != fetch || isCancelled()) {
                return;
            }
            if (error != null) {
                finish(null, error);
                return;
            }
            submitDecode(encoded);
        }

        /**
         * Queues the decode on the shared worker pool; prefetchedSource carries the downloaded
         * bytes, or null to read the source inside the worker.
         */
        private void submitDecode(byte[] prefetchedSource) {
            decodeQueuedAtMs = SystemClock.elapsedRealtime();
            trace("decode_queue", source.traceId, 0L,
                    "variant=" + options.decodeKey()
                            + " prefetched=" + (prefetchedSource == null ? 0 : 1)
                            + " " + executorState());
            try {
                Future<?> submitted = WORKERS.submit(() -> {
                    decodeStartedAtMs = SystemClock.elapsedRealtime();
                    trace("decode_start", source.traceId, 0L,
                            "variant=" + options.decodeKey()
                                    + " queue_ms=" + elapsedSince(decodeQueuedAtMs));
                    Decoded decoded = null;
                    Exception error = null;
                    try {
                        decoded = decode(
                                context, source, options, allowAnimated, this, prefetchedSource);
                    } catch (OutOfMemoryError outOfMemory) {
                        clearMemoryCache();
                        error = new IOException("image decode exceeded memory budget",
                                outOfMemory);
                    } catch (Exception decodeError) {
                        error = decodeError;
                    } catch (Throwable throwable) {
                        error = asException(throwable);
                    }
                    // Called on every outcome, so waiting requests are never left without a
                    // result.
                    finish(decoded, error);
                });
                future = submitted;
                // Checked after storing the future, because a cancel that ran before the
                // assignment saw no future to cancel.
                if (isCancelled()) {
                    submitted.cancel(true);
                }
            } catch (RejectedExecutionException exception) {
                // With the pool saturated, the flight fails at once on the calling thread.
                finish(null, new IOException("image decode queue is full", exception));
            }
        }

        /**
         * Unregisters the flight, takes its requests, caches a usable result, releases the shared
         * download and then delivers to each taken request outside the lock.
         */
        public void finish(Decoded decoded, Exception error) {
            SourceFetch shared = sourceFetch;
            // Cleared first so a concurrent cancelWork does not detach from the fetch a second
            // time.
            sourceFetch = null;
            List<Request> delivered;
            synchronized (IN_FLIGHT_LOCK) {
                if (IN_FLIGHT.get(key) == this) {
                    IN_FLIGHT.remove(key);
                }
                delivered = new ArrayList<>(requests);
                requests.clear();
                for (Request request : delivered) {
                    request.inFlight = null;
                }
                // A result is cached only if it is usable, no drop or trim has marked the flight,
                // and at least one request is still waiting.
                if (decoded != null && decoded.isUsable() && cacheable && !delivered.isEmpty()) {
                    try {
                        MEMORY_CACHE.put(key, decoded);
                    } catch (OutOfMemoryError outOfMemory) {
                        // If even the cache insert runs out of memory, the whole cache is dropped
                        // and delivery continues.
                        clearMemoryCache();
                    }
                }
            }
            if (shared != null) {
                // Releases this variant's hold on the downloaded bytes; the last variant to
                // release lets them be freed.
                shared.remove(this);
            }
            trace("decode_end", source.traceId, 0L,
                    "variant=" + options.decodeKey()
                            + " success=" + (decoded != null && error == null ? 1 : 0)
                            + " error=" + failureCode(error)
                            + " decode_ms=" + (decodeStartedAtMs > 0
                            ? elapsedSince(decodeStartedAtMs) : -1L)
                            + " total_ms=" + elapsedSince(createdAtMs)
                            + " targets=" + delivered.size());
            // Delivery runs after the lock is released, since deliver may run the callback on this
            // thread.
            for (Request request : delivered) {
                request.deliver(decoded, error);
            }
        }

        @Override
        public boolean isCancelled() {
            return cancelled.get();
        }

        @Override
        public void installConnection(HttpURLConnection value) throws IOException {
            if (isCancelled()) {
                value.disconnect();
                throw new IOException("image request cancelled");
            }
            connection = value;
        }

        @Override
        public void clearConnection(HttpURLConnection value) {
            // Only clears the field when it still holds this connection.
            if (connection == value) {
                connection = null;
            }
        }
    }

    /**
     * One download shared by every InFlight variant of the same source key. After finishing, the
     * fetch stays registered with its bytes until its last consumer detaches, so a variant that
     * joins late gets the result without a second download.
     */
    public static final class SourceFetch implements DecodeControl {
        private final String key;
        private final String source;
        private final List<InFlight> consumers = new ArrayList<>();
        private final AtomicBoolean cancelled = new AtomicBoolean(false);
        private final long createdAtMs = SystemClock.elapsedRealtime();
        private volatile HttpURLConnection connection;
        private volatile Future<?> future;
        private volatile long networkStartedAtMs;
        /**
         * complete, encoded and failure are guarded by SOURCE_IN_FLIGHT_LOCK.
         */
        private boolean complete;
        private byte[] encoded;
        private Exception failure;

        public SourceFetch(String key, String source) {
            this.key = key;
            this.source = source;
        }

        /**
         * Attaches a flight to the download for its source, creating and starting one if none is
         * registered. A download that is already finished is handed over at once.
         */
        public static void attach(InFlight flight) {
            SourceFetch fetch;
            boolean startFetch = false;
            boolean readyNow = false;
            byte[] readyEncoded = null;
            Exception readyFailure = null;
            int consumerCount = 0;
            synchronized (SOURCE_IN_FLIGHT_LOCK) {
                if (flight.isCancelled()) {
                    return;
                }
                fetch = SOURCE_IN_FLIGHT.get(flight.source.key());
                if (fetch == null) {
                    fetch = new SourceFetch(flight.source.key(), flight.source.uri);
                    SOURCE_IN_FLIGHT.put(fetch.key, fetch);
                    startFetch = true;
                }
                // At most 64 variants per download; an extra one fails with "too many image
                // variants".
                if (fetch.consumers.size() >= MAX_TARGETS_PER_REQUEST) {
                    fetch = null;
                } else {
                    fetch.consumers.add(flight);
                    flight.sourceFetch = fetch;
                    // A finished fetch still registered here has live consumers, so its stored
                    // result is handed to the newcomer directly.
                    readyNow = fetch.complete;
                    if (readyNow) {
                        readyEncoded = fetch.encoded;
                        readyFailure = fetch.failure;
                    }
                    consumerCount = fetch.consumers.size();
                }
            }
            // The flight was cancelled after the lock was released, so it detaches; if it was the
            // only consumer, this also cancels the download.
            if (fetch != null && flight.isCancelled()) {
                fetch.remove(flight);
                return;
            }
            if (fetch == null) {
                flight.finish(null,
                        new IOException("too many image variants for one source"));
                return;
            }
            final int attachedVariants = consumerCount;
            if (readyNow) {
                trace("source_join", flight.source.traceId, 0L,
                        "variants=" + attachedVariants + " ready=1");
                flight.onSourceReady(fetch, readyEncoded, readyFailure);
                return;
            }
            if (startFetch) {
                trace("source_queue", flight.source.traceId, 0L,
                        "variants=" + attachedVariants + " " + executorState());
                // Only the flight that created the fetch starts it; joiners wait for finish to
                // notify them.
                fetch.start();
            } else {
                trace("source_join", flight.source.traceId, 0L,
                        "variants=" + attachedVariants + " ready=0");
            }
        }

        /**
         * Downloads on the shared worker pool and reports the bytes or the failure to finish.
         */
        public void start() {
            try {
                Future<?> submitted = WORKERS.submit(() -> {
                    networkStartedAtMs = SystemClock.elapsedRealtime();
                    trace("network_start", debugSourceId(source), 0L,
                            "queue_ms=" + elapsedSince(createdAtMs));
                    byte[] data = null;
                    Exception error = null;
                    try {
                        data = readNetwork(source, this);
                    } catch (Exception exception) {
                        error = exception;
                    } catch (Throwable throwable) {
                        error = asException(throwable);
                    }
                    finish(data, error);
                });
                future = submitted;
                if (isCancelled()) {
                    submitted.cancel(true);
                }
            } catch (RejectedExecutionException exception) {
                // A full queue fails the download, and every attached variant receives the error.
                finish(null,
                        new IOException("image source queue is full", exception));
            }
        }

        /**
         * Records the outcome so late joiners see it, and notifies current consumers outside the
         * lock. With no consumers left, the fetch unregisters and drops the bytes at once.
         */
        public void finish(byte[] data, Exception error) {
            List<InFlight> waiters;
            synchronized (SOURCE_IN_FLIGHT_LOCK) {
                complete = true;
                encoded = data;
                failure = error;
                waiters = new ArrayList<>(consumers);
                if (waiters.isEmpty()) {
                    if (SOURCE_IN_FLIGHT.get(key) == this) {
                        SOURCE_IN_FLIGHT.remove(key);
                    }
                    encoded = null;
                }
            }
            trace("network_end", debugSourceId(source), 0L,
                    "success=" + (data != null && error == null ? 1 : 0)
                            + " error=" + failureCode(error)
                            + " network_ms=" + (networkStartedAtMs > 0
                            ? elapsedSince(networkStartedAtMs) : -1L)
                            + " total_ms=" + elapsedSince(createdAtMs)
                            + " bytes=" + (data == null ? 0 : data.length)
                            + " variants=" + waiters.size());
            for (InFlight waiter : waiters) {
                // Each variant then queues its own decode of the same bytes.
                waiter.onSourceReady(this, data, error);
            }
        }

        /**
         * Detaches one variant. When the last one leaves, the fetch unregisters and frees its
         * bytes, and an unfinished download is cancelled.
         */
        public void remove(InFlight flight) {
            boolean finished;
            synchronized (SOURCE_IN_FLIGHT_LOCK) {
                consumers.remove(flight);
                if (!consumers.isEmpty()) {
                    return;
                }
                if (SOURCE_IN_FLIGHT.get(key) == this) {
                    SOURCE_IN_FLIGHT.remove(key);
                }
                encoded = null;
                finished = complete;
            }
            // A finished download needs no cancelling; the compareAndSet makes the disconnect and
            // interrupt happen only once.
            if (!finished && cancelled.compareAndSet(false, true)) {
                HttpURLConnection activeConnection;
                Future<?> activeFuture;
                // Reads under this object's monitor, paired with installConnection, so a
                // connection is either seen here or refused there as cancelled.
                synchronized (this) {
                    activeConnection = connection;
                    activeFuture = future;
                }
                if (activeConnection != null) {
                    // The disconnect is handed to CONNECTION_CLEANUP rather than run on the
                    // caller's thread.
                    disconnectConnection(activeConnection);
                }
                if (activeFuture != null) {
                    activeFuture.cancel(true);
                }
            }
        }

        @Override
        public boolean isCancelled() {
            return cancelled.get();
        }

        @Override
        public void installConnection(HttpURLConnection value) throws IOException {
            // Installs only while not cancelled; otherwise the connection is disconnected outside
            // the monitor and the download aborts with an IOException.
            synchronized (this) {
                if (!isCancelled()) {
                    connection = value;
                    return;
                }
            }
            try {
                value.disconnect();
            } catch (RuntimeException ignored) {
            }
            throw new IOException("image source request cancelled");
        }

        @Override
        public synchronized void clearConnection(HttpURLConnection value) {
            if (connection == value) {
                connection = null;
            }
        }
    }

    /** Bind one image request to an ImageView and return a cancellable request token. */
    public static Request load(ImageView target, String url, Options options) {
        return load(target, Source.uri(url), options, null);
    }

    public static Request load(ImageView target, String url, Options options,
                               BitmapCallback callback) {
        return load(target, Source.uri(url), options, callback);
    }

    /**
     * Keyed bytes share cached and in-flight work with any other load using the same id and equal
     * content.
     */
    public static Request load(ImageView target, String id, byte[] encoded, Options options) {
        return load(target, Source.bytes(id, encoded), options, null);
    }

    public static Request load(ImageView target, String id, byte[] encoded, Options options,
                               BitmapCallback callback) {
        return load(target, Source.bytes(id, encoded), options, callback);
    }

    /** Anonymous bytes get a unique source key, so they never share cached work. */
    public static Request load(ImageView target, byte[] encoded, Options options) {
        return load(target, Source.bytes(encoded), options, null);
    }

    /** Decode keyed embedded bytes and deliver the bitmap to the callback. */
    public static Request loadBitmap(Context context, String id, byte[] encoded,
                                     Options options, BitmapCallback callback) {
        return loadBitmap(context, Source.bytes(id, encoded), options, callback, true);
    }

    public static Request loadBitmap(Context context, byte[] encoded,
                                     Options options, BitmapCallback callback) {
        return loadBitmap(context, Source.bytes(encoded), options, callback, true);
    }

    public static Request loadBitmap(Context context, String url,
                                     Options options, BitmapCallback callback) {
        return loadBitmap(context, Source.uri(url), options, callback, true);
    }

    /**
     * The target must be non-null. The request is created at once, but binding and starting run on
     * the main thread, inline or posted.
     */
    private static Request load(ImageView target, Source source, Options options,
                                BitmapCallback callback) {
        if (target == null) {
            throw new IllegalArgumentException("image target is null");
        }
        Options effective = options == null ? Options.defaults() : options;
        Request request = new Request(target.getContext(), target, effective, callback, true);
        Runnable bindTask = () -> {
            if (request.isCancelled()) {
                return;
            }
            // Cancels and unbinds whatever request the view held before, and stops its animation.
            clear(target);
            // Checked again because the caller may cancel the returned request from another thread
            // while the clear runs.
            if (request.isCancelled()) {
                return;
            }
            // Binding comes before start, so a cache hit delivered inline already finds this
            // request as the view's current one.
            ensureDetachCancellation(target);
            bindRequest(target, request);
            // The placeholder is shown until delivery replaces it.
            applyResourceOrClear(target, effective.placeholderResId);
            request.start(source, true);
        };
        // On the main thread everything runs inline; from other threads the work is posted, and a
        // failed post cancels the request.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bindTask.run();
            return request;
        }
        try {
            if (!MAIN.post(bindTask)) {
                request.cancel();
            }
        } catch (RuntimeException exception) {
            request.cancel();
        }
        return request;
    }

    /**
     * Context-only variant. It starts immediately on the calling thread and never builds a Movie,
     * so GIF data goes through BitmapFactory like any other format.
     */
    private static Request loadBitmap(Context context, Source source, Options options,
                                      BitmapCallback callback, boolean callbackOnMain) {
        if (context == null) {
            throw new IllegalArgumentException("image context is null");
        }
        Options effective = options == null ? Options.defaults() : options;
        Request request = new Request(context, null, effective, callback, callbackOnMain);
        request.start(source, false);
        return request;
    }

    /**
     * Blocks the calling (non-main) thread until the image is decoded or the request times out.
     * Failures are thrown as undeclared IOExceptions.
     */
    public static Bitmap loadBitmapBlocking(Context context, String url, Options options) {
        try {
            if (context == null) {
                throw new IOException("image context is null");
            }
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new IOException("blocking image decode on main thread");
            }
            Options effective = options == null ? Options.defaults() : options;
            Source source = Source.uri(url);
            // Matches the key start builds here: with no target the options are used as given, and
            // animation is off, hence ":a0".
            String cacheKey = source.key() + '|' + effective.decodeKey() + ":a0";
            Decoded decoded = cached(cacheKey);
            // A cache hit returns at once without creating a request.
            if (decoded != null && decoded.bitmap != null) {
                return decoded.bitmap;
            }
            CountDownLatch done = new CountDownLatch(1);
            AtomicReference<Bitmap> bitmapRef = new AtomicReference<>();
            AtomicReference<Exception> errorRef = new AtomicReference<>();
            // Delivery runs on the finishing worker rather than the main looper, so the latch can
            // be released even though this thread is waiting.
            Request request = loadBitmap(context, source, effective, (completed, bitmap, error) -> {
                bitmapRef.set(bitmap);
                errorRef.set(error);
                done.countDown();
            }, false);
            try {
                // On timeout or interrupt the request is cancelled, releasing its share of the
                // download and decode.
                if (!done.await(BLOCKING_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    request.cancel();
                    throw new IOException("image request timed out");
                }
            } catch (InterruptedException exception) {
                request.cancel();
                Thread.currentThread().interrupt();
                throw new IOException("image request interrupted", exception);
            }
            Exception error = errorRef.get();
            if (error != null) {
                if (error instanceof IOException) {
                    throw (IOException) error;
                }
                throw new IOException("image request failed", error);
            }
            Bitmap bitmap = bitmapRef.get();
            if (bitmap == null) {
                throw new IOException("image decode failed");
            }
            return bitmap;
        } catch (Throwable throwable) {
            // Rethrows everything unchanged, including the checked IOExceptions above, which the
            // signature does not declare.
            throw sneakyThrow(throwable);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Cancels the view's bound request, stops any running animation and empties the view, always
     * on the main thread.
     */
    public static void clear(ImageView target) {
        if (target == null) {
            return;
        }
        Runnable clearTask = () -> {
            Request previous = unbindRequest(target);
            if (previous != null) {
                previous.cancel();
            }
            try {
                stopDrawable(target.getDrawable());
                target.setImageDrawable(null);
            } catch (Throwable ignored) {
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            clearTask.run();
        } else {
            MAIN.post(clearTask);
        }
    }

    /**
     * Example with the platform constants: BACKGROUND or above, or RUNNING_CRITICAL, empties the
     * cache; UI_HIDDEN or above, or RUNNING_LOW, trims a 12 MiB budget to 6 MiB; RUNNING_MODERATE
     * trims it to 9 MiB.
     */
    public static void onTrimMemory(int level) {
        if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND
                || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            clearMemoryCache();
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
                || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            MEMORY_CACHE.trimToSize(MEMORY_CACHE_BYTES / 2);
        } else if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE) {
            MEMORY_CACHE.trimToSize(MEMORY_CACHE_BYTES * 3 / 4);
        }
    }

    /** Remove every decoded variant of a source URI and keep its in-flight variants out of the cache. */
    public static void dropDecoded(String uri) {
        if (uri == null || uri.isEmpty()) {
            return;
        }
        // Example: for URI value V the prefix is "uri:V|", which matches every variant key of that
        // source and no byte source.
        String prefix = "uri:" + uri + "|";
        synchronized (IN_FLIGHT_LOCK) {
            for (Map.Entry<String, InFlight> entry : IN_FLIGHT.entrySet()) {
                if (entry.getKey().startsWith(prefix)) {
                    entry.getValue().cacheable = false;
                }
            }
            // Iterates a snapshot copy, so removing entries during the loop is allowed.
            for (String key : MEMORY_CACHE.snapshot().keySet()) {
                if (key.startsWith(prefix)) {
                    MEMORY_CACHE.remove(key);
                }
            }
        }
    }

    /**
     * Also marks every running variant as not cacheable, so work finishing after a trim does not
     * refill the cache.
     */
    public static void clearMemoryCache() {
        synchronized (IN_FLIGHT_LOCK) {
            for (InFlight flight : IN_FLIGHT.values()) {
                flight.cacheable = false;
            }
            MEMORY_CACHE.evictAll();
        }
    }

    private static void bindRequest(ImageView target, Request request) {
        synchronized (TARGET_LOCK) {
            TARGET_REQUESTS.put(target, request);
        }
    }

    private static Request unbindRequest(ImageView target) {
        synchronized (TARGET_LOCK) {
            return TARGET_REQUESTS.remove(target);
        }
    }

    /**
     * deliver compares this with itself to decide whether it still owns the view.
     */
    private static Request currentRequest(ImageView target) {
        synchronized (TARGET_LOCK) {
            return TARGET_REQUESTS.get(target);
        }
    }

    /**
     * Adds one detach listener per view. On detach it posts a check and clears the view only if it
     * is still detached when the check runs, so a quick detach and reattach keeps the image.
     */
    private static void ensureDetachCancellation(ImageView target) {
        synchronized (TARGET_LOCK) {
            if (LIFECYCLE_TARGETS.containsKey(target)) {
                return;
            }
            LIFECYCLE_TARGETS.put(target, Boolean.TRUE);
        }
        target.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                ImageView detached = (ImageView) view;
                MAIN.post(() -> {
                    if (!detached.isAttachedToWindow()) {
                        clear(detached);
                    }
                });
            }
        });
    }

    /**
     * Entries whose bitmap was recycled elsewhere are evicted on lookup and reported as misses.
     */
    private static Decoded cached(String key) {
        Decoded decoded = MEMORY_CACHE.get(key);
        if (decoded != null && decoded.isUsable()) {
            return decoded;
        }
        if (decoded != null) {
            MEMORY_CACHE.remove(key);
        }
        return null;
    }

    /**
     * Local files are decoded straight from disk unless a GIF may animate. Otherwise the
     * prefetched or freshly read bytes become a Movie for an allowed GIF, or a bitmap.
     */
    private static Decoded decode(Context context, Source source, Options options,
                                  boolean allowAnimatedView, DecodeControl control,
                                  byte[] encodedSource) throws IOException {
        File localFile = source.localFile();
        // For a file that may animate, only the six-byte header is read here to decide the path.
        if (localFile != null && (!allowAnimatedView || !isGif(localFile))) {
            return Decoded.bitmap(decodeBitmap(localFile, options, control));
        }
        byte[] encoded = encodedSource != null ? encodedSource : readSource(context, source, control);
        // Checked after reading, so a cancel during a long read stops before decoding.
        requireActive(control);
        if (allowAnimatedView && isGif(encoded)) {
            if (encoded.length > MAX_ANIMATED_IMAGE_BYTES) {
                throw new IOException("animated image exceeded byte limit");
            }
            Movie movie = Movie.decodeByteArray(encoded, 0, encoded.length);
            // If Movie cannot parse the data, it falls through to an ordinary bitmap decode.
            if (movie != null) {
                // Movie frames are not downsampled, so oversized GIFs are refused instead.
                if (!safeDimensions(movie.width(), movie.height())) {
                    throw new IOException("animated image dimensions exceed decode budget");
                }
                return Decoded.movie(movie, encoded);
            }
        }
        return Decoded.bitmap(decodeBitmap(encoded, options, control));
    }

    /**
     * First reads bounds only, picks a power-of-two sample size, decodes once and retries once at
     * double the sample size on OutOfMemoryError, then applies blur and rounding.
     */
    private static Bitmap decodeBitmap(File file, Options options, DecodeControl control)
            throws IOException {
        long fileLength = file.length();
        // Rejects directories, empty files and files over 20 MiB before any decoding.
        if (!file.isFile() || fileLength <= 0L || fileLength > MAX_IMAGE_BYTES) {
            throw new IOException("invalid local image asset");
        }
        requireActive(control);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        // A zero or negative size from the bounds pass means BitmapFactory could not read the
        // format.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("unsupported image data");
        }
        BitmapFactory.Options decodeOptions = decodeOptions(bounds, options);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), decodeOptions);
        } catch (OutOfMemoryError outOfMemory) {
            clearMemoryCache();
            // Stops doubling near the int limit so the sample size cannot overflow.
            if (decodeOptions.inSampleSize >= (1 << 30)) {
                throw outOfMemory;
            }
            // Example: a sample size of 2 becomes 4, which quarters the decoded pixel count for
            // the retry.
            decodeOptions.inSampleSize *= 2;
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), decodeOptions);
        }
        if (bitmap == null) {
            throw new IOException("image decode failed");
        }
        requireActive(control);
        return transform(bitmap, options);
    }

    /**
     * Same steps as the file variant, reading from an in-memory array.
     */
    private static Bitmap decodeBitmap(byte[] encoded, Options options, DecodeControl control)
            throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(encoded, 0, encoded.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("unsupported image data");
        }
        BitmapFactory.Options decodeOptions = decodeOptions(bounds, options);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeByteArray(
                    encoded, 0, encoded.length, decodeOptions);
        } catch (OutOfMemoryError outOfMemory) {
            clearMemoryCache();
            if (decodeOptions.inSampleSize >= (1 << 30)) {
                throw outOfMemory;
            }
            decodeOptions.inSampleSize *= 2;
            bitmap = BitmapFactory.decodeByteArray(
                    encoded, 0, encoded.length, decodeOptions);
        }
        if (bitmap == null) {
            throw new IOException("image decode failed");
        }
        requireActive(control);
        return transform(bitmap, options);
    }

    /**
     * Unset target sides fall back to 2048. ARGB_8888 fixes the cost at four bytes per pixel,
     * which the cache weighing assumes.
     */
    private static BitmapFactory.Options decodeOptions(BitmapFactory.Options bounds,
                                                       Options options) {
        int targetWidth = options.targetWidth > 0
                ? options.targetWidth : MAX_DECODE_DIMENSION_PX;
        int targetHeight = options.targetHeight > 0
                ? options.targetHeight : MAX_DECODE_DIMENSION_PX;
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inPreferredConfig = Bitmap.Config.ARGB_8888;
        decode.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight,
                targetWidth, targetHeight);
        return decode;
    }

    /**
     * Example: a 4000x3000 source with a 1000x1000 target gives 2 from the first loop, since
     * halving again leaves a height of 750. An 8000x8000 source with no target gives 2, then the
     * pixel cap doubles it to 4, for 2000x2000.
     */
    private static int sampleSize(int sourceWidth, int sourceHeight, int targetWidth,
                                  int targetHeight) {
        int size = 1;
        // Finds the largest power of two that still keeps both sides at or above the target, so
        // downsampling never goes below the requested size.
        while (size < (1 << 30)
                && sourceWidth / (size * 2) >= targetWidth
                && sourceHeight / (size * 2) >= targetHeight) {
            size *= 2;
        }
        // Then keeps doubling until both sides are at most 4096 and the pixel count is within
        // MAX_DECODE_PIXELS.
        while (size < (1 << 30)
                && (sourceWidth / size > HARD_MAX_DECODE_DIMENSION_PX
                || sourceHeight / size > HARD_MAX_DECODE_DIMENSION_PX
                || decodedPixels(sourceWidth, sourceHeight, size) > MAX_DECODE_PIXELS)) {
            size *= 2;
        }
        return Math.max(1, size);
    }

    /**
     * Integer division estimates the downsampled size, with at least one pixel per side.
     */
    private static long decodedPixels(int sourceWidth, int sourceHeight, int sampleSize) {
        return (long) Math.max(1, sourceWidth / sampleSize)
                * Math.max(1, sourceHeight / sampleSize);
    }

    /**
     * Example: 4096x1024 is exactly 4,194,304 pixels and passes; 4096x1025 fails.
     */
    private static boolean safeDimensions(int width, int height) {
        return width > 0 && height > 0
                && width <= HARD_MAX_DECODE_DIMENSION_PX
                && height <= HARD_MAX_DECODE_DIMENSION_PX
                && (long) width * height <= MAX_DECODE_PIXELS;
    }

    /**
     * Applies blur and then rounding. The caller's bitmap is recycled whenever a replacement is
     * produced, and an effect that fails is skipped while the bitmap so far is kept.
     */
    private static Bitmap transform(Bitmap source, Options options) {
        Bitmap current = source;
        // Bitmaps under 50 px on either side are left unblurred.
        if (options.blurRadius > 0 && current.getWidth() >= 50
                && current.getHeight() >= 50) {
            Bitmap input = current;
            try {
                // Example: a 400x300 bitmap with sampling 4 is scaled to 100x75 before blurring.
                if (options.blurSampling > 1) {
                    input = Bitmap.createScaledBitmap(current,
                            Math.max(1, current.getWidth() / options.blurSampling),
                            Math.max(1, current.getHeight() / options.blurSampling),
                            false);
                }
                Bitmap blurred = BlurHelper.fastBlur(input);
                // The scaled copy is freed unless fastBlur handed it back as its result.
                if (input != current && input != blurred) {
                    safeRecycle(input);
                }
                if (blurred != null && blurred != current) {
                    safeRecycle(current);
                    current = blurred;
                }
            } catch (OutOfMemoryError outOfMemory) {
                clearMemoryCache();
                if (input != null && input != current) {
                    safeRecycle(input);
                }
                // The OutOfMemoryError is rethrown only when nothing usable remains; otherwise the
                // unblurred bitmap continues.
                if (current.isRecycled()) {
                    throw outOfMemory;
                }
            } catch (RuntimeException ignored) {
                if (input != null && input != current) {
                    safeRecycle(input);
                }
            }
        }
        if (options.cornerRadiusPx > 0 && !current.isRecycled()) {
            try {
                // Scales the radius from target to bitmap pixels. Example: radius 10, target width
                // 200 and a 400 px bitmap give scale 2 and radius 20.
                int targetWidth = options.targetWidth > 0 ? options.targetWidth : current.getWidth();
                float scale = targetWidth > 0 ? current.getWidth() / (float) targetWidth : 1f;
                int radius = Math.max(1, Math.round(options.cornerRadiusPx * scale));
                Bitmap rounded = Bitmap.createBitmap(
                        current.getWidth(), current.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(rounded);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // CLAMP tiling draws the bitmap once through the rounded rectangle; the corners
                // outside it stay transparent.
                paint.setShader(new BitmapShader(current, Shader.TileMode.CLAMP,
                        Shader.TileMode.CLAMP));
                canvas.drawRoundRect(new RectF(0, 0, current.getWidth(), current.getHeight()),
                        radius, radius, paint);
                // The source bitmap is freed only after it has been drawn into the rounded copy.
                safeRecycle(current);
                current = rounded;
            } catch (OutOfMemoryError outOfMemory) {
                clearMemoryCache();
                // As with blur, the error is rethrown only if the current bitmap is already gone.
                if (current.isRecycled()) {
                    throw outOfMemory;
                }
            } catch (RuntimeException ignored) {
            }
        }
        return current;
    }

    /**
     * Ignores null and already-recycled bitmaps, and swallows errors from recycle.
     */
    private static void safeRecycle(Bitmap value) {
        if (value != null && !value.isRecycled()) {
            try {
                value.recycle();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Returns encoded bytes for a source. A byte source is returned as the same array after a size
     * check; other sources are read by URI scheme.
     */
    private static byte[] readSource(Context context, Source source, DecodeControl control)
            throws IOException {
        if (source.bytes != null) {
            if (source.bytes.length == 0 || source.bytes.length > MAX_IMAGE_BYTES) {
                throw new IOException("invalid image byte count");
            }
            return source.bytes;
        }
        if (source.uri == null || source.uri.isEmpty()) {
            throw new IOException("empty image URI");
        }
        if (source.uri.length() > MAX_SOURCE_CHARS) {
            throw new IOException("image URI too long");
        }
        Uri uri = Uri.parse(source.uri);
        String scheme = uri.getScheme();
        if ("file".equalsIgnoreCase(scheme)) {
            // File URIs are read through RustResolvedAsset.readBounded with the same 20 MiB cap.
            return RustResolvedAsset.readBounded(source.uri, MAX_IMAGE_BYTES);
        }
        if ("android.resource".equalsIgnoreCase(scheme)) {
            // Only resources of this app's own package are accepted.
            if (!context.getPackageName().equals(uri.getAuthority())) {
                throw new IOException("foreign resource authority");
            }
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                // -1 means no declared length, so the buffer starts at 16 KiB.
                return readBounded(input, -1, control);
            }
        }
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
            throw new IOException("unsupported image URI scheme");
        }
        return readNetwork(source.uri, control);
    }

    /**
     * Follows redirects by hand so each hop is checked for scheme, authority, loops and a drop
     * from https to http before it is requested.
     */
    private static byte[] readNetwork(String url, DecodeControl control) throws IOException {
        URL current = new URL(url);
        // The first hop's protocol is remembered for the https-to-http check on later redirects.
        String original = current.getProtocol();
        Set<String> seen = new HashSet<>();
        for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
            String scheme = current.getProtocol();
            if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
                throw new IOException("unsupported redirect scheme");
            }
            // Each hop needs a host and may not carry user info.
            if (current.getHost() == null || current.getHost().isEmpty()
                    || current.getUserInfo() != null) {
                throw new IOException("invalid image URL authority");
            }
            // Revisiting any URL in the chain is treated as a loop.
            if (!seen.add(current.toExternalForm())) {
                throw new IOException("image redirect loop");
            }
            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // Automatic redirects are off, so every hop passes the checks above.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", "Dirichlet-SDK");
            // Registered before getResponseCode so a cancel can disconnect a blocked request; an
            // already-cancelled control throws here.
            control.installConnection(connection);
            try {
                int status = connection.getResponseCode();
                if (isRedirect(status)) {
                    // A redirect received on the sixth connection is refused instead of followed.
                    if (redirects == MAX_REDIRECTS) {
                        throw new IOException("image redirect limit exceeded");
                    }
                    String location = connection.getHeaderField("Location");
                    if (location == null || location.trim().isEmpty()) {
                        throw new IOException("image redirect missing location");
                    }
                    if (location.length() > MAX_SOURCE_CHARS) {
                        throw new IOException("image redirect location too long");
                    }
                    // A relative Location is resolved against the current URL.
                    current = new URL(current, location);
                    // Only https to http is refused; http may redirect to either scheme.
                    if ("https".equalsIgnoreCase(original)
                            && !"https".equalsIgnoreCase(current.getProtocol())) {
                        throw new IOException("image redirect downgraded transport security");
                    }
                    continue;
                }
                if (status < 200 || status >= 300) {
                    throw new IOException("image request failed: HTTP " + status);
                }
                // -1 for an unknown length passes this check; readBounded enforces the real limit.
                int declaredLength = connection.getContentLength();
                if (declaredLength > MAX_IMAGE_BYTES) {
                    throw new IOException("image response too large");
                }
                try (InputStream input = connection.getInputStream()) {
                    return readBounded(input, declaredLength, control);
                }
            } finally {
                // Runs for every hop, redirects included, so no connection stays registered or
                // open.
                control.clearConnection(connection);
                connection.disconnect();
            }
        }
        throw new IOException("image redirect limit exceeded");
    }

    /**
     * Reads a stream into memory, counting the bytes actually read so a wrong declared length
     * cannot exceed 20 MiB. Example initial capacity: declared 1,000,000 gives 262,144; declared
     * 10,000 gives 10,000; unknown gives 16,384.
     */
    private static byte[] readBounded(InputStream input, int declaredLength,
                                      DecodeControl control) throws IOException {
        if (input == null) {
            throw new IOException("image stream unavailable");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream(
                declaredLength > 0 ? Math.min(declaredLength, 256 * 1024) : 16 * 1024);
        byte[] buffer = new byte[16 * 1024];
        int total = 0;
        int read;
        while ((read = input.read(buffer)) >= 0) {
            // Checked after each read, so a cancel or interrupt stops within one 16 KiB chunk.
            requireActive(control);
            if (read == 0) {
                continue;
            }
            total += read;
            if (total > MAX_IMAGE_BYTES) {
                throw new IOException("image stream exceeded byte limit");
            }
            output.write(buffer, 0, read);
        }
        // A stream that ends before any data is a failure rather than an empty image.
        if (total == 0) {
            throw new IOException("empty image stream");
        }
        return output.toByteArray();
    }

    /**
     * Accepts 301, 302, 303, 307 and 308.
     */
    private static boolean isRedirect(int status) {
        return status == HttpURLConnection.HTTP_MOVED_PERM
                || status == HttpURLConnection.HTTP_MOVED_TEMP
                || status == HttpURLConnection.HTTP_SEE_OTHER
                || status == 307
                || status == 308;
    }

    /**
     * Also honours thread interruption, which Future.cancel(true) on a queued or running task
     * uses.
     */
    private static void requireActive(DecodeControl control) throws IOException {
        if (control.isCancelled() || Thread.currentThread().isInterrupted()) {
            throw new IOException("image request cancelled");
        }
    }

    /**
     * Reads exactly six bytes and loops over short reads; a file shorter than six bytes is not a
     * GIF.
     */
    private static boolean isGif(File file) throws IOException {
        byte[] header = new byte[6];
        int offset = 0;
        try (FileInputStream input = new FileInputStream(file)) {
            while (offset < header.length) {
                int read = input.read(header, offset, header.length - offset);
                if (read < 0) {
                    return false;
                }
                offset += read;
            }
        }
        return isGif(header);
    }

    /**
     * Matches the GIF87a and GIF89a signatures.
     */
    private static boolean isGif(byte[] bytes) {
        return bytes != null && bytes.length >= 6
                && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F'
                && bytes[3] == '8' && (bytes[4] == '7' || bytes[4] == '9')
                && bytes[5] == 'a';
    }

    /**
     * Stopping the old drawable ends its frame rescheduling before it is replaced.
     */
    private static void stopDrawable(Drawable drawable) {
        if (drawable instanceof Animatable) {
            try {
                ((Animatable) drawable).stop();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * A resource id of 0 means none, so the view is emptied; any failure is swallowed.
     */
    private static void applyResourceOrClear(ImageView target, int resourceId) {
        try {
            stopDrawable(target.getDrawable());
            if (resourceId != 0) {
                target.setImageResource(resourceId);
            } else {
                target.setImageDrawable(null);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Maps non-positive values to 0, meaning unset, and caps the rest at 2048.
     */
    private static int clampDimension(int value) {
        if (value <= 0) {
            return 0;
        }
        return Math.min(value, MAX_DECODE_DIMENSION_PX);
    }

    /**
     * Runs the disconnect on the cleanup pool; if that pool is saturated the task is dropped.
     */
    private static void disconnectConnection(HttpURLConnection connection) {
        try {
            CONNECTION_CLEANUP.execute(() -> {
                try {
                    connection.disconnect();
                } catch (RuntimeException ignored) {
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Registers once per process. Low memory empties the cache and trim levels go to onTrimMemory;
     * if registration throws, the flag is reset for a later attempt.
     */
    private static void ensureMemoryCallback(Context context) {
        if (!MEMORY_CALLBACK_REGISTERED.compareAndSet(false, true)) {
            return;
        }
        try {
            context.registerComponentCallbacks(new ComponentCallbacks2() {
                @Override
                public void onConfigurationChanged(Configuration config) {
                }

                @Override
                public void onLowMemory() {
                    clearMemoryCache();
                }

                @Override
                public void onTrimMemory(int level) {
                    MechanicalImageLoader.onTrimMemory(level);
                }
            });
        } catch (Throwable ignored) {
            MEMORY_CALLBACK_REGISTERED.set(false);
        }
    }

    /**
     * Errors that are not Exceptions are wrapped in an IOException so they fit the callback
     * signature.
     */
    private static Exception asException(Throwable throwable) {
        if (throwable instanceof Exception) {
            return (Exception) throwable;
        }
        return new IOException("image binding failed", throwable);
    }

    private static void trace(String event, String sourceKey, long requestId, String detail) {
        // Trace events are not emitted.
    }

    /**
     * Clamped at zero so a start time of 0 or a later timestamp never yields a negative duration.
     */
    private static long elapsedSince(long startedAtMs) {
        return Math.max(0L, SystemClock.elapsedRealtime() - startedAtMs);
    }

    /**
     * Worker activity and queue depth, appended to trace details.
     */
    private static String executorState() {
        return "active=" + WORKERS.getActiveCount()
                + " queue=" + WORKERS.getQueue().size();
    }

    /**
     * Only the exception's class name is recorded, not its message.
     */
    private static String failureCode(Exception error) {
        return error == null ? "none" : error.getClass().getSimpleName();
    }

    /**
     * Uses the same "uri:" prefix as Source.uri, so the id equals that source's traceId.
     */
    public static String debugSourceId(String source) {
        return textFingerprint("uri:" + (source == null ? "" : source));
    }

    /**
     * Hex-encodes the first 8 bytes of a SHA-256 digest into 16 lowercase characters, for example
     * a byte 0xa7 becomes "a7". Without SHA-256 it falls back to the string's hashCode in hex.
     */
    private static String textFingerprint(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            char[] hex = new char[16];
            char[] alphabet = "0123456789abcdef".toCharArray();
            for (int index = 0; index < 8; index++) {
                int current = hash[index] & 0xff;
                hex[index * 2] = alphabet[current >>> 4];
                hex[index * 2 + 1] = alphabet[current & 0x0f];
            }
            return new String(hex);
        } catch (NoSuchAlgorithmException ignored) {
            return "source-" + Integer.toHexString(value.hashCode());
        }
    }

    /**
     * Hex-encodes the first 16 bytes of the SHA-256 digest into 32 characters. The fallback is
     * unique per call, so such byte sources do not share cached work.
     */
    private static String contentFingerprint(byte[] value) {
        if (value == null) {
            return "null";
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(value);
            char[] hex = new char[32];
            char[] alphabet = "0123456789abcdef".toCharArray();
            for (int index = 0; index < 16; index++) {
                int current = hash[index] & 0xff;
                hex[index * 2] = alphabet[current >>> 4];
                hex[index * 2 + 1] = alphabet[current & 0x0f];
            }
            return new String(hex);
        } catch (NoSuchAlgorithmException ignored) {
            return "uncached-" + SOURCE_SEQUENCE.incrementAndGet();
        }
    }

    /**
     * Records the first draw of a delivered request once. It needs a shown view with a drawable
     * and a request that has completed delivery.
     */
    public static void onImageDrawn(ImageView target) {
        if (target == null || target.getDrawable() == null || !target.isShown()) {
            return;
        }
        Request request = currentRequest(target);
        if (request == null || !request.isComplete() || request.deliveredAtMs < 0L
                || !request.firstDrawLogged.compareAndSet(false, true)) {
            return;
        }
        trace("first_draw", request.sourceTraceId, request.requestId,
                "variant=" + request.variantTrace
                        + " deliver_to_draw_ms=" + elapsedSince(request.deliveredAtMs)
                        + " total_ms=" + elapsedSince(request.createdAtMs));
    }

    /**
     * Draws a GIF Movie stretched to its bounds and redraws every 16 ms while running. The loop is
     * start or draw scheduling run, run invalidating, and the invalidation calling draw again.
     */
    public static final class MovieDrawable extends Drawable implements Animatable, Runnable {
        private final Decoded decoded;
        private boolean running;
        private long startTimeMs;
        private static final int FRAME_DELAY_MS = 16;

        public MovieDrawable(Decoded decoded) {
            this.decoded = decoded;
        }

        @Override
        public void draw(Canvas canvas) {
            Movie movie = decoded.movie;
            if (movie == null) {
                return;
            }
            int checkpoint = -1;
            try {
                long now = android.os.SystemClock.uptimeMillis();
                // A zero start time means draw ran before start, so the clock begins at this
                // frame.
                if (startTimeMs == 0L) {
                    startTimeMs = now;
                }
                // A zero duration loops over one second. Example: 2500 ms since start with a 1000
                // ms duration shows the frame at 500 ms.
                int duration = movie.duration() > 0 ? movie.duration() : 1000;
                movie.setTime((int) ((now - startTimeMs) % duration));
                Rect bounds = getBounds();
                int width = Math.max(1, movie.width());
                int height = Math.max(1, movie.height());
                checkpoint = canvas.save();
                canvas.translate(bounds.left, bounds.top);
                // Example: a 100x50 movie in 200x200 bounds is scaled by 2 horizontally and 4
                // vertically.
                canvas.scale(bounds.width() / (float) width, bounds.height() / (float) height);
                movie.draw(canvas, 0, 0);
                // Rescheduled only while running, so stop ends the loop after at most one more
                // frame.
                if (running) {
                    scheduleSelf(this, now + FRAME_DELAY_MS);
                }
            } catch (RuntimeException | OutOfMemoryError ignored) {
                // A drawing failure stops the animation instead of retrying every frame.
                stop();
            } finally {
                // Restores only when save succeeded, so a failure before save does not unbalance
                // the canvas.
                if (checkpoint >= 0) {
                    try {
                        canvas.restoreToCount(checkpoint);
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            // Reported translucent because GIF frames may contain transparent pixels.
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public int getIntrinsicWidth() {
            // -1 tells the view that no intrinsic size is known.
            try {
                Movie movie = decoded.movie;
                return movie == null ? -1 : movie.width();
            } catch (RuntimeException ignored) {
                return -1;
            }
        }

        @Override
        public int getIntrinsicHeight() {
            try {
                Movie movie = decoded.movie;
                return movie == null ? -1 : movie.height();
            } catch (RuntimeException ignored) {
                return -1;
            }
        }

        @Override
        public boolean isRunning() {
            return running;
        }

        /**
         * Ignores repeat calls, so one schedule chain exists at a time. A failed schedule leaves
         * the drawable not running.
         */
        @Override
        public void start() {
            if (running) {
                return;
            }
            running = true;
            startTimeMs = android.os.SystemClock.uptimeMillis();
            try {
                scheduleSelf(this, startTimeMs + FRAME_DELAY_MS);
            } catch (RuntimeException ignored) {
                running = false;
            }
        }

        @Override
        public void stop() {
            // Cleared before unscheduling, so a run already queued returns without invalidating.
            running = false;
            try {
                unscheduleSelf(this);
            } catch (RuntimeException ignored) {
            }
        }

        @Override
        public void run() {
            if (!running) {
                return;
            }
            try {
                invalidateSelf();
            } catch (RuntimeException ignored) {
                running = false;
            }
        }
    }
}
