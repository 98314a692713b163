/*
 * Settings page that shows the app version, the user's current company with its unread badge, and
 * entries for the privacy policy, message frequency, password change, logout and account deletion.
 * On creation, getCompany loads the user's companies into listCompany. With two or more companies
 * it sets isMulti, makes the company row open a picker, and lets each onResume refresh the
 * per-company badges through getToDo. Choosing a company sends a shift request. On success,
 * submitCompany saves the returned server data and cookie, uploads the push token again, refreshes
 * the to-do counts, and removes the message, approve and workbench fragments by tag.
 */
package cn.elnevo.rtoaapp.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.activity.ExplorerActivity;
import cn.elnevo.rtoaapp.activity.MessageFrequency;
import cn.elnevo.rtoaapp.activity.UpdatePassword;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.HttpUtil;
import cn.elnevo.rtoaapp.utils.IOUtil;
import cn.elnevo.rtoaapp.utils.PushMessage;
import cn.elnevo.rtoaapp.utils.SystemUtil;
import cn.elnevo.rtoaapp.utils.UpgradeAppUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMy extends Fragment {
    View viewFragment;
    TextView text_company;
    /**
     * companyID and company hold the picked company from the click until submitCompany's success
     * callback writes company into the label.
     */
    String companyID;
    String company;
    /**
     * Each map has id, company and badge keys. getCompany fills the list, getToDo updates the
     * badges, and dialogSelectCompany reads them.
     */
    ArrayList<HashMap<String, String>> listCompany = new ArrayList<>();
    LinearLayout layout_company;
    LinearLayout layout_root;
    Bitmap bitmap;
    ProgressBar progress;
    /**
     * Keeps the created picker so a row click can dismiss it.
     */
    AlertDialog dialog;
    /**
     * Becomes true only when getCompany's response lists two or more companies, and nothing in
     * this class sets it back to false.
     */
    private boolean isMulti;
    private TextView textName;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewFragment = inflater.inflate(R.layout.fragment_my, container, false);

        Toolbar toolbar = viewFragment.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // Without this call the fragment would not take part in the activity's options menu.
        setHasOptionsMenu(true);
        toolbar.setTitle("我的设置");

        // initView must run first because getCompany's callback uses layout_company, which
        // initView looks up.
        initView();
        showVersion();
        getCompany();
        return viewFragment;
    }

    private void initView() {
        layout_root = viewFragment.findViewById(R.id.layout_root);
        progress = viewFragment.findViewById(R.id.progress);
        progress.setVisibility(View.GONE);

        layout_company = viewFragment.findViewById(R.id.layout_company);

        LinearLayout layout_privacy = viewFragment.findViewById(R.id.layout_privacy);
        layout_privacy.setOnClickListener(view -> {
            Intent intent = new Intent(viewFragment.getContext(), ExplorerActivity.class);
            intent.putExtra("title", "隐私政策");
            // The privacy page is loaded from the main server inside ExplorerActivity.
            intent.putExtra("url", Const.MAIN_SERVER + "/PrivacyPolicy.aspx");
            startActivity(intent);
        });

        LinearLayout layout_frequency = viewFragment.findViewById(R.id.layout_frequency);
        layout_frequency.setOnClickListener(v -> startActivity(new Intent(viewFragment.getContext(), MessageFrequency.class)));

        LinearLayout layout_pwd = viewFragment.findViewById(R.id.layout_pwd);
        layout_pwd.setOnClickListener(v -> startActivity(new Intent(viewFragment.getContext(), UpdatePassword.class)));

        Button my_exit = viewFragment.findViewById(R.id.my_exit);
        my_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SystemUtil.exitApp(Objects.requireNonNull(getActivity()));
            }
        });

        LinearLayout layout_del = viewFragment.findViewById(R.id.layout_del);
        layout_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(viewFragment.getContext()).setTitle("警告：")
                        .setMessage("系统将删除您的账号及相关信息，您将不能再登录使用，请再次确定是否要删除账号？")
                        .setPositiveButton("是，删除账号", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The username goes straight into the query string. The app exits
                                // once the server reports the account deleted, otherwise its error
                                // is shown.
                                String url = Const.host + "/App/Login.ashx?mode=del&username=" + Const.my.getUsername();
                                new HttpUtil().getNetData(Objects.requireNonNull(getActivity()), url, data -> {
                                    try {
                                        JSONObject jsonObject = new JSONObject(new String(data));
                                        if (jsonObject.getString("result").equals("true")) {
                                            SystemUtil.exitApp(Objects.requireNonNull(getActivity()));
                                        } else {
                                            Toast.makeText(getActivity(), jsonObject.getString("err"), Toast.LENGTH_LONG).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                });
                            }
                        })
                        .setNegativeButton("不，点错了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        });
    }

    @Override
    public void onResume() {
        // isMulti is set only by getCompany's response, so single-company users never trigger this
        // badge refresh.
        if (isMulti) {
            getToDo();
        }
        super.onResume();
    }

    private void getToDo() {
        String url = Const.MAIN_SERVER + "/App/GetToDo.ashx?mode=my";
        new HttpUtil().getNetData(getActivity(), url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                String result = new String(bytes);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // The "other" count is saved globally in Const.otherNumber and shown on this
                    // page's badge, on the "my" navigation badge and on the app icon badge.
                    String otherNumber = jsonObject.getString("other");
                    Const.otherNumber = otherNumber;
                    TextView textBadge = viewFragment.findViewById(R.id.badge);
                    PushMessage.setBadgeNumber(textBadge, otherNumber, View.VISIBLE);

                    PushMessage.refreshNavigationBadge(getActivity(), "my", otherNumber, View.GONE);
                    PushMessage.refreshAppBadge(getActivity());

                    // Each returned company is matched to listCompany by id. Unknown ids are
                    // skipped, and replace only overwrites the badge key that getCompany already
                    // put in.
                    JSONArray jsonArray = jsonObject.getJSONArray("company");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        String id = object.getString("id");
                        String badge = object.getString("badge");
                        for (HashMap<String, String> map : listCompany) {
                            if (map.get("id").equals(id)) {
                                map.replace("badge", badge);
                                break;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * An empty string or "0" hides the badge. Any other value, for example "3", is shown as it is.
     */
    private void refreshBadge(String number) {
        TextView textView = viewFragment.findViewById(R.id.badge);
        textView.setText(number);
        if (number.equals("") || number.equals("0")) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
        }
    }

    private void showVersion() {
        TextView text_version = viewFragment.findViewById(R.id.text_my_version);
        text_version.setText("我的app版本：" + UpgradeAppUtil.getVersionName(getActivity()));
    }

    private void getCompany() {
        // Clearing first keeps a repeated call from doubling the picker entries.
        listCompany.clear();
        text_company = viewFragment.findViewById(R.id.text_company);
        ImageView img_arrow_right = viewFragment.findViewById(R.id.img_arrow_right);
        String url = Const.MAIN_SERVER + "/App/Login.ashx?mode=getCompany&username=" + Const.username;
        new HttpUtil().getNetData(getActivity(), url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                String result = new String(bytes);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String returnString = jsonObject.getString("result");
                    if (returnString.equals("true")) {
                        String my = jsonObject.getString("my");
                        // The top-level "my" field is the unread count for this page's own badge.
                        refreshBadge(my);

                        JSONArray jsonArray = jsonObject.getJSONArray("company");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = (JSONObject) jsonArray.get(i);
                            HashMap<String, String> map = new HashMap<>();
                            String id = object.getString("id");
                            String companyName = object.getString("company");
                            map.put("id", id);
                            map.put("company", companyName);
                            map.put("badge", object.getString("badge"));

                            listCompany.add(map);
                            // The label shows the entry whose id equals Const.companyID. If no id
                            // matches, the label keeps its layout text.
                            if (id.equals(Const.companyID)) {
                                text_company.setText(companyName);
                            }
                        }

                        // With one company the arrow is hidden and the row gets no click handler.
                        // With, for example, three companies the arrow shows and tapping opens the
                        // picker.
                        if (jsonArray.length() < 2) {
                            img_arrow_right.setVisibility(View.GONE);
                        } else {
                            isMulti = true;
                            img_arrow_right.setVisibility(View.VISIBLE);
                            layout_company.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialogSelectCompany();
                                }
                            });
                        }
                    } else {
                        // When result is not "true", the server's err text is shown instead.
                        String err = jsonObject.getString("err");
                        Toast.makeText(getActivity(), err, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds one row per company in listCompany. The badge is hidden when its value is empty or
     * "0".
     */
    private void dialogSelectCompany() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_select, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("请选择您要切换的公司：");
        LinearLayout layout = view.findViewById(R.id.layout_select);
        for (HashMap<String, String> map : listCompany) {
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_select_item, null);
            TextView text_name = itemView.findViewById(R.id.text_name);
            TextView text_badge = itemView.findViewById(R.id.text_badge);
            String id = map.get("id");
            String badge = map.get("badge");
            if (badge.equals("") || badge.equals("0")) {
                text_badge.setVisibility(View.GONE);
            } else {
                text_badge.setText(badge);
                text_badge.setVisibility(View.VISIBLE);
            }
            text_name.setText(map.get("company"));
            // The tag carries the company id to the click handler, which reads it back from the
            // view.
            text_name.setTag(id);
            text_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    companyID = text_name.getTag().toString();
                    company = text_name.getText().toString();
                    String url = Const.MAIN_SERVER + "/App/Login.ashx?mode=shiftCompany&id=" + companyID
                            + "&username=" + Const.username;
                    // FragmentMy.this is required because the local builder named dialog hides the
                    // field inside this method.
                    FragmentMy.this.dialog.dismiss();
                    // Placeholder text until submitCompany's response replaces it with the chosen
                    // name.
                    text_company.setText("正在切换...");
                    submitCompany(url);
                }
            });
            layout.addView(itemView);
        }
        dialog.setView(view);
        this.dialog = dialog.create();
        this.dialog.show();
    }

    private void submitCompany(String url) {
        // On success the steps run in this order: update the label, save the new server settings
        // and cookie, upload the push token, fetch approve counts and this page's badges, then
        // drop the other tab fragments.
        new HttpUtil().getNetData(getActivity(), url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                String result = new String(bytes);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String returnString = jsonObject.getString("result");
                    if (returnString.equals("true")) {
                        text_company.setText(company);

                        IOUtil.saveNewServer(getActivity(), jsonObject);
                        IOUtil.saveCookie(getActivity());
                        PushMessage.uploadToken(getActivity());

                        PushMessage.getToDo(getActivity(), "approve", View.VISIBLE);
                        getToDo();

                        // getFragmentManager returns null once the fragment is detached, and then
                        // the removal is skipped.
                        FragmentManager fm = getFragmentManager();
                        if (fm != null) {
                            FragmentTransaction transaction = fm.beginTransaction();
                            // All three tags are looked up in the activity's manager and removed
                            // in a single transaction. A tag that is not present is simply
                            // skipped.
                            Fragment fragmentMessage = Objects.requireNonNull(getActivity()).getSupportFragmentManager().findFragmentByTag("message");
                            if (fragmentMessage != null) {
                                transaction.remove(fragmentMessage);
                            }
                            Fragment fragmentApprove = getActivity().getSupportFragmentManager().findFragmentByTag("approve");
                            if (fragmentApprove != null) {
                                transaction.remove(fragmentApprove);
                            }
                            Fragment fragmentWorkbench = getActivity().getSupportFragmentManager().findFragmentByTag("workbench");
                            if (fragmentWorkbench != null) {
                                transaction.remove(fragmentWorkbench);
                            }
                            transaction.commit();
                        }
                    } else {
                        // The error toast is shown only while an activity is still attached.
                        String err = jsonObject.getString("err");
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), err, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
