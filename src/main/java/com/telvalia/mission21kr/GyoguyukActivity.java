/*
 * Lets the user pick a kyogu and then a guyuk from two cascading spinners, both filled from the
 * server, then opens a search with the chosen pair. onCreate reads the church code, binds each
 * spinner to its own string list and adapter, and starts by fetching the kyogu list. Selecting a
 * kyogu stores it in current_kyogu and fetches the guyuk list for that kyogu. Selecting a guyuk
 * stores it in current_guyuk. The search button sends whatever the two current_ fields hold at
 * that moment, which may still be empty strings.
 */
package com.telvalia.mission21kr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;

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

/**
 * The activity itself is the selection listener for both spinners, and onItemSelected tells them
 * apart by view id.
 */
public class GyoguyukActivity extends Activity implements AdapterView.OnItemSelectedListener {
    /**
     * Backing lists for the two spinner adapters. They are cleared and refilled in place, so each
     * adapter keeps pointing at the same list object and notifyDataSetChanged is enough to show
     * new entries.
     */
    private ArrayList<String> kyogu_list;
    private ArrayList<String> guyuk_list;

    private ArrayAdapter<String> adapter_kyogu;
    private ArrayAdapter<String> adapter_guyuk;

    /**
     * Current choices sent to the search screen. Both start empty and change through selection
     * events and list reloads.
     */
    private String current_kyogu;
    private String current_guyuk;

    private String ch_code;

    /**
     * Set to this activity in onCreate but not read anywhere in this class.
     */
    private Context context_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context_ = this;
        setContentView(R.layout.activity_gyoguyuk);


        ImageButton toMain = (ImageButton) findViewById(R.id.toMain);
        toMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it_next = new Intent(getApplicationContext(), MainActivity.class );
                it_next.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(it_next);
            }
        });

        kyogu_list = new ArrayList<String>();
        guyuk_list = new ArrayList<String>();

        SharedPreferences pref = getApplicationContext().getSharedPreferences("PREF1", Activity.MODE_PRIVATE);
        ch_code = pref.getString("ccode", "");

        // Because they start as empty strings, a search before any choice sends empty extras
        // rather than null ones.
        current_kyogu = "";
        current_guyuk = "";

        //교구 목록을 가져오기 위한 일
        adapter_kyogu = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,kyogu_list);
        Spinner sp = (Spinner) findViewById(R.id.kyogu_spinner);
        sp.setAdapter(adapter_kyogu);
        sp.setOnItemSelectedListener(this);

        adapter_guyuk = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,guyuk_list);
        Spinner sp2 = (Spinner) findViewById(R.id.guyuk_spinner);
        sp2.setAdapter(adapter_guyuk);
        sp2.setOnItemSelectedListener(this);

        Button search = (Button)findViewById(R.id.gyogu_search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(GyoguyukActivity.this, SearchResultActivity.class );
                it.putExtra("kyogu",current_kyogu);
                it.putExtra("guyuk",current_guyuk);
                startActivity( it );
            }
        });

        updateContents();
    }

    /**
     * Only the kyogu list is loaded here; the guyuk list waits until a kyogu is selected.
     */
    void updateContents() {
        updateContentsGyogu();
    }

    void updateContentsGyogu() {

        final AsyncHttpClient client = new AsyncHttpClient(80, 443);

        client.addHeader("content-type", "application/x-www-form-urlencoded");
        RequestParams rp = new RequestParams();
        // Only the church code is sent. The reply is read as XML whose root children each carry a
        // CodeSValue element.
        rp.add("churchcode", ch_code);
        rp.setContentEncoding("UTF-8");

        client.post(getResources().getString(R.string.server_url) + "/getKyoList.php", rp, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                SAXBuilder sb = new SAXBuilder();
                Document doc = null;
                Element root = null;
                try {
                    String str = new String(response, "UTF-8");
                    doc = sb.build(new StringReader(str));
                    root = doc.getRootElement();
                    if (root == null)
                        return;

                    // The list is cleared only after a reply has parsed, so a reply that fails to
                    // parse leaves the earlier entries in place.
                    kyogu_list.clear();
                    for (int i = 0; i < root.getChildren("tablerow").size(); i++) {
                        Element el = root.getChildren().get(i);

                        // Rows without a CodeSValue child give null and are skipped, so spinner
                        // positions need not match XML row positions.
                        String tem_data = el.getChildText("CodeSValue");

                        if (tem_data != null) {
                            kyogu_list.add(tem_data);
                        }
                    }

                    // Reset so no stale kyogu lingers. It is set again only when onItemSelected
                    // reports a kyogu selection.
                    current_kyogu = "";
                    adapter_kyogu.notifyDataSetChanged();

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JDOMException e) {
                    e.printStackTrace();
                } catch (IOException e) {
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

    void updateContentsGuyuk() {

        final AsyncHttpClient client = new AsyncHttpClient(80, 443);

        client.addHeader("content-type", "application/x-www-form-urlencoded");
        RequestParams rp = new RequestParams();
        rp.add("churchcode", ch_code);
        // Sends the kyogu chosen at the time of this request, together with the church code.
        rp.add("kyogu", current_kyogu);
        rp.setContentEncoding("UTF-8");

        client.post(getResources().getString(R.string.server_url) + "/getGuyukList.php", rp, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                SAXBuilder sb = new SAXBuilder();
                Document doc = null;
                Element root = null;
                try {
                    String str = new String(response, "UTF-8");
                    doc = sb.build(new StringReader(str));
                    root = doc.getRootElement();
                    if (root == null)
                        return;

                    guyuk_list.clear();
                    for (int i = 0; i < root.getChildren().size(); i++) {
                        Element el = root.getChildren().get(i);

                        // Each row's "guyuk" child gives the label, and rows without one are
                        // skipped.
                        String tem_data = el.getChildText("guyuk");

                        if (tem_data != null) {
                            guyuk_list.add(tem_data);
                        }
                    }

                    adapter_guyuk.notifyDataSetChanged();
                    // Reads the spinner's current position after the refill instead of waiting for
                    // a selection event, which may not come if the position did not change. For
                    // example, position 0 in a two-item list yields the first name, while an empty
                    // list or -1 yields "".
                    int sel = ((Spinner) findViewById(R.id.guyuk_spinner)).getSelectedItemPosition();
                    current_guyuk = (sel >= 0 && sel < guyuk_list.size()) ? guyuk_list.get(sel) : "";

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JDOMException e) {
                    e.printStackTrace();
                } catch (IOException e) {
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



    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        final Spinner sp = (Spinner)parent;
        // -1 is AdapterView's invalid position and is ignored. Any other pos indexes the list
        // behind the spinner that fired.
        if(pos==-1) return;
        if(sp.getId()==R.id.kyogu_spinner) {
            current_kyogu = kyogu_list.get(pos);
            // Each kyogu selection starts a new guyuk request, and every reply that parses
            // rewrites guyuk_list.
            updateContentsGuyuk();
        }else if(sp.getId()==R.id.guyuk_spinner) {
            current_guyuk = guyuk_list.get(pos);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
