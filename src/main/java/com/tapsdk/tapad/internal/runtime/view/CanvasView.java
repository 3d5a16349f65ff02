/*
 * A View that replays an ordered list of drawing commands (rectangles, circles, arcs, triangles
 * and erasing shapes) each time it draws. Callers append commands through the add methods, and
 * each add invalidates the view. Arc angles are FloatValue objects that hold either a literal or a
 * named variable, and setVariable or animateVariable change those variables so the next draw uses
 * them. onDraw draws into an offscreen layer so the CLEAR-mode paints cut holes only in this
 * view's own output. Coordinates from 0 to 1 are fractions of the view size and other values are
 * pixels; commands build up until clearCommands, and animators are cancelled on detach.
 */
package com.tapsdk.tapad.internal.runtime.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CanvasView extends View {

    private static final String TAG = "CanvasView";

    // 命令类型
    public static final int CMD_FILL_RECT = 1;
    /**
     * These codes are stored in DrawCommand.type and switched on in executeCommand, where an
     * unknown code draws nothing.
     */
    public static final int CMD_CLEAR_CIRCLE = 2;
    public static final int CMD_FILL_CIRCLE = 3;
    public static final int CMD_STROKE_ARC = 4;
    public static final int CMD_FILL_ARC = 5;
    public static final int CMD_STROKE_RECT = 6;
    public static final int CMD_STROKE_CIRCLE = 7;
    public static final int CMD_FILL_TRIANGLE = 8;
    public static final int CMD_CLEAR_RECT = 9;
    public static final int CMD_CLEAR_STROKE_ARC = 10;

    // 命令列表（可接收任意动态指令）
    private final List<DrawCommand> commands = new ArrayList<>();
    // 动画变量
    private final Map<String, Float> variables = new HashMap<>();
    // 动画器
    private final Map<String, ValueAnimator> animators = new HashMap<>();

    /**
     * The paints are shared by all commands, and each case sets the colour or stroke width it
     * needs before drawing.
     */
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The two clear paints use PorterDuff CLEAR, which zeroes pixels instead of painting, so their
     * colour has no effect.
     */
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint clearStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch objects reused by executeCommand so drawing does not allocate per command; their
     * contents are only meaningful within a single case.
     */
    private final RectF tempRect = new RectF();
    private final Path tempPath = new Path();

    public CanvasView(Context context) {
        super(context);
        init();
    }

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CanvasView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);

        // 用于清除圆形/矩形区域（穿孔效果）- 使用 CLEAR 模式
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // 用于擦除弧线描边
        clearStrokePaint.setStyle(Paint.Style.STROKE);
        // BUTT caps end the erased band exactly at the arc's angles instead of extending past
        // them.
        clearStrokePaint.setStrokeCap(Paint.Cap.BUTT);
        clearStrokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    // ========== 动态绘制指令 API ==========

    /**
     * 添加填充矩形命令
     */
    public void addFillRect(float x, float y, float w, float h, int color) {
        // x,y is the top-left corner and w,h the size. Each may be a 0..1 fraction or a pixel
        // value, and each is resolved against its own axis at draw time.
        commands.add(new DrawCommand(CMD_FILL_RECT, x, y, 0, w, h, 0, color, 0.0f));
        invalidate();
    }

    /**
     * 添加清除圆形命令
     */
    public void addClearCircle(float cx, float cy, float radius) {
        // The radius, when between 0 and 1, is a fraction of the view's smaller side.
        commands.add(new DrawCommand(CMD_CLEAR_CIRCLE, cx, cy, radius, 0, 0, 0, Color.TRANSPARENT, 0.0f));
        invalidate();
    }

    /**
     * 添加弧形描边命令
     * @param cx 圆心 x
     * @param cy 圆心 y
     * @param radius 半径（0~1 表示比例）
     * @param startAngle 起始角度（度）
     * @param sweepAngle 扫过角度（正值顺时针，负值逆时针）
     * @param color 颜色
     * @param strokeWidth 线宽
     */
    public void addStrokeArc(float cx, float cy, float radius, float startAngle, float sweepAngle,
                             int color, float strokeWidth) {
        // Literal angles are wrapped as FloatValue so one drawing path serves both fixed and
        // variable-bound arcs.
        addStrokeArc(cx, cy, radius, FloatValue.literal(startAngle), FloatValue.literal(sweepAngle),
                color, strokeWidth);
    }

    /** 添加弧形描边命令（角度支持绑定变量） */
    public void addStrokeArc(float cx, float cy, float radius, FloatValue startAngleValue,
                             FloatValue sweepAngleValue, int color, float strokeWidth) {
        // Stroke width is resolved like the radius, so 0..1 means a fraction of the smaller side.
        // Angles are measured from 12 o'clock because drawing subtracts 90 degrees.
        DrawCommand cmd = new DrawCommand(CMD_STROKE_ARC, cx, cy, radius, 0, 0, 0, color, strokeWidth);
        cmd.startAngleValue = startAngleValue;
        cmd.sweepAngleValue = sweepAngleValue;
        commands.add(cmd);
        invalidate();
    }

    /**
     * 添加填充扇形命令
     */
    public void addFillArc(float cx, float cy, float radius, float startAngle, float sweepAngle, int color) {
        // Fill-arc angles are used as given, so 0 degrees points to 3 o'clock, unlike the stroke
        // arc.
        DrawCommand cmd = new DrawCommand(CMD_FILL_ARC, cx, cy, radius, 0, 0, 0, color, 0.0f);
        cmd.startAngleValue = FloatValue.literal(startAngle);
        cmd.sweepAngleValue = FloatValue.literal(sweepAngle);
        commands.add(cmd);
        invalidate();
    }

    /**
     * 添加填充扇形命令（变量绑定版）。
     * startAngleVar / sweepAngleVar 为变量名，从 Java variables Map 读取。
     */
    public void addFillArcVar(float cx, float cy, float radius,
                              String startAngleVar, String sweepAngleVar, int color) {
        DrawCommand cmd = new DrawCommand(CMD_FILL_ARC, cx, cy, radius, 0, 0, 0, color, 0.0f);
        // Multiplier 1 and offset 0 use the variable's value directly as degrees. An unset sweep
        // variable reads as 0, so the slice stays empty until it is set.
        cmd.startAngleValue = FloatValue.variable(startAngleVar, 1f, 0f);
        cmd.sweepAngleValue = FloatValue.variable(sweepAngleVar, 1f, 0f);
        commands.add(cmd);
        invalidate();
    }

    /**
     * 添加填充三角形命令
     */
    public void addFillTriangle(float x1, float y1, float x2, float y2, float x3, float y3, int color) {
        // The first vertex is stored in x/y and the second in width/height, which the triangle
        // case reads back as a point, not a size.
        DrawCommand cmd = new DrawCommand(CMD_FILL_TRIANGLE, x1, y1, 0, x2, y2, 0, color, 0.0f);
        cmd.triX3 = x3;
        cmd.triY3 = y3;
        commands.add(cmd);
        invalidate();
    }

    /**
     * 添加清除矩形命令
     */
    public void addClearRect(float x, float y, float w, float h) {
        // The rectangle is erased to transparent within this view's layer only.
        commands.add(new DrawCommand(CMD_CLEAR_RECT, x, y, 0, w, h, 0, Color.TRANSPARENT, 0.0f));
        invalidate();
    }

    /**
     * 添加清除弧形命令
     */
    public void addClearStrokeArc(float cx, float cy, float radius, FloatValue startAngleValue,
                                  FloatValue sweepAngleValue, float strokeWidth) {
        // Erases a band along the arc's curve. Angles get no 90-degree shift here, so 0 degrees is
        // 3 o'clock, while 0 in addStrokeArc is 12 o'clock.
        DrawCommand cmd = new DrawCommand(CMD_CLEAR_STROKE_ARC, cx, cy, radius, 0, 0, 0, Color.TRANSPARENT, strokeWidth);
        cmd.startAngleValue = startAngleValue;
        cmd.sweepAngleValue = sweepAngleValue;
        commands.add(cmd);
        invalidate();
    }

    // ========== 角度值解析辅助 ==========

    private float resolveValue(FloatValue fv) {
        // A missing FloatValue reads as 0 degrees.
        if (fv == null) return 0f;
        if (fv.varName != null) {
            // Example: a variable at 0.25 with multiplier 360 and offset 0 gives 90 degrees, and
            // an unset variable counts as 0, leaving only the offset.
            return getVariable(fv.varName) * fv.multiplier + fv.offset;
        }
        return fv.literal;
    }

    /** 清空所有指令 */
    public void clearCommands() {
        // Only the commands are dropped; variables and their animators stay as they are.
        commands.clear();
        invalidate();
    }

    // ========== 动画变量 API ==========

    /**
     * 设置数字变量
     */
    public void setVariable(String name, float value) {
        // A running animateVariable on the same name is not cancelled, so its next frame
        // overwrites this value.
        variables.put(name, value);
        invalidate();
    }

    /**
     * 获取数字变量
     */
    public float getVariable(String name) {
        Float value = variables.get(name);
        // Unset names read as 0.
        return value != null ? value : 0f;
    }

    /**
     * 驱动数字变量平滑过渡
     */
    public void animateVariable(String name, float toValue, int durationMs, String curve) {
        // Cancelling the previous animator stops two animators from writing the same variable, and
        // the new one starts from wherever the old one left the value.
        ValueAnimator existing = animators.get(name);
        if (existing != null) {
            existing.cancel();
        }

        float fromValue = getVariable(name);
        ValueAnimator animator = ValueAnimator.ofFloat(fromValue, toValue);
        // ValueAnimator.setDuration throws IllegalArgumentException for a negative duration, so
        // durationMs must not be negative.
        animator.setDuration(durationMs);

        // A null or unknown curve name falls back to linear.
        switch (curve != null ? curve : "linear") {
            case "ease_in":
                animator.setInterpolator(new AccelerateInterpolator());
                break;
            case "ease_out":
                animator.setInterpolator(new DecelerateInterpolator());
                break;
            case "ease_in_out":
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                break;
            default:
                animator.setInterpolator(new LinearInterpolator());
                break;
        }

        // Each frame stores the interpolated value and invalidates the view, so arcs bound to this
        // name redraw with the new angle.
        animator.addUpdateListener(animation -> {
            variables.put(name, (Float) animation.getAnimatedValue());
            invalidate();
        });

        animators.put(name, animator);
        animator.start();
    }

    // ========== 生命周期 ==========

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each time the view is attached, it is switched to software rendering.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling stops update listeners from writing variables and invalidating after detach.
        // The variable values themselves are kept.
        for (ValueAnimator animator : animators.values()) {
            animator.cancel();
        }
        animators.clear();
    }

    // ========== 绘制 ==========

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // Nothing is drawn before layout gives the view a size, or while the list is empty.
        if (w == 0 || h == 0 || commands.isEmpty()) return;

        // 创建离屏图层，确保 CLEAR 操作不会穿透到其他 View
        int saveCount = canvas.saveLayer(0, 0, w, h, null);

        // Commands run in insertion order, so a clear removes only pixels drawn by earlier
        // commands, and a fill added after it paints over the hole.
        for (DrawCommand cmd : commands) {
            executeCommand(canvas, cmd, w, h);
        }

        // Restoring merges the layer, holes included, onto the real canvas in one step.
        canvas.restoreToCount(saveCount);
    }

    private void executeCommand(Canvas canvas, DrawCommand cmd, int viewW, int viewH) {
        // x and y resolve against width and height separately, so 0.5,0.5 is the centre whatever
        // the aspect ratio.
        float cx = resolveCoord(cmd.x, viewW);
        float cy = resolveCoord(cmd.y, viewH);

        switch (cmd.type) {
            case CMD_FILL_RECT:
                fillPaint.setColor(cmd.color);
                float rw = resolveCoord(cmd.width, viewW);
                float rh = resolveCoord(cmd.height, viewH);
                canvas.drawRect(cx, cy, cx + rw, cy + rh, fillPaint);
                break;

            case CMD_CLEAR_CIRCLE:
                // 清除圆形区域（穿孔效果）
                float clearRadius = resolveCoord(cmd.radius, Math.min(viewW, viewH));
                canvas.drawCircle(cx, cy, clearRadius, clearPaint);
                break;

            case CMD_FILL_CIRCLE:
                fillPaint.setColor(cmd.color);
                // Radii use the smaller side. For example, 0.5 on a 200x100 view gives 50px, a
                // circle that fits the short side.
                float fillRadius = resolveCoord(cmd.radius, Math.min(viewW, viewH));
                canvas.drawCircle(cx, cy, fillRadius, fillPaint);
                break;

            case CMD_STROKE_ARC: {
                strokePaint.setColor(cmd.color);
                // Example: on a 200x100 view, a stroke width of 0.1 gives 10px and a radius of 0.4
                // gives 40px, while a value of 4 stays 4px because only 0..1 is scaled.
                float strokeWidthPx = resolveCoord(cmd.strokeWidth, Math.min(viewW, viewH));
                strokePaint.setStrokeWidth(strokeWidthPx);
                float arcRadius = resolveCoord(cmd.radius, Math.min(viewW, viewH));
                tempRect.set(cx - arcRadius, cy - arcRadius, cx + arcRadius, cy + arcRadius);
                float arcStart = resolveValue(cmd.startAngleValue);
                float arcSweep = resolveValue(cmd.sweepAngleValue);
                // Subtracting 90 makes a start of 0 point up, and a positive sweep runs clockwise.
                // For example, start 0 and sweep 90 draw from 12 to 3 o'clock.
                canvas.drawArc(tempRect, arcStart - 90, arcSweep, false, strokePaint);
                break;
            }

            case CMD_FILL_ARC: {
                fillPaint.setColor(cmd.color);
                float arcRadius = resolveCoord(cmd.radius, Math.min(viewW, viewH));
                tempRect.set(cx - arcRadius, cy - arcRadius, cx + arcRadius, cy + arcRadius);
                float fStart = resolveValue(cmd.startAngleValue);
                float fSweep = resolveValue(cmd.sweepAngleValue);
                // useCenter true closes the shape through the centre, giving a pie slice.
                canvas.drawArc(tempRect, fStart, fSweep, true, fillPaint);
                break;
            }

            case CMD_STROKE_RECT:
                strokePaint.setColor(cmd.color);
                // Here the stroke width is taken as pixels and is not scaled as a fraction, unlike
                // in the arc cases.
                strokePaint.setStrokeWidth(cmd.strokeWidth);
                float sw = resolveCoord(cmd.width, viewW);
                float sh = resolveCoord(cmd.height, viewH);
                canvas.drawRect(cx, cy, cx + sw, cy + sh, strokePaint);
                break;

            case CMD_STROKE_CIRCLE:
                strokePaint.setColor(cmd.color);
                // As in the stroke rectangle, the width is in pixels, while the radius is still
                // resolved against the smaller side.
                strokePaint.setStrokeWidth(cmd.strokeWidth);
                float strokeR = resolveCoord(cmd.radius, Math.min(viewW, viewH));
                canvas.drawCircle(cx, cy, strokeR, strokePaint);
                break;

            case CMD_FILL_TRIANGLE: {
                fillPaint.setColor(cmd.color);
                // width/height hold the second vertex and triX3/triY3 the third, each coordinate
                // resolved on its own axis.
                float x2 = resolveCoord(cmd.width, viewW);
                float y2 = resolveCoord(cmd.height, viewH);
                float x3 = resolveCoord(cmd.triX3, viewW);
                float y3 = resolveCoord(cmd.triY3, viewH);
                // Resetting the shared path drops the previous triangle's points.
                tempPath.reset();
                tempPath.moveTo(cx, cy);
                tempPath.lineTo(x2, y2);
                tempPath.lineTo(x3, y3);
                tempPath.close();
                canvas.drawPath(tempPath, fillPaint);
                break;
            }

            case CMD_CLEAR_RECT: {
                float crw = resolveCoord(cmd.width, viewW);
                float crh = resolveCoord(cmd.height, viewH);
                canvas.drawRect(cx, cy, cx + crw, cy + crh, clearPaint);
                break;
            }

            case CMD_CLEAR_STROKE_ARC: {
                float strokeWidthPx = resolveCoord(cmd.strokeWidth, Math.min(viewW, viewH));
                clearStrokePaint.setStrokeWidth(strokeWidthPx);
                float arcRadius = resolveCoord(cmd.radius, Math.min(viewW, viewH));
                tempRect.set(cx - arcRadius, cy - arcRadius, cx + arcRadius, cy + arcRadius);
                float csaStart = resolveValue(cmd.startAngleValue);
                float csaSweep = resolveValue(cmd.sweepAngleValue);
                // useCenter false erases only a ring band strokeWidthPx wide, not the whole slice.
                canvas.drawArc(tempRect, csaStart, csaSweep, false, clearStrokePaint);
                break;
            }

        }
    }

    /**
     * 解析坐标：如果值在 0~1 范围内，视为相对值乘以容器尺寸；否则原样使用。
     */
    private float resolveCoord(float value, int size) {
        // Both 0 and 1 count as fractions, so 1 means the full side, not 1px. A value of 1.5 stays
        // 1.5 pixels, and negative values pass through unchanged.
        if (value >= 0 && value <= 1) {
            return value * size;
        }
        return value;
    }

    // ========== 数据类 ==========

    /**
     * 绘制指令
     */
    public static class DrawCommand {
        public int type;
        public float x;
        public float y;
        public float radius;
        public float width;
        public float height;
        public float startAngle;
        public float sweepAngle;
        public int color;
        public float strokeWidth;
        /** 弧线角度可绑定变量（支持动态角度） */
        public FloatValue startAngleValue;
        public FloatValue sweepAngleValue;
        /** 用于三角形第三个顶点（CMD_FILL_TRIANGLE 专用） */
        public float triX3, triY3;

        /**
         * The FloatValue angle fields start null and the third-vertex fields start at 0 until the
         * add methods fill them; a null angle resolves to 0 degrees.
         */
        public DrawCommand(int type, float x, float y, float radius, float width, float height,
                           float startAngle, int color, float strokeWidth) {
            this.type = type;
            this.x = x;
            this.y = y;
            this.radius = radius;
            this.width = width;
            this.height = height;
            this.startAngle = startAngle;
            this.color = color;
            this.strokeWidth = strokeWidth;
        }
    }

    /**
     * 浮点数值：支持直接字面量或从 Java variables Map 读取（多倍+偏移量）。
     * 解析公式：value = varValue * multiplier + offset (varName != null 时)
     */
    public static class FloatValue {
        public float literal;     // 直接值（无 varName 时使用）
        public String varName;    // 变量名（非 null 时从 Java variables Map 读取）
        public float multiplier = 1f;  // 变量乘多倍
        public float offset = 0f;      // 偏移量

        /**
         * varName stays null, so resolveValue returns the stored literal.
         */
        public static FloatValue literal(float v) {
            FloatValue fv = new FloatValue();
            fv.literal = v;
            return fv;
        }

        /**
         * The variable factories differ only in defaults: multiplier 1 and offset 0 unless given.
         */
        public static FloatValue variable(String varName) {
            FloatValue fv = new FloatValue();
            fv.varName = varName;
            fv.multiplier = 1f;
            fv.offset = 0f;
            return fv;
        }

        public static FloatValue variable(String varName, float multiplier) {
            FloatValue fv = new FloatValue();
            fv.varName = varName;
            fv.multiplier = multiplier;
            fv.offset = 0f;
            return fv;
        }

        public static FloatValue variable(String varName, float multiplier, float offset) {
            FloatValue fv = new FloatValue();
            fv.varName = varName;
            fv.multiplier = multiplier;
            fv.offset = offset;
            return fv;
        }
    }
}
