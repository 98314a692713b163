/*
 * Collects a machine's site-entry record (project, leasing company, owner, machine details, entry
 * date and photo attachments) and posts it to the server. onCreate loads the first lists through
 * getData and readJSONObject. Picking a project fetches its companies through getUnit, and
 * confirming a company fetches its owners through getGroup; each pick resets the choices below it.
 * The chosen IDs are kept as tags on the text views, where tag "0" marks a company or owner typed
 * by hand. Photos returned to onActivityResult are shown as thumbnails in layout_attach, and
 * submit compresses their Uris from uriList and uploads them with the form fields.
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
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.utils.BitmapUtil;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.DialogUtil;
import cn.elnevo.rtoaapp.utils.HttpUtil;
import cn.elnevo.rtoaapp.utils.PhotoUtil;
import cn.elnevo.rtoaapp.utils.ViewUtil;
import cn.elnevo.rtoaapp.view.PopupPhotoWindow;
import cn.elnevo.rtoaapp.view.DeleteImageView;
import cn.elnevo.rtoaapp.view.MyRadioGroup;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MachineInActivity extends AppCompatActivity {

    /**
     * Loading indicator, shown until the initial data parses and again while submit uploads.
     */
    private View progress;
    /**
     * Form container, made visible only after readJSONObject has parsed the initial response.
     */
    private LinearLayout layout_root;
    // 选择项目
    private TextView text_project;
    /**
     * Each entry holds the keys "projectID" and "project", in server order, so a dialog row index
     * is also an index into this list.
     */
    private List<HashMap<String, String>> listProject = new ArrayList<>();
    /**
     * Kept in a field so the item listener can dismiss the dialog it belongs to.
     */
    private AlertDialog dialogProject;
    // 选择租赁公司
    private TextView text_unit;
    /**
     * Each entry holds "unitID" and "unitName"; the list is cleared and refilled whenever a
     * project's companies are fetched.
     */
    private List<HashMap<String, String>> listUnit = new ArrayList<>();
    // 选择机主
    private TextView text_group;
    /**
     * Each entry holds "groupID" and "leaderName"; it is refilled by getGroup and emptied when a
     * company is typed by hand.
     */
    private List<HashMap<String, String>> listGroup = new ArrayList<>();
    /**
     * Set only when the owner is typed by hand, and sent by submit only when the owner tag is "0".
     */
    private String leaderName;
    private String leaderPhone;
    // 机械信息
    private EditText edit_machine_name;
    private EditText edit_machine_model;
    private EditText edit_machine_number;
    private TextView text_in_date;
    // 附件
    private LinearLayout layout_attach;
    /**
     * Uri of the latest photo from the camera or gallery, read by doAboutPhoto.
     */
    private Uri imageUri;
    /**
     * One Uri per attached thumbnail, in the order they were added; submit is refused while this
     * list is empty.
     */
    private ArrayList<Uri> uriList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_machine_in);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("机械进场");   //设置标题名称
            actionBar.setHomeButtonEnabled(true);   //设置是否允许点击应用图标
            actionBar.setDisplayHomeAsUpEnabled(true);  //启用应用图标上的返回箭头
        }

        // initView must run before getData, because the response callback writes to the views it
        // looks up.
        initView();
        getData(Const.host + "/App/Project/InOut.ashx?mode=machineInInit");

        //点击提交按钮
        Button button_submit = findViewById(R.id.button_submit);
        button_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each picker must show something other than the "请选择 > " placeholder, the name
                // and number must be non-empty, and at least one photo must be attached. The model
                // field is not checked, so it may be sent blank.
                if (!text_project.getText().toString().equals("请选择 > ") && !text_unit.getText().toString().equals("请选择 > ")
                        && !text_group.getText().toString().equals("请选择 > ") && !edit_machine_name.getText().toString().equals("")
                        && !edit_machine_number.getText().toString().equals("")
                        && !text_in_date.getText().toString().equals("请选择 > ") && uriList.size() != 0) {
                    submit();
                } else {
                    Toast.makeText(MachineInActivity.this, "请将内容填写完整！", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's back arrow closes the screen without saving anything.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 初始化控件
     */
    private void initView() {
        progress = findViewById(R.id.progress);
        layout_root = findViewById(R.id.layout_root);
        text_project = findViewById(R.id.text_project);
        text_unit = findViewById(R.id.text_unit);
        text_group = findViewById(R.id.text_group);
        text_in_date = findViewById(R.id.text_in_date);
        edit_machine_name = findViewById(R.id.edit_machine_name);
        edit_machine_model = findViewById(R.id.edit_machine_model);
        edit_machine_number = findViewById(R.id.edit_machine_number);
        layout_attach = findViewById(R.id.layout_attach);

        //点击选择项目
        text_project.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProjectDialog();
            }
        });

        //点击选择租赁公司
        text_unit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUnitDialog();
            }
        });

        //点击选择机主
        text_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGroupDialog();
            }
        });

        //点击选择进场日期
        text_in_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker writes the chosen date straight into text_in_date, and submit later
                // sends that text as inDate.
                showDatePickerDialog(MachineInActivity.this, AlertDialog.THEME_HOLO_LIGHT, text_in_date);
            }
        });

        //点击增加附件
        ImageButton ib_add_photo = findViewById(R.id.ib_add_photo);
        ib_add_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Photos reach the form through onActivityResult, keyed by TAKE_PHOTO or
                // SELECT_PHOTO.
                new PopupPhotoWindow(MachineInActivity.this, Const.MENU_CAMERA_PHOTO);
            }
        });
    }

    /**
     * 获取项目
     */
    private void getData(String url) {
        new HttpUtil().getNetData(this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                // Bytes are decoded with the platform default charset. A parse failure is only
                // printed, so the progress view stays up and the form stays hidden.
                String result = new String(bytes);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    readJSONObject(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 解析初始数据
     */
    private void readJSONObject(JSONObject jsonObject) {
        try {
            // 获取项目列表
            JSONArray jsonArrayProject = jsonObject.getJSONArray("project");
            for (int i = 0; i < jsonArrayProject.length(); i++) {
                JSONObject jsonObjectProject = jsonArrayProject.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("projectID", jsonObjectProject.get("projectID").toString());
                map.put("project", jsonObjectProject.get("project").toString());
                listProject.add(map);
            }
            // With exactly one project it is preselected and the response's unit list is used.
            // With two or more, the user must pick one, and getUnit then fetches that project's
            // companies.
            if (listProject.size() == 1) {
                HashMap<String, String> map = listProject.get(0);
                text_project.setText(map.get("project"));
                text_project.setTag(map.get("projectID"));
                // 获取租赁公司列表
                JSONArray jsonArrayUnit = jsonObject.getJSONArray("unit");
                listUnit.clear();
                for (int i = 0; i < jsonArrayUnit.length(); i++) {
                    JSONObject jsonObjectUnit = jsonArrayUnit.getJSONObject(i);
                    HashMap<String, String> mapUnit = new HashMap<>();
                    mapUnit.put("unitID", jsonObjectUnit.get("unitID").toString());
                    mapUnit.put("unitName", jsonObjectUnit.get("unitName").toString());
                    listUnit.add(mapUnit);
                }
                // The same rule applies one level down. For example, one project and three
                // companies means the project is preselected and three companies are listed, while
                // the owner list stays empty until a company is confirmed.
                if (listUnit.size() == 1) {
                    HashMap<String, String> mapUnit = listUnit.get(0);
                    text_unit.setText(mapUnit.get("unitName"));
                    text_unit.setTag(mapUnit.get("unitID"));
                    // 获取机主列表
                    JSONArray jsonArrayGroup = jsonObject.getJSONArray("group");
                    for (int i = 0; i < jsonArrayGroup.length(); i++) {
                        JSONObject jsonObjectGroup = jsonArrayGroup.getJSONObject(i);
                        HashMap<String, String> mapGroup = new HashMap<>();
                        mapGroup.put("groupID", jsonObjectGroup.get("groupID").toString());
                        mapGroup.put("leaderName", jsonObjectGroup.get("leaderName").toString());
                        listGroup.add(mapGroup);
                    }
                }
            }
            // The form is revealed only on a clean parse. A JSONException skips this and shows an
            // error dialog instead.
            progress.setVisibility(View.GONE);
            layout_root.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            DialogUtil.errorShow(this, e.toString());
        }
    }

    /**
     * 显示项目列表
     */
    private void showProjectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择项目");

        // items表示显示出来的项目
        final String[] items = new String[listProject.size()];
        // Items keep listProject order, so `which` in the listener indexes the matching map.
        for (int i = 0; i < listProject.size(); i++) {
            HashMap<String, String> map = listProject.get(i);
            items[i] = map.get("project");
        }
        // 设置参数
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                text_project.setText(items[which]);
                String projectID = listProject.get(which).get("projectID");
                text_project.setTag(projectID);
                // Picking a project refetches the company list and clears the chosen company and
                // owner, which belonged to the previous project.
                getUnit(Integer.valueOf(projectID));
                text_unit.setText("请选择 > ");
                text_group.setText("请选择 > ");
                dialogProject.dismiss();
            }
        });
        // 创建并显示
        dialogProject = builder.create();
        dialogProject.show();
    }

    /**
     * 获取租赁公司
     */
    private void getUnit(int projectID) {
        String url = Const.host + "/App/Project/InOut.ashx?mode=unit&unitType=machine&projectID=" + projectID;
        new HttpUtil().getNetData(this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                String result = new String(bytes);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray jsonArrayUnit = jsonObject.getJSONArray("unit");
                    // If "unit" is missing, the old list survives. If an entry lacks a key, the
                    // list keeps only the entries read before it.
                    listUnit.clear();
                    for (int i = 0; i < jsonArrayUnit.length(); i++) {
                        JSONObject jsonObjectUnit = jsonArrayUnit.getJSONObject(i);
                        HashMap<String, String> mapUnit = new HashMap<>();
                        mapUnit.put("unitID", jsonObjectUnit.get("unitID").toString());
                        mapUnit.put("unitName", jsonObjectUnit.get("unitName").toString());
                        listUnit.add(mapUnit);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 显示租赁公司列表
     */

    private void showUnitDialog() {
        // Radio buttons are rebuilt from listUnit each time the dialog opens. The generated IDs
        // let the checked button be found again inside dialogView, and each button's tag carries
        // its unitID.
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_subcontractor, null);
        final MyRadioGroup radioUnit = dialogView.findViewById(R.id.radio_unit);
        for (HashMap<String, String> map : listUnit) {
            RadioButton radioButton = new RadioButton(this);
            radioButton.setId(View.generateViewId());
            radioButton.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            radioButton.setText(map.get("unitName"));
            radioButton.setTag(map.get("unitID"));
            radioUnit.addView(radioButton);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择租赁公司");
        builder.setView(dialogView);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A null result means no listed company was checked, so the name typed in
                // edit_text is used instead.
                RadioButton radio_unit = dialogView.findViewById(
                        radioUnit.getCheckedRadioButtonId());
                if (radio_unit != null) {
                    String unitID = radio_unit.getTag().toString();
                    // Fetching the owners of the chosen company replaces listGroup once the
                    // response arrives.
                    getGroup(Integer.valueOf(unitID));
                    text_unit.setText(radio_unit.getText().toString());
                    text_unit.setTag(radio_unit.getTag());
                } else {
                    EditText edit_text = dialogView.findViewById(R.id.edit_text);
                    text_unit.setText(edit_text.getText().toString());
                    // The tag "0" tells submit() that this company was typed by hand. A new
                    // company has no owners yet, so the old company's owners are dropped.
                    text_unit.setTag("0");
                    listGroup.clear();
                }
                // The owner is reset in both branches, because owners belong to the company that
                // was just replaced.
                text_group.setText("请选择 > ");
            }
        });
        builder.create().show();
    }

    /**
     * 获取机主
     */
    private void getGroup(int unitID) {
        String url = Const.host + "/App/Project/InOut.ashx?mode=group&groupType=machine&unitID=" + unitID;
        new HttpUtil().getNetData(this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                String result = new String(bytes);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray jsonArrayGroup = jsonObject.getJSONArray("group");
                    // Replaces the owner list only after the "group" array is found. An entry
                    // missing a key leaves the list holding the entries read before it.
                    listGroup.clear();
                    for (int i = 0; i < jsonArrayGroup.length(); i++) {
                        JSONObject jsonObjectGroup = jsonArrayGroup.getJSONObject(i);
                        HashMap<String, String> mapGroup = new HashMap<>();
                        mapGroup.put("groupID", jsonObjectGroup.get("groupID").toString());
                        mapGroup.put("leaderName", jsonObjectGroup.get("leaderName").toString());
                        listGroup.add(mapGroup);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 显示机主列表
     */

    private void showGroupDialog() {
        // Same pattern as the company dialog, with leaderName shown as the label and groupID
        // carried in each tag.
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_machine_group, null);
        final MyRadioGroup radioGroup = dialogView.findViewById(R.id.radio_group);
        for (HashMap<String, String> map : listGroup) {
            RadioButton radioButton = new RadioButton(this);
            radioButton.setId(View.generateViewId());
            radioButton.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            radioButton.setText(map.get("leaderName"));
            radioButton.setTag(map.get("groupID"));
            radioGroup.addView(radioButton);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择机主");
        builder.setView(dialogView);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RadioButton radio_group = dialogView.findViewById(
                        radioGroup.getCheckedRadioButtonId());
                if (radio_group != null) {
                    text_group.setText(radio_group.getText().toString());
                    text_group.setTag(radio_group.getTag());
                } else {
                    // A typed owner has no ID, so the name and phone are kept in fields for
                    // submit, and the tag is set to "0".
                    EditText edit_leader_name = dialogView.findViewById(R.id.edit_leader_name);
                    leaderName = edit_leader_name.getText().toString();

                    EditText edit_leader_phone = dialogView.findViewById(R.id.edit_leader_phone);
                    leaderPhone = edit_leader_phone.getText().toString();

                    text_group.setText(leaderName);
                    text_group.setTag("0");
                }
            }
        });
        builder.create().show();
    }

    /**
     * 选择日期
     */
    private static void showDatePickerDialog(Activity activity, int themeResId, final TextView tv) {
        // 直接创建一个DatePickerDialog对话框实例，并将它显示出来
        SimpleDateFormat simpleDateFormat_year = new SimpleDateFormat("yyyy", Locale.getDefault());
        SimpleDateFormat simpleDateFormat_month = new SimpleDateFormat("MM", Locale.getDefault());
        SimpleDateFormat simpleDateFormat_day = new SimpleDateFormat("dd", Locale.getDefault());
        Date curDate = new Date(System.currentTimeMillis());
        int curYear = Integer.valueOf(simpleDateFormat_year.format(curDate));
        // DatePickerDialog counts months from zero, so the formatted month is lowered by one: "03"
        // becomes 2.
        int curMonth = Integer.valueOf(simpleDateFormat_month.format(curDate)) - 1;
        int curDay = Integer.valueOf(simpleDateFormat_day.format(curDate));

        new DatePickerDialog(activity, themeResId, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // One is added back and nothing is zero-padded, so month 2 and day 5 give text
                // like "Y-3-5".
                String monthStr = String.valueOf(month + 1);
                String dayStr = String.valueOf(dayOfMonth);
                String curDate = year + "-" + monthStr + "-" + dayStr;
                tv.setText(curDate);
            }
        }, curYear, curMonth, curDay).show();
    }

    /**
     * 处理回调结果
     *
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        返回数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the two photo request codes are handled, and a result that is not RESULT_OK adds
        // nothing.
        switch (requestCode) {
            case Const.TAKE_PHOTO:     // 拍照
                if (resultCode == RESULT_OK) {
                    // For the camera, the Uri comes from PhotoUtil rather than from the returned
                    // Intent.
                    imageUri = PhotoUtil.getImageUri();
                    doAboutPhoto();
                }
                break;
            case Const.SELECT_PHOTO:     // 从相册选择
                if (resultCode == RESULT_OK) {
                    // When data is null, imageUri keeps its earlier value, and that value is used
                    // by doAboutPhoto.
                    if (data != null)
                        imageUri = data.getData();    //获取照片路径
                    doAboutPhoto();
                }
                break;
            default:
                break;
        }
    }

    private void doAboutPhoto() {
        // The thumbnail is only for display; the full-size Uri is what gets stored and later
        // compressed for upload.
        Bitmap small_bitmap = BitmapUtil.getSmallBitmap(MachineInActivity.this, imageUri, 100, 100);   //获取缩略图
        // Copied into a final local so this photo's delete listener removes its own Uri, even
        // after imageUri changes.
        final Uri photoUri = imageUri;
        uriList.add(photoUri);  //将图片的原始路径添加到List<Uri>行列中
        final DeleteImageView deleteImageView = new DeleteImageView(MachineInActivity.this);
        deleteImageView.getImg().setImageBitmap(small_bitmap);
        deleteImageView.getEdit().setVisibility(View.GONE);
        deleteImageView.setDeleteListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_attach.removeView(deleteImageView);      //根据View从主布局里删除照片
                // List.remove removes the first Uri equal to this one, keeping uriList in step
                // with the thumbnails shown.
                uriList.remove(photoUri);   // 将图片的原始路径从List<Uri>中删除
            }
        });
        layout_attach.addView(deleteImageView);
    }

    private void submit() {
        String url = Const.host + "/App/Project/InOut.ashx?mode=machineInInsert";
        HashMap<String, String> params = new HashMap<>();
        // 项目名称
        params.put("projectID", text_project.getTag().toString());
        // 租赁公司
        String unitID = text_unit.getTag().toString();
        params.put("unitID", unitID);
        // A company ID of "0" means the name was typed by hand, so the name is sent along for the
        // server to use.
        if (unitID.equals("0")) {
            params.put("unitName", text_unit.getText().toString());
        }
        // 机主
        String groupID = text_group.getTag().toString();
        params.put("groupID", groupID);
        // Likewise, an owner ID of "0" sends the typed leader name and phone.
        if (groupID.equals("0")) {
            params.put("leaderName", leaderName);
            params.put("leaderPhone", leaderPhone);
        }
        // 机械信息
        params.put("machineName", edit_machine_name.getText().toString());
        params.put("machineModel", edit_machine_model.getText().toString());
        params.put("machineNumber", edit_machine_number.getText().toString());
        // 进场时间
        params.put("inDate", text_in_date.getText().toString());

        // files ends up with one compressed File per entry of uriList, in the same order, at
        // PHOTO_PIXEL_MIDDLE size.
        File[] files = new File[0];
        String[] fileKeys = new String[0];
        if (uriList != null) {
            int size = uriList.size();
            files = new File[size];
            for (int i = 0; i < size; i++) {
                files[i] = BitmapUtil.compressImage(this, uriList.get(i), Const.PHOTO_PIXEL_MIDDLE);
            }
        }

        // Shows the progress view and hides the form while the upload runs.
        ViewUtil.showProgress(this, layout_root, progress, true);
        new HttpUtil().uploadFiles(this, url, files, fileKeys, params, true, new HttpUtil.UpCallBack() {
            @Override
            public void afterUpLoad(String result) {
                // Only the exact reply "ok" counts as success and closes the screen. Any other
                // reply is shown as a toast, and the form keeps its contents.
                if (result.equals("ok")) {
                    Toast.makeText(MachineInActivity.this, "提交成功。", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(MachineInActivity.this, result, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
