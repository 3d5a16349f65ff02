/*
 * Detects shake gestures from the accelerometer and the rotation-vector sensor and reports them to
 * DirichletRuntime under a configured callback id. configureFromJson sets per-axis enable flags
 * and clamped thresholds, and it must run before start, because start registers only the sensors
 * whose axis group is enabled. Each event passes the warmup and cooldown gates in onSensorChanged.
 * It then goes either to onAccelSample, which needs a run of strong accelerometer changes, or to
 * onOrientationSample, which tracks the peak-to-trough angle span inside a 3-second window. A
 * nonzero trigger index is forwarded to the runtime and starts a cooldown that also clears both
 * detectors' accumulated state.
 */
package com.tapsdk.tapad.internal.runtime.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

import org.json.JSONObject;

public class ShakeManager implements SensorEventListener {

    private static final String TAG = "ShakeManager";

    // 速度阈值：最小5，最大1000
    private static final float MIN_SPEED_THRESHOLD = 5f;
    private static final float MAX_SPEED_THRESHOLD = 1000f;
    // 角度阈值：单位为度，最小5，最大360
    private static final int MIN_DEGREE_THRESHOLD = 5;
    private static final int MAX_DEGREE_THRESHOLD = 360;

    // 触发类型索引
    // 第 1~3 为加速度轴（x/y/z），4~6 为姿态角轴（x/y/z）
    private static final int TRIGGER_X_SPEED = 0x1;
    private static final int TRIGGER_Y_SPEED = 0x2;
    private static final int TRIGGER_Z_SPEED = 0x3;

    private static final int TRIGGER_X_DEGREE = 0x4;
    private static final int TRIGGER_Y_DEGREE = 0x5;
    private static final int TRIGGER_Z_DEGREE = 0x6;

    /**
     * Weight kept from the previous gravity estimate on each processed sample: 80% old estimate,
     * 20% new reading.
     */
    private static final float GRAVITY_ALPHA = 0.8f;
    /**
     * Scales m/s² deltas into the 5..1000 threshold range, e.g. a change of 25 m/s² on one axis
     * scores 250, the default threshold.
     */
    private static final float SPEED_AMPLIFY = 10f;

    /**
     * The history keeps the last 8 combined speeds, a trigger needs the newest 3 to be strong, and
     * accelerometer samples are processed at most once per 50 ms.
     */
    private static final int SHAKE_HISTORY_SIZE = 8;
    private static final int MIN_CONTINUOUS = 3;
    private static final long UPDATE_INTERVAL_MS = 50L;

    private SensorManager mSensorManager;
    private Sensor mAccelerometerSensor;
    private Sensor mRotationVectorSensor;
    private boolean mAccelRegistered = false;
    private boolean mRotationRegistered = false;
    private boolean mStarted = false;

    // 根据配置得出：是否需要各个传感器
    private boolean mSpeedAnyEnabled = false;
    private boolean mDegreeAnyEnabled = false;

    // 来自配置 JSON 的阈值
    private boolean mSpeedX, mSpeedY, mSpeedZ;
    private float mSpeedThresholdX, mSpeedThresholdY, mSpeedThresholdZ;

    private boolean mDegreeX, mDegreeY, mDegreeZ;
    private int mDegreeThresholdX, mDegreeThresholdY, mDegreeThresholdZ;

    // 运行期实例字段
    private int mCallbackId = -1;

    /**
     * Last processed raw reading, used to compute the change to the next processed sample.
     */
    private float mLastX, mLastY, mLastZ;
    private float mGravityX, mGravityY, mGravityZ;
    private long mLastAccelUpdateMs;
    private boolean mAccelFirst = true;
    private final float[] mShakeHistory = new float[SHAKE_HISTORY_SIZE];
    /**
     * Number of valid entries in mShakeHistory, from 0 up to SHAKE_HISTORY_SIZE.
     */
    private int mShakeHistoryLength;

    /**
     * Angles at the start of the current window, and the lowest and highest angles seen since,
     * indexed pitch, roll, azimuth.
     */
    private final float[] mRotationBase = new float[3];
    private final float[] mRotationMin = new float[3];
    private final float[] mRotationMax = new float[3];

    private boolean mRotationFirst = true;
    private long mRotationStartMs;
    private static final long ROTATION_WINDOW_MS = 3000L;

