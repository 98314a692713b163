/*
 * Binds a list of string-keyed maps to grid cells, each showing a title, an optional badge count
 * and an icon. The constructor reads the screen width once, and getView uses it to size the icon
 * of each newly inflated cell to an eighth of that width. Cells are recycled through a ViewHolder
 * stored as the view tag, so id lookups happen only when a view is first inflated.
 */
package cn.elnevo.rtoaapp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elnevo.rtoaapp.R;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class GridViewAdapter extends BaseAdapter {
    /**
     * Backing rows: each must hold a non-null "title", and may carry a "badge" and one of
     * "imageName", "imageID" or "image".
     */
    private List<HashMap<String, Object>> list;
    private Context context;
    private int screenWidth;

    public GridViewAdapter(Context context, List<HashMap<String, Object>> list) {
        this.list = list;
        this.context = context;
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;

    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh holder is created on each call, but it is replaced by the tagged one whenever
        // convertView is reused.
        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.gridview_item, null);
            holder.title = convertView.findViewById(R.id.tv_title);
            holder.image = convertView.findViewById(R.id.iv_icon);
            holder.badge = convertView.findViewById(R.id.badge);

            ViewGroup.LayoutParams params = holder.image.getLayoutParams();
            // This is integer division, so a 1080-pixel screen gives 135 for both sides and a
            // 1079-pixel screen gives 134.
            params.width = Math.round(screenWidth / 8);
            params.height = Math.round(screenWidth / 8);
            holder.image.setLayoutParams(params);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        HashMap<String, Object> map = list.get(position);
        holder.title.setText(Objects.requireNonNull(map.get("title")).toString());
        if (map.containsKey("badge")) {
            String badge = map.get("badge").toString();
            holder.badge.setText(badge);
            // A count of "0" or an empty string hides the badge, and any other text, such as "3",
            // shows it.
            if (badge.equals("0") || badge.equals("")) {
                holder.badge.setVisibility(View.GONE);
            }
            else {
                holder.badge.setVisibility(View.VISIBLE);
            }
        }
        // Image sources are tried in this order: a mipmap named by "imageName", then a raw
        // resource id under "imageID", then a Bitmap under "image". The launcher background is
        // used when the name does not resolve or the bitmap is null.
        if (map.containsKey("imageName")) {
            int resID = getImageID(map.get("imageName").toString());
            if (resID > 0) {
                holder.image.setImageResource(resID);
            }
            else {
                holder.image.setImageResource(R.drawable.ic_launcher_background);
            }
        }
        else if (map.containsKey("imageID")) {
            holder.image.setImageResource((int) map.get("imageID"));
        }
        else {
            Bitmap bitmap = (Bitmap) map.get("image");
            if (bitmap != null) {
                holder.image.setImageBitmap(bitmap);
            }
            else {
                holder.image.setImageResource(R.drawable.ic_launcher_background);
            }
        }
        return convertView;
    }

    static class ViewHolder {
        ImageView image;
        TextView title;
        TextView badge;
    }

    private int getImageID(String imageName) {
        // getIdentifier returns 0 when no mipmap of that name exists in the app package, which is
        // why the caller tests for a positive id.
        return context.getResources().getIdentifier(imageName, "mipmap", context.getPackageName());
    }
}
