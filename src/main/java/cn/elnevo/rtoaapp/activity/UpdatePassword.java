/*
 * Lets a logged-in user change their password. The three fields are first checked locally. The old
 * and new passwords are then MD5-hashed, URL-encoded and posted to the server's password_update
 * endpoint under Const.host. If the JSON reply has "result" set to "true", a dialog tells the user
 * to log in again and then exits the app; otherwise the server's "err" text is shown as a toast.
 */
package cn.elnevo.rtoaapp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.HttpUtil;
import cn.elnevo.rtoaapp.utils.SystemUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码
 *
 */
public class UpdatePassword extends AppCompatActivity {
    /**
     * The root layout and progress bar are set up once in initView: the form is shown and the
     * spinner is hidden.
     */
    LinearLayout layout_root;
    ProgressBar progress;
    EditText edit_old;
    EditText edit_new1;
    EditText edit_new2;
    TextView text_err;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_password);
        ActionBar ab = getSupportActionBar( );
        if (null != ab) {
            ab.setTitle( "修改密码" );
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        initView( );
    }

    /**
     * The action-bar home (up) arrow closes this screen.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId( )) {
            case android.R.id.home:
                finish( );
                break;
        }
        return super.onOptionsItemSelected( item );
    }

    private void initView() {
        layout_root = findViewById( R.id.layout_root );
        progress = findViewById( R.id.progress );
        layout_root.setVisibility( View.VISIBLE );
        progress.setVisibility( View.GONE );

        edit_old = findViewById( R.id.edit_old );
        edit_new1 = findViewById( R.id.edit_new1 );
        edit_new2 = findViewById( R.id.edit_new2 );
        text_err = findViewById( R.id.text_err );

        Button btn_submit = findViewById( R.id.btn_submit );
        btn_submit.setOnClickListener( (View v) -> {
            submit();
        } );
    }

    /**
     * 对新密码进行有效性检查
     */
    private boolean validateNewPassword() {
        // Every check runs, so text_err keeps the last failing message; for example, if all three
        // fields are empty, the confirmation-field message is the one shown.
        boolean result = true;
        if (edit_old.getText( ).toString( ).equals( "" )) {
            text_err.setText( "旧密码不能为空！" );
            result = false;
        }
        if (edit_new1.getText( ).toString( ).equals( "" )) {
            text_err.setText( "新密码不能为空！" );
            result = false;
        }
        if (edit_new2.getText( ).toString( ).equals( "" )) {
            text_err.setText( "确认新密码不能为空！" );
            result = false;
        }
        // The mismatch check runs only when no field is empty, and the error text is cleared once
        // everything passes.
        if (result)
            if (!edit_new2.getText( ).toString( ).equals( edit_new1.getText( ).toString( ) )) {
                text_err.setText( "两次输入的新密码不一致！" );
                result = false;
            }
        if (result)
            text_err.setText( "" );
        return result;
    }

    /**
     * 向服务器提交修改密码
     */
    private void submit() {
        if (!validateNewPassword())
            return;

        String url = Const.host + "/App/Fragment.ashx?mode=password_update";
        String oldPwd = edit_old.getText( ).toString( );
        // Only the MD5 hash of each password, URL-encoded, goes into the request, so the typed
        // text itself never appears in the parameters.
        oldPwd = HttpUtil.encodeURL( HttpUtil.md5( oldPwd ) );
        String newPwd = edit_new1.getText( ).toString( );
        newPwd = HttpUtil.encodeURL( HttpUtil.md5( newPwd ) );
        // 创建一个Map对象
        HashMap params = new HashMap( );
        params.put( "oldPwd", oldPwd );
        params.put( "newPwd", newPwd );
        new HttpUtil( ).postNetData( this, url, params, (String response) -> {
            try {
                // The reply must be JSON whose "result" is the string "true" for success; any
                // other value makes the code read an "err" string to display.
                JSONObject jsonResponse = new JSONObject( response );
                String result = jsonResponse.getString( "result" );
                if (result.equals( "true" )) {
                    // 修改密码成功后退出登录状态
                    new AlertDialog.Builder( this )
                            .setTitle( "重新登录：" )
                            .setMessage( "您已成功修改密码，现在需要重新登录！" )
                            .setPositiveButton( "确定",
                                    (DialogInterface dialog, int which) -> {
                                        // The dialog's only button calls SystemUtil.exitApp
                                        // instead of returning to the previous screen.
                                        SystemUtil.exitApp( UpdatePassword.this );
                                    } ).show( );

                } else {
                    String err = jsonResponse.getString( "err" );
                    Toast.makeText( getApplicationContext( ), err, Toast.LENGTH_LONG ).show( );
                }
            } catch (JSONException e) {
                // A malformed reply or a missing key is only logged, so the user sees no message
                // in that case.
                e.printStackTrace( );
            }
        } );


    }

}
