/*
 * Hosts the app's four bottom-navigation tabs as fragments that are hidden and shown rather than
 * replaced, and wires up the rest of the session around them. In onCreate it chooses one vendor
 * push client from the device brand, registers three broadcast receivers and shows the message
 * tab. Each push path that yields a registration id stores it in Const.token and calls
 * PushMessage.uploadToken. onStart checks for an upgrade, uploads stored crash logs and
 * initialises the map SDK. onResume refreshes the approve and my badges, uploads the token and
 * starts or reconnects the XMPP service on a background thread.
 */
package cn.elnevo.rtoaapp.activity;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.elnevo.rtoaapp.OAApplication;
import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.db.ChatMsgDao;
import cn.elnevo.rtoaapp.fragment.FragmentApprove;
import cn.elnevo.rtoaapp.fragment.FragmentMessage;
import cn.elnevo.rtoaapp.fragment.FragmentMy;
import cn.elnevo.rtoaapp.fragment.FragmentWorkbench;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.service.XmppService;
import cn.elnevo.rtoaapp.utils.HttpUtil;
import cn.elnevo.rtoaapp.utils.IOUtil;
import cn.elnevo.rtoaapp.utils.PreferencesUtils;
import cn.elnevo.rtoaapp.utils.PushMessage;
import cn.elnevo.rtoaapp.utils.SystemUtil;
import cn.elnevo.rtoaapp.utils.UpgradeAppUtil;
import cn.elnevo.rtoaapp.utils.XmppUtil;

