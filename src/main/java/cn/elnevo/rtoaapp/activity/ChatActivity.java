/*
 * Drives one chat screen. It loads the newest page first, shows it at the bottom, and prepends
 * older pages when the list is scrolled to the top. New messages from this peer arrive as
 * ACTION_NEW_MSG broadcasts. An ACTION_MSG_OPER broadcast opens a copy/delete dialog for one row.
 * Sending runs on a background thread. Only after the send succeeds does afterSend store the row,
 * create or update the session (and the peer's user row), and broadcast ACTION_NEW_SESSION.
 * startIndex is kept equal to the number of table rows in the list, so each page query starts past
 * everything already shown.
 */
package cn.elnevo.rtoaapp.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.adapter.ChatAdapter;
import cn.elnevo.rtoaapp.bean.Msg;
import cn.elnevo.rtoaapp.bean.MsgExtension;
import cn.elnevo.rtoaapp.bean.Session;
import cn.elnevo.rtoaapp.bean.User;
import cn.elnevo.rtoaapp.db.ChatMsgDao;
import cn.elnevo.rtoaapp.db.DBUser;
import cn.elnevo.rtoaapp.db.SessionDao;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.IOUtil;
import cn.elnevo.rtoaapp.utils.XmppUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.packet.Message;

/**
 * One conversation: the history of table_msg between the peer (extra "from") and me, paged 15 at a
 * time when the list is scrolled to its top. Outgoing rows are stored as from=peer, to=me,
 * isComing=1, so the DAO queries that match on from/to find them too.
 */
public class ChatActivity extends AppCompatActivity {
    private String who, from, msgType, myJid;
    private ListView listView;
    private EditText edit_msg;
    private ChatAdapter mAdapter;
    private List<Msg> list = new ArrayList<>();
    private ChatMsgDao chatMsgDao;
    /**
     * Offset for the next page query. It rises with each loaded, received or sent row and falls
     * with each deleted one. Example: 15 loaded plus 1 received gives 16, so the next query skips
     * those 16.
     */
    private int startIndex = 0;
    /**
     * Turns false after a page shorter than 15, which stops further loads from the scroll
     * listener.
     */
    private boolean hasMore = true;
    private BroadcastReceiver newMsgReceiver, msgOperReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        who = getIntent().getStringExtra("who");
        from = getIntent().getStringExtra("from");
        msgType = getIntent().getStringExtra("msgType");
        myJid = IOUtil.getData(this, "userJid");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(who);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        chatMsgDao = new ChatMsgDao(this);
        listView = findViewById(R.id.list_chat);
        edit_msg = findViewById(R.id.edit_msg);
        // The work-notice account only sends; there is nobody to answer.
        if (Const.MSG_TYPE_INFO.equals(msgType)) findViewById(R.id.layout_input).setVisibility(View.GONE);
        findViewById(R.id.btn_send).setOnClickListener(v -> sendText());

