/*
 * Lists church members found by one of three searches and opens a member's info screen on tap. The
 * launching intent's extras pick the search: "name", "groupcode", or "kyogu" with "guyuk", checked
 * in that order. Each search posts to its own server script along with the church code from PREF1.
 * The reply root's children are sorted by NAME into result_list, which MyArrayAdapter reads
 * directly, and type records the search so each row knows which member-number tag the reply uses.
 */
package com.telvalia.mission21kr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class SearchResultActivity extends Activity {
    private String ch_code;

    private ArrayList<Element> result_list;
    private MyArrayAdapter m_adapter;
    private int type;//0 : search by name, 1 : search by group, 2 : search by guyuk

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);

        ImageButton HomeButton = (ImageButton)findViewById(R.id.toMain);
        HomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                // Clearing the task leaves a fresh main screen with nothing beneath it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        result_list = new ArrayList<Element>();
        m_adapter = new MyArrayAdapter(getApplicationContext());
        ListView lv = (ListView)this.findViewById(R.id.search_resuls_list);
        lv.setAdapter(m_adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SearchResultActivity.this, MemberInfoActivity.class);
                // The whole member element is passed on as "object", the form that the member and
                // tab screens read.
                intent.putExtra("object", result_list.get(position));
                startActivity(intent);
            }
        });

        // The search runs once, in onCreate, unlike the attendance screen, which reloads on
        // resume.
        updateContents();
    }

    void updateContents()
    {
        Intent intent = getIntent();
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.addHeader("content-type", "application/x-www-form-urlencoded");
        RequestParams params = new RequestParams();
        SharedPreferences pref = getApplicationContext().getSharedPreferences("PREF1", MODE_PRIVATE);
        // Empty string when no login has stored a code.
        ch_code  = pref.getString("ccode", "");
        params.add("churchcode", ch_code);
        params.setContentEncoding("UTF-8");
        String serverUrl;
        // Only the first matching key counts, so an intent carrying both name and groupcode
        // searches by name.
        if( intent.getExtras().containsKey("name") )
        {
            serverUrl = getResources().getString(R.string.server_url) + "/SearchPersonName.php";
            params.add("personname", intent.getExtras().getString("name"));
            // The name search also sends gbcode "1" and leaves type at its default 0.
            params.add("gbcode", "1");
        }
        else if( intent.getExtras().containsKey("groupcode") )
        {
            params.add("groupcode", intent.getExtras().getString("groupcode"));
            serverUrl = getResources().getString(R.string.server_url) + "/SearchPersonGroup.php";
            type = 1;
        }
        else if( intent.getExtras().containsKey("kyogu") )
        {
            params.add("kyogu", intent.getExtras().getString("kyogu") );
            // The area search sends kyogu and guyuk together.
            params.add("guyuk", intent.getExtras().getString("guyuk") );
            serverUrl = getResources().getString(R.string.server_url) + "/getGuyukResult.php";
            type = 2;
        }
        else
            return;
        client.post(serverUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    processResult(new String(responseBody, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // Failures are ignored, and the list keeps what it showed before.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    void processResult( String rawData )
    {
        try {
            Document document = new SAXBuilder().build(new StringReader(rawData));
            Element root = document.getRootElement();

            if( root == null ) return;

            // Clearing comes after a successful parse, so a parse error keeps the previous
            // results.
            result_list.clear();
            result_list.addAll(root.getChildren());
            // NAME texts are compared with String.compareTo, which orders by UTF-16 code units,
            // e.g. "Kim" sorts before "Lee".
            Collections.sort( result_list, new Comparator<Element>() {
                @Override
                public int compare(Element element, Element t1) {
                    return element.getChildText("NAME").compareTo(t1.getChildText("NAME"));
                }
            });
            m_adapter.notifyDataSetChanged();
        } catch (JDOMException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like the attendance list, draws its rows from result_list instead of the adapter's own
     * storage.
     */
    class MyArrayAdapter extends ArrayAdapter {

        /**
         * Context passed to Glide; onCreate supplies the application context.
         */
        Context mContext;
        public MyArrayAdapter(Context context) {
            super(context, R.layout.activity_search_list_item);

            mContext = context;
        }

        @Override
        public int getCount() {
            return result_list.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.activity_search_list_item, parent, false);
            }

            // The area search reply spells the member-number tag per_num in lower case, while the
            // other two use PER_NUM, hence the switch on type below.
            Element memberObject = result_list.get(position);
            ((TextView) v.findViewById(R.id.listitem_pernum)).setText(memberObject.getChildText(type == 2 ? "per_num" : "PER_NUM"));
            ((TextView) v.findViewById(R.id.listitem)).setText(memberObject.getChildText("NAME"));
            ((TextView) v.findViewById(R.id.listitem_singub)).setText(memberObject.getChildText("SINGUB"));
            ((TextView) v.findViewById(R.id.listitem_jikbun)).setText(memberObject.getChildText("JIKBUN"));
            ((TextView) v.findViewById(R.id.listitem_kyogu)).setText(memberObject.getChildText("KYOGU"));
            ((TextView) v.findViewById(R.id.listitem_guyuk)).setText(memberObject.getChildText("GUYUK"));
            ((TextView) v.findViewById(R.id.listitem_birth)).setText(memberObject.getChildText("BIRTHDAY"));
            ImageView itemImageView  = (ImageView) v.findViewById(R.id.member_photo);
            // Glide loads the face photo in the background into this possibly recycled view, with
            // a 10% thumbnail first and no_image on error.
            Glide.with( mContext )
                    .load( memberObject.getChildText("FaceImagePath") )
                    .thumbnail( 0.1f )
                    .error( R.drawable.no_image )
                    .into( itemImageView );

            return v;
        }
    }
}
