/*
 * Swaps a form view and a progress view with a fade, and fills a header view with either the
 * user's saved avatar or a text placeholder built from the saved name.
 */
package cn.elnevo.rtoaapp.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elnevo.rtoaapp.R;

public class ViewUtil {

    /**
     * show true hides the form and reveals the progress view, and false does the reverse. From API
     * 13 on both views fade over the platform's short animation time; on older versions visibility
     * is switched without animation.
     */
    public static void showProgress(final Context context, final View mFormView,
                                     final View mProgressView, final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int mShortAnimTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
            // Visibility is set before the fade and set again in onAnimationEnd, so when the fade
            // finishes each view ends in the state matching this call's show value.
            mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            mFormView.animate().setDuration(mShortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(mShortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Expects the view to contain img_head, text_head and text_name. With a bitmap from
     * IOUtil.getHeadImage, the image is shown and the placeholder hidden, and text_name is left as
     * it is. Otherwise the placeholder shows XmppUtil.getShortName of the saved "name" value and
     * text_name shows the full name.
     */
    public static void showHeadImage(View view){
        ImageView imageHead = view.findViewById(R.id.img_head);
        TextView textHead = view.findViewById(R.id.text_head);
        TextView textName = view.findViewById(R.id.text_name);
        Bitmap bmp = IOUtil.getHeadImage(view.getContext());
        if (bmp != null){
            imageHead.setVisibility(View.VISIBLE);
            textHead.setVisibility(View.GONE);
            imageHead.setImageBitmap(bmp);
        } else {
            imageHead.setVisibility(View.GONE);
            textHead.setVisibility(View.VISIBLE);
            String name = IOUtil.getData(view.getContext(), "name");
            textHead.setText(XmppUtil.getShortName(name));
            textName.setText(name);
        }
    }
}
