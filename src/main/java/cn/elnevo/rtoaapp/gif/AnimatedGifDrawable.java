/*
 * Decodes a GIF stream into an AnimationDrawable with one BitmapDrawable per frame and that
 * frame's delay. Callers then step through the frames by hand: nextFrame advances a wrapping index
 * and notifies the listener, and getDrawable and getFrameDuration read the frame at that index.
 */
package cn.elnevo.rtoaapp.gif;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

/**
 * GIF图片动画drawable类
 */
public class AnimatedGifDrawable extends AnimationDrawable {
    private UpdateListener mListener;
    private int mCurrentIndex = 0;

    public AnimatedGifDrawable(InputStream source, UpdateListener listener) {
        mListener = listener;//动画刷新监听器

        GifDecoder decoder = new GifDecoder();
        decoder.read(source);  //解析GIF源

        //循环添加各帧图片到drawable中
        for (int i = 0; i < decoder.getFrameCount(); i++) {
            Bitmap bm = decoder.getFrame(i);
            BitmapDrawable d = new BitmapDrawable(bm);
            d.setBounds(0, 0, bm.getWidth(), bm.getHeight());
            addFrame(d, decoder.getDelay(i));
            if (i == 0) {
                // Only the first frame sets the bounds of the whole drawable; later frames of
                // other sizes keep only their own bounds.
                setBounds(0, 0, bm.getWidth(), bm.getHeight());
            }
        }
    }

    /**
     * The index wraps after the last frame, so with 3 frames it runs 0, 1, 2, 0.
     */
    public void nextFrame() {
        //切换到下一帧图片
        mCurrentIndex = (mCurrentIndex + 1) % getNumberOfFrames();
        if (mListener != null) {
            mListener.update();  //通知动画刷新
        }
    }

    public int getFrameDuration() {
        //获取当前帧图片动画间隔
        return getDuration(mCurrentIndex);
    }

    public Drawable getDrawable() {
        //获取当前帧图片
        return getFrame(mCurrentIndex);
    }

    public interface UpdateListener {
        //动画刷新监听器
        void update();
    }

}
