/*
 * Shows a list of groups fetched from the server for the church code saved in preferences, and
 * opens a follow-up screen for the tapped group. onCreate wires the home button and the list, then
 * calls updateContents. updateContents posts the church code and hands the decoded reply to
 * processResult. processResult appends each child of the XML root to result_list, which the inner
 * adapter reads directly for both its count and its rows. Where a tap leads depends on the
 * launching intent's extras, and the group's CodeFValue text is passed on as "groupcode".
 */
package com.telvalia.mission21kr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class GroupActivity extends Activity {

    /**
     * Root of the last parsed reply; it is kept as a field but only read inside processResult.
     */
    private Element root;
    /**
     * Rows shown by the list, one XML element per group. The adapter and the click handlers share
     * it and index it by list position.
     */
    private ArrayList<Element> result_list;

    /**
     * Church code read from preferences in onCreate. When none is saved it is the empty string,
     * and it is still sent in the request.
     */
    private String ch_code;

    private MyArrayAdapter m_adapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent it = getIntent();
        setContentView(R.layout.activity_group);


        ImageButton toMain = (ImageButton) findViewById(R.id.toMain);
        toMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it_next = new Intent(getApplicationContext(), MainActivity.class );
                // CLEAR_TOP drops any activities above an existing MainActivity, so going home
                // does not leave this screen stacked beneath it.
                it_next.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(it_next);
            }
        });

        result_list = new ArrayList<Element>();
        m_adapter = new MyArrayAdapter(getApplicationContext());
        ListView lv = (ListView) findViewById(R.id.GroupListView);
        lv.setAdapter(m_adapter);
        // There are three cases. Extras carrying "AddAttendType" choose the attendance path,
        // extras without that key leave taps with no listener, and no extras at all choose the
        // search path.
        if(it.getExtras()!=null) {
            if (it.getExtras().containsKey("AddAttendType")) {
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent,
       View v, int position, long id) {
                        Element item = result_list.get(position);
                        Intent it = new Intent(GroupActivity.this, AttendAddListActivity.class);
                        // Forwards every extra this screen received, including "AddAttendType", so
                        // the next screen sees the same mode. The later finish removes this picker
                        // from the back stack.
                        it.putExtras(getIntent().getExtras());

                        it.putExtra("groupcode",item.getChildText("CodeFValue"));
                        startActivity(it);
                        finish();
                    }
                });
            }
        }else {
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent,
                                        View v, int position, long id) {
                    Element item = result_list.get(position);
                    Intent it = new Intent(GroupActivity.this, SearchResultActivity.class);
                    // Only the group code is passed here, and this screen stays open behind the
                    // search results.
                    it.putExtra("groupcode",item.getChildText("CodeFValue"));
                    startActivity(it);
                }
            });
        }

        SharedPreferences pref = getApplicationContext().getSharedPreferences("PREF1", Activity.MODE_PRIVATE);
        ch_code = pref.getString("ccode", "");


        // Runs after ch_code is set, because the request body is built from it.
        updateContents();
    }

    void updateContents() {

        // The two ports are the ones used for plain and secure connections.
        final AsyncHttpClient client = new AsyncHttpClient(80, 443);

        client.addHeader("content-type", "application/x-www-form-urlencoded");
        RequestParams rp = new RequestParams();
        rp.add("churchcode", ch_code);
        rp.setContentEncoding("UTF-8");

        client.post(getResources().getString(R.string.server_url) + "/getGroupList.php", rp, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    processResult(new String(response, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
  
            }

            @Override
            public void onRetry(int retryNo) {
              
            }
        });
    }

    void processResult(String str){


        SAXBuilder sb = new SAXBuilder();
        Document doc = null;
        try {
            doc = sb.build(new StringReader(str));
            root = doc.getRootElement();
            if (root == null)
                return;

            // Rows are appended to whatever result_list already holds. Every direct child of the
            // root counts as a row, whatever its tag.
            for(int i=0; i<root.getChildren().size(); i++){
                result_list.add(root.getChildren().get(i));
            }

            m_adapter.notifyDataSetChanged();
        } catch (JDOMException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "네트워크 연결 실패", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "네트워크 연결 실패", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Built without a backing array, so getCount is overridden to report result_list's size. The
     * layout passed to super is not the one getView inflates.
     */
    class MyArrayAdapter extends ArrayAdapter {
        public MyArrayAdapter(Context context) {
            super(context, R.layout.activity_search_list_item);
        }

        @Override
        public int getCount() {
            return result_list.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row view when the list offers one, and inflates a fresh row only
            // otherwise.
            if (convertView == null) {
                convertView = ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_group_list_item, parent, false);
            }

            Element item = result_list.get(position);
            ((TextView) convertView.findViewById(R.id.groupd_name)).setText(item.getChildText("CodeFValue"));

            Log.d("CWON", item.getChildText("REC_ID") );
            Log.d("CWON", item.getChildText("CodeFValue") );
            return convertView;
       }
    }

}
