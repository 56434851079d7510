/*
 * Logs a user in: the button sends the typed id and password as a form post to Login.php, and the
 * XML reply decides the outcome. A churchcode in the reply's first child element counts as
 * success; the id and that code are saved to PREF1 and the main screen starts. A missing or empty
 * code shows an error dialog, while a failed request or an unparseable reply shows a
 * network-failure toast.
 */
package com.telvalia.mission21kr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class LoginActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        final EditText loginid = (EditText) findViewById(R.id.loginid);
        final EditText password = (EditText) findViewById(R.id.password);

        Button login = (Button) findViewById(R.id.login_btn);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login(loginid.getText().toString(), password.getText().toString());
            }
        });
    }

    /**
     * id is final because the response callback saves it once the reply arrives; pw is needed only
     * to build the request.
     */
    void login(final String id, String pw) {
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.addHeader("content-type", "application/x-www-form-urlencoded");
        RequestParams params = new RequestParams();
        params.add("loginid", id);
        params.add("password", pw);
        // UTF-8 encoding lets non-ASCII ids and passwords reach the server intact.
        params.setContentEncoding("UTF-8");

        client.post(getResources().getString(R.string.server_url) + "/Login.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    SAXBuilder sb = new SAXBuilder();
                    Document doc = sb.build(new StringReader(new String(responseBody, "UTF-8")));
                    Element root = doc.getRootElement();

                    String ccode = null;
                    // Only the first child is read, e.g.
                    // <r><row><churchcode>C001</churchcode></row></r> gives "C001", while an empty
                    // root leaves ccode null.
                    if (root.getChildren().size() > 0)
                        ccode = root.getChildren().get(0).getChildText("churchcode");

                    // Null and empty both count as rejected credentials, and nothing is saved in
                    // either case.
                    if (ccode == null || ccode.length() == 0) {
                        new AlertDialog.Builder(LoginActivity.this)
                                .setTitle("로그인 오류")
                                .setMessage("아이디와 비밀번호를 확인해주세요.")
                                .setNeutralButton("확인", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .create()
                                .show();
                        return;
                    }

                    // 로그인 정보 저장: 모든 화면이 ccode를 읽음
                    SharedPreferences.Editor editor = getSharedPreferences("PREF1", MODE_PRIVATE).edit();
                    editor.putString("loginid", id);
                    editor.putString("ccode", ccode);
                    // commit writes synchronously, so ccode is stored before the main screen and
                    // the screens after it read it.
                    editor.commit();

                    // The login screen is not finished, so it stays beneath the main screen.
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JDOMException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "네트워크 연결 실패", Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "네트워크 연결 실패", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(getApplicationContext(), "네트워크 연결 실패", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
