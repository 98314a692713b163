/*
 * Builds the form for creating an info item, or for editing one that was sent back, chosen by
 * whether the launching intent carries an "id" extra. onCreate hides the root layout and asks the
 * server for init data or for the stored item. The JSON reply fills the fields, lists the kept
 * attachments and adds a radio group of next steps. Photos and files picked later arrive in
 * onActivityResult and are held in uriList, with editable upload names in mapFileName. submit
 * gathers the fields, the checked next step, the kept attachment paths and the new files, uploads
 * them to the insert or update URL and closes on an "ok" reply.
 */
package cn.elnevo.rtoaapp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.BitmapUtil;
import cn.elnevo.rtoaapp.utils.DialogUtil;
import cn.elnevo.rtoaapp.utils.HttpUtil;
import cn.elnevo.rtoaapp.utils.IOUtil;
import cn.elnevo.rtoaapp.utils.PhotoUtil;
import cn.elnevo.rtoaapp.utils.ViewUtil;
import cn.elnevo.rtoaapp.view.DeleteImageView;
import cn.elnevo.rtoaapp.view.MyRadioGroup;
import cn.elnevo.rtoaapp.view.PopupPhotoWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoNewActivity extends AppCompatActivity
{
    /**
     * Server paths the item already had and the user has not deleted. submit sends them as
     * attach1, attach2, … in list order.
     */
    private ArrayList<String> listExistingAttach = new ArrayList<>();//已存在的附件
    private LinearLayout layout_next;
    /**
     * The same Uri can appear twice if it was picked twice. The order here sets the order of files
     * and names in the upload.
     */
    private ArrayList<Uri> uriList = new ArrayList<>();//新附件uri列表
    /**
     * Holds the Uri of the latest pick. doAboutPhoto and doAboutAttach copy it into a final local
     * because the next pick overwrites it.
     */
    private Uri imageUri;//新附件uri
    /**
     * Keyed by Uri. Each row's text watcher overwrites its entry as the user edits the name, and
     * submit reads it to name each uploaded file.
     */
    private HashMap<Object, String> mapFileName = new HashMap<>();//新附件名称
    /**
     * Id of the most recently built next-step group, which submit uses to find it. Being static,
     * it is shared by every instance of this activity.
     */
    private static int radioGroupId;
    /**
     * Swapped with mRootLayout by ViewUtil.showProgress while an upload runs.
     */
    private View mProgress;
    private LinearLayout mRootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_new);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The bar title comes from the caller's "title" extra, not from the server reply.
            actionBar.setTitle(getIntent().getStringExtra("title"));
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        mProgress = findViewById(R.id.progress);
        mRootLayout = findViewById(R.id.layout_root);
        layout_next = findViewById(R.id.layout_next);
        // Kept hidden while the first request is pending.
        mRootLayout.setVisibility(View.GONE);
        initControl();
        // With no id, the init query is used and only its "next" array is read. With an id, the
        // select query also supplies the item fields and attachments to edit.
        String id = getIntent().getStringExtra("id");
        getData(id==null?
                Const.host+ "/App/Flow/InfoNew.ashx?mode=init":
                Const.host + "/App/Flow/InfoNew.ashx?mode=select&id=" + id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow closes the screen, and the call still passes on to the superclass.
        if(item.getItemId()==android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Wires the add-photo button, the submit button and the two type pickers. It must run after
     * setContentView because every view is looked up by id.
     */
    private void initControl()
    {
        ImageButton ibAddPhoto = findViewById(R.id.ib_add_photo);
        ibAddPhoto.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new PopupPhotoWindow(InfoNewActivity.this, Const.MENU_CAMERA_PHOTO_FILE);
            }
        });
        Button btnSubmit = findViewById(R.id.button_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submit();
            }
        });
        final TextView textInfoType = findViewById(R.id.text_info_type);
        textInfoType.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The tapped index i selects from strTypes, and the label is written straight into
                // the text view, which is the only place the choice is kept.
                AlertDialog.Builder builder = new AlertDialog.Builder(InfoNewActivity.this, android.R.style.Theme_Holo_Light_Dialog);
                builder.setTitle("请选择");
                // In submit only the first label maps to "industry". Any other text, including an
                // untouched label, is sent as "company".
                final String[] strTypes = new String[]{"行业动态", "公司资讯"};
                builder.setItems(strTypes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        textInfoType.setText(strTypes[i]);
                    }
                });
                AlertDialog dialog = builder.create();
                // A transparent window background leaves only the Holo dialog content visible.
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.show();
            }
        });
        final TextView textNewsType = findViewById(R.id.text_news_type);
        textNewsType.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(InfoNewActivity.this, android.R.style.Theme_Holo_Light_Dialog);
                builder.setTitle("请选择");
                // Whatever label is shown here is sent unchanged as newsType.
                final String[] strTypes = new String[]{"通知", "公告", "简讯", "通报", "制度", "纪要"};
                builder.setItems(strTypes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        textNewsType.setText(strTypes[i]);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.show();
            }
        });
    }

    /**
     * The reply bytes are decoded with the platform default charset and parsed as JSON. A parse
     * error is only printed, so the form stays empty.
     */
    private void getData(String url)
    {
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.getNetData(this, url, new HttpUtil.GetData()
        {
            @Override
            public void getBytes(byte[] bytes)
            {
                String result = new String(bytes);
                try
                {
                    JSONObject jsonObject = new JSONObject(result);
                    readJSONObject(jsonObject);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Item fields and existing attachments are read only when the "id" extra is given. The
     * "next" array is always read. A missing key stops everything after it and shows the error
     * dialog instead.
     */
    private void readJSONObject(JSONObject jsonObject)
    {
        try
        {
            Intent intent = getIntent();
            String id = intent.getStringExtra("id");
            if (id != null)
            {
                TextView textInfoType = findViewById(R.id.text_info_type);
                EditText editTitle = findViewById(R.id.edit_title);
                TextView textNewsType = findViewById(R.id.text_news_type);
                EditText editContent = findViewById(R.id.edit_content);
                // A missing key makes getString or getJSONObject throw, which jumps to the error
                // dialog and leaves the later fields unset.
                JSONObject jsonItem = jsonObject.getJSONObject("item");
                textInfoType.setText(jsonItem.getString("section"));
                editTitle.setText(jsonItem.getString("title"));
                textNewsType.setText(jsonItem.getString("newsType"));
                editContent.setText(jsonItem.getString("content"));
                List<HashMap<String,Object>> listAttach = new ArrayList<>();
                JSONArray jsonAttach = jsonObject.getJSONArray("attach");//获取附件的列表
                // First pass copies each attachment's fileName and path into a map. The second
                // loop builds one row per map.
                for(int i = 0; i < jsonAttach.length(); i++)
                {
                    JSONObject attachItem = jsonAttach.getJSONObject(i);
                    HashMap<String,Object> mapAttach = new HashMap<>();
                    mapAttach.put("fileName", attachItem.get("fileName"));
                    mapAttach.put("path", attachItem.get("path"));
                    listAttach.add(mapAttach);
                }
                final LinearLayout layout = findViewById(R.id.layout_existing_attach);
                for (final HashMap<String,Object> item : listAttach)
                {
                    // Inflated without a parent and added to layout later. delView is final so the
                    // delete listener can remove exactly this row.
                    final View delView = getLayoutInflater().inflate(R.layout.attach_delete_view, null);
                    Button btnAttach = delView.findViewById(R.id.btn_attach);
                    btnAttach.setText(item.get("fileName").toString());
                    btnAttach.setTag(item.get("path").toString());
                    btnAttach.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            String path = v.getTag().toString();//获取path
                            // The extension test is case-sensitive, so a path ending ".JPG" goes
                            // to the download screen rather than the image viewer.
                            if(path.endsWith(".jpg") || path.endsWith(".png") || path.endsWith(".jpeg"))
                            {
                                Intent intent = new Intent(InfoNewActivity.this, ImageActivity.class);
                                intent.putExtra("path", path);
                                startActivity(intent);
                            }
                            else
                                downLoadAttach(path);
                        }
                    });
                    final ImageView imgDel = delView.findViewById(R.id.iv_delete);//删除图像
                    imgDel.setVisibility(View.VISIBLE);
                    imgDel.setTag(item.get("path").toString());
                    imgDel.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Removing the path from listExistingAttach means submit no longer
                            // sends it as a kept attachment. Only the first equal path is dropped.
                            String path = imgDel.getTag().toString();
                            listExistingAttach.remove(path);
                            layout.removeView(delView);
                        }
                    });
                    layout.addView(delView);
                    // Every attachment shown starts out as kept.
                    listExistingAttach.add(item.get("path").toString());
                }
            }
            JSONArray jsonNext = jsonObject.getJSONArray("next");
            List<HashMap<String, String>> listNext = new ArrayList<>();
            for (int i = 0; i < jsonNext.length(); i++)
            {
                JSONObject objNext = jsonNext.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("id", objNext.getString("id"));
                map.put("name", objNext.getString("name"));
                listNext.add(map);
            }
            // Each call adds one more button group, and radioGroupId is moved to the newest one.
            layout_next.addView(getViewNext(listNext));
        }
        catch (JSONException e)
        {
            new DialogUtil().errorShow(InfoNewActivity.this, e.toString());
        }
    }

    /**
     * The server-relative path is appended to Const.host; for example, "/files/a.doc" becomes the
     * host followed by "/files/a.doc". DownLoadActivity receives that as "url".
     */
    private void downLoadAttach(String path)
    {
        String url = Const.host + path;
        Intent intent = new Intent(this, DownLoadActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /*
    * 获取意见部分
    * */
    private void addApproval(List<HashMap<String, Object>> listRet)
    {
        LinearLayout layoutApproval = findViewById(R.id.layout_approval);
        layoutApproval.setVisibility(View.VISIBLE);
        for (HashMap<String, Object> map : listRet)
        {
            View view = getLayoutInflater().inflate(R.layout.item_flow_approval, null);
            TextView item_name = view.findViewById(R.id.item_name);//名字
            TextView item_time = view.findViewById(R.id.item_time);//时间
            TextView item_opinion = view.findViewById(R.id.item_opinion);//意见

            item_name.setText(map.get("name").toString());
            item_time.setText(map.get("time").toString());
            item_opinion.setText(map.get("opinion").toString());
            layoutApproval.addView(view);
        }
    }

    /*
    * 新建按钮组
    * */
    private View getViewNext(List<HashMap<String, String>> listNext)
    {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        MyRadioGroup radioGroup = new MyRadioGroup(this);
        radioGroupId = View.generateViewId();
        radioGroup.setId(radioGroupId);
        radioGroup.setLayoutParams(layoutParams);
        radioGroup.setOrientation(LinearLayout.HORIZONTAL);
        addRadioButton(radioGroup, listNext);//添加按钮
        return radioGroup;
    }

    /*
   * 新建radioButton
   * */
    private void addRadioButton(RadioGroup group, List<HashMap<String, String>> listRet)
    {
        // Clears the group first, so only this list's buttons remain.
        group.removeAllViews();
        RadioButton radioButton;
        for (HashMap<String, String> map : listRet)
        {
            radioButton = new RadioButton(this);
            // The generated id lets getCheckedRadioButtonId in submit return an id that
            // findViewById can resolve.
            radioButton.setId(View.generateViewId());
            radioButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            radioButton.setText(map.get("name"));
            // The text shows the step name and the tag carries its server id, which submit sends.
            radioButton.setTag(map.get("id"));
            // A lone option is pre-checked so submit has a next step without a tap. With two or
            // more options, none starts checked.
            if (listRet.size() == 1)
                radioButton.setChecked(true);
            group.addView(radioButton);//添加控件
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored entirely.
        if (resultCode != RESULT_OK)
            return;
        switch (requestCode)
        {
            case Const.TAKE_PHOTO://拍摄照片
            {
                // The camera result carries no data Uri, so the Uri is fetched from PhotoUtil.
                imageUri = PhotoUtil.getImageUri();
                doAboutPhoto();
                break;
            }
            case Const.SELECT_PHOTO://选取照片
            {
                // A null data intent leaves imageUri at its previous value and adds nothing.
                if (data != null)
                {
                    imageUri = data.getData();
                    doAboutPhoto();
                }
                break;
            }
            case Const.SELECT_FILE://添加附件
            {
                if (data != null)
                {
                    imageUri = data.getData();
                    doAboutAttach();
                }
                break;
            }
        }
    }

    /**
     * Records the picked image's Uri and file name, then adds a row with a thumbnail of at most
     * about 192 pixels and an editable name.
     */
    private void doAboutPhoto()
    {
        if (imageUri == null)
            return;
        // Captured by the watcher and the delete listener, so each row keeps acting on its own Uri
        // after later picks.
        final Uri photoUri = imageUri;//此附件自己的uri
        Bitmap bitmap = BitmapUtil.getSmallBitmap(this, imageUri, 192, 192);//获取缩略图
        File file = IOUtil.getFileByUri(this, imageUri);
        // The file's own name is the default upload name until the user edits the row.
        String nameOld = file.getName();//获取文件名
        uriList.add(imageUri);//保存uri
        mapFileName.put(imageUri, nameOld);//保存文件名
        final DeleteImageView deleteImageView = new DeleteImageView(InfoNewActivity.this);
        deleteImageView.getImg().setImageBitmap(bitmap);
        final EditText editText = deleteImageView.getEdit();
        editText.setText(nameOld);
        editText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Every edit replaces the stored name for this row's Uri. Clearing the text leaves
                // an empty upload name.
                mapFileName.put(photoUri, editText.getText().toString());
            }
        });
        final LinearLayout layout_new_attach = findViewById(R.id.layout_new_attach);
        layout_new_attach.addView(deleteImageView);
        deleteImageView.setDeleteListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                layout_new_attach.removeView(deleteImageView);
                // ArrayList.remove drops only the first equal Uri, but the map holds one entry per
                // Uri, so the name goes only with the last row of a Uri that was added twice.
                uriList.remove(photoUri);//删除保存的uri
                if (!uriList.contains(photoUri))
                    mapFileName.remove(photoUri);//删除保存的文件名
            }
        });
    }

    /**
     * Same bookkeeping as doAboutPhoto, but the path is resolved with IOUtil.getPathByUri and the
     * row is a file_delete_view with no thumbnail.
     */
    private void doAboutAttach()
    {
        if (imageUri == null)
            return;
        final Uri attachUri = imageUri;//此附件自己的uri
        String path = IOUtil.getPathByUri(this, imageUri);
        File file = new File(path);
        // The name is the last path segment of the resolved path, for example "b.pdf" from a path
        // ending "/docs/b.pdf".
        String nameOld = file.getName();//获取文件名
        uriList.add(imageUri);//保存uri
        mapFileName.put(imageUri, nameOld);//保存文件名
        final View delView = getLayoutInflater().inflate(R.layout.file_delete_view, null);
        final EditText editAttach = delView.findViewById(R.id.edit_attach);
        editAttach.setText(nameOld);
        editAttach.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                mapFileName.put(attachUri, editAttach.getText().toString());
            }
        });
        final LinearLayout layout_new_attach = findViewById(R.id.layout_new_attach);
        ImageButton btnDelete = delView.findViewById(R.id.btn_delete);
        btnDelete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                layout_new_attach.removeView(delView);
                uriList.remove(attachUri);//删除保存的uri
                if (!uriList.contains(attachUri))
                    mapFileName.remove(attachUri);//删除保存的文件名
            }
        });
        layout_new_attach.addView(delView);
    }

    private void submit()
    {
        HashMap<String, String> mapData = new HashMap<>();
        TextView textInfoType = findViewById(R.id.text_info_type);
        // Maps the shown section label to the code the server expects.
        switch (textInfoType.getText().toString())
        {
            case "行业动态":
            {
                mapData.put("section", "industry");
                break;
            }
            default:
                mapData.put("section", "company");
        }
        EditText editTitle = findViewById(R.id.edit_title);
        mapData.put("title", editTitle.getText().toString());
        TextView textNewsType = findViewById(R.id.text_news_type);
        mapData.put("newsType", textNewsType.getText().toString());
        EditText editContent = findViewById(R.id.edit_content);
        mapData.put("content", editContent.getText().toString());
        // Uses the static id from the latest getViewNext call. If no group was ever built,
        // groupNext is null.
        RadioGroup groupNext = findViewById(radioGroupId);
        RadioButton radioButton = groupNext == null ? null : findViewById(groupNext.getCheckedRadioButtonId());
        // The tag holds the server id of the chosen next step, not its label; none chosen, or no
        // group after a failed load, sends "".
        mapData.put("next", radioButton == null ? "" : radioButton.getTag().toString());//下一环节
        Intent intent = getIntent();
        String id = intent.getStringExtra("id");//获取新流程或打回的id
        String url = id == null ?
                Const.host + "/App/Flow/InfoNew.ashx?mode=insert" :
                Const.host + "/App/Flow/InfoNew.ashx?mode=update&id=" + id;
        // For example, two kept paths are sent as attach1 and attach2.
        for (int i = 0; i < listExistingAttach.size(); i++)
        {
            mapData.put("attach" + (i + 1), listExistingAttach.get(i));//保留的附件
        }
        File[] files = {};//文件
        String[] fileName = {};//文件名
        // The arrays are sized to uriList, so with no new files they have length zero.
        if (uriList != null) //存在新附件
        {
            int length = uriList.size();
            files = new File[length];
            fileName = new String[length];
            for (int i = 0; i < length; i++)
            {
                Uri uri = uriList.get(i);
                // Names are looked up by Uri, so a Uri listed twice gets the same name both times.
                fileName[i] = mapFileName.get(uri);
                // The edited name's extension decides the handling. Images are compressed through
                // BitmapUtil; other files are sent from their resolved path. Renaming "p.jpg" to
                // "p.txt" therefore sends the original file uncompressed.
                String lowerName = fileName[i].toLowerCase();
                if (lowerName.endsWith(".jpg") || lowerName.endsWith(".png") || lowerName.endsWith(".jpeg") || lowerName.endsWith(".bmp"))
                    files[i] = BitmapUtil.compressImage(this, uri, 2);//压缩图片
                else
                {
                    String path = IOUtil.getPathByUri(this, uri);
                    files[i] = new File(path);
                }
            }
        }
        // Hides the form and shows the progress view before the request starts.
        ViewUtil.showProgress(this, mRootLayout, mProgress, true);
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.uploadFiles(this, url, files, fileName, mapData, true,
                new HttpUtil.UpCallBack()
                {
                    @Override
                    public void afterUpLoad(String result)
                    {
                        // Only the exact text "ok" counts as success. Any other reply is shown in
                        // a long toast, and the form stays open.
                        if (result.equals("ok"))
                        {
                            Toast.makeText(InfoNewActivity.this, "提交成功。", Toast.LENGTH_SHORT).show();
                            // After editing a sent-back item, DRAFT_OK is reported to the caller.
                            // A new item finishes without setting a result.
                            if (getIntent().getStringExtra("id") != null)//打回
                            {
                                Intent intentBack = new Intent();
                                setResult(Const.DRAFT_OK, intentBack);
                            }
                            finish();
                        }
                        else
                        {
                            Toast.makeText(InfoNewActivity.this, result, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }
}
