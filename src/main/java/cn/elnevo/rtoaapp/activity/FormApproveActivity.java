/*
 * Shows one approval-flow form loaded from the server and lets the current user act on it.
 * onCreate sets up the toolbar and views, then getNetData downloads the form and builds the field
 * rows, attachments, past approval steps and next-approver checkboxes, and finally calls
 * setButton, which wires the agree, disagree and return buttons or the withdraw button depending
 * on the mode extra. Photos and files picked later arrive through onActivityResult and collect in
 * uriList and mapFileName, and chosen approvers collect in listCheckBox. submit reads all of this,
 * plus the yes/no answers in aryChecked, and posts it as one multipart upload before finishing
 * with a result code.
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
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
 * Reads the intent extras title, mode, id and position; mode is compared against approving,
 * approved and myStart, and id is appended to every server URL.
 */
public class FormApproveActivity extends AppCompatActivity {
    /**
     * One map per form row with the keys key, field and value, filled by getNetData before addForm
     * renders it.
     */
    private List<HashMap<String,String>> listFormItem = new ArrayList<>();
    private String authorID;
    /**
     * Set only when the server sends an empty team and no next approvers, which lets the agree
     * button skip the next-approver check.
     */
    private boolean isLast = false;
    /**
     * Names of people approving in parallel; a non-empty value also lets agree go through with no
     * next approver chosen.
     */
    private String team;
    private HashMap<String, EditText> mapEdit = new HashMap<>();
    private View progress;
    private LinearLayout layout_root;
    /**
     * Server paths of existing attachments that stay attached; submit sends them as attach1,
     * attach2 and so on.
     */
    private ArrayList<String> listExistingAttach = new ArrayList<>();
    private String state;
    private EditText editMyOpinion;
    private String approver;
    /**
     * New attachments in the order they were picked; the same Uri can appear twice if it is picked
     * twice.
     */
    private ArrayList<Uri> uriList=new ArrayList<>();
    /**
     * Upload name per Uri, kept up to date as the user edits the name field; submit uses it both
     * as the multipart key name and to decide whether to compress the file as an image.
     */
    private HashMap<Object, String> mapFileName=new HashMap<>();
    private ImageButton btn_add_next;
    private LinearLayout layout_next_checkbox;
    private String lastApprover;
    private String lastApproveTime;
    private String isWithdraw="false";
    private CheckBox ckb_again;
    /**
     * Every next-approver checkbox created so far, each tagged with its map (id, name and, for
     * people added by hand, departName); used for duplicate checks, validation and building the
     * next lists.
     */
    private ArrayList<CheckBox> listCheckBox=new ArrayList<>();
    /**
     * Last picked Uri, shared between onActivityResult and doAboutPhoto or doAboutAttach, which
     * copy it before building their views.
     */
    private Uri imageUri;
    /**
     * One slot per question in nextBB, set to yes or no by the radio buttons; stays null when
     * there are no questions.
     */
    private String[] aryChecked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_approve);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar=getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getIntent().getStringExtra("title"));
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // viewInit must run first because getNetData's callback writes into the views it looks up,
        // such as btn_add_next and layout_next_checkbox.
        viewInit();
        getNetData();
    }

    private void viewInit() {
        progress=findViewById(R.id.progress);
        layout_root=findViewById(R.id.layout_root);
        btn_add_next=findViewById(R.id.btn_add_next);
        layout_next_checkbox=findViewById(R.id.layout_next_checkbox);
        ckb_again=findViewById(R.id.ckb_again);

        // The progress view stays up and the content stays hidden until the network data has been
        // rendered.
        progress.setVisibility(View.VISIBLE);
        layout_root.setVisibility(View.GONE);
        listFormItem.clear();

        btn_add_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnAddNext_click();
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored, so imageUri keeps its previous value.
        if(resultCode!=RESULT_OK){
            return;
        }
        switch (requestCode) {
            case Const.TAKE_PHOTO:
                // 若拍摄成功，做相应处理
                imageUri = PhotoUtil.getImageUri();
                doAboutPhoto();
                break;
            case Const.SELECT_PHOTO:
                // 相册选完返回到这里,处理返回的结果
                if (data !=null){
                    imageUri=data.getData();
                    doAboutPhoto();
                }
                break;
            case Const.SELECT_FILE:
                // 选择文件返回
                if(data !=null) {
                    imageUri = data.getData();
                    doAboutAttach();
                }
                break;
            case Const.ADD_NEXT:
                if(data!=null){
                    Bundle bundle=data.getBundleExtra("staffs");
                    if(bundle!=null){
                        // Staff picked in NextApprover come back as a serialized list inside the
                        // staffs bundle.
                        ArrayList<Staff>staffArrayList= (ArrayList<Staff>) bundle.getSerializable("staffs");
                        List<HashMap<String,String>> listNext = new ArrayList<>();
                        for(Staff staff:staffArrayList){
                            String name=staff.getName();
                            // The current user is left out so nobody can name themselves as the
                            // next approver.
                            if(name.equals(Const.my.getName())){
                                continue;
                            }
                            HashMap<String,String> mapNext=new HashMap<>();
                            mapNext.put("departName",staff.getDepartName());
                            mapNext.put("id",staff.getID());
                            mapNext.put("name",name);
                            listNext.add(mapNext);
                        }
                        // Manually added people are shown already checked, and addNextView drops
                        // anyone whose id already has a checkbox.
                        addNextView(layout_next_checkbox, listNext,true);
                        // The approve-again box is shown whenever the picker returned anyone, even
                        // if the only person was the current user and was skipped.
                        if(staffArrayList.size()>0) {
                            ckb_again.setVisibility(View.VISIBLE);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private void getNetData() {
        String mode=getIntent().getStringExtra("mode");
        String id=getIntent().getStringExtra("id");
        // The select request returns one JSON object with isWithdraw, state, item, attach and
        // approval, plus next, team, nextPost, copyTo, nextBB, approver and lastApproveTime where
        // present.
        String url = Const.host + "/App/Flow/FormApprove.ashx?mode=select&id=" + id;
        new HttpUtil().getNetData(this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                String result = new String(bytes);
                try {
                    JSONObject json = new JSONObject(result);
                    // isWithdraw is stored as text and later compared with the string true in
                    // setButton.
                    isWithdraw=json.get("isWithdraw").toString();
                    state = json.get("state").toString();
                    JSONArray jay = json.getJSONArray("item");
                    for (int i = 0; i < jay.length(); i++) {
                        JSONObject jo = jay.getJSONObject(i);
                        HashMap<String,String> map = new HashMap<>();
                        map.put("key",jo.get("key").toString());
                        map.put("field",jo.get("field").toString());
                        map.put("value",jo.get("value").toString());
                        listFormItem.add(map);
                    }
                    addForm();
                    List<HashMap<String, Object>> listAttach = new ArrayList<>();
                    JSONArray jayAttach = json.getJSONArray("attach");
                    for (int i = 0; i < jayAttach.length(); i++) {
                        JSONObject jo = jayAttach.getJSONObject(i);
                        HashMap<String,Object> map = new HashMap<>();
                        map.put("fileName",jo.get("fileName"));
                        map.put("path",jo.get("path"));
                        listAttach.add(map);
                    }
                    LinearLayout layout_attach=findViewById(R.id.layout_attach);
                    addAttach(layout_attach, listAttach,false);

                    List<HashMap<String, Object>> listApproval = new ArrayList<>();
                    JSONArray jayApproval=json.getJSONArray("approval");
                    for(int i=0;i<jayApproval.length();i++){
                        JSONObject jo = jayApproval.getJSONObject(i);
                        HashMap<String, Object> map=new HashMap<>();
                        // post is optional in each approval entry and becomes an empty string when
                        // absent; name, time, opinion and BB must be present or JSONException ends
                        // the parsing.
                        map.put("post",jo.has("post")?jo.getString("post"):"");
                        map.put("name",jo.get("name"));
                        map.put("time",jo.get("time"));
                        map.put("opinion",jo.get("opinion"));
                        map.put("BB",jo.get("BB"));
                        // The last entry in the approval array is remembered as the most recent
                        // approver.
                        if(i==(jayApproval.length()-1)){
                            lastApprover=jo.get("name").toString();
                        }
                        // Only the first approval entry carries authorID; when the current user
                        // did not start the flow, they may add extra next approvers by hand.
                        if(i==0){
                            authorID=jo.getString("authorID");
                            if(!authorID.equals(Const.my.getUserID())){
                                btn_add_next.setVisibility(View.VISIBLE);
                            }
                        }

                        List<HashMap<String, Object>> listApprovalAttach = new ArrayList<>();
                        if (jo.has("attach")) {
                            JSONArray jayApprovalAttach = jo.getJSONArray("attach");
                            for (int j = 0; j < jayApprovalAttach.length(); j++) {
                                JSONObject joAttach = jayApprovalAttach.getJSONObject(j);
                                HashMap<String, Object> mapAttach = new HashMap<>();
                                mapAttach.put("fileName", joAttach.get("fileName"));
                                mapAttach.put("path", joAttach.get("path"));
                                listApprovalAttach.add(mapAttach);
                            }
                        }
                        // Each step's own attachments are nested in the step map under attach, an
                        // empty list when the entry has none, so addApproval can always read the
                        // list size.
                        map.put("attach",listApprovalAttach);

                        listApproval.add(map);
                    }
                    String nextBB="";
                    if(json.has("nextBB")){
                        nextBB=json.getString("nextBB");
                    }
                    // nextBB is the semicolon-separated question list the current user must
                    // answer; an empty string means a free-text opinion only.
                    addApproval(listApproval,nextBB);

                    // The next-approver list, team, hints and copy-to line matter only while the
                    // user is approving, so other modes skip this block entirely.
                    if(mode.equals("approving")){
                        List<HashMap<String,String>> listNext = new ArrayList<>();
                        JSONArray array=json.getJSONArray("next");
                        for(int i=0;i<array.length();i++){
                            JSONObject jo = array.getJSONObject(i);
                            HashMap<String,String> map=new HashMap<>();
                            map.put("id",jo.getString("id"));
                            map.put("name",jo.getString("name"));
                            listNext.add(map);
                        }
                        LinearLayout layout_next=findViewById(R.id.layout_next);
                        TextView text_next_post=findViewById(R.id.text_next_post);
                        layout_next.setVisibility(View.VISIBLE);
                        if(json.has("nextPost")){
                            String nextPost=json.getString("nextPost");
                            text_next_post.setText(nextPost);
                            text_next_post.setVisibility(View.VISIBLE);
                        }
                        addNextView(layout_next_checkbox,listNext,false);
                        team=json.getString("team");
                        TextView text_hint=findViewById(R.id.text_hint);
                        // Three cases: no team and no next approvers means this is the last step;
                        // a team means others approve in parallel and choosing a next approver is
                        // optional; otherwise the user must pick someone.
                        if(team.equals("")&&listNext.size()==0){
                            isLast=true;
                            text_hint.setVisibility(View.VISIBLE);
                            text_hint.setText("您是本审批流程最后一步。");
                        }else if(!team.equals("")){
                            text_hint.setVisibility(View.VISIBLE);
                            text_hint.setText("本流程还有 "+team+" 在同步审批中，您可以不用选择下一步的审批者。");
                        }

                        if(json.has("copyTo")) {
                            String copyTo=json.getString("copyTo");
                            if(!copyTo.equals("")){
                                TextView text_copy_to=findViewById(R.id.text_copy_to);
                                text_copy_to.setVisibility(View.VISIBLE);
                                text_copy_to.setText("本流程单审批完成后将抄送给 "+copyTo+" 。");
                            }
                        }
                    }
                    if(json.has("approver")){
                        approver=json.getString("approver");
                    }
                    if(json.has("lastApproveTime")){
                        lastApproveTime=json.getString("lastApproveTime");
                    }
                    // setButton runs last because doIsApproving looks up item_my_opinion, which
                    // exists only after addApproval has inflated the approving view, and it reads
                    // team and isLast set above.
                    setButton();
                } catch (JSONException e) {
                    // Any missing key or bad JSON stops rendering at that point and shows the
                    // exception text in a dialog.
                    new DialogUtil().errorShow(FormApproveActivity.this,e.toString());
                }
            }
        });
    }

    private void addForm() {
        LinearLayout layout = findViewById(R.id.layout_form);
        // Holds the most recent effective-radius value seen while walking the rows in order.
        int radius=0;
        for(HashMap<String,String> map:listFormItem){
            String field=map.get("field");
            final String value=map.get("value");
            View item;
            // The two payment-amount rows become editable fields, and their EditText is kept in
            // mapEdit under the field label.
            if(field.contains("本次实际支付金额（小写）")||field.contains("本次实际支付金额（大写）")){
                item=getLayoutInflater().inflate(R.layout.item_form_edit,null);
                TextView text_field=item.findViewById(R.id.text_field);
                EditText edit_value=item.findViewById(R.id.edit_value);
                text_field.setText(field);
                edit_value.setText(value);
                mapEdit.put(field,edit_value);

            }else if(field.contains("考勤地址")){
                item=getLayoutInflater().inflate(R.layout.item_form_location,null);
                // The radius is captured when the address row is built, so only a radius row
                // listed before the address row affects the map; a later one is not seen.
                final int finalRadius = radius;
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent=new Intent(FormApproveActivity.this,MapShow.class);
                        // The value is split on commas after full-width commas are normalized, and
                        // it needs at least three parts; parts one and two are parsed as latitude
                        // and longitude. For example, "site，31.2，121.5" opens the map at 31.2,
                        // 121.5. With fewer parts the tap does nothing.
                        String newAdr=value.replace('，',',');
                        String[] ary=newAdr.split(",");
                        if(ary.length>2){
                            intent.putExtra("lat",Double.parseDouble(ary[1]));
                            intent.putExtra("lng",Double.parseDouble(ary[2]));
                            intent.putExtra("radius", finalRadius);
                            startActivity(intent);
                        }
                    }
                });

            }else {
                item=getLayoutInflater().inflate(R.layout.item_form_show,null);
                // An empty radius value is skipped, while non-numeric text would make parseInt
                // throw.
                if(field.contains("有效半径")&&!value.isEmpty()) {
                    radius=Integer.parseInt(value);
                }
            }

            TextView text_field=item.findViewById(R.id.text_field);
            text_field.setText(field);
            TextView text_value=item.findViewById(R.id.text_value);
            // The edit and location layouts may lack a text_value view, so the value is set only
            // where one exists.
            if(text_value!=null) {
                text_value.setText(value);
            }

            layout.addView(item);
        }
    }

    /**
     * Renders one button per attachment with the server path in its tag; with isShowDeleteIV each
     * row also gets a delete icon and its path is added to listExistingAttach, so removing the row
     * also drops it from what submit sends.
     */
    private void addAttach(LinearLayout layout, List<HashMap<String, Object>> listAttach,boolean isShowDeleteIV) {
        for(HashMap<String,Object> map:listAttach){
            final View item=getLayoutInflater().inflate(R.layout.attach_delete_view,null);
            Button btn_attach=item.findViewById(R.id.btn_attach);
            btn_attach.setText(map.get("fileName").toString());
            btn_attach.setTag(map.get("path").toString());
            btn_attach.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String path=v.getTag().toString();
                    // The path's ending picks the handler: .jpg, .png and .jpeg open in
                    // ImageActivity, and anything else is downloaded. The check is case-sensitive.
                    if(path.endsWith(".jpg")||path.endsWith(".png")||path.endsWith(".jpeg")){
                        Intent intent = new Intent(FormApproveActivity.this, ImageActivity.class);
                        intent.putExtra("path",path);
                        startActivity(intent);
                    }else {
                        downLoadAttach(path);
                    }
                }
            });
            if(isShowDeleteIV) {
                final ImageView iv_delete = item.findViewById(R.id.iv_delete);
                iv_delete.setVisibility(View.VISIBLE);
                iv_delete.setTag(map.get("path").toString());
                iv_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listExistingAttach.remove(iv_delete.getTag().toString());
                        layout.removeView(item);
                    }
                });
                listExistingAttach.add(map.get("path").toString());
            }
            layout.addView(item);
        }
    }

    /**
     * Renders each past approval step, showing its question list as read-only radio rows, and
     * then, in approving mode, appends the editable block for the current user.
     */
    private void addApproval(List<HashMap<String, Object>> listApproval,String nextBB) {
        LinearLayout layout_approval=findViewById(R.id.layout_approval);
        for(HashMap<String,Object> map:listApproval){
            View item=getLayoutInflater().inflate(R.layout.item_flow_approval,null);
            TextView item_post=item.findViewById(R.id.item_post);
            TextView item_name=item.findViewById(R.id.item_name);
            TextView item_time=item.findViewById(R.id.item_time);
            final TextView item_opinion=item.findViewById(R.id.item_opinion);
            final LinearLayout layout_radio=item.findViewById(R.id.layout_radio);

            item_post.setText(map.get("post").toString());
            item_name.setText(map.get("name").toString());
            item_time.setText(map.get("time").toString());

            String opinion=map.get("opinion").toString();
            final String bb=map.get("BB").toString();
            // A step without questions shows its opinion text as is.
            if(bb.equals("")){
                item_opinion.setText(opinion);
            }else {
                String[] aryQues;
                String[] aryOpinion;
                String normalOpinion="";
                // With questions, the opinion is encoded as answers separated by semicolons, then
                // an ampersand, then free text. For example, BB "Q1;Q2" with opinion "是;否&fine"
                // gives Q1 yes, Q2 no and the text "fine". This is the format submit builds.
                if(opinion.contains("&")){
                    String[] ary=opinion.split("&");
                    aryOpinion=ary[0].split(";");
                    normalOpinion=ary[1];
                }else {
                    aryOpinion=opinion.split(";");
                }
                aryQues=bb.split(";");
                for(int index=0;index<aryQues.length;index++){
                    // Empty question entries, as from a trailing semicolon, are skipped but still
                    // use up an index, so answers stay matched to questions by position.
                    if(aryQues[index].equals("")){
                        continue;
                    }
                    View item_yes_no=getLayoutInflater().inflate(R.layout.radio_item,null);
                    TextView text_item = item_yes_no.findViewById(R.id.text_item);
                    text_item.setText(aryQues[index]);
                    RadioButton radio_yes=item_yes_no.findViewById(R.id.radio_yes);
                    RadioButton radio_no=item_yes_no.findViewById(R.id.radio_no);
                    radio_yes.setEnabled(false);
                    radio_no.setEnabled(false);
                    boolean isYes=false;
                    boolean isNo=false;
                    if(index<aryOpinion.length){
                        if(aryOpinion[index].equals("是")){
                            isYes=true;
                        }else if(aryOpinion[index].equals("否")){
                            isNo=true;
                        }
                    }
                    // Yes is also ticked whenever the opinion text contains the question itself.
                    if(opinion.contains(aryQues[index])||isYes){
                        radio_yes.setChecked(true);
                    }
                    if(isNo){
                        radio_no.setChecked(true);
                    }
                    layout_radio.addView(item_yes_no);
                }

                item_opinion.setText(normalOpinion);
            }

            // The attach entry is always a list, built by getNetData, so size can be read without
            // a null check.
            ArrayList<HashMap<String,Object>> listAttach=(ArrayList)map.get("attach");
            if(listAttach.size()>0) {
                LinearLayout layout_existing_attach_title = item.findViewById(R.id.layout_approver_attach);
                layout_existing_attach_title.setVisibility(View.VISIBLE);
                LinearLayout layout_existing_attach = item.findViewById(R.id.layout_existing_attach);
                addAttach(layout_existing_attach, listAttach,false);
            }

            layout_approval.addView(item);
        }
        String mode=getIntent().getStringExtra("mode");
        if(mode.equals("approving")){
            View item_approving=getLayoutInflater().inflate(R.layout.approving_item,null);
            EditText edit_my_opinion=item_approving.findViewById(R.id.item_my_opinion);
            final LinearLayout layout_radio=item_approving.findViewById(R.id.layout_radio);
            TextView item_name =item_approving.findViewById(R.id.item_name);
            item_name.setText("我的审批意见：");

            if(nextBB.equals("")){
                edit_my_opinion.setVisibility(View.VISIBLE);
                layout_radio.setVisibility(View.GONE);
            }else {
                edit_my_opinion.setVisibility(View.VISIBLE);
                layout_radio.setVisibility(View.VISIBLE);
                String[] aryQues = nextBB.split(";");
                // The array is sized to the full split, including skipped empty questions, so
                // finalIndex can be used to index it directly.
                aryChecked = new String[aryQues.length];
                for(int index=0;index<aryQues.length;index++){
                    if(aryQues[index].equals("")){
                        continue;
                    }
                    View item_yes_no=getLayoutInflater().inflate(R.layout.radio_item,null);
                    TextView text_item = item_yes_no.findViewById(R.id.text_item);
                    text_item.setText(aryQues[index]);
                    RadioButton radio_yes=item_yes_no.findViewById(R.id.radio_yes);
                    final int finalIndex = index;
                    // Each radio button writes its answer into the slot for its own question; a
                    // question left untouched keeps a null slot.
                    radio_yes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            aryChecked[finalIndex] = "是";
                        }
                    });
                    RadioButton radio_no=item_yes_no.findViewById(R.id.radio_no);
                    radio_no.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            aryChecked[finalIndex] = "否";
                        }
                    });
                    layout_radio.addView(item_yes_no);
                }
            }

            ImageButton ib_add_photo=item_approving.findViewById(R.id.ib_add_photo);
            ib_add_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup starts the camera, gallery or file picker, whose results return
                    // through onActivityResult with TAKE_PHOTO, SELECT_PHOTO or SELECT_FILE.
                    new PopupPhotoWindow(FormApproveActivity.this, Const.MENU_CAMERA_PHOTO_FILE);
                }
            });

            layout_approval.addView(item_approving);
        }else if(state.equals("审批中")){
            TextView text_hint=findViewById(R.id.text_hint);
            text_hint.setText("审批中...");
        }
    }

    /**
     * Adds a checkbox for each person whose id has no checkbox yet, three to a row with equal
     * weights. For example, five new people give rows of 0-2 and 3-4, since a row is added when i
     * reaches 3 and the last one after the loop. i counts only added boxes, and even an empty list
     * adds one empty row.
     */
    private void addNextView(LinearLayout layout_next_checkbox, List<HashMap<String, String>> listNext,boolean isChecked) {
        LinearLayout linearLayout=new LinearLayout(this);
        int i=0;
        for(HashMap<String,String> map:listNext){
            boolean notExist=true;
            for(CheckBox checkBox:listCheckBox){
                HashMap<String,String> mapCK=(HashMap<String,String>)checkBox.getTag();
                if(map.get("id").equals(mapCK.get("id"))){
                    notExist=false;
                    break;
                }
            }
            if(!notExist){
                continue;
            }
            // Only rows after the first get full-width layout params with a top margin of 10; the
            // first row keeps the defaults.
            if (i % 3 == 0 && i > 0) {
                layout_next_checkbox.addView(linearLayout);
                linearLayout=new LinearLayout(this);
                LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin=10;
                linearLayout.setLayoutParams(layoutParams);
            }
            CheckBox checkBox_item = new CheckBox(this);
            checkBox_item.setText(map.get("name"));
            checkBox_item.setTag(map);
            if(isChecked){
                checkBox_item.setChecked(true);
            }
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            param.weight = 1;
            checkBox_item.setLayoutParams(param);
            listCheckBox.add(checkBox_item);
            linearLayout.addView(checkBox_item);
            i++;
        }
        layout_next_checkbox.addView(linearLayout);
    }

    private void btnAddNext_click() {
        Intent intent=new Intent(this,NextApprover.class);
        // The current approver string is passed to the picker; the result comes back with the
        // ADD_NEXT request code.
        intent.putExtra("approver",approver);
        startActivityForResult(intent,Const.ADD_NEXT);
    }

    private void downLoadAttach(String path) {
        // The server path is appended to the host to form the download URL.
        String httpUrl = Const.host + path;
        Intent intent = new Intent(this, DownLoadActivity.class);
        intent.putExtra("url", httpUrl);
        this.startActivity(intent);
    }

    private void withdraw(String url) {
        // The server replies with the plain text ok on success; any other reply is shown to the
        // user and the screen stays open.
        new HttpUtil().getNetData(this, url, bytes -> {
            String result=new String(bytes);
            if(result.equals("ok")){
                Toast.makeText(this,"撤回成功。",Toast.LENGTH_SHORT).show();
                Intent intent=new Intent();
                // WITHDRAW_OK tells the caller the item has left its list.
                setResult(Const.WITHDRAW_OK,intent);
                finish();
            }else {
                Toast.makeText(this,result,Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setButton() {
        String mode = getIntent().getStringExtra("mode");
        // Only the three listed modes produce buttons; any other mode leaves the form read-only.
        switch (mode){
            case "approving" :
                doIsApproving();
                break;
            case "approved" :
            case "myStart":
                // Withdraw is offered only when the server set isWithdraw to true.
                if(isWithdraw.equals("true")){
                    withdrawBtn();
                }
                break;
        }
    }

    private void doIsApproving() {
        LinearLayout layout_approving=findViewById(R.id.layout_approving);
        layout_approving.setVisibility(View.VISIBLE);

        editMyOpinion=findViewById(R.id.item_my_opinion);

        Button btn_yes=findViewById(R.id.btn_yes);
        btn_yes.setOnClickListener(v -> {
            boolean isChecked=false;
            for(CheckBox checkBox:listCheckBox){
                if(checkBox.isChecked()){
                    isChecked=true;
                    break;
                }
            }
            // The opinion is required only while its field is visible, and addApproval always
            // makes it visible in approving mode.
            if (editMyOpinion.getVisibility()==View.VISIBLE&&editMyOpinion.getText().toString().equals("")) {
                Toast.makeText(this, "审批意见不能为空。", Toast.LENGTH_SHORT).show();
            } else if(!isLast && team.equals("") && !isChecked){
                Toast.makeText(this, "请选择下一步审批人。", Toast.LENGTH_SHORT).show();
            } else {
                String url = Const.host + "/App/Flow/FormApprove.ashx?mode=yes&id=" + getIntent().getStringExtra("id");
                submit(url);
            }
        });

        Button btn_no=findViewById(R.id.btn_no);
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editMyOpinion=findViewById(R.id.item_my_opinion);
                if (editMyOpinion.getVisibility()==View.VISIBLE&&editMyOpinion.getText().toString().equals("")) {
                    Toast.makeText(FormApproveActivity.this, "审批意见不能为空。", Toast.LENGTH_SHORT).show();
                } else {
                    // Disagree and return both ask for confirmation first, since either one ends
                    // or sends back the flow; the negative buttons just close the dialog.
                    new AlertDialog.Builder(FormApproveActivity.this)
                            .setTitle("提示：")
                            .setMessage("您选择了不同意，该申请的审批流程将结束，请再次确认。")
                            .setPositiveButton("是，不同意", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String url = Const.host + "/App/Flow/FormApprove.ashx?mode=no&id=" + getIntent().getStringExtra("id");
                                            submit(url);
                                        }
                                    });
                                }
                            })
                            .setNegativeButton("否，我点错了", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {

                                }
                            })
                            .show();
                }
            }
        });

        Button btn_return=findViewById(R.id.btn_return);
        btn_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editMyOpinion=findViewById(R.id.item_my_opinion);
                if (editMyOpinion.getVisibility()==View.VISIBLE&&editMyOpinion.getText().toString().equals("")) {
                    Toast.makeText(FormApproveActivity.this, "审批意见不能为空。", Toast.LENGTH_SHORT).show();
                } else {
                    new AlertDialog.Builder(FormApproveActivity.this)
                            .setTitle("提示：")
                            .setMessage("您选择了退回，请再次确认。该申请将退回到发起人手中，发起人修改后可以再次提交。")
                            .setPositiveButton("是，退回", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String url = Const.host + "/App/Flow/FormApprove.ashx?mode=return&id=" + getIntent().getStringExtra("id");
                                            submit(url);
                                        }
                                    });
                                }
                            })
                            .setNegativeButton("否，我点错了", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            })
                            .show();
                }
            }
        });
    }

    private void withdrawBtn() {
        Button btn_withdraw=findViewById(R.id.btn_withdraw);
        btn_withdraw.setVisibility(View.VISIBLE);
        btn_withdraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(FormApproveActivity.this)
                        .setTitle("提示：")
                        .setMessage("该申请将撤回到您的手中，确定要撤回？")
                        .setPositiveButton("是", (dialog, i) -> {
                            runOnUiThread(() -> {
                                // lastApproveTime goes with the request, and submit sends it too.
                                String url = Const.host + "/App/Flow/FormApprove.ashx?mode=withdraw&id="
                                        + getIntent().getStringExtra("id")
                                        + "&lastApproveTime=" + lastApproveTime;
                                withdraw(url);
                            });
                        })
                        .setNegativeButton("不", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {

                            }
                        })
                        .show();
            }
        });
    }

    private void doAboutPhoto() {
        if(imageUri==null){
            return;
        }
        // A thumbnail up to 192 by 192 is built only for the preview; the full file goes through
        // submit.
        Bitmap bitmap = BitmapUtil.getSmallBitmap(this, imageUri, 192, 192);//压缩照片
        File file =IOUtil.getFileByUri(this,imageUri);
        // The pick is dropped when the Uri cannot be resolved to a file, so nothing is added to
        // uriList.
        if(file==null){
            return;
        }
        // 每个附件视图只操作自己的 Uri
        final Uri uri=imageUri;
        String fileName=file.getName();
        uriList.add(uri);
        mapFileName.put(uri,fileName);
        DeleteImageView deleteImageView=new DeleteImageView(this);
        deleteImageView.getImg().setImageBitmap(bitmap);
        final EditText editText=deleteImageView.getEdit();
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
                // Each edit of the name field replaces the stored upload name for this Uri, and
                // that name later decides image compression in submit.
                mapFileName.put(uri, editText.getText().toString());
            }
        });

        LinearLayout layout_approval=findViewById(R.id.layout_approval);
        // layout_new_attach exists only inside the approving view added by addApproval, so
        // attachments can be added only in approving mode.
        final LinearLayout layout_new_attach = layout_approval.findViewById(R.id.layout_new_attach);
        layout_new_attach.addView(deleteImageView);

        deleteImageView.setDeleteListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_new_attach.removeView(deleteImageView);
                // Only one occurrence is removed; if the same Uri was picked twice, its name stays
                // in the map for the remaining entry.
                uriList.remove(uri);
                if (!uriList.contains(uri))
                    mapFileName.remove(uri);
            }
        });


    }

    private void doAboutAttach() {
        if(imageUri==null){
            return;
        }
        // Files need a real path, because submit builds the upload File from the path again; a Uri
        // without one is ignored.
        String documentPath= IOUtil.getPathByUri(this,imageUri);
        if(documentPath==null){
            return;
        }
        // 每个附件视图只操作自己的 Uri
        final Uri uri=imageUri;
        File file=new File(documentPath);
        String oldName=file.getName();
        uriList.add(uri);
        mapFileName.put(uri,oldName);
        final View delFileView = getLayoutInflater().inflate(R.layout.file_delete_view,null);
        EditText edit_attach=delFileView.findViewById(R.id.edit_attach);
        edit_attach.setText(oldName);
        edit_attach.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mapFileName.put(uri,edit_attach.getText().toString());
            }
        });

        LinearLayout layout_approval=findViewById(R.id.layout_approval);
        final LinearLayout layout_new_attach = layout_approval.findViewById(R.id.layout_new_attach);

        ImageButton btn_delete=delFileView.findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_new_attach.removeView(delFileView);
                uriList.remove(uri);
                if (!uriList.contains(uri))
                    mapFileName.remove(uri);
            }
        });

        layout_new_attach.addView(delFileView);
    }

    /**
     * Builds the form fields and file arrays for the agree, disagree or return request and uploads
     * them. The outcome sets the activity result and always finishes the screen.
     */
    private void submit(String httpUrl) {
        HashMap<String,String> mapValue=new HashMap<>();

        StringBuilder chkCheck=new StringBuilder();
        String myOpinionBB="";
        // Answers are joined with semicolons and followed by an ampersand. For example, answers
        // yes and no with the text "ok" become "是;否&ok", which is the format addApproval parses.
        if(aryChecked!=null){
            for(String check:aryChecked){
                chkCheck.append(check).append(";");
            }
            if(chkCheck.toString().endsWith(";")){
                chkCheck= new StringBuilder(chkCheck.substring(0, chkCheck.length() - 1));
            }
            if(!chkCheck.toString().equals("")){
                myOpinionBB =chkCheck.toString()+"&";
            }
        }
        // Semicolons and ampersands in the typed text are replaced so they cannot be confused with
        // the answer separators.
        String myOpinionString=myOpinionBB+editMyOpinion.getText().toString().replace(';','。').replace('&',',');
        mapValue.put("myOpinion",myOpinionString);
        for(int i=0;i<listExistingAttach.size();i++){
            mapValue.put("attach"+(i+1),listExistingAttach.get(i));
        }

        File[] files = new File[0];
        String[] fileKeyNames = new String[0];
        if(uriList!=null){
            int count=uriList.size();
            files=new File[count];
            fileKeyNames=new String[count];
            // Files and names share one index, so the server receives each file with its edited
            // name. Image names are compressed through BitmapUtil, and other files are reopened
            // from their path.
            for(int i=0;i<count;i++){
                Uri uri=uriList.get(i);
                String fileName=mapFileName.get(uri);
                fileKeyNames[i]=fileName;
                if(fileName!=null){
                    fileName=fileName.toLowerCase();
                    if(fileName.endsWith(".jpg")||fileName.endsWith(".png")||fileName.endsWith(".jpeg")||fileName.endsWith(".bmp")){
                        files[i]=BitmapUtil.compressImage(this,uri,1);
                    }else{
                        String path=IOUtil.getPathByUri(this,uri);
                        files[i]=new File(path);
                    }
                }
            }
        }

        // Every checked box adds its id to next. Boxes created from the staff picker also add an
        // id#departName pair to nextDepart, for example "7#D". The leading commas are stripped
        // afterward, so "7,9" rather than ",7,9" is sent.
        StringBuilder strNext= new StringBuilder();
        StringBuilder strNextDepart= new StringBuilder();
        for(CheckBox checkBox:listCheckBox){
            if(checkBox.isChecked()){
                HashMap<String,String> mapCK=(HashMap<String,String>)checkBox.getTag();
                strNext.append(",").append(mapCK.get("id"));
                if(mapCK.containsKey("departName")){
                    strNextDepart.append(",").append(mapCK.get("id")).append("#").append(mapCK.get("departName"));
                }
            }
        }
        if(strNext.toString().startsWith(",")){
            strNext = new StringBuilder(strNext.substring(1));
        }
        if(strNextDepart.toString().startsWith(",")){
            strNextDepart= new StringBuilder(strNextDepart.substring(1));
        }
        mapValue.put("next",strNext.toString());
        mapValue.put("nextDepart",strNextDepart.toString());
        // The approve-again box is sent as the text true or false.
        if(ckb_again.isChecked()){
            mapValue.put("isApproveAgain","true");
        }else{
            mapValue.put("isApproveAgain","false");
        }
        mapValue.put("lastApproveTime",lastApproveTime);

        // The form is hidden behind the progress view while the upload runs, and the callback then
        // finishes the activity.
        ViewUtil.showProgress(this,layout_root,progress,true);
        new HttpUtil().uploadFiles(this,httpUrl,files,fileKeyNames,mapValue,false,s -> {
            if(s.equals("ok")){
                Toast.makeText(FormApproveActivity.this,"提交成功。",Toast.LENGTH_SHORT).show();
                Intent intent=new Intent();
                intent.putExtra("position",getIntent().getIntExtra("position",-1));
                setResult(Const.APPROVE_OK,intent);
            }else{
                Toast.makeText(FormApproveActivity.this,s,Toast.LENGTH_LONG).show();
                Intent intent=new Intent();
                // A reply mentioning withdrawal is reported with the same APPROVE_OK and position
                // as success, so the caller updates that row; other failures return
                // APPROVE_CANCEL.
                if(s.contains("撤回")){
                    intent.putExtra("position",getIntent().getIntExtra("position",-1));
                    setResult(Const.APPROVE_OK,intent);
                }else {
                    setResult(Const.APPROVE_CANCEL, intent);
                }
            }
            finish();
        });
    }
}
