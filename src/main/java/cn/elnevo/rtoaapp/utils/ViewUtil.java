/*
 * View helpers: a cross-fade between a form and a progress indicator, and filling a header with
 * either the stored avatar bitmap or a short-name placeholder plus the full name read from stored
 * data.
 */
package cn.elnevo.rtoaapp.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elnevo.rtoaapp.R;

public class ViewUtil {

    /**
     * 使用进度条
     */
    public static void showProgress(final Context context, final View mFormView, final View mProgressView, final boolean show) {
        // Both views fade over the system short animation time; each visibility is set before the
        // fade and again in onAnimationEnd so the final state is reapplied once the animation
        // finishes.
        int shortAnimTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
        mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        mFormView.animate()
                .setDuration(shortAnimTime)
                .alpha(show ? 0 : 1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate()
                .setDuration(shortAnimTime)
                .alpha(show ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
    }

    /**
     * 显示“头像”和“名字”
     */
    public static void showHeadImage(View view){
        ImageView img_head=view.findViewById(R.id.img_head);
        TextView text_head=view.findViewById(R.id.text_head);
        TextView text_name=view.findViewById(R.id.text_name);

        Bitmap pic_head = IOUtil.getHeadImage(view.getContext());
        // With a stored bitmap the avatar replaces the text placeholder, and text_name is left as
        // it was.
        if (pic_head != null) {//显示头像
            img_head.setVisibility( View.VISIBLE);
            text_head.setVisibility( View.GONE);
            img_head.setImageBitmap(pic_head);
        } else {//显示昵称
            img_head.setVisibility( View.GONE);
            text_head.setVisibility( View.VISIBLE);
            String name_str = IOUtil.getData(view.getContext(), "name");
            // The placeholder shows XmppUtil's short form of the stored name, while text_name
            // shows it in full.
            text_head.setText(XmppUtil.getShortName(name_str));
            text_name.setText(name_str);
        }
    }
}
