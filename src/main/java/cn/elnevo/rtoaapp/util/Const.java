/*
 * Holds app-wide constants and shared settings: message type tags, action strings, request and
 * result codes, server connection fields, a map image URL prefix and a static cookie list. Final
 * fields are fixed values. The non-final ones (server, company, user, host, cookie and license
 * fields) are static state that any class can read and reassign, and those without an initializer
 * start out null.
 */
package cn.elnevo.rtoaapp.util;

import java.util.List;

import okhttp3.Cookie;

/**
 * 项目中通用的常量
 */

public class Const {

    public static String MAIN_SERVER = "http://www.company.example";
    public static String companyID;
    public static String username;
    /**
     * Message kinds are told apart by comparing these strings, so each value must stay distinct
     * from the others.
     */
    public static final String MSG_TYPE_TEXT = "msg_type_text";// 文本
    public static final String MSG_TYPE_IMG = "msg_type_img";// 图片
    public static final String MSG_TYPE_INFO = "msg_type_info";// 消息
    public static final String MSG_TYPE_FILE = "msg_type_file";// 文件
    public static final String MSG_TYPE_LOCATION = "msg_type_location"; // 地理位置
    public static final String MSG_TYPE_AUDIO = "msg_type_audio";// 语音
    public static final String MSG_IS_VOICE = "msg_is_voice";
    public static final String MSG_IS_VIBRATE = "msg_is_vibrate";
    /**
     * Direction flags for a message: 0 marks a received message and 1 marks a sent one.
     */
    public static final int MSG_IN = 0;
    public static final int MSG_OUT = 1;

    // 消息
    public static final String SPLIT = "♯";
    /**
     * Action identifiers are matched by exact string, so two of them must never share a value.
     */
    public static final String ACTION_MSG_OPER = "cn.elnevo.oaapp.msgoper";
    public static final String ACTION_IS_LOGIN_SUCCESS = "cn.elnevo.oaapp.is_login_success";
    public static final String ACTION_NEW_MSG = "cn.elnevo.oaapp.newmsg";
    public static final String ACTION_FRIENDS_ONLINE_STATUS_CHANGE = "cn.elnevo.oaapp.friends_online_status_change";
    public static final String ACTION_NEW_APPROVE = "cn.elnevo.oaapp.new_approve";
    public static final String ACTION_ADDFRIEND = "cn.elnevo.oaapp.addfriend";
    public static final String ACTION_NEW_SESSION = "cn.elnevo.oaapp.newsession";
    public static final String ACTION_SERVICE_STOP = "cn.elnevo.oaapp.service_stop";
    public static final String ACTION_TOKEN = "action.updateToken";
    public static final String ACTION_UPDATEUI = "action.updateUi";
    public static final String MEDIA_VIDEO = "media_video";
    public static final String MEDIA_IMAGE = "media_image";
    public static final String MEDIA_AUDIO = "media_audio";

    public static final int NOTIFY_ID = 0x90;

    /**
     * Permission levels are kept as strings, so callers compare them as text rather than as
     * numbers.
     */
    public static final String PROJECT_WRITE = "2";// 可编辑
    public static final String PROJECT_READ = "3";// 可查看

    public static String SERVER_HOST;
    public static String SERVER_NAME;
    public static String SERVER_PORT;
    /**
     * Port 5222 is the standard XMPP client port.
     */
    public static final int OPENFIRE_PORT = 5222;
    /**
     * Starts null rather than empty, so readers must check for null before iterating.
     */
    public static List<Cookie> cookieStore = null;

    public static String host;
    /**
     * Result codes run from 6 to 11, then jump to 0x79 (121), so all of them stay distinct.
     */
    public static final int APPROVE_OK = 6; // 审批通过
    public static final int WITHDRAW_OK = 7; // 合同收回
    public static final int CONTRACT_APPROVE_OK = 8; // 合同审核
    public static final int CONTRACT_WITHDRAW_OK = 9; // 合同收回确认
    public static final int DRAFT_OK = 10; // 草稿成功
    public static final int DEPART_OK = 11; // 审批转部门成功
    public static final int DEPART_STAFF_OK = 0x79; // 部门转员工再次审批

    /**
     * Ends with "center=", so callers append the coordinates directly to form the full image URL.
     */
    public static final String LOCATION_URL_S = "http://api.map.baidu.com/staticimage/v2?ak=YOUR_BAIDU_MAP_AK&coordtype=gcj02ll&width=320&height=240&zoom=17&center=";    //静态地图API

    /**
     * 更新消息通知的id
     */
    public static final int NOTIFICATION_ID = 0x3dc;

    /**
     * 再次确认退出
     */
    public static final String TAG_EXIT = "exit";

    public static final String HEAD_FOLDER = "headImage";

    public static String licenseFileName = "idl-license.face-android";
    public static String licenseID = "rtoa-face-android";

    /**
     * Request and handler codes: 0x124 is 292, and the rest run from 1 to 5.
     */
    public final static int REQUEST_IGNORE_BATTERY_CODE = 0x124;
    public final static int TAKE_PHOTO = 0x001;
    public static final int SELECT_PHOTO = 0x002;
    public static final int SELECT_FILE = 0x003;
    public static final int OKHTTP_SUCCESS = 0x004;
    public static final int OKHTTP_FAILURE = 0x005;
}
