/*
 * Shows one member's attendance records and lets the user act on that member. onCreate takes the
 * member element from the launching intent's "object" extra, fills the header, and wires the tab,
 * call, add and route buttons. It also starts two lookups that the route button needs: the device
 * position from GpsInfo, and the member's address geocoded by the web service. onResume runs after
 * onCreate and posts the church code and member number to SearchAttendance.php. processResult then
 * parses the XML reply into result_list, which MyArrayAdapter reads, and tapping a row opens that
 * record's detail screen.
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
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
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

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class AttendActivity extends Activity {
    /**
     * Church code read from PREF1 in onCreate, or an empty string when no login has stored one; it
     * is sent with every attendance query.
     */
    private String ch_code;
    /**
     * Child elements of the attendance reply's root, in server order; the adapter uses it for
     * count and rows, and the row click handler indexes it by position.
     */
    private ArrayList<Element> result_list;
    /**
     * Member element received under "object"; every screen started from here gets it back under
     * the same key.
     */
    private Element member_info_object;
    private MyArrayAdapter m_adapter;
    private GpsInfo gps;
    /**
     * Device position as "lat,lng", set once in onCreate and only if GpsInfo reports a location;
     * otherwise it stays null.
     */
    private String gpsHere;
    /**
     * Address coordinates as "lat,lng", filled later by the geocode callback; null until then, or
     * when the address is 10 characters or shorter, or when the reply has no result.
     */
    private String gpsThere;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attend);

        ImageButton toMain = (ImageButton)findViewById(R.id.toMain);
        toMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                // NEW_TASK together with CLEAR_TASK removes every screen in the task, so back from
                // the main screen does not return here.
                intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        result_list = new ArrayList<Element>();
        m_adapter = new MyArrayAdapter(getApplicationContext());
        ListView lv = (ListView) findViewById(R.id.listView);
        lv.setAdapter(m_adapter);

        // Same preferences file and key that LoginActivity writes after a successful login.
        SharedPreferences sf=getApplicationContext().getSharedPreferences("PREF1",MODE_PRIVATE);
        ch_code=sf.getString("ccode","");

        //member정보를 불러온다.
        member_info_object = (Element) getIntent().getExtras().get("object");

        // The position is read only once, here, so gpsHere does not follow later movement.
        gps = new GpsInfo(AttendActivity.this);
        if(gps.isGetLocation()) {
            gpsHere = String.valueOf(gps.getLatitude()) + "," +String.valueOf(gps.getLongitude());
        }

        String location = member_info_object.getChildText("ADDRESS");
        try {
            // URL-encoding as UTF-8 lets spaces and non-ASCII address text travel as one query
            // parameter.
            location = URLEncoder.encode(location, "UTF-8");
            AsyncHttpClient client = new AsyncHttpClient();
            // The reply is XML; a failed request is ignored and leaves gpsThere null.
            client.get("https://maps.googleapis.com/maps/api/geocode/xml?sensor=false&language=ko&address=" + location, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    try {
                        // Uses the same 10-character threshold as the route button, so a shorter
                        // address is requested but its reply is not parsed.
                        if (member_info_object.getChildText("ADDRESS").length() > 10) {
                            org.jdom2.Document doc = new SAXBuilder().build(new StringReader(new String(response, "UTF-8")));
                            // Only the first result element is read; a reply without one leaves
                            // gpsThere unchanged.
                            Element result = doc.getRootElement().getChild("result");
                            if (result != null) {
                                Element location = result.getChild("geometry").getChild("location");
                                // Joined as text, e.g. lat 37.5 and lng 127.1 give "37.5,127.1",
                                // the form the route URI takes.
                                gpsThere = location.getChildText("lat") + "," + location.getChildText("lng");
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

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        final Button tab1_btn = (Button)findViewById(R.id.tabButton1);
        tab1_btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(AttendActivity.this, MemberInfoActivity.class);
                intent.putExtra("object", member_info_object);
                startActivity(intent);
                // Each tab finishes this screen after starting the next one, so tab screens
                // replace each other instead of stacking.
                finish();
            }
        });
        final Button tab2_btn = (Button)findViewById(R.id.tabButton2);
        tab2_btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(AttendActivity.this, VisitActivity.class);
                intent.putExtra("object", member_info_object);
                startActivity(intent);
                finish();
            }
        });

        final Button tab3_btn = (Button)findViewById(R.id.tabButton3);
        // Tab 3 is drawn as the current tab: purple fill, 15px rounded corners and a 1px white
        // border.
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xFF9761BF);
        shape.setCornerRadius(15);
        shape.setStroke(1, Color.WHITE);
        tab3_btn.setBackground(shape);
        tab3_btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Tapping the current tab restarts this screen with the same member, which reloads
                // everything.
                Intent intent = new Intent(AttendActivity.this, AttendActivity.class);
                intent.putExtra("object", member_info_object);
                startActivity(intent);
                finish();
            }
        });

        final Button tab5_btn = (Button)findViewById(R.id.tabButton5);
        tab5_btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // An address of 10 characters or fewer gets an error dialog; 11 or more goes on to
                // the map app check.
                if(member_info_object.getChildText("ADDRESS").length() <= 10) {
                    new AlertDialog.Builder(AttendActivity.this)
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

            public void existDaumMap() {
                PackageManager packageManager = getPackageManager();
                try{
                    // getPackageInfo throws NameNotFoundException when the map app is not
                    // installed; the catch below then opens its store page.
                    PackageInfo info=packageManager.getPackageInfo("net.daum.android.map",PackageManager.GET_SIGNATURES);
                    if( info != null ) {
                        if (gpsHere == null || gpsThere == null) { // 현재 위치나 주소 좌표를 아직 모름
                            Toast.makeText(getApplicationContext(), "위치를 확인하지 못했습니다. 잠시 후 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // gpsHere is the start and gpsThere the end, by car, e.g.
                        // sp=37.5,127.0&ep=37.6,127.1&by=CAR.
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
                Intent intent = new Intent(AttendActivity.this, Pic_View_Person.class);
                intent.putExtra("object", member_info_object);
                startActivity(intent);
                finish();
            }
        });

        ImageView img_view = (ImageView)findViewById(R.id.member_photo_name);
        // Glide loads the photo URL in the background, shows a thumbnail at 10% size first, and
        // falls back to no_image if loading fails.
        Glide.with(this).load(member_info_object.getChildText("FaceImagePath")).thumbnail(0.1f).error(R.drawable.no_image).into(img_view);

        ((TextView)findViewById(R.id.memberinfo_name)).setText(member_info_object.getChildText("NAME"));
        ((TextView)findViewById(R.id.memberinfo_singub)).setText(member_info_object.getChildText("SINGUB"));
        ((TextView)findViewById(R.id.memberinfo_jikbun)).setText(member_info_object.getChildText("JIKBUN"));
        ((TextView)findViewById(R.id.memberinfo_kyogu)).setText(member_info_object.getChildText("KYOGU"));
        ((TextView)findViewById(R.id.memberinfo_guyuk)).setText(member_info_object.getChildText("GUYUK"));

        Button btn = (Button)findViewById(R.id.button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Numbers of 10 characters or fewer are rejected, e.g. "010-1234-5678" (13) goes
                // to the dialer and "0101234567" (10) shows the error.
                if(member_info_object.getChildText("HAND_PHONE").length() <= 10) {
                    new AlertDialog.Builder(AttendActivity.this)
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
                    // ACTION_DIAL only fills in the dialer and the user places the call, so no
                    // call permission is involved.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:"+member_info_object.getChildText("HAND_PHONE")));
                    startActivity(intent);
                }
            }
        });
        Button btn2 = (Button)findViewById(R.id.button2);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // This screen is not finished here, so coming back from the add screen runs
                // onResume and reloads the list with the new record.
                Intent intent = new Intent(AttendActivity.this, AttendAddActivity.class);
                intent.putExtra("object", member_info_object);
                startActivity(intent);
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes result_list directly, which lines up with the adapter because
                // getCount returns the list's size.
                Element selected_item = result_list.get(position);
                Intent intent = new Intent(AttendActivity.this, AttendDetailActivity.class);
                intent.putExtra("object", member_info_object);
                // The detail screen gets the member plus the row's attendDay, PrayName and RecID
                // texts as separate extras.
                intent.putExtra("attendDay", selected_item.getChildText("attendDay"));
                intent.putExtra("PrayName", selected_item.getChildText("PrayName"));
                intent.putExtra("RecID", selected_item.getChildText("RecID"));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here rather than in onCreate refreshes the list each time the screen returns
        // to the front, e.g. after the add screen closes.
        updateContents();
    }

    void updateContents() {
        AsyncHttpClient mHttpClient = new AsyncHttpClient(false, 80, 443);
        mHttpClient.addHeader("content-type", "application/x-www-form-urlencoded");
        RequestParams mHttpParams = new RequestParams();
        mHttpParams.add("churchcode", ch_code);
        // PER_NUM from the member element selects whose attendance the server returns.
        mHttpParams.add("personcode", member_info_object.getChildText("PER_NUM"));
        mHttpParams.setContentEncoding("UTF-8");

        // Failures are dropped without notice, leaving the previous list on screen.
        mHttpClient.post(getResources().getString(R.string.server_url)+"/SearchAttendance.php", mHttpParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int responseCode, Header[] headers, byte[] responseBody) {
                try {
                    processResult(new String(responseBody, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    /**
     * Replaces result_list with the reply root's children and redraws the list; a parse error
     * keeps the old list and shows a network-failure toast.
     */
    void processResult(String res){
        try
        {
            Element root = new SAXBuilder().build(new StringReader(res)).getRootElement();
            if(root == null) return;

            // Clearing comes only after a successful parse, so a reply that fails to parse leaves
            // the list as it was.
            result_list.clear();
            result_list.addAll(root.getChildren());
            m_adapter.notifyDataSetChanged();
        } catch (JDOMException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "네트워크 연결 실패", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws rows from result_list, not from the ArrayAdapter's own storage, which this class never
     * fills; that is why getCount and getView are overridden.
     */
    class MyArrayAdapter extends ArrayAdapter {

        public MyArrayAdapter(Context context) {
            super(context, R.layout.activity_attend_search_list_item);
        }

        public int getCount() {
            return result_list.size();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.activity_attend_search_list_item, parent, false);
                // The row layout is shared with a list that uses the checkbox; here it is hidden
                // when the row is first inflated, and recycled rows keep it hidden.
                v.findViewById(R.id.checkbox).setVisibility(View.GONE);
            }

            // Each attendance element supplies Per_name, PrayName and attendDay to the row.
            Element tmp = result_list.get(position);
            ((TextView)v.findViewById(R.id.attend_item_name)).setText(tmp.getChildText("Per_name"));
            ((TextView)v.findViewById(R.id.attend_item_prayname)).setText(tmp.getChildText("PrayName"));
            ((TextView)v.findViewById(R.id.attend_item_date)).setText(tmp.getChildText("attendDay"));

            return v;
        }
    }
}
