/*
 * Runs a form screen that creates a new machinery entry record for a project or edits an existing
 * one, then uploads it with photos. onCreate reads the intent extras and wires up the views. It
 * then fetches choices, and in update mode the saved record, which readJSONObject parses before it
 * reveals the form. The unit and owner dialogs store the chosen server IDs in view tags, where "0"
 * marks a typed-in new entry. Picking a unit reloads the owner list. Photos arrive through
 * onActivityResult and are tracked in uriList. submit turns the tags, field texts and compressed
 * photos into one upload and closes the screen only when the reply is "ok".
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
import androidx.appcompat.widget.Toolbar;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.BitmapUtil;
import cn.elnevo.rtoaapp.utils.DialogUtil;
import cn.elnevo.rtoaapp.utils.HttpUtil;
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

/**
 * Expects the launching intent to carry projectID, project and mode extras, where mode is insert
 * or update; update mode also needs an id extra.
 */
public class MachineInDa extends AppCompatActivity {

    private String pid;
    private String project;
    private String mode;
    /**
     * Record id, set only in update mode and null otherwise.
     */
    private String id;
    /**
     * Name and phone of a typed-in new owner, filled when the owner dialog is confirmed with no
     * radio checked; submit sends them only when the group tag is "0".
     */
    private String leaderName, leaderPhone;
    /**
     * Loading indicator that is shown in place of layout_root while data loads or an upload runs.
     */
    private View progress;
    private LinearLayout layout_root;
    private LinearLayout layout_attach;
    private TextView text_unit, text_leader_name, text_in_date;
    private EditText edit_machine_name, edit_machine_model, edit_machine_number;

    /**
     * Unit choices as maps with unitID and unitName keys, cleared and rebuilt each time the
     * initial response is parsed.
     */
    private final List<HashMap<String, String>> listUnit = new ArrayList<>();
    /**
     * Owner-group choices as maps with groupID and leaderName keys, filled by the initial parse
     * and replaced whenever a unit is picked.
     */
    private final List<HashMap<String, String>> listGroup = new ArrayList<>();

