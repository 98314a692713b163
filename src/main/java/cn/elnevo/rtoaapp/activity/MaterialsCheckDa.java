/*
 * Lets the user add or edit one material stocktake record for a project by picking a material, a
 * date and an actual quantity. The expected quantity is fetched from the server, the deviation
 * between the two is shown, and the record is then posted. In update mode onCreate loads the
 * existing record by id and readJSONObject fills every field. In insert mode the date defaults to
 * today and nothing loads until a material is chosen; choosing one or changing the date calls
 * getCalculation, whose reply sets the expected quantity. Every edit of the actual amount
 * recomputes the deviation through computeDeviation, and submit posts the fields, returning result
 * code 20 to the caller on an "ok" reply.
 */
package cn.elnevo.rtoaapp.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.DialogUtil;
import cn.elnevo.rtoaapp.utils.HttpUtil;
import cn.elnevo.rtoaapp.utils.PublicUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MaterialsCheckDa extends AppCompatActivity {

    /**
     * Request code for launching the material picker.
     */
    private final int codeSelect = 1;
    private View progress;
    private ConstraintLayout layout_root;
    private TextView text_material, text_unit, text_calculation, text_deviation;
    private EditText edit_actual;
    private TextView text_date_value;
    /**
     * pid and mode come from the launching intent; id is only read in update mode, where it is
     * used both to load and to update the record.
     */
    private String pid, mode, id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_materials_check_da);

        pid = getIntent().getStringExtra("projectID");
        mode = getIntent().getStringExtra("mode");
        // Stays empty in insert mode, which getNetData treats as nothing to load, so it simply
        // reveals the form.
        String url = "";

        ActionBar actionBar = getSupportActionBar();
        String title = "";
        if (actionBar != null) {
            // Only "insert" and "update" set a title; for any other mode initView also wires no
            // listeners, so the form stays read-only.
            if (mode.equals("insert")) {
                title = "添加材料盘点";
            } else if (mode.equals("update")) {
                title = "修改材料盘点";
                id = getIntent().getStringExtra("id");
                url = Const.host + "/App/Project/Materials.ashx?mode=selectCheck&pid=" + pid + "&id=" + id;
            }
            actionBar.setTitle(title);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // initView must run before getNetData, because getNetData toggles the progress and root
        // views that initView looks up.
        initView();

        getNetData(url);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 21 marks a material chosen in MaterialsSelect. The chosen id is kept as the
        // tag of text_material, so submit and getCalculation can read it apart from the displayed
        // name.
        if (requestCode == codeSelect && resultCode == Const.SELECT_OK){
            String materialID, material, unit;
            materialID = data.getStringExtra("materialID");
            material = data.getStringExtra("material");
            unit = data.getStringExtra("unit");

            text_material.setText(material);
            text_material.setTag(materialID);
            text_unit.setText(unit);
            // A new material changes the expected quantity, so it is fetched again for the current
            // date.
            getCalculation();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressLint("SetTextI18n")
    private void initView(){
        progress = findViewById(R.id.progress);
        layout_root = findViewById(R.id.layout_root);
        text_material = findViewById(R.id.text_material);
        text_unit = findViewById(R.id.text_unit);
        text_calculation = findViewById(R.id.edit_calculation);
        edit_actual = findViewById(R.id.edit_actual);
        text_deviation = findViewById(R.id.text_deviation);

        text_date_value = findViewById(R.id.text_date_value);
        ConstraintLayout layout_date = findViewById(R.id.layout_date);
        TextView text_date_more = findViewById(R.id.text_date_more);

        LinearLayout layout_button = findViewById(R.id.layout_button);
        Button button_submit = layout_button.findViewById(R.id.button_submit);

        // The form stays hidden behind the progress view until getNetData or readJSONObject
        // reveals it.
        layout_root.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

        if (mode.equals("insert") || mode.equals("update")) {

            if (mode.equals("insert")){
                // Insert mode defaults the stocktake date to today, in the same yyyy-MM-dd text
                // that is later sent as doDate.
                @SuppressLint("SimpleDateFormat") SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                String date = ymd.format(new Date(System.currentTimeMillis()));
                text_date_value.setText(date);
            }

            text_material.setOnClickListener(view -> {
                Intent intent = new Intent(MaterialsCheckDa.this, MaterialsSelect.class);
                intent.putExtra("projectID", pid);
                startActivityForResult(intent, codeSelect);
            });

            edit_actual.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
                // Recomputes the deviation on every edit, so the deviation always follows the
                // current actual amount.
                @Override
                public void afterTextChanged(Editable s) { computeDeviation(); }
            });

            // One button_click handler serves both the date row and the submit button; onClick
            // tells them apart by view id.
            layout_date.setOnClickListener(new button_click());

            text_date_more.setVisibility(View.VISIBLE);
            text_date_value.setTextColor(Color.parseColor("#499BF7"));
            layout_button.setVisibility(View.VISIBLE);
            button_submit.setOnClickListener(new button_click());
        }
    }


    /**
     * Needs both a date and a material id. If either is empty, no request is made and the expected
     * quantity keeps its old value.
     */
    private void getCalculation() {
        String doDate, materialID;
        doDate = text_date_value.getText().toString();
        materialID = text_material.getTag().toString();
        if (doDate.equals("") || materialID.equals("")) return;
        // The reply goes through getNetData to readJSONObject, which sets the calculation and
        // recomputes the deviation.
        String url = Const.host + "/App/Project/Materials.ashx?mode=calculation&pid=" + pid + "&materialID=" + materialID + "&doDate=" + doDate;
        getNetData(url);
    }

    /**
     * An empty url means there is nothing to load, so the form is shown at once. Otherwise the
     * reply bytes are parsed as one JSON object and handed to readJSONObject; a parse error only
     * prints a stack trace and leaves the progress view up.
     */
    private void getNetData(String url){
        if (url.equals("")){
            progress.setVisibility(View.GONE);
            layout_root.setVisibility(View.VISIBLE);
            return;
        }
        new HttpUtil().getNetData(this, url, bytes ->{
            try {
                JSONObject jsonObject = new JSONObject(new String(bytes));
                readJSONObject(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    @SuppressLint("SetTextI18n")
    private void readJSONObject(JSONObject jsonObject){
        try {
            // The stored record (update mode's first load) fills every field and keeps materialID
            // as the tag, just as onActivityResult does.
            if (jsonObject.has("material")){
                text_material.setText(jsonObject.getString("material"));
                text_material.setTag(jsonObject.getString("materialID"));
                text_unit.setText(jsonObject.getString("unit"));
                text_calculation.setText(jsonObject.getString("calculation"));
                edit_actual.setText(jsonObject.getString("actual"));
                text_deviation.setText(jsonObject.getString("deviation"));
                text_date_value.setText(jsonObject.getString("doDate"));
            }else {
                // A calculation reply, in either mode; a failed calculation is reported through an
                // "err" key. It is shown as a toast and the expected quantity is left unchanged.
                if (jsonObject.has("err")) Toast.makeText(this, jsonObject.getString("err"), Toast.LENGTH_LONG).show();
                else {
                    text_calculation.setText(jsonObject.getString("calculation"));
                    computeDeviation();
                }
            }
            // Reached after any successful read, so the first load and later calculation replies
            // both end with the form visible.
            progress.setVisibility(View.GONE);
            layout_root.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("SetTextI18n")
    private void computeDeviation(){
        String calculation, actual;
        calculation = text_calculation.getText().toString();
        actual = edit_actual.getText().toString();
        if (PublicUtil.isNumeric(calculation) && PublicUtil.isNumeric(actual)){
            double double_deviation;
            double_deviation = Double.parseDouble(actual) - Double.parseDouble(calculation);
            text_deviation.setText(String.valueOf(double_deviation));
        }else text_deviation.setText("");
    }

    private class button_click implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.layout_date){
                // Once the date dialog has set text_date_value, the callback fetches the expected
                // quantity for the new date.
                DialogUtil.showDateDialog(MaterialsCheckDa.this, text_date_value, 3, () -> getCalculation());
            }else if (v.getId() == R.id.button_submit){

                // All four values must be non-empty before submitting; the deviation is not
                // checked because computeDeviation derives it.
                if (text_material.getTag().toString().equals("") ||
                        text_date_value.getText().toString().equals("") ||
                        text_calculation.getText().toString().equals("") ||
                        edit_actual.getText().toString().equals("")){
                    Toast.makeText(MaterialsCheckDa.this, "请将内容填写完整！", Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the actual amount is checked for being numeric here.
                if (!PublicUtil.isNumeric(edit_actual.getText().toString())) {
                    Toast.makeText(MaterialsCheckDa.this, "只能输入数字！", Toast.LENGTH_LONG).show();
                    return;
                }
                submit();
            }
        }
    }

    private void submit(){
        String url;
        // insertCheck creates a record under the project; any other mode posts updateCheck with
        // the id read in onCreate.
        if (mode.equals("insert")){
            url = Const.host + "/App/Project/Materials.ashx?mode=insertCheck&pid=" + pid;
        }else {
            url = Const.host + "/App/Project/Materials.ashx?mode=updateCheck&pid=" + pid + "&id=" + id;
        }

        HashMap<String, String> params = new HashMap<>();

        // The material id comes from the tag, not from the displayed name.
        params.put("materialID", text_material.getTag().toString());
        params.put("doDate", text_date_value.getText().toString());
        params.put("calculation", text_calculation.getText().toString());
        params.put("actual", edit_actual.getText().toString());
        params.put("deviation", text_deviation.getText().toString());

        new HttpUtil().postNetData(this, url, params, str -> {
            // A plain "ok" reply means success, and result code 20 tells the caller to reload its
            // list. Any other reply text is shown as the error.
            if (str.equals("ok")){
                Toast.makeText(this, "提交成功。", Toast.LENGTH_SHORT).show();
                setResult(Const.SUBMIT_OK, new Intent());
                finish();
            }else Toast.makeText(this, str, Toast.LENGTH_LONG).show();
        });
    }
}
