/*
 * Shows one contract-approval flow item loaded from the server and, depending on the "mode" intent
 * extra, lets the user either approve it or withdraw it. To approve, the user gives an opinion,
 * attachments and next approvers; withdrawing needs only a confirmation. viewInit requests the
 * flow, and getData's callback fills the form rows, the flow attachments, the approval history and
 * the suggested next approvers, then calls setButton. Picked photos and files return through
 * onActivityResult and accumulate in uriList and mapFileName, while next-approver checkboxes
 * accumulate in listCheckBox. submit reads all of this shared state to upload the decision. The
 * submit and withdraw buttons are wired only after the response has been parsed, so the fields
 * they read are set by then.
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
import android.view.LayoutInflater;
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

/**
 * The activity ends with a result code: 8 after a successful submit, 6 or 12 when submit fails,
 * and 7 after a successful withdraw.
 */
public class ContractApproveActivity extends AppCompatActivity {
    /**
     * Request code for the next-approver picker, distinct from codes 1 to 3, which
     * onActivityResult uses for photos and files.
     */
    private static final int ADD_NEXT=101;

    /**
     * One map per form row, with "key", "field" and "value". getFormMap pairs entry i with child i
     * of layout_form, so the order of this list must match the order of the rows.
     */
    private List<HashMap<String, String>> listFormItem = new ArrayList<>();
    /**
     * Newly picked attachments in the order they were picked; submit uploads them in this order.
     * Delete buttons remove entries by their Uri.
     */
    private ArrayList<Uri> uriList = new ArrayList<>();
    /**
     * Upload name for each Uri in uriList. It starts as the file's name and is overwritten on
     * every edit of that attachment's text field. submit decides from this name's extension
     * whether to compress the file.
     */
    private HashMap<Object, String> mapFileName = new HashMap<>();
    /**
     * Holds only the most recent pick result; each handler copies it into a final local so that
     * later picks don't change earlier listeners.
     */
    private Uri imageUri;
    private String ttype;
    private String team;
    private String templateID;
    /**
     * Flow state text from the server, compared with the in-approval status string to decide how
     * the last approval entry is shown.
     */
    private String state;
    /**
     * Set to "true" by the server to show the withdraw button in "myStart" and "approved" modes;
     * any other value leaves the button hidden.
     */
    private String isWithdraw="false";
    /**
     * Assigned only when the submit button is clicked; submit reads it, so submit may run only
     * from that click path.
     */
    private EditText editMyOpinion;
    private CheckBox ckbAgain;
    private LinearLayout layout_form;
    private View progress;
    private LinearLayout layout_root;
    private LinearLayout layout_next_checkbox;
    /**
     * Server paths of the user's earlier attachments on their own pending approval that have not
     * been deleted; submit sends them as attach1..attachN.
     */
    private ArrayList<String> listExistingAttach = new ArrayList<>();
    /**
     * Taken from the first approval entry only; btnAddNext_click sends it to the approver query.
     */
    private String authorID;
    /**
     * Every next-approver checkbox created, from both server suggestions and manual picks. Its
     * tags are used to skip duplicate ids and to collect the checked ids on submit.
     */
    private ArrayList<CheckBox> listCheckBox = new ArrayList<>();
    /**
     * Optional value from the server; forwarded on submit and on withdraw only when it was
     * present.
     */
    private String lastApproveTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contract_approve);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null) {
            // The toolbar title comes from the caller's "title" extra.
            actionBar.setTitle(getIntent().getStringExtra("title"));
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        viewInit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow simply closes this screen and returns to whatever started it.
        if(item.getItemId()==android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Puts the screen into a loading state, wires the add-next button and starts the request for
     * the flow data.
     */
    private void viewInit() {
        progress = findViewById(R.id.progress);
        layout_root = findViewById(R.id.layout_root);
        layout_next_checkbox = findViewById(R.id.layout_next_checkbox);
        ckbAgain = findViewById(R.id.ckb_again);
        progress.setVisibility(View.VISIBLE);
        layout_root.setVisibility(View.GONE);
        // Cleared so that form rows are not duplicated if this setup runs again.
        listFormItem.clear();

        ImageButton btn_add_next = findViewById(R.id.btn_add_next);
        btn_add_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnAddNext_click();
            }
        });

        // ttype is kept because getData uses it to pick the task-flow hint.
        ttype = getIntent().getStringExtra("ttype");
        String url = Const.host + "/App/Flow/ContractApprove.ashx?mode=select&id=" + getIntent().getStringExtra("id") + "&ttype=" + ttype;
        getData(url);

    }


    /**
     * Posts the current form values to the approver query, together with authorID and templateID.
     * It then opens NextApprover with the raw server response as the "approver" extra; the chosen
     * staff come back under request code ADD_NEXT.
     */
    private void btnAddNext_click() {
        final Intent intent = new Intent(this, NextApprover.class);
        String url = Const.host + "/App/Flow/ContractApprove.ashx?mode=approver&authorID=" + authorID+"&templateID="+templateID;
        HashMap<String, String> map = getFormMap();
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.postNetData(this, url, map, new HttpUtil.UpCallBack() {
            @Override
            public void afterUpLoad(String s) {
                intent.putExtra("approver", s);
                startActivityForResult(intent, ADD_NEXT);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            // Code 1 carries no data; the Uri comes from PhotoUtil.getImageUri.
            case Const.TAKE_PHOTO:
                imageUri = PhotoUtil.getImageUri();
                doAboutPhoto();
                break;
            // Codes 2 and 3 take the content Uri from the returned intent. Code 2 is handled as a
            // photo with a thumbnail, code 3 as a generic file.
            case Const.SELECT_PHOTO:
                if (data==null)
                    return;
                imageUri = data.getData();
                doAboutPhoto();
                break;
            case Const.SELECT_FILE:
                if (data==null)
                    return;
                imageUri = data.getData();
                doAboutAttach();
                break;
            case ADD_NEXT:
                if (data==null)
                    return;
                // The picker returns the chosen staff as a serializable list inside the "staffs"
                // bundle.
                Bundle bundle=data.getBundleExtra("staffs");
                ArrayList<Staff> listStaff= (ArrayList<Staff>) bundle.getSerializable("staffs");
                ArrayList<HashMap<String, String>> listAddNext=new ArrayList<>();
                for (Staff staff:listStaff) {
                    String departName=staff.getDepartName();
                    String userID=staff.getID();
                    String userName=staff.getName();
                    // The current user is filtered out by display name, not by id, so any staff
                    // member whose name equals Const.my's name is dropped too.
                    if (!userName.equals(Const.my.getName())) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("departName", departName);
                        map.put("id", userID);
                        map.put("name", userName);
                        listAddNext.add(map);
                    }
                }
                // Manually added approvers are shown pre-checked; addNextView skips any id that
                // already has a checkbox.
                addNextView(layout_next_checkbox, listAddNext, true);
                break;
        }
    }

    /**
     * Parses the flow response in a fixed order: form, attachments, history, hints, next
     * approvers, lastApproveTime and finally buttons. A JSONException stops the remaining steps
     * and shows an error dialog, but views already added stay on screen.
     */
    private void getData(String url) {
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.getNetData(this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                // The bytes are decoded with the platform default charset.
                String json = new String(bytes);
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    templateID=jsonObject.getString("templateID");
                    // get().toString() accepts any JSON type for these values, so for example a
                    // boolean isWithdraw becomes "true".
                    state=jsonObject.get("state").toString();
                    isWithdraw=jsonObject.get("isWithdraw").toString();

                    JSONArray jsonArray = jsonObject.getJSONArray("item");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject objItem = jsonArray.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("key", objItem.get("key").toString());
                        map.put("field", objItem.get("field").toString());
                        map.put("value", objItem.get("value").toString());
                        listFormItem.add(map);
                    }
                    addForm();

                    List<HashMap<String, Object>> listAttach = new ArrayList<>();
                    jsonArray = jsonObject.getJSONArray("attach");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject objAttach = jsonArray.getJSONObject(i);
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("fileName", objAttach.get("fileName"));
                        map.put("path", objAttach.get("path"));
                        listAttach.add(map);
                    }
                    LinearLayout layout = findViewById(R.id.layout_attach);
                    // Flow-level attachments are read-only (isEdit false), so they never enter
                    // listExistingAttach.
                    addAttach(layout, listAttach, false);

                    List<HashMap<String, Object>> listApproval = new ArrayList<>();
                    int currentStep=jsonObject.getInt("currentStep");
                    jsonArray = jsonObject.getJSONArray("approval");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject objApproval = jsonArray.getJSONObject(i);
                        HashMap<String, Object> map = new HashMap<>();
                        String post="";
                        if(objApproval.has("post"))
                            post=objApproval.getString("post");
                        map.put("post", post);
                        map.put("name", objApproval.get("name"));
                        map.put("time", objApproval.get("time"));
                        map.put("opinion", objApproval.get("opinion"));
                        // Only the first approval entry supplies authorID.
                        if(i==0)
                            authorID=objApproval.getString("authorID");

                        List<HashMap<String, Object>> listAppAttach = new ArrayList<>();
                        JSONArray jsonArrAttach = objApproval.getJSONArray("attach");
                        for (int j = 0; j < jsonArrAttach.length(); j++) {
                            JSONObject objAttach = jsonArrAttach.getJSONObject(j);
                            HashMap<String, Object> mapAttach = new HashMap<>();
                            mapAttach.put("fileName", objAttach.get("fileName"));
                            mapAttach.put("path", objAttach.get("path"));
                            listAppAttach.add(mapAttach);
                        }
                        map.put("attach", listAppAttach);

                        listApproval.add(map);
                    }
                    // The last entry is treated as the user's own pending draft only when the flow
                    // is in approval and currentStep equals the number of entries. For example,
                    // with 3 entries and currentStep 3, two rows are shown as history and the
                    // third fills the editable box; with currentStep 2, all three are shown as
                    // history.
                    if(state.equals("审批中"))
                        addApproval(listApproval, currentStep == jsonArray.length());
                    else
                        addApproval(listApproval, false);

                    team=jsonObject.getString("team");
                    // The next-approver section appears only in approving mode. A non-empty team
                    // takes priority over the task-type hint, so at most one hint is shown.
                    if (getIntent().getStringExtra("mode").equals("approving")) {
                        LinearLayout layout_next = findViewById(R.id.layout_next);
                        layout_next.setVisibility(View.VISIBLE);
                        TextView text_hint=findViewById(R.id.text_hint);
                        if(!team.equals("")){
                            text_hint.setVisibility(View.VISIBLE);
                            text_hint.setText("本流程还有"+team+"在同步审批中，您可以不用选择下一步的审批者。");
                        }else if(ttype.equals("task")){
                            text_hint.setVisibility(View.VISIBLE);
                            text_hint.setText("本流程是工作任务单，系统无法提供下一步审批者，请自行选择下一步审批者或结束流程。");
                        }
                    }
                    // Server-suggested next approvers are added unchecked; the user must tick
                    // them.
                    if(jsonObject.has("next")) {
                        ArrayList<HashMap<String, String>> listData=new ArrayList<>();
                        jsonArray = jsonObject.getJSONArray("next");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject objNext=jsonArray.getJSONObject(i);
                            HashMap<String, String> data=new HashMap<>();
                            data.put("id", objNext.getString("id"));
                            data.put("name", objNext.getString("name"));
                            data.put("departName", objNext.getString("departName"));
                            listData.add(data);
                        }
                        if(jsonObject.has("nextPost")) {
                            TextView text_next_post = findViewById(R.id.text_next_post);
                            text_next_post.setText(jsonObject.getString("nextPost"));
                            text_next_post.setVisibility(View.VISIBLE);
                        }
                        addNextView(layout_next_checkbox, listData,false);
                    }
                    if(jsonObject.has("lastApproveTime")){
                        lastApproveTime=jsonObject.getString("lastApproveTime");
                    }
                    // Runs last so that the submit and withdraw handlers see team, isWithdraw and
                    // lastApproveTime already set.
                    setButton();

                } catch (JSONException e) {
                    new DialogUtil().errorShow(ContractApproveActivity.this, e.toString());
                }
            }
        });

    }

    /**
     * Adds one read-only row per form item and stores the value TextView as the row's tag;
     * getFormMap reads values back through that tag rather than through the view hierarchy.
     */
    private void addForm() {
        layout_form = findViewById(R.id.layout_form);
        for (HashMap<String, String> map : listFormItem) {
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.item_form_show, null);
            TextView text_field = view.findViewById(R.id.text_field);
            text_field.setText(map.get("field"));
            TextView text_value = view.findViewById(R.id.text_value);
            text_value.setText(map.get("value"));
            view.setTag(text_value);
            layout_form.addView(view);
        }

    }


    /**
     * Adds one button per attachment, labelled with fileName and tagged with its path. When isEdit
     * is true, it also shows a delete icon and records the path in listExistingAttach, so that
     * submit resends the path unless the user deletes it.
     */
    private void addAttach(final LinearLayout layout, List<HashMap<String, Object>> listAttach, boolean isEdit) {
        for (HashMap map : listAttach) {
            LayoutInflater inflater = getLayoutInflater();
            final View view = inflater.inflate(R.layout.attach_delete_view, null);
            Button btn_attach = view.findViewById(R.id.btn_attach);
            btn_attach.setText(map.get("fileName").toString());
            btn_attach.setTag(map.get("path").toString());
            btn_attach.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String path= v.getTag().toString();
                    // The extension check is case-sensitive, so a path ending in ".JPG" goes to
                    // downLoadAttach instead of ImageActivity.
                    if(path.endsWith(".jpg")||path.endsWith(".png")||path.endsWith(".jpeg")){
                        Intent intent = new Intent(ContractApproveActivity.this, ImageActivity.class);
                        intent.putExtra("path", path);
                        startActivity(intent);
                    }else {
                        downLoadAttach(path);
                    }
                }
            });

            if (isEdit) {
                final ImageView iv_delete = view.findViewById(R.id.iv_delete);
                iv_delete.setVisibility(View.VISIBLE);
                iv_delete.setTag(map.get("path").toString());
                iv_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // remove(Object) drops only the first equal path, so one click removes one
                        // occurrence even if the same path appears twice.
                        listExistingAttach.remove(iv_delete.getTag().toString());
                        layout.removeView(view);
                    }
                });
                // Recorded at build time, so every shown editable attachment counts as kept until
                // its delete icon is clicked.
                listExistingAttach.add(map.get("path").toString());
            }
            layout.addView(view);
        }
    }

    /**
     * Shows the approval history and, in approving mode, appends the user's own editable opinion
     * block. When isApproving is true, the last entry is excluded from the history, e.g. 4 entries
     * produce 3 history rows, and that entry prefills the editable block instead.
     */
    private void addApproval(List<HashMap<String, Object>> listApproval, boolean isApproving) {
        LinearLayout layout_approval = findViewById(R.id.layout_approval);
        int count = isApproving ? listApproval.size() - 1 : listApproval.size();
        for (int i = 0; i < count; i++) {
            HashMap map = listApproval.get(i);
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.item_flow_approval, null);
            TextView item_post = view.findViewById(R.id.item_post);
            TextView item_name = view.findViewById(R.id.item_name);
            TextView item_time = view.findViewById(R.id.item_time);
            TextView item_opinion = view.findViewById(R.id.item_opinion);
            item_post.setText(map.get("post").toString());
            item_name.setText(map.get("name").toString());
            item_time.setText(map.get("time").toString());
            item_opinion.setText(map.get("opinion").toString());

            List<HashMap<String, Object>> listAttach = (ArrayList<HashMap<String, Object>>)map.get("attach");
            // The attachment section of a history row is made visible only when that entry has
            // attachments.
            if(listAttach.size()>0){
                LinearLayout layout_approver_attach=view.findViewById(R.id.layout_approver_attach);
                layout_approver_attach.setVisibility(View.VISIBLE);
                LinearLayout layout_existing_attach=view.findViewById(R.id.layout_existing_attach);
                addAttach(layout_existing_attach,listAttach,false);
            }

            layout_approval.addView(view);
        }

        // The editable block also contains layout_new_attach, which doAboutPhoto and doAboutAttach
        // look up; new attachments can only be shown once this block exists.
        if (getIntent().getStringExtra("mode").equals("approving")) {
            LayoutInflater inflater=getLayoutInflater();
            View view = inflater.inflate(R.layout.approving_item, null);
            LinearLayout layout_approving_attach=view.findViewById(R.id.layout_approving_attach);
            layout_approving_attach.setVisibility(View.VISIBLE);
            TextView item_name=view.findViewById(R.id.item_name);
            item_name.setText("我的审批意见：");
            if (isApproving) {
                HashMap map = listApproval.get(listApproval.size() - 1);
                EditText item_my_opinion = view.findViewById(R.id.item_my_opinion);
                // Prefills the user's previously saved opinion so that resubmitting does not lose
                // it.
                item_my_opinion.setText(map.get("opinion").toString());

                List<HashMap<String, Object>> listAttach = (ArrayList<HashMap<String, Object>>) map.get("attach");
                if (listAttach.size() > 0) {
                    LinearLayout layout_existing_attach = view.findViewById(R.id.layout_existing_attach);
                    // Earlier attachments of the user's pending approval are editable here, so
                    // deleting one removes it from what submit resends.
                    addAttach(layout_existing_attach, listAttach, true);
                }
            }
            ImageButton ib_add_photo = view.findViewById(R.id.ib_add_photo);
            ib_add_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new PopupPhotoWindow(ContractApproveActivity.this, Const.MENU_CAMERA_PHOTO_FILE);
                }
            });
            layout_approval.addView(view);

        }else if(state.equals("审批中")){
            TextView text_hint=findViewById(R.id.text_hint);
            text_hint.setVisibility(View.VISIBLE);
            text_hint.setText("审批中...");

        }

    }

    /**
     * Lays out checkboxes in rows of three with equal weight, skipping any item whose id already
     * has a checkbox. Because each new box is added to listCheckBox inside the loop, duplicates
     * within the same call are skipped as well. For 5 new items, the first row gets 3 boxes and a
     * second row gets 2.
     */
    private void addNextView(LinearLayout layout, ArrayList<HashMap<String, String>> listData, boolean isCheck) {
        LinearLayout layout_line = new LinearLayout(this);
        int count=0;
        for (HashMap<String, String> map : listData) {
            boolean isAdd=true;
            for (CheckBox checkBox:listCheckBox) {
                HashMap<String, String> tag= (HashMap<String, String>) checkBox.getTag();
                if(map.get("id").equals(tag.get("id"))){
                    isAdd=false;
                }
            }
           if(isAdd) {
               // count counts only boxes actually added, so skipped duplicates don't leave gaps in
               // a row. Only rows after the first get the full-width layout params and the top
               // margin.
               if (count % 3 == 0 && count > 0) {
                   layout.addView(layout_line);
                   layout_line = new LinearLayout(this);
                   LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                   layoutParams.topMargin = 10;
                   layout_line.setLayoutParams(layoutParams);
               }
               CheckBox ckb = new CheckBox(this);
               ckb.setText(map.get("name"));
               ckb.setTag(map);
               if (isCheck)
                   ckb.setChecked(true);
               LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
               params.weight = 1;
               ckb.setLayoutParams(params);
               listCheckBox.add(ckb);
               layout_line.addView(ckb);
               count++;
           }

        }
        // The last row is always appended, even when every item was a duplicate and the row is
        // empty.
        layout.addView(layout_line);
    }


    /**
     * Attachment paths are host-relative; DownLoadActivity receives the full URL.
     */
    private void downLoadAttach(String path) {
        String url = Const.host + path;
        Intent intent = new Intent(ContractApproveActivity.this, DownLoadActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);

    }

    /**
     * On exactly "ok", shows a toast, sets result code 7 and closes. Any other response text is
     * shown as a long toast, and the screen stays open.
     */
    private void withdraw(String url) {
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.getNetData(this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                String result = new String(bytes);
                if (result.equals("ok")) {
                    Toast.makeText(ContractApproveActivity.this, "撤回成功。", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    setResult(Const.WITHDRAW_OK, intent);
                    finish();
                }else{
                    Toast.makeText(ContractApproveActivity.this, result, Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * "approving" wires the submit flow. "myStart" and "approved" show the withdraw button only
     * when the server allowed it. Any other mode gets no action button.
     */
    private void setButton(){
        switch (getIntent().getStringExtra("mode")){
            case "approving":
                doIsApproving();
                break;
            case "myStart":
            case "approved":
                if(isWithdraw.equals("true")){
                    withdrawBtn();
                }
                break;
        }
    }

    /**
     * Submit validation runs in order. An empty opinion blocks submitting with a toast. Otherwise,
     * if no next approver is checked, there is no parallel team and "approve again" is unchecked,
     * a confirmation that this step ends the flow is required. In every other case submit runs
     * immediately.
     */
    private void doIsApproving() {
        LinearLayout layout_approving=findViewById(R.id.layout_approving);
        layout_approving.setVisibility(View.VISIBLE);
        Button btn_submit = findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = false;
                for (CheckBox checkBox : listCheckBox) {
                    if (checkBox.isChecked()) {
                        isChecked = true;
                        break;
                    }
                }

                // Looked up by id at click time because the opinion field is inside the block
                // inflated by addApproval.
                editMyOpinion = findViewById(R.id.item_my_opinion);
                if (editMyOpinion.getText().toString().equals("")) {
                    Toast.makeText(ContractApproveActivity.this, "审批意见不能为空。", Toast.LENGTH_SHORT).show();
                } else if (!isChecked && team.equals("") && !ckbAgain.isChecked()) {
                    new AlertDialog.Builder(ContractApproveActivity.this)
                            .setTitle("提示：")
                            .setMessage("您没有选择下一步审批人，请确认您是本审批流程的最后一步审批人？如果是，本审批流程将结束。")
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            submit();
                                        }
                                    });
                                }
                            })
                            .setNegativeButton("否", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                } else {
                    submit();
                }
            }
        });
    }

    private void withdrawBtn() {
        Button button=findViewById(R.id.btn_withdraw);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(ContractApproveActivity.this)
                        .setTitle("提示：")
                        .setMessage("该审批流程将撤回到您的手中，确定要撤回？")
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The URL is built when the user confirms, and
                                        // lastApproveTime is appended only if the server sent it.
                                        String url = Const.host + "/App/Flow/ContractApprove.ashx?mode=withdraw&id=" + getIntent().getStringExtra("id") + "&ttype=" + getIntent().getStringExtra("ttype");
                                        if(lastApproveTime!=null){
                                            url+="&lastApproveTime="+lastApproveTime;
                                        }
                                        withdraw(url);
                                    }
                                });

                            }

                        }).setNegativeButton("不", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();

            }
        });
    }

    /**
     * Adds a picked photo: a 192x192 thumbnail with an editable name field and a delete control.
     * The Uri and its initial file name are registered in uriList and mapFileName.
     */
    private void doAboutPhoto() {
        if (imageUri == null)
            return;
        // keep this attachment's uri for its own listeners
        final Uri uri = imageUri;
        Bitmap bitmap = BitmapUtil.getSmallBitmap(this, imageUri, 192, 192);
        File file = IOUtil.getFileByUri(this, imageUri);
        String fileName = file.getName();
        uriList.add(imageUri);
        mapFileName.put(imageUri, fileName);

        final DeleteImageView deleteImageView = new DeleteImageView(this);
        deleteImageView.getImg().setImageBitmap(bitmap);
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
                // Every edit overwrites the stored name; submit uses this final text, including
                // its extension, as the upload name.
                mapFileName.put(uri, editText.getText().toString());
            }
        });
        LinearLayout layout_approval = findViewById(R.id.layout_approval);
        // Searched inside layout_approval because layout_new_attach belongs to the block inflated
        // by addApproval in approving mode.
        final LinearLayout layout_new_attach = layout_approval.findViewById(R.id.layout_new_attach);
        layout_new_attach.addView(deleteImageView);
        deleteImageView.setDeleteListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the view, the Uri and, with its last row, its name keeps uriList and
                // mapFileName consistent for submit.
                layout_new_attach.removeView(deleteImageView);
                uriList.remove(uri);
                if (!uriList.contains(uri))
                    mapFileName.remove(uri);
            }
        });
    }

    /**
     * Same registration as doAboutPhoto but for any file: the name comes from the resolved file
     * path, and a file row without a thumbnail is shown.
     */
    private void doAboutAttach() {
        if (imageUri == null)
            return;
        // keep this attachment's uri for its own listeners
        final Uri uri = imageUri;
        String path = IOUtil.getPathByUri(this, imageUri);
        File file = new File(path);
        String fileName = file.getName();
        uriList.add(imageUri);
        mapFileName.put(imageUri, fileName);

        LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(R.layout.file_delete_view, null);
        final EditText editText = view.findViewById(R.id.edit_attach);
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
                // Same renaming rule as for photos: the last edited text becomes the upload name.
                mapFileName.put(uri, editText.getText().toString());
            }
        });

        LinearLayout layout_approval = findViewById(R.id.layout_approval);
        final LinearLayout layout_new_attach = layout_approval.findViewById(R.id.layout_new_attach);
        ImageButton btn_delete = view.findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_new_attach.removeView(view);
                uriList.remove(uri);
                if (!uriList.contains(uri))
                    mapFileName.remove(uri);
            }
        });
        layout_new_attach.addView(view);

    }

    /**
     * Builds key-to-value pairs by pairing item i of listFormItem with child i of layout_form.
     * EditText is tested before TextView because an EditText is also a TextView. A null child
     * raises a NullPointerException that is caught, so that item is skipped; a child without a
     * usable tag sends an empty value. If two items share a key, the later one wins.
     */
    private HashMap<String, String> getFormMap() {
        HashMap<String, String> map = new HashMap<>();
        int count = listFormItem.size();
        for (int i = 0; i < count; i++) {
            View view = layout_form.getChildAt(i);
            try {
                String value = "";
                Object tag = view.getTag();
                if (tag instanceof EditText) {
                    value = ((EditText) tag).getText().toString();
                } else if (tag instanceof TextView) {
                    value = ((TextView) tag).getText().toString();
                }
                map.put(listFormItem.get(i).get("key"), value);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return map;
    }


    /**
     * Sends the opinion, the checked next approvers, the "approve again" flag, the kept earlier
     * attachments and the newly picked files in a single upload; the response decides the result
     * code.
     */
    private void submit() {
        String isTeam="false";
        // isTeam is "true" whenever the server reported a parallel team.
        if(!team.equals("")){
            isTeam="true";
        }
        String url = Const.host + "/App/Flow/ContractApprove.ashx?mode=update&id=" + getIntent().getStringExtra("id") + "&ttype=" + getIntent().getStringExtra("ttype")+"&isTeam="+isTeam;
        HashMap<String, String> map = new HashMap<>();
        map.put("myOpinion", editMyOpinion.getText().toString());
        StringBuilder builderNext = new StringBuilder();
        StringBuilder builderNextDepart = new StringBuilder();
        for (CheckBox checkBox : listCheckBox) {
            if (checkBox.isChecked()) {
                HashMap<String, String> tag = (HashMap<String, String>) checkBox.getTag();
                // Ids are joined with a leading comma that is stripped afterwards. For example,
                // checked ids 12 and 40 give ",12,40", which becomes "12,40", and nextDepart
                // becomes "12#A,40#B" for departments A and B.
                builderNext.append("," + tag.get("id"));
                if (tag.containsKey("departName"))
                    builderNextDepart.append("," + tag.get("id") + "#" + tag.get("departName"));
            }
        }
        String ids = builderNext.toString();
        if (ids.startsWith(","))
            ids = builderNext.substring(1);
        String idDepart = builderNextDepart.toString();
        if (idDepart.startsWith(","))
            idDepart = builderNextDepart.substring(1);

        map.put("next", ids);
        map.put("nextDepart", idDepart);
        // Sent as the literal strings "true" or "false".
        if(ckbAgain.isChecked())
            map.put("isApproveAgain","true");
        else
            map.put("isApproveAgain","false");

        if(lastApproveTime!=null)
            map.put("lastApproveTime",lastApproveTime);

        int countExistingAttach = listExistingAttach.size();
        for (int i = 0; i < countExistingAttach; i++) {
            // Kept earlier attachments are numbered from 1: the first path goes under "attach1".
            map.put("attach" + (i + 1), listExistingAttach.get(i));
        }
        File[] files = {};
        String[] fileNames = {};
        if (uriList != null) {
            int count = uriList.size();
            files = new File[count];
            fileNames = new String[count];
            for (int i = 0; i < count; i++) {
                Uri uri = uriList.get(i);
                fileNames[i] = mapFileName.get(uri);
                String fileKey = fileNames[i].toLowerCase();
                // The extension of the user-edited name, lowercased, decides handling: an image is
                // compressed by BitmapUtil.compressImage, any other file is uploaded from its
                // resolved path. Renaming "a.jpg" to "a.txt" therefore uploads it uncompressed.
                if (fileKey.endsWith(".jpg") || fileKey.endsWith(".png") || fileKey.endsWith(".jpeg")|| fileKey.endsWith(".bmp")) {
                    File file = BitmapUtil.compressImage(ContractApproveActivity.this, uri, 1);
                    files[i] = file;
                } else {
                    String path = IOUtil.getPathByUri(this, uri);
                    File file = new File(path);
                    files[i] = file;
                }

            }
        }

        // Shows the progress view while the upload runs.
        ViewUtil.showProgress(this, layout_root, progress, true);
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.uploadFiles(this, url, files, fileNames, map, true, s -> {
            // "ok" sets result 8 with the caller's position (default 0). A response containing the
            // withdrawn text sets result 6 with position (default -1); any other response sets
            // result 12. In every case the screen closes.
            if (s.equals("ok")) {
                Toast.makeText(ContractApproveActivity.this, "提交成功。", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.putExtra("position", getIntent().getIntExtra("position", 0));
                setResult(Const.CONTRACT_APPROVE_OK, intent);//提交成功
            } else {
                Intent intent=new Intent();
                if (s.contains("撤回")) {//撤回
                    intent.putExtra("position", getIntent().getIntExtra("position", -1));
                    setResult(Const.APPROVE_OK, intent);
                } else {//提交中断
                    setResult(Const.APPROVE_CANCEL, intent);
                }

            }
            finish();
        });
    }
}
