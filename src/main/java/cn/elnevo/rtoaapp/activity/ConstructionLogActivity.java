/*
 * Shows, creates or edits one construction log entry, with the behaviour chosen by the "mode"
 * intent extra ("show", "insert" or "update"). onCreate sets the title and calls initView, which
 * binds the views, sets up each mode, wires the listeners and then starts the server load through
 * getData and readJSONObject. readJSONObject fills the project choices in insert mode, or the form
 * fields and existing attachment thumbnails in show and update mode, and then swaps the progress
 * view for the form. Photos come back through onActivityResult and doAboutPhoto into uriList;
 * submit compresses them and uploads them with the field values and the kept attachment paths, and
 * delete sends a delete request for the current id. listProject, uriList and listExistingAttach
 * are shared between these steps and live as long as the activity.
 */
package cn.elnevo.rtoaapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.BitmapUtil;
import cn.elnevo.rtoaapp.utils.HttpUtil;
import cn.elnevo.rtoaapp.utils.PhotoUtil;
import cn.elnevo.rtoaapp.utils.ViewUtil;
import cn.elnevo.rtoaapp.view.DeleteImageView;
import cn.elnevo.rtoaapp.view.PopupPhotoWindow;

import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConstructionLogActivity extends AppCompatActivity {

    /**
     * edit_percentage is a TextView, not an EditText, so it takes its value only from getPercent
     * or from the server; submit sends whatever it shows.
     */
    private TextView text_project, text_log_date, edit_percentage, text_author;
    private EditText edit_weather, edit_plan_production, edit_production, edit_steel, edit_cement, edit_oil, edit_bitumen;
    private EditText edit_sandstone, edit_workContent, edit_safety, edit_quality, edit_other;
    private View progress;
    private LinearLayout layout_root;
    /**
     * Kept as a field so the item listener inside showProjectDialog can dismiss it; every call to
     * showProjectDialog replaces it.
     */
    private AlertDialog dialogProject;
    /**
     * Each map holds the keys "projectID" and "project". It is filled only in insert mode, and its
     * order matches the item order in the project dialog.
     */
    private List<HashMap<String, String>> listProject = new ArrayList<>();
    /**
     * Uris of newly picked photos. They are compressed and uploaded only at submit, and an entry
     * leaves the list when its thumbnail's delete control is pressed.
     */
    private ArrayList<Uri> uriList = new ArrayList<>();
    /**
     * Server paths of attachments already stored. submit sends them back as attach1..attachN, so a
     * path removed from this list is not sent back.
     */
    private ArrayList<String> listExistingAttach = new ArrayList<>();
    /**
     * Latest photo Uri, set in onActivityResult and read right after by doAboutPhoto.
     */
    private Uri imageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_construction_log);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // initView, readJSONObject and submit each read this same extra again, so the mode
            // must stay fixed for the activity's life.
            String mode = getIntent().getStringExtra("mode");
            switch (mode) {
                case "show":
                    ab.setTitle("查看施工日志");
                    break;
                case "insert":
                    ab.setTitle("填写施工日志");
                    break;
                case "update":
                    ab.setTitle("修改施工日志");
                    break;
                default:
                    break;
            }
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // initView also starts the network load, so the form stays hidden until readJSONObject
        // finishes.
        initView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow just finishes the activity; unsubmitted input is not kept.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        text_project = findViewById(R.id.text_project); //项目
        text_log_date = findViewById(R.id.text_log_date); //日期
        edit_weather = findViewById(R.id.edit_weather); //天气
        edit_plan_production = findViewById(R.id.edit_plan_production); //计划当日产值
        edit_production = findViewById(R.id.edit_production); //当日产值
        edit_percentage = findViewById(R.id.edit_percentage); //完成比例
        edit_steel = findViewById(R.id.edit_steel); //钢筋
        edit_cement = findViewById(R.id.edit_cement); //水泥
        edit_oil = findViewById(R.id.edit_oil); //柴油
        edit_bitumen = findViewById(R.id.edit_bitumen); //沥青
        edit_sandstone = findViewById(R.id.edit_sandstone); //砂石
        edit_workContent = findViewById(R.id.edit_workContent); //工作内容
        edit_safety = findViewById(R.id.edit_safety); //安全措施
        edit_quality = findViewById(R.id.edit_quality); //质量措施
        edit_other = findViewById(R.id.edit_other); //备注
        text_author = findViewById(R.id.text_author); //记录人
        Button btnSubmit = findViewById(R.id.btn_submit); //提交
        ImageButton ibAddPhoto = findViewById(R.id.ib_add_photo);
        Button btnDelete = findViewById(R.id.btn_delete); //删除
        TextView textAttachHint = findViewById(R.id.text_hint); //附件提示

        String mode = getIntent().getStringExtra("mode");
        switch (mode) {
            case "show":
                text_author.setVisibility(View.VISIBLE);
                btnSubmit.setVisibility(View.GONE); //如果是查看状态就要隐藏提交按钮
                ibAddPhoto.setVisibility(View.GONE); //以及添加附件按钮
                // Show mode makes every AppCompatEditText in the whole window read-only and clears
                // its hint, so empty fields show blank instead of a prompt. getAllChildViews
                // matches the exact class only, so subclasses of AppCompatEditText are not
                // changed.
                List<View> editList = getAllChildViews(getWindow().getDecorView(), AppCompatEditText.class);
                for (View childView : editList) {
                    ((AppCompatEditText) childView).setFocusable(false);
                    ((AppCompatEditText) childView).setHint("");
                }
                break;
            case "insert":
            case "update":
                textAttachHint.setVisibility(View.VISIBLE);
                text_author.setVisibility(View.GONE);

                // In insert and update mode the project and the date are chosen through dialogs
                // rather than typed, which keeps the project ID in the view's tag.
                text_project.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showProjectDialog(); //点击项目选项时弹出项目选择框
                    }
                });
                text_log_date.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDatePickerDialog(ConstructionLogActivity.this, AlertDialog.THEME_HOLO_LIGHT, text_log_date); //点击日期选项时弹出日历选择框
                    }
                });
                if (mode.equals("update")) {
                    btnDelete.setVisibility(View.VISIBLE); //修改模式时显示删除按钮
                }
                break;
            default:
                break;
        }

        // readJSONObject swaps these two views after loading, and ViewUtil.showProgress swaps them
        // again during submit.
        progress = findViewById(R.id.progress);
        layout_root = findViewById(R.id.layout_root);

        ibAddPhoto.setOnClickListener(new View.OnClickListener() { //添加附件时打开弹出窗口
            @Override
            public void onClick(View view) {
                // The picked or captured photo comes back through onActivityResult.
                new PopupPhotoWindow(ConstructionLogActivity.this, Const.MENU_CAMERA_PHOTO);
            }
        });
        // The completion rate is recalculated when either the production field or the planned
        // production field loses focus.
        edit_production.setOnFocusChangeListener(new View.OnFocusChangeListener() { //当日产值的输入以及计划产值的输入时，重新计算完成百分率
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) getPercent();
            }
        });
        edit_plan_production.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) getPercent();
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A project and a date still showing the placeholder "请选择 > " mean nothing was
                // chosen. Weather and work content must not be empty; the other fields are
                // optional.
                if (text_project.getText().toString().equals("请选择 > ") || edit_weather.getText()
                        .toString().equals("") || edit_workContent.getText().toString()
                        .equals("") || text_log_date.getText().toString().equals("请选择 > ")) {
                    Toast.makeText(ConstructionLogActivity.this, "请将内容填写完整！",
                            Toast.LENGTH_LONG).show();
                } else {
                    submit();
                }
            }
        });
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the positive button leads to delete; the negative button does nothing and
                // the dialog closes.
                new AlertDialog.Builder(ConstructionLogActivity.this)
                        .setTitle("警告：").setMessage("您选择了删除，该条记录将被删除，请再次确认！")
                        .setPositiveButton("是，删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        delete(); //如果是删除按钮，弹出提示框防止误操作
                                    }
                                });
                            }
                        }).setNegativeButton("否，我点错了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).show();
            }
        });

        // Show and update load the record by id with act "select". Insert asks for "init" with an
        // empty id, so the URL ends in "mode=init&id=".
        String url = "", act = "", id = "";
        switch (mode) {
            case "show":
            case "update":
                act = "select";
                id = getIntent().getStringExtra("id");
                break;
            case "insert":
                act = "init";
                break;
            default:
                break;
        }
        url = Const.host + "/App/Project/ConstructionLog.ashx?mode=" + act + "&id=" + id;
        getData(url);
    }

    /**
     * Works only when both fields are non-empty and the plan is not zero; otherwise the shown rate
     * is left as it was. Example: plan 200 and production 150 give 0.75, which shows as "75%", and
     * plan 3 with production 1 gives "33.33%".
     */
    private void getPercent() { //计算完成百分率
        if (!edit_plan_production.getText().toString().equals("") && !edit_production.getText().toString().equals("")) {
            Float planProduction = Float.parseFloat(edit_plan_production.getText().toString());
            Float production = Float.parseFloat(edit_production.getText().toString());
            if (planProduction != 0) {
                Float percent = production /planProduction;
                // The percent formatter multiplies by 100 and follows the default locale's
                // symbols.
                NumberFormat nf = NumberFormat.getPercentInstance();
                nf.setMaximumFractionDigits(2); // 可根据需要自行设置小数位数
                String percentStr = nf.format(percent);
                edit_percentage.setText(percentStr);
            }
        }
    }

    /**
     * Depth-first walk of the view tree that collects every descendant whose class equals
     * nameClass, and keeps descending into matched views too. A view that is not a ViewGroup
     * yields an empty list.
     */
    private List<View> getAllChildViews(View view, Class<?> nameClass) { //获取一个容器内所有指定类型的子View
        List<View> allChildren = new ArrayList<>();
        if (view instanceof ViewGroup) {
            ViewGroup vp = (ViewGroup) view;
            for (int i = 0; i < vp.getChildCount(); i++) {
                View viewChild = vp.getChildAt(i);
                if (viewChild.getClass().equals(nameClass)) {
                    allChildren.add(viewChild);
                }
                //再次 调用本身（递归）
                allChildren.addAll(getAllChildViews(viewChild, nameClass));
            }
        }
        return allChildren;
    }

    /**
     * The callback receives the whole response body. A JSON parse failure is only printed, so the
     * progress view stays up and the form stays hidden.
     */
    private void getData(String url) { //通过网络请求获取数据
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.getNetData(this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] responseBytes) {
                // The bytes are decoded with the platform default charset.
                String str = new String(responseBytes);
                try {
                    JSONObject jo = new JSONObject(str);
                    readJSONObject(jo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void readJSONObject(JSONObject jo) { //读取JSON对象并填写相应的字段
        try {
            String mode = getIntent().getStringExtra("mode");
            switch (mode) {
                case "insert":
                    // Insert mode expects a "project" array whose objects carry "projectID" and
                    // "project"; values are stored as strings.
                    JSONArray projects = jo.getJSONArray("project");
                    for (int i = 0; i < projects.length(); i++) {
                        JSONObject objProject = projects.getJSONObject(i);
                        HashMap<String, String> project = new HashMap<>();
                        project.put("projectID", objProject.get("projectID").toString());
                        project.put("project", objProject.get("project").toString());
                        listProject.add(project);
                    }
                    // With exactly one project it is preselected, and its ID goes into the tag
                    // that submit reads. With several, the user must choose one through
                    // showProjectDialog.
                    if (listProject.size() == 1) {
                        HashMap<String, String> project = listProject.get(0);
                        text_project.setText(project.get("project"));
                        text_project.setTag(project.get("projectID"));
                    }
                    break;
                case "show":
                case "update":
                    // getString throws JSONException when a key is missing, which skips every
                    // later field and leaves the progress view showing.
                    text_project.setText(jo.getString("project"));
                    text_log_date.setText(jo.getString("logDate"));
                    edit_weather.setText(jo.getString("weather"));
                    edit_plan_production.setText(jo.getString("planProduction"));
                    edit_production.setText(jo.getString("production"));
                    edit_percentage.setText(jo.getString("percentage"));
                    edit_steel.setText(jo.getString("steel"));
                    edit_cement.setText(jo.getString("cement"));
                    edit_oil.setText(jo.getString("oil"));
                    edit_bitumen.setText(jo.getString("bitumen"));
                    edit_sandstone.setText(jo.getString("sandstone"));
                    edit_workContent.setText(jo.getString("workContent"));
                    edit_safety.setText(jo.getString("safety"));
                    edit_quality.setText(jo.getString("quality"));
                    edit_other.setText(jo.getString("other"));
                    String author = "记录人：" + jo.getString("author");
                    text_author.setText(author);

                    // Each map holds "path" and, when decoding works, "image" as a Bitmap.
                    List<HashMap<String, Object>> listExisting = new ArrayList<>();
                    JSONArray attachArray = jo.getJSONArray("photo");
                    for (int i = 0; i < attachArray.length(); i++) {
                        JSONObject attachObj = attachArray.getJSONObject(i);
                        HashMap<String, Object> attach = new HashMap<>();
                        attach.put("path", attachObj.get("path"));
                        // A bad image string for one attachment is only printed; "image" is then
                        // missing, and the thumbnail is added with no bitmap but with its path
                        // kept.
                        try {
                            byte[] buffer = Base64.decode(attachObj.getString("image").getBytes(), Base64.DEFAULT);
                            attach.put("image", BitmapUtil.byteToBitmap(buffer));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        listExisting.add(attach);
                    }

                    final LinearLayout layout_existing_attach = findViewById(R.id.layout_existing_attach);
                    for (HashMap<String, Object> hashMap : listExisting) {
                        final DeleteImageView deleteImageView = new DeleteImageView(ConstructionLogActivity.this);
                        // The DeleteImageView's edit field is hidden because attachments here
                        // carry no caption.
                        deleteImageView.getEdit().setVisibility(View.GONE);
                        Bitmap bitmap = (Bitmap) hashMap.get("image");
                        if (bitmap != null) {
                            deleteImageView.getImg().setImageBitmap(bitmap);
                        }
                        // The server path is kept in the image tag. A click opens ImageActivity
                        // with that path, and the delete listener uses it to remove the entry from
                        // listExistingAttach.
                        deleteImageView.getImg().setTag(hashMap.get("path").toString());
                        deleteImageView.getImg().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String tag = view.getTag().toString();
                                Intent intent = new Intent(ConstructionLogActivity.this, ImageActivity.class);
                                intent.putExtra("path", tag);
                                startActivity(intent);
                            }
                        });
                        // Only update mode lets stored attachments be removed; in show mode the
                        // delete control is hidden.
                        if (mode.equals("update")) { //修改模式下，已经添加过的附件可以删除
                            deleteImageView.setDeleteListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    layout_existing_attach.removeView(deleteImageView);
                                    listExistingAttach.remove(deleteImageView.getImg().getTag().toString());
                                }
                            });
                        } else {
                            deleteImageView.getDel().setVisibility(View.GONE);
                        }
                        // Every loaded path is recorded, so submit sends back all stored
                        // attachments unless the user removed them.
                        listExistingAttach.add(hashMap.get("path").toString());
                        layout_existing_attach.addView(deleteImageView);
                    }

                    break;
                default:
                    break;
            }
            // Reached only when all the parsing above succeeded.
            progress.setVisibility(View.GONE); //数据加载完毕之后关闭进度
            layout_root.setVisibility(View.VISIBLE); //同时显示出下面的内容
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the item labels in listProject order, so the clicked index i also picks the matching
     * projectID. An empty list shows a dialog with no items.
     */
    private void showProjectDialog() { //弹出项目选择框
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择项目");
        final String[] items = new String[listProject.size()];
        for (int i = 0; i < listProject.size(); i++) {
            items[i] = listProject.get(i).get("project");
        }
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                text_project.setText(items[i]);
                String projectID = listProject.get(i).get("projectID");
                text_project.setTag(projectID); //项目编号存在textview的Tag中
                dialogProject.dismiss();
            }
        });
        dialogProject = builder.create();
        dialogProject.show();
    }

    /**
     * Opens the dialog on today's date. "MM" gives 01–12, so one is subtracted to get the
     * zero-based month index that DatePickerDialog uses.
     */
    private static void showDatePickerDialog(Activity activity, int theme, final TextView tv) { //获取当前日期
        SimpleDateFormat myyear = new SimpleDateFormat("yyyy", Locale.getDefault());
        SimpleDateFormat mymonth = new SimpleDateFormat("MM", Locale.getDefault());
        SimpleDateFormat myday = new SimpleDateFormat("dd", Locale.getDefault());
        Date currentTime = new Date(System.currentTimeMillis());
        int year = Integer.valueOf(myyear.format(currentTime));
        int month = Integer.valueOf(mymonth.format(currentTime)) - 1;
        int day = Integer.valueOf(myday.format(currentTime));

        DatePickerDialog datePickerDialog = new DatePickerDialog(activity, theme,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // The month index is shifted back by one and nothing is zero-padded: month
                        // index 2 and day 5 give the year followed by "-3-5".
                        String time = String.valueOf(year) + "-" + String.valueOf(month + 1) + "-" +
                                String.valueOf(dayOfMonth); //获取日期并返回到textview上
                        tv.setText(time);
                    }
                }, year, month, day);
        datePickerDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Code 1 takes its Uri from PhotoUtil.getImageUri(); code 2 takes the Uri in the
                // returned Intent.
                case Const.TAKE_PHOTO: //相机拍照完毕后回调
                    imageUri = PhotoUtil.getImageUri();
                    doAboutPhoto();
                    break;
                case Const.SELECT_PHOTO: //系统相册选取完毕后回调
                    if (data != null) imageUri = data.getData();
                    doAboutPhoto();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns early when no Uri is set. Otherwise it shows a thumbnail decoded at most 192 by 192
     * and keeps the full Uri in uriList for compression at submit.
     */
    private void doAboutPhoto() {
        if (imageUri == null) return;

        final Bitmap bitmap = BitmapUtil.getSmallBitmap(this, imageUri, 192, 192); //获取一个小尺寸的Bitmap
        // A final copy is captured so the delete listener removes this photo's own entry, even if
        // imageUri changes later.
        final Uri uri = imageUri;
        uriList.add(imageUri); //将文件的Uri存放进uriList列表中，提交时压缩

        final DeleteImageView deleteImageView = new DeleteImageView(this);
        deleteImageView.getImg().setImageBitmap(bitmap);
        deleteImageView.getEdit().setVisibility(View.GONE);
        final LinearLayout layout_new_attach = findViewById(R.id.layout_new_attach);
        layout_new_attach.addView(deleteImageView);
        deleteImageView.setDeleteListener(new View.OnClickListener() { //可以多张添加，并且支持删除之前添加过的某一张
            @Override
            public void onClick(View view) {
                layout_new_attach.removeView(deleteImageView);
                uriList.remove(uri);
            }
        });
    }

    /**
     * Insert sends the chosen projectID from the project view's tag. Update sends the record id in
     * the URL and no projectID, so the project cannot change on update.
     */
    private void submit() { //提交修改并上传图像
        HashMap<String, String> keyMap = new HashMap<>();
        String mode = getIntent().getStringExtra("mode");
        String act = "", id = "";
        switch (mode) {
            case "insert":
                act = "insert";
                String project = text_project.getTag().toString();
                keyMap.put("projectID", project);
                break;
            case "update":
                act = mode;
                id = getIntent().getStringExtra("id");
                break;
            default:
                break;
        }
        String url = Const.host + "/App/Project/ConstructionLog.ashx?mode=" + act + "&id=" + id;
        keyMap.put("logDate", text_log_date.getText().toString());
        keyMap.put("weather", edit_weather.getText().toString());
        keyMap.put("planProduction", edit_plan_production.getText().toString());
        keyMap.put("production", edit_production.getText().toString());
        keyMap.put("percentage", edit_percentage.getText().toString());
        keyMap.put("steel", edit_steel.getText().toString());
        keyMap.put("cement", edit_cement.getText().toString());
        keyMap.put("oil", edit_oil.getText().toString());
        keyMap.put("bitumen", edit_bitumen.getText().toString());
        keyMap.put("sandstone", edit_sandstone.getText().toString());
        keyMap.put("workContent", edit_workContent.getText().toString());
        keyMap.put("safety", edit_safety.getText().toString());
        keyMap.put("quality", edit_quality.getText().toString());
        keyMap.put("other", edit_other.getText().toString());
        // Kept attachment paths are numbered from 1: two kept paths are sent as attach1 and
        // attach2.
        for (int i = 0; i < listExistingAttach.size(); i++) {
            String path = listExistingAttach.get(i);
            keyMap.put("attach" + (i + 1), path);
        }

        // Every new photo is compressed here, in list order, before the progress view is shown;
        // files[i] matches uriList[i].
        int size = 0;
        if (uriList != null) {
            size = uriList.size();
        }
        File[] files = new File[size];
        String[] fileKeys = new String[0];
        for (int i = 0; i < size; i++) {
            File file = BitmapUtil.compressImage(this, uriList.get(i), Const.PHOTO_PIXEL_HIGH);
            files[i] = file;
        }

        // Hides the form and shows the progress view while the upload runs.
        ViewUtil.showProgress(ConstructionLogActivity.this, layout_root, progress, true);
        HttpUtil util = new HttpUtil(); //提交数据以及文件
        util.uploadFiles(this, url, files, fileKeys, keyMap, true, new HttpUtil.UpCallBack() {
            @Override
            public void afterUpLoad(String responseStr) {
                // The server answers "ok" on success, and the activity then closes; any other
                // reply text is shown to the user as is.
                if (responseStr.equals("ok")) {
                    Toast.makeText(ConstructionLogActivity.this, "提交成功。", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(ConstructionLogActivity.this, responseStr, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Uses the id from the intent. On an "ok" reply it shows a toast and closes; any other reply
     * is shown as the error text.
     */
    private void delete() { //修改状态下提交删除数据
        String url = Const.host + "/App/Project/ConstructionLog.ashx?mode=delete&id=" + getIntent().getStringExtra("id");
        HttpUtil util = new HttpUtil();
        util.getNetData(this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                String resultStr = new String(bytes);
                if (resultStr.equals("ok")) {
                    Toast.makeText(ConstructionLogActivity.this, "删除成功。", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(ConstructionLogActivity.this, resultStr, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
