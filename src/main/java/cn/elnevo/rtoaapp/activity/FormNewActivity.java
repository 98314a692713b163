/*
 * Builds and submits a workflow form whose rows come from the server: without an "id" extra it
 * loads a blank template in "init" mode, and with one it loads the saved form in "select" mode.
 * readJSONObject turns the reply into rows through addForm, then adds saved attachments, return
 * opinions and next-approver checkboxes. Rows are read-only pickers (project, location, option
 * lists) or EditTexts; time rows drive a duration lookup, and amount or option changes call
 * getNextApprover, which posts the current values and rebuilds the approver list. listFormItem and
 * the children of layout_form stay in the same order, so getFormMap can pair each key with its
 * view, and addForm must run before any value is read. New photos and files from onActivityResult
 * collect in uriList and mapFileName, and submit sends values, approver ids, kept attachment paths
 * and new files in one upload.
 */
package cn.elnevo.rtoaapp.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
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

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.BitmapUtil;
import cn.elnevo.rtoaapp.utils.DialogUtil;
import cn.elnevo.rtoaapp.utils.HttpUtil;
import cn.elnevo.rtoaapp.utils.IOUtil;
import cn.elnevo.rtoaapp.utils.PhotoUtil;
import cn.elnevo.rtoaapp.utils.SystemUtil;
import cn.elnevo.rtoaapp.utils.ViewUtil;
import cn.elnevo.rtoaapp.view.DeleteImageView;
import cn.elnevo.rtoaapp.view.PopupPhotoWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormNewActivity extends AppCompatActivity {
    /**
     * Latest uri delivered by the camera, gallery or file picker; doAboutPhoto and doAboutAttach
     * copy it to a local before registering it.
     */
    private Uri imageUri;
    /**
     * New attachments in the order they were added; submit uploads them in this order. The same
     * uri can appear more than once.
     */
    private ArrayList<Uri> uriList = new ArrayList<>();
    /**
     * Upload name per uri, seeded from the file name and updated as the user edits the name field;
     * there is one entry per distinct uri, so duplicate picks share a name.
     */
    private HashMap<Object, String> mapFileName = new HashMap<>();

    /**
     * Form rows as key/field/value maps in display order; entry i matches child i of layout_form,
     * which getFormMap relies on.
     */
    private ArrayList<HashMap<String, String>> listFormItem = new ArrayList<>();
    /**
     * Server paths of saved attachments the user still keeps; submit sends them as attach1,
     * attach2, ...
     */
    private ArrayList<String> listExistingAttach = new ArrayList<>();

    /**
     * Option list for each aryFields label, filled from the load response and, for "物品名称",
     * replaced by getSupplies.
     */
    private HashMap<String, ArrayList<String>> mapListType = new HashMap<>();
    /**
     * Value TextView for each aryFields label present in the form; the option dialog writes the
     * chosen value into it.
     */
    private HashMap<String, TextView> mapText = new HashMap<>();

    private String formCode, templateID;
    /**
     * "hours" or "days", set by whichever duration row the form has; it is both the Holiday.ashx
     * mode and the key read from its reply.
     */
    private String spanType;

    private View progress;
    private LinearLayout layout_root, layout_form;
    private LinearLayout layout_next;
    private TextView text_project;
    /**
     * Value views of location rows; a row's position here is stored in its tag_1 and sent to and
     * back from MapChoosePlace as "index".
     */
    private List<TextView> listTextView = new ArrayList<>();
    /**
     * Kept so single-choice row handlers can dismiss the dialog that contains them.
     */
    private AlertDialog dialogType;
    private EditText editStartTime, editEndTime, editTimeSpan, editInventory;

    /**
     * Set once a blank location row has been appended after load; getFormMap then leaves out the
     * last listFormItem entry.
     */
    private boolean isAddItem = false;
    /**
     * True when there is no "id" extra; addForm applies the "dateTime" extra only in that case.
     */
    boolean isNew;

    /**
     * Next-step approver checkboxes, each tagged with its id/name map; addNext rebuilds them.
     */
    private ArrayList<CheckBox> listCheckBox = new ArrayList<>();

    /**
     * Labels whose values are picked from a list instead of typed; also the keys of mapListType
     * and mapText, and of the option arrays in the load response.
     */
    String[] aryFields = {"物品类别", "物品名称", "请假类别", "有效半径(米)", "款项类别", "项目模式","印章名称","业务类别"};

    /**
     * Sets the action bar title from the "title" extra and enables the up arrow, which
     * onOptionsItemSelected turns into finish(); initView then starts the load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_new);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getIntent().getStringExtra("title"));
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        initView();
    }

    /**
     * The home item closes the screen; every item still goes on to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Wires the add-photo and submit buttons, prepares an empty option list per aryFields label,
     * shows the progress view and requests the form; the work continues in readJSONObject when the
     * reply arrives.
     */
    private void initView() {
        templateID = getIntent().getStringExtra("templateID");

        progress = findViewById(R.id.progress);
        layout_root = findViewById(R.id.layout_root);
        layout_next = findViewById(R.id.layout_next);

        ViewUtil.showProgress(this, layout_root, progress, true);

        // The lists must exist before readJSONObject appends to them through requireNonNull.
        for (String field : aryFields) {
            mapListType.put(field, new ArrayList<String>());
        }

        ImageButton ib_add_photo = findViewById(R.id.ib_add_photo);
        ib_add_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PopupPhotoWindow(FormNewActivity.this, Const.MENU_CAMERA_PHOTO_FILE);
            }
        });

        Button button_submit=findViewById(R.id.button_submit);
        button_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        String id = getIntent().getStringExtra("id");
        String ttype=getIntent().getStringExtra("ttype");
        // No "id" extra means a new form, loaded by templateID; otherwise the saved form is
        // fetched by id and "ttype".
        if (id == null) {
            isNew = true;
            templateID = getIntent().getStringExtra("templateID");
            String url = Const.host + "/App/Flow/FormNew.ashx?mode=init&templateID=" + templateID;
            getData(url);
        } else {
            isNew = false;
            String url = Const.host + "/App/Flow/FormNew.ashx?mode=select&ttype="+ttype+"&id=" + id;
            getData(url);
        }
    }

    /**
     * Cancelled or failed results are ignored; each request code then reads its own extras, and
     * missing data ends the handling without a message.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // The camera branch takes its uri from PhotoUtil rather than from data, so it proceeds
            // even when data is null.
            case Const.TAKE_PHOTO:
                imageUri = PhotoUtil.getImageUri();
                doAboutPhoto();
                break;
            case Const.SELECT_PHOTO:
                if (data == null) {
                    return;
                }
                imageUri = data.getData();
                doAboutPhoto();
                break;
            // Files go through doAboutAttach, which resolves a filesystem path; photos go through
            // doAboutPhoto, which also makes a thumbnail.
            case Const.SELECT_FILE:
                if (data == null) {
                    return;
                }
                imageUri = data.getData();
                doAboutAttach();
                break;
            case Const.REQUEST_CODE_PROJECT:
                if (data == null) {
                    return;
                }
                String project = data.getStringExtra("projectName");
                if (project == null) {
                    return;
                }
                // Approvers are refetched only when the project actually changes, because the
                // chosen project is part of the posted form values.
                if (text_project != null && !project.equals(text_project.getText().toString())) {
                    text_project.setText(project);
                    getNextApprover();
                }
                break;
            case Const.REQUEST_CODE_LOCATION:
                if (data == null) {
                    return;
                }
                // -1 is the fallback when "index" is absent.
                int index = data.getIntExtra("index", -1);
                if (index == -1) {
                    return;
                }
                listTextView.get(index).setText(data.getStringExtra("location"));
                // Filling the last location row appends another blank one with a matching
                // listFormItem entry, so more addresses can be added; e.g. with 6 items the new
                // entry gets key "K7".
                if (index + 1 == listTextView.size()) {
                    addItemLocation("考勤地址", "");
                    HashMap<String, String> mapItem = new HashMap<>();
                    mapItem.put("key", "K" + (listFormItem.size() + 1));
                    mapItem.put("field", "考勤地址");
                    mapItem.put("value", "");
                    listFormItem.add(mapItem);
                    isAddItem = true;
                }
                break;
        }
    }

    /**
     * GETs the url and parses the body as one JSON object; a parse error is only printed, leaving
     * the screen without rows.
     */
    private void getData(String url) {
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.getNetData(FormNewActivity.this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                String res = new String(bytes);
                try {
                    JSONObject jsonObject = new JSONObject(res);
                    readJSONObject(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posts the current form values to "next" mode for step 1 and rebuilds the approver checkboxes
     * from the reply; called after project, amount, option or multi-select changes.
     */
    private void getNextApprover() {
        String url = Const.host + "/App/Flow/FormNew.ashx?mode=next&currentStep=1&templateID=" + templateID;
        HashMap<String, String> formMap = getFormMap();
        new HttpUtil().postNetData(FormNewActivity.this, url, formMap, new HttpUtil.UpCallBack() {
            @Override
            public void afterUpLoad(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    addNext(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Parses the load reply in a fixed order: formCode and optional templateID, option lists, rows
     * (then addForm), and for a saved form its attachments, the return opinions when the state is
     * "退回", and finally the approvers. A missing required key stops the parse and shows the
     * message in an error dialog.
     */
    private void readJSONObject(JSONObject jsonObject) {
        try {
            formCode = jsonObject.getString("formCode");
            // A templateID in the reply replaces the one from the intent; getNextApprover and
            // insert submits use it.
            if (jsonObject.has("templateID")) {
                templateID = jsonObject.getString("templateID");
            }
            for (String fieldName : aryFields) {
                if (jsonObject.has(fieldName)) {
                    JSONArray objects = jsonObject.getJSONArray(fieldName);
                    for (int i = 0; i < objects.length(); i++) {
                        // Values are appended, so a label keeps whatever its list already held; on
                        // first load every list is empty.
                        Objects.requireNonNull(mapListType.get(fieldName)).add(objects.getString(i));
                    }
                }
            }

            JSONArray arrayItems = jsonObject.getJSONArray("item");
            for (int i = 0; i < arrayItems.length(); i++) {
                JSONObject object = arrayItems.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                // toString keeps non-string JSON values such as numbers as text.
                map.put("key", object.get("key").toString());
                map.put("field", object.get("field").toString());
                map.put("value", object.get("value").toString());
                listFormItem.add(map);
            }

            // Rows are built before the id check, so new and saved forms share the same row
            // layout.
            addForm();

            String id = getIntent().getStringExtra("id");
            // New forms have no attachments or approval history, so only the approvers are shown.
            if (id == null || id.equals("")) {
                addNext(jsonObject);
                return;
            }

            List<HashMap<String, Object>> data = new ArrayList<>();
            JSONArray arrayAttach = jsonObject.getJSONArray("attach");
            for (int i = 0; i < arrayAttach.length(); i++) {
                JSONObject attachObj = arrayAttach.getJSONObject(i);
                HashMap<String, Object> attach = new HashMap<>();
                attach.put("fileName", attachObj.get("fileName"));
                attach.put("path", attachObj.get("path"));
                data.add(attach);
            }
            // Each saved attachment gets a button that opens images in ImageActivity and other
            // files through downLoadAttach, plus a delete icon whose removal only affects
            // listExistingAttach and this layout.
            LinearLayout layout = findViewById(R.id.layout_existing_attach);
            for (final HashMap<String, Object> map : data) {
                final View viewAttachDel = getLayoutInflater().inflate(R.layout.attach_delete_view, null);
                Button btn_attach = viewAttachDel.findViewById(R.id.btn_attach);
                btn_attach.setText(map.get("fileName").toString());
                btn_attach.setTag(map.get("path").toString());
                btn_attach.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String path = v.getTag().toString();
                        // Images are recognised by lowercase extension on the server path; every
                        // other path goes to downLoadAttach.
                        if (path.endsWith(".jpg") || path.endsWith(".png") || path.endsWith(".jpeg")) {
                            Intent intent = new Intent(FormNewActivity.this, ImageActivity.class);
                            intent.putExtra("path", path);
                            startActivity(intent);
                        } else {
                            downLoadAttach(path);
                        }
                    }
                });
                ImageView iv_delete = viewAttachDel.findViewById(R.id.iv_delete);
                iv_delete.setVisibility(View.VISIBLE);
                iv_delete.setTag(map.get("path").toString());
                iv_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes the first matching path, so a path listed twice keeps its other
                        // entry.
                        listExistingAttach.remove(iv_delete.getTag().toString());
                        layout.removeView(viewAttachDel);
                    }
                });
                layout.addView(viewAttachDel);

                // Kept paths start as all saved attachments and shrink as the user deletes them.
                listExistingAttach.add(map.get("path").toString());
            }

            // Return opinions are shown only for this state; "state" must be present for saved
            // forms, or the parse ends in the error dialog.
            if(jsonObject.getString("state").equals("退回")){
                List<HashMap<String,Object>> dataApproval=new ArrayList<>();
                JSONArray arrayApproval=jsonObject.getJSONArray("approval");
                for(int i=0;i<arrayApproval.length();i++){
                    JSONObject jsonApproval=arrayApproval.getJSONObject(i);
                    HashMap<String,Object> map=new HashMap<>();
                    map.put("name",jsonApproval.get("name"));
                    map.put("time",jsonApproval.get("time"));
                    map.put("opinion",jsonApproval.get("opinion"));
                    dataApproval.add(map);
                }
                addApproval(dataApproval);
            }

            // Saved forms get their approvers from the same reply.
            addNext(jsonObject);

        } catch (JSONException e) {
            e.printStackTrace();
            new DialogUtil().errorShow(this, e.getMessage());
        }
    }

    /**
     * Adds one view to layout_form per listFormItem entry, in order, choosing a location row, a
     * read-only picker row or an editable row by the label; each view's tag holds the value view
     * that getFormMap reads.
     */
    private void addForm() {
        layout_form = findViewById(R.id.layout_form);
        for (HashMap<String, String> item : listFormItem) {
            String field = item.get("field");
            // contains rather than equals, so any label holding "考勤地址" becomes a location row.
            if (field.contains("考勤地址")) {
                addItemLocation(field, item.get("value"));
                continue;
            }
            // Project and aryFields rows are not typed into; tapping them opens a project picker
            // or the option dialog through FieldClickListener.
            if (field.equals("项目名称") || field.equals("所属项目") || Arrays.asList(aryFields).contains(field)) {
                View viewShow = getLayoutInflater().inflate(R.layout.item_form_show, null);
                TextView text_field = viewShow.findViewById(R.id.text_field);
                TextView text_value = viewShow.findViewById(R.id.text_value);
                text_field.setText(field);
                text_value.setText(item.get("value"));
                text_value.setTag(R.id.tag_0, field);
                text_value.setOnClickListener(new FieldClickListener());
                viewShow.setTag(text_value);

                // Registers the value view so the option dialog can write the selection into it.
                for (String s : aryFields) {
                    if (field.equals(s)) {
                        mapText.put(s, text_value);
                    }
                }

                // The project row is also remembered so onActivityResult can compare and update
                // it.
                if (field.equals("项目名称") || field.equals("所属项目")) {
                    text_project = text_value;
                }
                layout_form.addView(viewShow);
                continue;
            }

            View viewEdit = getLayoutInflater().inflate(R.layout.item_form_edit, null);
            TextView tv_field = viewEdit.findViewById(R.id.text_field);
            tv_field.setText(field);
            EditText et = viewEdit.findViewById(R.id.edit_value);

            // Numbering and inventory rows are display-only; the inventory row is filled by
            // getInventory and cleared when the item category changes.
            if (field.equals("文档编号") || field.equals("审批编号") || field.equals("当前库存数量")) {
                et.setEnabled(false);
                et.setTextColor(Color.GRAY);
                if (field.equals("当前库存数量")) {
                    editInventory = et;
                }
            } else if (field.equals("开始时间") || field.equals("补卡时间")) {
                // This field is also the one getTimeSpan reads as the start.
                editStartTime = et;
                setEdit_time(et);
                // The start time is filled in from the intent only for a new form; it becomes the
                // value applied below.
                if (isNew) {
                    String dateTime = getIntent().getStringExtra("dateTime");
                    if (dateTime != null) {
                        item.put("value", dateTime);
                    }
                }
            } else if (field.equals("结束时间")) {
                // Both time fields open a picker instead of the keyboard and call getTimeSpan on
                // every change.
                editEndTime = et;
                setEdit_time(et);
            } else if (field.equals("时长（小时）")) {
                // The duration row can't take focus; its text comes only from getTimeSpan.
                spanType = "hours";
                et.setFocusable(false);
                editTimeSpan = et;
            } else if (field.equals("时长（天）")) {
                spanType = "days";
                et.setFocusable(false);
                editTimeSpan = et;
            } else if (field.equals("金额（元）") || field.contains("支付金额")) {
                // Approvers may depend on the amount, so they are refetched when a non-empty
                // amount field loses focus.
                et.setOnFocusChangeListener((v, hasFocus) -> {
                    if (!hasFocus && !et.getText().toString().equals("")) getNextApprover();
                });
            }

            // Applied after the listeners are attached, so a loaded form whose start and end times
            // are both set requests the duration once the second of them is filled.
            et.setText(item.get("value"));
            viewEdit.setTag(et);
            layout_form.addView(viewEdit);
        }
    }

    /**
     * Dispatches taps on read-only rows by the label in tag_0: project rows open
     * ProjectSelectActivity, location rows open MapChoosePlace after the permission check, and all
     * others open the option dialog.
     */
    private class FieldClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String field = v.getTag(R.id.tag_0).toString();
            if (field.equals("所属项目") || field.equals("项目名称")) {
                Intent intent = new Intent(FormNewActivity.this, ProjectSelectActivity.class);
                intent.putExtra("mode", "show");
                intent.putExtra("from","flow");
                intent.putExtra("privilegeType","projectWin");
                startActivityForResult(intent, Const.REQUEST_CODE_PROJECT);
            } else if (field.contains("考勤地址")) {
                String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CHANGE_WIFI_STATE
                };
                // When checkPermission returns false, nothing is started by this tap.
                if (IOUtil.checkPermission(FormNewActivity.this, permissions, Const.FORM_LOCATION)) {
                    Intent intent = new Intent(FormNewActivity.this, MapChoosePlace.class);
                    // tag_1 is the row's position in listTextView, set by addItemLocation.
                    int index = (int) v.getTag(R.id.tag_1);
                    intent.putExtra("index", index);
                    String location = listTextView.get(index).getText().toString();
                    if (!location.equals("")) {
                        // A stored location is read as comma-separated text with latitude and
                        // longitude at positions 1 and 2, e.g. "name,31.2,121.4" gives lat 31.2
                        // and lng 121.4; shorter values open the map without a start point.
                        String[] s = location.split(",");
                        if (s.length > 2) {
                            intent.putExtra("lat", Double.parseDouble(s[1]));
                            intent.putExtra("lng", Double.parseDouble(s[2]));
                        }
                    }
                    startActivityForResult(intent, Const.REQUEST_CODE_LOCATION);
                }
            } else {
                showTypeDialog(field);
            }
        }
    }

    /**
     * Appends a location row whose icon and value both open the map; tag_1 is listTextView.size()
     * before the add, e.g. the third location row gets 2, which location results use to find it
     * again.
     */
    private void addItemLocation(String field, String value) {
        View viewLocation = getLayoutInflater().inflate(R.layout.item_form_location, null);
        ImageView image_location = viewLocation.findViewById(R.id.image_location);
        image_location.setTag(R.id.tag_0, field);
        image_location.setOnClickListener(new FieldClickListener());
        image_location.setTag(R.id.tag_1, listTextView.size());
        TextView text_field = viewLocation.findViewById(R.id.text_field);
        TextView text_value = viewLocation.findViewById(R.id.text_value);
        text_field.setText(field);
        text_value.setText(value);
        text_value.setTag(R.id.tag_0, field);
        text_value.setOnClickListener(new FieldClickListener());
        viewLocation.setTag(text_value);
        text_value.setTag(R.id.tag_1, listTextView.size());
        listTextView.add(text_value);
        layout_form.addView(viewLocation);
    }

    /**
     * Builds the option dialog for an aryFields label from mapListType; "印章名称" and "业务类别" allow
     * several choices confirmed with a button, while every other label picks one value on tap and
     * closes.
     */
    private void showTypeDialog(String field) {
        AlertDialog.Builder builder = new AlertDialog.Builder(FormNewActivity.this);
        builder.setTitle("请选择" + field + "：");
        View viewSelect = getLayoutInflater().inflate(R.layout.dialog_select, null);
        LinearLayout layout_select = viewSelect.findViewById(R.id.layout_select);
        // Needs a list for the label; each aryFields label gets one in initView.
        for (String key : mapListType.get(field)) {
            View view_select = getLayoutInflater().inflate(R.layout.dialog_select_item, null);
            TextView text_select = view_select.findViewById(R.id.text_name);
            text_select.setText(key);

            if (field.equals("印章名称") || field.equals("业务类别")) {
                CheckBox checkBox = view_select.findViewById(R.id.check_box);
                checkBox.setVisibility(View.VISIBLE);
                // Tapping the text toggles the checkbox, so the whole row acts as the control.
                text_select.setOnClickListener(view -> {
                    if (checkBox.isChecked()) {
                        checkBox.setChecked(false);
                    } else {
                        checkBox.setChecked(true);
                    }
                });
            } else {
                text_select.setOnClickListener(view -> {
                    // The label's row must exist in the form, since mapText only holds rows that
                    // addForm built.
                    Objects.requireNonNull(mapText.get(field)).setText(key);
                    // "物品类别" clears the item name and inventory and reloads the name list, relying
                    // on the form having both rows; "物品名称" loads the inventory; "款项类别" and "项目模式"
                    // can change the approvers.
                    switch (field) {
                        case "物品类别":
                            Objects.requireNonNull(mapText.get("物品名称")).setText("");
                            editInventory.setText("");
                            getSupplies(key);
                            break;
                        case "物品名称":
                            getInventory(key);
                            break;
                        case "款项类别":
                        case "项目模式":
                            getNextApprover();
                            break;
                    }
                    dialogType.dismiss();
                });
            }
            layout_select.addView(view_select);
        }
        builder.setView(viewSelect);
        if (field.equals("印章名称") || field.equals("业务类别")) {
            // Checked names are joined in list order, e.g. A and C checked gives "A,C"; none
            // checked gives an empty value. Approvers are refetched afterwards.
            builder.setPositiveButton("确定", (dialog, which) -> {
                String strCheck="";
                for(int i=0;i<layout_select.getChildCount();i++){
                    View view=layout_select.getChildAt(i);
                    CheckBox checkBox=view.findViewById(R.id.check_box);
                    if(checkBox.isChecked()){
                        TextView textView=view.findViewById(R.id.text_name);
                        strCheck+=","+textView.getText();
                    }
                }
                // Drops the leading comma the loop puts before every name.
                if(strCheck.startsWith(",")){
                    strCheck=strCheck.substring(1);
                }
                mapText.get(field).setText(strCheck);
                getNextApprover();
            });
        }
        // Stored in the field so the single-choice handlers, created before the dialog exists, can
        // dismiss it.
        dialogType = builder.create();
        dialogType.show();
    }

    /**
     * Replaces the "物品名称" options with the server's JSON array for the chosen category; the list
     * is cleared only after the body parses, so a bad reply leaves the old options.
     */
    private void getSupplies(String key) {
        String url = Const.host + "/App/Flow/FormNew.ashx?mode=suppliesName&suppliesType=" + key;
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.getNetData(this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                String res = new String(bytes);
                try {
                    JSONArray jsonArray = new JSONArray(res);
                    Objects.requireNonNull(mapListType.get("物品名称")).clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        mapListType.get("物品名称").add(jsonArray.getString(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Writes the raw reply body into the inventory row without parsing.
     */
    private void getInventory(String key) {
        String url = Const.host + "/App/Flow/FormNew.ashx?mode=inventory&suppliesName=" + key;
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.getNetData(this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                String res = new String(bytes);
                editInventory.setText(res);
            }
        });
    }

    /**
     * Makes the field open SystemUtil's time picker instead of the keyboard and requests the
     * duration after every text change.
     */
    private void setEdit_time(EditText editText) {
        editText.setFocusable(false);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SystemUtil.timePicker(FormNewActivity.this).show(v);
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                getTimeSpan();
            }
        });
    }

    /**
     * Needs both time fields built and filled; it then asks Holiday.ashx for the span in spanType
     * units, e.g. with "days" it writes the reply's "days" value when "result" is "true", and
     * otherwise shows the "err" text.
     */
    private void getTimeSpan() {
        if (editStartTime == null) {
            return;
        }
        if (editEndTime == null) {
            return;
        }
        String startTime = editStartTime.getText().toString();
        String endTime = editEndTime.getText().toString();
        if (startTime.equals("") || endTime.equals("")) {
            return;
        }
        String url = Const.host + "/App/Personnel/Holiday.ashx?mode=" + spanType +
                "&startTime=" + editStartTime.getText().toString() + "&endTime=" + editEndTime.getText().toString() +
                "&formCode=" + formCode;
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.getNetData(FormNewActivity.this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                String res = new String(bytes);
                try {
                    JSONObject jsonObject = new JSONObject(res);
                    String result = jsonObject.getString("result");
                    if (result.equals("true")) {
                        editTimeSpan.setText(jsonObject.getString(spanType));
                    } else {
                        Toast.makeText(FormNewActivity.this, jsonObject.getString("err"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Attachment paths are relative to the host, so it is prefixed before DownLoadActivity gets
     * the URL.
     */
    private void downLoadAttach(String path) {
        String url = Const.host + path;
        Intent intent = new Intent(this, DownLoadActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * Shows the approval block and adds one row per opinion with name, time and opinion text; it
     * is called only for forms in the "退回" state.
     */
    private void addApproval(List<HashMap<String,Object>> dataApproval){

        LinearLayout layout_approval=findViewById(R.id.layout_approval);
        layout_approval.setVisibility(View.VISIBLE);

        for(HashMap<String,Object> map:dataApproval){
            View viewItem=getLayoutInflater().inflate(R.layout.item_flow_approval,null);
            TextView item_name=viewItem.findViewById(R.id.item_name);
            TextView item_time=viewItem.findViewById(R.id.item_time);
            TextView item_opinion=viewItem.findViewById(R.id.item_opinion);

            item_name.setText(map.get("name").toString());
            item_time.setText(map.get("time").toString());
            item_opinion.setText(map.get("opinion").toString());

            layout_approval.addView(viewItem);
        }
    }

    /**
     * Lays out approver checkboxes three per row with equal widths, skipping any id already in
     * listCheckBox; e.g. 7 approvers give rows of 3, 3 and 1. isChecked preselects every box
     * added.
     */
    private void addNextView(LinearLayout layout, List<HashMap<String, String>> data, boolean isChecked) {
        LinearLayout layoutHoz = new LinearLayout(this);
        int count = 0;
        for (HashMap<String, String> map : data) {
            boolean isAdd = true;
            // addNext clears listCheckBox first, so this only drops ids repeated within the same
            // data list.
            for (CheckBox cb : listCheckBox) {
                HashMap<String, String> mapCheck = (HashMap<String, String>) cb.getTag();
                if (map.get("id").equals(mapCheck.get("id"))) {
                    isAdd = false;
                    break;
                }
            }
            if (isAdd) {
                // A full row is attached when the fourth, seventh, ... box arrives; only the rows
                // after the first get the top margin.
                if (count % 3 == 0 && count > 0) {
                    layout.addView(layoutHoz);
                    layoutHoz = new LinearLayout(this);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.topMargin = 10;
                    layoutHoz.setLayoutParams(layoutParams);
                }
                CheckBox checkBox = new CheckBox(this);
                checkBox.setText(map.get("name"));
                // The tag map carries the id that submit collects.
                checkBox.setTag(map);
                if (isChecked) {
                    checkBox.setChecked(true);
                }
                // Zero width with weight 1 shares the row equally among its boxes.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                checkBox.setLayoutParams(params);
                listCheckBox.add(checkBox);
                layoutHoz.addView(checkBox);
                count++;
            }
        }
        // The last, possibly partial row is always attached, even when data is empty.
        layout.addView(layoutHoz);
    }

    /**
     * Replaces the approver list with the "next" array of a load or next-mode reply; if "next" is
     * missing the area stays empty after the clear. "nextPost", when present, is shown as well.
     */
    private void addNext(JSONObject jsonObject) {
        listCheckBox.clear();
        layout_next.removeAllViews();
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("next");
            List<HashMap<String, String>> data = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("id", object.getString("id"));
                map.put("name", object.getString("name"));
                data.add(map);
            }
            if (jsonObject.has("nextPost")) {
                TextView text_next_post = findViewById(R.id.text_next_post);
                text_next_post.setText(jsonObject.getString("nextPost"));
                text_next_post.setVisibility(View.VISIBLE);
            }
            addNextView(layout_next, data, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers a picked or shot image: a 192x192 thumbnail in a DeleteImageView, the file name as
     * the editable upload name, and a delete action that removes it again.
     */
    private void doAboutPhoto() {
        if (imageUri == null) {
            return;
        }
        // keep this entry's uri; the field is overwritten by later picks
        final Uri uri = imageUri;
        Bitmap bm = BitmapUtil.getSmallBitmap(this, uri, 192, 192);
        // The resolved file's name seeds the upload name.
        File trueFile = IOUtil.getFileByUri(this, uri);
        String fileName = trueFile.getName();
        uriList.add(uri);
        mapFileName.put(uri, fileName);
        final DeleteImageView deleteImageView = new DeleteImageView(this);
        deleteImageView.getImg().setImageBitmap(bm);
        final EditText editText = deleteImageView.getEdit();
        editText.setText(fileName);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mapFileName.put(uri, editText.getText().toString());
            }
        });
        final LinearLayout layout_new_attach = findViewById(R.id.layout_new_attach);
        layout_new_attach.addView(deleteImageView);
        deleteImageView.setDeleteListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_new_attach.removeView(deleteImageView);
                uriList.remove(uri);
                // The name entry is shared by duplicate picks of the same uri, so it is dropped
                // only when the last one is removed.
                if (!uriList.contains(uri)) mapFileName.remove(uri);
            }
        });
    }

    /**
     * Registers a picked file like doAboutPhoto, but without a thumbnail; a uri with no resolvable
     * path is ignored.
     */
    private void doAboutAttach() {
        if (imageUri == null) {
            return;
        }
        // keep this entry's uri; the field is overwritten by later picks
        final Uri uri = imageUri;
        String path = IOUtil.getPathByUri(FormNewActivity.this, uri);
        if (path == null) {
            return;
        }
        File myFile = new File(path);
        String fileName = myFile.getName();
        uriList.add(uri);
        mapFileName.put(uri, fileName);

        final View delFileView = getLayoutInflater().inflate(R.layout.file_delete_view, null);
        final EditText et_attach = delFileView.findViewById(R.id.edit_attach);
        et_attach.setText(fileName);
        et_attach.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mapFileName.put(uri, et_attach.getText().toString());
            }
        });
        final LinearLayout layout_new_attach = findViewById(R.id.layout_new_attach);
        ImageButton btn_delete = delFileView.findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_new_attach.removeView(delFileView);
                uriList.remove(uri);
                if (!uriList.contains(uri)) mapFileName.remove(uri);
            }
        });
        layout_new_attach.addView(delFileView);
    }

    /**
     * Reads each row's current value from the tag of the matching layout_form child and keys it by
     * the row's "key"; e.g. 5 loaded rows plus an appended location row give len 5.
     */
    private HashMap<String, String> getFormMap() {
        HashMap<String, String> formMap = new HashMap<>();

        int len = isAddItem ? listFormItem.size() - 1 : listFormItem.size();
        for (int i = 0; i < len; i++) {
            View view = layout_form.getChildAt(i);
            try {
                String value = "";
                Object tagView = view.getTag();
                // EditText is a TextView, so it is tested first; both branches give the visible
                // text.
                if (tagView instanceof EditText) {
                    EditText et = (EditText) tagView;
                    value = et.getText().toString();
                } else if (tagView instanceof TextView) {
                    TextView tv = (TextView) tagView;
                    value = tv.getText().toString();
                }
                formMap.put(listFormItem.get(i).get("key"), value);
            } catch (NullPointerException npe) {
                // getChildAt returns null past the last child, so a row without a view is skipped
                // here instead of failing the whole map.
                npe.printStackTrace();
            }
        }
        return formMap;
    }

    /**
     * Collects the values, requires at least one approver, adds kept and new attachments, and
     * uploads everything in insert or update mode; on "ok" the screen closes, and any other reply
     * is shown.
     */
    private void submit() {
        HashMap<String, String> formMap = getFormMap();
        // An empty map (no rows, or none with a view) sends nothing.
        if (formMap.size() == 0) {
            return;
        }

        // Checked approver ids joined by commas, e.g. ids 3 and 8 give "3,8".
        StringBuilder strCheck = new StringBuilder();
        for (CheckBox cb : listCheckBox) {
            if (cb.isChecked()) {
                HashMap<String, String> map = (HashMap<String, String>) cb.getTag();
                strCheck.append(",").append(map.get("id"));
            }
        }
        if (strCheck.toString().equals("")) {
            Toast.makeText(this, "请选择下一步审批人！", Toast.LENGTH_LONG).show();
            return;
        }
        if (strCheck.toString().startsWith(",")) strCheck = new StringBuilder(strCheck.substring(1));
        formMap.put("next", strCheck.toString());

        // Same id test as initView: no id inserts under templateID, and an id updates that form.
        String url, id = getIntent().getStringExtra("id");
        if (id == null) {
            url = Const.host + "/App/Flow/FormNew.ashx?mode=insert&templateID=" + templateID;
        } else {
            url =  Const.host + "/App/Flow/FormNew.ashx?mode=update&id="+id;
        }

        // Kept server attachments are sent as attach1, attach2, ... in list order.
        for (int i = 0; i < listExistingAttach.size(); i++) {
            formMap.put("attach" + (i + 1), listExistingAttach.get(i));
        }

        File[] attaches = {};
        String[] attachFileNames = {};

        if (uriList != null) {
            int count = uriList.size();
            attaches = new File[count];
            attachFileNames = new String[count];
            for (int i = 0; i < count; i++) {
                Uri uri = uriList.get(i);
                String fileName = mapFileName.get(uri);
                attachFileNames[i] = fileName;
                // The upload name, not the source file, decides how a file is sent: image
                // extensions are compressed through BitmapUtil, and anything else is sent from its
                // resolved path.
                String lowerName = fileName.toLowerCase();
                if (lowerName.endsWith(".jpg") || lowerName.endsWith(".png") ||
                        lowerName.endsWith(".jpeg") || lowerName.endsWith(".bmp")) {
                    attaches[i] = BitmapUtil.compressImage(this, uri, 1);
                } else {
                    String trueFilePath = IOUtil.getPathByUri(this, uri);
                    attaches[i] = new File(trueFilePath);
                }
            }
        }
        ViewUtil.showProgress(this, layout_root, progress, true);
        // The file and name arrays are index-aligned with uriList.
        new HttpUtil().uploadFiles(this, url, attaches, attachFileNames, formMap, true, new HttpUtil.UpCallBack() {
            @Override
            public void afterUpLoad(String response) {
                if (response.equals("ok")) {
                    Toast.makeText(FormNewActivity.this, "提交成功。", Toast.LENGTH_SHORT).show();
                    // Edited forms report DRAFT_OK to the caller; new forms finish without a
                    // result.
                    if(getIntent().getStringExtra("id")!=null){
                        Intent data = new Intent();
                        setResult(Const.DRAFT_OK, data);
                    }
                    finish();
                } else {
                    Toast.makeText(FormNewActivity.this, response, Toast.LENGTH_LONG).show();
                }
            }
        });

    }
}
