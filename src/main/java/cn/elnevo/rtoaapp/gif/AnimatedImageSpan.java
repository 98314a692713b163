package cn.elnevo.rtoaapp.gif;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.style.DynamicDrawableSpan;

public class AnimatedImageSpan extends DynamicDrawableSpan {
    private Drawable mDrawable;
    // The no-argument Handler binds to the calling thread's Looper, so this span must be built on a
    // thread that has one, normally the UI thread.
    private final Handler handler = new Handler();
    private boolean mScheduled;
    // Each draw schedules the next frame, so the animation runs while the span is shown and stops
    // once the view no longer draws it (screen left, text replaced).
    private final Runnable mNextFrame = new Runnable() {
        @Override
        public void run() {
            mScheduled = false;
            //切换GIF图片当前帧
            ((AnimatedGifDrawable) mDrawable).nextFrame();
        }
    };

    public AnimatedImageSpan(Drawable d) {
        mDrawable = d;
    }

    @Override
    public Drawable getDrawable() {
        //获取当前帧图片
        return ((AnimatedGifDrawable) mDrawable).getDrawable();
    }

    @Override
    public int getSize(Paint paint, CharSequence text,
                       int start, int end, Paint.FontMetricsInt fm) {
        //设置GIF占位字符的度量信息
        Drawable d = getDrawable();
        Rect rect = d.getBounds();
        if (fm != null) {
            // The whole frame height goes above the baseline and none below, so the line grows to
            // fit the image.
            fm.ascent = -rect.bottom;
            fm.descent = 0;
            fm.top = fm.ascent;
            fm.bottom = 0;
        }

        // The span's width is the current frame's right bound.
        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text,
                     int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {
        //绘制当前帧图片
        Drawable d = getDrawable();
        // The save/restore pair keeps the translate from affecting later drawing on the same
        // canvas.
        canvas.save();

        // The frame's bottom is aligned with the line bottom. For example, bottom 100 and frame
        // height 40 give transY 60. With ALIGN_BASELINE and descent 8 it becomes 52.
        int transY = bottom - d.getBounds().bottom;
        if (mVerticalAlignment == ALIGN_BASELINE) {
            transY -= paint.getFontMetricsInt().descent;
        }

        canvas.translate(x, transY);
        d.draw(canvas);
        canvas.restore();
        if (!mScheduled) {
            mScheduled = true;
            //按当前帧间隔安排下一次切换
            handler.postDelayed(mNextFrame, ((AnimatedGifDrawable) mDrawable).getFrameDuration());
        }
    }

}