    /**
     * -1 means no trigger since the last reset; mActivatedAtMs is -1 until the first event after a
     * reset starts the warmup.
     */
    private long mLastTriggerMs = -1;
    private long mActivatedAtMs = -1L;
    private static final long TRIGGER_COOLDOWN_MS = 3000L;
    private static final long WARMUP_MS = 500L;

    /**
     * Both accuracies start at MEDIUM, so a first report of any other level counts as a change and
     * resets the detector.
     */
    private int mRotationAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;

    private int mAccelAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;

    /**
     * Either sensor stays null when the device lacks it, which the has methods report.
     */
    public ShakeManager(Context context) {
        // 初始化传感器管理器
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mRotationVectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }
    }

    /**
     * Leaves the sensor manager null, so start always returns false; the public sample methods can
     * still be fed directly.
     */
    public ShakeManager() {
    }

    public boolean hasAccelerometerSensor() {
        return mAccelerometerSensor != null;
    }

    public boolean hasRotationVectorSensor() {
        return mRotationVectorSensor != null;
    }

    /**
     * 开始监听传感器
     */
    public boolean start() {
        if (mStarted || mSensorManager == null) {
            return mStarted;
        }

        // 以游戏级采样频率注册传感器
        final int samplingRate = SensorManager.SENSOR_DELAY_GAME;

        boolean anyRegistered = false;
        if (mSpeedAnyEnabled && mAccelerometerSensor != null) {
            mAccelRegistered = mSensorManager.registerListener(this, mAccelerometerSensor, samplingRate);
            anyRegistered = anyRegistered || mAccelRegistered;
        }
        if (mDegreeAnyEnabled && mRotationVectorSensor != null) {
            mRotationRegistered = mSensorManager.registerListener(this, mRotationVectorSensor, samplingRate);
            anyRegistered = anyRegistered || mRotationRegistered;
        }

        if (anyRegistered) {
            // Clears gates and detector state so the first event after starting opens a fresh 500
            // ms warmup.
            resetDetector();
            mStarted = true;
        }
        return mStarted;
    }

    /**
     * 停止监听传感器
     */
    public void stop() {
        // Unregisters every sensor bound to this listener; detector state is left alone because
        // start resets it.
        if (!mStarted) return;
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        mAccelRegistered = false;
        mRotationRegistered = false;
        mStarted = false;
    }

    /**
     * 重置摇动检测器
     */
    public void reset() {
        // Also clears cooldown and warmup, so the next event starts a new 500 ms warmup.
        resetDetector();
    }

    /**
     * 是否已经启动监听
     */
    public boolean isStarted() {
        return mStarted;
    }

    /**
     * 释放传感器资源
     */
    public void release() {
        stop();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!mStarted || event == null || event.sensor == null) {
            return;
        }

        // All gating uses wall-clock time, not event.timestamp.
        long now = System.currentTimeMillis();
        beginWarmup(now);
        // Gated events never reach the detectors, so their baselines and history do not advance
        // during warmup or cooldown.
        if (isGated(now)) {
            return;
        }

        int triggerType = 0;
        final int eventType = event.sensor.getType();
        if (eventType == Sensor.TYPE_ACCELEROMETER) {
            float[] values = event.values;
            if (values.length >= 3) {
                // 输入单位：m/s²，直接用于加速度计算
                triggerType = onAccelSample(values[0], values[1], values[2], now);
            }
        } else if (eventType == Sensor.TYPE_ROTATION_VECTOR) {
            // 使用旋转向量获取方向
            SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
            SensorManager.getOrientation(mRotationMatrix, mOrientation);
            // 输出单位：度
            float pitch = (float) Math.toDegrees(mOrientation[1]);
            float roll = (float) Math.toDegrees(mOrientation[2]);
            float azimuth = (float) Math.toDegrees(mOrientation[0]);
            triggerType = onOrientationSample(pitch, roll, azimuth, now);
        }

        // The cooldown starts only when a result is actually reported to a configured callback.
        if (triggerType != 0 && mCallbackId >= 0) {
            recordTrigger(now);
            DirichletRuntime.getInstance().triggerCallbackWithCoords(mCallbackId, triggerType, -1);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor == null) return;
        final int type = sensor.getType();
        int oldAccuracy;
        if (type == Sensor.TYPE_ROTATION_VECTOR) {
            oldAccuracy = mRotationAccuracy;
            mRotationAccuracy = accuracy;
        } else if (type == Sensor.TYPE_ACCELEROMETER) {
            oldAccuracy = mAccelAccuracy;
            mAccelAccuracy = accuracy;
        } else {
            return;
        }
        // 精度变化时重置检测器
        if (oldAccuracy != accuracy) {
            resetDetector();
        }
    }

    /**
     * Unlike resetDetector, mActivatedAtMs is kept, so no new warmup follows; both detectors must
     * rebuild a baseline and, for acceleration, a fresh run of samples.
     */
    private void recordTrigger(long now) {
        mLastTriggerMs = now;
        mAccelFirst = true;
        mShakeHistoryLength = 0;
        mRotationFirst = true;
        mRotationStartMs = 0;
    }

    private void resetDetector() {
        mRotationFirst = true;
        mRotationStartMs = 0;
        mShakeHistoryLength = 0;
        mAccelFirst = true;
        mLastTriggerMs = -1L;
        mActivatedAtMs = -1L;
    }

    private void beginWarmup(long now) {
        if (mActivatedAtMs < 0) {
            mActivatedAtMs = now;
        }
    }

    /**
     * The bar is half the smallest of the three speed thresholds, whichever axes are enabled. With
     * thresholds 250, 250 and 100 the bar is 50, so recent speeds 60, 70 and 55 pass.
     */
    private boolean isContinuous() {
        if (mShakeHistoryLength < MIN_CONTINUOUS) return false;
        // 持续性判定：最近 MIN_CONTINUOUS 个样本均超过最小速度阈值的一半
        float minComponent = Math.min(mSpeedThresholdX, Math.min(mSpeedThresholdY, mSpeedThresholdZ));
        float targetThreshold = minComponent * 0.5f;
        int count = 0;
        // Checks only the newest MIN_CONTINUOUS entries, which sit at the end of the array.
        for (int i = mShakeHistoryLength - MIN_CONTINUOUS; i < mShakeHistoryLength; i++) {
            if (mShakeHistory[i] > targetThreshold) count++;
        }
        return count >= MIN_CONTINUOUS;
    }

    private boolean isGated(long now) {
        // After a trigger at 10000 ms, events before 13000 ms are dropped; during the first 500 ms
        // after activation they are dropped too.
        if (mLastTriggerMs >= 0 && now - mLastTriggerMs < TRIGGER_COOLDOWN_MS) {
            return true;
        }
        if (mActivatedAtMs >= 0 && now - mActivatedAtMs < WARMUP_MS) {
            return true;
        }
        return false;
    }

    /**
     * Appends until full, then shifts everything left by one, so the newest speed is always at
     * index mShakeHistoryLength - 1.
     */
    private void pushHistory(float speed) {
        if (mShakeHistoryLength < SHAKE_HISTORY_SIZE) {
            mShakeHistory[mShakeHistoryLength++] = speed;
        } else {
            System.arraycopy(mShakeHistory, 1, mShakeHistory, 0, SHAKE_HISTORY_SIZE - 1);
            mShakeHistory[SHAKE_HISTORY_SIZE - 1] = speed;
        }
    }

    /**
     * 处理加速度采样：输入单位 m/s²。返回触发的类型索引（0表示未触发）。
     */
    public int onAccelSample(float x, float y, float z, long now) {
        // The first sample after a reset or trigger only seeds the baseline and gravity estimate
        // and never fires.
        if (mAccelFirst) {
            // 初始化
            mLastX = x;
            mLastY = y;
            mLastZ = z;
            mGravityX = x;
            mGravityY = y;
            mGravityZ = z;
            mLastAccelUpdateMs = now;
            mAccelFirst = false;
            return 0;
        }

        // 限频：避免过于频繁的计算
        if (now - mLastAccelUpdateMs < UPDATE_INTERVAL_MS) {
            return 0;
        }
        mLastAccelUpdateMs = now;

        // 低通滤波估算重力分量，并计算线性加速度近似
        mGravityX = GRAVITY_ALPHA * mGravityX + (1 - GRAVITY_ALPHA) * x;
        mGravityY = GRAVITY_ALPHA * mGravityY + (1 - GRAVITY_ALPHA) * y;
        mGravityZ = GRAVITY_ALPHA * mGravityZ + (1 - GRAVITY_ALPHA) * z;

        // The gravity estimate cancels out, so each delta equals the raw change since the last
        // processed sample, e.g. x going from 2 to 5 gives deltaX 3.
        float deltaX = Math.abs((x - mGravityX) - (mLastX - mGravityX));
        float deltaY = Math.abs((y - mGravityY) - (mLastY - mGravityY));
        float deltaZ = Math.abs((z - mGravityZ) - (mLastZ - mGravityZ));

        // Deltas of 3, 4 and 0 give a magnitude of 5 and a speed of 50.
        float speed = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) * SPEED_AMPLIFY;

        // 更新历史
        pushHistory(speed);

        // 保存上次采样
        mLastX = x;
        mLastY = y;
        mLastZ = z;

        // Continuity is judged on the combined speed, while the per-axis checks below use each
        // axis's own scaled delta.
        if (!isContinuous()) return 0;

        // 依据阈值分别判定
        if (mSpeedZ && deltaZ * SPEED_AMPLIFY > mSpeedThresholdZ) {
            return TRIGGER_Z_SPEED;
        }
        if (mSpeedY && deltaY * SPEED_AMPLIFY > mSpeedThresholdY) {
            return TRIGGER_Y_SPEED;
        }
        if (mSpeedX && deltaX * SPEED_AMPLIFY > mSpeedThresholdX) {
            return TRIGGER_X_SPEED;
        }
        return 0;
    }

    /**
     * 处理姿态采样：输入单位 度。
     * 采用基于测量角度的峰谷差（相对 {min,max} 窗口）判断明显的摇动。
     * 窗口长度：{ROTATION_WINDOW_MS}，跨越该窗口重置基准。
     */
    public int onOrientationSample(float pitchDeg, float rollDeg, float azimuthDeg, long now) {
        // The window is measured from its start, not from the last sample; once more than 3000 ms
        // have passed, this sample becomes the new base and returns 0.
        if (mRotationFirst || (now - mRotationStartMs) > ROTATION_WINDOW_MS) {
            initRotation(pitchDeg, rollDeg, azimuthDeg, now);
            return 0;
        }
        // 累计当前窗口内的角度峰谷（跟踪最小/最大值）。Pitch 为线性轴，Roll 与 Azimuth 为环形轴。
        mRotationMin[0] = Math.min(mRotationMin[0], pitchDeg);
        mRotationMax[0] = Math.max(mRotationMax[0], pitchDeg);
        updateWrappingRotation(1, rollDeg);
        updateWrappingRotation(2, azimuthDeg);

        // 计算窗口内各轴的峰谷差（绝对幅度，单位：度）
        float rangeX = rotationRange(0, false);
        float rangeY = rotationRange(1, true);
        float rangeZ = rotationRange(2, true);

        // 阈值判定：先 Z，再 Y，最后 X
        if (mDegreeZ && rangeZ > mDegreeThresholdZ) {
            return TRIGGER_Z_DEGREE;
        }
        if (mDegreeY && rangeY > mDegreeThresholdY) {
            return TRIGGER_Y_DEGREE;
        }
        if (mDegreeX && rangeX > mDegreeThresholdX) {
            return TRIGGER_X_DEGREE;
        }
        return 0;
    }

    // 复用对象，避免每次采样都new
    private final float[] mRotationMatrix = new float[16];
    private final float[] mOrientation = new float[3];

    /**
     * 解析JSON配置并应用阈值
     * JSON格式示例：
     * {
     *   "x_speed_enable": 1,
     *   "y_speed_enable": 1,
     *   "z_speed_enable": 0,
     *   "x_speed": 250,
     *   "y_speed": 250,
     *   "z_speed": 250,
     *   "x_degree_enable": 1,
     *   "y_degree_enable": 1,
     *   "z_degree_enable": 0,
     *   "x_degree": 45,
     *   "y_degree": 45,
     *   "z_degree": 45
     * }
     */
    public void configureFromJson(String configJson, int callbackId) {
        boolean speedXEnabled = false, speedYEnabled = false, speedZEnabled = false;
        float tSpeedX = 250f, tSpeedY = 250f, tSpeedZ = 250f;

        boolean degreeXEnabled = false, degreeYEnabled = false, degreeZEnabled = false;
        int tDegreeX = 45, tDegreeY = 45, tDegreeZ = 45; // 度

        try {
            JSONObject config = new JSONObject(configJson);

            speedXEnabled = config.optInt("x_speed_enable", 0) == 1;
            speedYEnabled = config.optInt("y_speed_enable", 0) == 1;
            speedZEnabled = config.optInt("z_speed_enable", 0) == 1;

            tSpeedX = (float) config.optDouble("x_speed", 250);
            tSpeedY = (float) config.optDouble("y_speed", 250);
            tSpeedZ = (float) config.optDouble("z_speed", 250);

            degreeXEnabled = config.optInt("x_degree_enable", 0) == 1;
            degreeYEnabled = config.optInt("y_degree_enable", 0) == 1;
            degreeZEnabled = config.optInt("z_degree_enable", 0) == 1;
            tDegreeX = config.optInt("x_degree", 45);
            tDegreeY = config.optInt("y_degree", 45);
            tDegreeZ = config.optInt("z_degree", 45);
        } catch (Exception e) {
            // 解析失败时使用默认阈值
        }

        mSpeedAnyEnabled = speedXEnabled || speedYEnabled || speedZEnabled;
        mDegreeAnyEnabled = degreeXEnabled || degreeYEnabled || degreeZEnabled;

        mSpeedX = speedXEnabled;
        mSpeedY = speedYEnabled;
        mSpeedZ = speedZEnabled;

        mSpeedThresholdX = clamp(tSpeedX, MIN_SPEED_THRESHOLD, MAX_SPEED_THRESHOLD);
        mSpeedThresholdY = clamp(tSpeedY, MIN_SPEED_THRESHOLD, MAX_SPEED_THRESHOLD);
        mSpeedThresholdZ = clamp(tSpeedZ, MIN_SPEED_THRESHOLD, MAX_SPEED_THRESHOLD);

        mDegreeX = degreeXEnabled;
        mDegreeY = degreeYEnabled;
        mDegreeZ = degreeZEnabled;

        mDegreeThresholdX = clamp(tDegreeX, MIN_DEGREE_THRESHOLD, MAX_DEGREE_THRESHOLD);
        mDegreeThresholdY = clamp(tDegreeY, MIN_DEGREE_THRESHOLD, MAX_DEGREE_THRESHOLD);
        mDegreeThresholdZ = clamp(tDegreeZ, MIN_DEGREE_THRESHOLD, MAX_DEGREE_THRESHOLD);

        mCallbackId = callbackId;
        resetDetector();
    }

    /**
     * Pins the value into the range: 0 with bounds 5 and 1000 returns 5.
     */
    private static float clamp(float value, float minValue, float maxValue) {
        return Math.max(minValue, Math.min(maxValue, value));
    }

    private static int clamp(int value, int minValue, int maxValue) {
        return Math.max(minValue, Math.min(maxValue, value));
    }

    /**
     * Collapses min and max onto the base, so every range is 0 until the next sample in the
     * window.
     */
    private void initRotation(float pitchDeg, float rollDeg, float azimuthDeg, long ts) {
        mRotationBase[0] = pitchDeg;
        mRotationBase[1] = rollDeg;
        mRotationBase[2] = azimuthDeg;
        for (int axis = 0; axis < 3; axis++) {
            mRotationMin[axis] = mRotationBase[axis];
            mRotationMax[axis] = mRotationBase[axis];
        }
        mRotationStartMs = ts;
        mRotationFirst = false;
    }

    private float rotationRange(int axis, boolean wraps) {
        float range = Math.abs(mRotationMax[axis] - mRotationMin[axis]);
        // For wrapping axes a span over 180 is replaced by the shorter way round, e.g. a span of
        // 340 counts as 20.
        if (wraps && range > 180f) return Math.min(range, 360f - range);
        return range;
    }

    /**
     * Works on the change from the base taken the short way round, so a roll crossing ±180 stays
     * continuous. With base 170 and reading -170 the change is +20, giving 190 and a span of 20. A
     * change beyond +90 extends only the maximum, one beyond -90 only the minimum, and a smaller
     * one updates both.
     */
    private void updateWrappingRotation(int axis, float value) {
        float delta = normalizeDegrees(value - mRotationBase[axis]);
        float accumulated = mRotationBase[axis] + delta;
        if (delta > 90f) {
            mRotationMax[axis] = Math.max(mRotationMax[axis], accumulated);
        } else if (delta < -90f) {
            mRotationMin[axis] = Math.min(mRotationMin[axis], accumulated);
        } else {
            mRotationMin[axis] = Math.min(mRotationMin[axis], accumulated);
            mRotationMax[axis] = Math.max(mRotationMax[axis], accumulated);
        }
    }

    /**
     * Java's % keeps the sign of the dividend, so one correction brings the result into -180..180,
     * e.g. 270 gives -90 and -340 gives 20.
     */
    private static float normalizeDegrees(float value) {
        float wrapped = value % 360f;
        if (wrapped > 180f) return wrapped - 360f;
        if (wrapped < -180f) return wrapped + 360f;
        return wrapped;
    }
}
