package cn.elnevo.rtoaapp.listener;

/**
 * 好友状态监听（XmppService中仅作字段类型）
 */
public class FriendsPacketListener {
}
