/*
 * Prepares the face liveness SDK. initLicense first picks one liveness action, then fills the
 * SDK's FaceConfig from the saved quality level plus fixed detection, crop and timing values. Only
 * after that does it initialise the SDK with the license, recording success or failure in
 * OAApplication.isBaiduFaceInitSuccess. If the quality configuration cannot be obtained, a toast
 * reports it and the SDK is not initialised.
 */
package cn.elnevo.rtoaapp.utils;

import android.content.Context;
import android.widget.Toast;

import cn.elnevo.rtoaapp.OAApplication;
import cn.elnevo.rtoaapp.manager.QualityConfigManager;
import cn.elnevo.rtoaapp.model.QualityConfig;

import com.baidu.idl.face.platform.FaceConfig;
import com.baidu.idl.face.platform.FaceSDKManager;
import com.baidu.idl.face.platform.LivenessTypeEnum;
import com.baidu.idl.face.platform.listener.IInitCallback;

import java.util.Random;

public class BaiduAiUtil {

    public void initLicense(Context context) {
        // This must run before setFaceConfig, which hands OAApplication.livenessList to the
        // config.
        addActionLive();
        if (!setFaceConfig(context)) {
            showToast(context, "初始化失败 = json配置文件解析出错");
            return;
        }
        // The outcome arrives through the callback; until one runs, the flag keeps its previous
        // value.
        FaceSDKManager.getInstance().initialize(context, "rtoa-face-android", "idl-license.face-android", new IInitCallback() {
            @Override
            public void initSuccess() {
                OAApplication.isBaiduFaceInitSuccess = true;
            }

            @Override
            public void initFailure(int errCode, String errMsg) {
                OAApplication.isBaiduFaceInitSuccess = false;
            }
        });
    }

    private void addActionLive() {

        // The list is cleared so each initialisation configures exactly one action.
        OAApplication.livenessList.clear();
        // 随机选取一个活体动作
        LivenessTypeEnum[] livenessTypes = { LivenessTypeEnum.Eye, LivenessTypeEnum.Mouth, LivenessTypeEnum.HeadUp };
        // nextInt(2) gives 0 or 1, and % 3 leaves either value unchanged, so the pick is Eye (0)
        // or Mouth (1).
        int value = new Random().nextInt(2) % (livenessTypes.length - 1 - 0 + 1) + 0;
        OAApplication.livenessList.add(livenessTypes[value]);
    }

    private boolean setFaceConfig(Context context) {
        FaceConfig faceConfig = FaceSDKManager.getInstance().getFaceConfig();
        // -1 is the default passed here for when no level has been stored; the stored value is
        // cast to int.
        int quality_save = (int)new SharedPreferencesUtil(context).getSharedPreference("quality_save", -1);
        // 未保存质量等级时使用 0
        int qualityConfigIndex = quality_save == -1 ? 0 : quality_save;

        QualityConfigManager qcm = QualityConfigManager.getInstance();
        // The level selects which quality settings are loaded into the shared manager before
        // getConfig reads them.
        qcm.readQualityFile(context.getApplicationContext(), qualityConfigIndex);

        QualityConfig config = qcm.getConfig();
        // Returning false makes initLicense show the parse-error toast and skip SDK
        // initialisation.
        if (config == null) {
            return false;
        }

        // 模糊度
        faceConfig.setBlurnessValue(config.getBlur());
        // 最小光照
        faceConfig.setBrightnessValue(config.getMinIllum());
        // 最大光照
        faceConfig.setBrightnessMaxValue(config.getMaxIllum());
        // 左眼遮挡
        faceConfig.setOcclusionLeftEyeValue(config.getLeftEyeOcclusion());
        // 右眼遮挡
        faceConfig.setOcclusionRightEyeValue(config.getRightEyeOcclusion());
        // 鼻子遮挡
        faceConfig.setOcclusionNoseValue(config.getNoseOcclusion());
        // 嘴巴遮挡
        faceConfig.setOcclusionMouthValue(config.getMouseOcclusion());
        // 左脸颊遮挡
        faceConfig.setOcclusionLeftContourValue(config.getLeftContourOcclusion());
        // 右脸颊遮挡
        faceConfig.setOcclusionRightContourValue(config.getRightContourOcclusion());
        // 下颚遮挡
        faceConfig.setOcclusionChinValue(config.getChinOcclusion());
        // 人脸姿态角 pitch
        faceConfig.setHeadPitchValue(config.getPitch());
        // 人脸姿态角 yaw
        faceConfig.setHeadYawValue(config.getYaw());
        // 人脸姿态角 roll
        faceConfig.setHeadRollValue(config.getRoll());
        // 最小检测人脸
        faceConfig.setMinFaceSize(200);
        // 人脸的检测阙值
        faceConfig.setNotFaceValue(0.6f);
        // 闭眼阙值
        faceConfig.setEyeClosedValue(0.7f);
        // 缓存3帧
        faceConfig.setCacheImageNum(3);
        // 设置采集动作
        faceConfig.setLivenessTypeList(OAApplication.livenessList);
        // 设置动作是否随机
        faceConfig.setLivenessRandom(OAApplication.isLivenessRandom);
        // 设置开启提示音
        faceConfig.setSound(OAApplication.isOpenSound);

        // 原图缩放系数
        faceConfig.setScale(1.0f);
        // 裁剪原图的宽高
        faceConfig.setCropHeight(640);
        faceConfig.setCropWidth(480);
        // 裁剪人脸的缩放系数 (含有人脸的原图)
        faceConfig.setEnlargeRatio(1.5f);
        // 设置活体超时时间
        faceConfig.setTimeDetectModule(15000);
        // 人脸远近比例设置
        faceConfig.setFaceFarRatio(0.4f);
        faceConfig.setFaceClosedRatio(1.0f);
        // The object read at the start is handed back to the SDK after every field is set, before
        // initLicense calls initialize.
        FaceSDKManager.getInstance().setFaceConfig(faceConfig);

        return true;
    }

    private void showToast(Context context, String msg) {
        // The toast is created with empty text and the message is set afterwards.
        Toast toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
        toast.setText(msg);
        toast.show();
    }
}
