/*
 * Parses UTF-8 text into per-parameter value arrays, counting frames by the longest one; other $
 * keys are skipped and both fade setters ignore their argument.
 */
package jp.live2d.motion;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Live2D renderer's motion: it reads a motion text ("$fps=30" and lines
 * "PARAM_ID=v0,v1,..." of per-frame values, "#" starting a comment) and keeps its loop setting;
 * fades are not drawn.
 */
public class Live2DMotion {
    int fps = 30;
    int frames = 0;
    boolean loop = false;
    final Map<String, float[]> curves = new LinkedHashMap<String, float[]>();

    public static Live2DMotion loadMotion(byte[] buffer) {
        Live2DMotion motion = new Live2DMotion();
        for (String line : new String(buffer, StandardCharsets.UTF_8).split("\n")) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq < 0) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            String[] values = line.substring(eq + 1).split(",");
            if (key.equals("$fps")) {
                motion.fps = Integer.parseInt(values[0].trim());
            } else if (!key.startsWith("$")) {
                float[] curve = new float[values.length];
                for (int i = 0; i < values.length; i++) {
                    curve[i] = Float.parseFloat(values[i].trim());
                }
                motion.curves.put(key, curve);
                motion.frames = Math.max(motion.frames, curve.length);
            }
        }
        return motion;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setFadeIn(int msec) {
    }

    public void setFadeOut(int msec) {
    }
}
