/*
 * Renders a chat conversation as list rows. For each Msg, getView shows either the incoming or the
 * outgoing half of one shared row layout, then reveals at most one content view chosen by the
 * message type string: text, image, location or audio, plus info notices in the incoming branch.
 * Each row's content views get a fresh onItemClick and onItemLongClick bound to that row's
 * position and Msg. Clicks open an image page, an info page, the approval list or a map app, or
 * toggle audio playback through AudioPlay, while long clicks broadcast the position. The single
 * mAnimView field tracks the one audio icon showing the playing animation, so starting another
 * clip resets the previous row's icon.
 */
package cn.elnevo.rtoaapp.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.activity.FlowListActivity;
import cn.elnevo.rtoaapp.activity.ImgPageActivity;
import cn.elnevo.rtoaapp.activity.InfoShowActivity;
import cn.elnevo.rtoaapp.bean.Msg;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.AudioPlay;
import cn.elnevo.rtoaapp.utils.BitmapUtil;
import cn.elnevo.rtoaapp.utils.ExpressionUtil;
import cn.elnevo.rtoaapp.utils.IOUtil;
import cn.elnevo.rtoaapp.utils.SystemUtil;
import cn.elnevo.rtoaapp.utils.XmppUtil;
import cn.elnevo.rtoaapp.view.CircleImageView;

import java.io.File;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;

/**
 * 聊天信息适配器
 */