import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.common.BaiduMapSDKException;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;
import com.hihonor.push.sdk.HonorPushClient;
import com.huawei.hms.push.HmsMessaging;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.vivo.push.PushConfig;
import com.vivo.push.listener.IPushQueryActionListener;
import com.vivo.push.util.VivoPushException;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private Context mContext;
    private FragmentManager fragmentManager;
    private FragmentMessage fragmentMessage;
    private FragmentApprove fragmentApprove;
    private FragmentMy fragmentMy;
    private FragmentWorkbench fragmentWorkbench;
    /**
     * The transaction opened in onCreate; the navigation listener uses its own local transaction
     * instead of this one.
     */
    private FragmentTransaction transaction;
    private BroadcastReceiver receiver,receiverApprove;
    private NewMsgReceiver newMsgReceiver;
    /**
     * Last unread chat count read by initMsgCount.
     */
    private int msgCount;
    /**
     * View id of the inflated message badge; it stays 0 until initMsgCount first inflates the
     * badge and assigns a generated id.
     */
    private int badgeMessage;
    private ChatMsgDao chatMsgDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // A switch on a String throws NullPointerException on null, so getDeviceBrand must return
        // a non-null value. Only one push client is set up: for example "REDMI" goes to
        // pushXiaomi, and any brand not listed here, such as a Huawei device, falls to the HMS
        // auto-init default.
        String brand = SystemUtil.getDeviceBrand();
        switch (brand) {
            case "VIVO":
                pushVivo();
                break;
            case "OPPO":
            case "REALME":
            case "ONEPLUS":
                pushOppo();
                break;
            case "XIAOMI":
            case "REDMI":
                pushXiaomi();
                break;
            case "HONOR":
                pushHonor();
                break;
            default:
                HmsMessaging.getInstance(getApplicationContext()).setAutoInitEnabled(true);
                break;
        }

        BottomNavigationView navView = findViewById(R.id.navigation);
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        initReceiver();
        initReceiverApprove();


        /*消息*/
        mContext = this;
        chatMsgDao = new ChatMsgDao(mContext);
        newMsgReceiver = new NewMsgReceiver();
        IntentFilter msgFilter = new IntentFilter();
        msgFilter.addAction("cn.elnevo.oaapp.newmsg");
        // This receiver refreshes the unread badge through initMsgCount each time a new-message
        // broadcast arrives.
        registerReceiver(newMsgReceiver, msgFilter);

        fragmentManager = getSupportFragmentManager();
        transaction = fragmentManager.beginTransaction();

        // After the activity is recreated, the fragment manager may still hold earlier fragments
        // under these tags. Approve, workbench and my are removed so that only the message tab
        // remains. fragmentMessage is still null at this point, so removeFragments leaves a
        // restored message fragment in place to be shown below.
        fragmentApprove = (FragmentApprove) fragmentManager.findFragmentByTag("approve");
        fragmentWorkbench = (FragmentWorkbench) fragmentManager.findFragmentByTag("workbench");
        fragmentMy = (FragmentMy) fragmentManager.findFragmentByTag("my");
        removeFragments(transaction);

        fragmentMessage = (FragmentMessage) getSupportFragmentManager().findFragmentByTag("message");
        if(fragmentMessage == null){
            fragmentMessage = new FragmentMessage();
            transaction.add(R.id.content,fragmentMessage, "message");
        }else{
            transaction.show(fragmentMessage);
        }
        transaction.commit();
        // Registers the activity with OAApplication so that it can be finished along with the
        // others it tracks.
        OAApplication.addDestroyActivity(MainActivity.this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not only the first, so the upgrade check and the crash-log upload
        // repeat each time the activity comes back to the foreground.
        UpgradeAppUtil.updateApp(MainActivity.this);
        uploadExceptionToServer();
        try {
            // 百度地图同意隐私政策 初始化
            if (!SDKInitializer.isInitialized()) {
                SDKInitializer.setAgreePrivacy(getApplicationContext(), true);
                SDKInitializer.setCoordType(CoordType.BD09LL);
                SDKInitializer.initialize(getApplicationContext());
            }
        } catch (BaiduMapSDKException e) {
            e.printStackTrace();
        }
    }

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {

            // Every fragment the fields know about is hidden first, then the selected one is added
            // or shown, so exactly one tab is visible. Each fragment is created lazily on its
            // first selection, and its field is reassigned from the tag lookup so that the next
            // hideFragments call can reach it.
            fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            hideFragments(transaction);


            switch (item.getItemId()) {

                case R.id.navigation_message:
                    fragmentMessage = (FragmentMessage) getSupportFragmentManager().findFragmentByTag("message");
                    if(fragmentMessage == null){
                        fragmentMessage = new FragmentMessage();
                        transaction.add(R.id.content,fragmentMessage, "message");
                    }else{
                        transaction.show(fragmentMessage);
                    }
                    transaction.commit();
                    // Clicking into a tab adjusts which badges remain visible; see
                    // setBadgeVisibility.
                    setBadgeVisibility("message");

                    return true;

                case R.id.navigation_approve:
                    fragmentApprove = (FragmentApprove) getSupportFragmentManager().findFragmentByTag("approve");
                    if(fragmentApprove == null){
                        fragmentApprove = new FragmentApprove();
                        transaction.add(R.id.content,fragmentApprove,"approve");
                    }else{
                        transaction.show(fragmentApprove);
                    }
                    transaction.commit();
                    setBadgeVisibility("approve");
                    return true;

                case R.id.navigation_workbench:

                    fragmentWorkbench = (FragmentWorkbench) getSupportFragmentManager().findFragmentByTag("workbench");
                    if (fragmentWorkbench == null) {
                        fragmentWorkbench = new FragmentWorkbench();
                        transaction.add(R.id.content, fragmentWorkbench, "workbench");
                    } else {
                        transaction.show(fragmentWorkbench);
                    }
                    transaction.commit();
                    setBadgeVisibility("workbench");

                    return true;

                case R.id.navigation_my:
                    fragmentMy = (FragmentMy) getSupportFragmentManager().findFragmentByTag("my");
                    if (fragmentMy == null) {
                        fragmentMy = new FragmentMy();
                        transaction.add(R.id.content, fragmentMy, "my");
                    } else {
                        transaction.show(fragmentMy);
                    }
                    transaction.commit();
                    setBadgeVisibility("my");
                    return true;
            }

            // Returning false for an unknown item id leaves the navigation selection unchanged.
            return false;
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the approve and my to-do badges and re-uploads the push token each time the
        // activity resumes.
        PushMessage.getToDo(MainActivity.this, "approve",View.VISIBLE);
        PushMessage.getToDo(MainActivity.this, "my",View.VISIBLE);
        PushMessage.uploadToken(getApplicationContext());
        // A new thread is started on every resume, so startXmpp and the calls it makes run off the
        // UI thread.
        new Thread(this::startXmpp).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        unregisterReceiver(newMsgReceiver);
        unregisterReceiver(receiverApprove);
        removeFragments(transaction);
    }

    /**
     * Receives OPPO push results. onRegister stores the registration id and uploads it. onError
     * logs the failure and still calls uploadToken, which sends whatever Const.token already
     * holds. The other callbacks ignore their results.
     */
    private ICallBackResultService mPushCallback = new ICallBackResultService() {
        @Override
        public void onRegister(int responseCode, String registerID, String packageName, String miniPackageName) {
            Const.token = registerID;
            PushMessage.uploadToken(getApplicationContext());
        }

        @Override
        public void onUnRegister(int responseCode, String packageName, String miniPackageName) {
        }

        @Override
        public void onSetPushTime(int responseCode, String pushTime) {
        }

        @Override
        public void onError(int errorCode, String message, String packageName, String miniPackageName) {
            String logStr = new StringBuilder().append("onRegister() :")
                    .append("errorCode:")
                    .append(errorCode)
                    .append(" message:")
                    .append(message)
                    .append(" packageName:")
                    .append(packageName)
                    .append(" miniPackageName:")
                    .append(miniPackageName)
                    .toString();

            Log.e("OPPO推送错误", logStr);
           PushMessage.uploadToken(getApplicationContext());
        }

        @Override
        public void onGetPushStatus(int responseCode, int status) {
        }

        @Override
        public void onGetNotificationStatus(int responseCode, int status) {
        }
    };

    /**
     * Any broadcast matching the filter set in onCreate recounts the unread messages; the intent's
     * contents are not read.
     */
    private class NewMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            initMsgCount();
        }
    }
    private void pushOppo(){
        HeytapPushManager.init(getApplicationContext(), true);

// register callback after init
        HeytapPushManager.register(getApplicationContext(),"YOUR_OPPO_APP_KEY","YOUR_OPPO_APP_SECRET", mPushCallback);

    }

    private void pushXiaomi(){
        // Xiaomi push is registered only when this code runs in the app's main process; see
        // shouldInit.
        if (shouldInit()) {
            MiPushClient.registerPush(getApplicationContext(), "YOUR_XIAOMI_APP_ID", "YOUR_XIAOMI_APP_KEY");
        }
    }

    private void pushVivo(){
        // If initialize throws, the exception is only printed and turnOnPush is still attempted
        // below.
        try {
            PushConfig pushConfig = new PushConfig.Builder()
                    .agreePrivacyStatement(true)
                    .build();
            PushClient.getInstance(getApplicationContext()).initialize(pushConfig);
        } catch (VivoPushException e) {
            e.printStackTrace();
        }

        PushClient.getInstance(getApplicationContext()).turnOnPush(new IPushActionListener() {

            @Override
            public void onStateChanged(int state) {
             // Only state 0 goes on to fetch the registration id. Any other state, or a failed id
             // query, leaves Const.token unchanged.
             if(state == 0){
                 PushClient.getInstance(getApplicationContext()).getRegId(new IPushQueryActionListener() {
                     @Override
                     public void onSuccess(String regId) {
                         Const.token = regId;
                           PushMessage.uploadToken(getApplicationContext());
                     }

                     @Override
                     public void onFail(Integer errorCode) {

                     }
                 });
             }
            }
        });
    }

    private void pushHonor(){
        // Honor push is initialised only on devices that support it. No token is stored or
        // uploaded on this path.
        if (HonorPushClient.getInstance().checkSupportHonorPush(getApplicationContext())) {
            HonorPushClient.getInstance().init(getApplicationContext(), true);
        }
    }

    private void startXmpp() {
        // Returns early, without starting anything, unless the check on Const.SERVER_HOST at port
        // 5222 succeeds.
        if (!HttpUtil.serverIsOnLine(Const.SERVER_HOST, "5222")) return;
        // If the service is not running, it is started and its Intent is kept in
        // OAApplication.intentService. If it is already running, initXMPPTask is called only when
        // an instance exists and its connection exists but is disconnected. A null instance or a
        // null connection does nothing.
        if (!XmppUtil.isServiceRunning(this, "cn.elnevo.rtoaapp.service.XmppService")) {
            OAApplication.intentService = new Intent(this, XmppService.class);
            startService(OAApplication.intentService);
        } else {
            XmppService service = XmppService.getInstance();
            if (service != null) {
                XMPPTCPConnection connection = service.getConnection();
                if (connection != null && !connection.isConnected()) {
                    XmppService.getInstance().initXMPPTask();
                }
            }
        }
    }

    /**
     * 判断是否处于省电白名单中
     */
    private boolean isIgnoringBatteryOptimizations() {
        // getSystemService is cast directly, so the result assumes the power service is available.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(getPackageName());
    }

    /**
     * 加入白名单
     */
    private void gotoSettingIgnoringBatteryOptimizations() {

        try {

            Intent intent = new Intent();
            String packageName = getPackageName();

            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            // The result comes back to onActivityResult under Const.REQUEST_IGNORE_BATTERY_CODE.
            // Any exception, for example when no activity handles this action, is printed and
            // swallowed.
            startActivityForResult(intent, Const.REQUEST_IGNORE_BATTERY_CODE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An incoming intent with the boolean extra "exit" set to true finishes this activity; any
        // other intent is ignored here.
        if (intent != null) {
            boolean exit = intent.getBooleanExtra("exit", false);
            if (exit) {
                finish();
            }
        }
    }

    //设置角标显示模式 （首页和我的都是全部显示  点进去只显示自己的数量）
    private void setBadgeVisibility(String tag){


        // The badge of the tab just entered is hidden and the other badge is shown. Choosing
        // message or workbench shows both the approve and my badges.
        if(tag.equals("approve")){
            PushMessage.setBadgeVisibility(MainActivity.this, "approve",View.GONE);
            PushMessage.setBadgeVisibility(MainActivity.this,"my",View.VISIBLE);
        }
        else if(tag.equals("my")){
            PushMessage.setBadgeVisibility(MainActivity.this, "my",View.GONE);
            PushMessage.setBadgeVisibility(MainActivity.this,"approve",View.VISIBLE);
        }else{
            PushMessage.setBadgeVisibility(MainActivity.this, "my",View.VISIBLE);
            PushMessage.setBadgeVisibility(MainActivity.this,"approve",View.VISIBLE);
        }


    }

    //隐藏所有fragment
    private void hideFragments(FragmentTransaction transaction) {
        // Null checks are needed because a fragment stays null until its tab is first selected.
        if (fragmentMessage != null) transaction.hide(fragmentMessage);
        if (fragmentApprove != null) transaction.hide(fragmentApprove);
        if (fragmentWorkbench != null) transaction.hide(fragmentWorkbench);
        if (fragmentMy != null) transaction.hide(fragmentMy);
    }

    //移除所有fragment
    public void removeFragments(FragmentTransaction transaction) {
        // Only removals are queued here; the caller decides whether and when the transaction is
        // committed.
        if (fragmentMessage != null) transaction.remove(fragmentMessage);
        if (fragmentApprove != null) transaction.remove(fragmentApprove);
        if (fragmentWorkbench != null) transaction.remove(fragmentWorkbench);
        if (fragmentMy != null) transaction.remove(fragmentMy);
    }

    private void initReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getIntent returns the intent that launched the activity, because onNewIntent
                // never calls setIntent. So the name upload happens only when the launch intent
                // carried login=true.
                if (intent.getAction().equals("cn.elnevo.oaapp.is_login_success")) {
                    boolean isLoginSuccess = intent.getBooleanExtra("isLoginSuccess", false);
                    if (isLoginSuccess) {
                        // After a successful login, voice and vibration for messages are both
                        // switched on.
                        PreferencesUtils.putSharePre(MainActivity.this, "msg_is_voice", true);
                        PreferencesUtils.putSharePre(MainActivity.this, "msg_is_vibrate", true);
                        if (getIntent().getBooleanExtra("login", false)) {
                            String name = IOUtil.getData(MainActivity.this, "name");
                            XmppUtil.upLoadName(MainActivity.this, name);
                        }
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.elnevo.oaapp.is_login_success");
        registerReceiver(receiver, filter);
    }

    private void initReceiverApprove(){
        receiverApprove = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("cn.elnevo.oaapp.new_approve")) {
                    String newApprove = intent.getStringExtra("newApprove");
                    String content = intent.getStringExtra("content");
                    // 新的待审通知，提示一下
                    PushMessage.refreshNavigationBadge(MainActivity.this, "approve", newApprove,View.VISIBLE);
                    Toast toast = Toast.makeText(MainActivity.this, content,
                            Toast.LENGTH_LONG);
                    // 显示Toast
                    toast.show();
                }
            }
        };
        // 注册ApproveReceiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.elnevo.oaapp.new_approve");
        registerReceiver(receiverApprove, filter);
    }

    /*显示未读消息个数*/
    private void initMsgCount() {
        View badgeMessageView;
        // The badge view is inflated and attached to the message navigation item once. Storing its
        // generated id in badgeMessage lets later calls find it instead of adding another copy.
        if (findViewById(badgeMessage) == null) {
            badgeMessageView = LayoutInflater.from(this).inflate(R.layout.badge_view, null);
            badgeMessageView.setId(badgeMessage = View.generateViewId());
            BottomNavigationItemView itemView = findViewById(R.id.navigation_message);
            itemView.addView(badgeMessageView);
        } else {
            badgeMessageView = findViewById(badgeMessage);
        }
        TextView countTextView = badgeMessageView.findViewById(R.id.text_badge);
        int msgCount = chatMsgDao.queryAllNotReadCount();
        this.msgCount = msgCount;
        // For example, 3 unread messages show "3", while 0 clears the text and hides the badge.
        if (msgCount > 0) {
            countTextView.setText(String.valueOf(msgCount));
            countTextView.setVisibility(TextView.VISIBLE);
        } else {
            countTextView.setText("");
            countTextView.setVisibility(TextView.GONE);
        }
    }
    /*上传本地未上传到服务器的错误信息*/
    private void uploadExceptionToServer() {
        String uploadUrl = Const.host + "/App/ErrorApp.ashx";
        ArrayList<File> crashFiles = new ArrayList<File>();
        // 崩溃日志所在目录
        File file = new File(OAApplication.pathCrash);
        if (file.exists()) {
            // Objects.requireNonNull throws if listFiles returns null, which happens when the path
            // exists but cannot be listed as a directory. Only regular files are collected for
            // upload.
            File[] tempList = file.listFiles();
            for (int i = 0; i < Objects.requireNonNull(tempList).length; i++) {
                if (tempList[i].isFile()) {
                    crashFiles.add(tempList[i]);
                }
            }
            int length = crashFiles.size();
            File[] srcFile = new File[length];
            for (int i = 0; i < crashFiles.size(); i++) {
                srcFile[i] = crashFiles.get(i);
            }
            // Nothing is sent when the directory holds no files.
            if (length > 0) {
                HashMap<String, String> params = new HashMap<>();
                HttpUtil httpUtil = new HttpUtil();

                httpUtil.uploadFiles_context(getApplicationContext(), uploadUrl, srcFile, new String[0], params, false, new HttpUtil.UpCallBack() {
                    @Override
                    public void afterUpLoad(String json) {
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            // Entries are deleted only when the reply's "result" field is the
                            // string "true". Every entry of the original listing is deleted, not
                            // only the uploaded files. If the reply is not valid JSON, or the
                            // result is anything else, the logs stay and are retried on the next
                            // onStart.
                            if (jsonObject.getString("result").equals("true")) {

                                for (File f : tempList) {
                                    f.delete();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }
    private boolean shouldInit() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getApplicationInfo().processName;
        int myPid = android.os.Process.myPid();
        // The current process counts as the main process only if its pid appears in the
        // running-process list under the application's processName. For example, a secondary
        // process of the same app has its own name, so this returns false for it.
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }
}
