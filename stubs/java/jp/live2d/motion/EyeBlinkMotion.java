package jp.live2d.motion;

import jp.live2d.android.Live2DModelAndroid;
import jp.live2d.util.UtSystem;

/**
 * Stand-in for the Live2D renderer's eye blink: both eyes close for 100 ms every 4 seconds.
 */
public class EyeBlinkMotion {
    public void setParam(Live2DModelAndroid model) {
        float open = UtSystem.getUserTimeMSec() % 4000 < 100 ? 0.0f : 1.0f;
        model.setParamFloat("PARAM_EYE_L_OPEN", open);
        model.setParamFloat("PARAM_EYE_R_OPEN", open);
    }
}
