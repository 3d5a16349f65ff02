/*
 * Turns string style properties into drawing commands and float-variable changes on a CanvasView.
 * setStyle does the work. The "animate_" and "var_" prefixes set or animate named variables. Each
 * switch case splits a comma-separated value into numbers and adds one shape, and "clearCommands"
 * empties the list. Values that fail to parse are swallowed, so a bad value adds nothing. Neither
 * setStyle nor updateProps calls the base-style helpers, so all canvas content arrives through
 * setStyle.
 */
package com.tapsdk.tapad.internal.runtime.view;

import android.content.Context;
import android.graphics.Color;

import com.tapsdk.tapad.internal.runtime.generated.DirichletProtocol;

public class CanvasViewManager extends BaseViewManager<CanvasView, CanvasViewProps> {
    private static final String TAG = "CanvasViewManager";

    @Override
    public Class<CanvasViewProps> getPropsClass() {
        return CanvasViewProps.class;
    }

    @Override
    public CanvasView createView(Context context, String nodeId) {
        return new CanvasView(context);
    }

    @Override
    public void setStyle(CanvasView view, String propName, String value) {
        // A null name or value is dropped silently before any prefix check.
        if (propName == null || value == null) return;

        // 动画属性: animate_xxx
        if (propName.startsWith("animate_")) {
            // substring(8) strips "animate_", so "animate_progress" targets variable "progress".
            String varName = propName.substring(8);
            try {
                // The four-part form "0,1,500,easeIn" first sets the variable to 0, then animates
                // it to 1 over 500 ms; parts past the fourth are ignored.
                String[] parts = value.split(",");
                if (parts.length >= 4) {
                    // "from,to,duration,easing" 完整格式
                    float from = Float.parseFloat(parts[0]);
                    float to = Float.parseFloat(parts[1]);
                    int duration = Integer.parseInt(parts[2]);
                    String easing = parts[3];
                    view.setVariable(varName, from);
                    view.animateVariable(varName, to, duration, easing);
                } else {
                    // "to_value,duration,easing" 格式
                    float to = Float.parseFloat(parts[0]);
                    int duration = parts.length > 1 ? Integer.parseInt(parts[1]) : 300;
                    String easing = parts.length > 2 ? parts[2] : "linear";
                    view.animateVariable(varName, to, duration, easing);
                }
            } catch (Exception ignored) {}
            // Returning here keeps prefixed names out of the switch below.
            return;
        }

        // 变量属性: var_xxx
        if (propName.startsWith("var_")) {
            // substring(4) strips "var_"; only NumberFormatException is caught in this branch.
            String varName = propName.substring(4);
            try {
                view.setVariable(varName, Float.parseFloat(value));
            } catch (NumberFormatException ignored) {}
            return;
        }

        // Names with no case fall through with no effect, as there is no default.
        switch (propName) {
            case "fillRect": {
                try {
                    // Expects "x,y,w,h,color", e.g. "0,0,100,50,#FF0000"; too few fields throws on
                    // indexing and nothing is added.
                    String[] parts = value.split(",");
                    float x = Float.parseFloat(parts[0]);
                    float y = Float.parseFloat(parts[1]);
                    float w = Float.parseFloat(parts[2]);
                    float h = Float.parseFloat(parts[3]);
                    int color = parseCanvasColor(parts[4]);
                    view.addFillRect(x, y, w, h, color);
                } catch (Exception ignored) {}
                break;
            }
            case "clearRect": {
                try {
                    String[] parts = value.split(",");
                    float x = Float.parseFloat(parts[0]);
                    float y = Float.parseFloat(parts[1]);
                    float w = Float.parseFloat(parts[2]);
                    float h = Float.parseFloat(parts[3]);
                    view.addClearRect(x, y, w, h);
                } catch (Exception ignored) {}
                break;
            }
            case "fillArc": {
                try {
                    // Six literal fields: centre, outer radius, start and sweep in degrees, color.
                    String[] parts = value.split(",");
                    float cx = Float.parseFloat(parts[0]);
                    float cy = Float.parseFloat(parts[1]);
                    float outer = Float.parseFloat(parts[2]);
                    float startDeg = Float.parseFloat(parts[3]);
                    float sweepDeg = Float.parseFloat(parts[4]);
                    int color = parseCanvasColor(parts[5]);
                    view.addFillArc(cx, cy, outer, startDeg, sweepDeg, color);
                } catch (Exception ignored) {}
                break;
            }
            case "strokeArc": {
                try {
                    String[] parts = value.split(",");
                    float cx = Float.parseFloat(parts[0]);
                    float cy = Float.parseFloat(parts[1]);
                    float outer = Float.parseFloat(parts[2]);
                    // Unlike fillArc, the angles may be variable references, e.g.
                    // "var:progress*360". The seventh field is the stroke width.
                    CanvasView.FloatValue startDeg = parseFloatValue(parts[3]);
                    CanvasView.FloatValue sweepDeg = parseFloatValue(parts[4]);
                    int color = parseCanvasColor(parts[5]);
                    float strokeW = Float.parseFloat(parts[6]);
                    view.addStrokeArc(cx, cy, outer, startDeg, sweepDeg, color, strokeW);
                } catch (Exception ignored) {}
                break;
            }
            case "fillArcVar": {
                try {
                    String[] parts = value.split(",");
                    float cx = Float.parseFloat(parts[0]);
                    float cy = Float.parseFloat(parts[1]);
                    float outer = Float.parseFloat(parts[2]);
                    // Start and sweep are passed as raw variable names, with no trimming and no
                    // multiplier, unlike parseFloatValue.
                    String startVar = parts[3];
                    String sweepVar = parts[4];
                    int color = parseCanvasColor(parts[5]);
                    view.addFillArcVar(cx, cy, outer, startVar, sweepVar, color);
                } catch (Exception ignored) {}
                break;
            }
            case "fillTriangle": {
                try {
                    String[] parts = value.split(",");
                    // Three vertices followed by a color: seven fields in all.
                    float x0 = Float.parseFloat(parts[0]);
                    float y0 = Float.parseFloat(parts[1]);
                    float x1 = Float.parseFloat(parts[2]);
                    float y1 = Float.parseFloat(parts[3]);
                    float x2 = Float.parseFloat(parts[4]);
                    float y2 = Float.parseFloat(parts[5]);
                    int color = parseCanvasColor(parts[6]);
                    view.addFillTriangle(x0, y0, x1, y1, x2, y2, color);
                } catch (Exception ignored) {}
                break;
            }
            case "clearCircle": {
                try {
                    String[] parts = value.split(",");
                    float cx = Float.parseFloat(parts[0]);
                    float cy = Float.parseFloat(parts[1]);
                    float radius = Float.parseFloat(parts[2]);
                    view.addClearCircle(cx, cy, radius);
                } catch (Exception ignored) {}
                break;
            }
            case "clearStrokeArc": {
                try {
                    String[] parts = value.split(",");
                    float cx = Float.parseFloat(parts[0]);
                    float cy = Float.parseFloat(parts[1]);
                    float outer = Float.parseFloat(parts[2]);
                    // Same layout as strokeArc without the color field, so the stroke width is the
                    // sixth field.
                    CanvasView.FloatValue startDeg = parseFloatValue(parts[3]);
                    CanvasView.FloatValue sweepDeg = parseFloatValue(parts[4]);
                    float strokeW = Float.parseFloat(parts[5]);
                    view.addClearStrokeArc(cx, cy, outer, startDeg, sweepDeg, strokeW);
                } catch (Exception ignored) {}
                break;
            }
            case "clearCommands": {
                // The value content is ignored, but it must still be non-null because of the check
                // above.
                view.clearCommands();
                break;
            }
        }
    }

