/*
 * Value holder for one face-capture quality level, set once in the constructor from a JSONObject
 * whose keys match the field names and afterwards only read through getters.
 */
package cn.elnevo.rtoaapp.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 人脸采集质量参数（一个质量等级）
 */
public class QualityConfig {
    private float blur;
    /**
     * Lower and upper illumination bounds, read from minIllum and maxIllum.
     */
    private float minIllum;
    private float maxIllum;
    /**
     * Occlusion values for separate face regions, each read from the JSON key spelled exactly like
     * the field.
     */
    private float leftEyeOcclusion;
    private float rightEyeOcclusion;
    private float noseOcclusion;
    private float mouseOcclusion;
    private float leftContourOcclusion;
    private float rightContourOcclusion;
    private float chinOcclusion;
    /**
     * Pose angles are read with getInt, which truncates a fractional JSON number.
     */
    private int pitch;
    private int yaw;
    private int roll;

    /**
     * Every key is required: getDouble and getInt throw JSONException on a missing or non-numeric
     * value, and QualityConfigManager catches it and leaves its config null. Doubles are narrowed
     * to float.
     */
    public QualityConfig(JSONObject json) throws JSONException {
        blur = (float) json.getDouble("blur");
        minIllum = (float) json.getDouble("minIllum");
        maxIllum = (float) json.getDouble("maxIllum");
        leftEyeOcclusion = (float) json.getDouble("leftEyeOcclusion");
        rightEyeOcclusion = (float) json.getDouble("rightEyeOcclusion");
        noseOcclusion = (float) json.getDouble("noseOcclusion");
        mouseOcclusion = (float) json.getDouble("mouseOcclusion");
        leftContourOcclusion = (float) json.getDouble("leftContourOcclusion");
        rightContourOcclusion = (float) json.getDouble("rightContourOcclusion");
        chinOcclusion = (float) json.getDouble("chinOcclusion");
        pitch = json.getInt("pitch");
        yaw = json.getInt("yaw");
        roll = json.getInt("roll");
    }

    public float getBlur() {
        return blur;
    }

    public float getMinIllum() {
        return minIllum;
    }

    public float getMaxIllum() {
        return maxIllum;
    }

    public float getLeftEyeOcclusion() {
        return leftEyeOcclusion;
    }

    public float getRightEyeOcclusion() {
        return rightEyeOcclusion;
    }

    public float getNoseOcclusion() {
        return noseOcclusion;
    }

    public float getMouseOcclusion() {
        return mouseOcclusion;
    }

    public float getLeftContourOcclusion() {
        return leftContourOcclusion;
    }

    public float getRightContourOcclusion() {
        return rightContourOcclusion;
    }

    public float getChinOcclusion() {
        return chinOcclusion;
    }

    public int getPitch() {
        return pitch;
    }

    public int getYaw() {
        return yaw;
    }

    public int getRoll() {
        return roll;
    }
}
