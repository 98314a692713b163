/*
 * Collects and submits a new output record: plant, project, ratio, date, licence plate, volume and
 * photos. initView requests the option lists, and readJSONObject fills the plant, project and
 * ratio lists and preselects a lone project and its lone ratio. Each picker opens showDialog,
 * which stores either a listed item's id in the field's tag or a typed name with tag "0"; choosing
 * a listed project calls getModel to reload the ratios. Photos come back through onActivityResult
 * into doAboutPhoto, which keeps their URIs in uriList. submit sends the tags, typed names, text
 * fields and compressed photos in one upload.
 */
package cn.elnevo.rtoaapp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.BitmapUtil;
import cn.elnevo.rtoaapp.utils.DialogUtil;
import cn.elnevo.rtoaapp.utils.HttpUtil;
import cn.elnevo.rtoaapp.utils.PhotoUtil;
import cn.elnevo.rtoaapp.view.DeleteImageView;
import cn.elnevo.rtoaapp.view.PopupPhotoWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MixOutputActivity extends AppCompatActivity {
    /**
     * Option lists for the three pickers; each entry maps "id" to the server id and "value" to the
     * shown name, which showDialog turns into a radio button's tag and text.
     */
    private ArrayList<HashMap<String, String>> listPlant = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listProject = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listModel = new ArrayList<>();
    /**
     * Each picker field's tag holds the selected id, or "0" when the user typed a new name; submit
     * reads these tags.
     */
    private TextView text_plant,                                //拌合站
            text_project,                                       //工程名称
            text_model,                                         //配比
            text_date;                                          //日期
    private EditText edit_licensePlate,                         //车牌
            edit_weight;                                        //方量
    private LinearLayout layout_root;
    private View progress;
    /**
     * Grows in doAboutPhoto and shrinks when a thumbnail's delete button is pressed; submit
     * compresses every URI still in it.
     */
    private ArrayList<Uri> uriList = new ArrayList<>();         //照片的URI列表
    /**
     * Set in onActivityResult just before doAboutPhoto reads it, so it refers to the photo being
     * added.
     */
    private Uri imageUri;                                       //文件的URI

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mix_output);

        //设置返回按钮
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle("添加出料");
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        initView();

        //提交
        Button button_submit = findViewById(R.id.button_submit);
        // The check runs before submit because submit calls getTag().toString() on all three
        // picker fields, and a field still showing the placeholder may carry no tag, as getModel
        // leaves it.
        button_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "请选择 > " is the unselected placeholder; the date field is not checked here.
                if (text_plant.getText().toString().equals("请选择 > ")
                        || text_project.getText().toString().equals("请选择 > ")
                        || text_model.getText().toString().equals("请选择 > ")
                        || edit_weight.getText().toString().equals("")) {
                    Toast.makeText(MixOutputActivity.this, "请将内容填写完整！", Toast.LENGTH_LONG).show();
                    return;
                }
                submit();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        progress = findViewById(R.id.progress);
        layout_root = findViewById(R.id.layout_root);
        text_plant = findViewById(R.id.text_plant);
        text_project = findViewById(R.id.text_project);
        text_model = findViewById(R.id.text_model);
        text_date = findViewById(R.id.text_date);
        edit_licensePlate = findViewById(R.id.edit_licensePlate);
        edit_weight = findViewById(R.id.edit_weight);
        ImageButton ib_add_photo = findViewById(R.id.ib_add_photo);

        // The init reply carries the plant and project lists, plus a ratio list that
        // readJSONObject reads only when there is a single project.
        String url = Const.host + "/App/Project/MixOutput.ashx?mode=init";
        getData(url);

        //选择拌合站
        text_plant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MixOutputActivity.this.showDialog(listPlant, text_plant, "plant");
            }
        });

        //选择工程名称
        text_project.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MixOutputActivity.this.showDialog(listProject, text_project, "project");
            }
        });

        //选择配比
        text_model.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MixOutputActivity.this.showDialog(listModel, text_model, "model");
            }
        });

        //选择日期
        text_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.showDateTimeDialog(MixOutputActivity.this, text_date);
            }
        });

        //添加照片
        ib_add_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PopupPhotoWindow(MixOutputActivity.this, Const.MENU_CAMERA_PHOTO);
            }
        });
    }

    private void getData(String url) {
        HttpUtil util = new HttpUtil();
        util.getNetData(this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                //获取成功，开始解析数据数据
                String json = new String(bytes);
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    readJSONObject(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Appends to the plant and project lists rather than replacing them, so it relies on being
     * called once, for the init request.
     */
    private void readJSONObject(JSONObject object) {
        try {
            JSONArray jsonArray = object.getJSONArray("plant");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("id", jsonObject.get("plantID").toString());
                hashMap.put("value", jsonObject.get("plant").toString());
                listPlant.add(hashMap);
            }
            jsonArray = object.getJSONArray("project");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("id", jsonObject.get("projectID").toString());
                hashMap.put("value", jsonObject.get("project").toString());
                listProject.add(hashMap);
            }
            // With exactly one project, that project is preselected and the ratio list from the
            // same reply is loaded. With two or more projects the "model" array is not read, and
            // ratios arrive only after a project is picked, through getModel.
            if (listProject.size() == 1) {
                HashMap<String, String> hashMap = listProject.get(0);
                text_project.setText(hashMap.get("value"));
                text_project.setTag(hashMap.get("id"));
                jsonArray = object.getJSONArray("model");
                listModel.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    HashMap<String, String> model = new HashMap<>();
                    model.put("id", jsonObject.get("proportionID").toString());
                    model.put("value", jsonObject.get("model").toString());
                    listModel.add(model);
                }
                // A single ratio is likewise preselected; plants are not preselected here even
                // when only one is offered.
                if (listModel.size() == 1) {
                    hashMap = listModel.get(0);
                    text_model.setText(hashMap.get("value"));
                    text_model.setTag(hashMap.get("id"));
                }
            }

            // The form is shown only after every array has parsed; a missing key leaves the
            // progress view up and the lists partly filled.
            progress.setVisibility(View.GONE);
            layout_root.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the ratio list for the chosen project. A ratio picked from the previous project's
     * list is cleared; a typed one stays.
     */
    private void getModel(int projectID) {
        String url = Const.host + "/App/Project/MixOutput.ashx?mode=model&projectID=" + projectID;
        HttpUtil util = new HttpUtil();
        util.getNetData(this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                //获取成功，开始解析数据数据
                String json = new String(bytes);
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONArray jsonArray = jsonObject.getJSONArray("model");
                    listModel.clear();
                    // A field with no tag also fails this test and is reset to the placeholder it
                    // already showed.
                    if (!"0".equals(text_model.getTag())) {
                        text_model.setText("请选择 > ");
                        text_model.setTag(null);
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObject = jsonArray.getJSONObject(i);
                        HashMap<String, String> model = new HashMap<>();
                        model.put("id", jsonObject.get("proportionID").toString());
                        model.put("value", jsonObject.get("model").toString());
                        listModel.add(model);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 显示选择数据弹窗
     * @param list 数据列表
     * @param textView 文本框
     * @param type 数据类型
     */
    private void showDialog(ArrayList<HashMap<String, String>> list, TextView textView, String type) {
        // A new dialog and radio group are built on each call, so the buttons match the list's
        // current contents, such as ratios just reloaded by getModel.
        final View dialogView= LayoutInflater.from(this)
                .inflate(R.layout.dialog_select_or_add_item, null);
        final RadioGroup radioGroup = dialogView.findViewById(R.id.radio_unit);
        //遍历列表，添加radiobutton
        for (HashMap<String, String> data : list) {
            RadioButton radioButton = new RadioButton(this);
            // Generated ids let getCheckedRadioButtonId name the chosen button so
            // dialogView.findViewById can fetch it.
            radioButton.setId(View.generateViewId());
            radioButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            radioButton.setText(data.get("value"));
            radioButton.setTag(data.get("id"));
            radioGroup.addView(radioButton);
        }

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("请选择：");
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no radio button checked the id is -1 and the lookup yields null, so the
                // typed-text branch is taken.
                RadioButton radioButton = dialogView.findViewById(radioGroup.getCheckedRadioButtonId());
                if (radioButton != null) {
                    //说明没有选择添加项
                    textView.setText(radioButton.getText().toString());
                    textView.setTag(radioButton.getTag());
                    // Only a listed project triggers a ratio reload, and its tag, the server's
                    // projectID, must parse as an int. A typed project (tag "0") leaves the ratio
                    // list as it was.
                    if (type.equals("project")) {
                        getModel(Integer.parseInt(radioButton.getTag().toString()));
                    }
                } else {
                    //选择了添加项
                    EditText editText = dialogView.findViewById(R.id.edit_text);
                    textView.setText(editText.getText().toString());
                    // Tag "0" marks a typed value; submit then sends the text itself along with
                    // the id 0.
                    textView.setTag("0");
                }

            }
        });
        alertDialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled camera or gallery results are ignored.
        if (resultCode != RESULT_OK) return;

        switch (requestCode) {
            case Const.TAKE_PHOTO:     //拍照
                // For a camera shot the URI comes from PhotoUtil rather than from the result
                // Intent; for a gallery pick it comes from data.getData().
                imageUri = PhotoUtil.getImageUri();
                doAboutPhoto();
                break;
            case Const.SELECT_PHOTO:     //手机图片
                if (data != null) {
                    imageUri = data.getData();
                    doAboutPhoto();
                }
                break;
        }
    }

    /**
     * Adds the photo in imageUri to uriList and shows a thumbnail, decoded with 192 and 192 as
     * size arguments, for display only; the full image is compressed later, in submit.
     */
    private void doAboutPhoto() {
        //展示并获取压缩后的图片
        Bitmap bitmap = BitmapUtil.getSmallBitmap(this, imageUri, 192, 192);
        //添加照片到附件列表
        final Uri photoUri = imageUri;
        uriList.add(photoUri);
        //添加照片到页面
        final DeleteImageView deleteImageView = new DeleteImageView(this);
        deleteImageView.getImg().setImageBitmap(bitmap);
        deleteImageView.getEdit().setVisibility(View.GONE);
        final LinearLayout layout_new_attach = findViewById(R.id.layout_new_attach);
        layout_new_attach.addView(deleteImageView);
        //为删除按钮添加事件
        deleteImageView.setDeleteListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_new_attach.removeView(deleteImageView);
                uriList.remove(photoUri);
            }
        });
    }

    private void submit() {
        String url = Const.host + "/App/Project/MixOutput.ashx?mode=insert";
        HashMap<String, String> textMap = new HashMap<>();
        String tag_plant = text_plant.getTag().toString();
        textMap.put("plantID", tag_plant);
        // For example, a typed plant sends plantID=0 plus plant with the typed name, while a
        // listed plant sends only its id.
        if (tag_plant.equals("0")) {        //说明是用输入框输入的数据
            textMap.put("plant", text_plant.getText().toString());
        }
        String tag_project = text_project.getTag().toString();
        textMap.put("projectID", tag_project);
        if (tag_project.equals("0")) {        //说明是用输入框输入的数据
            textMap.put("project", text_project.getText().toString());
        }
        String tag_model = text_model.getTag().toString();
        textMap.put("proportionID", tag_model);
        if (tag_model.equals("0")) {        //说明是用输入框输入的数据
            textMap.put("model", text_model.getText().toString());
        }
        textMap.put("licensePlate", edit_licensePlate.getText().toString());
        textMap.put("weight", edit_weight.getText().toString());
        // The date goes as the displayed text, in whatever form DialogUtil.showDateTimeDialog
        // wrote into the field.
        textMap.put("outputDate", text_date.getText().toString());

        // fileNames stays empty while files gets one entry per remaining photo, each compressed
        // with Const.PHOTO_PIXEL_MIDDLE.
        File[] files = new File[0];
        String[] fileNames = new String[0];
        if (uriList != null) {
            files = new File[uriList.size()];
            for (int i = 0; i < files.length; i++) {
                files[i] = BitmapUtil.compressImage(this, uriList.get(i), Const.PHOTO_PIXEL_MIDDLE);
            }
        }
        layout_root.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

        HttpUtil util = new HttpUtil();
        util.uploadFiles(this, url, files, fileNames, textMap, true, new HttpUtil.UpCallBack() {
            @Override
            public void afterUpLoad(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Success shows a short confirmation and closes the form.
                    if (jsonObject.get("result").equals("true")) {
                        Toast.makeText(MixOutputActivity.this, "提交成功。", Toast.LENGTH_SHORT).show();
                        MixOutputActivity.this.finish();
                    } else {
                        // Shows the whole raw response; uploadFiles has shown the form again, so
                        // the user can correct it and resubmit.
                        Toast.makeText(MixOutputActivity.this, result, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON is only logged, and no message is shown.
                    e.printStackTrace();
                }
            }
        });
    }
}
