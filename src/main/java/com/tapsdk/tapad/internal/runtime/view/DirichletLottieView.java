package com.tapsdk.tapad.internal.runtime.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.widget.ImageView;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.RustResolvedAsset;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DirichletEngine 本地 Lottie 实现：URL 下载 + {@code LottieAnimationView}。
 *
 * <p>默认 {@link #autoplay} = true，加载完成后自动播放；可用 {@link #setAutoplay(boolean)}
 * 关闭自动播放。Lottie 仅有 {@code isAnimating()} 而无 {@code isPlaying()}，这里用 {@link #playing} 镜像。
 */
public class DirichletLottieView extends LottieAnimationView {

  private static final String TAG = "DirichletLottieView";

  /**
   * No cache and no transparent retry on connection failure; readProviderLottieJson runs its own
   * three attempts with a 12-second connect timeout and a 25-second read timeout.
   */
  private static final OkHttpClient PROVIDER_LOTTIE_CLIENT = new OkHttpClient.Builder()
      .cache(null)
      .retryOnConnectionFailure(false)
      .connectTimeout(12, TimeUnit.SECONDS)
      .readTimeout(25, TimeUnit.SECONDS)
      .build();

  /** 内置 bundle 资源使用的 URI scheme。 */
  private static final String BUNDLE_ASSET_SCHEME = "asset://";

  /**
   * Stays true while the view is detached, so onAttachedToWindow can start playback that was
   * requested earlier.
   */
  private volatile boolean playing;

  /**
   * Each fetch captures this value; a later setUrl or release changes it, which marks that fetch
   * as stale.
   */
  private volatile long loadGeneration;

  /**
   * Holds the URL being loaded, or the last one applied; a repeated setUrl with the same URL is
   * ignored while it matches.
   */
  private volatile String pendingUrl;

  /**
   * Once set, the view takes no further URLs.
   */
  private volatile boolean released;

  /**
   * 构造后默认 {@code true}，composition 加载完成后立即播放。为 {@code false} 时只绑定
   * composition 而不触发 {@code playAnimation()}。
   */
  private volatile boolean autoplay = true;

  public DirichletLottieView(Context context) {
    super(context);
    setScaleType(ImageView.ScaleType.FIT_CENTER);
  }

  @Override
  public void onDraw(Canvas canvas) {
    // A draw failure cancels the animation instead of propagating out of the draw pass, so the
    // next frame does not hit the same error again.
    try {
      super.onDraw(canvas);
    } catch (Exception e) {
      cancelAnimation();
    }
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Starts playback that onCompositionLoaded or setAutoplay deferred because the view was not
    // attached at the time.
    if (playing && getComposition() != null && !isAnimating()) {
      playAnimation();
    }
  }

  public void setAutoplay(boolean autoplay) {
    this.autoplay = autoplay;
    if (!autoplay) {
      // 立即停止当前播放，保留 composition
      this.playing = false;
      pauseAnimation();
      return;
    }
    // Without a composition, nothing starts here; onCompositionLoaded reads autoplay later and
    // starts playback then.
    if (getComposition() != null) {
      playing = true;
      if (isAttachedToWindow()) {
        playAnimation();
      }
    }
  }

  public void setLooping(boolean looping) {
    // -1 表示无限循环
    setRepeatCount(looping ? LottieDrawable.INFINITE : 0);
  }

  public void setUrl(final String url) {
    if (released) {
      return;
    }
    // An empty URL bumps the generation so any fetch in flight is discarded, then clears the
    // current animation and redraws.
    if (TextUtils.isEmpty(url)) {
      loadGeneration++;
      pendingUrl = null;
      clearAnimationState();
      invalidate();
      return;
    }
    // Because pendingUrl stays set after a successful load, setting the same URL again neither
    // refetches nor restarts the animation.
    if (url.equals(pendingUrl)) {
      return;
    }
    // Example: generation 3 is loading "a"; setUrl("b") makes it 4, so the callback for "a", which
    // carries 3, fails isCurrentLoad.
    final long generation = ++loadGeneration;
    pendingUrl = url;
    clearAnimationState();
    fetchAndLoad(url, generation);
  }

  /**
   * Bumping the generation and clearing pendingUrl makes any pending IO or main-thread callback
   * return without touching the view.
   */
  public void release() {
    released = true;
    ++loadGeneration;
    pendingUrl = null;
    clearAnimationState();
  }

  private void clearAnimationState() {
    playing = false;
    cancelAnimation();
    clearAnimation();
  }

  private void fetchAndLoad(final String url, final long generation) {
    AsyncExecutor.tryExecuteIO(() -> {
      // Blocking file, asset or network read, done on the IO executor thread.
      String lottieJson = loadLottieJson(url);

      if (TextUtils.isEmpty(lottieJson)) {
        return;
      }
      // Checked before sanitizing and parsing, so a superseded load skips that work.
      if (!isCurrentLoad(url, generation)) {
        return;
      }
      lottieJson = sanitizeLottieJson(lottieJson);

      // The JSON is parsed synchronously here on the IO thread, so the main thread only binds the
      // finished composition.
      LottieResult<LottieComposition> result =
          LottieCompositionFactory.fromJsonStringSync(lottieJson, null);
      final LottieComposition composition = result.getValue();
      if (composition == null) {
        return;
      }

      // Checked again on the main thread because setUrl or release may run between the parse and
      // the posted runnable.
      AsyncExecutor.runOnMain(() -> {
        if (!isCurrentLoad(url, generation)) {
          return;
        }
        onCompositionLoaded(composition);
      });
    });
  }

  private boolean isCurrentLoad(String url, long generation) {
    // All three must hold: the view is not released, no newer load has started, and the URL still
    // matches.
    return !released && generation == loadGeneration && url.equals(pendingUrl);
  }

  /**
   * Resolution order: a local file URI is read with a 4194304-byte cap; any other non-asset scheme
   * goes to the https download; an asset path is read from the "core" bundle.
   */
  private String loadLottieJson(String url) {
    if (url == null || url.isEmpty()) {
      return null;
    }
    if (RustResolvedAsset.isLocalFileUri(url)) {
      try {
        return RustResolvedAsset.readUtf8Bounded(url, 4194304);
      } catch (IOException e) {
        return null;
      }
    }
    if (!url.startsWith(BUNDLE_ASSET_SCHEME)) {
      return readProviderLottieJson(url);
    }

    String path = bundleAssetPath(url);
    if (TextUtils.isEmpty(path)) {
      return null;
    }
    byte[] bytes = DirichletRuntime.getInstance().readBundleAsset("core", path);
    if (bytes == null && path.indexOf('.') < 0) {
      bytes = DirichletRuntime.getInstance().readBundleAsset("core", path + ".json");
    }
    if (bytes == null) {
      return null;
    }
    return new String(bytes, StandardCharsets.UTF_8);
  }

  /**
   * 仅在内存中下载 https Lottie 数据，大小上限 4 MB，网络失败时最多尝试 3 次。
   */
  private String readProviderLottieJson(String url) {
    // Any other scheme, including plain http, yields no data.
    if (!url.startsWith("https://")) {
      return null;
    }
    Request request;
    try {
      // Request.Builder.url throws IllegalArgumentException for a URL it cannot parse, which is
      // treated as no data.
      request = new Request.Builder().url(url).get().build();
    } catch (IllegalArgumentException e) {
      return null;
    }
    // Only an IOException leads to another attempt; a non-success response or an oversized body
    // returns null at once. Waits before retries: 400 ms, then 800 ms.
    for (int attempt = 0; attempt < 3; attempt++) {
      if (attempt > 0) {
        try {
          Thread.sleep(attempt * 400L);
        } catch (InterruptedException exception) {
          Thread.currentThread().interrupt();
          return null;
        }
      }
      try (Response response = PROVIDER_LOTTIE_CLIENT.newCall(request).execute()) {
        ResponseBody body = response.body();
        // contentLength is -1 when the size is unknown, so this only rejects a declared size above
        // the cap; the read loop enforces the real size.
        if (!response.isSuccessful() || body == null
            || body.contentLength() > 4194304L) {
          return null;
        }
        try (InputStream input = body.byteStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
          byte[] chunk = new byte[8192];
          int total = 0;
          int read;
          while ((read = input.read(chunk)) != -1) {
            total += read;
            // The counted total enforces the cap even when the length header is missing or
            // understated.
            if (total > 4194304) {
              return null;
            }
            buffer.write(chunk, 0, read);
          }
          return buffer.toString(StandardCharsets.UTF_8.name());
        }
      } catch (IOException exception) {
        // 网络异常时重试
      }
    }
    return null;
  }

  public static String bundleAssetPath(String url) {
    if (url == null || url.isEmpty() || !url.startsWith(BUNDLE_ASSET_SCHEME)) {
      return null;
    }
    int index = BUNDLE_ASSET_SCHEME.length();
    while (index < url.length() && url.charAt(index) == '/') {
      index++;
    }
    return index < url.length() ? url.substring(index) : null;
  }

  private void onCompositionLoaded(LottieComposition composition) {
    setComposition(composition);
    // Plays when autoplay is on or playback was already requested; otherwise the composition is
    // only bound.
    if (autoplay || playing) {
      playing = true;
      if (isAttachedToWindow()) {
        playAnimation();
      }
    }
  }

  @Override
  public void setSpeed(float speed) {
    super.setSpeed(speed);
  }

  @Override
  public void setProgress(float progress) {
    // Read before super.setProgress. A seek resumes playback from the new position whenever
    // autoplay is on or the view was playing.
    boolean shouldResumePlayback = autoplay || playing;
    super.setProgress(progress);
    // resumeAnimation continues from the progress just set, where playAnimation would restart the
    // animation.
    if (shouldResumePlayback && getComposition() != null) {
      playing = true;
      if (isAttachedToWindow()) {
        resumeAnimation();
      }
    }
  }

  /** 为缺少 "s" 或 "e" 的关键帧补齐起止值。 */
  private static void sanitizeKeyframes(JSONArray arr) throws JSONException {
    // Example: [{s:[0],e:[10]}, {e:[20]}] gives the second keyframe s=[10] from the previous e. A
    // keyframe that lacks e takes the next keyframe's s, falling back to its own s. Entries that
    // have neither field are left alone.
    for (int i = 0; i < arr.length(); i++) {
      JSONObject keyframe = arr.optJSONObject(i);
      if (keyframe == null) {
        continue;
      }
      boolean hasStart = keyframe.has("s");
      boolean hasEnd = keyframe.has("e");
      if (!hasStart && !hasEnd) {
        continue;
      }
      if (!hasStart) {
        Object inherited = findPrev(arr, i);
        if (inherited == null && hasEnd) {
          inherited = keyframe.get("e");
        }
        if (inherited != null) {
          // Deep copy, so two keyframes never share one mutable JSON container.
          keyframe.put("s", cloneJson(inherited));
        }
        continue;
      }
      if (!hasEnd) {
        Object inherited = findNext(arr, i);
        if (inherited == null && keyframe.has("s")) {
          inherited = keyframe.get("s");
        }
        if (inherited != null) {
          keyframe.put("e", cloneJson(inherited));
        }
      }
    }
  }

  /**
   * Takes only the first later keyframe that has "s"; non-object entries are skipped.
   */
  private static Object findNext(JSONArray arr, int index) throws JSONException {
    for (int i = index + 1; i < arr.length(); i++) {
      JSONObject next = arr.optJSONObject(i);
      if (next != null && next.has("s")) {
        return next.get("s");
      }
    }
    return null;
  }

  /**
   * Walks backwards and prefers a previous keyframe's "e" over its "s", skipping non-object
   * entries.
   */
  private static Object findPrev(JSONArray arr, int index) throws JSONException {
    for (int i = index - 1; i >= 0; i--) {
      JSONObject prev = arr.optJSONObject(i);
      if (prev == null) {
        continue;
      }
      if (prev.has("e")) {
        return prev.get("e");
      }
      if (prev.has("s")) {
        return prev.get("s");
      }
    }
    return null;
  }

  /**
   * Containers are copied by serializing and reparsing; strings, numbers and other scalars are
   * returned as they are.
   */
  private static Object cloneJson(Object value) throws JSONException {
    if (value instanceof JSONObject) {
      return new JSONObject(value.toString());
    }
    if (value instanceof JSONArray) {
      return new JSONArray(value.toString());
    }
    return value;
  }

  /**
   * The root must be a JSON object; on any JSONException the raw input is returned unchanged for
   * the parser.
   */
  private static String sanitizeLottieJson(String rawJson) {
    if (TextUtils.isEmpty(rawJson)) {
      return rawJson;
    }
    try {
      JSONObject root = new JSONObject(rawJson);
      sanitizeNode(root);
      return root.toString();
    } catch (JSONException e) {
      return rawJson;
    }
  }

  /**
   * Recursive walk of the whole tree. A "k" array whose first element is an object is treated as
   * keyframes, then every value, including that array, is visited in turn.
   */
  private static void sanitizeNode(Object node) throws JSONException {
    if (node instanceof JSONObject) {
      JSONObject obj = (JSONObject) node;
      Object k = obj.opt("k");
      if (k instanceof JSONArray) {
        JSONArray kArr = (JSONArray) k;
        if (kArr.length() > 0 && kArr.optJSONObject(0) != null) {
          sanitizeKeyframes(kArr);
        }
      }
      JSONArray names = obj.names();
      if (names != null) {
        for (int i = 0; i < names.length(); i++) {
          String key = names.optString(i);
          if (key == null || key.isEmpty()) {
            continue;
          }
          sanitizeNode(obj.opt(key));
        }
      }
      return;
    }
    if (node instanceof JSONArray) {
      JSONArray arr = (JSONArray) node;
      for (int i = 0; i < arr.length(); i++) {
        sanitizeNode(arr.get(i));
      }
    }
  }
}