        // Fills the list before the adapter is built. The selection below then jumps to the newest
        // row at the bottom.
        loadMore();
        mAdapter = new ChatAdapter(this, list);
        listView.setAdapter(mAdapter);
        listView.setSelection(list.size() - 1);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads only when scrolling has stopped with the first row visible, and only while
                // more pages may exist.
                if (scrollState == SCROLL_STATE_IDLE && hasMore && view.getFirstVisiblePosition() == 0) {
                    int count = loadMore();
                    mAdapter.notifyDataSetChanged();
                    // The older rows now sit at indexes 0..count-1, so selecting index count keeps
                    // the row that was on top in view. Example: 15 prepended → select 15.
                    listView.setSelection(count);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        // Opening the chat marks this conversation read.
        setRead();

        newMsgReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // FragmentMessage sends this action without a message after deleting a session.
                Bundle bundle = intent.getBundleExtra("msg");
                Msg msg = bundle == null ? null : (Msg) bundle.getSerializable("msg");
                // Both sides go through XmppUtil.getJidString before comparing, so only this
                // peer's messages are shown. Messages from others and broadcasts without a message
                // are ignored.
                if (msg == null || !XmppUtil.getJidString(msg.getFromUser()).equals(XmppUtil.getJidString(from)))
                    return;
                list.add(msg);
                // Keeps the paging offset in step with the added row, so the next older page
                // neither repeats nor skips it.
                startIndex++;
                mAdapter.notifyDataSetChanged();
                listView.setSelection(list.size() - 1);
                // setRead may broadcast ACTION_NEW_MSG itself. That broadcast carries no bundle,
                // so this same receiver returns early on it instead of looping.
                setRead();
            }
        };
        registerReceiver(newMsgReceiver, new IntentFilter(Const.ACTION_NEW_MSG));
        msgOperReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only type 1 opens the dialog. A missing position defaults to -1, which showOper
                // rejects.
                if (intent.getIntExtra("type", 0) == 1) showOper(intent.getIntExtra("position", -1));
            }
        };
        registerReceiver(msgOperReceiver, new IntentFilter(Const.ACTION_MSG_OPER));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(newMsgReceiver);
        unregisterReceiver(msgOperReceiver);
        super.onDestroy();
    }

    /**
     * Puts the next older page in front of the list and returns how many rows it added.
     */
    private int loadMore() {
        // Fetches the page of table rows that starts at the current offset; the list is then
        // extended at its front.
        ArrayList<Msg> page = chatMsgDao.queryMsg(from, myJid, startIndex);
        startIndex += page.size();
        // A full page of 15 may have more behind it. With 30 rows the loads return 15, 15, then 0,
        // and the empty one sets this false.
        hasMore = page.size() == 15;
        list.addAll(0, page);
        return page.size();
    }

    /**
     * Marks the conversation read, and lets MainActivity recount its unread badge.
     */
    private void setRead() {
        // Broadcasts only when at least one row actually changed, so opening an already-read chat
        // sends nothing.
        if (chatMsgDao.updateAllMsgToRead(from, myJid) > 0)
            sendBroadcast(new Intent(Const.ACTION_NEW_MSG));
    }

    private void showOper(final int position) {
        // Rejects the -1 default and positions outside the current list.
        if (position < 0 || position >= list.size()) return;
        final Msg msg = list.get(position);
        new AlertDialog.Builder(this).setItems(new String[]{"复制", "删除"}, (dialog, which) -> {
            if (which == 0) {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("msg", msg.getContent()));
                Toast.makeText(ChatActivity.this, "已复制", Toast.LENGTH_SHORT).show();
            } else {
                chatMsgDao.deleteMsgById(msg.getMsgId());
                list.remove(position);
                // A deleted row no longer occupies the table, so the offset drops by one to keep
                // the next page aligned.
                startIndex--;
                mAdapter.notifyDataSetChanged();
            }
        }).create().show();
    }

    private void sendText() {
        final String content = edit_msg.getText().toString();
        // Whitespace-only input is rejected, but the text is sent and stored untrimmed.
        if (TextUtils.isEmpty(content.trim())) return;
        // Same "MM-dd HH:mm" string (no year) goes into the extension, the stored row and the
        // session.
        final String time = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date());
        final Message message = new Message();
        message.setType(Message.Type.chat);
        message.setBody(content);
        MsgExtension extension = new MsgExtension();
        extension.setNameText(IOUtil.getData(this, "name"));
        extension.setMsgTypeText(Const.MSG_TYPE_TEXT);
        extension.setMsgTimeText(time);
        message.addExtension(extension);
        // The network send runs off the UI thread. afterSend runs only if sendMessage returns
        // normally, so a failed send keeps the typed text and stores nothing.
        new Thread(() -> {
            try {
                XmppUtil.sendMessage(ChatActivity.this, message, XmppUtil.getJidString(from));
                runOnUiThread(() -> afterSend(content, time));
            } catch (Exception e) {
                Log.e("ChatActivity", "send", e);
                runOnUiThread(() -> Toast.makeText(ChatActivity.this, "发送失败：" + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    private void afterSend(String content, String time) {
        edit_msg.setText("");
        Msg msg = new Msg();
        msg.setFromUser(from);
        msg.setToUser(myJid);
        msg.setWho(who);
        msg.setIsComing(Const.MSG_OUT);
        msg.setType(Const.MSG_TYPE_TEXT);
        msg.setContent(content);
        msg.setDate(time);
        // Own messages are stored as read so they never count toward the unread badge.
        msg.setIsReaded("1");
        // The row keeps its generated id so the delete option can remove it by id.
        msg.setMsgId(chatMsgDao.insert(msg));
        list.add(msg);
        startIndex++;
        mAdapter.notifyDataSetChanged();
        listView.setSelection(list.size() - 1);

        Session session = new Session();
        session.setFrom(from);
        session.setTo(myJid);
        session.setWho(who);
        session.setTime(time);
        session.setType(Const.MSG_TYPE_TEXT);
        session.setContent(content);
        SessionDao sessionDao = new SessionDao(this);
        // One session per peer/me pair: an existing one is updated in place, otherwise a new one
        // is inserted.
        if (sessionDao.hasSession(from, myJid)) sessionDao.updateSession(session);
        else {
            sessionDao.insertSession(session);
            // The session list names the peer from table_user, which otherwise only a first incoming message fills.
            DBUser dbUser = new DBUser(this);
            if (!dbUser.isExists(XmppUtil.getUserName(from))) {
                User user = new User();
                user.setUsername(XmppUtil.getUserName(from));
                user.setName(who);
                dbUser.insert(user);
            }
        }
        // Tells listeners that the session list has changed.
        sendBroadcast(new Intent(Const.ACTION_NEW_SESSION));
    }
}
