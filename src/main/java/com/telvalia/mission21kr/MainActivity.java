/*
 * Home screen where each menu button opens one fixed screen through the shared menu helper, and
 * the search button passes the typed name to a results screen under the "name" extra. Buttons are
 * looked up in the inflated layout, so every menu call must follow setContentView.
 */
package com.telvalia.mission21kr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class MainActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        menu(R.id.main_group, GroupActivity.class);
        menu(R.id.main_gyoguyuk, GyoguyukActivity.class);
        menu(R.id.main_birth, BirthActivity.class);
        menu(R.id.main_simbang, SimbangActivity.class);
        menu(R.id.main_attend, AttendSearchActivity.class);
        menu(R.id.main_album, Pic_View.class);
        menu(R.id.main_config, ConfigActivity.class);

        // 이름으로 성도 검색
        final EditText name = (EditText) findViewById(R.id.main_name);
        Button search = (Button) findViewById(R.id.main_search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(MainActivity.this, SearchResultActivity.class);
                // The text is read at click time, so the field's current contents are sent, and an
                // empty field sends an empty string.
                it.putExtra("name", name.getText().toString());
                startActivity(it);
            }
        });
    }

    /**
     * If the id is not in the layout, findViewById returns null and setting the listener throws.
     */
    void menu(int id, final Class<?> screen) {
        Button button = (Button) findViewById(id);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, screen));
            }
        });
    }
}
