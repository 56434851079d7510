/*
 * Lists members found by a server search, lets the user tick some of them, and posts one
 * attendance record for each ticked member. The launching intent's extras choose the search.
 * onResume calls updateContents while the list is empty, and updateContents posts the search. Its
 * success handler passes the body to processResult, which parses the XML, fills result_list with a
 * parallel check_list of false flags, sorts by NAME and refreshes the adapter. The adapter and the
 * add button both read the two lists by the same position, so the lists must stay the same length
 * and in the same order. The church code comes from the "PREF1" preferences under "ccode".
 */
package com.telvalia.mission21kr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class AttendAddListActivity extends Activity {
    /**
     * Church code read from preferences in updateContents and sent with the search request.
     */
    private String ch_code;

    /**
     * Member elements from the last response, sorted by NAME; a position here is also the row
     * position in the adapter and the index into check_list.
     */
    private ArrayList<Element> result_list;
    /**
     * Tick state for each row, parallel to result_list; every entry is reset to false after each
     * parse.
     */
    private ArrayList<Boolean> check_list;
    private MyArrayAdapter m_adapter;
    private Element root;
    /**
     * Only updateContents assigns this, to 1 or 2; the name branch leaves the previous value,
     * which is 0 on a fresh instance. getView reads it to choose the member-number field.
     */
    private int type;//0 : search by name, 1 : search by group, 2 : search by guyuk

    public Context context;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attend_add_list);


        ImageButton HomeButton = (ImageButton)findViewById(R.id.toMain);
        HomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                // NEW_TASK together with CLEAR_TASK clears the current task before MainActivity
                // starts, so back does not return to this list.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        context = this;
        result_list = new ArrayList<Element>();
        check_list = new ArrayList<Boolean>();
        // The adapter gets its rows from result_list and check_list rather than from its own
        // storage, so both lists must exist before it is attached.
        m_adapter = new MyArrayAdapter(getApplicationContext());
        ListView lv = (ListView)this.findViewById(R.id.search_resuls_list);
        lv.setAdapter(m_adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Element memberItem = result_list.get(position);
                Intent intent = new Intent(AttendAddListActivity.this, MemberInfoActivity.class);
                // The whole JDOM element is passed as a serializable extra, so the detail screen
                // receives a copy of the row.
                intent.putExtra("object", memberItem);
                startActivity(intent);
            }
        });

        Button addButton = (Button)this.findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Walks check_list by index, and each index selects the same member in
                // result_list; for example, flags [false, true, true] send two posts, for rows 1
                // and 2.
                for( int i = 0; i < check_list.size() ; i++ )
                {
                    if( check_list.get(i) == true )
                    {
                        attend_for_checked_user(i);
                    }
                }

                // Runs right after the posts are queued and does not wait for their responses; any
                // failure toast uses the application context, so it can still show after this
                // screen closes.
                finish();
            }
        });
        Button allSelectButton = (Button)this.findViewById(R.id.allselectbtn);
        allSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                select_all();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only fetches when nothing is loaded, so returning from the member screen keeps the rows
        // and their ticks; a search that returned no rows is sent again on every resume.
        if( result_list.isEmpty() ) updateContents();
    }

    /**
     * Sends one insert for the member at index. prayname and attendday come from the launching
     * intent's extras, and personcode and username come from the member's PER_NUM and NAME
     * children. A successful reply is ignored, and a failure only shows a toast.
     */
    void attend_for_checked_user( int index )
    {
        Element memberObj = result_list.get(index);
        SharedPreferences pref = getApplicationContext().getSharedPreferences("PREF1", MODE_PRIVATE);
        String churchCode = pref.getString("ccode", "");
        // Arguments are the library's fix-no-HTTP-response switch (off), the HTTP port and the
        // HTTPS port.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.addHeader("content-type", "application/x-www-form-urlencoded");
        RequestParams params = new RequestParams();
        params.add("churchcode", churchCode);
        params.add("prayname", getIntent().getExtras().getString("prayname"));
        params.add("attendday", getIntent().getExtras().getString("attendday"));
        params.add("personcode", memberObj.getChildText("PER_NUM"));
        params.add("username", memberObj.getChildText("NAME"));
        params.setContentEncoding("UTF-8");
        client.post(getResources().getString(R.string.server_url) + "/AttendanceInsert.php", params, new AsyncHttpResponseHandler() {

            public void onStart() {}
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(getApplicationContext(), "네트워크 연결 실패", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRetry( int retryNo )
            {

            }
        });
    }
    /**
     * Picks one of three search endpoints from the extras, checking in order "name", "groupcode"
     * and "kyogu"; the first key present wins. For example, extras holding both "name" and
     * "groupcode" run the name search. With none of the keys it returns without a request, and the
     * list stays empty.
     */
    void updateContents()
    {
        result_list.clear();

        Intent intent = getIntent();
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.addHeader("content-type", "application/x-www-form-urlencoded");
        RequestParams params = new RequestParams();
        SharedPreferences pref = getApplicationContext().getSharedPreferences("PREF1", MODE_PRIVATE);
        ch_code  = pref.getString("ccode", "");
        params.add("churchcode", ch_code);
        params.setContentEncoding("UTF-8");
        String serverUrl;
        if( intent.getExtras().containsKey("name") )
        {
            serverUrl = getResources().getString(R.string.server_url) + "/SearchPersonName.php";
            params.add("personname", intent.getExtras().getString("name"));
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
            // The region search sends both "kyogu" and "guyuk", so the caller must supply both
            // extras.
            params.add("kyogu", intent.getExtras().getString("kyogu") );
            params.add("guyuk", intent.getExtras().getString("guyuk") );
            serverUrl = getResources().getString(R.string.server_url) + "/getGuyukResult.php";
            type = 2;
        }
        else
            return;
        client.post(serverUrl, params, new AsyncHttpResponseHandler() {

            public void onStart() {}
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // The body is decoded as UTF-8 before parsing; a decoding exception is only
                    // logged and the list stays as it was.
                    processResult(new String(responseBody, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(getApplicationContext(), "네트워크 연결 실패", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRetry( int retryNo )
            {

            }
        });

    }

    /**
     * Builds the list from an XML body. Each direct child of the root becomes one row, and parse
     * errors leave the current rows untouched.
     */
    void processResult( String rawData )
    {

        try {
            SAXBuilder builder = new SAXBuilder();
            // never load external entities from the response
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // Any entity the document refers to resolves to empty input instead of being
                    // fetched.
                    return new InputSource(new StringReader(""));
                }
            });
            Document document =
                    builder.build(new StringReader(rawData));
            root = document.getRootElement();

            if( root == null ) return;

            // Both lists are cleared together so they keep the same length as the new rows are
            // added.
            result_list.clear();
            check_list.clear();
            for( int i = 0 ; i < root.getChildren().size() ; i ++ )
            {
                result_list.add(root.getChildren().get(i));
                check_list.add(false);
            }
            // Only result_list is reordered. That keeps the rows aligned only because every flag
            // is still false at this point; sorting after any tick is set would attach ticks to
            // the wrong members.
            Collections.sort( result_list, new Comparator<Element>() {
                @Override
                public int compare(Element element, Element t1) {
                    String element1 = element.getChildText("NAME");
                    String element2 = t1.getChildText("NAME");
                    // String.compareTo orders by UTF-16 code unit and is case-sensitive, so "B"
                    // sorts before "a".
                    return  element1.compareTo(element2);
                }
            });
            m_adapter.notifyDataSetChanged();
        } catch (JDOMException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "네트워크 연결 실패", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets every flag to true and attaches a fresh adapter to the list, so all visible rows redraw
     * with their boxes ticked.
     */
    public void select_all()
    {
        ListView lv = (ListView)this.findViewById(R.id.search_resuls_list);

        for(int i= 0 ; i< result_list.size() ; i++)
        {
            check_list.set(i, true);
            m_adapter = new MyArrayAdapter(getApplicationContext());
            lv.setAdapter(m_adapter);
        }
   }


    /**
     * Row adapter for the member list; getCount and getView read the outer activity's lists, not
     * ArrayAdapter's own item storage.
     */
    class MyArrayAdapter extends ArrayAdapter {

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
            Context context = parent.getContext();
            View v = convertView;
            // Only newly inflated rows need the checkbox layout made visible; recycled views still
            // have it shown.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.activity_search_list_item, parent, false);
                View vl = v.findViewById(R.id.checkboxLayout);
                vl.setVisibility(View.VISIBLE);
            }
            //AddItem--start
            TextView tvItem1 = (TextView) v.findViewById(R.id.listitem_pernum);
            TextView tvItem2 = (TextView) v.findViewById(R.id.listitem);
            TextView tvItem3 = (TextView) v.findViewById(R.id.listitem_singub);
            TextView tvItem4 = (TextView) v.findViewById(R.id.listitem_jikbun);
            TextView tvItem5 = (TextView) v.findViewById(R.id.listitem_kyogu);
            TextView tvItem6 = (TextView) v.findViewById(R.id.listitem_guyuk);
            TextView tvItem7 = (TextView) v.findViewById(R.id.listitem_birth);
            final CheckBox ckBox = (CheckBox) v.findViewById((R.id.checkBox));
            ckBox.setVisibility(View.VISIBLE);
            // The box is set from check_list each time the row is bound, because recycled views
            // carry the tick of whatever row they showed before.
            ckBox.setChecked( check_list.get(position) );
            // A new listener replaces the old one on every bind, so a recycled view always toggles
            // the flag of the row it shows now.
            ckBox.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    check_list.set(position, !check_list.get(position));
                    ckBox.setChecked(check_list.get(position));
                }
            });

            Element memberObject = result_list.get(position);
            tvItem1.setText(memberObject.getChildText("PER_NUM"));
            // Region-search (type 2) rows carry the member number under lower-case per_num, so
            // that value replaces the one read from PER_NUM.
            if( type == 2 )
                tvItem1.setText(memberObject.getChildText("per_num"));

            tvItem2.setText(memberObject.getChildText("NAME"));

            tvItem3.setText(memberObject.getChildText("SINGUB"));
            tvItem4.setText(memberObject.getChildText("JIKBUN"));
            tvItem5.setText(memberObject.getChildText("KYOGU"));
            tvItem6.setText(memberObject.getChildText("GUYUK"));
            tvItem7.setText(memberObject.getChildText("BIRTHDAY"));
            ImageView itemImageView  = (ImageView) v.findViewById(R.id.member_photo);
            String imageUrl = memberObject.getChildText("FaceImagePath");
            // Glide loads the face image with a 10% thumbnail first and shows no_image if the load
            // fails.
            Glide.with( mContext )
                    .load( imageUrl )
                    .thumbnail( 0.1f )
                    .error( R.drawable.no_image )
                    .into( itemImageView );
            //AddItem--end

            return v;

        }
    }

    /**
     * Blocking download of one bitmap; any exception, including a failed connection or a failed
     * decode, returns null, so it needs a background thread such as DoImageLoad's.
     */
    public Bitmap ImageDownLoad(String url) {
        try {
            URL myFileUrl = new URL(url);
            URLConnection conn = myFileUrl.openConnection();
            conn.connect();
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            Bitmap myImageBitmap = BitmapFactory.decodeStream(bis);
            bis.close();
            return myImageBitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Loads one image into img_view off the main thread. doInBackground checks ImageCache first
     * and downloads on a miss. When the download fails it substitutes no_image and caches that
     * too, so the same URL is not fetched again while it stays cached. onPostExecute then sets the
     * bitmap on the main thread.
     */
    private class DoImageLoad extends AsyncTask {
        public ImageView img_view;
        String image_url;

        public DoImageLoad(ImageView v) {
            img_view = v;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Object doInBackground(Object... param) {
            image_url = (String) param[0];


            Bitmap bitmap = ImageCache.getImage(image_url);
            if( bitmap == null )
            {
                bitmap = ImageDownLoad(image_url);
                if( bitmap == null )
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.no_image);
                ImageCache.setImage(image_url, bitmap);
            }
            return bitmap;
        }

        protected void onProgressUpdate(Object... progress) {
        }

        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onPostExecute(Object result) {
            img_view.setImageBitmap((Bitmap) result);
        }
    }


}
