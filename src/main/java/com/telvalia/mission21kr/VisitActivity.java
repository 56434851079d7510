/*
 * Shows one member's visit records and offers shortcuts to call them or get a driving route to
 * their address. The member arrives as a JDOM Element in the intent extra "object". Its fields
 * fill the header, and it is passed on to every screen this one opens. updateContents posts the
 * church code from preferences and the member's family code to the server. processResult turns the
 * XML reply into result_list, which MyArrayAdapter shows and the row-click handler reads. A
 * separate geocoding request fills gpsThere, and the route button needs both it and gpsHere.
 */
package com.telvalia.mission21kr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import java.net.URLEncoder;
import java.util.ArrayList;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class VisitActivity extends Activity {
    /**
     * Root element of the visit-list reply, set by processResult.
     */
    private Element root;
    /**
     * Church code from preference file "PREF1" under key "ccode"; it is an empty string when none
     * was saved, and is sent as "churchcode".
     */
    private String ch_code;
    /**
     * Visit record elements in reply order. getCount, getView and the row-click handler all index
     * into this one list, so its size and order are what the ListView shows.
     */
    private ArrayList<Element> result_list;
    /**
     * Member element from the launching intent; supplies address, phone, family code, photo path
     * and header text, and is forwarded to each screen started from here.
     */
    private Element member_info_object;
    private MyArrayAdapter m_adapter;
    private GpsInfo gps;
    /**
     * Device position as "lat,lng"; set only if a location is available during onCreate, otherwise
     * it stays null.
     */
    private String gpsHere;
    /**
     * Member address position as "lat,lng"; null until the geocoding reply arrives and contains a
     * match.
     */
    private String gpsThere;

    /**
     * Builds the screen, wires every button, and starts both network requests. Each of these reads
     * member_info_object, so the intent must carry an Element under "object".
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visit);

        ImageButton toMain = (ImageButton)findViewById(R.id.toMain);
        toMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 클릭했을 때의 이벤트를 처리
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                // NEW_TASK together with CLEAR_TASK empties the current task, so the main screen
                // becomes its only activity and Back cannot return here.
                intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });


        // The list and adapter exist before updateContents runs, so the asynchronous reply always
        // has a list to fill.
        result_list = new ArrayList<Element>();
        m_adapter = new MyArrayAdapter(getApplicationContext());
        ListView lv = (ListView) findViewById(R.id.listView);
        lv.setAdapter(m_adapter);

        //멤버 연결코드 불러오기
        SharedPreferences sf=getApplicationContext().getSharedPreferences("PREF1",MODE_PRIVATE);
        ch_code=sf.getString("ccode","");

        //member정보를 불러온다.
        final Intent get_intent = this.getIntent();
        // The Element travels as a Serializable extra, which is why the same putExtra("object",
        // ...) call works for every screen opened below.
        member_info_object = (Element) get_intent.getExtras().get("object");

        gps = new GpsInfo(VisitActivity.this);
        if(gps.isGetLocation()) {
            // For example, latitude 37.5 and longitude 127.0 give "37.5,127.0", the form the route
            // URI expects.
            gpsHere = String.valueOf(gps.getLatitude()) + "," +String.valueOf(gps.getLongitude());
        }

        String location = member_info_object.getChildText("ADDRESS");
        try {
            // Percent-encoding in UTF-8 is needed because the address contains spaces and
            // non-ASCII characters that cannot appear raw in a query string.
            location = URLEncoder.encode(location, "UTF-8");
            // HTTP Get Request
            AsyncHttpClient client = new AsyncHttpClient();
            // Requests an XML reply with Korean-language results for the encoded address.
            StringBuffer sb = new StringBuffer("https://maps.googleapis.com/maps/api/geocode/xml?sensor=false&language=ko&address=").append(location);
            // The request is asynchronous, so gpsThere can still be null when the route button is
            // pressed; existDaumMap checks for that.
            client.get(sb.toString(), new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    //Text파일을 받을 때 쓰는 function
                    try {

                        String address = member_info_object.getChildText("ADDRESS");

                        // Uses the same 10-character cutoff as the route button, so a short
                        // address never gets coordinates and is rejected there too.
                        if (address.length() > 10) {
                            String str = new String(response, "UTF-8");

                            SAXBuilder builder = new SAXBuilder();
                            org.jdom2.Document doc = builder.build(new StringReader(str));
                            org.jdom2.Element rootNode = doc.getRootElement();

                            // A reply with no match has no "result" element, and gpsThere is left
                            // unchanged. With several matches, getChild takes only the first.
                            Element result = rootNode.getChild("result");
                            if (result != null) {
                                Element location = result.getChild("geometry").getChild("location");
                                String lat = location.getChildText("lat");
                                String lng = location.getChildText("lng");
                                // For example, lat "37.56" and lng "126.97" give "37.56,126.97".
                                gpsThere = lat + "," + lng;
                            }
                        }

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JDOMException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Failures are ignored; gpsThere stays null and the route button shows the retry
                // toast.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                }

            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        // The tab buttons open a sibling screen with the same member and then finish this one, so
        // switching tabs does not stack activities.
        final Button tab1_btn = (Button)findViewById(R.id.tabButton1);
        tab1_btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // 클릭했을 때의 이벤트를 처리
                Intent intent = new Intent(VisitActivity.this, MemberInfoActivity.class);
                intent.putExtra("object", member_info_object);
                startActivity(intent);
                finish();
            }
        });
        final Button tab2_btn = (Button)findViewById(R.id.tabButton2);
        // Tab 2 is this screen, so it gets the highlighted look: a purple fill, a 15-pixel corner
        // radius and a 1-pixel white stroke.
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xFF9761BF);
        shape.setCornerRadius(15);
        shape.setStroke(1, Color.WHITE);
        tab2_btn.setBackground(shape);
        tab2_btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // 클릭했을 때의 이벤트를 처리
                Intent intent = new Intent(VisitActivity.this, VisitActivity.class);
                intent.putExtra("object", member_info_object);
                startActivity(intent);
                finish();
            }
        });

        final Button tab3_btn = (Button)findViewById(R.id.tabButton3);
        tab3_btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // 클릭했을 때의 이벤트를 처리
                Intent intent = new Intent(VisitActivity.this, AttendActivity.class);
                intent.putExtra("object", member_info_object);
                startActivity(intent);
                finish();
            }
        });

        final Button tab5_btn = (Button)findViewById(R.id.tabButton5);
        tab5_btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // 클릭했을 때의 이벤트를 처리
                String address = member_info_object.getChildText("ADDRESS");

                // Addresses of 10 or fewer characters count as invalid and get the error dialog
                // instead of a route.
                if(address.length() <= 10) {
                    new AlertDialog.Builder(VisitActivity.this)
                            .setTitle("주소 오류")
                            .setMessage("주소를 다시 확인해주세요.")
                        .setNeutralButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .create()
                            .show();
                } else {
                    existDaumMap();
                }

            }

            // getPackageInfo throws NameNotFoundException when the map app is not installed. That
            // exception path opens the app's Play Store page instead.
            public void existDaumMap() {
                PackageManager packageManager = getPackageManager();
                try{
                    PackageInfo info=packageManager.getPackageInfo("net.daum.android.map",PackageManager.GET_SIGNATURES);
                    if( info != null ) {
                        // Both ends of the route are required; if either position is still
                        // unknown, only a toast is shown.
                        if (gpsHere == null || gpsThere == null) { // 현재 위치나 주소 좌표를 아직 모름
                            Toast.makeText(getApplicationContext(), "위치를 확인하지 못했습니다. 잠시 후 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // The start is the device position and the end is the address position, by
                        // car. For example: sp=37.5,127.0&ep=37.56,126.97.
                        intent.setData(Uri.parse("daummaps://route?sp=" + gpsHere + "&ep=" + gpsThere + "&by=CAR"));

                        startActivity(intent);
                    }
                }catch(PackageManager.NameNotFoundException e){
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=net.daum.android.map"));
                    startActivity(intent);
                }
            }

        });

        final Button tab4_btn = (Button)findViewById(R.id.tabButton4);
        tab4_btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // 클릭했을 때의 이벤트를 처리
                Intent intent = new Intent(VisitActivity.this, Pic_View_Person.class);
                intent.putExtra("object", member_info_object);
                startActivity(intent);
                finish();
            }
        });

        ImageView img_view = (ImageView)findViewById(R.id.member_photo_name);
        String image_url = member_info_object.getChildText("FaceImagePath");
        // Glide loads the photo off the main thread and shows a 10% size thumbnail first. If
        // loading fails, the no_image drawable is shown.
        Glide.with(this).load(image_url).thumbnail(0.1f).error(R.drawable.no_image).into(img_view);

        ((TextView)findViewById(R.id.memberinfo_name)).setText(member_info_object.getChildText("NAME"));
        ((TextView)findViewById(R.id.memberinfo_singub)).setText(member_info_object.getChildText("SINGUB"));
        ((TextView)findViewById(R.id.memberinfo_jikbun)).setText(member_info_object.getChildText("JIKBUN"));
        ((TextView)findViewById(R.id.memberinfo_kyogu)).setText(member_info_object.getChildText("KYOGU"));
        ((TextView)findViewById(R.id.memberinfo_guyuk)).setText(member_info_object.getChildText("GUYUK"));

        Button btn = (Button)findViewById(R.id.button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dial URI is built before the length check; it is used only in the else
                // branch.
                String call_uri= "tel:"+member_info_object.getChildText("HAND_PHONE");
                // 클릭했을 때의 이벤트를 처리
                String phone = member_info_object.getChildText("HAND_PHONE");

                // Numbers of 10 or fewer characters are rejected. "01012345678" has 11 and dials,
                // while a 10-character number gets the error dialog.
                if(phone.length() <= 10) {
                    new AlertDialog.Builder(VisitActivity.this)
                            .setTitle("전화번호 오류")
                            .setMessage("전화번호를 다시 확인해주세요.")
                            .setNeutralButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .create()
                            .show();
                } else {
                    // ACTION_DIAL only opens the dialer with the number filled in. The user must
                    // place the call, so no call permission is involved.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(call_uri));
                    startActivity(intent);
                }

            }
        });
        // Unlike the tabs, this opens the add screen without finish(), so Back returns here. The
        // list is fetched only in onCreate, though, so it is not refreshed on return.
        Button btn2 = (Button)findViewById(R.id.button2);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // 클릭했을 때의 이벤트를 처리
                Intent intent = new Intent(VisitActivity.this, VisitAddActivity.class);
                intent.putExtra("object", member_info_object);
                startActivity(intent);
            }
        });

        // Starts the visit-list request; rows appear once processResult runs.
        updateContents();

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes result_list directly, which matches the rows built by getView.
                Element selected_item = result_list.get(position);
                Intent intent = new Intent(VisitActivity.this, VisitInfoActivity.class);
                intent.putExtra("object", member_info_object);
                // The detail screen gets the member plus each field of the tapped record as
                // separate extras.
                intent.putExtra("groupcode",  selected_item.getChildText("CodeFValue"));
                intent.putExtra("visit_day",  selected_item.getChildText("sb_date"));
                intent.putExtra("visit_name",  selected_item.getChildText("sb_name"));
                intent.putExtra("visit_pastor",  selected_item.getChildText("sb_pastor"));
                intent.putExtra("visit_subject",  selected_item.getChildText("sb_subject"));
                intent.putExtra("id",  selected_item.getChildText("id"));
                startActivity(intent);
            }
        });
    }


    /**
     * Posts a form with "churchcode" and "familycode" to server_url + "/getSimbangInfo.php". The
     * reply body is decoded as UTF-8 and handed to processResult.
     */
    void updateContents() {
        // The false argument leaves the library's default SSL handling in place; HTTP uses port 80
        // and HTTPS port 443.
        AsyncHttpClient mHttpClient = new AsyncHttpClient(false, 80, 443);
        mHttpClient.addHeader("content-type", "application/x-www-form-urlencoded");
        RequestParams mHttpParams = new RequestParams();
        mHttpParams.add("churchcode", ch_code);
        mHttpParams.add("familycode", member_info_object.getChildText("FAMILY_CODE"));
        // UTF-8 encoding keeps non-ASCII codes intact in the form body.
        mHttpParams.setContentEncoding("UTF-8");

        Resources r = getResources();
        String url = r.getString(R.string.server_url)+"/getSimbangInfo.php";

        mHttpClient.post(url, mHttpParams, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onSuccess(int responseCode, Header[] headers, byte[] responseBody) {
                try {
                    //Text파일을 받을 때 쓰는 function
                    String str = new String(responseBody, "UTF-8");
                    processResult(str);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // Failures are ignored, so the list simply stays empty.
            @Override
            public void onFailure(int errorCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {


            }
        });
    }

    /**
     * Parses the reply as XML and appends every child of the root to result_list in document
     * order, then refreshes the adapter. It appends without clearing, so the list holds whatever
     * earlier calls added.
     */
    void processResult(String res){
        try
        {
            SAXBuilder builder = new SAXBuilder();
            org.jdom2.Document doc = builder.build(new StringReader(res));
            org.jdom2.Element rootNode = doc.getRootElement();

            root = rootNode;
            if(root == null) return;

            // Each direct child of the root is treated as one visit record, whatever its tag name.
            for(int i=0;i<root.getChildren().size();i++){
                result_list.add(root.getChildren().get(i));
            }
            m_adapter.notifyDataSetChanged();

        } catch (JDOMException e) {
            // Malformed XML is only logged; result_list and the list view stay as they were.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //Image파일을 받는 function
    public Bitmap ImageDownLoad(String addr) {
        // Downloads on the calling thread, so it must run off the main thread, as DoImageLoad
        // does. Any exception, including a bad URL, makes it return null.
        try {
            URL url = new URL(addr);
            URLConnection conn = url.openConnection();
            conn.connect();
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            Bitmap bm = BitmapFactory.decodeStream(bis);
            bis.close();
            return bm;
        } catch (Exception e) {
            return null;
        }
    }

    // 다운로드시는 background타입으로한다.
    private class DoImageLoad extends AsyncTask {
        /**
         * The view that receives the bitmap in onPostExecute, on the main thread.
         */
        public ImageView img_view;
        String image_url;

        public DoImageLoad(ImageView img_view) {
            super();
            this.img_view = img_view;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Object doInBackground(Object... arg0) {
            // The first execute() argument must be the image URL as a String.
            image_url = (String) arg0[0];

            // The shared ImageCache is checked first. On a miss, the image is downloaded or
            // replaced by no_image, and whichever bitmap results is stored under the URL. A URL
            // whose download failed therefore keeps returning the placeholder from the cache.
            Bitmap bm = ImageCache.getImage(image_url);
            if (bm == null) {
                bm = ImageDownLoad(image_url);
                if (bm == null) {
                    bm = BitmapFactory.decodeResource(getResources(), R.drawable.no_image);
                }
                ImageCache.setImage(image_url, bm);
            }
            return bm;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
        }

        @Override
        protected void onPostExecute(Object result) {
            img_view.setImageBitmap((Bitmap) result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
    /**
     * Passes only the row layout to ArrayAdapter. The row count and row content come from
     * result_list rather than the adapter's own storage.
     */
    class MyArrayAdapter extends ArrayAdapter {

        public MyArrayAdapter(Context context) {
            super(context, R.layout.activity_visit_list_item);
        }

        /**
         * Overridden so notifyDataSetChanged picks up items appended to result_list.
         */
        public int getCount() {
            return result_list.size();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Holder pattern 구현 필요
            View v = convertView;

            Context context = parent.getContext();
            // Recycled rows are reused, and a row is inflated only when none is offered. Every
            // field is still set below, so reused rows never show stale text.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.activity_visit_list_item, parent, false);
            }

            // The date column drops the first two characters of sb_date. A value shorter than two
            // characters makes substring throw.
            Element tmp = result_list.get(position);
            ((TextView)v.findViewById(R.id.visit_item_1)).setText(tmp.getChildText("sb_date").substring(2));
            ((TextView)v.findViewById(R.id.visit_item_2)).setText(tmp.getChildText("sb_pastor"));
            ((TextView)v.findViewById(R.id.visit_item_3)).setText(tmp.getChildText("sb_subject"));
            ((TextView)v.findViewById(R.id.visit_item_4)).setText(tmp.getChildText("sb_name"));

            return v;
        }
    }

}
