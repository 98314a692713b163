/*
 * Creates or edits a flow form, whose kind is given by formCode, and submits it with attachments
 * and the chosen next approvers. At start it loads either a blank form for the template
 * (mode=init) or a saved record (mode=select, when an id extra is given). readJSONObject then
 * builds the field rows, category choices, existing attachments, earlier opinions and approver
 * checkboxes from the reply. getFormMap reads the field values back by position, both for submit
 * and for the approver requests made when the project or category changes. New attachments from
 * the camera, gallery or file picker collect in uriList and mapFileName, and submit sends
 * everything in one upload call to insert or update.
 */
package cn.elnevo.rtoaapp.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.bean.Staff;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.BitmapUtil;
import cn.elnevo.rtoaapp.utils.DialogUtil;
import cn.elnevo.rtoaapp.utils.HttpUtil;
import cn.elnevo.rtoaapp.utils.IOUtil;
import cn.elnevo.rtoaapp.utils.PhotoUtil;
import cn.elnevo.rtoaapp.utils.ViewUtil;
import cn.elnevo.rtoaapp.view.DeleteImageView;
import cn.elnevo.rtoaapp.view.PopupPhotoWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContractNewActivity extends AppCompatActivity {
	/**
	 * Request code for NextApprover; its result is handled in onActivityResult under this value.
	 */
	private static final int ADD_NEXT=101;	//添加下一步处理人请求

	/**
	 * Set from the launching intent, then replaced by the server's templateID when the loaded form
	 * carries one; it is used in the approver and insert URLs. Being static, it is shared by every
	 * instance of this screen.
	 */
	private static String templateID;
	private String authorID,formCode;
	private LinearLayout layout_form,layout_root,layout_new_attach,layout_next_checkbox;
	private Dialog dialogCategory;
	private TextView text_project,text_category;	//项目名称、分管类别
	/**
	 * One map per form row, holding key, field and value, in the same order as the child views of
	 * layout_form; getFormMap pairs the two by index, so they must stay aligned.
	 */
	private ArrayList<HashMap<String, String>> listFormItem = new ArrayList<>();
	/**
	 * New attachments waiting to upload; a uri picked twice appears here twice.
	 */
	private ArrayList<Uri> uriList = new ArrayList<>();	//uri列表
	private Uri imageUri;	//拍照或选择图片后返回的uri
	/**
	 * Keyed by uri, so duplicate picks share one name entry; the user can edit the name, and it
	 * decides in submit whether the file is compressed.
	 */
	private HashMap<Object, String> mapFileName = new HashMap<>();	//key是uri，value是附件名称
	private ArrayList<String> listExistingAttach = new ArrayList<>();//现有的附件路径列表
	/**
	 * Each box's tag is its approver map (id, name, optional departName); submit reads the tags of
	 * the checked boxes.
	 */
	private ArrayList<CheckBox> listCheckBox = new ArrayList<>();	//下一步处理人列表
	private ArrayList<HashMap<String,String>> listCategory=new ArrayList<>();	//分管类别列表
	private View mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contract_new);
		templateID=getIntent().getStringExtra("templateID");
		authorID=Const.my.getUserID();
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar=getSupportActionBar();
		if(actionBar!=null){
			actionBar.setTitle(getIntent().getStringExtra("title"));
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);	//设置有左上角返回图标
		}
		viewInit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==android.R.id.home) finish();
		return super.onOptionsItemSelected(item);
	}

	//初始化界面
	private void viewInit(){
		mProgress = findViewById(R.id.progress);
		layout_root=findViewById(R.id.layout_root);
		layout_new_attach=findViewById(R.id.layout_new_attach);
		layout_next_checkbox=findViewById(R.id.layout_next_checkbox);

		// The spinner shows and the form stays hidden while the data loads.
		mProgress.setVisibility(View.VISIBLE);
		layout_root.setVisibility(View.GONE);

		//图标添加附件
		ImageButton ibPhoto=findViewById(R.id.ib_add_photo);
		ibPhoto.setOnClickListener(v -> new PopupPhotoWindow(ContractNewActivity.this,Const.MENU_CAMERA_PHOTO_FILE));

		//添加处理人
		findViewById(R.id.btn_add_next).setOnClickListener(view -> btnAddNext_click());

		//提交申请 button_submit
		findViewById(R.id.button_submit).setOnClickListener(view -> {
			// Submitting requires at least one checked approver.
			boolean checked=false;
			for(CheckBox cb:listCheckBox){
				if(cb.isChecked()) {
					checked = true;
					break;
				}
			}
			if(!checked){
				Toast.makeText(ContractNewActivity.this,"请选择下一步审批人。",Toast.LENGTH_LONG).show();
			}else{
				submit();
			}

		});

		//初始化表单
		String id=getIntent().getStringExtra("id");
		String ttype=getIntent().getStringExtra("ttype");
		String url;
		// With no id, a blank form for the template is requested; with an id, the saved record of
		// type ttype is loaded for editing, which also makes readJSONObject expect attach and
		// state in the reply.
		if(id==null)
			url = Const.host +"/App/Flow/ContractNew.ashx?mode=init&templateID="+ templateID;
		else
			url=Const.host+"/App/Flow/ContractNew.ashx?mode=select&ttype="+ttype+"&id="+id;

		getData(url);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled pickers are ignored.
		if (resultCode != RESULT_OK) return;
		switch (requestCode){
			case Const.TAKE_PHOTO:	//拍摄照片后的返回
				// The camera returns no data intent, so the uri is the one PhotoUtil prepared
				// before the camera was launched.
				imageUri=PhotoUtil.getImageUri();
				doAboutPhoto();
				break;
			case Const.SELECT_PHOTO:	//从相册里选取照片
				if(data==null) break;
				imageUri=data.getData();
				doAboutPhoto();
				break;
			case Const.SELECT_FILE:	//选择附件
				if(data==null) break;
				imageUri=data.getData();
				doAboutAttach();
				break;
			case ADD_NEXT:	//选择下一步审批人
				if(data==null) break;
				Bundle bundle=data.getBundleExtra("staffs");
				ArrayList<Staff> staffs= (ArrayList<Staff>) bundle.getSerializable("staffs");
				ArrayList<HashMap<String,String>> mapList=new ArrayList<>();
				for(int i=0;i<staffs.size();i++){
					String departName=staffs.get(i).getDepartName();
					String id=staffs.get(i).getID();
					String name=staffs.get(i).getName();
					// Staff whose name equals the current user's are dropped, so authors cannot
					// pick themselves; the comparison uses the name, not the id.
					if(!name.equals(Const.my.getName())) {
						HashMap<String, String> map = new HashMap<>();
						map.put("departName", departName);
						map.put("id", id);
						map.put("name", name);
						mapList.add(map);
					}
				}
				// Hand-picked staff are added as already checked and appended to the existing
				// boxes; ids that already have a box are skipped by addNextView.
				addNextView(layout_next_checkbox,mapList,true);
				break;
			case Const.REQUEST_CODE_PROJECT:	//重新选择项目
				if(data==null) break;
				String projectName=data.getStringExtra("projectName");
				if(projectName!=null){
					// Approvers are fetched again only when the project really changed.
					if(text_project!=null&&!projectName.equals(text_project.getText().toString())){
						text_project.setText(projectName);
						getNextApprover();	//项目更换了，要重新取下一步审批人
					}
				}
				break;
		}
	}

	//取下一步审批人
	private void getNextApprover(){
		String url=Const.host+"/App/Flow/ContractApprove.ashx?mode=next&templateID="+templateID;
		// The current form values, including project and category, are posted so the server can
		// work out approvers for them; addNext then replaces all the checkboxes with the reply.
		HashMap<String,String> map=getFormMap();
		new HttpUtil().postNetData(this, url, map, new HttpUtil.UpCallBack() {
			@Override
			public void afterUpLoad(String result) {
				try {
					JSONObject jsonObject=new JSONObject(result);
					addNext(jsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	//添加下一步处理人
	private void btnAddNext_click(){
		Intent intent=new Intent(this,NextApprover.class);
		// The raw response goes to NextApprover as the approver extra; that screen is started only
		// after the post returns.
		String url=Const.host+"/App/Flow/ContractApprove.ashx?mode=approver&authorID="+authorID+"&templateID="+templateID;
		HashMap<String,String> map=getFormMap();
		new HttpUtil().postNetData(this, url, map, new HttpUtil.UpCallBack() {
			@Override
			public void afterUpLoad(String result) {
				intent.putExtra("approver",result);
				startActivityForResult(intent,ADD_NEXT);
			}
		});
	}

	//取表单数据
	private void getData(String url){
		new HttpUtil().getNetData(this,url, new HttpUtil.GetData() {
			@Override
			public void getBytes(byte[] bytes) {
				// The bytes are decoded with the platform default charset.
				String result=new String(bytes);
				try {
					JSONObject jsonObject=new JSONObject(result);
					readJSONObject(jsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	//读取表单数据
	private void readJSONObject(JSONObject jsonObject){
		// The steps run in order, and a JSONException at any step shows an error dialog and skips
		// the rest; for example, a missing formCode leaves the form empty and shows no approvers.
		try {
			formCode=jsonObject.getString("formCode");
			JSONArray jsonArray=jsonObject.getJSONArray("item");
			for(int i=0;i<jsonArray.length();i++){
				JSONObject obj=jsonArray.getJSONObject(i);
				HashMap<String,String> map=new HashMap<>();
				map.put("key",obj.get("key").toString());
				map.put("field",obj.get("field").toString());
				map.put("value",obj.get("value").toString());
				listFormItem.add(map);
			}
			//分管类别
			if(jsonObject.has("category")){
				JSONArray categoryArray=jsonObject.getJSONArray("category");
				for(int i=0;i<categoryArray.length();i++){
					JSONObject obj=categoryArray.getJSONObject(i);
					HashMap<String,String> map=new HashMap<>();
					map.put("id",obj.getString("id"));
					map.put("category",obj.getString("category"));
					listCategory.add(map);
				}
			}
			// Runs only after listFormItem is filled, since addForm builds its rows from that
			// list.
			addForm();

			//更新模板ID
			if(jsonObject.has("templateID")) templateID=jsonObject.getString("templateID");

			//表单附件
			String id=getIntent().getStringExtra("id");
			// Existing attachments are read only when editing, and the attach array is then
			// required.
			if(id!=null){
				List<HashMap<String,Object>> attachList=new ArrayList<>();
				JSONArray attachArray=jsonObject.getJSONArray("attach");
				for(int i=0;i<attachArray.length();i++){
					JSONObject obj=attachArray.getJSONObject(i);
					HashMap<String,Object> map=new HashMap<>();
					map.put("fileName",obj.get("fileName"));
					map.put("path",obj.get("path"));
					attachList.add(map);
				}
				addAttach(attachList);
			}

			//退回后的处理意见
			if(id!=null&&jsonObject.getString("state").equals("退回")){
				List<HashMap<String,Object>> list=new ArrayList<>();
				JSONArray approvalArray=jsonObject.getJSONArray("approval");
				for(int i=0;i<approvalArray.length();i++){
					JSONObject obj=approvalArray.getJSONObject(i);
					HashMap<String,Object> map=new HashMap<>();
					String post="";
					// post is optional and defaults to an empty string.
					if(obj.has("post")) post=obj.getString("post");
					map.put("post",post);
					map.put("name",obj.get("name"));
					map.put("time",obj.get("time"));
					map.put("opinion",obj.get("opinion"));
					list.add(map);
				}
				addApproval(list);
			}
			//下一步审批人列表，复选框
			addNext(jsonObject);
		} catch (JSONException e) {

			new DialogUtil().errorShow(this,e.toString());
		}
	}

	//添加下一步处理人（复选框）
	private void addNext(JSONObject jsonObject){
		// Clears every box, including ones added by hand through ADD_NEXT, so a change of project
		// or category resets the selection.
		layout_next_checkbox.removeAllViews();
		listCheckBox.clear();
		if(jsonObject.has("next")){
			try {
				ArrayList<HashMap<String,String>> listNext=new ArrayList<>();
				JSONArray nextArray=jsonObject.getJSONArray("next");
				for(int i=0;i<nextArray.length();i++){
					JSONObject obj=nextArray.getJSONObject(i);
					HashMap<String,String> map=new HashMap<>();
					map.put("id",obj.getString("id"));
					map.put("name",obj.getString("name"));
					map.put("departName",obj.getString("departName"));
					listNext.add(map);
				}
				if (jsonObject.has("nextPost")) {
					//显示下一步审批岗位
					TextView text_next_post=findViewById(R.id.text_next_post);
					String nextPost=jsonObject.getString("nextPost");
					text_next_post.setText(nextPost);
					text_next_post.setVisibility(View.VISIBLE);
				}
				addNextView(layout_next_checkbox,listNext,false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	//添加下一步处理人（复选框），每行三个
	private void addNextView(LinearLayout layout,List<HashMap<String, String>> list,boolean userStaff){
		// i counts only the boxes added in this call, so rows of three are counted per call. For
		// example, 7 new entries give rows of 3, 3 and 1, and a later call starts a fresh row.
		int i=0;
		LinearLayout linearLayout=new LinearLayout(this);
		for(HashMap<String,String> map:list){
			//检查ID是否已经存在
			boolean isNew=true;
			for(CheckBox cb:listCheckBox){
				HashMap<String, String> tag = (HashMap<String, String>) cb.getTag();
				// Entries are de-duplicated by id against all existing boxes, so a person never
				// gets two boxes.
				if(map.get("id").equals(tag.get("id"))){
					isNew=false;
					break;
				}
			}
			if(isNew){
				// When a row is full, it is attached and a new row with a top margin of 10 is
				// started; the first row keeps the default layout params.
				if(i%3==0&&i>0){
					layout.addView(linearLayout);
					linearLayout=new LinearLayout(this);
					LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
					params.topMargin=10;
					linearLayout.setLayoutParams(params);
				}
				CheckBox checkBox=new CheckBox(this);
				checkBox.setText(map.get("name"));
				checkBox.setTag(map);
				// Hand-picked staff start checked; approvers proposed by the server start
				// unchecked.
				if(userStaff) checkBox.setChecked(true);	//选中此项
				// Zero width with weight 1 splits each row into equal thirds.
				LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT);
				params.weight=1;
				checkBox.setLayoutParams(params);
				listCheckBox.add(checkBox);
				linearLayout.addView(checkBox);
				i++;
			}
		}
		// The last row is always added, even if it is empty because no entry was new.
		layout.addView(linearLayout);
	}

	//下载附件
	private void downLoadAttach(String path) {
		// path is relative to the server host.
		String url = Const.host +path;
		Intent intent = new Intent(this, DownLoadActivity.class);
		intent.putExtra("url", url);
		startActivity(intent);
	}

	//明细表
	private void addForm(){
		layout_form = findViewById(R.id.layout_form);
		for(HashMap<String,String> map:listFormItem){
			View view;
    		String field=map.get("field");
    		// Project and category fields become tappable read-only labels handled by
    		// FieldClickListener; all other fields are editable.
    		if(map.get("field").contains("项目名称")||field.equals("所属项目")||field.contains("分管类别")){
    			view=getLayoutInflater().inflate(R.layout.item_form_show,null);
    			TextView text_field=view.findViewById(R.id.text_field);
    			TextView text_value=view.findViewById(R.id.text_value);
    			text_field.setText(field);
				text_value.setText(map.get("value"));
				// tag_0 carries the field label, so the click listener can tell a project field
				// from a category field.
				text_value.setTag(R.id.tag_0, field);
				text_value.setOnClickListener(new FieldClickListener());
				// The row's tag holds its value widget, and getFormMap reads the value from there.
				view.setTag(text_value);
				// If several rows match, the last one is kept.
				if(field.contains("分管类别"))
					text_category=text_value;
				else
					text_project=text_value;

			}else{
    			view=getLayoutInflater().inflate(R.layout.item_form_edit, null);
    			TextView text_field=view.findViewById(R.id.text_field);
				EditText edit_value=view.findViewById(R.id.edit_value);
				text_field.setText(field);

				// The document-number field is shown but cannot be edited; getFormMap still sends
				// its value.
				if(map.get("field").contains("文档编号")){
					edit_value.setEnabled(false);
					edit_value.setTextColor(Color.GRAY);
				}
				edit_value.setText(map.get("value"));
				view.setTag(edit_value);
			}
    		layout_form.addView(view);
		}
    }

    //显示项目分管类别选择框
    private void showCategoryDialog(){
		// A new dialog is built each time it opens, and dialogCategory points to the latest one so
		// an item click can dismiss it.
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("请选择审批分管类别：");
		View view=getLayoutInflater().inflate(R.layout.dialog_select,null);
		LinearLayout layout=view.findViewById(R.id.layout_select);
		for(HashMap<String,String> map:listCategory){
			View itemView=getLayoutInflater().inflate(R.layout.dialog_select_item,null);
			TextView text_name=itemView.findViewById(R.id.text_name);
			String category=map.get("category");
			text_name.setText(category);
			text_name.setOnClickListener(v -> {
				// Choosing a category writes it into the form and fetches approvers again for the
				// new value.
				text_category.setText(category);
				dialogCategory.dismiss();
				getNextApprover();
			});
			layout.addView(itemView);
		}
		builder.setView(view);
		dialogCategory=builder.create();
		dialogCategory.show();
	}

	private class FieldClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			String tag= v.getTag(R.id.tag_0).toString();
			// Only exact label matches open the project picker, whose result arrives as
			// REQUEST_CODE_PROJECT.
			if(tag.equals("所属项目")||tag.equals("项目名称")){
				Intent intent=new Intent(ContractNewActivity.this, ProjectSelectActivity.class);
				intent.putExtra("mode","show");
				intent.putExtra("from","flow");
				intent.putExtra("privilegeType","projectWin");
				startActivityForResult(intent,Const.REQUEST_CODE_PROJECT);
			}else if(tag.contains("分管类别")){
				showCategoryDialog();
			}
		}
	}

	//添加附件
	private void addAttach(List<HashMap<String, Object>> list) {
		final LinearLayout layout = findViewById(R.id.layout_existing_attach);
		for (HashMap map : list) {
			View view = getLayoutInflater().inflate(R.layout.attach_delete_view, null);
			Button button = view.findViewById(R.id.btn_attach);
			button.setText(map.get("fileName").toString());
			button.setTag(map.get("path").toString());
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String path = v.getTag().toString();
					// The extension check is case-sensitive: images open in ImageActivity by path,
					// and anything else is downloaded through DownLoadActivity.
					if (path.endsWith(".jpg") || path.endsWith(".png") || path.endsWith(".jpeg")) {
						Intent intent = new Intent(ContractNewActivity.this, ImageActivity.class);
						intent.putExtra("path", path);
						startActivity(intent);
					} else {
						downLoadAttach(path);
					}
				}
			});
			final ImageView imgDel = view.findViewById(R.id.iv_delete);
			imgDel.setVisibility(View.VISIBLE);
			imgDel.setTag(map.get("path").toString());
			imgDel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removing the row drops its path from listExistingAttach, so submit no longer
					// sends it.
					listExistingAttach.remove(imgDel.getTag().toString());
					layout.removeView(view);
				}
			});
			layout.addView(view);
			// Every attachment shown starts out as kept.
			listExistingAttach.add(map.get("path").toString());
		}
	}

	//添加附件视图
	private void doAboutAttach() {
		if(imageUri == null) return;
		final Uri uri = imageUri;	// this row's own uri; imageUri is overwritten by later picks
		// The file name shown is taken from the resolved file path.
		String path = IOUtil.getPathByUri(this, imageUri);
		File file = new File(path);
		String filename=file.getName();
		uriList.add(imageUri);		//添加URI
		mapFileName.put(imageUri,filename);	//添加到附件名称的Map中，方便处理附件名称的更改
		final View view = getLayoutInflater().inflate(R.layout.file_delete_view, null);
		final EditText editText = view.findViewById(R.id.edit_attach);
		editText.setText(filename);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Edits are stored under this row's own uri.
				mapFileName.put(uri,editText.getText().toString());
			}
		});
		ImageButton btn = view.findViewById(R.id.btn_delete);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layout_new_attach.removeView(view);
				uriList.remove(uri);
				// Only one occurrence of the uri is removed, and the name is kept while another
				// row still uses it; for example, picking the same file twice and deleting one row
				// keeps the name for the other.
				if (!uriList.contains(uri)) mapFileName.remove(uri);
			}
		});
		layout_new_attach.addView(view);
	}

	private void doAboutPhoto() {
		if(imageUri == null) return;
		final Uri uri = imageUri;	// this row's own uri; imageUri is overwritten by later picks
		// A 192x192 thumbnail is made for display only; the upload reads from the uri.
		Bitmap bitmap = BitmapUtil.getSmallBitmap(this, imageUri, 192, 192);	//压缩显示
    	File file = IOUtil.getFileByUri(this, imageUri);
    	String filename=file.getName();
    	uriList.add(imageUri);		//添加URI
		mapFileName.put(imageUri,filename);	//添加到附件名称的Map中，方便处理附件名称的更改
    	final DeleteImageView view = new DeleteImageView(this);
    	view.getImg().setImageBitmap(bitmap);
    	final EditText editText=view.getEdit();
		editText.setText(filename);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				mapFileName.put(uri,editText.getText().toString());
			}
		});
    	view.setDeleteListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layout_new_attach.removeView(view);
				uriList.remove(uri);
				if (!uriList.contains(uri)) mapFileName.remove(uri);	//删除原URI位置的内容
			}
		});
    	layout_new_attach.addView(view);
	}
	
	//处理退回的处理意见
	private void addApproval(List<HashMap<String,Object>> list){
		LinearLayout layout=findViewById(R.id.layout_approval);
		layout.setVisibility(View.VISIBLE);
		for(HashMap map:list){
			View view=getLayoutInflater().inflate(R.layout.item_flow_approval,null);
			TextView item_post=view.findViewById(R.id.item_post);
			TextView item_name=view.findViewById(R.id.item_name);
			TextView item_time=view.findViewById(R.id.item_time);
			TextView item_opinion=view.findViewById(R.id.item_opinion);
			item_post.setText(map.get("post").toString());
			item_name.setText(map.get("name").toString());
			item_time.setText(map.get("time").toString());
			item_opinion.setText(map.get("opinion").toString());
			layout.addView(view);
		}
	}

	//取表单值
	private HashMap<String,String> getFormMap(){
		HashMap<String,String> urlMap=new HashMap<>();
		// Loops over the listFormItem count, assuming child i of layout_form is the row for item
		// i.
		int count=listFormItem.size();
		for(int i=0;i<count;i++){
			View view=layout_form.getChildAt(i);
			try {
				String value="";
				Object object=view.getTag();
				// Either kind of value widget gives its current text; a tag of any other type
				// sends an empty string.
				if(object instanceof EditText){
					value = ((EditText) object).getText().toString();
				} else if(object instanceof TextView){
					TextView textView = (TextView) object;
					value = textView.getText().toString();
				}
				urlMap.put(listFormItem.get(i).get("key"),value);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		return urlMap;
	}

	//直接提交
	private void submit(){
		HashMap<String, String> map = getFormMap();
		// There is nothing to submit when the form has no items.
		if(map.isEmpty()) return;
    	// The K4 value must not be empty; the message names the field by formCode, and an unknown
    	// code shows only the suffix.
    	if(map.get("K4").equals("")){
    		String msg = "";
    		if(formCode.equals("contract")){
    			msg = "合同名称";
			}else if(formCode.equals("scheme")){
				msg = "方案名称";
			} else if(formCode.equals("supplier")){
				msg = "分包供应商名称";
			} else if(formCode.equals("task")){
					msg = "任务名称";
			}
			msg += "不能为空。";
    		Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
    		return;
    	}
		StringBuilder builderNext = new StringBuilder();
		StringBuilder builderNextDepart = new StringBuilder();
		for (CheckBox cb : listCheckBox) {
			if (cb.isChecked()) {
				HashMap<String, String> tag = (HashMap<String, String>) cb.getTag();
				// For example, checked ids 12 and 15 in departments A and B give next "12,15" and
				// nextDepart "12#A,15#B" once the leading commas are removed.
				builderNext.append(",").append(tag.get("id"));
				if (tag.containsKey("departName")) {
					builderNextDepart.append(",").append(tag.get("id")).append("#").append(tag.get("departName"));
				}
			}
		}
		if (builderNext.toString().startsWith(",")) builderNext=new StringBuilder(builderNext.substring(1));
		if (builderNextDepart.toString().startsWith(",")) builderNextDepart=new StringBuilder(builderNextDepart.substring(1));
		map.put("next", builderNext.toString());	//下一步处理人
		map.put("nextDepart",builderNextDepart.toString());	//下一步处理人所属部门

    	String id=getIntent().getStringExtra("id");	//修改时的ID
		String url;
    	if(id==null)
    		url = Const.host +"/App/Flow/ContractNew.ashx?mode=insert&templateID="+ templateID;
		else
			url = Const.host +"/App/Flow/ContractNew.ashx?mode=update&id="+id;

    	// Kept existing attachments are sent as attach1, attach2 and so on, in display order.
    	for(int i=0;i< listExistingAttach.size();i++){	//原有附件
			map.put("attach"+(i+1), listExistingAttach.get(i));
		}

		//新建附件
		File[] attachFiles = new File[0];
		String[] attachNames = new String[0];
		if(uriList != null){
			int count = uriList.size();
			attachFiles = new File[count];
			attachNames=new String[count];
			for(int i=0;i<count;i++){
				Uri uri = uriList.get(i);
				// The name comes from mapFileName and may have been edited by the user; its
				// lowercase extension chooses between a compressed image and the raw file, so a
				// photo renamed to .txt is sent uncompressed.
				attachNames[i]=mapFileName.get(uri);
				String attname = attachNames[i].toLowerCase();
				if (attname.endsWith(".jpg") || attname.endsWith(".png") || attname.endsWith(".jpeg") || attname.endsWith(".bmp")) {
					attachFiles[i] = BitmapUtil.compressImage(this,uri,1);
				} else {
					String path = IOUtil.getPathByUri(this, uri);
					attachFiles[i] = new File(path);
				}
			}
		}

    	// The progress view is shown while the upload runs.
    	ViewUtil.showProgress(this,layout_root,mProgress,true);
		HttpUtil httpUtil = new HttpUtil();
		httpUtil.uploadFiles(this, url, attachFiles,attachNames,map,true, new HttpUtil.UpCallBack() {
			@Override
			public void afterUpLoad(String result) {
				// Only the exact reply "ok" counts as success; any other reply is shown as the
				// error text and the screen stays open.
				if(result.equals("ok")){
					Toast.makeText(ContractNewActivity.this,"提交成功。",Toast.LENGTH_SHORT).show();
					// When editing, the DRAFT_OK result tells the calling screen that the record
					// was updated.
					if(getIntent().getStringExtra("id") != null){
						Intent intent=new Intent();
						setResult(Const.DRAFT_OK,intent);
					}
					finish();
				}else{
					Toast.makeText(ContractNewActivity.this,result,Toast.LENGTH_LONG).show();
				}
			}
		});
	}

}
