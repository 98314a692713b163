/*
 * Holds app-wide constants and shared mutable state in public static fields: broadcast action
 * names, request and result codes, message and media type tags, flow type names, and server,
 * session and licence settings. The non-final fields are never assigned in this class, and those
 * without an initializer stay null until something assigns them, so readers must handle null.
 */
package cn.elnevo.rtoaapp.model;

import android.widget.TextView;

import cn.elnevo.rtoaapp.bean.User;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Cookie;

public class Const {
    public static String host;
    public static final String ACTION_UPDATEUI = "action.updateUi";
    public static final String ACTION_NEW_SESSION = "cn.elnevo.oaapp.newsession";
    public static final String ACTION_NEW_MSG = "cn.elnevo.oaapp.newmsg";
    public static final String ACTION_MSG_OPER = "cn.elnevo.oaapp.msgoper";
    public static final String ACTION_TOKEN = "action.updateToken";
    public static final String ACTION_ADDFRIEND = "cn.elnevo.oaapp.addfriend";
    public static final String ACTION_IS_LOGIN_SUCCESS = "cn.elnevo.oaapp.is_login_success";
    public static final String ACTION_NEW_APPROVE = "cn.elnevo.oaapp.new_approve";
    public static final String ACTION_SERVICE_STOP = "cn.elnevo.oaapp.service_stop";
    public static final String ACTION_FRIENDS_ONLINE_STATUS_CHANGE = "cn.elnevo.oaapp.friends_online_status_change";
    public static final int MSG_OUT = 1;
    public static final int MSG_IN = 0;
    /**
     * The separator is the music sharp sign (U+266F), not ASCII '#', so splitting on "#" will not
     * match it.
     */
    public static final String SPLIT = "♯";
    /**
     * A static map request prefix that ends in an open center parameter, so the coordinates are
     * appended directly after it.
     */
    public static final String LOCATION_URL_S = "http://api.map.baidu.com/staticimage/v2?ak=YOUR_BAIDU_AK&coordtype=gcj02ll&width=320&height=240&zoom=17&center=";
    /**
     * 表单界面获取拍照列表相关变量
     */
    public static final int TAKE_PHOTO = 1;
    public static final int SELECT_PHOTO = 2;
    public static final int SELECT_FILE = 3;
    public static final int TAKE_LOCATION = 4;
    public static final int TAKE_WRITE = 5;
    /**
     * This shares 4 with TAKE_LOCATION, and OKHTTP_FAILURE shares 5 with TAKE_WRITE, so these
     * codes can only be told apart by the context that handles them.
     */
    public static final int OKHTTP_SUCCESS = 4;
    public static final int OKHTTP_FAILURE = 5;
    public static final int APPROVE_OK = 6;
    public static final int WITHDRAW_OK = 7;
    public static final int CONTRACT_APPROVE_OK = 8;
    public static final int CONTRACT_WITHDRAW_OK = 9;
    public static final int DRAFT_OK = 10;
    public static final int DEPART_OK = 11;
    public static final int APPROVE_CANCEL = 12;
    public static final int DEPART_STAFF_OK = 121;
    public static final int SELECT_OK = 21;
    public static final int SUBMIT_OK = 20;
    public static final int ADD_NEXT = 101;
    /**
     * MENU_CAMERA to MENU_CAMERA_PHOTO_FILE reuse the values 1 to 3 of TAKE_PHOTO to SELECT_FILE.
     */
    public static final int MENU_CAMERA = 1;
    public static final int MENU_CAMERA_PHOTO = 2;
    public static final int MENU_CAMERA_PHOTO_FILE = 3;
    /**
     * A smaller number means a higher resolution: 1 is high and 3 is low.
     */
    public static final int PHOTO_PIXEL_HIGH = 1;
    public static final int PHOTO_PIXEL_MIDDLE = 2;
    public static final int PHOTO_PIXEL_LOW = 3;
    public static final int REQUEST_IGNORE_BATTERY_CODE = 292;