    /**
     * Photo URIs in the order they were added; each thumbnail's delete button removes its own
     * entry, and submit uploads whatever remains.
     */
    private final ArrayList<Uri> uriList = new ArrayList<>();
    /**
     * Latest photo URI set by onActivityResult and read by doAboutPhoto.
     */
    private Uri imageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_machine_in_da);

        pid = getIntent().getStringExtra("projectID");
        project = getIntent().getStringExtra("project");
        mode = getIntent().getStringExtra("mode");
        // mode is dereferenced directly, so a missing mode extra throws here.
        if (mode.equals("update")) {
            id = getIntent().getStringExtra("id");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Any mode other than insert gets the edit title.
            String title = (mode.equals("insert") ? "添加" : "修改 ") + "机械进场";
            actionBar.setTitle(title);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        initView();

        // Insert mode asks only for the initial choices, while update also passes id so the reply
        // carries the saved record's fields.
        String url = mode.equals("insert") ?
                Const.host + "/App/Project/Machine.ashx?mode=initIn&pid=" + pid :
                Const.host + "/App/Project/Machine.ashx?mode=selectIn&pid=" + pid + "&id=" + id;
        getData(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes the screen without saving anything.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        progress = findViewById(R.id.progress);
        layout_root = findViewById(R.id.layout_root);
        TextView text_project = findViewById(R.id.text_project);
        text_unit = findViewById(R.id.text_unit);
        text_leader_name = findViewById(R.id.text_leader_name);
        text_in_date = findViewById(R.id.text_in_date);
        edit_machine_name = findViewById(R.id.edit_machine_name);
        edit_machine_model = findViewById(R.id.edit_machine_model);
        edit_machine_number = findViewById(R.id.edit_machine_number);
        layout_attach = findViewById(R.id.layout_attach);

        // The form stays hidden until readJSONObject succeeds, so nothing can be edited before the
        // choices load.
        progress.setVisibility(View.VISIBLE);
        layout_root.setVisibility(View.GONE);

        text_project.setText(project);

        text_unit.setOnClickListener(v -> showUnitDialog());

        text_leader_name.setOnClickListener(v -> showGroupDialog());

        // The date dialog writes the chosen date into text_in_date itself, and the trailing
        // callback adds nothing.
        text_in_date.setOnClickListener(v -> DialogUtil.showDateDialog(MachineInDa.this, text_in_date, 3, () -> {

        }));

        ImageButton ib_add_photo = findViewById(R.id.ib_add_photo);
        ib_add_photo.setOnClickListener(v -> new PopupPhotoWindow(MachineInDa.this, Const.MENU_CAMERA_PHOTO));

        Button button_submit = findViewById(R.id.button_submit);
        button_submit.setOnClickListener(v -> {
            // A selector still showing the placeholder text counts as unset, while model and
            // number may stay empty. For example, if a unit and an owner are chosen but no date
            // is, text_in_date keeps the placeholder, a toast appears and nothing is sent.
            if (!text_unit.getText().toString().equals("请选择 > ") &&
                    !text_leader_name.getText().toString().equals("请选择 > ") &&
                    !edit_machine_name.getText().toString().equals("") &&
                    !text_in_date.getText().toString().equals("请选择 > ")) {
                submit();
            } else {
                Toast.makeText(MachineInDa.this, "请将内容填写完整！",
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    private void getData(String url) {
        HttpUtil httpUtil = new HttpUtil();
        // The reply bytes are decoded with the platform default charset; a body that is not valid
        // JSON is only logged, so the loading view stays up.
        httpUtil.getNetData(MachineInDa.this, url, responses -> {
            String json = new String(responses);
            try {
                JSONObject jsonObject = new JSONObject(json);
                readJSONObject(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    private void readJSONObject(JSONObject jsonObject) {
        try {
            // getJSONArray throws if unit is absent, and the catch below then shows an error and
            // leaves the form hidden.
            JSONArray array_unit = jsonObject.getJSONArray("unit");
            listUnit.clear();
            for (int i = 0; i < array_unit.length(); i++) {
                JSONObject jsonObject_unit = array_unit.getJSONObject(i);
                HashMap<String, String> map_unit = new HashMap<>();
                map_unit.put("unitID", jsonObject_unit.get("unitID").toString());
                map_unit.put("unitName", jsonObject_unit.get("unitName").toString());
                listUnit.add(map_unit);
            }
            // With exactly one unit, that unit is preselected. With zero units or several, the
            // placeholder stays until the dialog is used.
            if (listUnit.size() == 1) {
                HashMap<String, String> map = listUnit.get(0);
                text_unit.setText(map.get("unitName"));
                text_unit.setTag(map.get("unitID"));
            }

            // Groups from the initial reply fill listGroup, so the owner dialog has choices before
            // any unit is picked.
            JSONArray array_group = jsonObject.getJSONArray("group");
            for (int i = 0; i < array_group.length(); i++) {
                JSONObject object = array_group.getJSONObject(i);
                HashMap<String, String> map_group = new HashMap<>();
                map_group.put("groupID", object.get("groupID").toString());
                map_group.put("leaderName", object.get("leaderName").toString());
                listGroup.add(map_group);
            }

            // In update mode the saved record overrides any single-unit preselection, and the IDs
            // go into tags so submit can send them back.
            if (mode.equals("update")) {
                text_unit.setText(jsonObject.getString("unitName"));
                text_unit.setTag(jsonObject.getString("unitID"));
                text_leader_name.setText(jsonObject.getString("leaderName"));
                text_leader_name.setTag(jsonObject.getString("groupID"));
                edit_machine_name.setText(jsonObject.getString("machineName"));
                edit_machine_model.setText(jsonObject.getString("machineModel"));
                edit_machine_number.setText(jsonObject.getString("machineNumber"));
                text_in_date.setText(jsonObject.getString("inDate"));
            }

            // Reached only when every lookup above succeeded; any missing key jumps to the catch
            // instead.
            progress.setVisibility(View.GONE);
            layout_root.setVisibility(View.VISIBLE);

        } catch (JSONException e) {
            DialogUtil.errorShow(MachineInDa.this, e.toString());
        }
    }

    private void showUnitDialog() {
        // The dialog is inflated fresh on each open, so its radio buttons always mirror the
        // current listUnit.
        View dialogView = LayoutInflater.from(MachineInDa.this).inflate(R.layout.dialog_select_or_add_item, null);
        final RadioGroup radioUnit = dialogView.findViewById(R.id.radio_unit);
        for (HashMap<String, String> map : listUnit) {
            RadioButton radioButton = new RadioButton(MachineInDa.this);
            // Generated ids let getCheckedRadioButtonId be mapped back to the button through
            // findViewById.
            radioButton.setId(View.generateViewId());
            radioButton.setLayoutParams(new LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
            radioButton.setText(map.get("unitName"));
            radioButton.setTag(map.get("unitID"));
            radioUnit.addView(radioButton);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(MachineInDa.this);
        builder.setTitle("请选择租赁公司");
        builder.setView(dialogView);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With nothing checked, the id is -1 and findViewById returns null, which leads to
                // the free-text branch.
                RadioButton rb = dialogView.findViewById(radioUnit.getCheckedRadioButtonId());
                if (rb != null) {
                    String unitID = rb.getTag().toString();
                    // Choosing an existing unit starts a background reload of that unit's owner
                    // groups. The tag holds unitID as a string, and parseInt throws if it is not
                    // numeric.
                    getGroup(Integer.parseInt(unitID));
                    text_unit.setText(rb.getText().toString());
                    text_unit.setTag(rb.getTag());
                } else {
                    // The typed name becomes a new unit marked by tag "0", so submit also sends
                    // unitName. An empty entry still replaces the placeholder text and so passes
                    // the submit check. A new unit has no owner groups yet.
                    EditText edit_unit = dialogView.findViewById(R.id.edit_text);
                    text_unit.setText(edit_unit.getText().toString());
                    text_unit.setTag("0");
                    listGroup.clear();
                }
                // The owner chosen before belongs to the previous unit.
                text_leader_name.setText("请选择 > ");
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void getGroup(int unitID) {
        // Groups are requested for one unit within the current project.
        String url = Const.host + "/App/Project/Machine.ashx?mode=group&pid=" + pid + "&unitID=" + unitID;
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.getNetData(MachineInDa.this, url, bytes -> {
            String json = new String(bytes);
            try {
                JSONObject jsonObject = new JSONObject(json);
                JSONArray array_group = jsonObject.getJSONArray("group");
                // The list is cleared only after the reply parsed and held a group array, so a
                // failed request leaves the previous groups in place.
                listGroup.clear();
                for (int i = 0; i < array_group.length(); i++) {
                    JSONObject object = array_group.getJSONObject(i);
                    HashMap<String, String> map_group = new HashMap<>();
                    map_group.put("groupID", object.get("groupID").toString());
                    map_group.put("leaderName", object.get("leaderName").toString());
                    listGroup.add(map_group);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    private void showGroupDialog() {
        View dialogView = LayoutInflater.from(MachineInDa.this).inflate(R.layout.dialog_machine_group, null);
        final RadioGroup radioGroup = dialogView.findViewById(R.id.radio_group);
        for (HashMap<String, String> map : listGroup) {
            RadioButton radioButton = new RadioButton(MachineInDa.this);
            radioButton.setId(View.generateViewId());
            radioButton.setLayoutParams(new LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
            radioButton.setText(map.get("leaderName"));
            radioButton.setTag(map.get("groupID"));
            radioGroup.addView(radioButton);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(MachineInDa.this);
        builder.setTitle("请选择机主");
        builder.setView(dialogView);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The same rule as in the unit dialog applies: nothing checked means a typed-in
                // entry.
                RadioButton rb = dialogView.findViewById(radioGroup.getCheckedRadioButtonId());
                if (rb != null) {
                    text_leader_name.setText(rb.getText().toString());
                    text_leader_name.setTag(rb.getTag());
                } else {
                    // A new owner's details go into the leaderName and leaderPhone fields because
                    // submit reads them after this dialog is gone; tag "0" flags the entry as new.
                    EditText edit_leader_name = dialogView.findViewById(R.id.edit_leader_name);
                    leaderName = edit_leader_name.getText().toString();
                    EditText edit_leader_phone = dialogView.findViewById(R.id.edit_leader_phone);
                    leaderPhone = edit_leader_phone.getText().toString();
                    text_leader_name.setText(leaderName);
                    text_leader_name.setTag("0");
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled pickers are ignored. Code 1 takes the URI that PhotoUtil prepared, and code 2
        // takes the URI from the returned intent.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case Const.TAKE_PHOTO:
                // 拍照获取照片
                imageUri = PhotoUtil.getImageUri();
                doAboutPhoto();
                break;
            case Const.SELECT_PHOTO:
                // 从相册获取照片
                if (data != null) {
                    imageUri = data.getData();
                }
                doAboutPhoto();
                break;
        }
    }

    private void doAboutPhoto() {
        // Nothing is added until a photo URI has been set.
        if (imageUri == null) return;
        // The URI is kept in a final local so each delete listener removes its own URI even after
        // imageUri changes.
        final Uri uri = imageUri;
        // The 192 by 192 bitmap is used only for the thumbnail; the original URI is what submit
        // compresses and uploads.
        Bitmap bitmap = BitmapUtil.getSmallBitmap(MachineInDa.this, imageUri, 192, 192);
        uriList.add(imageUri);
        DeleteImageView deleteImageView = new DeleteImageView(MachineInDa.this);
        deleteImageView.getImg().setImageBitmap(bitmap);
        deleteImageView.getEdit().setVisibility(View.GONE);
        deleteImageView.setDeleteListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_attach.removeView(deleteImageView);
                // ArrayList.remove(Object) drops the first equal URI, so a photo added twice needs
                // two deletes to leave the list.
                uriList.remove(uri);
            }
        });
        layout_attach.addView(deleteImageView);
    }
    
    private void submit() {
        // The endpoint mode is the activity mode followed by In, giving insertIn or updateIn;
        // update also appends the record id.
        StringBuilder url = new StringBuilder(Const.host + "/App/Project/Machine.ashx?mode=" + mode + "In&pid=" + pid);
        if (mode.equals("update")) {
            url.append("&id=").append(id);
        }
        HashMap<String, String> params = new HashMap<>();
        // The submit check ensures this text left the placeholder, and each place that changes it
        // also sets the tag.
        String unitID = text_unit.getTag().toString();
        params.put("unitID", unitID);
        // Tag "0" marks a typed-in unit, so its name is sent as well; any other tag is sent as the
        // ID alone.
        if (unitID.equals("0")) {
            params.put("unitName", text_unit.getText().toString());
        }
        String groupID = text_leader_name.getTag().toString();
        params.put("groupID", groupID);
        // For a new owner, the name and phone saved by the owner dialog travel with the "0" group
        // ID.
        if (groupID.equals("0")) {
            params.put("leaderName", leaderName);
            params.put("leaderPhone", leaderPhone);
        }
        params.put("machineName", edit_machine_name.getText().toString());
        params.put("machineModel", edit_machine_model.getText().toString());
        params.put("machineNumber", edit_machine_number.getText().toString());
        params.put("inDate", text_in_date.getText().toString());
        // Each kept URI is compressed into a file in list order, and the names array stays empty.
        File[] files = new File[0];
        String[] names = new String[0];
        if (uriList != null) {
            int length = uriList.size();
            files = new File[length];
            for (int i = 0; i < length; i++) {
                files[i] = BitmapUtil.compressImage(MachineInDa.this, uriList.get(i), Const.PHOTO_PIXEL_MIDDLE);
            }
        }
        // Hides the form and shows the loading view while the upload runs.
        ViewUtil.showProgress(MachineInDa.this, layout_root, progress, true);
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.uploadFiles(MachineInDa.this, url.toString(), files, names, params, true, msg -> {
            // Only the exact reply "ok" counts as success; any other reply text is shown in a long
            // toast and the screen stays open.
            if (msg.equals("ok")) {
                Toast.makeText(MachineInDa.this, "提交成功。", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                // Returns result code 20 with an empty intent to the launching activity before
                // closing.
                setResult(Const.SUBMIT_OK, intent);
                finish();
            } else {
                Toast.makeText(MachineInDa.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

}
