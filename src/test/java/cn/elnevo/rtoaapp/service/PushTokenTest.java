/*
 * Checks that each phone brand registers its own push token and that the server's user record
 * keeps the latest token and brand. After the first sign-in, each loop round ends the process,
 * sets another brand and starts again from the splash screen, which has to reach the main screen.
 */
package cn.elnevo.rtoaapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.elnevo.rtoaapp.ChatCase;
import cn.elnevo.rtoaapp.activity.MainActivity;
import cn.elnevo.rtoaapp.activity.SplashActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import stubrun.Device;

public class PushTokenTest extends ChatCase {
    @Test
    public void eachBrandRegistersItsPushAndTheServerKeepsTheToken() throws Exception {
        ShadowBuild.setBrand("HUAWEI");
        signIn("zhangsan", "123456");
        JSONObject u = (JSONObject) store("user", "1");
        assertTrue(u.toString(), u.optString("token").startsWith("HMS-"));
        assertEquals("HUAWEI", u.optString("brand"));
        String[][] brands = {{"vivo", "VIVO-"}, {"HONOR", "HONOR-"}, {"OPPO", "OPPO-"}};
        for (String[] b : brands) {
            endProcess();
            ShadowBuild.setBrand(b[0]);
            Device d = new Device().start(SplashActivity.class);
            assertEquals(MainActivity.class, d.current().getClass());
            assertTrue(b[0] + ": " + u, u.optString("token").startsWith(b[1]));
            assertEquals(b[0].toUpperCase(), u.optString("brand"));
        }
    }
}