    /**
     * The server parts have no initializer, and nothing here keeps them consistent with host or
     * MAIN_SERVER.
     */
    public static String SERVER_PROTOCOL;
    public static String SERVER_PORT;
    public static String SERVER_PORT_SSL;
    public static String SERVER_NAME;
    public static String SERVER_HOST;
    public static String MAIN_SERVER = "www.main-server.example";
    /**
     * The map holds live TextView references until they are removed, and HashMap is
     * unsynchronized, so use it from the UI thread that owns those views.
     */
    public static HashMap<String, TextView> mapBadgeView = new HashMap<String, TextView>();//存储动态更新的角标
    /**
     * 5222 is the standard XMPP client port.
     */
    public static final int OPENFIRE_PORT = 5222;
    public static final String FORM_CAMERA = "form_camera";
    public static final String FORM_PHOTO = "form_photo";
    public static final String FORM_FILE = "form_file";
    public static final String FORM_LOCATION = "form_location";
    public static final String FORM_DOWNLOAD = "form_download";
    public static final String ATTENDANCE_CAMERA = "attendance_camera";
    public static final String ATTENDANCE_LOCATION = "attendance_location";
    public static final String CHART_AUDIO = "chart_audio";
    /**
     * Both cookie lists are null until assigned, and ArrayList is unsynchronized.
     */
    public static ArrayList<Cookie> cookieStore;
    public static ArrayList<Cookie> cookieTemp;
    public static final String HEAD_FOLDER = "headImage";
    public static User my;
    public static final String MSG_TYPE_TEXT = "msg_type_text";
    public static final String MSG_TYPE_IMG = "msg_type_img";
    public static final String MSG_TYPE_LOCATION = "msg_type_location";
    public static final String MSG_TYPE_AUDIO = "msg_type_audio";
    public static final String MSG_TYPE_INFO = "msg_type_info";
    public static final String MSG_TYPE_FILE = "msg_type_file";
    /**
     * The two notification ids differ, so a chat notification and the main one can be shown and
     * cancelled separately.
     */
    public static final int NOTIFY_ID = 0x90;//聊天窗口通知id
    public static final int NOTIFICATION_ID = 0x3dc;//程序主通知id
    public static final String MSG_IS_VIBRATE = "msg_is_vibrate";
    public static final String MSG_IS_VOICE = "msg_is_voice";
    public static final String MEDIA_IMAGE = "media_image";
    public static final String MEDIA_VIDEO = "media_video";
    public static final String MEDIA_AUDIO = "media_audio";
    /**
     * Request codes 1000 to 1006 are all distinct and lie above the other request and result codes
     * here, the next largest being 292, so they cannot collide with them.
     */
    public static final int  REQUEST_CODE_REGISTER_FACE = 1000;
    public static final int  REQUEST_CODE_CLOCK_IN = 1001;
    public static final int  REQUEST_CODE_DETECT_FACE = 1002;
    public static final int  REQUEST_CODE_CLOCK_IN_REPEAT = 1003;

    public static final int  REQUEST_CODE_PROJECT = 1004;
    public static final int  REQUEST_CODE_LOCATION = 1005;
    public static final int  REQUEST_CODE_PHOTO_INSERT = 1006;

    public static final String TAG_EXIT = "exit";
    //流程类型
    public static final String FLOW_TYPE_FORM = "form";
    public static final String FLOW_TYPE_CONTRACT = "contract";
    public static final String FLOW_TYPE_TASK = "task";
    public static final String FLOW_TYPE_SCHEME = "scheme";
    public static final String FLOW_TYPE_SUPPLIER = "supplier";
    public static final String FLOW_TYPE_SALARY = "salary";
    /**
     * The news flow type is the string "info", not "news", so compare against this constant rather
     * than the name.
     */
    public static final String FLOW_TYPE_NEWS = "info";
    //项目权限
    public static final String PROJECT_WRITE = "2";
    public static final String PROJECT_READ = "3";
    //视频质量
    public static final String INTENT_QUALITY_TITLE = "intent_quality_title";
    public static final String INTENT_QUALITY_LEVEL = "intent_quality";
    public static final String INTENT_QUALITY_LEVEL_PARAMS = "intent_quality_params";
    public static final String KEY_QUALITY_LEVEL_SAVE = "quality_save";
    /**
     * The codes are not ordered by quality: low is 1 while normal is 0, so don't compare them with
     * < or >.
     */
    public static final int QUALITY_NORMAL = 0;//普通
    public static final int QUALITY_LOW = 1;//低
    public static final int QUALITY_HIGH = 2;//高清
    public static final int QUALITY_CUSTOM = 3;//自定义
    /**
     * token and the number fields start as empty strings rather than null, so they can be shown or
     * compared before any value arrives.
     */
    public static String token = "";
    public static String approvingNumber = "";
    public static String copyToNumber = "";
    /**
     * username and companyID have no initializer and stay null until assigned.
     */
    public static String username;
    public static String otherNumber = "";
    public static String companyID;

    /**
     * 离线激活授权文件名
     */
    public static String licenseFileName = "idl-license.face-android";


    /**
     * 在线激活授权ID
     */
    public static String licenseID = "YOUR_LICENSE_ID";

}
