/*
 * Gets the device OAID from the MSA SDK, reached only by reflection, so a missing SDK gives an
 * error result rather than a crash. init checks its arguments on the caller thread, then on an IO
 * thread finds the SDK classes, checks the asset certificate and sets ready. fetchOAID refuses to
 * run until ready is set. A fetch puts a task on a two-thread daemon pool; the task calls InitSdk
 * with a proxy listener and waits on a latch for the callback. A second pooled task waits on that
 * future a second longer and posts the result to the main thread. SDK availability is cached in
 * static fields shared by all instances.
 */
package com.tapsdk.tapad.internal.oaid;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.Constants;
import com.tapsdk.tapad.internal.util.ExpTwoTuple;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * MSA（移动安全联盟）OAID 客户端
 *
 */
public class ExpOAIDClient {
    private static final long DEFAULT_INIT_TIMEOUT_MS = 300L;
    /**
     * Default latch wait for the OAID callback; the outer waiter allows this plus 1000 ms, 10000
     * ms in all.
     */
    private static final long DEFAULT_FETCH_TIMEOUT_MS = 9000L;
    private static final String TAG = "ExpOAIDClient";

    /**
     * Two threads let a fetch task and the task waiting on its future run at the same time; daemon
     * threads do not keep the process alive.
     */
    private static final ExecutorService OAID_EXECUTOR = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "TapAd-OAID");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    /**
     * 缓存 OAID SDK 是否可用的判定结果，避免重复反射调用
     */
    private static volatile Boolean oaidSdkAvailable = null;

    /**
     * 标记 OAID SDK 不可用的情况是否已记录过
     */
    private static volatile boolean oaidSdkCheckLogged = false;

    /**
     * Classes resolved by prepareSDK on this instance; the fetch task and extractOAIDFromCallback
     * use them through reflection.
     */
    private Class<?> midSDKHelper;
    private Class<?> identifyListener;
    private Class<?> idSupplier;
    private Class<?> jLibrary;
    /**
     * ready is true only after classes and certificate both passed; initialized is true after any
     * finished init attempt, failed or not.
     */
    private boolean ready = false;
    private boolean initialized = false;
    /**
     * midSDKHelper's InitCert(Context, String) when the SDK has one; null makes checkCertificate
     * pass without a certificate.
     */
    private Method loadCertMethod = null;
    /**
     * Shared result returned by every successful init, including the early return in init.
     */
    public OAIDResult initSuccessResult = new OAIDResult.Builder().withResponseCode(Constants.OAIDErrorCode.OK).withMessage("NO ERROR").build();

    public ExpOAIDClient() {

    }

    /**
     * Passes when the SDK lacks InitCert. Otherwise the asset PEM must be non-empty and InitCert,
     * called statically, must return null or true; any exception fails the check.
     */
    private boolean checkCertificate(Context context) {
        if (loadCertMethod == null) {
            return true;
        }

        try {
            String pem = loadPemFromAssetFile(context);
            if (TextUtils.isEmpty(pem)) {
                return false;
            }

            Object result = loadCertMethod.invoke(null, context, pem);
            return result == null || (boolean) result;
        } catch (Throwable e) {
            return false;
        }
    }

    private OAIDResult createErrorResult(int responseCode, String message) {
        return new OAIDResult.Builder()
                .withResponseCode(responseCode)
                .withMessage(message)
                .build();
    }

    /**
     * Runs on an OAID_EXECUTOR thread. It calls InitSdk with a proxy that implements the SDK
     * listener, then blocks on a one-count latch that the proxy releases when it sees a non-empty
     * OAID or an error. A null return, or a code other than OK or RESULT_DELAY, ends the task at
     * once with an interface error and empty content.
     */
    private Callable<ExpTwoTuple<OAIDResult, String>> createFetchTask(Context context, long fetchTimeout) {
        return () -> {
            CountDownLatch countDownLatch = new CountDownLatch(1);
            StringBuilder oaid = new StringBuilder();
            OAIDResult.Builder builder = new OAIDResult.Builder();

            InvocationHandler mdidInvocationHandler = createOAIDCallbackHandler(countDownLatch, oaid, builder);

            try {
                Method initSdk = midSDKHelper.getDeclaredMethod("InitSdk", Context.class, boolean.class, identifyListener);
                Object handler = Proxy.newProxyInstance(context.getClassLoader(), new Class[]{identifyListener}, mdidInvocationHandler);
                Object result = initSdk.invoke(null, context, true, handler);
                if (result == null) {
                    builder.withResponseCode(Constants.OAIDErrorCode.OAID_CLIENT_FETCH_MSA_INTERFACE_ERROR_2).withMessage("MSA interface error");
                    return ExpTwoTuple.create(builder.build(), "");
                }
                int errCode = (int) result;
                if (Constants.MSAOAIDErrorCode.INIT_ERROR_RESULT_DELAY != errCode
                        && Constants.MSAOAIDErrorCode.INIT_RESULT_OK != errCode) {
                    countDownLatch.countDown();
                    builder.withResponseCode(Constants.OAIDErrorCode.OAID_CLIENT_FETCH_MSA_INTERFACE_ERROR_1).withMessage(getMSAErrorMessage(errCode));
                    return ExpTwoTuple.create(builder.build(), "");
                }
            } catch (Throwable e) {
                countDownLatch.countDown();
                builder.withResponseCode(Constants.OAIDErrorCode.OAID_CLIENT_FETCH_MSA_INTERFACE_ERROR_2).withMessage("MSA interface error");
                return ExpTwoTuple.create(builder.build(), "");
            }

            // Blocks this pool thread for up to fetchTimeout; an interrupt from cancel(true)
            // throws out of the task.
            boolean fetchSuccess = countDownLatch.await(fetchTimeout, TimeUnit.MILLISECONDS);

            // Released in time with an OAID: the code the callback set stands. Released without
            // one, for an invalid OAID: the callback's error code stands. Not released: a timeout
            // result; e.g. a callback reporting no support yields an empty OAID, never counts
            // down, and the task waits the full 9000 ms.
            if (fetchSuccess && oaid.length() > 0) {
                if (builder.build().getResponseCode() == Constants.OAIDErrorCode.OK) {
                    builder.withResponseCode(Constants.OAIDErrorCode.OK).withMessage("NO ERROR");
                }
            } else if (!fetchSuccess) {
                builder.withResponseCode(Constants.OAIDErrorCode.OAID_CLIENT_FETCH_TIMEOUT).withMessage("OAID client fetch timeout");
            }

            return ExpTwoTuple.create(builder.build(), oaid.toString());
        };
    }

    /**
     * Runs on an IO thread through handleInitTaskExecution. Both failure paths still set
     * initialized but leave ready false, so fetchOAID keeps refusing and a later init runs this
     * work again.
     */
    private Callable<OAIDResult> createInitTask(Context context) {
        return () -> {
            boolean sdkSupport = prepareSDK(context);
            if (!sdkSupport) {
                initialized = true;
                return createErrorResult(Constants.OAIDErrorCode.OAID_CLIENT_MSA_CONFIGURATION_ERROR, "The MSA OAID SDK is Not imported into the project / UnSupported MSA OAID SDK version");
            }

            boolean certOK = checkCertificate(context);
            if (!certOK) {
                initialized = true;
                return createErrorResult(Constants.OAIDErrorCode.OAID_CLIENT_INIT_CERTIFICATE_CONFIGURATION_FAIL, "The certificate configuration is abnormal; Pls check certificate file name is ${packageName}.cert.pem and file is placed in the src/main/assets");
            }

            ready = true;
            initialized = true;
            return initSuccessResult;
        };
    }

    /**
     * Every method invoked on the proxy lands here and returns null. A valid OAID is sanitized and
     * appended with an OK code, and a non-empty invalid one sets OAID_INVALID_RESULT. The latch is
     * released for any non-empty raw value, and any throw sets the timeout code and releases it
     * too.
     */
    private InvocationHandler createOAIDCallbackHandler(
            CountDownLatch countDownLatch,
            StringBuilder oaid,
            OAIDResult.Builder builder) {
        return (proxy, method, args) -> {
            try {
                String rawOaid = extractOAIDFromCallback(method, args);

                if (OaidValidator.isValid(rawOaid)) {
                    oaid.append(OaidValidator.sanitize(rawOaid));
                    builder.withResponseCode(Constants.OAIDErrorCode.OK).withMessage("NO ERROR");
                } else if (!TextUtils.isEmpty(rawOaid)) {
                    builder.withResponseCode(Constants.OAIDErrorCode.OAID_INVALID_RESULT).withMessage("OAID client fetch result is invalid");
                }
                if (rawOaid != null && rawOaid.length() > 0) {
                    countDownLatch.countDown();
                }
            } catch (Throwable e) {
                setFetchError(builder, Constants.OAIDErrorCode.OAID_CLIENT_FETCH_TIMEOUT, "OAID client fetch timeout");
                countDownLatch.countDown();
            }
            return null;
        };
    }

    /**
     * Handles two listener shapes: OnSupport(boolean, supplier) reads getOAID only when the flag
     * is true, and onSupport(supplier) reads it from the first argument. Any other method name, or
     * missing arguments, gives an empty string.
     */
    private String extractOAIDFromCallback(Method method, Object[] args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        String methodName = method.getName();
        if ("OnSupport".equals(methodName)) {
            if (args == null || args.length <= 0 || !(boolean) args[0]) {
                return "";
            }
            Method getOAID = idSupplier.getDeclaredMethod("getOAID");
            return (String) getOAID.invoke(args[1]);
        } else if ("onSupport".equals(methodName)) {
            if (args == null || args.length <= 0) {
                return "";
            }
            Method getOAID = idSupplier.getDeclaredMethod("getOAID");
            return (String) getOAID.invoke(args[0]);
        }
        return "";
    }

    /**
     * The waiter allows fetchTimeout plus 1000 ms, 10000 ms by default, which leaves room for the
     * task's own 9000 ms timeout result. If the waiter times out, the task is cancelled with
     * interruption and a timeout result is sent. Any other failure, including an exception thrown
     * by the task, is reported as interrupted, and each path posts one listener call to the main
     * thread.
     */
    private void handleFetchTaskExecution(
            Callable<ExpTwoTuple<OAIDResult, String>> task,
            long fetchTimeout,
            FetchOAIDListener listener,
            Context context) {
        Future<ExpTwoTuple<OAIDResult, String>> oaidResultFuture = OAID_EXECUTOR.submit(task);
        OAID_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ExpTwoTuple<OAIDResult, String> oaidResultAndContent =
                            oaidResultFuture.get(
                                    fetchTimeout + 1000, TimeUnit.MILLISECONDS);
                    AsyncExecutor.runOnMain(() -> listener.onResult(oaidResultAndContent.paramA, oaidResultAndContent.paramB));
                } catch (TimeoutException e) {
                    oaidResultFuture.cancel(true);
                    OAIDResult errorResult = createErrorResult(Constants.OAIDErrorCode.OAID_CLIENT_FETCH_TIMEOUT, "OAID client fetch timeout");
                    AsyncExecutor.runOnMain(() -> listener.onResult(errorResult, ""));
                } catch (Exception e) {
                    oaidResultFuture.cancel(true);
                    OAIDResult errorResult = createErrorResult(Constants.OAIDErrorCode.OAID_CLIENT_FETCH_INTERRUPTED, "OAID client fetch interrupted");
                    AsyncExecutor.runOnMain(() -> listener.onResult(errorResult, ""));
                }
            }
        });
    }

    /**
     * Any exception from the init task becomes an OAID_CLIENT_INIT_INTERRUPTED result instead of
     * reaching the listener as an exception.
     */
    private void handleInitTaskExecution(Callable<OAIDResult> task, InitListener listener) {
        AsyncExecutor.executeIO(task, new AsyncExecutor.ResultCallback<OAIDResult>() {
            @Override
            public void onSuccess(OAIDResult result) {
                listener.onResult(result);
            }

            @Override
            public void onError(Exception error) {
                listener.onResult(createErrorResult(Constants.OAIDErrorCode.OAID_CLIENT_INIT_INTERRUPTED, "OAID client init interrupted"));
            }
        });
    }

    /**
     * Reads assets/<packageName>.cert.pem line by line and rejoins the lines with '\n', so a
     * non-empty result ends with a newline and CRLF line ends become LF. A missing file or any
     * read error returns an empty string, and close errors are ignored.
     */
    public static String loadPemFromAssetFile(Context context) {
        InputStream is = null;
        BufferedReader reader = null;
        try {
            is = context.getAssets().open(context.getPackageName() + ".cert.pem"); // 使用assets打开证书文件
            reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }

            return sb.toString();
        } catch (Exception e) {
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
        return "";
    }

    /**
     * Any unlisted code maps to an empty message.
     */
    private static String getMSAErrorMessage(int errorCode) {
        // 将返回码与错误原因关联起来
        String reason = "";
        switch (errorCode) {
            case Constants.MSAOAIDErrorCode.INIT_ERROR_MANUFACTURER_NO_SUPPORT:
                reason = "Unsupported manufactures";
                break;
            case Constants.MSAOAIDErrorCode.INIT_ERROR_DEVICE_NO_SUPPORT:
                reason = "UnSupported devices";
                break;
            case Constants.MSAOAIDErrorCode.INIT_ERROR_LOAD_CONFIG_FILE:
                reason = "Load certificate error.Pls confirm msa certificate";
                break;
            case Constants.MSAOAIDErrorCode.INIT_ERROR_HELPER_CALL_ERROR:
                reason = "Call msa sdk error";
                break;
        }
        return reason;
    }

    /**
     * 准备 SDK 依赖：MSA SDK、JLibrary 初始化
     * <p>
     * 已缓存的判定结果保存在 {@link #oaidSdkAvailable} 中，命中时直接返回。
     * 任一 Listener / Supplier 变体加载成功即返回可用。
     * </p>
     *
     * @return SDK 是否可用
     */
    private boolean prepareSDK(Context context) {
        // 缓存命中：直接返回，避免重复反射
        if (oaidSdkAvailable != null) {
            if (!oaidSdkAvailable && !oaidSdkCheckLogged) {
                oaidSdkCheckLogged = true;
            }
            return oaidSdkAvailable;
        }

        // 反射加载 MSA SDK
        try {
            // A missing helper class caches unavailability, so later calls on any instance return
            // false without reflection.
            midSDKHelper = Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
        } catch (Throwable e) {
            oaidSdkAvailable = false;
            if (!oaidSdkCheckLogged) {
                oaidSdkCheckLogged = true;
            }
            return false;
        }
        try {
            loadCertMethod = midSDKHelper.getMethod("InitCert", Context.class, String.class);
        } catch (NoSuchMethodException e) {
            // 部分 SDK 版本不存在该方法，此时跳过证书校验
        }

        // 反射加载 Listener 和 Supplier 类，依次尝试各 SDK 版本
        try {
            // Three name sets are tried in turn; the first whose classes all load returns true at
            // once, without writing oaidSdkAvailable.
            identifyListener = Class.forName("com.bun.miitmdid.interfaces.IIdentifierListener");
            idSupplier = Class.forName("com.bun.miitmdid.interfaces.IdSupplier");
            return true;
        } catch (Exception e) {
            try {
                identifyListener = Class.forName("com.bun.supplier.IIdentifierListener");
                idSupplier = Class.forName("com.bun.supplier.IdSupplier");
                jLibrary = Class.forName("com.bun.miitmdid.core.JLibrary");
                return true;
            } catch (Exception ex) {
                try {
                    identifyListener = Class.forName("com.bun.miitmdid.core.IIdentifierListener");
                    idSupplier = Class.forName("com.bun.miitmdid.supplier.IdSupplier");
                    jLibrary = Class.forName("com.bun.miitmdid.core.JLibrary");
                    return true;
                } catch (Exception ex1) {
                    // 所有变体均失败
                }
            }
        }

        // 初始化 JLibrary（如果需要）
        if (jLibrary != null) {
            try {
                Method initEntry = jLibrary.getDeclaredMethod("InitEntry", Context.class);
                initEntry.invoke(null, context);
            } catch (Throwable e) {
                oaidSdkAvailable = false;
                return false;
            }
        }

        // 最终判定
        boolean available = midSDKHelper != null && identifyListener != null && idSupplier != null;
        // Reached only when every name set threw; fields set by a set that failed part way remain,
        // so the result depends on which classes did load.
        oaidSdkAvailable = available;
        if (!available && !oaidSdkCheckLogged) {
            oaidSdkCheckLogged = true;
        }
        return available;
    }

    /**
     * A null listener throws because there is nothing to report to, and a null context is reported
     * with code -1; a null return means the arguments are usable.
     */
    private OAIDResult validateInitParams(InitListener listener, Context context) {
        if (listener == null) {
            throw new RuntimeException("initListener is null");
        }
        if (context == null) {
            return createErrorResult(-1, "context is null");
        }
        return null;
    }

    private void setFetchError(OAIDResult.Builder builder, int responseCode, String message) {
        builder.withResponseCode(responseCode).withMessage(message);
    }

    // ==================== 公共 API ====================

    public boolean isReady() {
        return ready;
    }

    /**
     * 初始化 OAID 客户端
     *
     * <p>本地校验在调用线程同步完成（快速失败），SDK 准备和证书校验在 IO 线程异步完成。
     */
    public void init(InitListener listener, Context context) {
        OAIDResult validationError = validateInitParams(listener, context);
        if (validationError != null) {
            listener.onResult(validationError);
            return;
        }

        // An instance already ready answers on the caller thread with the shared success result;
        // otherwise the full init task runs again.
        if (initialized && ready) {
            listener.onResult(initSuccessResult);
            return;
        }

        handleInitTaskExecution(createInitTask(context), listener);
    }

    /**
     * 异步获取 OAID
     */
    public void fetchOAID(FetchOAIDListener listener, Context context) {
        if (listener == null) {
            throw new RuntimeException("fetchOAIDListener is null");
        }
        if (context == null) {
            listener.onResult(createErrorResult(-1, "Context is null"), "");
            return;
        }

        // Fetch needs a completed successful init; before that it fails on the caller thread,
        // while later results arrive on the main thread.
        if (!ready) {
            listener.onResult(createErrorResult(Constants.OAIDErrorCode.OAID_CLIENT_MSA_CONFIGURATION_ERROR, "OAID Client not ready"), "");
            return;
        }

        long fetchTimeout = DEFAULT_FETCH_TIMEOUT_MS;
        handleFetchTaskExecution(createFetchTask(context, fetchTimeout), fetchTimeout, listener, context);
    }

    // ==================== 回调接口 ====================

    /**
     * 初始化回调
     */
    public interface InitListener {
        /**
         * 初始化结果回调
         *
         * @param oaidResult 初始化结果
         */
        void onResult(OAIDResult oaidResult);
    }

    /**
     * OAID 获取回调
     */
    public interface FetchOAIDListener {
        /**
         * OAID 获取结果回调
         *
         * @param oaidResult 获取结果
         * @param oaidContent OAID 值（失败时为空字符串）
         */
        void onResult(OAIDResult oaidResult, String oaidContent);
    }
}
