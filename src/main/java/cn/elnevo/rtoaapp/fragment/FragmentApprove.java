/*
 * Builds the approval tab: a fixed grid of four flow-list tiles at the top, followed by sections
 * of form-launch tiles fetched from the server. initView fills the fixed grid right away, hides
 * the content behind a progress bar and requests Fragment.ashx?mode=approve. The response callback
 * passes the parsed JSON to readJSONObject, which inflates one titled grid per section into
 * layout_approve and then swaps the progress bar for the scroll view. Badge counts are read from
 * Const when the tiles are built, and onResume registers the badge views in the shared
 * Const.mapBadgeView. A broadcast receiver, registered at view creation and unregistered in
 * onDestroy, updates the first tile's badge.
 */
package cn.elnevo.rtoaapp.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.activity.ContractNewActivity;
import cn.elnevo.rtoaapp.activity.FlowListActivity;
import cn.elnevo.rtoaapp.activity.FormNewActivity;
import cn.elnevo.rtoaapp.activity.InfoNewActivity;
import cn.elnevo.rtoaapp.adapter.GridViewAdapter;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.BitmapUtil;
import cn.elnevo.rtoaapp.utils.HttpUtil;
import cn.elnevo.rtoaapp.utils.PushMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentApprove extends Fragment {
    private ProgressBar progress;
    private ScrollView scrollView;
    private LinearLayout layout_root;
    private LinearLayout layout_approve;

    /**
     * One item list per server section, appended in response order and grown in the same step as
     * listAdapter, so index k in both refers to the same section.
     */
    private List<List<HashMap<String, Object>>> listGrid = new ArrayList<>();

    /**
     * Adapters for the section grids, one per entry of listGrid, built over that same entry's
     * list.
     */
    private List<GridViewAdapter> listAdapter = new ArrayList<>();

    private GridView gv_approve;
    /**
     * Backing data for the fixed top grid; initView clears it before refilling, so building the
     * view again does not duplicate the four tiles.
     */
    private List<HashMap<String, Object>> listMy = new ArrayList<>();

    /**
     * Registered on the host activity in initReceiverApprove and unregistered from that same
     * activity in onDestroy.
     */
    private BroadcastReceiver receiverApprove;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_approve, container, false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        toolbar.setTitle("审批流程");

        // initView fills the fixed grid and starts the network request; the section grids are
        // added later, from the response callback.
        initView(view);
        initReceiverApprove();

        return view;
    }

    @Override
    public void onResume() {
        // Child 0 is the pending-approval tile and child 3 the copied-to-me tile, matching the
        // order of mTitleStrs. getChildAt returns null when that child is not laid out yet, and
        // then nothing is registered until a later resume.
        View view = gv_approve.getChildAt(0);
        if(view != null){
            TextView textView = view.findViewById(R.id.badge);
            // Only the first TextView stored under a key is kept; a later resume with a new view
            // tree leaves the earlier entry in place.
            if(!Const.mapBadgeView.containsKey("approving")){
                Const.mapBadgeView.put("approving", textView);
            }
        }

        view = gv_approve.getChildAt(3);
        if(view != null){
            TextView textView = view.findViewById(R.id.badge);
            if(!Const.mapBadgeView.containsKey("copyTo")){
                Const.mapBadgeView.put("copyTo", textView);
            }
        }

        // Runs on every resume, after the badge views above have had their chance to be registered
        // in Const.mapBadgeView.
        PushMessage.getToDo(getActivity(),"approve",View.GONE);

        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(receiverApprove);
    }

    private void initView(View view){
        progress = view.findViewById(R.id.progress);
        scrollView = view.findViewById(R.id.scrollView);
        layout_root = view.findViewById(R.id.layout_root);
        layout_approve = view.findViewById(R.id.layout_approve);
        gv_approve = view.findViewById(R.id.gv_approve);

        //数据加载显示部分
        scrollView.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

        // The index of each title fixes the mode sent on click and whether the tile carries a
        // badge: 0 approving, 1 approved, 2 myStart, 3 copyTo.
        final String[] mTitleStrs = {"待我审批","我已审批","我发起的","抄送我的"};
        final int[] mImageIds = {R.mipmap.wb_approving, R.mipmap.wb_approved,
                R.mipmap.wb_my_submit, R.mipmap.wb_copy_to};

        listMy.clear();
        for(int i=0; i<mTitleStrs.length; i++){
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("title", mTitleStrs[i]);
            hashMap.put("imageID", mImageIds[i]);
            // Only tiles 0 and 3 get a badge key, and tiles 1 and 2 have none. The counts are the
            // Const values at this moment; later updates go through the receiver or the registered
            // badge views.
            if(i==0){
                hashMap.put("badge", Const.approvingNumber);
            }else if(i==3){
                hashMap.put("badge", Const.copyToNumber);
            }

            listMy.add(hashMap);
        }

        gv_approve.setAdapter(new GridViewAdapter(getContext(), listMy));
        gv_approve.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), FlowListActivity.class);
                // The tapped tile's title becomes the list screen's title, and the switch maps its
                // position to the mode extra.
                intent.putExtra("title", mTitleStrs[position]);
                switch (position){
                    case 0:
                        intent.putExtra("mode", "approving");
                        break;
                    case 1:
                        intent.putExtra("mode", "approved");
                        break;
                    case 2:
                        intent.putExtra("mode", "myStart");
                        break;
                    case 3:
                        intent.putExtra("mode", "copyTo");
                        break;
                }
                startActivity(intent);
            }
        });

        // The callback below is the only caller of readJSONObject and hands it the whole response.
        String url = Const.host + "/App/Fragment.ashx?mode=approve";

        HttpUtil httpUtil = new HttpUtil();
        httpUtil.getNetData(getActivity(), url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] response) {
                // Bytes are decoded with the platform default charset; a body that is not a JSON
                // object throws here, is only logged, and leaves the progress bar showing.
                String strResponse = new String(response);
                try {
                    JSONObject jsonObject = new JSONObject(strResponse);
                    readJSONObject(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Expects {"approve":[{"section":..., "item":[{...}]}]}. For each section it inflates a
     * workbench_gridview view, sets its heading, builds the item maps and a GridViewAdapter over
     * them, and appends the view to layout_approve in response order.
     */
    private void readJSONObject(JSONObject jsonObject){
        // Does nothing once the fragment has no activity, since the inflater below comes from it.
        if(jsonObject!=null && getActivity()!=null){
            try {
                JSONArray approveArray = jsonObject.getJSONArray("approve");
                // With two sections in the response, two grids are appended and listGrid and
                // listAdapter each grow by two.
                for(int i=0; i<approveArray.length(); i++){
                    JSONObject object = approveArray.getJSONObject(i);
                    String strSection = object.getString("section");

                    // Inflated with a null parent, so the view is attached only by the addView at
                    // the end of this iteration.
                    View view = getActivity().getLayoutInflater().inflate(R.layout.workbench_gridview,null);
                    TextView textSection = view.findViewById(R.id.text_section);
                    textSection.setText(strSection);

                    List<HashMap<String, Object>> listGridItem = new ArrayList<>();

                    JSONArray itemArray = object.getJSONArray("item");
                    for(int j=0; j<itemArray.length(); j++){
                        JSONObject objectItem = itemArray.getJSONObject(j);
                        HashMap<String, Object> hashMap = new HashMap<>();
                        // Every field is read with getString, so one missing key throws
                        // JSONException and ends the whole parse, not just this item.
                        hashMap.put("title", objectItem.getString("title"));
                        hashMap.put("ttype", objectItem.getString("ttype"));
                        hashMap.put("formCode", objectItem.getString("formCode"));
                        hashMap.put("formFile", objectItem.getString("formFile"));
                        hashMap.put("formName", objectItem.getString("formName"));
                        hashMap.put("templateID", objectItem.getString("templateID"));

                        // The image field picks the source. A value starting with wb_ is kept as a
                        // name under imageName. Any other non-empty value is Base64-decoded into a
                        // Bitmap under image. An empty value leaves the item with neither key.
                        String strImage = objectItem.getString("image");
                        if(strImage.startsWith("wb_")){
                            hashMap.put("imageName", strImage);
                        }else if(!strImage.equals("")){
                            try {
                                byte[] bytes = Base64.decode(strImage.getBytes(), Base64.DEFAULT);
                                Bitmap bitmap = BitmapUtil.byteToBitmap(bytes);
                                hashMap.put("image", bitmap);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        listGridItem.add(hashMap);
                    }

                    GridView gridView = view.findViewById(R.id.grid_section);
                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // listGridItem is this iteration's own list, so position indexes into
                            // the section that was tapped.
                            HashMap<String ,Object> item = listGridItem.get(position);
                            String ttype = item.get("ttype").toString();
                            // contract and scheme share ContractNewActivity and differ only in the
                            // ttype extra. form passes the title and templateID, info passes only
                            // the title, and any other ttype does nothing on tap. formCode and
                            // formFile are stored but sent by no branch.
                            switch (ttype){
                                case "contract":
                                case "scheme":
                                    Intent intent = new Intent(getActivity(), ContractNewActivity.class);
                                    intent.putExtra("templateID",item.get("templateID").toString());
                                    intent.putExtra("title",item.get("formName").toString());
                                    intent.putExtra("ttype", ttype);
                                    startActivity(intent);
                                    break;
                                case "form":
                                    Intent intent2 = new Intent(getActivity(), FormNewActivity.class);
                                    intent2.putExtra("title",item.get("formName").toString());
                                    intent2.putExtra("templateID",item.get("templateID").toString());
                                    startActivity(intent2);
                                    break;
                                case "info":
                                    Intent intent3 = new Intent(getActivity(), InfoNewActivity.class);
                                    intent3.putExtra("title",item.get("formName").toString());
                                    startActivity(intent3);
                                    break;
                            }
                        }
                    });
                    listGrid.add(listGridItem);

                    GridViewAdapter adapter = new GridViewAdapter(getContext(), listGridItem);
                    listAdapter.add(adapter);
                    gridView.setAdapter(adapter);

                    layout_approve.addView(view);
                }

                //数据加载显示部分
                progress.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Looks up a mipmap resource by name in the app's own package; Resources.getIdentifier returns
     * 0 when no resource has that name. Needs the fragment attached, since it calls getActivity().
     */
    public int getImageID(String fileName){
        return getActivity().getResources().getIdentifier(fileName, "mipmap",
                getActivity().getPackageName());
    }

    private void initReceiverApprove(){
        receiverApprove = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(action.equals("cn.elnevo.oaapp.new_approve")){
                    // The count arrives as a String extra and is written into the badge of tile 0
                    // with VISIBLE; if the grid has no child 0 yet, the broadcast has no effect.
                    String newCount = intent.getStringExtra("newApprove");
                    View view = gv_approve.getChildAt(0);
                    if(view!=null) {
                        TextView textBadge = view.findViewById(R.id.badge);
                        PushMessage.setBadgeNumber(textBadge, newCount, View.VISIBLE);
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.elnevo.oaapp.new_approve");
        // Registered on the host activity rather than the fragment, so the unregister call in
        // onDestroy has to use that same activity.
        getActivity().registerReceiver(receiverApprove, intentFilter);
    }

}
