/*
 * Wraps a Smack XMPP connection with static helpers for user search, roster groups, presence
 * codes, vCard name and avatar upload or download, and incoming-message handling, plus instance
 * methods for multi-user chat rooms. Connections come from the caller, from the XmppService
 * singleton, or from XmppManager.getInstance(context); the XmppManager-based methods return
 * quietly or return null when it has no connection. doMessage is the main path: it turns one
 * incoming Message into a Msg row and a Session row and announces both through broadcasts. Image
 * and audio messages detour through downLoad, whose callback stores and broadcasts the Msg only
 * once the file is local. Outside sendMessage, the exceptions these methods catch end up printed
 * or logged and turned into a null, false or silent return.
 */
package cn.elnevo.rtoaapp.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.elnevo.rtoaapp.OAApplication;
import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.bean.Msg;
import cn.elnevo.rtoaapp.bean.MsgExtension;
import cn.elnevo.rtoaapp.bean.Session;
import cn.elnevo.rtoaapp.bean.User;
import cn.elnevo.rtoaapp.db.ChatMsgDao;
import cn.elnevo.rtoaapp.db.DBUser;
import cn.elnevo.rtoaapp.db.SessionDao;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.service.XmppService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StanzaError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterGroup;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.stringencoder.Base64;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.search.ReportedData;
import org.jivesoftware.smackx.search.UserSearchManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.vcardtemp.provider.VCardProvider;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * @Description: <p>Xmpp Util </p>
 */

public class XmppUtil {
    /**
     * Searches users through the XEP-0055 search service at the server's own domain and returns
     * one Session per result row, with only its from field set. Any exception is swallowed, so the
     * caller gets whatever rows were added before it, which is an empty list when the form request
     * itself fails.
     */
    public static List<Session> searchUsers(XMPPTCPConnection connection, String key) {
        List<Session> results = new ArrayList<>();
        try {
            UserSearchManager mUserSearchManager = new UserSearchManager(connection);
            Form searchForm = mUserSearchManager.getSearchForm(connection.getXMPPServiceDomain());
            Form answerForm = searchForm.createAnswerForm();
            // Answers the server's search form by ticking the Username field as the one to match
            // and giving key as the search text; both field names must exist in the form the
            // server returns.
            answerForm.setAnswer("Username", true);
            answerForm.setAnswer("search", key);
            ReportedData data = mUserSearchManager.getSearchResults(answerForm, connection.getXMPPServiceDomain());
            List<ReportedData.Row> rows = data.getRows();
            for (ReportedData.Row row : rows) {
                Session result = new Session();
                // Only the first value of the row's Username column is kept.
                result.setFrom(row.getValues("Username").get(0).toString());
                results.add(result);
            }
        } catch (Exception e) {

        }
        return results;
    }


    /**
     * 获得所有组
     *
     * @return 所有组集合
     */
    public static List<RosterGroup> getGroups(Roster mRoster) {
        // Copies the roster's groups into a new list, so the caller can hold or change it apart
        // from the roster's own collection.
        List<RosterGroup> groupList = new ArrayList<RosterGroup>();
        Collection<RosterGroup> rosterGroup = mRoster.getGroups();
        Iterator<RosterGroup> i = rosterGroup.iterator();
        while (i.hasNext()) {
            groupList.add(i.next());
        }
        return groupList;
    }


    /**
     * 获取某组用户
     *
     * @param groupName 组名
     */
    public static List<RosterEntry> getEntriesByGroup(Roster mRoster, String groupName) {
        List<RosterEntry> entryList = new ArrayList<RosterEntry>();
        // groupName must name an existing group: Roster.getGroup returns null otherwise, and
        // getEntries would then throw NullPointerException to the caller.
        Collection<RosterEntry> rosterEntry = mRoster.getGroup(groupName).getEntries();
        Iterator<RosterEntry> i = rosterEntry.iterator();
        while (i.hasNext()) {
            entryList.add(i.next());
        }
        return entryList;
    }

