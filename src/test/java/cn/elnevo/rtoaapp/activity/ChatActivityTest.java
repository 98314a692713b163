/*
 * Drives the chat screen end to end against a peer connection: text messages sent and received,
 * the chat restored from the app's database after the process ends, a message deleted by long
 * press, a received voice clip with its length and playback, and a received picture and location
 * each opened from its bubble. Attachments are first uploaded over HTTP to the test server's chat
 * file endpoint, and the returned url travels as the message body. What the peer receives is read
 * through a Smack stanza collector.
 */
package cn.elnevo.rtoaapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.elnevo.rtoaapp.ChatCase;
import cn.elnevo.rtoaapp.db.ChatMsgDao;
import cn.elnevo.rtoaapp.utils.AudioPlay;
import cn.elnevo.rtoaapp.utils.IOUtil;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubrun.Device;

public class ChatActivityTest extends ChatCase {
    @Test
    public void chatWithAColleagueKeptAfterRestart() throws Exception {
        XMPPTCPConnection lisi = peer("lisi", "123456", "李四");
        // Collects every Message stanza reaching the peer, so the test can read exactly what the
        // app sent.
        StanzaCollector inbox = lisi.createStanzaCollector(new StanzaTypeFilter(Message.class));
        Device d = signIn("zhangsan", "123456");
        d.menu("发起聊天");
        d.tap("综合办公室").tap("李四").tap("button_submit");
        assertEquals(ChatActivity.class, d.current().getClass());

        d.tap("btn_send"); // the empty field is refused
        // pollResult returns null when nothing was collected, so an empty field must send no
        // stanza at all.
        assertNull(inbox.pollResult());
        // Stored before typing so the next send carries this name; the ampersand must come back
        // intact in the extension.
        IOUtil.saveData(d.current(), "name", "张三 (R&D)"); // a display name with a markup character
        d.type("edit_msg", "下午开会").tap("btn_send");
        // Waits up to 5000 ms; a null here means the send never reached the peer.
        Message got = inbox.nextResult(5000);
        assertEquals("下午开会", got.getBody());
        StandardExtensionElement ext = got.getExtension("extension", "cn.elnevo");
        assertEquals("张三 (R&D)", ext.getFirstElement("name").getText());
        assertEquals("msg_type_text", ext.getFirstElement("msgType").getText());
        // The input field is cleared once the message is sent.
        assertEquals("", d.<android.widget.EditText>view("edit_msg").getText().toString());

        send(lisi, "zhangsan@localhost", "李四", "msg_type_text", "收到");
        d.settle();
        String screen = d.screen();
        // Bubble texts appear quoted in the screen dump, so matching the quoted form checks whole
        // texts rather than any substring.
        assertTrue(screen, screen.contains("\"下午开会\"") && screen.contains("\"收到\""));

        endProcess();
        Device again = new Device().start(SplashActivity.class); // the app started anew: the chat comes from its database
        again.tap("李四");
        screen = again.screen();
        assertTrue(screen, screen.contains("ChatActivity") && screen.contains("\"下午开会\"") && screen.contains("\"收到\""));

        again.press("收到").tap("删除"); // long press on a bubble
        assertFalse(again.screen().contains("\"收到\""));
        // Two messages were stored and one was deleted, so exactly one row, the sent one, remains
        // in the database.
        assertEquals(1, new ChatMsgDao(RuntimeEnvironment.getApplication()).queryMsg("lisi@localhost", "zhangsan@localhost", 0).size());
    }

    @Test
    public void voiceClipFromAColleagueShowsItsSecondsAndPlays() throws Exception {
        // Every clip prepared by the shadow player reports a duration of 12000 ms and no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(12000, 0));
        XMPPTCPConnection lisi = peer("lisi", "123456", "李四");
        Device d = signIn("zhangsan", "123456");
        RequestBody clip = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("uploadfile", "clip.amr",
                RequestBody.create(MediaType.parse("audio/amr"), new byte[]{'#', '!', 'A', 'M', 'R', '\n'})).build();
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url("http://127.0.0.1:" + server.port()
                + "/App/ChatFile.ashx?mode=upload").post(clip).build()).execute()) {
            // The url field of the JSON reply becomes the body of an audio message from the peer.
            send(lisi, "zhangsan@localhost", "李四", "msg_type_audio", new JSONObject(r.body().string()).getString("url"));
        }
        d.settle();
        d.tap("李四");
        String screen = d.screen();
        // 12000 ms divided by 1000 gives 12, shown followed by a seconds mark, which is the second
        // quote.
        assertTrue(screen, screen.contains("from_seconds MaterialTextView \"12\"\"")); // 12 s, not 12000
        d.tap("from_audio");
        // Tapping the bubble starts playback, as AudioPlay reports.
        assertTrue(AudioPlay.isPlaying());
    }

    @Test
    public void pictureOpensInTheViewerAndALocationAsksForAMapApp() throws Exception {
        XMPPTCPConnection lisi = peer("lisi", "123456", "李四");
        Device d = signIn("zhangsan", "123456");
        RequestBody png = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("uploadfile", "site.png",
                RequestBody.create(MediaType.parse("image/png"), new byte[]{(byte) 0x89, 'P', 'N', 'G'})).build();
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url("http://127.0.0.1:" + server.port()
                + "/App/ChatFile.ashx?mode=upload").post(png).build()).execute()) {
            send(lisi, "zhangsan@localhost", "李四", "msg_type_img", new JSONObject(r.body().string()).getString("url"));
        }
        // A location message carries its two coordinates as a comma-separated body.
        send(lisi, "zhangsan@localhost", "李四", "msg_type_location", "121.4737,31.2304");
        d.settle();
        d.tap("李四").tap("chatfrom_img");
        assertEquals(ImgPageActivity.class, d.current().getClass());
        d.back().tap("chatfrom_location");
        // No map app is installed under Robolectric, so tapping the location falls back to this
        // toast.
        assertEquals("地图未安装，请先安装百度地图或高德地图", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
