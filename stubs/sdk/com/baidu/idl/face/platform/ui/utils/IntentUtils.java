// Stand-in for the Baidu face SDK's IntentUtils: hands the captured face image (base64) from the capture screen to its caller.
package com.baidu.idl.face.platform.ui.utils;

public class IntentUtils {
    private static final IntentUtils instance = new IntentUtils();
    private String bitmap;

    public static IntentUtils getInstance() {
        return instance;
    }

    public void setBitmap(String bitmap) {
        this.bitmap = bitmap;
    }

    public String getBitmap() {
        return bitmap;
    }
}
