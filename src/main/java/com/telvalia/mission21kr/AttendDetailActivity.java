/*
 * Shows one attendance record for a member passed as the "object" extra, with tabs to other member
 * screens, dial and route actions, and deletion of the record. onCreate fills the views, stores
 * the device position in gpsHere when GpsInfo reports one, and asynchronously geocodes the
 * member's ADDRESS into gpsThere. The route button needs both of these, so a tap made before the
 * geocode reply arrives only shows a toast. Delete posts the church code and the RecID extra and
 * closes the screen when the post succeeds.
 */
package com.telvalia.mission21kr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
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

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class AttendDetailActivity extends Activity{
    /**
     * Member element read from the "object" extra; every tab and action passes this same element
     * on.
     */
    private Element member_info_object;
    private GpsInfo gps;
    /**
     * Each is a "lat,lng" string or null. gpsHere is set once in onCreate, and gpsThere only by a
     * successful geocode reply.
     */
    private String gpsHere, gpsThere;
    /**
     * Church code, read from preferences when delete is tapped.
     */
    private String ch_code;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attend_detail);

        ImageButton HomeButton = (ImageButton)findViewById(R.id.toMain);
        HomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        //전달받은 정보를 멤버변수에 저장
        member_info_object = (Element)getIntent().getExtras().get("object");

        gps = new GpsInfo(this);
        // Without a location, gpsHere stays null and the route action will refuse to start.
        if (gps.isGetLocation()) {
            double latitude = gps.getLatitude(); // 위도
            double longitude = gps.getLongitude(); // 경도
            // %s formats each double with Double.toString, so 37.5 and 127.0 give "37.5,127.0".
            gpsHere = String.format("%s,%s", latitude, longitude);
        }

        String address = member_info_object.getChildText("ADDRESS");
        try {
            // The address is URL-encoded as UTF-8 before being put in the query; for example,
            // spaces become "+".
            address = URLEncoder.encode(address,  "UTF-8");
            AsyncHttpClient client = new AsyncHttpClient();
            client.get("https://maps.googleapis.com/maps/api/geocode/xml?sensor=false&language=ko&address=" + address, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] responseBody) {
                    try {
                        // Addresses of 10 characters or fewer are not parsed, which matches the
                        // route button's check, so gpsThere stays null for them.
                        if( member_info_object.getChildText("ADDRESS").length() <= 10 ) return;
                        String rawData = new String(responseBody, "UTF-8");

                        SAXBuilder builder = new SAXBuilder();
                        // never load external entities from the response
                        builder.setEntityResolver(new EntityResolver() {
                            @Override
                            public InputSource resolveEntity(String publicId, String systemId) {
                                return new InputSource(new StringReader(""));
                            }
                        });
                        Document document = builder.build(new StringReader(rawData));
                        Element root = document.getRootElement();
                        // getChild returns only the first result element. When the reply has none,
                        // the method returns and gpsThere stays null.
                        Element resultNode = root.getChild("result");
                        if( resultNode == null ) return;
                        Element geometryNode = resultNode.getChild("geometry");
                        Element gpsNode = geometryNode.getChild("location");

                        String lat = gpsNode.getChildText("lat");
                        String lng = gpsNode.getChildText("lng");
                        // For example, lat "37.56" and lng "126.97" give "37.56,126.97".
                        gpsThere = String.format("%s,%s", lat, lng);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JDOMException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // A failed geocode request is ignored, so gpsThere stays null and the route action
                // keeps refusing.
                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Each tab opens another screen with the same member and finishes this one, so tabs
        // replace each other instead of stacking.
        Button btn = (Button) this.findViewById(R.id.tabButton1);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(AttendDetailActivity.this, MemberInfoActivity.class);
                intent.putExtra("object", member_info_object);
                startActivity(intent);
                finish();
            }
        });
        btn = (Button) this.findViewById(R.id.tabButton2);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(AttendDetailActivity.this, VisitActivity.class);
                intent.putExtra("object", member_info_object);
                startActivity(intent);
                finish();
            }
        });
        btn = (Button) this.findViewById(R.id.tabButton3);
        // The third tab gets its own rounded, filled and outlined background, which sets it apart
        // from the other tabs.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0xff9761bf);
        drawable.setCornerRadius(15);
        drawable.setStroke(1, 0xffffffff);
        btn.setBackground(drawable);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(AttendDetailActivity.this, AttendActivity.class);
                intent.putExtra("object", member_info_object);
                startActivity(intent);
                finish();
            }
        });
        btn = (Button) this.findViewById(R.id.tabButton5);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Uses the same 10-character limit as the geocode handler: a short address shows
                // an alert instead of trying a route.
                if( member_info_object.getChildText("ADDRESS").length() <= 10 )
                {
                    AlertDialog.Builder alert_confirm = new AlertDialog.Builder( AttendDetailActivity.this );
                    alert_confirm.setTitle("주소 오류" ).setMessage("주소를 다시 확인해주세요." );

                    alert_confirm.setNeutralButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    alert_confirm.create().show();
                }
                else
                    existDaumMap();
            }

            // getPackageInfo throws NameNotFoundException when the map app is not installed, and
            // the catch then opens the app's store page. When the app is installed, a route starts
            // only once both coordinates are known.
            public void existDaumMap() {
                PackageManager pm = getPackageManager();
                PackageInfo info = null;
                try {

                    info = pm.getPackageInfo("net.daum.android.map", PackageManager.GET_SIGNATURES);

                    if (info != null) {
                        if (gpsHere == null || gpsThere == null) { // 현재 위치나 주소 좌표를 아직 모름
                            Toast.makeText(getApplicationContext(), "위치를 확인하지 못했습니다. 잠시 후 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent it = new Intent();
                        it.setAction(Intent.ACTION_VIEW);
                        // Route URI with start, end and car mode, for example
                        // sp=37.5,127.0&ep=37.56,126.97&by=CAR.
                        it.setData(Uri.parse("daummaps://route?sp=" + gpsHere + "&ep=" + gpsThere +"&by=CAR"));
                        startActivity(it);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Intent it = new Intent();
                    it.setAction(Intent.ACTION_VIEW);
                    it.setData(Uri.parse("https://play.google.com/store/apps/details?id=net.daum.android.map"));
                    startActivity(it);
                }
            }
        });
        btn = (Button) this.findViewById(R.id.tabButton4);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(AttendDetailActivity.this, Pic_View_Person.class);
                intent.putExtra("object", member_info_object);
                startActivity(intent);
                finish();
            }
        });

        ImageView image_view = (ImageView) this.findViewById(R.id.member_photo_name);

        String imageUrl = member_info_object.getChildText("FaceImagePath");
        // Same image load as the list rows: a 10% thumbnail first, and no_image if the load fails.
        Glide.with(AttendDetailActivity.this).load(imageUrl)
                .thumbnail(0.1f)
                .error( R.drawable.no_image )
                .into( image_view );
        TextView t = (TextView)findViewById(R.id.memberinfo_name);
        t.setText(member_info_object.getChildText("NAME"));
        t = (TextView)findViewById(R.id.memberinfo_singub);
        t.setText(member_info_object.getChildText("SINGUB"));
        t = (TextView)findViewById(R.id.memberinfo_jikbun);
        t.setText(member_info_object.getChildText("JIKBUN"));
        t = (TextView)findViewById(R.id.memberinfo_kyogu);
        t.setText(member_info_object.getChildText("KYOGU"));
        t = (TextView)findViewById(R.id.memberinfo_guyuk);
        t.setText(member_info_object.getChildText("GUYUK"));
        Button button = (Button)this.findViewById( R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                    // The DIAL action only opens the dialer with the number filled in and does not
                    // place the call.
                    Intent i = new Intent("android.intent.action.DIAL");
                    i.setData(Uri.parse("tel:" + member_info_object.getChildText("HAND_PHONE")));
                    startActivity(i);
            }
        });
        Button button2 = (Button)this.findViewById( R.id.button2);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the tabs, this opens the add screen without finishing, so back returns
                // here.
                Intent intent = new Intent(AttendDetailActivity.this, AttendAddActivity.class);
                intent.putExtra("object", member_info_object);
                startActivity(intent);
            }
        });

        TextView dateText = (TextView)findViewById(R.id.detail_date);
        // The date and prayer name shown come from the launching intent's extras, not from the
        // member element.
        dateText.setText(getIntent().getExtras().getString("attendDay"));

        TextView pray = (TextView)findViewById(R.id.detail_pray);
        pray.setText(getIntent().getExtras().getString("PrayName"));

        Button detailDelete = (Button)findViewById(R.id.detailDelete);
        detailDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same client setup as the other posts: form-encoded body with UTF-8 parameters.
                AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
                client.addHeader("content-type", "application/x-www-form-urlencoded");
                RequestParams params = new RequestParams();
                SharedPreferences pref1 = getApplicationContext().getSharedPreferences("PREF1", MODE_PRIVATE);
                ch_code  = pref1.getString("ccode", "");
                params.add("churchcode", ch_code);
                // The record to delete is identified by the RecID extra together with the church
                // code.
                params.add("selectcode", getIntent().getExtras().getString("RecID"));
                params.setContentEncoding("UTF-8");
                client.post(getResources().getString(R.string.server_url) + "/AttendanceDelete.php", params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // The screen closes only after the server accepts the delete; on failure
                        // it stays open with a toast.
                        finish();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        Toast.makeText(getApplicationContext(), "네트워크 연결 실패", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

    }
}
