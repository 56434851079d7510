/*
 * Screen for recording one member's attendance at a prayer meeting, built from the JDOM member
 * Element passed in the launching intent under "object". onCreate reads the church code from
 * preferences, fetches the meeting names into a spinner, shows the member's details, and defaults
 * the attendance date to today. DatePickerFragment writes its result back into the activity's
 * year_, month_ and day_ fields, and addContents later posts those with the selected pray_name.
 * Meanwhile the device location and a geocoded address are collected into gpsHere and gpsThere so
 * one tab can open a driving route in an external map app.
 */
package com.telvalia.mission21kr;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class AttendAddActivity extends FragmentActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Names shown by the spinner; it is the same list object that backs adapter_prayname, so it is
     * refilled in place rather than replaced.
     */
    private ArrayList<String> pray_list;
    private ArrayAdapter<String> adapter_prayname;
    /**
     * Meeting name sent with the record; it is set to the first loaded name and then follows the
     * spinner selection, and stays null if no names load.
     */
    private String pray_name;
    private GpsInfo gps;
    /**
     * Current device position as "lat,lng"; it stays null when GpsInfo reports no location.
     */
    private String gpsHere;
    /**
     * Member's address position as "lat,lng", filled only by a successful geocode reply.
     */
    private String gpsThere;
    private String ch_code;
    private Element member_info_object;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendadd);

        ImageButton toMain = (ImageButton) findViewById(R.id.toMain);
        toMain.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent thisIntent = new Intent(getApplicationContext(), MainActivity.class);
                thisIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(thisIntent);
            }
        });

        // ch_code must be read before updatePrayList runs, because that request sends it as
        // churchcode.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("PREF1", MODE_PRIVATE);
        ch_code = sharedPreferences.getString("ccode", "");

        pray_list = new ArrayList<String>();
        // The reply is handled after onCreate has assigned adapter_prayname further down, which
        // the callback relies on to refresh the spinner.
        updatePrayList();

        // The member record arrives as a JDOM Element; every field shown or sent below is read
        // from its child elements by tag name.
        member_info_object = (Element) getIntent().getExtras().get("object");
        gps = new GpsInfo(this);
        if(gps.isGetLocation()){
            gpsHere = String.valueOf(gps.getLatitude()) + "," + String.valueOf(gps.getLongitude());
        }

        String address = member_info_object.getChildText("ADDRESS");
        try {
            // The address is URL-encoded so spaces and non-ASCII characters survive as a query
            // parameter of the geocoding request.
            String encodeAddress = URLEncoder.encode(address, "UTF-8");
            AsyncHttpClient client = new AsyncHttpClient();
            client.get("https://maps.googleapis.com/maps/api/geocode/xml?sensor=false&language=ko&address="+encodeAddress ,new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    SAXBuilder sb;
                    Document doc;
                    Element root;
                    try {
                        // Addresses of 10 characters or fewer are skipped, matching the same
                        // length check on tabButton5, so gpsThere is left null for them.
                        if(member_info_object.getChildText("ADDRESS").length() > 10) {
                            String result = new String(responseBody, "UTF-8");
                            sb = new SAXBuilder();
                            doc = sb.build(new StringReader(result));
                            root = doc.getRootElement();
                            // getChild returns only the first "result", so when several matches
                            // come back the first match's geometry/location lat and lng are used,
                            // for example "37.5,127.0".
                            Element res = root.getChild("result");
                            if (res != null) {
                                Element geo = res.getChild("geometry");
                                Element loc = geo.getChild("location");
                                String lat = loc.getChildText("lat");
                                String lng = loc.getChildText("lng");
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

                // A failed geocode leaves gpsThere null; the route tab then shows a toast instead
                // of launching.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                }
            });

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Button tabButton1 = (Button)findViewById(R.id.tabButton1);
        tabButton1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AttendAddActivity.this, MemberInfoActivity.class);
                intent.putExtra( "object", member_info_object);
                startActivity(intent);
                // Each tab starts its sibling screen with the same member Element and finishes
                // this one, so tabs do not pile up on the back stack.
                finish();
            }
        });

        Button tabButton2 = (Button)findViewById(R.id.tabButton2);
        tabButton2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AttendAddActivity.this, VisitActivity.class);
                intent.putExtra( "object", member_info_object );
                startActivity(intent);
                finish();
            }
        });

        Button tabButton3 = (Button)findViewById(R.id.tabButton3);
        // Only tabButton3 gets this purple fill with a 15 px corner radius and a 1 px white
        // stroke; the other tabs keep their layout styling.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0xFF9761BF);
        drawable.setCornerRadius(15);
        drawable.setStroke(1, 0xFFFFFFFF);
        tabButton3.setBackground(drawable);
        tabButton3.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AttendAddActivity.this, AttendActivity.class);
                intent.putExtra( "object", member_info_object);
                startActivity(intent);
                finish();
            }
        });

        Button tabButton5 = (Button)findViewById(R.id.tabButton5);
        tabButton5.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // A short address, for example a 5-character one, opens an error dialog whose
                // single button only closes it.
                if(member_info_object.getChildText("ADDRESS").length() <= 10){
                    new AlertDialog.Builder(AttendAddActivity.this)
                            .setTitle("주소 오류")
                            .setMessage("주소를 다시 확인해주세요.")
                            .setNeutralButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .create()
                            .show();
                }
                else{
                    existDaumMap();
                }
            }

            // getPackageInfo throws NameNotFoundException when the map app is absent; that path
            // opens the app's store page instead of a route.
            public void existDaumMap(){
                //다음 Map이 폰에 존재하는지 체크
                PackageManager pm = getPackageManager();
                try {
                    PackageInfo info = pm.getPackageInfo("net.daum.android.map", PackageManager.GET_SIGNATURES);
                    if(info != null){
                        // Both ends of the route come from asynchronous sources (GPS and the
                        // geocode reply), so a tap before either is ready is refused with a toast.
                        if (gpsHere == null || gpsThere == null) { // 현재 위치나 주소 좌표를 아직 모름
                            Toast.makeText(getApplicationContext(), "위치를 확인하지 못했습니다. 잠시 후 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent myIntent = new Intent();
                        myIntent.setAction(Intent.ACTION_VIEW);
                        // The route URI puts the current position as start (sp) and the member's
                        // address as end (ep), each already "lat,lng".
                        myIntent.setData(Uri.parse("daummaps://route?sp="+gpsHere+"&ep="+gpsThere+"&by=CAR"));
                        startActivity(myIntent);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Intent myIntent = new Intent();
                    myIntent.setAction(Intent.ACTION_VIEW);
                    myIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=net.daum.android.map"));
                    startActivity(myIntent);
                }
            }
        });

        Button tabButton4 = (Button)findViewById(R.id.tabButton4);
        tabButton4.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AttendAddActivity.this, Pic_View_Person.class);
                intent.putExtra( "object", member_info_object);
                startActivity(intent);
                finish();
            }
        });

        ImageView member_photo = (ImageView) findViewById(R.id.member_photo_name);
        String path = member_info_object.getChildText("FaceImagePath");
        // thumbnail(0.1f) shows a 10%-size preview while the full image loads; no_image is shown
        // if loading fails, including for a missing path.
        Glide.with(this).load(path).thumbnail(0.1f).error(R.drawable.no_image).into(member_photo);

        TextView name = (TextView) findViewById(R.id.memberinfo_name);
        name.setText(member_info_object.getChildText("NAME"));
        TextView singub = (TextView) findViewById(R.id.memberinfo_singub);
        singub.setText(member_info_object.getChildText("SINGUB"));
        TextView jikbun = (TextView) findViewById(R.id.memberinfo_jikbun);
        jikbun.setText(member_info_object.getChildText("JIKBUN"));
        TextView kyogu = (TextView) findViewById(R.id.memberinfo_kyogu);
        kyogu.setText(member_info_object.getChildText("KYOGU"));
        TextView guyuk = (TextView) findViewById(R.id.memberinfo_guyuk);
        guyuk.setText(member_info_object.getChildText("GUYUK"));

        // year_, month_ and day_ start as today's zero-padded parts, so a record saved without
        // opening the picker is dated today in yyyy-MM-dd form.
        SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat yeardate = new SimpleDateFormat("yyyy");
        SimpleDateFormat monthdate = new SimpleDateFormat("MM");
        SimpleDateFormat daydate = new SimpleDateFormat("dd");
        year_ = yeardate.format(Calendar.getInstance().getTime());
        month_ = monthdate.format(Calendar.getInstance().getTime());
        day_ = daydate.format(Calendar.getInstance().getTime());
        TextView date = (TextView) findViewById(R.id.display_date);
        date.setText(sdfNow.format(Calendar.getInstance().getTime()));

        ImageButton datebtn = (ImageButton) findViewById(R.id.datebtn);
        datebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getFragmentManager(), "datePicker");
            }
        });

        // The adapter wraps pray_list directly, so notifyDataSetChanged after refilling the list
        // is enough to update the spinner.
        adapter_prayname = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, pray_list);
        Spinner spinpray = (Spinner) findViewById(R.id.spinattendadd01);
        spinpray.setAdapter(adapter_prayname);
        spinpray.setOnItemSelectedListener(this);

        Button ok = (Button) findViewById(R.id.add_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addContents();
            }
        });

        Button cancel = (Button) findViewById(R.id.add_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling sends nothing to the server and just closes the screen.
                Toast.makeText(getApplicationContext(), "취소되었습니다.", Toast.LENGTH_SHORT).show();
                finish();
            }
        });

        // Fetches this member's attendance for the church; the reply is handed to processResult.
        updateContents();
    }

    /**
     * Shared with DatePickerFragment, which overwrites them; addContents joins them with "-" to
     * form attendday.
     */
    String year_, month_, day_;

    /**
     * Static so the system can recreate it; it reaches the activity through getActivity and
     * assumes that is an AttendAddActivity.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The picker always opens on today, not on a date picked earlier.
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            AttendAddActivity attendAddActivity = (AttendAddActivity) getActivity();
            attendAddActivity.year_ = String.valueOf(year);
            // DatePicker months are zero-based, so March arrives as 2, becomes 3 and is padded to
            // "03"; a day of 7 becomes "07", giving "yyyy-03-07".
            month++;
            if(month<10) attendAddActivity.month_ = "0"+String.valueOf(month);
            else attendAddActivity.month_ = String.valueOf(month);
            if(day<10) attendAddActivity.day_= "0"+String.valueOf(day);
            else attendAddActivity.day_ = String.valueOf(day);
            TextView display;
            // The label is rewritten in the same yyyy-MM-dd form that onCreate used for today.
            display = (TextView) attendAddActivity.findViewById(R.id.display_date);
            display.setText(attendAddActivity.year_ + "-" + attendAddActivity.month_ + "-" + attendAddActivity.day_);
        }
    }

    void addContents() {
        // Arguments are fixNoHttpResponseException off, HTTP port 80 and HTTPS port 443.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.addHeader("content-type", "application/x-www-form-urlencoded");

        RequestParams params = new RequestParams();

        params.add("churchcode", ch_code);
        // The record is keyed by church code plus the member's PER_NUM; NAME is sent alongside it.
        params.add("personcode", member_info_object.getChildText("PER_NUM"));
        params.add("username", member_info_object.getChildText("NAME"));
        params.add("prayname", pray_name);
        // attendday is assembled from the picker fields, for example "yyyy" + "-" + "03" + "-" +
        // "07".
        params.add("attendday", year_ + "-" + month_ + "-" + day_);
        params.setContentEncoding("UTF-8");

        client.post(getResources().getString(R.string.server_url) + "/AttendanceInsert.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = null;
                try {
                    result = new String(responseBody, "UTF-8");
                    processResult(result);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Any HTTP success is reported as saved and closes the screen, whatever the body
                // contains.
                Toast.makeText(getApplicationContext(), "저장되었습니다.", Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure the screen stays open with the chosen values, so the user can press
                // OK again.
                Toast.makeText(getApplicationContext(), "네트워크 연결 실패", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    void updatePrayList(){
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.addHeader("content-type", "application/x-www-form-urlencoded");

        RequestParams params = new RequestParams();
        params.add("churchcode", ch_code);
        params.setContentEncoding("UTF-8");

        // For a GET the params are sent as the query string, so churchcode travels in the URL.
        client.get(getResources().getString(R.string.server_url) + "/getPrayList.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                SAXBuilder sb;
                Document doc;
                Element root;
                List<Element> codes;
                try {
                    String result = new String(responseBody, "UTF-8");
                    sb = new SAXBuilder();
                    doc = sb.build(new StringReader(result));
                    root = doc.getRootElement();
                    // An unparsable body throws JDOMException before this point and leaves the
                    // existing list untouched.
                    if (root == null) return;
                    // Clearing only after a successful parse means a bad reply never empties a
                    // list that is already shown.
                    pray_list.clear();
                    codes = root.getChildren();
                    for (int i = 0; i < codes.size(); i++) {
                        Element code = codes.get(i);
                        String Code = code.getChildText("CodeSValue");
                        // Children without a CodeSValue element are skipped, so list positions
                        // count only the names actually added.
                        if (Code == null) continue;
                        pray_list.add(Code);
                    }
                    if (pray_list.size() > 0) {
                        // The first name is preselected to match the spinner's default first row,
                        // so OK sends a name even if the user never touches the spinner.
                        pray_name = pray_list.get(0);
                    }
                    adapter_prayname.notifyDataSetChanged();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JDOMException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // A failed fetch leaves the spinner empty and pray_name null.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    void updateContents() {
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.addHeader("content-type", "application/x-www-form-urlencoded");

        RequestParams params = new RequestParams();

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("PREF1", MODE_PRIVATE);
        // Re-reads the same preference as onCreate, so ch_code is set even if this method is
        // called on its own.
        ch_code = sharedPreferences.getString("ccode", "");
        params.add("churchcode", ch_code);
        // The search is narrowed to this member by PER_NUM within the church.
        params.add("personcode", member_info_object.getChildText("PER_NUM"));
        params.setContentEncoding("UTF-8");

        client.post(getResources().getString(R.string.server_url) + "/SearchAttendance.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = null;
                try {
                    result = new String(responseBody, "UTF-8");
                    processResult(result);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }
    void processResult(String result) {
        // The server response is currently ignored.
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // An item was selected. You can retrieve the selected item using
        // parent.getItemAtPosition(pos)
        pray_name = pray_list.get(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
