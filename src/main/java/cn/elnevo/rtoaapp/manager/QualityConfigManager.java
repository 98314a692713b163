/*
 * Lazily created singleton that loads one quality level from the quality_config.json asset into a
 * QualityConfig. Callers run readQualityFile before getConfig, which stays null until a read
 * succeeds.
 */
package cn.elnevo.rtoaapp.manager;

import android.content.Context;
import android.util.Log;

import cn.elnevo.rtoaapp.model.QualityConfig;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 读取assets/quality_config.json中的人脸质量等级（按Const.QUALITY_*下标）
 */
public class QualityConfigManager {
    private static QualityConfigManager instance;
    private QualityConfig config;

    public static synchronized QualityConfigManager getInstance() {
        if (instance == null) {
            instance = new QualityConfigManager();
        }
        return instance;
    }

    public void readQualityFile(Context context, int qualityLevel) {
        // Cleared first, so a failed read (missing asset, bad JSON, index out of range) makes
        // getConfig return null instead of the previous level.
        config = null;
        try (InputStream in = context.getAssets().open("quality_config.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            JSONArray levels = new JSONArray(out.toString("UTF-8"));
            // qualityLevel is a zero-based index into the top-level JSON array.
            config = new QualityConfig(levels.getJSONObject(qualityLevel));
        } catch (Exception e) {
            Log.e("QualityConfigManager", "readQualityFile: " + e);
        }
    }

    public QualityConfig getConfig() {
        return config;
    }
}
