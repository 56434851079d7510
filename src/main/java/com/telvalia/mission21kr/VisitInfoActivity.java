/*
 * Shows one recorded visit for a church member and lets the user edit it, send it as a text
 * message, delete it, route to the member's address or open sibling tab screens. Member details
 * come from a JDOM Element passed in the "object" extra, and visit fields come from the other
 * extras. The memo is fetched from the server by setMemo using the "id" extra. The device position
 * (gpsHere) is set in onCreate, and the address coordinates (gpsThere) arrive later from the
 * geocoding callback. The map button needs both values to be non-null. Each tab button forwards
 * the same "object" extra and finishes this screen.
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
import cz.msebera.android.httpclient.protocol.HTTP;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class VisitInfoActivity extends Activity {

    private Element root;
    /**
     * Church code read from the "ccode" key of the "PREF1" preferences, defaulting to empty; it is
     * reread before each server request.
     */
    private String ch_code;
    /**
     * Member record whose child texts (NAME, ADDRESS, HAND_PHONE, etc.) fill the header views; it
     * is forwarded unchanged as the "object" extra to every screen opened from here.
     */
    private Element member_info_object;

    //visit_info
    private String visit_day;
    private String visit_name;
    private String visit_pastor;
    private String visit_subject;
    private String visit_memo;
    /**
     * Both positions are stored as "latitude,longitude" text; for example 37.5 and 127.0 give
     * "37.5,127.0". Each stays null until its source succeeds.
     */
    private GpsInfo gps;
    private String gpsHere;
    private String gpsThere;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visit_info);
        ImageButton toMain = (ImageButton) findViewById(R.id.toMain);
        toMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
        // SharedPreferences 객체를 생성한다.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("PREF1", MODE_PRIVATE);
        ch_code = pref.getString("ccode", "");
        Intent intent = getIntent();
        // The caller must supply the member Element under "object"; the geocoding request, the
        // tabs and the SMS text all depend on it.
        member_info_object = (Element) intent.getExtras().get("object");

        gps = new GpsInfo(this);
        // If no location is available, gpsHere stays null and the route button later shows the
        // retry toast instead of opening the map.
        if (gps.isGetLocation()) {
            gpsHere = gps.getLatitude()+","+ gps.getLongitude();
        }

        // 주소로 좌표 조회 (지오코딩)
        String address = member_info_object.getChildText("ADDRESS");
        String encode_address;
        try {
            // URLEncoder uses form encoding, so "12 Main St" becomes "12+Main+St", and Korean
            // characters become percent-escaped UTF-8 bytes.
            encode_address = URLEncoder.encode(address, "UTF-8");
            AsyncHttpClient client = new AsyncHttpClient();
            String geocode_url = "https://maps.googleapis.com/maps/api/geocode/xml?sensor=false&language=ko&address=" + encode_address;
            client.get(geocode_url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statuscode, Header[] headers, byte[] body) {
                    try {
                        // The same more-than-10-characters rule as the map button applies here, so
                        // short addresses are never geocoded and gpsThere stays null for them.
                        if (member_info_object.getChildText("ADDRESS").length() > 10) {
                            String responseBody = new String(body, "UTF-8");
                            Document doc = new SAXBuilder().build(new StringReader(responseBody));

                            Element rootElement = doc.getRootElement();
                            // getChild returns only the first result element, so when several
                            // matches come back, the first match's location is used.
                            Element addressElement = rootElement.getChild("result");
                            // A response with no result element leaves gpsThere null; the map
                            // button then asks the user to retry.
                            if (addressElement != null) {
                                Element geometry = addressElement.getChild("geometry");
                                Element obj = geometry.getChild("location");
                                String lat = obj.getChildText("lat");
                                String lng = obj.getChildText("lng");
                                gpsThere = lat+","+lng;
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
                // A failed lookup is ignored, so gpsThere stays null and routing stays blocked for
                // this screen's lifetime.
                @Override
                public void onFailure(int statuscode, Header[] headers, byte[] body, Throwable e) {

                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Button tabBtn = (Button) findViewById(R.id.tabButton1);
        tabBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent member = new Intent(VisitInfoActivity.this,MemberInfoActivity.class);
                member.putExtra("object", member_info_object);
                startActivity(member);
                finish();
            }
        });
        // 방문
        Button tabBtn2 = (Button) findViewById(R.id.tabButton2);
        //라운드코너주기
        GradientDrawable dw = new GradientDrawable();
        // Only the visit tab gets this rounded background, which marks the current screen; radius
        // 15 and stroke width 1 are in pixels.
        dw.setColor(0xFF9761BF);
        dw.setCornerRadius(15);
        dw.setStroke(1,0xFFFFFFFF);
        tabBtn2.setBackground(dw);

        tabBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent visit = new Intent(VisitInfoActivity.this,VisitActivity.class);
                visit.putExtra("object", member_info_object);
                startActivity(visit);
                finish();
            }
        });
        // 출석
        Button tabBtn3 = (Button) findViewById(R.id.tabButton3);
        tabBtn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent attend = new Intent(VisitInfoActivity.this,AttendActivity.class);
                attend.putExtra("object", member_info_object);
                startActivity(attend);
                finish();
            }
        });
        // 지도
        Button tabBtn5 = (Button) findViewById(R.id.tabButton5);
        tabBtn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An address of 10 characters or fewer is treated as unusable; for example "Seoul"
                // (5 characters) shows the address-error dialog instead of routing.
                if (member_info_object.getChildText("ADDRESS").length() > 10) {
                    existDaumMap();
                } else {
                    AlertDialog.Builder msgBox = new AlertDialog.Builder(VisitInfoActivity.this)
                            .setTitle("주소 오류")
                            .setMessage("주소를 다시 확인해주세요.")
                            .setNeutralButton("확인",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which){
                                }
                            });
                    msgBox.create().show();
                }
            }
            // getPackageInfo throws NameNotFoundException when the map app is not installed, and
            // that path opens its Play Store page instead. When the app is present but either
            // coordinate is still unknown, a toast is shown and nothing is launched.
            public void existDaumMap(){
                PackageManager pm = getPackageManager();
                try {
                    PackageInfo info = pm.getPackageInfo("net.daum.android.map",PackageManager.GET_SIGNATURES);
                    if(info!=null){
                        if (gpsHere == null || gpsThere == null) { // 현재 위치나 주소 좌표를 아직 모름
                            Toast.makeText(getApplicationContext(), "위치를 확인하지 못했습니다. 잠시 후 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent i = new Intent();
                        i.setAction(Intent.ACTION_VIEW);
                        // The route URI sets sp to the device position, ep to the geocoded address
                        // and by to CAR; for example it gives
                        // "...route?sp=37.5,127.0&ep=37.6,127.1&by=CAR".
                        i.setData(Uri.parse("daummaps://route?sp="+gpsHere+"&ep="+gpsThere+"&by=CAR"));
                        startActivity(i);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://play.google.com/store/apps/details?id=net.daum.android.map"));
                    startActivity(i);
                }
            }
        });
        // 사진
        Button tabBtn4 = (Button) findViewById(R.id.tabButton4);
        tabBtn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pic_view = new Intent(VisitInfoActivity.this,Pic_View_Person.class);
                pic_view.putExtra("object", member_info_object);
                startActivity(pic_view);
                finish();
            }
        });
        // These extras are shown in the views below and forwarded as-is to the edit screen and the
        // SMS text.
        visit_day = (String) intent.getExtras().get("visit_day");
        visit_name = (String) intent.getExtras().get("visit_name");
        visit_pastor = (String) intent.getExtras().get("visit_pastor");
        visit_subject = (String) intent.getExtras().get("visit_subject");

        // setMemo only starts the request here. Its callback runs after onCreate, so visit_memo is
        // normally still null when the content view is first set below, and the callback fills it
        // in later.
        setMemo();

        ImageView mImageView = (ImageView) findViewById(R.id.member_photo_name);
        String imageUrl = member_info_object.getChildText("FaceImagePath");
        // thumbnail(0.1f) first shows a tenth-size version of the image, and the no_image drawable
        // replaces it if the load fails.
        Glide.with(this).load(imageUrl).thumbnail(0.1f).error(R.drawable.no_image).into(mImageView);

        TextView tv1 = (TextView) findViewById(R.id.memberinfo_name);
        tv1.setText(member_info_object.getChildText("NAME"));
        TextView tv2 = (TextView) findViewById(R.id.memberinfo_singub);
        tv2.setText(member_info_object.getChildText("SINGUB"));
        TextView tv3 = (TextView) findViewById(R.id.memberinfo_jikbun);
        tv3.setText(member_info_object.getChildText("JIKBUN"));
        TextView tv4 = (TextView) findViewById(R.id.memberinfo_kyogu);
        tv4.setText(member_info_object.getChildText("KYOGU"));
        TextView tv5 = (TextView) findViewById(R.id.memberinfo_guyuk);
        tv5.setText(member_info_object.getChildText("GUYUK"));
        TextView tv6 = (TextView) findViewById(R.id.visit_day);
        tv6.setText(visit_day);
        TextView tv8 = (TextView) findViewById(R.id.visit_name);
        tv8.setText(visit_pastor);
        TextView tv9 = (TextView) findViewById(R.id.visit_subject);
        tv9.setText(visit_subject);
        TextView tv10 = (TextView) findViewById(R.id.visit_content);
        tv10.setText(visit_memo);

        Button modify = (Button) findViewById(R.id.modify);
        modify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // The edit screen receives the current visit values and the record id, and this screen
            // finishes so it leaves the back stack.
            Intent visit_info_edit = new Intent(VisitInfoActivity.this,VisitInfoEditActivity.class);
                visit_info_edit.putExtra("object", member_info_object);
                visit_info_edit.putExtra("visit_day", visit_day);
                visit_info_edit.putExtra("visit_pastor",visit_pastor);
                visit_info_edit.putExtra("visit_subject",visit_subject);
                visit_info_edit.putExtra("visit_memo",visit_memo);
                // "id" identifies the visit record; the same value is posted as idcode by setMemo
                // and as selectcode by delete.
                visit_info_edit.putExtra("id", getIntent().getExtras().getString("id"));
                startActivity(visit_info_edit);
                finish();
            }
        });
        Button send = (Button) findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sms = new Intent(Intent.ACTION_VIEW);
                // Null values are concatenated as the text "null". For example, if the memo
                // request has not finished yet, the message ends with "null" after the content
                // label.
                String smstext = "[심방보고]  "+" 성도 이름 : "+member_info_object.getChildText("NAME")+
                        " 성도 연락처 : "+member_info_object.getChildText("HAND_PHONE")+
                        " 신급/직분 : "+member_info_object.getChildText("SINGUB")+"/"+member_info_object.getChildText("JIKBUN")+
                        " 교구/구역 : "+member_info_object.getChildText("KYOGU")+"/"+member_info_object.getChildText("GUYUK")+
                        " 심방일자 : "+visit_day+" 심방목사 : "+visit_pastor+" 심방주제 : "+visit_subject+" 심방내용 : "+visit_memo;

                // The messaging app reads the "sms_body" and "address" extras to prefill the text
                // and recipient; the mms-sms type selects that app.
                sms.putExtra("sms_body", smstext);
                sms.putExtra("address",member_info_object.getChildText("HAND_PHONE")); // entering the phone number
                sms.setType("vnd.android-dir/mms-sms");
                startActivity(sms);
            }
        });

        Button delete = (Button) findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first argument is false, port 80 is used for HTTP and port 443 for HTTPS;
                // the same settings are used in setMemo.
                AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
                client.addHeader("content-type", "application/x-www-form-urlencoded");
                RequestParams params = new RequestParams();
                SharedPreferences pref = getApplicationContext().getSharedPreferences("PREF1",MODE_PRIVATE);
                // The church code is reread at click time, so a value changed in preferences after
                // onCreate is still used.
                ch_code = pref.getString("ccode", "");
                params.add("churchcode",ch_code);
                params.add("selectcode",getIntent().getExtras().getString("id"));
                // The form values are sent as UTF-8, so Korean text in the parameters reaches the
                // server intact.
                params.setContentEncoding(HTTP.UTF_8);
                String url = getResources().getString(R.string.server_url) + "/SimbangDelete.php"; // URL설정
                client.post(url, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                        // Any success status counts as deleted, whatever the response body says.
                        // The screen closes and reopens the visit screen for the same member.
                        finish();
                        Intent visit = new Intent(VisitInfoActivity.this,VisitActivity.class);
                        visit.putExtra("object", member_info_object);
                        startActivity(visit);
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                        // On failure the screen stays open, so the user can try the delete again.
                        Toast.makeText(getApplicationContext(), "네트워크 연결 실패", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
    /**
     * Posts the church code and the visit id to SimbangDetail.php and shows the returned memo in
     * the content view. It expects a reply shaped like a root element holding an item with an
     * sb_memo child; the first child of the root is read. The memo is also kept in visit_memo, so
     * edit and SMS use it once it has arrived.
     */
    void setMemo(){
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.addHeader("content-type", "application/x-www-form-urlencoded");
        RequestParams params = new RequestParams();
        SharedPreferences pref = getApplicationContext().getSharedPreferences("PREF1",MODE_PRIVATE);
        ch_code = pref.getString("ccode", "");
        params.add("churchcode",ch_code);
        params.add("idcode",getIntent().getExtras().getString("id"));
        params.setContentEncoding(HTTP.UTF_8);
        String url = getResources().getString(R.string.server_url) + "/SimbangDetail.php"; // URL설정
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                try {
                    String responseBody = new String(body, "UTF-8");
                    Document doc = new SAXBuilder().build(new StringReader(responseBody));
                    Element rootElement = doc.getRootElement();
                    if (rootElement == null)
                        return;
                    // Only the first child is read; any further records in the reply are ignored.
                    Element obj = rootElement.getChildren().get(0);
                    visit_memo = obj.getChildText("sb_memo");
                    // The view is looked up again because this callback runs after onCreate, whose
                    // local view references are gone.
                    TextView tv10 = (TextView) findViewById(R.id.visit_content);
                    tv10.setText(visit_memo);
                } catch (JDOMException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "네트워크 연결 실패", Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "네트워크 연결 실패", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                Toast.makeText(getApplicationContext(), "네트워크 연결 실패", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
