/*
 * Builds the workbench screen from a server response as titled grids of tiles that open other
 * screens. onCreateView sets up the toolbar, stores the progress bar and root layout, then starts
 * an HTTP request. The response body is parsed as JSON, and readJSONObject inflates one titled
 * grid per section and fills it with title and image entries. Each grid's click listener reads the
 * tapped entry's title and opens the matching activity, mostly ProjectSelectActivity with mode,
 * privilegeType and from extras. The progress bar is hidden and the root layout shown only once
 * every section has been added without a JSON error.
 */
package cn.elnevo.rtoaapp.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.activity.AttendanceActivity;
import cn.elnevo.rtoaapp.activity.ConstructionLogActivity;
import cn.elnevo.rtoaapp.activity.MixOutputActivity;
import cn.elnevo.rtoaapp.activity.MixOutputTotalActivity;
import cn.elnevo.rtoaapp.activity.ProjectSelectActivity;
import cn.elnevo.rtoaapp.adapter.GridViewAdapter;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.BitmapUtil;
import cn.elnevo.rtoaapp.utils.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentWorkbench extends Fragment {

    /**
     * Shown while the request runs; readJSONObject sets it to GONE only after all sections parse.
     */
    private ProgressBar progress;
    /**
     * Container that receives one inflated section view per JSON section, in the same order as the
     * response array.
     */
    private LinearLayout layout_root;
    /**
     * One item list per section, appended in section order. Each inner map holds "title" and
     * either "imageName" or "image".
     */
    private List<List<HashMap<String, Object>>> listGrid = new ArrayList<>();
    /**
     * Adapters kept in the same order as listGrid, so index k in both lists refers to the k-th
     * section added to layout_root.
     */
    private List<GridViewAdapter> listAdapter = new ArrayList<>();

    /**
     * Inflates the layout and wires the toolbar; requireNonNull throws if the fragment has no
     * activity at this point, because the cast to AppCompatActivity needs one.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_workbench, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) Objects.requireNonNull(getActivity())).setSupportActionBar(toolbar);
        // Lets this fragment add items to the options menu of the action bar that the toolbar now
        // backs.
        setHasOptionsMenu(true);
        // Set after setSupportActionBar, which applies the activity's title to the toolbar, so
        // this title is the one that stays.
        toolbar.setTitle("日常工作");

        progress = view.findViewById(R.id.progress);
        layout_root = view.findViewById(R.id.layout_root);

        // Runs after progress and layout_root are assigned, because the response callback writes
        // to both.
        initView();

        return view;
    }

    /**
     * Requests the workbench definition from Const.host and hands the raw bytes to readJSONObject
     * once HttpUtil calls getBytes. No view changes happen here; they all follow from the
     * callback.
     */
    private void initView() {
        String url = Const.host + "/App/Fragment.ashx?mode=workbench";
        HttpUtil http = new HttpUtil();
        http.getNetData(getActivity(), url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] data) {
                // Decodes with the platform default charset, which is UTF-8 on Android, so section
                // and item titles arrive as the server encoded them in UTF-8.
                String s = new String(data);
                try {
                    JSONObject json = new JSONObject(s);
                    readJSONObject(json);
                } catch (JSONException e) {
                    // A body that is not a JSON object ends here: nothing is added, and the
                    // progress bar keeps showing.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Expects {"workbench":[{"section":..., "item":[{"title":..., "image":...}, ...]}, ...]}. For
     * example, two sections with 3 and 2 items add two grid views to layout_root, and listGrid and
     * listAdapter each end up with two entries of sizes 3 and 2.
     */
    private void readJSONObject(JSONObject json) {
        // The response can arrive after the fragment has left its activity; without one there is
        // no inflater and no context for the Intents, so the response is dropped.
        if (getActivity() == null) {
            return;
        }
        // One try covers every section. A missing key or wrong type in section k keeps sections
        // before k on screen, but the progress bar stays visible and the root layout's visibility
        // is left unchanged.
        try {
            JSONArray array = json.getJSONArray("workbench");
            for (int index = 0; index < array.length(); index++) {
                JSONObject sectionObj = array.getJSONObject(index);
                String section = sectionObj.getString("section");
                // Inflated without a parent, so the root's layout_ attributes are not applied;
                // addView below gives the view the layout's default parameters instead.
                View view = getActivity().getLayoutInflater().inflate(R.layout.workbench_gridview, null);
                TextView text = view.findViewById(R.id.text_section);
                text.setText(section);

                // A new list for each section, captured by this section's click listener and
                // adapter. Taps in one grid therefore only ever resolve against that grid's items.
                final List<HashMap<String, Object>> listGridItem = new ArrayList<>();
                JSONArray itemArray = sectionObj.getJSONArray("item");
                for (int i = 0; i < itemArray.length(); i++) {
                    JSONObject itemObj = itemArray.getJSONObject(i);
                    HashMap<String, Object> map = new HashMap<>();
                    // getString throws JSONException when the key is missing, so every map that
                    // reaches a list has a non-null title.
                    map.put("title", itemObj.getString("title"));

                    // "wb_" names refer to bundled mipmap resources; anything else is Base64 image data
                    String img = itemObj.getString("image");
                    // A "wb_" name that matches no bundled resource is kept as a name too;
                    // GridViewAdapter shows its default drawable for it.
                    if (img.startsWith("wb_")) {
                        map.put("imageName", img);
                    } else {
                        // Base64.DEFAULT accepts line breaks in the encoded text. Malformed Base64
                        // raises IllegalArgumentException, which the JSONException handlers do not
                        // catch.
                        byte[] imageBytes = Base64.decode(img.getBytes(), Base64.DEFAULT);
                        Bitmap bm = BitmapUtil.byteToBitmap(imageBytes);
                        map.put("image", bm);
                    }
                    listGridItem.add(map);
                }

                GridView grid = view.findViewById(R.id.grid_section);
                // Dispatch goes by the item's title, not its position, so the server can reorder
                // or regroup tiles without affecting where each one leads.
                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // position is the tapped index in this grid's adapter, which wraps
                        // listGridItem itself, so get(position) returns the tapped map.
                        String title = Objects.requireNonNull(listGridItem.get(position).get("title")).toString();
                        // Titles are compared with String.equals. A title that matches no case
                        // does nothing, so a tile the server adds without a case here is shown but
                        // inert.
                        switch (title) {
                            // Opens the log editor directly in insert mode; it needs no project
                            // choice first.
                            case "添加日志": {
                                Intent intent = new Intent(getActivity(), ConstructionLogActivity.class);
                                intent.putExtra("mode", "insert");
                                startActivity(intent);
                            }
                            break;
                            case "修改日志": {
                                // Most tiles go through ProjectSelectActivity. mode chooses
                                // insert, update or show; privilegeType is "doc" for the log tiles
                                // and "factor" for the rest; from names the feature to open once a
                                // project is picked.
                                Intent intent = new Intent(getActivity(), ProjectSelectActivity.class);
                                intent.putExtra("mode", "update");
                                intent.putExtra("privilegeType", "doc");
                                intent.putExtra("from", "doc");
                                startActivity(intent);
                            }
                            break;
                            case "查看日志": {
                                Intent intent = new Intent(getActivity(), ProjectSelectActivity.class);
                                intent.putExtra("mode", "show");
                                intent.putExtra("privilegeType", "doc");
                                intent.putExtra("from", "doc");
                                startActivity(intent);
                            }
                            break;
                            case "添加出料": {
                                // The output entry screen opens in insert mode without passing
                                // through project selection.
                                Intent intent = new Intent(getActivity(), MixOutputActivity.class);
                                intent.putExtra("mode", "insert");
                                startActivity(intent);
                            }
                            break;
                            case "出料统计": {
                                // Opens the totals screen with no extras, so it gets no mode,
                                // privilegeType or from.
                                Intent intent = new Intent(getActivity(), MixOutputTotalActivity.class);
                                startActivity(intent);
                            }
                            break;
                            case "添加核查": {
                                // Both check tiles share from "check"; only mode differs, insert
                                // here and update below.
                                Intent intent = new Intent(getActivity(), ProjectSelectActivity.class);
                                intent.putExtra("mode", "insert");
                                intent.putExtra("privilegeType", "factor");
                                intent.putExtra("from", "check");
                                startActivity(intent);
                            }
                            break;
                            case "修改核查": {
                                Intent intent = new Intent(getActivity(), ProjectSelectActivity.class);
                                intent.putExtra("mode", "update");
                                intent.putExtra("privilegeType", "factor");
                                intent.putExtra("from", "check");
                                startActivity(intent);
                            }
                            break;
                            case "人机修改": {
                                // Uses the same privilegeType and mode as the update-check case
                                // above; only from differs, "factor" instead of "check".
                                Intent intent = new Intent(getActivity(), ProjectSelectActivity.class);
                                intent.putExtra("mode", "update");
                                intent.putExtra("privilegeType", "factor");
                                intent.putExtra("from", "factor");
                                startActivity(intent);
                            }
                            break;

                            case "人机统计": {
                                Intent intent = new Intent(getActivity(), ProjectSelectActivity.class);
                                intent.putExtra("mode", "show");
                                intent.putExtra("privilegeType", "factor");
                                intent.putExtra("from", "factor");
                                startActivity(intent);
                            }
                            break;
                            case "工人进场": {
                                // This case and the next build identical intents, so both titles
                                // lead to the same screen. The two workerOut cases below pair up
                                // the same way.
                                Intent intent = new Intent(getActivity(), ProjectSelectActivity.class);
                                intent.putExtra("privilegeType", "factor");
                                intent.putExtra("from", "workerIn");
                                intent.putExtra("mode", "show");
                                startActivity(intent);
                            }
                            break;
                            case "民工进场": {
                                Intent intent = new Intent(getActivity(), ProjectSelectActivity.class);
                                intent.putExtra("privilegeType", "factor");
                                intent.putExtra("from", "workerIn");
                                intent.putExtra("mode", "show");
                                startActivity(intent);
                            }
                            break;
                            case "工人退场": {
                                Intent intent = new Intent(getActivity(), ProjectSelectActivity.class);
                                intent.putExtra("privilegeType", "factor");
                                intent.putExtra("from", "workerOut");
                                intent.putExtra("mode", "show");
                                startActivity(intent);
                            }
                            break;
                            case "民工退场": {
                                Intent intent = new Intent(getActivity(), ProjectSelectActivity.class);
                                intent.putExtra("privilegeType", "factor");
                                intent.putExtra("from", "workerOut");
                                intent.putExtra("mode", "show");
                                startActivity(intent);
                            }
                            break;
                            case "民工工时": {
                                Intent intent = new Intent(getActivity(), ProjectSelectActivity.class);
                                intent.putExtra("privilegeType", "factor");
                                intent.putExtra("from", "workerTime");
                                intent.putExtra("mode", "show");
                                startActivity(intent);
                            }
                            break;
                            case "民工考勤": {
                                Intent intent = new Intent(getActivity(), ProjectSelectActivity.class);
                                intent.putExtra("privilegeType", "factor");
                                intent.putExtra("from", "attendance");
                                intent.putExtra("mode", "show");
                                startActivity(intent);
                            }
                            break;
                            case "员工考勤": {
                                // Staff attendance opens AttendanceActivity directly with no
                                // extras, unlike the labourer attendance tile above, which goes
                                // through project selection with from "attendance".
                                Intent intent = new Intent(getActivity(), AttendanceActivity.class);
                                startActivity(intent);
                            }
                            break;
                            case "机械进场": {
                                // The machine and materials tiles below all use privilegeType
                                // "factor" and mode "show"; only from changes per tile.
                                Intent intent = new Intent(getActivity(), ProjectSelectActivity.class);
                                intent.putExtra("privilegeType", "factor");
                                intent.putExtra("from", "machineIn");
                                intent.putExtra("mode", "show");
                                startActivity(intent);
                            }
                            break;
                            case "机械退场": {
                                Intent intent = new Intent(getActivity(), ProjectSelectActivity.class);
                                intent.putExtra("privilegeType", "factor");
                                intent.putExtra("from", "machineOut");
                                intent.putExtra("mode", "show");
                                startActivity(intent);
                            }
                            break;
                            case "机械台班": {
                                Intent intent = new Intent(getActivity(), ProjectSelectActivity.class);
                                intent.putExtra("privilegeType", "factor");
                                intent.putExtra("from", "machineTime");
                                intent.putExtra("mode", "show");
                                startActivity(intent);
                            }
                            break;
                            case "机械核查": {
                                Intent intent = new Intent(getActivity(), ProjectSelectActivity.class);
                                intent.putExtra("privilegeType", "factor");
                                intent.putExtra("from", "machineCheck");
                                intent.putExtra("mode", "show");
                                startActivity(intent);
                            }
                            break;
                            case "材料入库": {
                                Intent intent = new Intent(getActivity(), ProjectSelectActivity.class);
                                intent.putExtra("privilegeType", "factor");
                                intent.putExtra("from", "materialsIn");
                                intent.putExtra("mode", "show");
                                startActivity(intent);
                            }
                            break;
                            case "材料出库": {
                                Intent intent = new Intent(getActivity(), ProjectSelectActivity.class);
                                intent.putExtra("privilegeType", "factor");
                                intent.putExtra("from", "materialsOut");
                                intent.putExtra("mode", "show");
                                startActivity(intent);
                            }
                            break;
                            case "材料库存": {
                                Intent intent = new Intent(getActivity(), ProjectSelectActivity.class);
                                intent.putExtra("privilegeType", "factor");
                                intent.putExtra("from", "materialsInventory");
                                intent.putExtra("mode", "show");
                                startActivity(intent);
                            }
                            break;
                            case "材料盘点": {
                                Intent intent = new Intent(getActivity(), ProjectSelectActivity.class);
                                intent.putExtra("privilegeType", "factor");
                                intent.putExtra("from", "materialsCheck");
                                intent.putExtra("mode", "show");
                                startActivity(intent);
                            }
                            break;
                            case "施工照片": {
                                // Site photos follow the same pattern, with from "photo".
                                Intent intent = new Intent(getActivity(), ProjectSelectActivity.class);
                                intent.putExtra("privilegeType", "factor");
                                intent.putExtra("from", "photo");
                                intent.putExtra("mode", "show");
                                startActivity(intent);
                            }
                            break;
                        }
                    }
                });
                // Added only after the list is fully built, so listGrid never holds a half-filled
                // section even if a later section throws.
                listGrid.add(listGridItem);
                // The adapter and the click listener share one list, so position indexes into
                // both alike.
                GridViewAdapter adapter = new GridViewAdapter(getContext(), listGridItem);
                // The same adapter object that the grid uses is kept here, so the two always share
                // the same list.
                listAdapter.add(adapter);
                grid.setAdapter(adapter);

                // Sections are appended in response order, so the first JSON section appears at
                // the top of layout_root.
                layout_root.addView(view);
            }
            // Reached only when every section parsed, so the user never sees a partial screen take
            // the progress bar's place.
            progress.setVisibility(View.GONE);
            layout_root.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves a mipmap resource by its name in this app's package. getIdentifier returns 0 when
     * no such resource exists. getActivity() is not null-checked here, so calling this while the
     * fragment is detached throws.
     */
    public int getImageID(String name) {
        return getActivity().getResources().getIdentifier(name, "mipmap", getActivity().getPackageName());
    }
}
