/*
 * Feeds a grid of expression images. Each list entry is a file name under the assets folder "p/";
 * its bitmap is decoded every time the cell is bound, and the cell is labelled with the asset
 * path. After clear() drops the Context, getView can no longer inflate or open assets, so it must
 * only be called while the grid is still asking for views.
 */
package cn.elnevo.rtoaapp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elnevo.rtoaapp.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * 表情GridView适配器
 */
public class FaceGVAdapter extends BaseAdapter {
	private List<String> list;
	private Context mContext;

	public FaceGVAdapter(List<String> list, Context context) {
		this.list = list;
		this.mContext = context;
	}

	/**
	 * 释放Context引用
	 */
	public void clear() {
		mContext = null;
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
		ViewHolder holder;
		// Views are inflated and found once per new cell; recycled cells reuse the holder stored
		// in the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.face_image, null);
			holder.iv = (ImageView) convertView.findViewById(R.id.face_img);
			holder.tv = (TextView) convertView.findViewById(R.id.face_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// try-with-resources closes the asset stream after decoding. A missing file is only
		// logged, and the cell keeps whatever bitmap the recycled view already held.
		try (InputStream in = mContext.getAssets().open("p/" + list.get(position))) {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			holder.iv.setImageBitmap(bitmap);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The label is the full asset path, so an entry "a.png" shows "p/a.png".
		holder.tv.setText("p/" + list.get(position));
		return convertView;
	}

	class ViewHolder {
		ImageView iv;
		TextView tv;
	}
}
