package jp.live2d.motion;

import jp.live2d.android.Live2DModelAndroid;
import jp.live2d.util.UtSystem;

/**
 * Stand-in for the Live2D renderer's motion player: it plays one motion at a time, setting each of
 * the motion's parameters on the model to its value at the current frame.
 */
public class MotionQueueManager {
    private Live2DMotion motion;
    private long startTime;
    private int count = 0;

    /**
     * autoDelete is ignored here, and a new motion replaces the playing one at once, with no fade.
     */
    public int startMotion(Live2DMotion motion, boolean autoDelete) {
        this.motion = motion;
        this.startTime = UtSystem.getUserTimeMSec();
        return ++count;
    }

    public boolean updateParam(Live2DModelAndroid model) {
        if (motion == null || motion.frames == 0) {
            return false;
        }
        int frame = frame();
        if (motion.loop) {
            frame %= motion.frames;
        }
        for (java.util.Map.Entry<String, float[]> curve : motion.curves.entrySet()) {
            float[] values = curve.getValue();
            model.setParamFloat(curve.getKey(), values[Math.min(frame, values.length - 1)]);
        }
        return true;
    }

    public boolean isFinished() {
        return motion == null || (!motion.loop && frame() >= motion.frames);
    }

    private int frame() {
        return (int) ((UtSystem.getUserTimeMSec() - startTime) * motion.fps / 1000);
    }
}
