/*
 * Turns face codes of the form [p/name] in a text into image spans over the original characters,
 * loading the asset each code names. GIF files become animated spans that redraw the TextView;
 * other files become static ImageSpans.
 */
package cn.elnevo.rtoaapp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.widget.TextView;

import cn.elnevo.rtoaapp.gif.AnimatedGifDrawable;
import cn.elnevo.rtoaapp.gif.AnimatedImageSpan;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情解析：文字中的表情代码“[p/文件名]”显示为assets中对应的表情图片
 */
public class ExpressionUtil {
    /**
     * Group 1 is the asset path: "[p/smile.png]" gives p/smile.png. Brackets and further slashes
     * are excluded, so the path is always one file directly under p/.
     */
    private static final Pattern FACE = Pattern.compile("\\[(p/[^\\[\\]/]+)\\]");

    public static SpannableStringBuilder parse(Context context, final TextView textView, String content) {
        SpannableStringBuilder sb = new SpannableStringBuilder(content);
        Matcher matcher = FACE.matcher(content);
        while (matcher.find()) {
            String path = matcher.group(1);
            try (InputStream in = context.getAssets().open(path)) {
                Object span;
                if (path.toLowerCase().endsWith(".gif")) {
                    AnimatedGifDrawable drawable = new AnimatedGifDrawable(in, textView::postInvalidate);
                    // A GIF with no frames or an image that fails to decode leaves the code as
                    // plain text; a missing asset is logged and skipped the same way.
                    if (drawable.getNumberOfFrames() == 0)
                        continue;
                    span = new AnimatedImageSpan(drawable);
                } else {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap == null)
                        continue;
                    span = new ImageSpan(context, bitmap);
                }
                sb.setSpan(span, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                Log.e("ExpressionUtil", path + ": " + e);
            }
        }
        return sb;
    }
}
