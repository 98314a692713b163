/*
 * Shows the signed-in user's chat sessions in a list, with a rotating strip of news headlines
 * above it. onCreateView reads the stored user JID, registers a receiver for the new-session
 * broadcast and wires up the list. onStart loads sessions from the local session store through
 * initData, and the receiver and the delete action reuse initData to rebuild the adapter from a
 * fresh query. Headlines are fetched once from the server, parsed into title/id/newsType maps and
 * turned into flipper pages that open the item by id. A toolbar menu item picks one colleague to
 * chat with, and the choice comes back through onActivityResult.
 */
package cn.elnevo.rtoaapp.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.activity.ChatActivity;
import cn.elnevo.rtoaapp.activity.CompanyDepartActivity;
import cn.elnevo.rtoaapp.activity.InfoListActivity;
import cn.elnevo.rtoaapp.activity.InfoShowActivity;
import cn.elnevo.rtoaapp.adapter.SessionAdapter;
import cn.elnevo.rtoaapp.bean.Session;
import cn.elnevo.rtoaapp.bean.Staff;
import cn.elnevo.rtoaapp.db.ChatMsgDao;
import cn.elnevo.rtoaapp.db.SessionDao;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.HttpUtil;
import cn.elnevo.rtoaapp.utils.IOUtil;
import cn.elnevo.rtoaapp.utils.XmppUtil;
import cn.elnevo.rtoaapp.view.CustomListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMessage extends Fragment {
    /**
     * Holds the hosting activity. It is also cast to AppCompatActivity for the toolbar and the
     * menu, so the fragment must be hosted by an AppCompatActivity.
     */
    private Context mContext;
    private View viewFragment;
    private CustomListView mCustomListView;
    /**
     * initData replaces this list wholesale, and the click handlers index into it by position, so
     * it must stay the same list the current adapter shows.
     */
    private List<Session> sessionList = new ArrayList<>();
    private SessionDao sessionDao;
    private ChatMsgDao chatMsgDao;
    private SessionAdapter adapter;
    private String userid;
    private NewSessionReceiver newSessionReceiver;
    /**
     * Request code that lets onActivityResult recognise the result of the colleague picker.
     */
    private final int CHAT_WHO = 0x141;
    private ViewFlipper flipper;
    /**
     * Headline rows, each map holding the title, id and newsType strings from the server.
     */
    private List<HashMap<String, String>> listInfo = new ArrayList<>();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 引入布局
        viewFragment = inflater.inflate(R.layout.fragment_message, container, false);
        mContext = getActivity();

        Toolbar toolbar = viewFragment.findViewById(R.id.toolbar);
        ((AppCompatActivity) mContext).setSupportActionBar(toolbar);
        toolbar.setTitle("消息");
        setHasOptionsMenu(true);

        try {
            // The stored JID is the key initData uses to query this user's sessions.
            userid = IOUtil.getData(mContext, "userJid");
        } catch (NullPointerException e) {
            // When no user can be read, the view is returned here, so no receiver is registered
            // and the list and headlines are never set up.
            Toast.makeText(getActivity(), "读取用户失败，请退出后重新登录。", Toast.LENGTH_LONG).show();
            return viewFragment;
        }

        // Any broadcast of the new-session action makes the list reload from the database.
        newSessionReceiver = new NewSessionReceiver();
        IntentFilter filter = new IntentFilter("cn.elnevo.oaapp.newsession");
        mContext.registerReceiver(newSessionReceiver, filter);

        // initView also starts the headline download.
        initView();

        return viewFragment;

    }

    @Override
    public void onStart() {
        super.onStart();

        // The DAOs are created here, not in onCreateView, so initData, and the receiver and delete
        // handler that call it, rely on onStart having run at least once.
        sessionDao = new SessionDao(mContext);
        chatMsgDao = new ChatMsgDao(mContext);
        // Reloading on every start picks up sessions that were added while the fragment was not
        // visible.
        initData();

        ProgressBar progressBar = viewFragment.findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);
    }

    private void initView() {

        flipper = viewFragment.findViewById(R.id.flipper);

        mCustomListView = viewFragment.findViewById(R.id.listview_message);
        // Sessions come from a single local query, so load-more paging is turned off.
        mCustomListView.setCanLoadMore(false);

        mCustomListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Session session = sessionList.get(position);
                Intent intent = new Intent(mContext, ChatActivity.class);
                String from = session.getFrom();
                String who = session.getWho();
                // When the session has no display name, the title falls back to
                // XmppUtil.getUserName of the from JID.
                intent.putExtra("who", who == null ? XmppUtil.getUserName(from) : who);
                intent.putExtra("from", from);
                intent.putExtra("msgType", session.getType());
                startActivity(intent);
            }
        });
        mCustomListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Declared final so the dialog callback below can capture it.
                final Session session = sessionList.get(position);
                String[] toDo = new String[]{"删除会话"};
                new AlertDialog.Builder(mContext).setItems(toDo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes the session row and then every message between its from and to,
                        // broadcasts the new-message action so its listeners can react, and
                        // finally reloads the list.
                        sessionDao.deleteSession(session);
                        chatMsgDao.deleteAllMsg(session.getFrom(), session.getTo());
                        mContext.sendBroadcast(new Intent("cn.elnevo.oaapp.newmsg"));
                        initData();
                    }
                }).create().show();
                // Returning true consumes the long press, so the normal item click does not also
                // open the chat.
                return true;
            }
        });

        // Headlines are requested once each time the view is created.
        getNetData();
        TextView text_more = viewFragment.findViewById(R.id.text_more);
        text_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), InfoListActivity.class);
                intent.putExtra("title", "新闻公告");
                startActivity(intent);
            }
        });

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        ((AppCompatActivity) mContext).getMenuInflater().inflate(R.menu.menu_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_chat) {
            Intent intent = new Intent(getActivity(), CompanyDepartActivity.class);
            intent.putExtra("appLogined", true);
            // The picker is opened with appLogined set, and its result is handled in
            // onActivityResult under CHAT_WHO.
            startActivityForResult(intent, CHAT_WHO);

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CHAT_WHO && data != null) {
            ArrayList<Staff> staffs = (ArrayList<Staff>) data.getBundleExtra("staffs")
                    .getSerializable("staffs");
            // Only a single picked colleague opens a direct chat. With zero or several selected,
            // for example two people, nothing happens.
            if (staffs == null || staffs.size() != 1) {
                return;
            }
            Staff staff = staffs.get(0);
            String jid = staff.getJid();
            String name = staff.getName();
            Intent intent = new Intent(mContext, ChatActivity.class);
            intent.putExtra("who", name == null ? XmppUtil.getUserName(jid) : name);
            intent.putExtra("from", jid);
            // Chats opened from the picker always start as text type.
            intent.putExtra("msgType", "msg_type_text");
            startActivity(intent);
        }
    }

    private void createMultiChat() {
        // Asks for a room name and passes it to XmppUtil.createRoom together with an empty second
        // argument.
        View dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_multi_chat, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setTitle("您发起了多人聊天，请输入群聊名称");
        dialog.setView(dialogView);
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditText editRoomName = dialogView.findViewById(R.id.edit_room_name);
                String roomName = editRoomName.getText().toString();
                new XmppUtil().createRoom(mContext, roomName, "");
            }
        });
        dialog.create().show();
    }

    private void getNetData() {
        String url = Const.host + "/App/InfoTop.ashx";
        new HttpUtil().getNetData(getActivity(), url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                // The response bytes are decoded with the platform default charset. A parse
                // failure is only logged, and the strip stays empty.
                String result = new String(bytes);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    readJSONObject(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Expects {"info":[{"title","id","newsType"},...]}. A missing key throws JSONException and
     * stops the loop, but rows added before it stay in listInfo.
     */
    private void readJSONObject(JSONObject jsonObject) {
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("info");
            listInfo.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                String title = object.getString("title");
                map.put("title", title);
                map.put("id", object.getString("id"));
                map.put("newsType", object.getString("newsType"));
                listInfo.add(map);
            }
            if (listInfo != null && listInfo.size() > 0) {
                addViews(listInfo);

                // The response can arrive after the fragment has detached, so the flipper is
                // started only while an activity is still attached.
                if (flipper != null && getActivity() != null) {
                    flipper.setInAnimation(getActivity(), R.anim.info_flipper_in);
                    flipper.setOutAnimation(getActivity(), R.anim.info_flipper_out);
                    flipper.startFlipping();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one flipper page per item. The loop index is copied into a final local so each page
     * opens its own item's id.
     */
    private void addViews(final List<HashMap<String, String>> items) {
        if (items == null || items.size() == 0) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.info_item, null);
            TextView textView = view.findViewById(R.id.text_title);
            textView.setText(items.get(i).get("title"));
            final int position = i;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), InfoShowActivity.class);
                    // The id string is parsed to an Integer here, so a non-numeric id throws
                    // NumberFormatException when the page is clicked.
                    intent.putExtra("id", Integer.valueOf(items.get(position).get("id")));
                    Objects.requireNonNull(getActivity()).startActivity(intent);
                }
            });
            flipper.addView(view);
        }
    }

    private void initData() {
        // A new adapter is built on every call instead of notifying the old one. This keeps
        // sessionList, which the click handlers read, in step with what is shown.
        sessionList = sessionDao.queryAllSessions(userid);
        adapter = new SessionAdapter(mContext, sessionList);
        mCustomListView.setAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreateView.
        mContext.unregisterReceiver(newSessionReceiver);
    }

    class AddFriendReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            initData();
        }
    }

    /**
     * Reloads the session list whenever the new-session broadcast arrives.
     */
    private class NewSessionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            initData();
        }
    }
}