    /**
     * Applies nothing, not even base properties, unlike ContainerViewManager, which calls
     * applyBaseProps.
     */
    @Override
    public void updateProps(CanvasView view, CanvasViewProps props) {
        // Canvas 没有特殊属性
    }

    /**
     * 解析 Canvas 颜色字符串，支持标准 "#RRGGBB" / "#AARRGGBB" 格式。
     * 为空或解析失败时返回白色。
     */
    private int parseCanvasColor(String colorStr) {
        if (colorStr == null || colorStr.isEmpty()) return Color.WHITE;
        // Trimming lets " #FF0000" parse; Color.parseColor throws IllegalArgumentException on
        // unknown text, which falls back to white. Since values are split on commas, a color
        // cannot itself contain a comma.
        try {
            return Color.parseColor(colorStr.trim());
        } catch (Exception e) {
            return Color.WHITE;
        }
    }

    /**
     * 解析浮点值，支持字面量和变量引用。
     * 变量格式: "var:名称" 或 "var:名称*系数"
     */
    private CanvasView.FloatValue parseFloatValue(String str) {
        // A null string throws here, and the exception reaches the caller's catch in setStyle.
        str = str.trim();
        if (str.startsWith("var:")) {
            String varPart = str.substring(4);
            int mulIdx = varPart.indexOf('*');
            // The '*' must follow at least one character: "var:progress*360" gives name "progress"
            // and multiplier 360, while "var:*2" keeps "*2" as the whole name.
            if (mulIdx > 0) {
                String name = varPart.substring(0, mulIdx).trim();
                float multiplier = Float.parseFloat(varPart.substring(mulIdx + 1).trim());
                return CanvasView.FloatValue.variable(name, multiplier);
            }
            return CanvasView.FloatValue.variable(varPart);
        }
        // Plain numbers become literals; non-numeric text throws NumberFormatException back to
        // setStyle.
        return CanvasView.FloatValue.literal(Float.parseFloat(str));
    }

    @Override
    public String getName() {
        return "Canvas";
    }

    @Override
    public int getViewType() {
        return DirichletProtocol.ViewType.CANVAS;
    }
}
