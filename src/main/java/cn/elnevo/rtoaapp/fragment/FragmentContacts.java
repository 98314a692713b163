/*
 * Shows the company's departments as a list loaded from DepartStaff.ashx?key=depart, and opens a
 * department's staff screen when a row is tapped. onCreateView inflates the layout, installs the
 * toolbar and calls initView, which sets the click listener and issues the request. The response
 * callback parses the departments into mListItemInfo and sets a new CompanyDepartAdapter over that
 * same list, so click positions can index mListItemInfo directly.
 */
package cn.elnevo.rtoaapp.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.activity.DepartStaffActivity;
import cn.elnevo.rtoaapp.adapter.CompanyDepartAdapter;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.HttpUtil;
import cn.elnevo.rtoaapp.view.DepartItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the platform android.app.Fragment, unlike the androidx Fragment used by FragmentApprove.
 */
public class FragmentContacts extends Fragment {
    private ListView listDepart;
    private BaseAdapter mAdapter;
    private View viewFragment;
    private List<DepartItem> mListItemInfo = new ArrayList<>();
    /**
     * Request code passed with the staff screen launch.
     */
    private int DEPART_CLICK = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewFragment = inflater.inflate(R.layout.fragment_contacts, container, false);

        Toolbar toolbar = viewFragment.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        setHasOptionsMenu(true); // 设置使用Options菜单

        initView(viewFragment);

        return viewFragment;
    }

    private void initView(View view) {
        listDepart = view.findViewById(R.id.list_depart);
        listDepart.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes the same list the adapter was built over, so the tapped row and
                // the DepartItem match.
                DepartItem itemInfo = mListItemInfo.get(position);
                String departID = itemInfo.getId();
                String departName = itemInfo.getDepartName();

                Intent intent = new Intent(view.getContext(), DepartStaffActivity.class);
                intent.putExtra("departID", departID);
                intent.putExtra("departName", departName);
                startActivityForResult(intent, DEPART_CLICK);
            }
        });

        // Fetched once per view creation; the response replaces the items of mListItemInfo.
        String urlPath = Const.host + "/App/DepartStaff.ashx?key=depart";
        getData(urlPath);
    }

    private void getData(String urlPath) {
        HttpUtil util = new HttpUtil();
        util.getNetData(getActivity(), urlPath, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] response) {
                // Decoded with the platform default charset before parsing.
                String jsonString = new String(response);
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    JSONArray departArray = jsonObject.getJSONArray("depart");
                    // Cleared only after the depart array is found, so a response without it
                    // leaves the earlier items untouched. A missing field further on stops the
                    // parse with only the items already added, and no new adapter is set.
                    mListItemInfo.clear();

                    // With three departments, the list ends with three items in response order,
                    // each holding id, departName and num as strings.
                    for(int i=0; i<departArray.length(); i++){
                        JSONObject object = departArray.getJSONObject(i);

                        DepartItem itemInfo = new DepartItem();

                        itemInfo.setId(object.getString("id"));
                        itemInfo.setDepartName(object.getString("departName"));
                        itemInfo.setNum(object.getString("num"));

                        mListItemInfo.add(itemInfo);
                    }

                    // A new adapter is created on every successful response and handed
                    // mListItemInfo itself, the list the click listener reads.
                    mAdapter = new CompanyDepartAdapter(viewFragment.getContext(), mListItemInfo);
                    listDepart.setAdapter(mAdapter);

                } catch (JSONException e) {

                    e.printStackTrace();
                }

            }
        });
    }


}
