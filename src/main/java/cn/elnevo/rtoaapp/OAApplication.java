/*
 * Sets up process-wide state when the app starts: it records the device brand, creates a "crash"
 * folder under the app's files directory and keeps its path, registers a lifecycle counter that
 * tells whether any activity is visible, and resets the face-recognition settings to their
 * defaults. Every field is static, so other classes read them directly. They hold their
 * initializer values until onCreate runs. Activities registered through addDestroyActivity are
 * taken off the list again by the lifecycle callbacks when they are destroyed.
 */
package cn.elnevo.rtoaapp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import cn.elnevo.rtoaapp.utils.SystemUtil;

import com.baidu.idl.face.platform.LivenessTypeEnum;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OAApplication extends Application {
    public static ForegroundCallbacks lifecycle;
    public static Intent intentService;
    public static String pathCrash;     //崩溃日志目录，以分隔符结尾
    public static String brand;
    private static List<Activity> destroyList = new ArrayList<>();

    //人脸识别设置
    public static boolean isBaiduFaceInitSuccess;
    public static boolean isActionLive;
    public static List<LivenessTypeEnum> livenessList = new ArrayList<>();
    public static boolean isLivenessRandom;
    public static boolean isOpenSound;

    @Override
    public void onCreate() {
        super.onCreate();
        brand = SystemUtil.getDeviceBrand();
        File crash = new File(getFilesDir(), "crash");
        crash.mkdirs();
        // The path ends with the separator, so callers can append a file name directly, e.g.
        // ".../files/crash/" + "log.txt".
        pathCrash = crash.getAbsolutePath() + File.separator;
        // A new empty list on each application start, so no activity references survive from an
        // earlier one.
        destroyList = new ArrayList<>();
        lifecycle = new ForegroundCallbacks();
        registerActivityLifecycleCallbacks(lifecycle);

        isBaiduFaceInitSuccess = false;
        isActionLive = true;
        livenessList = new ArrayList<>();
        isLivenessRandom = false;
        isOpenSound = true;
    }

    /**
     * 记录退出时要关闭的Activity
     */
    public static void addDestroyActivity(Activity activity) {
        // onActivityDestroyed removes the entry again, so the list only holds added activities
        // that have not yet been destroyed.
        destroyList.add(activity);
    }

    /**
     * 前后台判断：有已启动的Activity即为前台
     */
    public static class ForegroundCallbacks implements ActivityLifecycleCallbacks {
        /**
         * Counts activities that are started but not yet stopped. When A opens B, B starts before
         * A stops, so the count goes 1 → 2 → 1 and never reads zero during the switch.
         */
        private volatile int started = 0;

        public boolean isForeground() {
            return started > 0;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            started++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            started--;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            destroyList.remove(activity);
        }
    }
}
