/*
 * Lists workflow items for the "mode" extra. The JSON array is turned into maps shown by a
 * two-line SimpleAdapter. A tap opens the form, contract, news or salary screen that matches the
 * item's type. Returned flows in mode "myStart" open in the matching edit screen. onActivityResult
 * either drops the handled row or reloads the whole list, then refreshes the "approve" to-do
 * count.
 */
package cn.elnevo.rtoaapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.DialogUtil;
import cn.elnevo.rtoaapp.utils.HttpUtil;
import cn.elnevo.rtoaapp.utils.PushMessage;
import cn.elnevo.rtoaapp.utils.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlowListActivity extends AppCompatActivity {
    private View progress, layout_root;
    /**
     * Each map holds id, title, type, ttype, state and a combined "info" line for the second text
     * row.
     */
    private final List<HashMap<String, String>> listFlow = new ArrayList<>();
    private SimpleAdapter mAdapter;
    private String mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flow_list);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(getIntent().getStringExtra("title"));
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }
        mode = getIntent().getStringExtra("mode");
        progress = findViewById(R.id.progress);
        layout_root = findViewById(R.id.layout_root);
        ListView listView = findViewById(R.id.list_flow);
        listView.setEmptyView(findViewById(R.id.text_empty));
        mAdapter = new SimpleAdapter(this, listFlow, android.R.layout.simple_list_item_2,
                new String[]{"title", "info"}, new int[]{android.R.id.text1, android.R.id.text2});
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> openFlow(position));
        getNetData();
    }

    //菜单栏
    public boolean onOptionsItemSelected(MenuItem mi) {
        if (mi.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(mi);
    }

    //获取流程列表
    private void getNetData() {
        // Shows the progress view over layout_root before the request starts.
        ViewUtil.showProgress(this, layout_root, progress, true);
        String url = Const.host + "/App/Flow/FlowList.ashx?mode=" + mode;
        new HttpUtil().getNetData(this, url, data -> {
            try {
                JSONArray array = new JSONArray(new String(data));
                // Cleared before refilling, so a reload replaces the rows instead of appending
                // duplicates.
                listFlow.clear();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    for (String key : new String[]{"id", "title", "type", "ttype", "state"})
                        map.put(key, obj.getString(key));
                    // The second line reads, for example, "name  date  state", with two spaces
                    // between the parts.
                    map.put("info", obj.getString("name") + "  " + obj.getString("date") + "  " + obj.getString("state"));
                    listFlow.add(map);
                }
                mAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                new DialogUtil().errorShow(this, e.toString());
            }
        });
    }

    //打开流程：退回或撤回的本人流程重新编辑，其余审批或查看
    private void openFlow(int position) {
        HashMap<String, String> map = listFlow.get(position);
        String state = map.get("state");
        // Only in mode "myStart", and only for state "退回" or "撤回", does an item count as a draft
        // to be edited again.
        boolean isDraft = mode.equals("myStart") && (state.equals("退回") || state.equals("撤回"));
        Class<?> cls;
        // Unknown types return without opening anything.
        switch (map.get("type")) {
            case Const.FLOW_TYPE_FORM:
                cls = isDraft ? FormNewActivity.class : FormApproveActivity.class;
                break;
            case Const.FLOW_TYPE_CONTRACT:
            case Const.FLOW_TYPE_SCHEME:
            case Const.FLOW_TYPE_TASK:
            case Const.FLOW_TYPE_SUPPLIER:
                cls = isDraft ? ContractNewActivity.class : ContractApproveActivity.class;
                break;
            case Const.FLOW_TYPE_NEWS:
                cls = isDraft ? InfoNewActivity.class : InfoApproveActivity.class;
                break;
            case Const.FLOW_TYPE_SALARY:
                // Salary items open the same screen whether or not they count as a draft.
                cls = Salary.class;
                break;
            default:
                return;
        }
        Intent intent = new Intent(this, cls);
        intent.putExtra("id", map.get("id"));
        intent.putExtra("mode", mode);
        intent.putExtra("title", map.get("title"));
        intent.putExtra("ttype", map.get("ttype"));
        // The row position travels with the intent, so the result can name the row to remove.
        intent.putExtra("position", position);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Approvals remove the returned row, or reload when the position is missing or out of
        // range. Withdrawals and drafts reload. Any other result returns before the to-do refresh.
        switch (resultCode) {
            case Const.APPROVE_OK:
            case Const.CONTRACT_APPROVE_OK:
                int position = data == null ? -1 : data.getIntExtra("position", -1);
                if (position >= 0 && position < listFlow.size()) {
                    listFlow.remove(position);
                    mAdapter.notifyDataSetChanged();
                } else getNetData();
                break;
            case Const.WITHDRAW_OK:
            case Const.DRAFT_OK:
                getNetData();
                break;
            default:
                return;
        }
        // Runs only after one of the handled results above.
        PushMessage.getToDo(this, "approve", View.GONE);
    }
}
