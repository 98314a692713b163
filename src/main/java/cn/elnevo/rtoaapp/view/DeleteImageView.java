/*
 * A vertical tile that inflates its own layout and exposes the thumbnail, the delete button and
 * the file-name field to whoever fills it.
 */
package cn.elnevo.rtoaapp.view;

import android.content.Context;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.elnevo.rtoaapp.R;

/**
 * 附件缩略图：图片、右上角删除按钮、下方文件名输入框
 */
public class DeleteImageView extends LinearLayout {
    private ImageView img;
    private ImageView del;
    private EditText edit;

    public DeleteImageView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // Four density-independent pixels converted to pixels, so at density 2.0 each side gets 8
        // px.
        int padding = (int) (4 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        // The layout is inflated into this view, which is why the findViewById calls below can
        // find its three children.
        inflate(context, R.layout.delete_image_view, this);
        img = findViewById(R.id.image_thumb);
        del = findViewById(R.id.image_delete);
        edit = findViewById(R.id.edit_file_name);
    }

    public ImageView getImg() {
        return img;
    }

    public ImageView getDel() {
        return del;
    }

    public EditText getEdit() {
        return edit;
    }

    /**
     * Only the delete button gets this listener, so a tap on the thumbnail or the name field does
     * not trigger it.
     */
    public void setDeleteListener(OnClickListener listener) {
        del.setOnClickListener(listener);
    }
}
