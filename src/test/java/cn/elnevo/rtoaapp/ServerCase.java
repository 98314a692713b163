package cn.elnevo.rtoaapp;

import cn.elnevo.rtoaapp.activity.SplashActivity;
import cn.elnevo.rtoaapp.model.Const;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

import stubserver.BackendServer;
import stubrun.Device;

/** A fresh stand-in server and app state for each test, the app pointed at the server as the start command does. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerCase {
    protected BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start(0);
        Const.MAIN_SERVER = "127.0.0.1:" + server.port();
        Const.mapBadgeView.clear(); // a new process starts without the badge views of an earlier MainActivity
        Field roots = FileProvider.class.getDeclaredField("sCache"); // nor with the file roots of an earlier data dir
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** From the launcher: accept the privacy dialog and sign in. */
    protected Device signIn(String user, String password) {
        Device d = new Device().start(SplashActivity.class);
        d.tap("btn_yes");
        d.type("edit_username", user);
        d.type("edit_pwd", password);
        return d.tap("btn_login");
    }
}
