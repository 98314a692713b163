/*
 * Shows photo rows, each with a title, an upload date and a square thumbnail, and makes the
 * thumbnail open a full view or a context menu. Thumbnail size comes from the screen width read in
 * the constructor and is applied once per inflated view. Each getView call rebinds the click
 * listeners to the current row's map, so a recycled view opens the photo it now shows. An Activity
 * is required because the adapter starts activities and registers context menus on it.
 */
package cn.elnevo.rtoaapp.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.activity.ImageActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class ProjectPhotoAdapter extends BaseAdapter {
    /**
     * Each row needs non-null "title" and "uploadDate" values. "path" is read only when the
     * thumbnail is tapped, and "image" may be absent.
     */
    private final List<HashMap<String, Object>> mList;
    private final Activity mContext;
    private int screenWidth;

    public ProjectPhotoAdapter(Activity context, List<HashMap<String, Object>> list) {
        mList = list;
        mContext = context;
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {
        ViewHolder holder = new ViewHolder();

        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_photo, null);
            holder.image_view = view.findViewById(R.id.image_view);
            holder.text_title = view.findViewById(R.id.text_title);
            holder.text_date = view.findViewById(R.id.text_date);

            ViewGroup.LayoutParams params = holder.image_view.getLayoutParams();
            // The side is half of the screen width minus 150 pixels, cast to float before
            // dividing. A 1080-pixel screen gives (1080 - 150) / 2 = 465, and a 1081-pixel screen
            // gives 465.5, which rounds to 466.
            params.width = Math.round((float) (screenWidth - 150) / 2);
            params.height = Math.round((float) (screenWidth - 150) / 2);
            holder.image_view.setLayoutParams(params);
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
        }
        HashMap<String, Object> map = mList.get(index);
        holder.text_title.setText(Objects.requireNonNull(map.get("title")).toString());
        holder.text_date.setText(Objects.requireNonNull(map.get("uploadDate")).toString());
        Bitmap bitmap = (Bitmap) map.get("image");
        // With no bitmap the image is cleared, so a recycled view does not keep another row's photo.
        if (bitmap != null) {
            holder.image_view.setImageBitmap(bitmap);
        } else {
            holder.image_view.setImageDrawable(null);
        }
        holder.image_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ImageActivity.class);
                // The full-size image is located by the row's "path" value, which is passed on
                // under the same extra name.
                intent.putExtra("path", map.get("path").toString());
                mContext.startActivity(intent);

            }
        });
        holder.image_view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Registering here and returning false leaves the long press unconsumed, so the
                // view then goes on to show its context menu.
                mContext.registerForContextMenu(v);
                return false;
            }
        });
        return view;
    }

    private static class ViewHolder {
        ImageView image_view;
        TextView text_title;
        TextView text_date;
    }
}
