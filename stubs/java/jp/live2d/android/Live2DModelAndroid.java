package jp.live2d.android;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the Live2D renderer's model. A model file here is the 8-byte MOC signature followed
 * by the model's part ids, one a line. The model keeps its parts' opacities and its parameters; it
 * draws nothing.
 */
public class Live2DModelAndroid {
    private static final int HEADER_SIZE = 8;

    private final List<String> parts;
    private final Map<String, Float> opacities = new HashMap<String, Float>();
    private final Map<String, Float> params = new HashMap<String, Float>();

    private Live2DModelAndroid(List<String> parts) {
        this.parts = parts;
    }

    public static Live2DModelAndroid loadModel(byte[] buffer) {
        String ids = new String(buffer, HEADER_SIZE, buffer.length - HEADER_SIZE, StandardCharsets.UTF_8).trim();
        return new Live2DModelAndroid(Arrays.asList(ids.split("\\s+")));
    }

    public void setTexture(int no, int texture) {
    }

    public int getPartsDataIndex(String partsId) {
        return parts.indexOf(partsId);
    }

    public void setPartsOpacity(String partsId, float opacity) {
        opacities.put(partsId, opacity);
    }

    public float getPartsOpacity(String partsId) {
        Float opacity = opacities.get(partsId);
        return opacity == null ? 1.0f : opacity;
    }

    public void setParamFloat(String paramId, float value) {
        params.put(paramId, value);
    }

    public float getParamFloat(String paramId) {
        Float value = params.get(paramId);
        return value == null ? 0.0f : value;
    }

    public void setGL(GL10 gl) {
    }

    public void update() {
    }

    /**
     * Empty: nothing is rendered, unlike Live2D's draw.
     */
    public void draw() {
    }
}
