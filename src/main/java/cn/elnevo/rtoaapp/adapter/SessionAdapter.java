/*
 * Fills a chat session list in which each row shows an avatar or a short-name placeholder, the
 * sender name, the last message parsed for expressions, its time and an unread badge. One fixed
 * push address on the server gets a bundled image as its avatar. Every other sender gets a cached
 * "headImage/<user>.jpg" file under the app's file path. Rows are recycled through a Holder kept
 * as the view tag, and the visible fields are set on each bind so reused views show no stale
 * values.
 */
package cn.elnevo.rtoaapp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.bean.Session;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.ExpressionUtil;
import cn.elnevo.rtoaapp.utils.IOUtil;
import cn.elnevo.rtoaapp.utils.XmppUtil;
import cn.elnevo.rtoaapp.view.CircleImageView;

import java.io.File;
import java.util.List;

public class SessionAdapter extends BaseAdapter {
    private Context mContext;
    private List<Session> lists;

    public SessionAdapter(Context mContext, List<Session> lists) {
        this.mContext = mContext;
        this.lists = lists;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
        return lists != null ? lists.size() : 0;

    }

    @Override
    public Object getItem(int position) {
        return lists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        Holder holder = null;
        if (v == null) {
            v = View.inflate(mContext, R.layout.fragment_message_item, null);
            holder = new Holder();
            holder.iv = (CircleImageView) v.findViewById(R.id.img_head);
            holder.head_name = (TextView) v.findViewById(R.id.text_head_name);
            holder.tv_name = (TextView) v.findViewById(R.id.user_name);
            holder.tv_content = (TextView) v.findViewById(R.id.content);
            holder.tv_time = (TextView) v.findViewById(R.id.tv_time);
            holder.tv_newmsg = (TextView) v.findViewById(R.id.tv_newmsg);
            v.setTag(holder);
        }
        else {
            holder = (Holder) v.getTag();
        }
        Session session = lists.get(position);
        // The sender is reduced to a JID string, which is used both for the push-address check and
        // for the avatar file name.
        String user = XmppUtil.getJidString(session.getFrom());

        String name = session.getWho();

        Bitmap bitmap = null;
        // Sessions from "x@push." plus the configured server name get the bundled work_head image
        // instead of a cached photo.
        if (user.equals("x@push." + Const.SERVER_NAME)) {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.work_head);
        }
        else {
            // When the file is missing or cannot be decoded, bitmap stays null and the text
            // placeholder is used instead.
            File file = new File(IOUtil.getFilePath(mContext), "headImage/" + user + ".jpg");
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            }
        }
        if (bitmap != null) {
            holder.iv.setVisibility(View.VISIBLE);
            holder.head_name.setVisibility(View.GONE);
            holder.iv.setImageBitmap(bitmap);
        }
        else {
            // Without an avatar, the round image is hidden and a text placeholder built from the
            // display name takes its place.
            holder.iv.setVisibility(View.GONE);
            holder.head_name.setVisibility(View.VISIBLE);

            holder.head_name.setText(XmppUtil.getShortName(name));        }
        holder.tv_name.setText(name);
        // Null content is passed to ExpressionUtil.parse as an empty string.
        holder.tv_content.setText(ExpressionUtil.parse(mContext, holder.tv_content, session.getContent() == null ? "" : session.getContent()));
        holder.tv_time.setText(session.getTime());
        // The badge appears only when the count parses to more than zero. For example, "3" shows
        // the badge with "3", while "0" or an empty value hides it and clears its text.
        if (!TextUtils.isEmpty(session.getNotReadCount()) && Integer.parseInt(session.getNotReadCount()) > 0) {// 未读信息条数
            holder.tv_newmsg.setVisibility(View.VISIBLE);
            holder.tv_newmsg.setText(session.getNotReadCount());
        }
        else {
            holder.tv_newmsg.setVisibility(View.GONE);
            holder.tv_newmsg.setText("");
        }
        return v;
    }

    class Holder {
        CircleImageView iv;
        TextView head_name;
        TextView tv_name;
        TextView tv_content;
        TextView tv_time;
        TextView tv_newmsg;
    }
}
