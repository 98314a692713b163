/*
 * Shows the splash screen and decides where the app goes next. On first use it asks for privacy
 * consent and stores a "privacy" = "yes" flag once the user accepts. It then loads the saved
 * server settings into the shared Const fields. A background thread picks the server scheme,
 * rebuilds cookies and the current user, and asks the server whether the session is still logged
 * in. If the server answers "ok", MainActivity opens after the splash has shown for at least one
 * second; every other outcome opens LoginActivity.
 */
package cn.elnevo.rtoaapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.bean.User;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.HttpUtil;
import cn.elnevo.rtoaapp.utils.IOUtil;
import cn.elnevo.rtoaapp.utils.SystemUtil;
import cn.elnevo.rtoaapp.view.ClickableSpanBlue;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class SplashActivity extends Activity {
    private TextView tv_version_name;
    /**
     * Set when startUp begins and compared with endTime in the getData callback to work out how
     * much longer the splash must stay visible.
     */
    private Date beginTime;
    private Date endTime;

    /**
     * Held as a field so the button listeners, built before the dialog exists, can dismiss it; it
     * is assigned before show, so it is set by the time any button can be clicked.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //加载布局
        setContentView(R.layout.activity_splash);

        privacy();
    }

    private void privacy(){
         // The consent dialog appears on every launch until the stored "privacy" value is exactly
         // "yes".
         if (!IOUtil.getData(SplashActivity.this,"privacy").equals("yes")) {
             AlertDialog.Builder builder = new AlertDialog.Builder(this);

             View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_privacy, null);

             Button btn_yes = dialogView.findViewById(R.id.btn_yes);
             Button btn_no = dialogView.findViewById(R.id.btn_no);

             SpannableString ss = new SpannableString("    欢迎使用易通OA，我们非常重视保护您的个人信息，请仔细阅读我们的《隐私政策》。");
             // The span indices 36 to 42 (end exclusive) cover the bracketed policy title in the
             // text above, so only that title is clickable and opens the policy page.
             ss.setSpan(new ClickableSpanBlue() {
                 @Override
                 public void onClick(View widget) {
                     redirectPrivacy();
                 }
             }, 36, 42, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
             //设置点击事件
             TextView textView = dialogView.findViewById(R.id.text_1);
             textView.setText(ss);
             // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan,
             // and the policy link would do nothing.
             textView.setMovementMethod(LinkMovementMethod.getInstance());

             btn_yes.setOnClickListener(new View.OnClickListener() {

                 @Override
                 public void onClick(View v) {
                     dialog.dismiss();
                     // The flag is saved before startUp runs, so later launches go straight to
                     // startUp without the dialog.
                     IOUtil.saveData(SplashActivity.this, "privacy","yes");
                     startUp();
                 }
             });

             btn_no.setOnClickListener(new View.OnClickListener() {

                 @Override
                 public void onClick(View v) {
                    // Declining saves nothing, so the dialog is shown again on the next launch.
                    dialog.dismiss();
                    finish();
                 }
             });

             builder.setView(dialogView);

             dialog = builder.create();
             dialog.show();
         }else {
             startUp();
         }

    }

    private void redirectPrivacy(){
        Intent intent = new Intent(SplashActivity.this, ExplorerActivity.class);
        intent.putExtra("title", "隐私政策");
        // The policy page is served by MAIN_SERVER; ExplorerActivity receives the page title and
        // address through the "title" and "url" extras.
        intent.putExtra("url", Const.MAIN_SERVER + "/PrivacyPolicy.aspx");
        startActivity(intent);
    }

    private void startUp(){
        //得到当前的时间
        beginTime = new Date(System.currentTimeMillis());

        //初始化界面
        initUI();
        //初始化数据
        initData();
        // Settings saved by earlier runs are copied into static Const fields, which loginServer
        // and the later screens read.
        Const.SERVER_PROTOCOL = IOUtil.getData(this, "protocol");
        Const.SERVER_HOST = IOUtil.getData(this, "host");
        Const.SERVER_NAME = IOUtil.getData(this, "serverName");
        Const.SERVER_PORT = IOUtil.getData(this, "port");
        Const.SERVER_PORT_SSL = IOUtil.getData(this, "portSSL");
        Const.companyID = IOUtil.getData(this, "companyID");
        Const.username = IOUtil.getData(this, "username");

        Const.my = new User();

        //初始化Cookie等数据
        new Thread( () -> {

            //保存服务器主机地址
            boolean httpsSupported = HttpUtil.isHttpsSupported(Const.MAIN_SERVER, "443");
            // MAIN_SERVER gets the prefix of the chosen scheme (https when port 443 answers,
            // otherwise http), but only if it does not already start with that prefix.
            if (httpsSupported) {
                if (!Const.MAIN_SERVER.startsWith("https://"))
                    Const.MAIN_SERVER = "https://" + Const.MAIN_SERVER;
            } else {
                if (!Const.MAIN_SERVER.startsWith("http://"))
                    Const.MAIN_SERVER = "http://" + Const.MAIN_SERVER;
            }
            Const.host = HttpUtil.getUrlHost();

            // With no host there is nothing to log in to, so the login screen opens and the thread
            // stops here.
            if (Const.host == null || Const.host.equals("")) {
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                return ;
            }

            //加载cookie
            HttpUrl hostUrl = HttpUrl.parse(Const.host);
            // Each stored cookie string is parsed against the host URL, and cookieStore is rebuilt
            // from scratch on every launch.
            if(hostUrl != null) {
                Set<String> cookies = IOUtil.getCookie(this);
                Const.cookieStore = new ArrayList<Cookie>();
                for (String cookie : cookies) {
                    //将Cookie添加到集合中
                    Cookie parsedCookie = Cookie.parse( hostUrl, cookie );
                    Const.cookieStore.add(parsedCookie);
                }
            } else {
                Log.e("SplashActivity","hostUrl is null");
            }

            //加载用户信息
            String userID = IOUtil.getData(SplashActivity.this, "userID");
            String userName = IOUtil.getData(SplashActivity.this, "name");
            Const.my = new User();
            // Saved identity is copied onto the fresh user only when a userID was stored;
            // otherwise Const.my stays empty.
            if (userID != null) {
                Const.my.setUserID(userID);
                Const.my.setName(userName);
                Const.my.setUsername(Const.username);
            }

            //登录服务器
            loginServer(Const.host);

        }).start( );
    }

    /**
     * Checks that SERVER_HOST:SERVER_PORT is reachable, then asks the server whether this device
     * is still logged in, sending the upper-cased brand, the app version and the Android ID; an
     * unreachable server leads to the login screen.
     */
    private void loginServer(String httpUrl) {
        // 检测服务器是否在线
        boolean isOnline = HttpUtil.serverIsOnLine(Const.SERVER_HOST, Const.SERVER_PORT);
        if (isOnline) {
            String requestUrl = httpUrl + "/App/Login.ashx?mode=isLogin&brand="
                + SystemUtil.getDeviceBrand().toUpperCase() + "&version=" + SystemUtil.getAppVersion(this)
                + "&deviceID=" + SystemUtil.getAndroidId(this);
            getData(requestUrl);
        } else {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }

    }

    private void initData() {
        tv_version_name.setText("版本："+SystemUtil.getAppVersion(this));
    }

    private void initUI() {
        tv_version_name = findViewById(R.id.tv_version_name);
        ImageView img_close = findViewById(R.id.img_close);
        // The close icon simply finishes the splash without opening another screen.
        img_close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The server's reply is compared as a plain string: only an exact "ok" counts as a live
     * session, and any other body goes to the login screen.
     */
    public void getData(String url) {
        new HttpUtil().getNetData(SplashActivity.this, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] mBytes) {
                String result = new String(mBytes);
                if(result.equals("ok")){
                    //得到当前的时间
                    endTime = new Date(System.currentTimeMillis());

                    long elapsed = endTime.getTime() - beginTime.getTime();

                    Timer timer = new Timer();
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            //进入主页面
                            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    };
                    // 启动页至少显示1秒
                    if (elapsed < 1000){
                        timer.schedule(timerTask,1000 - elapsed);
                    }else {
                        timer.schedule(timerTask,0);
                    }

                }else {
                    //进入登入页面
                    Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }
}