    /**
     * Returns every roster entry in a new list, logging each one's JID, name and subscription type
     * at error level under the tag "jj" along the way.
     */
    public static List<RosterEntry> getAllEntries(Roster mRoster) {
        List<RosterEntry> entryList = new ArrayList<>();
        Set<RosterEntry> rosterEntry = mRoster.getEntries();
        Iterator<RosterEntry> i = rosterEntry.iterator();
        while (i.hasNext()) {
            RosterEntry entry = i.next();
            String log = "好友：" + entry.getUser() + "," + entry.getName() + "," + entry.getType().name();
            Log.e("jj", log);
            entryList.add(entry);
        }
        return entryList;
    }

    /**
     * Creates a local roster group and reports success as true; any exception, for example from a
     * name that is already taken, is logged and yields false.
     */
    public static boolean addGroup(Roster roster, String groupName) {
        try {
            roster.createGroup(groupName);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("jj", "创建分组异常：" + e.getMessage());
            return false;
        }
    }

    /**
     * 从组里删除某个用户
     *
     * @param jid
     * @param groupName
     */
    public static void removeUserFromGroup(BareJid jid, String groupName, XMPPTCPConnection connection) {

        // An unknown group ends the call at once, and a JID with no roster entry changes nothing;
        // removal failures are only printed.
        RosterGroup rosterGroup = Roster.getInstanceFor(connection).getGroup(groupName);
        if (rosterGroup == null) {
            return;
        }
        try {
            RosterEntry entry = Roster.getInstanceFor(connection).getEntry(jid);
            if (entry != null)
                rosterGroup.removeEntry(entry);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加某用户到组
     *
     * @param jid
     * @param groupName
     */
    public static void addUserToGroup(BareJid jid, String groupName, XMPPTCPConnection connection) {
        // When groupName exists the entry is added to it; when it does not, the entry goes into a
        // group created with the fixed name 我的好友 instead of one named groupName. A JID without a
        // roster entry is skipped in both branches.
        RosterGroup rosterGroup = Roster.getInstanceFor(connection).getGroup(groupName);
        RosterEntry entry = Roster.getInstanceFor(connection).getEntry(jid);
        if (rosterGroup != null) {
            if (entry == null) {
                return;
            }
            try {
                rosterGroup.addEntry(entry);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                rosterGroup = Roster.getInstanceFor(connection).createGroup("我的好友");
                if (entry != null)
                    rosterGroup.addEntry(entry);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean removeGroup(Roster roster, String groupName) {
        return false;
    }

    /**
     * Sends message to the bare JID parsed from to, over the XmppService singleton's connection,
     * through a chat2 Chat obtained from the ChatManager.
     */
    public static void sendMessage(Context context, Message message, String to) throws Exception {

        XmppService service = XmppService.getInstance();
        XMPPTCPConnection connection = service.getConnection();
        // A disconnected connection raises an Exception carrying the text to show, instead of
        // queueing the message, so every caller has to catch it; a to value that cannot be parsed
        // likewise propagates as XmppStringprepException.
        if(connection.isConnected()){
            ChatManager chatManager = ChatManager.getInstanceFor(connection);
            Chat chat = chatManager.chatWith(JidCreate.entityBareFrom(to));
            chat.send(message);
        }else{
            // The caller's worker thread reports it: Looper.loop() there never returned.
            throw new Exception("未连接聊天服务器。");
        }
    }

    /**
     * Shows presence code myonline as an icon plus the label status[myonline], so status must hold
     * at least myonline + 1 entries. Codes outside 0 to 4 leave both views untouched, including 5,
     * which getOnlineStatus accepts.
     */
    public static void setOnlineStatus(ImageView headimg, int myonline, TextView onlinetv, String[] status) {
        switch (myonline) {
            case 0:
                headimg.setImageResource(R.drawable.evk);
                onlinetv.setText(status[0]);
                break;
            case 1:
                headimg.setImageResource(R.drawable.evm);
                onlinetv.setText(status[1]);
                break;
            case 2:
                headimg.setImageResource(R.drawable.evf);
                onlinetv.setText(status[2]);
                break;
            case 3:
                headimg.setImageResource(R.drawable.evd);
                onlinetv.setText(status[3]);
                break;
            case 4:
                headimg.setImageResource(R.drawable.evp);
                onlinetv.setText(status[4]);
                break;
        }
    }

    /**
     * 设置当前用户的在线状态
     *
     * @param status
     * @return Presence
     */
    public static Presence getOnlineStatus(int status) {
        // Turns a status code into the Presence to send: for example 3 yields type available with
        // mode dnd. Codes 2 and 5 both produce a plain unavailable presence, so the server cannot
        // tell them apart, and any other code returns null, which the caller must check before
        // sending.
        Presence presence = null;
        switch (status) {
            case 0: // 在线
                presence = new Presence(Presence.Type.available);
                break;

            case 1: // 设置自己的状态为Q我吧(chat)
                presence = new Presence(Presence.Type.available);
                presence.setMode(Presence.Mode.chat);
                break;

            case 2: // 隐身
                presence = new Presence(Presence.Type.unavailable);
                break;

            case 3: // 设置自己的状态为dnd
                presence = new Presence(Presence.Type.available);
                presence.setMode(Presence.Mode.dnd);
                break;

            case 4: // 设置自己的状态为离开away
                presence = new Presence(Presence.Type.available);
                presence.setMode(Presence.Mode.away);
                break;

            case 5: // 离线
                presence = new Presence(Presence.Type.unavailable);
                break;

            default:
        }
        return presence;
    }

    /**
     *这个方法可以判断当前服务是否在运行
     *
     * @param context
     * @param serviceName 服务的名称，比如说你在AndriodManifest.xml文件中定义的服务
     *                    而且你定义了一个静态字段，用于获取它的名称
     * @return
     */
    public static boolean isServiceRunning(Context context, String serviceName) {
        // serviceName is compared with each running service's fully qualified class name, so it
        // must be given in that form rather than as a simple class name.
        if ("".equals(serviceName) || serviceName == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> infos = am
                .getRunningServices(30);
        // Only the first 30 running services are examined, and on Android 8 and later
        // getRunningServices lists just the caller's own services.
        for (int i = 0; i < infos.size(); i++) {
            if (infos.get(i).service.getClassName().equals(serviceName)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Drops the resource part by cutting at the first slash: "user@host/res" becomes "user@host";
     * input without a slash comes back unchanged.
     */
    public static String getJidString(String jid) {
        if (jid.contains("/")) {
            int pos = jid.indexOf("/");
            jid = jid.substring(0, pos);
        }
        return jid;
    }

    /**
     * Returns the local part before the first "@": "user@host/res" gives "user"; a string without
     * "@" is returned whole.
     */
    public static String getUserName(String jid) {
        if (jid.contains("@")) {
            int pos = jid.indexOf("@");
            jid = jid.substring(0, pos);
        }
        return jid;
    }


    /**
     * Keeps the last two characters, so "abcd" gives "cd"; names of two or fewer characters are
     * returned unchanged.
     */
    public static String getShortName(String name) {
        if (name.length() > 2)
            name = name.substring(name.length() - 2);
        return name;
    }

    /** The user's own vCard, so that saving one field keeps the others; a new one when the server has none. */
    private static VCard loadMyVCard(VCardManager vCardManager) throws Exception {
        try {
            return vCardManager.loadVCard();
        } catch (XMPPException.XMPPErrorException e) {
            // Only item_not_found means the user has no card yet; any other error is rethrown, so
            // callers never save a blank card over an existing one whose load merely failed.
            if (e.getStanzaError().getCondition() != StanzaError.Condition.item_not_found) throw e;
            return new VCard();
        }
    }

    /**
     * Replaces the user's avatar while keeping the rest of the loaded vCard; a missing connection
     * returns silently and any failure is only printed.
     */
    public static void upLoadHeadImage(Context context, Bitmap bitmap) {
        XMPPTCPConnection connection = XmppManager.getInstance(context).getConnection();
        if (connection == null)
            return;
        try {
            VCardManager vCardManager = VCardManager.getInstanceFor(connection);
            VCard myVCard = loadMyVCard(vCardManager);
            byte[] bytes = BitmapUtil.BitmapToBytes(bitmap);
            String base64 = Base64.encodeToString(bytes);
            myVCard.setAvatar(bytes, "image/jpg");
            // The true flag marks the value as unescaped XML, so the TYPE and BINVAL tags are
            // written into the PHOTO field as given, holding the Base64 form of the same bytes
            // passed to setAvatar.
            myVCard.setField("PHOTO", "<TYPE>image/jpg</TYPE>" + "<BINVAL>" + base64 + "</BINVAL>", true);
            vCardManager.saveVCard(myVCard);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the vCard of jid and caches it on the device: the first name goes into the DBUser
     * row keyed by jid's local part, updated or inserted, and the avatar bytes are written to
     * headImage/<bare jid>.jpg under IOUtil.getFilePath(context).
     */
    public static void downLoadUserInfo(Context context, String jid) {
        XMPPTCPConnection connection = XmppManager.getInstance(context).getConnection();
        if (connection == null)
            return;
        try {
            // Starts from an empty VCard, so that when the load below fails and is only printed,
            // both null checks fail and nothing is written.
            VCard vCard = new VCard();
            // Registers the vcard-temp IQ provider globally on every call, before the blank-jid
            // check, so the server's reply can be parsed into a VCard.
            ProviderManager.addIQProvider("vCard", "vcard-temp",
                    new VCardProvider());
            if (jid == null || jid.equals("") || jid.trim().length() <= 0)
                return;
            try {
                vCard = VCardManager.getInstanceFor(connection).loadVCard(JidCreate.entityBareFrom(jid));
            } catch (XmppStringprepException | SmackException | InterruptedException | XMPPException.XMPPErrorException e) {
                e.printStackTrace();
            }
            if (vCard.getFirstName() != null) {
                User mUser = new User();
                String username = XmppUtil.getUserName(jid);
                mUser.setUsername(username);
                mUser.setName(vCard.getFirstName());
                DBUser dbUser = new DBUser(context);
                if (dbUser.isExists(username))
                    dbUser.update(mUser);
                else
                    dbUser.insert(mUser);
            }
            if (vCard.getAvatar() != null) {
                InputStream inputStream = new ByteArrayInputStream(vCard.getAvatar());
                jid = XmppUtil.getJidString(jid);
                IOUtil.saveFile(inputStream,
                        new File(IOUtil.getFilePath(context), "headImage/" + jid + ".jpg"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the first name on the user's own loaded vCard and saves it, so the avatar and other
     * fields survive; failures are only printed.
     */
    public static void upLoadName(Context context, String name) {
        XMPPTCPConnection connection = XmppManager.getInstance(context).getConnection();
        if (connection == null)
            return;
        try {
            VCardManager vCardManager = VCardManager.getInstanceFor(connection);
            VCard myVCard = loadMyVCard(vCardManager);
            myVCard.setFirstName(name);
            vCardManager.saveVCard(myVCard);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores one incoming message and its conversation summary, then sends broadcasts and, when
     * the app is in the background, a notification. Messages with an empty body are ignored, and
     * any exception is printed, leaving whatever rows were already written.
     */
    public static void doMessage(Context context, Message message) {
        ChatMsgDao dbChatMsg = new ChatMsgDao(context);
        SessionDao dbSession = new SessionDao(context);
        try {
            Session session;
            if (TextUtils.isEmpty(message.getBody()))
                return;
            // from and to keep whatever resource the stanza carried; the session lookup and the
            // stored rows use these strings as they are.
            String from = message.getFrom().toString();
            String to = message.getTo().toString();
            String body = message.getBody();

            String who;
            String msgTypeString;
            String msgTimeString;
            int dataID = 0;

            // Messages carrying the app's own extension element (name "extension", namespace
            // "cn.elnevo") supply the display name, message type, time and data id; the element's
            // serialized XML has the stream namespace declaration removed and is then parsed by
            // ReadXml.
            if (message.hasExtension("extension", "cn.elnevo")) {
                ExtensionElement packetExtension = message.getExtension("extension",
                        "cn.elnevo");
                String xml = packetExtension.toXML("cn.elnevo").toString();
                xml = xml.replace("xmlns:stream='http://etherx.jabber.org/streams'", "");
                MsgExtension extension = ReadXml.parseXMLWithPull(xml);
                who = extension.getNameText();
                msgTypeString = extension.getMsgTypeText();
                msgTimeString = extension.getMsgTimeText();
                dataID = extension.getDataID();
            } else {
                // Without the extension, the push sender x@push.<SERVER_NAME> is labelled 工作通知 and
                // anyone else by the local part of from, the type is taken as text, and the time
                // is the device clock formatted as month-day hour:minute.
                if (from.equals("x@push." + Const.SERVER_NAME))
                    who = "工作通知";
                else
                    who = getUserName(from);
                msgTypeString = "msg_type_text";
                Date date = new Date(System.currentTimeMillis());
                SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
                msgTimeString = sdf.format(date);
            }
            session = new Session();// 会话

            session.setFrom(from);
            session.setTo(to);
            session.setTime(msgTimeString);
            session.setWho(who);

            Msg mMsg = new Msg();
            mMsg.setDataID(dataID);
            mMsg.setToUser(to);
            mMsg.setFromUser(from);
            mMsg.setWho(who);
            mMsg.setIsComing(Const.MSG_IN);
            mMsg.setContent(body);
            mMsg.setDate(msgTimeString);
            mMsg.setIsReaded("0");/// 是否已读 0 未读
            mMsg.setType(msgTypeString);

            // Text, info and location messages are inserted and broadcast at once; image and audio
            // hand mMsg to downLoad, which stores it only after the file is fetched. Every case
            // but info gives the session type msg_type_text, with a bracketed placeholder as
            // content for image, audio and location. Any other type stores no Msg but still
            // updates the session below, with no type or content set.
            switch (msgTypeString) {
                case "msg_type_info":
                    // Only info messages keep the stanza subject.
                    mMsg.setSubject(message.getSubject());
                    dbChatMsg.insert(mMsg);
                    sendNewMsg(context, mMsg);
                    session.setType("msg_type_info");
                    session.setContent(body);
                    break;
                case "msg_type_text":
                    dbChatMsg.insert(mMsg);
                    sendNewMsg(context, mMsg);
                    session.setType("msg_type_text");  // 会话
                    session.setContent(body);
                    break;
                case "msg_type_img":
                    downLoad(context, mMsg);
                    session.setType("msg_type_text");
                    session.setContent("[图片]");
                    break;
                case "msg_type_audio":
                    downLoad(context, mMsg);
                    session.setType("msg_type_text");
                    session.setContent("[语音]");
                    break;
                case "msg_type_location":
                    dbChatMsg.insert(mMsg);
                    sendNewMsg(context, mMsg);
                    session.setType("msg_type_text");
                    session.setContent("[位置]");
                    break;
            }
            //判断会话是否存在
            if (dbSession.hasSession(from, to)) {
                dbSession.updateSession(session);
                sendSession(context, session, false);
            } else {
                if (!from.equals("x@push." + Const.SERVER_NAME))
                    downLoadUserInfo(context, from);
                session.setNotReadCount("1");
                dbSession.insertSession(session);
                sendSession(context, session, true);
            }
            /******* 消息推送 ************************/
            if (!OAApplication.lifecycle.isForeground()) {
                PushMessage.showNotice(context, message.getSubject(), "您有一条新消息");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 发送一条消息到聊天窗口
     *
     * @param context
     * @param msg
     */
    private static void sendNewMsg(Context context, Msg msg) {
        // Receivers read the Msg back with getBundleExtra("msg") and then getSerializable("msg"),
        // because it is nested in a Bundle stored under the same key. The broadcast names only the
        // action Const.ACTION_NEW_MSG, with no target component.
        Intent intentBroadcast = new Intent(Const.ACTION_NEW_MSG);
        Bundle mBundle = new Bundle();
        mBundle.putSerializable("msg", msg);
        intentBroadcast.putExtra("msg", mBundle);
        context.sendBroadcast(intentBroadcast);
    }

    /**
     * Uses the same Bundle nesting under "session"; the boolean extra "isNew" tells receivers
     * whether the session row was just inserted or only updated.
     */
    private static void sendSession(Context context, Session session, boolean isNewSession) {
        Intent intentBroadcast = new Intent(Const.ACTION_NEW_SESSION);
        Bundle mBundle = new Bundle();
        mBundle.putSerializable("session", session);
        intentBroadcast.putExtra("session", mBundle);
        intentBroadcast.putExtra("isNew", isNewSession);
        context.sendBroadcast(intentBroadcast);

    }

    /**
     * msg's content holds the remote URL on entry; HttpUtil fetches the file with the "chat"
     * argument and, on success, content is replaced by the local Uri string before the Msg is
     * inserted and broadcast.
     */
    private static void downLoad(Context context, final Msg msg) {
        String url = msg.getContent();
        Log.e("XmppUtil", url);

        new HttpUtil().downLoadShortFile(context, url, "chat",
                new HttpUtil.DownloadListener() {

                    @Override
                    public void onDownLoading(int percent) {
                    }

                    @Override
                    public void onSuccess(Uri uri) {
                        // 插入聊天记录
                        ChatMsgDao dbChatMsg = new ChatMsgDao(context);
                        // A null Uri stores nothing, the same outcome as a failed download.
                        if (uri != null) {
                            String url = uri.toString();
                            msg.setContent(url);
                            Log.e("XmppUtil", url);
                            if (msg.getType().equals("msg_type_audio")) {
                                try {

                                    // Audio length is measured by preparing the local file, and
                                    // integer division truncates, so 4500 ms becomes 4 seconds. If
                                    // preparing fails, the Msg is still stored, without seconds.
                                    MediaPlayer mediaPlayer = new MediaPlayer();
                                    mediaPlayer.setDataSource(context, uri);
                                    mediaPlayer.prepare();// 准备
                                    int time = mediaPlayer.getDuration();// 获取时长
                                    msg.setSeconds(time / 1000); // getDuration is in milliseconds; the bubble shows seconds
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            dbChatMsg.insert(msg);
                            sendNewMsg(context, msg);
                        }
                    }

                    // On failure nothing is inserted or broadcast, while the session row already
                    // carries the placeholder text set in doMessage.
                    @Override
                    public void onFailure() {
                    }
                });
    }


    /**
     * An instance method, like the room methods below. It lists the rooms hosted at the
     * connection's service domain; null means no connection or a failed query, while an empty list
     * means the query worked but found no rooms.
     */
    public List<HostedRoom> getHostRooms(Context context) {

        XMPPTCPConnection connection = XmppManager.getInstance(context).getConnection();
        if (connection == null)
            return null;
        List<HostedRoom> roomsHosted = new ArrayList<>();
        try {

            Collection<HostedRoom> hostrooms = MultiUserChatManager.getInstanceFor(connection).getHostedRooms(JidCreate.domainBareFrom(connection.getXMPPServiceDomain()));
            for (HostedRoom entry : hostrooms) {
                roomsHosted.add(entry);
                Log.i("room", "名字：" + entry.getName() + " - ID:" + entry.getJid());
            }
            Log.i("room", "服务会议数量:" + roomsHosted.size());
        } catch (XMPPException | XmppStringprepException | InterruptedException | SmackException e) {
            e.printStackTrace();
            return null;
        }
        return roomsHosted;
    }

    /**
     * 创建房间
     *
     * @param context
     * @param roomName      房间名称
     * @param roomPwd       密码
     *  @return createdRoom
     */
    public MultiUserChat createRoom(Context context, String roomName, String roomPwd) {
        // Creates and configures a persistent room at "<roomName>@conference.<host>", where host
        // is connection.getHost(), and enters it with roomName as the nickname. It returns the
        // configured room, or null with no connection or on a caught failure.
        XMPPTCPConnection connection = XmppManager.getInstance(context).getConnection();
        if (connection == null)
            return null;
        try {
            MultiUserChatManager mucm = MultiUserChatManager.getInstanceFor(connection);
            MultiUserChat createdRoom = mucm.getMultiUserChat(JidCreate.entityBareFrom(roomName + "@conference." + connection.getHost()));
            // create enters the room, which stays locked until the configuration form is sent at
            // the end.
            createdRoom.create(Resourcepart.from(roomName));
            Form form = createdRoom.getConfigurationForm();
            Form submitForm = form.createAnswerForm();
            List<FormField> fields = form.getFields();
            for (FormField field : fields) {
                // The answer form starts without values; hidden fields get their defaults copied
                // over so the server receives them back alongside the explicit answers below.
                if (FormField.Type.hidden == field.getType() && field.getVariable() != null) {
                    // 设置默认值作为答复
                    submitForm.setDefaultAnswer(field.getVariable());
                }
            }
            // The creating user's bare JID becomes the sole owner.
            List<String> owners = new ArrayList<>();
            owners.add(connection.getUser().asEntityBareJidString());
            // 房间拥有者
            submitForm.setAnswer("muc#roomconfig_roomowners", owners);
            // 持久房间
            submitForm.setAnswer("muc#roomconfig_persistentroom", true);
            // 房间不限于成员
            submitForm.setAnswer("muc#roomconfig_membersonly", false);
            submitForm.setAnswer("muc#roomconfig_allowinvites", true);
            // roomPwd must not be null; an empty string leaves the room without a password.
            if (!roomPwd.equals("")) {
                submitForm.setAnswer("muc#roomconfig_passwordprotectedroom", true);
                submitForm.setAnswer("muc#roomconfig_roomsecret", roomPwd);
            }
            // Every field name set here must exist in the server's configuration form:
            // Form.setAnswer throws IllegalArgumentException for an unknown variable, and that
            // exception is not among those caught below.
            submitForm.setAnswer("muc#roomconfig_enablelogging", true);
            // 仅允许注册的昵称登录
            submitForm.setAnswer("x-muc#roomconfig_reservednick", true);
            // 不允许使用者修改昵称
            submitForm.setAnswer("x-muc#roomconfig_canchangenick", false);
            // 不允许用户注册房间
            submitForm.setAnswer("x-muc#roomconfig_registration", false);
            // 发送已完成的表单（有默认值）到服务器来配置聊天室
            createdRoom.sendConfigurationForm(submitForm);
            // The room is returned already entered, after the server has accepted the
            // configuration.
            return createdRoom;
        } catch (XMPPException | XmppStringprepException | SmackException | InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 加入房间
     *
     * @param context
     * @param userName
     * @param name
     */
    public MultiUserChat joinMultiUserChat(Context context, String userName, String name) {
        // Joins "<name>@conference.<host>", the same address pattern createRoom uses, under the
        // nickname userName and without a password. It returns the joined room, or null with no
        // connection or on failure.
        XMPPTCPConnection connection = XmppManager.getInstance(context).getConnection();
        if (connection == null)
            return null;
        try {
            MultiUserChatManager mucm = MultiUserChatManager
                    .getInstanceFor(connection);
            MultiUserChat muc = mucm.getMultiUserChat(JidCreate.entityBareFrom(name + "@conference." + connection.getHost()));
            muc.join(Resourcepart.from(userName));
            Log.i("MultiUserChat", "会议室【" + name + "】加入成功........");
            return muc;
        } catch (XMPPException | XmppStringprepException | InterruptedException | SmackException e) {
            e.printStackTrace();
            Log.i("MultiUserChat", "会议室【" + name + "】加入失败........");
            return null;
        }
    }

    /**
     * 发送群消息
     *
     * @param muc     房间
     * @param message 消息文本
     */
    public void sendGroupMessage(MultiUserChat muc, String message) {
        // Sends message as the body of a room message; if the connection is down or the thread is
        // interrupted, the message is dropped after the stack trace is printed.
        try {
            muc.sendMessage(message);
        } catch (SmackException.NotConnectedException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /*
     * 查询房间内所有成员
     */
    public List<String> findMultiUser(Context context, MultiUserChat muc) {
        // The connection check only decides whether to return null; the list itself comes from
        // muc's own occupant tracking, and each entry is an occupant JID of the form
        // room@service/nickname.
        XMPPTCPConnection connection = XmppManager.getInstance(context).getConnection();
        if (connection == null)
            return null;
        List<String> listUser = new ArrayList<>();
        for(EntityFullJid entityFullJid : muc.getOccupants()){
            listUser.add(entityFullJid.toString());
        }
        return listUser;
    }

}