public class ChatAdapter extends BaseAdapter{
	private Context mContext;
	private List<Msg> list;
	/**
	 * Background view of the audio icon that is currently animating. It is shared by all rows, so
	 * only one clip shows the playing animation, and it is reset to the static drawable before
	 * another clip starts or when playback completes.
	 */
	private View mAnimView;
	/**
	 * Audio bubble width bounds in pixels, set in the constructor; if reading the display throws,
	 * both stay 0.
	 */
	private int mMaxItemWidth;
	private int mMinItemWidth;
	private FinalHttp fh;
	/**
	 * Loads the static map images for location messages, showing location_default while a download
	 * is pending.
	 */
	private FinalBitmap finalImageLoader;
	public ChatAdapter(Context context,List<Msg> list) {
		this.mContext = context;
		this.list = list;
		finalImageLoader = FinalBitmap.create(mContext);
		finalImageLoader.configLoadingImage(R.drawable.location_default);
		fh=new FinalHttp();
		try {
			//屏幕宽度
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics outMetrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(outMetrics);
			//最大的item的宽度
			mMaxItemWidth = (int) (outMetrics.widthPixels * 0.7f);
			//最小的item的宽度
			mMinItemWidth = 200;
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Swaps only the list reference and notifies no observers, so the caller must trigger the list
	 * refresh.
	 */
	public void setList(List<Msg> list){
		this.list = list;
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
	public boolean isEnabled(int position) {
		// Rows are never selectable as list items; all interaction goes through the listeners set
		// on the content views in getView.
		return false;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final Msg msg = list.get(position);
		// All views are found once per newly inflated row; recycled rows reuse the holder stored
		// in the view's tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.chat_lv_item, null);
			holder.rl_chat = (RelativeLayout) convertView.findViewById(R.id.rl_chat);
			holder.fromContainer = (LinearLayout) convertView.findViewById(R.id.chat_from_container);
			holder.fromIcon = (CircleImageView) convertView.findViewById(R.id.chatfrom_icon);
			holder.fromName = (TextView) convertView.findViewById(R.id.from_head_name);
			holder.fromText = (TextView) convertView.findViewById(R.id.chatfrom_content);
			holder.fromImg = (ImageView) convertView.findViewById(R.id.chatfrom_img);
			holder.fromLocation = (ImageView) convertView.findViewById(R.id.chatfrom_location);
			holder.from_audio = (RelativeLayout) convertView.findViewById(R.id.from_audio);
			holder.from_seconds = (TextView) convertView.findViewById(R.id.from_seconds);
			holder.progress_load = (ProgressBar) convertView.findViewById(R.id.progress_load);
			holder.layout_notice = (LinearLayout) convertView.findViewById(R.id.layout_notice);
			holder.text_subject = (TextView) convertView.findViewById(R.id.text_subject);
			holder.text_title = (TextView) convertView.findViewById(R.id.text_title);
			holder.toContainer = (LinearLayout) convertView.findViewById(R.id.chat_to_container);
			holder.toIcon = (CircleImageView) convertView.findViewById(R.id.chatto_icon);
			holder.toName = (TextView) convertView.findViewById(R.id.to_head_name);
			holder.toText = (TextView) convertView.findViewById(R.id.chatto_content);
			holder.toImg = (ImageView) convertView.findViewById(R.id.chatto_img);
			holder.toLocation = (ImageView) convertView.findViewById(R.id.chatto_location);
			holder.to_audio = (RelativeLayout) convertView.findViewById(R.id.to_audio);
			holder.to_seconds = (TextView) convertView.findViewById(R.id.to_seconds);
			holder.time = (TextView) convertView.findViewById(R.id.chat_time);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		// Messages marked MSG_IN use the left-hand "from" views; any other value is drawn as a
		// sent message.
		if (msg.getIsComing() == Const.MSG_IN) {
			holder.toContainer.setVisibility(View.GONE);
			holder.fromContainer.setVisibility(View.VISIBLE);
			holder.time.setText(msg.getDate());
			String fromUser = msg.getFromUser();
			String jidString=XmppUtil.getJidString(fromUser);
			String who = msg.getWho();
			if(who==null)
				who=XmppUtil.getUserName(fromUser);
			Bitmap bitmap = null;
			// The push sender always gets the bundled work_head icon; other senders use a cached
			// head image file named after their JID, if one exists.
			if(jidString.equals("x@push." + Const.SERVER_NAME)) {
				bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.work_head);
			}else{
				File file = new File(IOUtil.getFilePath(mContext), "headImage/"+jidString+".jpg");
				if(file.exists()){
					bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				}
			}
			// With no avatar bitmap, the row shows the sender's short name in place of the circle
			// icon.
			if(bitmap!=null) {
				holder.fromIcon.setVisibility(View.VISIBLE);
				holder.fromName.setVisibility(View.GONE);
				holder.fromIcon.setImageBitmap(bitmap);
			}else{
				holder.fromIcon.setVisibility(View.GONE);
				holder.fromName.setVisibility(View.VISIBLE);
				holder.fromName.setText(XmppUtil.getShortName(who));
			}
			// Every content variant is hidden first because a recycled row may still show the
			// variant of an earlier message. The switch then reveals only the one for this type,
			// and an unknown type leaves all of them hidden.
			holder.fromText.setVisibility(View.GONE);
			holder.from_audio.setVisibility(View.GONE);
			holder.fromLocation.setVisibility(View.GONE);
			holder.fromImg.setVisibility(View.GONE);
			holder.layout_notice.setVisibility(View.GONE);
            switch (msg.getType()){
				case "msg_type_text":
					holder.fromText.setVisibility(View.VISIBLE);
					SpannableStringBuilder sb = ExpressionUtil.parse(mContext, holder.fromText, msg.getContent());
					holder.fromText.setText(sb);
					break;
				case "msg_type_img":
					holder.fromImg.setVisibility(View.VISIBLE);
                    BitmapUtil.showImage(mContext, holder.fromImg, Uri.parse(msg.getContent()));
					break;
				case "msg_type_location":
					holder.fromLocation.setVisibility(View.VISIBLE);
					String jwd = msg.getContent();
					// Location content is a "lon,lat" pair (onClick splits it that way); an empty
					// value falls back to a fixed default coordinate.
					if(TextUtils.isEmpty(jwd)){
						jwd = "116.404,39.915";
					}
					// Builds a static map image request centred on the coordinate, with a marker
					// on the same point.
					jwd = "http://api.map.baidu.com/staticimage/v2?ak=YOUR_BAIDU_MAP_AK&coordtype=gcj02ll&width=320&height=240&zoom=17&center="+jwd+"&markers="+"|"+jwd+"&markerStyles="+"l,A,0xFF0000";
					getImg(holder.fromLocation,jwd);
					break;
				case "msg_type_audio":
					holder.from_audio.setVisibility(View.VISIBLE);
					// Width grows with clip length. mMaxItemWidth/60 is integer-divided before the
					// multiply, so a 756 px maximum gives 12 px per second: a 10 s clip is 200 +
					// 120 = 320 px and a 60 s clip is 200 + 720 = 920 px.
					holder.from_audio.getLayoutParams().width = mMinItemWidth+mMaxItemWidth/60 * msg.getSeconds();
					holder.from_seconds.setText(msg.getSeconds()+"\"");
					break;
				case "msg_type_info":
					holder.layout_notice.setVisibility(View.VISIBLE);
					holder.text_subject.setText(msg.getSubject());
					holder.text_title.setText(msg.getContent());
					break;
			}
		}else{
			holder.toContainer.setVisibility(View.VISIBLE);
			holder.fromContainer.setVisibility(View.GONE);
			holder.time.setText(msg.getDate());
			String toUser = msg.getToUser();
			// Outgoing rows label the avatar with the locally stored "name" value, but look up the
			// head image file by the message's toUser field.
			String who =  IOUtil.getData(mContext, "name");
			Bitmap bitmap = null;
			File file = new File(IOUtil.getFilePath(mContext), "headImage/"+toUser+".jpg");
			if(file.exists()){
				holder.toIcon.setVisibility(View.VISIBLE);
				holder.toName.setVisibility(View.GONE);
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				holder.toIcon.setImageBitmap(bitmap);
			}else{
				holder.toIcon.setVisibility(View.GONE);
				holder.toName.setVisibility(View.VISIBLE);
				holder.toName.setText(XmppUtil.getShortName(who));
			}

			// Same hide-then-reveal step as the incoming branch; this switch has no info case.
			holder.toText.setVisibility(View.GONE);
			holder.to_audio.setVisibility(View.GONE);
			holder.toLocation.setVisibility(View.GONE);
			holder.toImg.setVisibility(View.GONE);
            switch (msg.getType()){
				case "msg_type_text":
					holder.toText.setVisibility(View.VISIBLE);
					SpannableStringBuilder sb = ExpressionUtil.parse(mContext, holder.toText, msg.getContent());
					holder.toText.setText(sb);
					// Only outgoing text goes through Linkify, which turns web, email, phone and
					// map-address matches into links.
					Linkify.addLinks(holder.toText, Linkify.ALL);
					break;
				case "msg_type_img":
					holder.toImg.setVisibility(View.VISIBLE);
                    BitmapUtil.showImage(mContext, holder.toImg, Uri.parse(msg.getContent()));
					break;
				case "msg_type_location":
					holder.toLocation.setVisibility(View.VISIBLE);
					String jwd = msg.getContent();
					if(TextUtils.isEmpty(jwd)){
						jwd = "116.404,39.915";
					}
					jwd = "http://api.map.baidu.com/staticimage/v2?ak=YOUR_BAIDU_MAP_AK&coordtype=gcj02ll&width=320&height=240&zoom=17&center="+jwd+"&markers="+"|"+jwd+"&markerStyles="+"l,A,0xFF0000";
					getImg(holder.toLocation,jwd);
					break;
				case "msg_type_audio":
					holder.to_audio.setVisibility(View.VISIBLE);
					holder.to_audio.getLayoutParams().width = mMinItemWidth+mMaxItemWidth/60 * msg.getSeconds();
					holder.to_seconds.setText(msg.getSeconds()+"\"");
					break;
			}
		}
		// Listeners are created on every bind because a recycled view must point at the current
		// position and Msg. They are set on every content view, shown or not, since GONE views
		// receive no clicks.
		holder.layout_notice.setOnClickListener(new onItemClick(position,msg));
		holder.layout_notice.setOnLongClickListener(new onItemLongClick(position));
		holder.fromText.setOnClickListener(new onItemClick(position,msg));
		holder.fromText.setOnLongClickListener(new onItemLongClick(position));
		holder.toText.setOnClickListener(new onItemClick(position,msg));
		holder.toText.setOnLongClickListener(new onItemLongClick(position));
		holder.fromImg.setOnClickListener(new onItemClick(position,msg));
		holder.fromImg.setOnLongClickListener(new onItemLongClick(position));
		holder.toImg.setOnClickListener(new onItemClick(position,msg));
		holder.toImg.setOnLongClickListener(new onItemLongClick(position));
		holder.fromLocation.setOnClickListener(new onItemClick(position,msg));
		holder.fromLocation.setOnLongClickListener(new onItemLongClick(position));
		holder.toLocation.setOnClickListener(new onItemClick(position,msg));
		holder.toLocation.setOnLongClickListener(new onItemLongClick(position));
		holder.from_audio.setOnClickListener(new onItemClick(position,msg));
		holder.from_audio.setOnLongClickListener(new onItemLongClick(position));
		holder.to_audio.setOnClickListener(new onItemClick(position, msg));
		holder.to_audio.setOnLongClickListener(new onItemLongClick(position));
		return convertView;
	}
    /**
     * Caches the child views of one inflated chat_lv_item row, covering both the incoming and
     * outgoing halves.
     */
    class ViewHolder {
		TextView time;
		RelativeLayout rl_chat;
		LinearLayout fromContainer;
		LinearLayout toContainer;
		CircleImageView fromIcon;
		CircleImageView toIcon;
		TextView fromText;
		TextView toText;
		ImageView fromImg;
		ImageView toImg;
		ImageView fromLocation;
		ImageView toLocation;
		RelativeLayout from_audio;
		RelativeLayout to_audio;
		TextView from_seconds;
		TextView to_seconds;
		ProgressBar progress_load;
		TextView fromName;
		TextView toName;
		LinearLayout layout_notice;
		TextView text_subject;
		TextView text_title;
	}
	private void getImg(ImageView image,String url){
		// An empty url shows the placeholder directly, with no request.
		if(!TextUtils.isEmpty(url)){
			finalImageLoader.display(image, url);
		}else{
			image.setImageResource(R.drawable.location_default);
		}
	}
	/**
	 * 播放音频
	 * @param msg
     * @param view
     */
	private void playAudio(Msg msg,View view) {
		/*
		* 显示动画
		 */
		if(mAnimView!=null) {
			// The previous icon is reset before the decision, so stopping a clip also leaves no
			// animation running.
			mAnimView.setBackgroundResource(R.drawable.adj);
			mAnimView = null;
		}
		boolean play = true;
		if(msg.getContent().equals(AudioPlay.getRunningUri())){
			if(AudioPlay.isPlaying()){
				AudioPlay.stop();
				play =false;
			}
		}
		if (play) {
			if(msg.getIsComing()==Const.MSG_IN){
				// The animation view is looked up inside the clicked audio bubble; its id depends
				// on the message direction.
				mAnimView = view.findViewById(R.id.from_audio_anim);
			}else {
				mAnimView = view.findViewById(R.id.to_audio_anim);
			}
			mAnimView.setBackgroundResource(R.drawable.play_audio);
			((AnimationDrawable) mAnimView.getBackground()).start();
			AudioPlay.playSound(mContext, msg.getContent(), new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Resets whichever view mAnimView refers to when the clip ends, which may
					// belong to a newer click.
					mAnimView.setBackgroundResource(R.drawable.adj);
				}
			});
		}
	}
	/**
	 * 调起地图
	 * @param lat
	 * @param lon
     */
	private void showInMap(String lat,String lon){
		// Tries one map app by package name, then a second one, and otherwise shows a toast. Each
		// URI gets latitude and longitude from the arguments.
		if(SystemUtil.checkAppInstalled(mContext,"com.baidu.BaiduMap")) {
			Intent intent = new Intent();
			intent.setData(Uri.parse("baidumap://map/show?coord_type=gcj02&"
					+ "center=" + lat + "," + lon
					+ "&zoom=17&traffic=off&src=" + mContext.getPackageName()));
			mContext.startActivity(intent);
		}else if (SystemUtil.checkAppInstalled(mContext,"com.autonavi.minimap")){
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setPackage("com.autonavi.minimap");
			intent.setData(Uri.parse("androidamap://viewMap?sourceApplication="+ mContext.getPackageName()+"&poiname=位置&lat="+lat+"&lon="+lon+"&dev=0"));
			mContext.startActivity(intent);
		}else{
			Toast.makeText(mContext,"地图未安装，请先安装百度地图或高德地图",Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * 点击事件
	 */
	class onItemClick implements View.OnClickListener{
		int position;
		Msg msg;
		public onItemClick(int position, Msg msg) {
			super();
			this.position = position;
			this.msg = msg;
		}
		@Override
		public void onClick(View v) {
			// content and jwd both hold the message content; jwd is only read in the location
			// case.
			String content = msg.getContent();
			String jwd = msg.getContent();
            switch (msg.getType()){
				case "msg_type_text":
					// A text click does something only for the push sender, opening the
					// pending-approval flow list; other text messages ignore clicks.
					if(msg.getFromUser().equals("x@push." + Const.SERVER_NAME)) {
						Intent intent = new Intent(mContext, FlowListActivity.class);
						intent.putExtra("mode", "approving");
						intent.putExtra("title", "待我审批");
						mContext.startActivity(intent);
					}
					break;
				case "msg_type_img":
                    Intent intent = new Intent(mContext,ImgPageActivity.class);
                    intent.putExtra("url",content);
                    mContext.startActivity(intent);
					break;
				case "msg_type_location":
					String lat;
					String lon;
					// Empty content shows a warning and then opens the map at the same default
					// coordinate that getView uses.
					if(TextUtils.isEmpty(jwd)){
						Toast.makeText(mContext,"无法获取当前位置",Toast.LENGTH_LONG).show();
						lat = "39.915";
						lon = "116.404";
					}else{
						// Content is "lon,lat", so index 1 is latitude and index 0 is longitude;
						// for example, "120.1,30.2" gives lat 30.2 and lon 120.1.
						String[] lonLat = jwd.split(",");
						lat = lonLat[1];
						lon = lonLat[0];
					}
					showInMap(lat,lon);
					break;
				case "msg_type_audio":
					playAudio(msg, v);
					break;
				case "msg_type_info":
					// Info notices open InfoShowActivity with the message's data id.
					int id = msg.getDataID();
					Intent intent1 = new Intent(mContext,InfoShowActivity.class);
					intent1.putExtra("id", id);
					mContext.startActivity(intent1);
					break;
			}
		}
	}
	/**
	 * 长按事件
	 */
	class onItemLongClick implements View.OnLongClickListener{
		int position;
		public onItemLongClick(int position) {
			super();
			this.position = position;
		}
		@Override
		public boolean onLongClick(View v) {
			// Broadcasts the row position with type 1 under ACTION_MSG_OPER. Returning true
			// consumes the long press, so the click listener does not fire as well.
			Intent intent = new Intent(Const.ACTION_MSG_OPER);
			intent.putExtra("type", 1);
			intent.putExtra("position", position);
			mContext.sendBroadcast(intent);
			return true;
		}
	}
}
