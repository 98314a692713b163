/*
 * Shows a bottom menu as soon as it is constructed, and hides the buttons that menuType does not
 * allow. Each tap closes the menu and then starts the camera, the image picker or a document
 * chooser through the activity. The request codes come from Const, so the caller's
 * onActivityResult receives the result.
 */
package cn.elnevo.rtoaapp.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.IOUtil;
import cn.elnevo.rtoaapp.utils.PhotoUtil;

/**
 * 底部弹出菜单：拍照(请求码1)、从相册选择(2)、选择文件(3)。
 * menuType为Const.MENU_CAMERA、MENU_CAMERA_PHOTO或MENU_CAMERA_PHOTO_FILE
 */
public class PopupPhotoWindow extends PopupWindow implements View.OnClickListener {
    private Activity mActivity;

    public PopupPhotoWindow(Activity activity, int menuType) {
        super(View.inflate(activity, R.layout.popup_photo_window, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mActivity = activity;
        View view = getContentView();
        view.findViewById(R.id.btn_camera).setOnClickListener(this);
        view.findViewById(R.id.btn_photo).setOnClickListener(this);
        view.findViewById(R.id.btn_file).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        // The comparisons treat menu types as ordered: a type below MENU_CAMERA_PHOTO hides the
        // gallery button, and any type below MENU_CAMERA_PHOTO_FILE hides the file button.
        if (menuType < Const.MENU_CAMERA_PHOTO)
            view.findViewById(R.id.btn_photo).setVisibility(View.GONE);
        if (menuType < Const.MENU_CAMERA_PHOTO_FILE)
            view.findViewById(R.id.btn_file).setVisibility(View.GONE);
        // A background drawable together with setOutsideTouchable lets a tap outside the menu
        // close it.
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onClick(View v) {
        // Every button dismisses the menu first, which is why the cancel button needs no branch of
        // its own.
        dismiss();
        int id = v.getId();
        if (id == R.id.btn_camera) {
            // The photo is taken here only when checkPermission returns true. Otherwise nothing
            // more happens in this method, and FORM_CAMERA is the code passed along with the
            // check.
            if (IOUtil.checkPermission(mActivity, new String[]{Manifest.permission.CAMERA}, Const.FORM_CAMERA))
                PhotoUtil.takePhoto(mActivity, Const.TAKE_PHOTO);
        } else if (id == R.id.btn_photo) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            mActivity.startActivityForResult(intent, Const.SELECT_PHOTO);
        } else if (id == R.id.btn_file) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // Any MIME type is accepted, but CATEGORY_OPENABLE limits the results to content that
            // can be opened as a stream.
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            mActivity.startActivityForResult(intent, Const.SELECT_FILE);
        }
    }
}
