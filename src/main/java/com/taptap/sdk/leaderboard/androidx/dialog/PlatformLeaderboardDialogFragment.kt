/*
 * Shows a leaderboard web page in a full-screen platform DialogFragment on top of a host Activity.
 * The arguments travel as a JSON string in the fragment bundle and are decoded in onCreate.
 * onViewCreated builds the web view and its JS bridge handlers, collects the view model's web view
 * state into it on a per-view MainScope, and then asks the view model for the leaderboard URL.
 * While the fragment is started, a HostBackGuard sends the host Activity's back presses to hide().
 * Storage permission requests from the save-image bridge wait on a CompletableDeferred, which
 * onRequestPermissionsResult or view teardown completes.
 */
package com.taptap.sdk.leaderboard.androidx.dialog

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
import android.app.FragmentManager
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.taptap.sdk.components.androidx.immersive.ImmersiveUtils
import com.taptap.sdk.components.androidx.webview.TapSDKWebViewFactory
import com.taptap.sdk.components.androidx.webview.TapSDKWebViewProgress
import com.taptap.sdk.components.androidx.webview.TapSDKWebViewProgress.ProgressWebViewContainer
import com.taptap.sdk.components.androidx.webview.inteceptor.DefaultInterceptor
import com.taptap.sdk.components.androidx.webview.inteceptor.RealChain
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.NativeCloseHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.OpenUserProfileDialogHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.SaveImageHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.ShareImageHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.TapSdkCommonParamsHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.TapSdkEnvHandler
import com.taptap.sdk.kit.internal.extensions.gone
import com.taptap.sdk.kit.internal.extensions.setDebounceClickListener
import com.taptap.sdk.kit.internal.extensions.visible
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.leaderboard.LeaderboardInitializeTask
import com.taptap.sdk.leaderboard.androidx.LeaderboardFactory
import com.taptap.sdk.leaderboard.androidx.R
import com.taptap.sdk.leaderboard.androidx.TapTapLeaderboard
import com.taptap.sdk.leaderboard.androidx.databinding.DialogFragmentLeaderboardBinding
import com.taptap.sdk.leaderboard.androidx.viewmodel.LeaderboardViewModel
import com.taptap.sdk.leaderboard.data.model.LeaderboardDialogArguments
import com.taptap.sdk.leaderboard.ui.ILeaderboardDialogFragment
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class PlatformLeaderboardDialogFragment : DialogFragment(), ILeaderboardDialogFragment {

    /**
     * Set only in onCreate when the bundle carries EXTRA_ARGUMENTS, and loadData reads it, so the
     * fragment needs the arguments that newInstance writes.
     */
    private lateinit var dialogArgs: LeaderboardDialogArguments

    /**
     * The fragment owns this store itself and clears it only in onDestroy, so the view model
     * outlasts view recreation within one fragment instance.
     */
    private val viewModelStore = ViewModelStore()
    /**
     * Created lazily on first access, which is setupObservers and then loadData in onViewCreated,
     * with a factory built from the SDK options.
     */
    private val viewModel by lazy {
        ViewModelProvider(
            viewModelStore,
            LeaderboardFactory(LeaderboardInitializeTask.sdkOptions)
        )[LeaderboardViewModel::class.java]
    }
    /**
     * Null when no login service can be injected, in which case getAccessTokenByLoginService hands
     * no token to the page.
     */
    private val loginService: LoginService? by lazy { ServiceManagerComponent.injectOrNull() }
    private var progressWebViewContainer: ProgressWebViewContainer? = null
    /**
     * Created per view in onViewCreated and cancelled in onDestroyView, which also stops the web
     * view state collector.
     */
    private var scope: CoroutineScope? = null
    private var saveImageHandler: SaveImageHandler? = null
    private var hostBackGuard: HostBackGuard? = null
    /**
     * Holds at most one pending request, because every new request first completes the previous
     * one with false.
     */
    private var permissionDeferred: CompletableDeferred<Boolean>? = null

    private var _binding: DialogFragmentLeaderboardBinding? = null
    /**
     * Throws outside the view lifetime, so callbacks that can arrive later read _binding directly
     * instead.
     */
    private val binding get() = checkNotNull(_binding) { "DialogFragmentLeaderboardBinding is only valid between onCreateView and onDestroyView." }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(
            STYLE_NO_TITLE,
            R.style.com_taptap_sdk_leaderboard_androidx_fullscreen_dialog
        )
        // Decodes the JSON string that newInstance stored, and leaves dialogArgs unset when the
        // bundle or key is absent.
        arguments?.getString(EXTRA_ARGUMENTS)?.let {
            dialogArgs = TapJson.json.decodeFromString(it)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The window style is applied here and again in onStart.
        applyWindowStyle(dialog.window)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return DialogFragmentLeaderboardBinding.inflate(inflater, container, false).also {
            _binding = it
        }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without an attached Activity nothing is built: no scope, no handlers, no load.
        val host = activity ?: return
        val leaderboardScope = MainScope()
        scope = leaderboardScope
        // The handler asks this fragment for runtime permission through requestPermission and is
        // kept so that onDestroyView can clean it up.
        SaveImageHandler("saveImage", host).also { handler ->
            handler.setPermissionRequester(::requestPermission)
            saveImageHandler = handler
        }.let { handler ->
            setupObservers(configureWebviewContainer(host, handler), leaderboardScope)
        }
        // Called after the collector is launched; the URL arrives through webViewState, not as a
        // return value.
        loadData()
        binding.leaderboardWebClose.setDebounceClickListener {
            hide()
        }
    }

    override fun onStart() {
        // Applied before super.onStart, where DialogFragment shows the dialog, so the attributes
        // are in place when the window appears.
        applyWindowStyle(dialog?.window)
        super.onStart()
        // Installed on every start; installHostBackGuard returns early when a guard already
        // exists.
        installHostBackGuard()
    }

    override fun onStop() {
        // Removed on stop so that the host handles back presses normally while the dialog is not
        // started.
        uninstallHostBackGuard()
        super.onStop()
    }

    override fun onDestroyView() {
        uninstallHostBackGuard()
        // The teardown releases the bridge handler and the web view first, then cancels the scope,
        // so no collector still writes into a destroyed web view.
        saveImageHandler?.cleanup()
        saveImageHandler = null
        progressWebViewContainer?.cleanup()
        progressWebViewContainer?.destroy()
        progressWebViewContainer = null
        scope?.cancel()
        scope = null
        // Resumes any coroutine still waiting in requestPermission with false instead of leaving
        // it suspended.
        completePermission(false)
        _binding = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Clearing the store calls onCleared on the view model, which ends it together with the
        // fragment.
        viewModelStore.clear()
        super.onDestroy()
    }

    /**
     * Goes through the same tag check as the companion show, so nothing happens while a
     * leaderboard dialog is already added.
     */
    override fun show(activity: android.app.Activity) {
        activity.dispatchOnUiThread {
            Companion.show(activity.fragmentManager, this)
        }
    }

    override fun hide() {
        // Allows state loss, so the back guard, bridge callbacks or the progress bar's close
        // action can dismiss even after the host has saved its state.
        dismissAllowingStateLoss()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_STORAGE_PERMISSION) {
            return
        }
        // Only the first result counts; an empty array, as from a cancelled prompt, yields null
        // and therefore false.
        completePermission(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
    }

    private suspend fun requestPermission(permission: String): Boolean {
        // Any permission other than external storage write is refused without prompting.
        if (permission != Manifest.permission.WRITE_EXTERNAL_STORAGE) {
            return false
        }

        val host = activity ?: return false
        // An already granted permission returns true without showing a system prompt.
        if (host.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true
        }
        // requestPermissions needs the fragment to be attached, so a detached fragment answers
        // false.
        if (!isAdded) {
            return false
        }

        // Settles an earlier waiter with false before a new deferred takes its place.
        completePermission(false)
        val deferred = CompletableDeferred<Boolean>()
        permissionDeferred = deferred
        return try {
            @Suppress("DEPRECATION")
            requestPermissions(arrayOf(permission), REQUEST_STORAGE_PERMISSION)
            deferred.await()
        } catch (e: Throwable) {
            // The identity check stops a stale request from completing a newer request's deferred.
            if (permissionDeferred === deferred) completePermission(false)
            // Cancellation is rethrown so the caller's coroutine cancels; any other failure
            // becomes a plain false.
            if (e is CancellationException) throw e
            false
        }
    }

    private fun completePermission(granted: Boolean) {
        // complete does nothing on a deferred that is already completed, so repeated calls are
        // harmless.
        permissionDeferred?.complete(granted)
        permissionDeferred = null
    }

    private fun setupObservers(webView: WebView, scope: CoroutineScope) {
        scope.launch {
            // Keeps pushing each new state into the web view until the scope is cancelled.
            viewModel.webViewState.collect(WebViewStateCollector(webView))
        }
    }

    private fun loadData() {
        viewModel.getLeaderboardUrl(dialogArgs.leaderboardId, dialogArgs.collection)
    }

    /**
     * Builds the web view, registers each JS bridge handler under its name, wraps the web view in
     * a progress container whose close action hides the dialog, and adds that container to the
     * layout.
     */
    private fun configureWebviewContainer(host: Activity, saveImageHandler: SaveImageHandler): WebView {
        // Construct TapSDKWebView
        return TapSDKWebViewFactory.create(host.applicationContext)
            .applyTapSDKBasicSettings()
            .withDefaultWebViewClient(RealChain(listOf(DefaultInterceptor())))
            .withDefaultWebChromeClient()
            .withCookies("https://www.web-host.example/", hashMapOf("skip_captcha" to "1"))
            .withWebContentsDebuggingEnabled(false)
            .registerJSBridgeHandler(saveImageHandler)
            .registerJSBridgeHandler(
                ShareImageHandler(
                    "openImgShareWindow", host,
                    shareImageSuccess,
                    shareImageFailure
                )
            )
            .registerJSBridgeHandler(
                NativeCloseHandler(
                    "showNativeClose",
                    host
                ) {
                    // Uses the nullable binding because the page can call this after the view has
                    // been destroyed.
                    _binding?.let { binding ->
                        if (it) binding.leaderboardWebClose.visible()
                        else binding.leaderboardWebClose.gone()
                    }
                }
            )
            .registerJSBridgeHandler(
                OpenUserProfileDialogHandler("openTapUserCard", host, OpenUserProfileCallback(host))
            )
            .registerJSBridgeHandler(
                TapSdkEnvHandler(
                    "tapEnv",
                    host,
                    LeaderboardInitializeTask.sdkOptions,
                    TapTapLeaderboard.shareCallback != null
                )
            )
            .registerJSBridgeHandler(
                TapSdkCommonParamsHandler(
                    "getCommonParams",
                    host,
                    LeaderboardInitializeTask.sdkOptions,
                    getAccessTokenByLoginService(loginService)
                )
            )
            .build()
            .also { webView ->
                val container = TapSDKWebViewProgress.wrapWithProgressBar(host, webView, { hide() }, true)
                // Kept so that onDestroyView can clean up and destroy the container.
                progressWebViewContainer = container
                binding.webViewContainer.addView(container, MATCH_PARENT, MATCH_PARENT)
            }
    }

    /**
     * Evaluated once while the web view is configured, so a login that happens later does not
     * change the token given to getCommonParams.
     */
    private fun getAccessTokenByLoginService(loginService: LoginService?): String? {
        loginService ?: return null
        val account = loginService.getCurrentTapAccount() ?: return null
        // Gives null when there is no current account or the account has no SDK token; otherwise
        // gives the token encoded as a JSON string.
        return account.sdkToken?.let { sdkToken ->
            Json.encodeToString(sdkToken)
        }
    }

    /**
     * Intercepts back presses on the host Activity only while this dialog is shown.
     */
    private fun installHostBackGuard() {
        val host = activity ?: return
        // Prevents stacked wrappers when onStart runs again without an onStop in between.
        if (hostBackGuard != null) return
        hostBackGuard = HostBackGuard(host) {
            hide()
        }.also { it.install() }
    }

    private fun uninstallHostBackGuard() {
        hostBackGuard?.uninstall()
        hostBackGuard = null
    }

    private fun applyWindowStyle(window: Window?) {
        window ?: return
        window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        // With this mask, hardware acceleration and not-focusable are set, while dim-behind sits
        // in the mask but not in the flags and is therefore cleared.
        window.setFlags(
            /* flags = */ WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED or
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            /* mask = */ WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED or
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND
        )
        val attributes = window.attributes
        attributes.width = MATCH_PARENT
        attributes.height = MATCH_PARENT
        // Removes any dimming together with the cleared dim-behind flag, so the host stays fully
        // visible behind the transparent background.
        attributes.dimAmount = 0.0f
        window.attributes = attributes
        window.setLayout(MATCH_PARENT, MATCH_PARENT)
        ImmersiveUtils.applyImmersiveSettgings(window)
    }

    companion object {
        /**
         * The request code that onRequestPermissionsResult matches before completing the pending
         * deferred.
         */
        private const val REQUEST_STORAGE_PERMISSION = 1001
        /**
         * The single fragment tag used by the duplicate check in show.
         */
        private const val TAG = "com_taptap_sdk_leaderboard_androidx_platform_leaderboard_dialog"
        private const val EXTRA_ARGUMENTS = "extra_com_taptap_sdk_leaderboard_androidx_leaderboard"

        fun newInstance(arguments: LeaderboardDialogArguments): PlatformLeaderboardDialogFragment {
            return PlatformLeaderboardDialogFragment().apply {
                this.arguments = Bundle().apply {
                    // Serialized to a string here and decoded with TapJson in onCreate.
                    putString(EXTRA_ARGUMENTS, Json.encodeToString(arguments))
                }
            }
        }

        fun show(activity: android.app.Activity, arguments: LeaderboardDialogArguments) {
            activity.dispatchOnUiThread {
                show(activity.fragmentManager, newInstance(arguments))
            }
        }

        private fun show(fragmentManager: FragmentManager, fragment: PlatformLeaderboardDialogFragment) {
            // Flushes pending adds so that a fragment committed just before is found by the tag
            // lookup; otherwise two quick calls could both add a dialog.
            fragmentManager.executePendingTransactions()
            if (fragmentManager.findFragmentByTag(TAG) != null) return
            fragmentManager.beginTransaction().add(fragment, TAG)
                .commitAllowingStateLoss()
        }

        /**
         * Drops the action when the Activity is finishing or destroyed, runs it inline on the main
         * thread, and otherwise posts it with runOnUiThread.
         */
        private fun Activity.dispatchOnUiThread(action: Runnable) {
            val task = Runnable {
                when {
                    isFinishing -> return@Runnable
                    isDestroyed -> return@Runnable
                    else -> action.run()
                }
            }
            if (Looper.myLooper() == Looper.getMainLooper()) {
                task.run()
            } else {
                runOnUiThread(task)
            }
        }
    }

    private class HostBackGuard(
        private val activity: Activity,
        private val onBack: () -> Unit,
    ) {
        /**
         * Captured at construction; install wraps this callback and uninstall puts it back.
         */
        private val originalCallback: Window.Callback? = activity.window?.callback
        private var installedCallback: Window.Callback? = null
        private var backInvokedCallback: OnBackInvokedCallback? = null

        fun install() {
            // Does nothing when the window or its callback is null, so uninstall then has nothing
            // to restore.
            val window = activity.window ?: return
            val original = originalCallback ?: return
            // Wraps the host's window callback so back key presses close this dialog
            val guardedCallback = object : Window.Callback by original {
                // Consumes both the down and the up back events so the host never sees them, and
                // calls onBack only on the up event, once per press.
                override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                    if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                        if (event.action == KeyEvent.ACTION_UP) {
                            onBack()
                        }
                        return true
                    }
                    // Every other key passes through to the host's callback unchanged.
                    return original.dispatchKeyEvent(event)
                }
            }
            window.callback = guardedCallback
            installedCallback = guardedCallback

            // On API 33 and later back can come through OnBackInvokedDispatcher instead of key
            // events, and overlay priority places this callback ahead of default ones.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val callback = OnBackInvokedCallback { onBack() }
                activity.onBackInvokedDispatcher.registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_OVERLAY,
                    callback
                )
                backInvokedCallback = callback
            }
        }

        fun uninstall() {
            activity.window?.let { window ->
                if (installedCallback != null && window.callback == installedCallback) {
                    window.callback = originalCallback
                }
            }
            installedCallback = null

            val callback = backInvokedCallback
            if (callback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Failures while unregistering are swallowed, and the reference is cleared either
                // way.
                runCatching {
                    activity.onBackInvokedDispatcher.unregisterOnBackInvokedCallback(callback)
                }
            }
            backInvokedCallback = null
        }
    }
}
