/*
 * Receives incoming one-to-one chat messages and hands each to XmppUtil.doMessage with the stored
 * Context. Messages from the push address that carry the cn.elnevo extension are skipped.
 */
package cn.elnevo.rtoaapp.listener;

import android.content.Context;

import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.XmppUtil;

import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.EntityBareJid;

/**
 * 新消息监听：收到的聊天消息交给XmppUtil保存并通知界面
 */
public class MsgListener implements IncomingChatMessageListener {
    private Context mContext;

    public MsgListener(Context context) {
        this.mContext = context;
    }

    @Override
    public void newIncomingMessage(EntityBareJid from, Message message, Chat chat) {
        // 推送服务器带扩展的消息已由XmppManager的推送监听处理
        if (from.toString().equals("x@push." + Const.SERVER_NAME) && message.hasExtension("extension", "cn.elnevo"))
            return;
        // Push messages without that extension also take this normal path.
        XmppUtil.doMessage(mContext, message);
    }
}
