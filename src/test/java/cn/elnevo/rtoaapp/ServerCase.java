package cn.elnevo.rtoaapp;

import cn.elnevo.rtoaapp.activity.SplashActivity;
import cn.elnevo.rtoaapp.model.Const;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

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

    /** Starts the stand-in server again on a copy of its data file that edit has changed, the app pointed at it; gives that data. */
    protected JSONObject restartServer(DataEdit edit) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), UTF_8));
        edit.apply(data);
        Path file = Files.createTempFile("data", ".json");
        Files.write(file, data.toString().getBytes(UTF_8));
        server.stop();
        System.setProperty("stub.data", file.toString());
        try {
            server = BackendServer.start(0);
        } finally {
            System.clearProperty("stub.data");
            Files.delete(file);
        }
        Const.MAIN_SERVER = "127.0.0.1:" + server.port();
        return data;
    }

    /** Restarts the stand-in server on the same port and data: it knows no session then. */
    protected void restartServerOnItsPort() {
        int port = server.port();
        server.stop();
        server = BackendServer.start(port);
    }

    protected interface DataEdit {
        void apply(JSONObject data) throws Exception;
    }
}
