/*
 * Shows an ad landing page in a full-screen dialog: a WebView under a header with back and close
 * buttons and a thin progress bar, with its content kept out of the system bars and display
 * cutout. newInstance packs every parameter into the fragment arguments, onCreate copies them into
 * fields, onCreateView builds the whole view tree in code and wires the WebView clients and a
 * download controller, and onViewCreated starts the first load and its timers. Each navigation
 * goes through handleUrlLoading, which reports an interaction event and then either loads the web
 * URL in place or hands the URL to openExternalUrl. Landing-loaded, landing-closed and
 * interaction-closed reports go to AndroidLifecycleHost or DirichletRuntime, each guarded by its
 * own flag so that it is sent at most once per fragment instance.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.network.utils.HttpUtil;
import com.tapsdk.tapad.internal.platform.AndroidLifecycleHost;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.generated.DirichletProtocol;
import com.tapsdk.tapad.internal.runtime.plugin.download.WebViewDownloadController;
import com.tapsdk.tapad.model.entities.DynamicHeader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WebViewDialogFragment extends DialogFragment {
    private static final String TAG = "WebViewDialog";

    /**
     * These keys are shared by newInstance, which writes them, and onCreate, which reads them;
     * changing a key on only one side silently returns the read-side default.
     */
    private static final String ARG_URL = "url";
    private static final String ARG_TITLE = "title";
    private static final String ARG_REQUEST_ID = "request_id";
    private static final String ARG_SESSION_ID = "session_id";
    private static final String ARG_INSTANCE_ID = "instance_id";
    private static final String ARG_SURFACE_ID = "surface_id";
    private static final String ARG_TRACK_ID = "track_id";
    private static final String ARG_TRACK_LANDING = "track_landing";
    private static final String ARG_LANDING_HEADERS = "landing_headers";
    private static final String ARG_AD_TYPE = "ad_type";
    private static final String ARG_PACKAGE_NAME = "package_name";
    private static final String ARG_APP_NAME = "app_name";
    private static final String ARG_APK_MD5 = "apk_md5";
    private static final String ARG_APK_SIZE = "apk_size";
    private static final String ARG_APK_VERIFY_TYPE = "apk_verify_type";

    private ProgressBar mProgressBar;
    private WebView mWebView;
    private ImageView mBackBtn;
    private ImageView mCloseBtn;
    /**
     * The initializers here are the values the fields keep when the fragment has no arguments, or
     * when onCreate finds a key missing.
     */
    private String mLandingUrl = "";
    private String mPackageName = "";
    private String mAppName = "";
    private String mApkMd5 = "";
    /**
     * A value of -1 is what the shorter newInstance overloads pass and what onCreate falls back
     * to; it goes to the download controller unchanged.
     */
    private long mApkSize = -1L;
    private int mApkVerifyType = -1;
    private String mRequestId = "";
    private String mTrackId = "";
    /**
     * A session id of 0 or below turns off every DirichletRuntime event. Instance and surface ids
     * must both be positive before the overload that carries them is used.
     */
    private int mSessionId = -1;
    private int mInstanceId = -1;
    private int mSurfaceId = -1;
    private boolean mTrackLanding;
    /**
     * The list is final and only refilled in onCreate, so it stays empty when no headers were
     * passed.
     */
    private final List<DynamicHeader> mLandingHeaders = new ArrayList<>();
    private AdType mAdType;
    /**
     * Both start times stay 0 until a load actually begins, and elapsedSince turns a 0 start into
     * a 0 duration.
     */
    private long mLoadStartedAtMs;
    private long mOpenStartedAtMs;
    /**
     * These are once-only flags for the three reports; they are never reset, so a fragment
     * instance reports each event at most once.
     */
    private boolean mLandingLoadSent;
    private boolean mLandingCloseSent;
    private boolean mInteractionCloseSent;
    /**
     * This is created only when the WebView was built, so download callbacks and destroy are
     * skipped when it is null.
     */
    private WebViewDownloadController mDownloadController;

    private static final String WEIXIN = "weixin";

    /**
     * This is sent as the open mode of the mini-program event raised for weixin-prefixed URLs.
     */
    private static final int OPEN_MINI_PROGRAM_MODE_INNER_WEB = 2;

    /**
     * The short overloads fill in defaults: no headers, ids of -1, no ad type, empty package
     * strings, and -1 for the APK size and verify type.
     */
    public static WebViewDialogFragment newInstance(String url, String title) {
        return newInstance(url, title, "", "", false, null, -1, -1, -1, null, "", "", "", -1L, -1);
    }

    public static WebViewDialogFragment newInstance(
            String url,
            String title,
            String requestId,
            String trackId,
            boolean trackLanding
    ) {
        return newInstance(url, title, requestId, trackId, trackLanding, null, -1, -1, -1, null, "", "", "", -1L, -1);
    }

    public static WebViewDialogFragment newInstance(
            String url,
            String title,
            String requestId,
            String trackId,
            boolean trackLanding,
            List<DynamicHeader> landingHeaders,
            int sessionId,
            int instanceId,
            int surfaceId,
            AdType adType,
            String packageName,
            String appName,
            String apkMd5,
            long apkSize,
            int apkVerifyType
    ) {
        WebViewDialogFragment fragment = new WebViewDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_REQUEST_ID, requestId);
        args.putString(ARG_TRACK_ID, trackId);
        args.putBoolean(ARG_TRACK_LANDING, trackLanding);
        args.putInt(ARG_SESSION_ID, sessionId);
        args.putInt(ARG_INSTANCE_ID, instanceId);
        args.putInt(ARG_SURFACE_ID, surfaceId);
        // Headers are stored only when there are any. They are copied into an ArrayList because
        // putParcelableArrayList takes that type, and onCreate leaves mLandingHeaders empty when
        // the key is absent.
        if (landingHeaders != null && !landingHeaders.isEmpty()) {
            args.putParcelableArrayList(ARG_LANDING_HEADERS, new ArrayList<DynamicHeader>(landingHeaders));
        }
        if (adType != null) {
            args.putString(ARG_AD_TYPE, adType.name());
        }
        // Null strings are stored as empty, so the package, app name and MD5 fields are never null
        // after onCreate.
        args.putString(ARG_PACKAGE_NAME, packageName == null ? "" : packageName);
        args.putString(ARG_APP_NAME, appName == null ? "" : appName);
        args.putString(ARG_APK_MD5, apkMd5 == null ? "" : apkMd5);
        args.putLong(ARG_APK_SIZE, apkSize);
        args.putInt(ARG_APK_VERIFY_TYPE, apkVerifyType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME drops the dialog frame. The window is only stretched to full screen
        // later, in onStart.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_NoActionBar);
        Bundle args = getArguments();
        if (args != null) {
            mLandingUrl = args.getString(ARG_URL, "");
            mRequestId = args.getString(ARG_REQUEST_ID, "");
            mTrackId = args.getString(ARG_TRACK_ID, "");
            mPackageName = args.getString(ARG_PACKAGE_NAME, "");
            mAppName = args.getString(ARG_APP_NAME, "");
            mApkMd5 = args.getString(ARG_APK_MD5, "");
            mApkSize = args.getLong(ARG_APK_SIZE, -1L);
            mApkVerifyType = args.getInt(ARG_APK_VERIFY_TYPE, -1);
            mTrackLanding = args.getBoolean(ARG_TRACK_LANDING, false);
            mSessionId = args.getInt(ARG_SESSION_ID, -1);
            mInstanceId = args.getInt(ARG_INSTANCE_ID, -1);
            mSurfaceId = args.getInt(ARG_SURFACE_ID, -1);
            ArrayList<DynamicHeader> landingHeaders = args.getParcelableArrayList(ARG_LANDING_HEADERS);
            if (landingHeaders != null) {
                mLandingHeaders.clear();
                mLandingHeaders.addAll(landingHeaders);
            }
            // The ad type is read back with fromWireName, and a missing key reaches it as an empty
            // string.
            mAdType = AdType.fromWireName(args.getString(ARG_AD_TYPE, ""));
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // The root is black while the content column is white. Once safe-area margins are set on
        // the column, the black root shows through in the inset areas such as the status bar
        // strip.
        FrameLayout rootContainer = new FrameLayout(getActivity());
        rootContainer.setBackgroundColor(Color.BLACK);
        rootContainer.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        LinearLayout contentContainer = new LinearLayout(getActivity());
        contentContainer.setOrientation(LinearLayout.VERTICAL);
        contentContainer.setBackgroundColor(Color.WHITE);
        contentContainer.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // The header is 48dp tall, with a 60dp back target pinned left, a 60dp close target pinned
        // right, and a divider along its bottom edge.
        RelativeLayout headerLayout = new RelativeLayout(getActivity());
        headerLayout.setBackgroundColor(Color.WHITE);
        headerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(48)
        ));

        mBackBtn = new ImageView(getActivity());
        mBackBtn.setImageResource(R.drawable.tapad_dirichlet_ic_back);
        mBackBtn.setContentDescription("返回落地页");
        mBackBtn.setScaleType(ImageView.ScaleType.CENTER);
        mBackBtn.setPadding(dp(10), 0, dp(20), 0);
        // Back steps through WebView history first and dismisses only when no history is left or
        // the WebView was never created. From about:blank it skips the failed page behind it.
        mBackBtn.setOnClickListener(v -> {
            if (mWebView != null && "about:blank".equals(mWebView.getUrl())) {
                if (mWebView.canGoBackOrForward(-2)) {
                    mWebView.goBackOrForward(-2);
                } else {
                    dismissAllowingStateLoss();
                }
            } else if (mWebView != null && mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                dismissAllowingStateLoss();
            }
        });
        RelativeLayout.LayoutParams backParams =
                new RelativeLayout.LayoutParams(dp(60), ViewGroup.LayoutParams.MATCH_PARENT);
        backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mBackBtn.setLayoutParams(backParams);
        headerLayout.addView(mBackBtn);

        mCloseBtn = new ImageView(getActivity());
        mCloseBtn.setImageResource(R.drawable.tapad_dirichlet_ic_close);
        mCloseBtn.setContentDescription("关闭落地页");
        mCloseBtn.setScaleType(ImageView.ScaleType.CENTER);
        mCloseBtn.setPadding(dp(20), 0, dp(10), 0);
        // Close dismisses at once, whatever WebView history exists.
        mCloseBtn.setOnClickListener(v -> dismissAllowingStateLoss());
        RelativeLayout.LayoutParams closeParams =
                new RelativeLayout.LayoutParams(dp(60), ViewGroup.LayoutParams.MATCH_PARENT);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mCloseBtn.setLayoutParams(closeParams);
        headerLayout.addView(mCloseBtn);

        View headerBottomLine = new View(getActivity());
        headerBottomLine.setBackgroundColor(Color.parseColor("#EBEFF0"));
        RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                (int) (1.5f * getActivity().getResources().getDisplayMetrics().density)
        );
        lineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        headerBottomLine.setLayoutParams(lineParams);
        headerLayout.addView(headerBottomLine);

        contentContainer.addView(headerLayout);

        // The range 0 to 100 matches the progress values WebChromeClient reports.
        mProgressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);
        LinearLayout.LayoutParams progressParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(3));
        mProgressBar.setLayoutParams(progressParams);
        contentContainer.addView(mProgressBar);

        // FrameLayout params are required here, because applySafeAreaInsets does nothing for a
        // view whose layout params are of any other type.
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        rootContainer.addView(contentContainer, contentParams);

        try {
            // If the WebView cannot be built, only the header is shown and mWebView stays null.
            // Then onViewCreated loads nothing, no download controller is created, and the back
            // button just dismisses.
            mWebView = createWebView(getActivity());
        } catch (RuntimeException e) {
            mProgressBar.setVisibility(View.GONE);
            installSafeAreaInsets(contentContainer);
            return rootContainer;
        }
        LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1
        );
        mWebView.setLayoutParams(webParams);
        mWebView.setBackgroundColor(Color.WHITE);

        WebSettings ws = mWebView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        ws.setAllowContentAccess(true);
        // File URLs are blocked while content-provider URLs stay allowed.
        ws.setAllowFileAccess(false);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
        mWebView.removeJavascriptInterface("accessibility");
        mWebView.removeJavascriptInterface("accessibilityTraversal");

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Both overloads route through handleUrlLoading. A null request or a null URL
                // becomes null, which makes handleUrlLoading return false and the WebView load the
                // URL itself. Web pages of a sub-frame load in their own frame.
                if (request != null && !request.isForMainFrame() && request.getUrl() != null
                        && URLUtil.isNetworkUrl(request.getUrl().toString())) {
                    return false;
                }
                return handleUrlLoading(view, request != null ? request.getUrl() == null ? null : request.getUrl().toString() : null);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only the first finished page that is not about:blank is reported, and the time
                // counts from the moment the first load was started.
                notifyLandingPageLoaded(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // This older callback has no request to test for the main frame, so any error it
                // reports replaces the page with about:blank.
                loadBlankPage();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // A null request is treated as a main-frame failure, while errors on sub-resources
                // leave the page as it is.
                if (request == null || request.isForMainFrame()) {
                    loadBlankPage();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if (request == null || request.isForMainFrame()) {
                    loadBlankPage();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The base WebViewClient implementation cancels the SSL request, and the page is
                // then replaced with about:blank.
                super.onReceivedSslError(view, handler, error);
                loadBlankPage();
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (mProgressBar != null) {
                    mProgressBar.setProgress(newProgress);
                    // The bar hides at 100 and shows again as soon as a new load reports less.
                    mProgressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
                }
            }
        });

        // The listener is set before the controller exists, but both happen in this method, before
        // onViewCreated starts any load.
        mWebView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            if (mDownloadController != null) {
                mDownloadController.handleDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
            }
        });

        contentContainer.addView(mWebView);
        // Insets are installed after the WebView is added, so the margins cover the complete
        // column.
        installSafeAreaInsets(contentContainer);

        // The controller receives the root container and the package and APK fields read in
        // onCreate, plus the instance, surface and session ids.
        mDownloadController = new WebViewDownloadController(
                getActivity(),
                rootContainer,
                mPackageName,
                mAppName,
                mApkMd5,
                mApkSize,
                mApkVerifyType,
                mInstanceId,
                mSurfaceId,
                mSessionId
        );

        return rootContainer;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Timing starts only when a load is really issued; otherwise both start times stay 0 and
        // the close reports carry a duration of 0.
        if (mWebView != null && !TextUtils.isEmpty(mLandingUrl)) {
            mOpenStartedAtMs = System.currentTimeMillis();
            mLoadStartedAtMs = mOpenStartedAtMs;
            loadInitialUrl(mWebView, mLandingUrl, mLandingHeaders);
        }
    }

    @Override
    public void onDestroyView() {
        // The close report goes out before teardown. After that the controller is destroyed, then
        // the WebView is stopped and destroyed; nulling both makes later callbacks such as
        // loadBlankPage do nothing.
        notifyLandingPageClosed();
        if (mDownloadController != null) {
            mDownloadController.destroy();
            mDownloadController = null;
        }
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The close event is posted to the main looper rather than sent inline, so it runs on a
        // later turn; mInteractionCloseSent stops a repeated dismiss from sending it twice.
        new Handler(Looper.getMainLooper()).post(this::notifyInteractionClosed);
    }

    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getActivity();
        Dialog dialog = getDialog();
        // The method returns without changes when the activity is gone or the dialog has no window
        // yet.
        if (activity == null || activity.isDestroyed() || dialog == null || dialog.getWindow() == null) {
            return;
        }

        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        // On P and Q the cutout mode is SHORT_EDGES, and on R and later it is ALWAYS; below P the
        // cutout mode is left unset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.getDecorView().setBackgroundColor(Color.WHITE);
        // The status bar stays visible and is drawn black by the window itself, while the content
        // is kept out of it by the safe-area margins.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.BLACK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.show(WindowInsets.Type.statusBars());
                // An appearance of 0 under the LIGHT_STATUS_BARS mask clears that flag, giving
                // light icons on the black bar; this is the R-and-later counterpart of the flag
                // masking below.
                controller.setSystemBarsAppearance(
                        0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                );
            }
        } else {
            View decorView = window.getDecorView();
            int flags = decorView.getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            // Keep the status bar visible with light (non-dark) icons
            flags &= ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_FULLSCREEN);
            decorView.setSystemUiVisibility(flags);
        }

        // Insets are dispatched again so that installSafeAreaInsets recomputes the margins under
        // the new window flags.
        window.getDecorView().requestApplyInsets();
    }

    public boolean handleUrlLoading(WebView view, String url) {
        if (url == null || url.length() == 0) {
            return false;
        }
        if (url.startsWith(WEIXIN)) {
            notifyMiniProgramSchemeIntercepted();
        }
        trackInnerBrowserAction(url);
        if (url.startsWith("https://") || url.startsWith("http://")) {
            view.loadUrl(url);
            return true;
        } else {
            openExternalUrl(url);
            return true;
        }
    }

    public WebView createWebView(Activity activity) {
        return new WebView(activity);
    }

    public void notifyMiniProgramSchemeIntercepted() {
        dispatchInteractionEvent(3, OPEN_MINI_PROGRAM_MODE_INNER_WEB);
    }

    /**
     * A pending deep-link jump is opened before any launch attempt and is then confirmed or
     * cancelled by its id, so every begin call is matched by exactly one end call. The first
     * attempt parses the URL as an intent URI, adds the BROWSABLE category and clears any explicit
     * component and selector. If that throws, a plain ACTION_VIEW intent on the parsed URI is
     * tried. When the activity is missing or destroyed, the method returns before a jump is begun.
     */
    public void openExternalUrl(String url) {
        Activity activity = getActivity();
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        AndroidLifecycleHost trackingHost = AndroidLifecycleHost.getInstance();
        long pendingId = trackingHost.beginDeepLinkJump(mRequestId, mTrackId, url, mTrackLanding);
        boolean opened = false;
        try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            activity.startActivity(intent);
            opened = true;
        } catch (Exception e) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                opened = true;
            } catch (Exception e2) {
                opened = false;
            }
        }
        if (opened) {
            trackingHost.confirmDeepLinkJump(pendingId);
        } else {
            trackingHost.cancelDeepLinkJump(pendingId);
        }
    }

    /**
     * After onDestroyView clears mWebView, this does nothing.
     */
    private void loadBlankPage() {
        if (mWebView != null) {
            mWebView.loadUrl("about:blank");
        }
    }

    /**
     * Headers are applied only to this first load. When the converted map is empty, the overload
     * without headers is used.
     */
    public static void loadInitialUrl(WebView webView, String url, List<DynamicHeader> headers) {
        Map<String, String> headerMap = HttpUtil.convertDynamicHeaderListToHeaderMap(headers);
        if (headerMap.isEmpty()) {
            webView.loadUrl(url);
            return;
        }
        webView.loadUrl(url, headerMap);
    }

    /**
     * For example, a start of 1000 with the current time at 4500 gives 3500. A start of 0 or below
     * gives 0, and a clock that moved backwards also gives 0 instead of a negative value.
     */
    private long elapsedSince(long startAtMs) {
        if (startAtMs <= 0L) {
            return 0L;
        }
        return Math.max(0L, System.currentTimeMillis() - startAtMs);
    }

    private void notifyLandingPageLoaded(String url) {
        if (mLandingLoadSent || TextUtils.isEmpty(url) || "about:blank".equals(url)) {
            return;
        }
        mLandingLoadSent = true;
        AndroidLifecycleHost.getInstance().recordLandingLoaded(
                mRequestId,
                mTrackId,
                url,
                mTrackLanding,
                elapsedSince(mLoadStartedAtMs)
        );
    }

    /**
     * The report carries the initial landing URL rather than whatever page is showing when the
     * view closes.
     */
    private void notifyLandingPageClosed() {
        if (mLandingCloseSent) {
            return;
        }
        mLandingCloseSent = true;
        AndroidLifecycleHost.getInstance().recordLandingClosed(
                mRequestId,
                mTrackId,
                mLandingUrl,
                mTrackLanding,
                elapsedSince(mOpenStartedAtMs)
        );
    }

    /**
     * The close is sent as action kind 4 with the stay time measured from mOpenStartedAtMs.
     * Nothing is sent without a positive session id, and in that case the flag stays unset.
     */
    private void notifyInteractionClosed() {
        if (mSessionId <= 0 || mInteractionCloseSent) {
            return;
        }
        mInteractionCloseSent = true;
        long stayDuration = elapsedSince(mOpenStartedAtMs);
        // The long duration in ms is capped at Integer.MAX_VALUE, about 24.8 days, before the
        // cast, so it cannot wrap around to a negative value.
        int clampedStayDuration =
                stayDuration > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) stayDuration;
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        if (mInstanceId > 0 && mSurfaceId > 0) {
            runtime.triggerInteractionEvent(
                    mInstanceId, mSurfaceId, 4, mSessionId, clampedStayDuration);
        } else {
            runtime.triggerInteractionEvent(4, mSessionId, clampedStayDuration);
        }
    }

    public void dispatchInteractionEvent(int actionKind, int openMode) {
        dispatchInteractionEvent(actionKind, openMode, null);
    }

    /**
     * Open modes are 3 for http(s), 4 for weixin-prefixed URLs and 2 for any other scheme. The URL
     * itself is passed along as the module id.
     */
    private void trackInnerBrowserAction(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        int openMode;
        if (url.startsWith("https://") || url.startsWith("http://")) {
            openMode = 3;
        } else if (url.startsWith(WEIXIN)) {
            openMode = 4;
        } else {
            openMode = 2;
        }
        dispatchInteractionEvent(
                DirichletProtocol.InteractionEvent.BROWSER_NAVIGATION, openMode, url);
    }

    /**
     * When the session id is not positive, the event is dropped. Otherwise the overload that
     * carries the instance and surface ids is chosen only when both are positive. The module id is
     * null when called through the two-argument form.
     */
    public void dispatchInteractionEvent(int actionKind, int openMode, String moduleId) {
        if (mSessionId <= 0) {
            return;
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        if (mInstanceId > 0 && mSurfaceId > 0) {
            runtime.triggerInteractionEvent(mInstanceId, mSurfaceId, actionKind, mSessionId, openMode, moduleId);
        } else {
            runtime.triggerInteractionEvent(actionKind, mSessionId, openMode, moduleId);
        }
    }

    /**
     * The conversion rounds half up; for example, at density 2.75, dp(3) = (int) (8.25 + 0.5) = 8.
     * It reads getActivity(), so it may only be called while the fragment is attached.
     */
    private int dp(int value) {
        return (int) (value
                * getActivity().getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Margins are recomputed on every insets dispatch, and the insets are returned unchanged. The
     * attach listener asks for one fresh dispatch on the first attach and then removes itself, so
     * later attaches do not repeat it.
     */
    private void installSafeAreaInsets(final View contentContainer) {
        contentContainer.setOnApplyWindowInsetsListener((view, insets) -> {
            int[] safeAreaInsets = resolveSafeAreaInsets(insets);
            applySafeAreaInsets(view, safeAreaInsets[0], safeAreaInsets[1], safeAreaInsets[2], safeAreaInsets[3]);
            return insets;
        });
        contentContainer.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                view.removeOnAttachStateChangeListener(this);
                view.requestApplyInsets();
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
            }
        });
    }

    /**
     * The result is always in the order left, top, right, bottom. On R and later it covers system
     * bars and the display cutout together. Below R it takes, for each side, the larger of the
     * system-window inset and the cutout safe inset; for example, a top bar of 63 with a cutout
     * top of 80 gives 80.
     */
    public static int[] resolveSafeAreaInsets(WindowInsets insets) {
        if (insets == null) {
            return new int[]{0, 0, 0, 0};
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets safeInsets = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
            );
            return new int[]{safeInsets.left, safeInsets.top, safeInsets.right, safeInsets.bottom};
        }

        int left = Math.max(0, insets.getSystemWindowInsetLeft());
        int top = Math.max(0, insets.getSystemWindowInsetTop());
        int right = Math.max(0, insets.getSystemWindowInsetRight());
        int bottom = Math.max(0, insets.getSystemWindowInsetBottom());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
            left = Math.max(left, insets.getDisplayCutout().getSafeInsetLeft());
            top = Math.max(top, insets.getDisplayCutout().getSafeInsetTop());
            right = Math.max(right, insets.getDisplayCutout().getSafeInsetRight());
            bottom = Math.max(bottom, insets.getDisplayCutout().getSafeInsetBottom());
        }
        return new int[]{left, top, right, bottom};
    }

    /**
     * Negative values are clamped to 0. When the margins are already equal, the method returns
     * early, which skips the layout request that setLayoutParams would trigger on each repeated
     * dispatch.
     */
    public static void applySafeAreaInsets(View view, int left, int top, int right, int bottom) {
        if (view == null || !(view.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        int normalizedLeft = Math.max(0, left);
        int normalizedTop = Math.max(0, top);
        int normalizedRight = Math.max(0, right);
        int normalizedBottom = Math.max(0, bottom);
        if (params.leftMargin == normalizedLeft
                && params.topMargin == normalizedTop
                && params.rightMargin == normalizedRight
                && params.bottomMargin == normalizedBottom) {
            return;
        }
        params.setMargins(normalizedLeft, normalizedTop, normalizedRight, normalizedBottom);
        view.setLayoutParams(params);
    }

}
