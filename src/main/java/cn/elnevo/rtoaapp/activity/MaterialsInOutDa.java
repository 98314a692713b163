/*
 * Adds or edits one material movement for a project. onCreate reads projectID, mode and direction
 * from the extras. In update mode it loads the existing record into the form; otherwise it sets
 * the date to today and shows the form at once. The material is picked in MaterialsSelect, whose
 * reply fills the material text, its tag (the material ID) and the unit. submit validates the
 * fields and posts them to insertInOut or updateInOut, and finishes with Const.SUBMIT_OK when the
 * server answers "ok".
 */
package cn.elnevo.rtoaapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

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

/**
 * Adds (mode "insert") or edits (mode "update" + "id") one material receipt or issue of a project
 * (extras "projectID", "direction" in|out); an "ok" reply returns result 20.
 */
public class MaterialsInOutDa extends AppCompatActivity {
    private View progress, layout_root;
    private TextView text_material, text_unit, text_date_value;
    private EditText edit_quantity, edit_recipient;
    /**
     * pid, mode and direction come from the extras. id is set only in update mode and stays null
     * otherwise.
     */
    private String pid, mode, id, direction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_materials_in_out_da);

        pid = getIntent().getStringExtra("projectID");
        mode = getIntent().getStringExtra("mode");
        direction = getIntent().getStringExtra("direction");
        // Any direction other than "in", including a missing one, gives the 出库 title.
        String txtDirection = "in".equals(direction) ? "入库" : "出库";
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(("update".equals(mode) ? "修改材料" : "添加材料") + txtDirection);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        progress = findViewById(R.id.progress);
        layout_root = findViewById(R.id.layout_root);
        text_material = findViewById(R.id.text_material);
        text_unit = findViewById(R.id.text_unit);
        text_date_value = findViewById(R.id.text_date_value);
        edit_quantity = findViewById(R.id.edit_quantity);
        edit_recipient = findViewById(R.id.edit_recipient);
        // For receipts the recipient row is hidden, but submit still sends whatever text the
        // hidden field holds.
        if ("in".equals(direction)) findViewById(R.id.layout_recipient).setVisibility(View.GONE);

        text_material.setOnClickListener(v -> {
            Intent intent = new Intent(MaterialsInOutDa.this, MaterialsSelect.class);
            intent.putExtra("projectID", pid);
            startActivityForResult(intent, 1);
        });
        findViewById(R.id.layout_date).setOnClickListener(v -> DialogUtil.showDateDialog(this, text_date_value, 3, () -> { }));
        findViewById(R.id.button_submit).setOnClickListener(v -> submit());

        // The loaded material ID is kept in the text view's tag, the same place the
        // MaterialsSelect result goes, so submit reads a single source in both modes.
        if ("update".equals(mode)) {
            id = getIntent().getStringExtra("id");
            String url = Const.host + "/App/Project/Materials.ashx?mode=selectInOut&pid=" + pid + "&id=" + id;
            new HttpUtil().getNetData(this, url, bytes -> {
                try {
                    JSONObject jsonObject = new JSONObject(new String(bytes));
                    text_material.setText(jsonObject.getString("material"));
                    text_material.setTag(jsonObject.getString("materialID"));
                    text_unit.setText(jsonObject.getString("unit"));
                    edit_quantity.setText(jsonObject.getString("quantity"));
                    // optString returns "" when the reply has no recipient. The other keys are
                    // required, and a missing one throws, which leads to the toast.
                    edit_recipient.setText(jsonObject.optString("recipient"));
                    text_date_value.setText(jsonObject.getString("doDate"));
                } catch (JSONException e) {
                    Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            text_date_value.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()));
            progress.setVisibility(View.GONE);
            layout_root.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a Const.SELECT_OK reply to request 1 is used. Backing out of the picker leaves the
        // form unchanged.
        if (requestCode == 1 && resultCode == Const.SELECT_OK) {
            text_material.setText(data.getStringExtra("material"));
            text_material.setTag(data.getStringExtra("materialID"));
            text_unit.setText(data.getStringExtra("unit"));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void submit() {
        String quantity = edit_quantity.getText().toString();
        String recipient = edit_recipient.getText().toString();
        // Every field must be non-empty, and the recipient counts only when the direction is
        // "out".
        if (text_material.getTag().toString().equals("") || quantity.equals("")
                || text_date_value.getText().toString().equals("") || ("out".equals(direction) && recipient.equals(""))) {
            Toast.makeText(this, "请将内容填写完整！", Toast.LENGTH_LONG).show();
            return;
        }
        if (!PublicUtil.isNumeric(quantity)) {
            Toast.makeText(this, "只能输入数字！", Toast.LENGTH_LONG).show();
            return;
        }
        // In update mode this builds mode=updateInOut&id=<id>, otherwise mode=insertInOut. In both
        // cases pid and direction follow.
        String url = Const.host + "/App/Project/Materials.ashx?mode=" + ("update".equals(mode) ? "updateInOut&id=" + id : "insertInOut")
                + "&pid=" + pid + "&direction=" + direction;
        HashMap<String, String> params = new HashMap<>();
        params.put("materialID", text_material.getTag().toString());
        params.put("quantity", quantity);
        params.put("doDate", text_date_value.getText().toString());
        params.put("recipient", recipient);
        new HttpUtil().postNetData(this, url, params, str -> {
            // Any reply other than exactly "ok" is shown as the error text, and the screen stays
            // open.
            if (str.equals("ok")) {
                Toast.makeText(this, "提交成功。", Toast.LENGTH_SHORT).show();
                setResult(Const.SUBMIT_OK, new Intent());
                finish();
            } else Toast.makeText(this, str, Toast.LENGTH_LONG).show();
        });
    }
}
