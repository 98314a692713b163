/*
 * Tests the receipt-frequency screen opened from the profile page: the choice loaded from the
 * server, saving another choice, and submitting when nothing is checked.
 */
package cn.elnevo.rtoaapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.elnevo.rtoaapp.ServerCase;

import org.junit.Test;

import stubrun.Device;

public class MessageFrequencyTest extends ServerCase {
    private static String checked(Device d) {
        RadioGroup group = d.view("radio_group");
        // Reads the label of the checked button, which needs some button to be checked, since
        // getCheckedRadioButtonId gives -1 otherwise.
        return ((RadioButton) d.current().findViewById(group.getCheckedRadioButtonId())).getText().toString();
    }

    @Test
    public void chosenFrequencyIsSavedOnTheServer() {
        Device d = signIn("zhangsan", "123456");
        d.tap("我的").tap("layout_frequency");
        assertEquals(MessageFrequency.class, d.current().getClass());
        assertEquals("每条审批都接收", checked(d));

        d.tap("每天汇总接收一次").tap("btn_submit");
        assertTrue(d.screen().contains("提交成功！"));
        // Reopening the screen loads the choice again, so the check shows the choice was stored.
        d.tap("layout_frequency");
        assertEquals("每天汇总接收一次", checked(d));
    }

    @Test
    public void submitWithNothingLoadedOrChosenAsksForAChoice() {
        Device d = signIn("zhangsan", "123456").tap("我的");
        restartServerOnItsPort(); // a restarted server knows no session
        // With no valid session no choice comes back checked, so the submit is refused and the
        // screen stays open.
        d.tap("layout_frequency").tap("btn_submit");
        assertEquals(MessageFrequency.class, d.current().getClass());
        assertTrue(d.screen().contains("[toast] 请选择接收频率！"));
    }
}
