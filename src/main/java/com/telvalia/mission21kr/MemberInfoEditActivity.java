/*
 * Shows one member's record in editable fields, sends the edits to the server, and lets the user
 * replace the member's photo, get car directions to the member's address, or switch to sibling
 * member screens. The record arrives as a JDOM Element in the "object" intent extra. The info,
 * visit, attend and photo tabs, cancel and the post-save reload each pass an Element to the next
 * screen and finish this one. onCreate starts two independent lookups, the device position and a
 * geocoding request for the stored address, which fill gpsHere and gpsThere for the navigation
 * button. A confirmed edit triggers UpdateUserInfo, which reloads the record before reopening the
 * info screen, and a picked photo is downsampled, uploaded, then its new path saved in a second
 * request.
 */
package com.telvalia.mission21kr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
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
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class MemberInfoEditActivity extends Activity {

    private ListView listView;
    private DataListAdapter adapter;
    /**
     * Backing list for DataListAdapter; each entry is expected to have "postcd" and "address"
     * children, which getView reads for every row.
     */
    private ArrayList<Element> data_list;
    /**
     * Holds the dialog built by the adapter's click listener, so the dialog's own negative button
     * can find it and dismiss it.
     */
    private AlertDialog mDialog = null;

    /**
     * Read from SharedPreferences "PREF1" under "ccode" and sent as "churchcode" with each request
     * to server_url and photo_server_url here; it is an empty string when nothing was stored.
     */
    private String ch_code;
    /**
     * Created in onCreate; its coordinates are read there for gpsHere and read again when the new
     * photo path is saved.
     */
    private GpsInfo gps;
    /**
     * The member record being edited; child texts such as NAME, ADDRESS, PER_NUM and FaceImagePath
     * are read directly, and FaceImagePath is rewritten after a successful photo upload.
     */
    private Element member_info_object;

    /**
     * Activity reference kept for toasts and Glide inside anonymous callbacks, where this would
     * refer to the callback object instead.
     */
    private Context context_;
    /**
     * Both hold "latitude,longitude" text and stay null until filled, gpsHere from the device
     * location and gpsThere from the geocoding response; navigation needs both.
     */
    private String gpsHere, gpsThere;
    /**
     * Static, so it is shared by every instance of this activity; getRealPathFromURI stores the
     * last resolved file path here.
     */
    private static String imgUrl= "";
    private String filemanagerstring;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState ) ;

        setContentView( R.layout.activity_infoedit ) ;

        // The home button clears the task, so the main screen becomes the only activity instead of
        // being stacked on top of this one.
        ImageButton toMain = (ImageButton) findViewById(R.id.toMain);
        toMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent main = new Intent(getApplicationContext(), MainActivity.class);
                main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(main);
            }
        });

        context_ = this;

        data_list = new ArrayList<Element>();
        listView = (ListView)findViewById( R.id.listViewpost ) ;


        adapter = new DataListAdapter( this ) ;


        SharedPreferences pref = getApplicationContext().getSharedPreferences("PREF1", MODE_PRIVATE);

        ch_code = pref.getString("ccode", "");

        Intent intent = getIntent();

        // res1 goes into the first address view and res2 into the second; the second view is
        // overwritten further down with the stored ADDRESS, so only res1 survives on screen.
        String res1 = intent.getStringExtra("res1");
        String res2 = intent.getStringExtra("res2");

        TextView te = (TextView)findViewById(R.id.memberinfo_edit_add1);
        te.setText(res1);
        TextView te2 = (TextView)findViewById(R.id.memberinfo_edit_add2);
        te2.setText(res2);

        Button logoutbutton = (Button)findViewById(R.id.btninfoedit03);
        // The launching intent must carry the member Element under "object"; everything below
        // reads from it.
        member_info_object = (Element)intent.getExtras().get("object");

        gps = new GpsInfo(this);

        // gpsHere is set only if a location is available at creation time; otherwise it stays null
        // and the navigation button reports that the position is unknown.
        if(gps.isGetLocation()) {
            double latitude = gps.getLatitude();
            double longitude = gps.getLongitude();

            gpsHere = latitude + "," + longitude;
        }


        // ADDRESS must be present: it is URL-encoded directly here, and its length later decides
        // whether geocoding results and navigation are used at all.
        String address = member_info_object.getChildText("ADDRESS");
        String geocode_url = null;

        try {
            // The address is URL-encoded as UTF-8 so spaces and Korean text survive in the query
            // string, and the XML form of the response is requested so SAXBuilder can parse it.
            geocode_url = "https://maps.googleapis.com/maps/api/geocode/xml?sensor=false&language=ko&address=" +
                    URLEncoder.encode(address, "UTF-8");

            AsyncHttpClient client = new AsyncHttpClient();
            // Runs asynchronously; if navigation is tapped before this returns, gpsThere is still
            // null and the user is asked to try again.
            client.get(geocode_url, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    SAXBuilder sb;
                    Document doc;

                    try {
                        String add_len = member_info_object.getChildText("ADDRESS");
                        // Same 10-character threshold as the navigation button: a shorter address
                        // counts as invalid, so its geocoding result is ignored and gpsThere stays
                        // null.
                        if(add_len.length() > 10) {
                            String response = new String(responseBody, "UTF-8");
                            sb = new SAXBuilder();
                            doc = sb.build(new StringReader(response));

                            Element root = doc.getRootElement();

                            // Only the first result element is used; a response without any
                            // result, such as one with no match, leaves gpsThere unset.
                            Element result = root.getChild("result");

                            if(result != null){

                                Element geometry = result.getChild("geometry");
                                Element location = geometry.getChild("location");


                                String latitude = location.getChildText("lat");
                                String longitude = location.getChildText("lng");

                                // For example lat 37.5665 and lng 126.978 give "37.5665,126.978",
                                // the same shape as gpsHere, ready to drop into the route URI.
                                gpsThere = latitude + "," + longitude;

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

                // A failed geocoding request is silent; gpsThere simply remains null.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                }
            });

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }



        Button tabButton1 = (Button) findViewById(R.id.tabButton1);

        // Rounded purple background with a one-pixel white border, applied only to the first tab
        // button.
        GradientDrawable backg = new GradientDrawable();
        backg.setColor( 0xFF9761BF ); //set color here
        backg.setCornerRadius( 15 ); //set corner radius here
        backg.setStroke(1, Color.WHITE);
        tabButton1.setBackground(backg);

        tabButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the unchanged record to the info screen and finishes this one, so back
                // does not return to the edit form; the other tabs below follow the same pattern.
                Intent main = new Intent(MemberInfoEditActivity.this, MemberInfoActivity.class);

                //intent에 EXTRA 추가
                main.putExtra("object", member_info_object);
                startActivity(main);
                finish();
            }
        });

        Button tabButton2 = (Button) findViewById(R.id.tabButton2);
        tabButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent main = new Intent(MemberInfoEditActivity.this, VisitActivity.class);
                main.putExtra("object", member_info_object);
                startActivity(main);
                finish();
            }
        });

        Button tabButton3 = (Button) findViewById(R.id.tabButton3);
        tabButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent main = new Intent(MemberInfoEditActivity.this, AttendActivity.class);
                main.putExtra("object", member_info_object);
                startActivity(main);
                finish();
            }
        });

        Button tabButton5 = (Button) findViewById(R.id.tabButton5);

        tabButton5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An address of 10 characters or fewer shows an error dialog whose only button
                // just closes it, and no navigation is attempted.
                if(member_info_object.getChildText("ADDRESS").length() <= 10) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(MemberInfoEditActivity.this);
                    dialog.setTitle("주소 오류");
                    dialog.setMessage("주소를 다시 확인해주세요.");
                    dialog.setNeutralButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });

                    AlertDialog aldialog = dialog.create();
                    aldialog.show() ;

                } else {
                    existDaumMap();
                }

            }

            // getPackageInfo throws NameNotFoundException when the map app's package is not
            // installed, and the catch block opens its store page instead of routing.
            public void existDaumMap(){
                PackageManager packmag = getPackageManager();
                try {
                    PackageInfo pinfo = packmag.getPackageInfo("net.daum.android.map", PackageManager.GET_SIGNATURES);

                    if(pinfo!=null) {
                        if (gpsHere == null || gpsThere == null) { // 현재 위치나 주소 좌표를 아직 모름
                            Toast.makeText(getApplicationContext(), "위치를 확인하지 못했습니다. 잠시 후 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent mapIntent = new Intent();

                        mapIntent.setAction(Intent.ACTION_VIEW);
                        // The route starts at the device position and ends at the geocoded
                        // address, by car; e.g. gpsHere "37.1,127.2" and gpsThere "37.5,127.0"
                        // give sp=37.1,127.2&ep=37.5,127.0.
                        mapIntent.setData(Uri.parse("daummaps://route?sp=" + gpsHere + "&ep=" + gpsThere + "&by=CAR"));

                        startActivity(mapIntent);

                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Intent marketIntent = new Intent();
                    marketIntent.setAction(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=net.daum.android.map"));
                    startActivity(marketIntent);
                }

            }
        });

        Button tabButton4 = (Button) findViewById(R.id.tabButton4);
        tabButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent main = new Intent(MemberInfoEditActivity.this, Pic_View_Person.class);
                main.putExtra("object", member_info_object);
                startActivity(main);
                finish();
            }
        });



        TextView membername = (TextView) findViewById(R.id.member_edit_name);
        // A missing child makes getChildText return null, which TextView.setText shows as empty;
        // the same holds for each field filled below.
        membername.setText(member_info_object.getChildText("NAME"));

        final EditText singubedit = (EditText)findViewById(R.id.memberinfo_edit_singub);
        singubedit.setText(member_info_object.getChildText("SINGUB"));

        final EditText jikbunedit = (EditText)findViewById(R.id.memberinfo_edit_jikbun);
        jikbunedit.setText(member_info_object.getChildText("JIKBUN"));

        final EditText kyoguedit = (EditText)findViewById(R.id.memberinfo_edit_kyogu);
        kyoguedit.setText(member_info_object.getChildText("KYOGU"));

        final EditText guyukedit = (EditText)findViewById(R.id.memberinfo_edit_guyuk);
        guyukedit.setText(member_info_object.getChildText("GUYUK"));

        final EditText birthedit = (EditText)findViewById(R.id.memberinfo_edit_birth);
        birthedit.setText(member_info_object.getChildText("BIRTHDAY"));

        final EditText residayedit = (EditText)findViewById(R.id.memberinfo_edit_residay);
        residayedit.setText(member_info_object.getChildText("REGISTDAY"));

        final EditText homenumedit = (EditText)findViewById(R.id.memberinfo_edit_homenum);
        homenumedit.setText(member_info_object.getChildText("HOME_TEL"));
        homenumedit.setText(member_info_object.getChildText("HOME_TEL"));
        // Phone input type brings up the dial pad, and the formatting watcher inserts separators
        // as digits are typed, so the formatted text is what confirm sends.
        homenumedit.setInputType(InputType.TYPE_CLASS_PHONE);
        homenumedit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        final EditText mobinumedit = (EditText)findViewById(R.id.memberinfo_edit_mobinum);
        mobinumedit.setText(member_info_object.getChildText("HAND_PHONE"));
        mobinumedit.setInputType(InputType.TYPE_CLASS_PHONE);
        mobinumedit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        final EditText emailedit = (EditText)findViewById(R.id.memberinfo_edit_email);
        emailedit.setText(member_info_object.getChildText("EMAIL"));


        // This is the same view as te2 above, so the stored ADDRESS replaces the res2 text;
        // confirm sends whatever this view holds as "address".
        final TextView add2edit = (TextView)findViewById(R.id.memberinfo_edit_add2);
        add2edit.setText(member_info_object.getChildText("ADDRESS"));

        ImageView personimage = (ImageView)findViewById(R.id.member_photo_edit_name);
        String strImagePath = member_info_object.getChildText("FaceImagePath");
        // Glide shows a thumbnail at 10% of full size while loading and falls back to no_image if
        // the URL cannot be loaded.
        Glide.with(this).load(strImagePath).thumbnail(0.1f).error(R.drawable.no_image).into(personimage);


        Button yubtn = (Button)findViewById(R.id.memberinfo_edit_confirm);
        yubtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Arguments are a library flag turned off, then the HTTP port 80 and HTTPS port
                // 443.
                AsyncHttpClient client = new AsyncHttpClient(false,80,443);
                client.addHeader("content-type", "application/x-www-form-urlencoded");


                Calendar c = Calendar.getInstance();
                SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");

                // Every editable field is sent as currently typed, keyed by the server's parameter
                // names, together with the church code and the member's PER_NUM; since the call is
                // a GET, all values travel in the query string.
                RequestParams params = new RequestParams();
                params.add("churchcode", ch_code);
                params.add("personcode", member_info_object.getChildText("PER_NUM"));
                params.add("registDay", residayedit.getText().toString());
                params.add("birthday", birthedit.getText().toString());
                params.add("singub", singubedit.getText().toString());
                params.add("jikbun", jikbunedit.getText().toString());
                params.add("kyogu", kyoguedit.getText().toString());
                params.add("guyuk", guyukedit.getText().toString());
                params.add("home_tel", homenumedit.getText().toString());
                params.add("hand_phone", mobinumedit.getText().toString());
                params.add("email", emailedit.getText().toString());
                params.add("address", add2edit.getText().toString());
                params.setContentEncoding("UTF-8");
                client.get(getResources().getString(R.string.server_url) + "/PersonInfoUpdateApp.php",
                        params, new AsyncHttpResponseHandler() {

                            @Override
                            public void onStart() {

                            }

                            // Any 2xx response counts as success regardless of the body; the
                            // record is then reloaded so the next screen shows the server's copy
                            // rather than the local Element.
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                Toast.makeText(context_, "정보수정이 완료되었습니다.", Toast.LENGTH_LONG).show();
                                UpdateUserInfo();

                            }

                            @Override
                            public void onRetry(int retryNo) {
                            }

                            // On failure the screen stays open with the edits still in the fields,
                            // so the user can retry.
                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                                Toast.makeText(context_, "정보수정이 실패하였습니다.", Toast.LENGTH_LONG).show();
                            }
                        });
            }
        });

        Button canbtn = (Button)findViewById(R.id.memberinfo_edit_cancel);
        canbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel discards edits by reopening the info screen with the record as it
                // arrived.
                Toast.makeText(context_, "취소되었습니다.", Toast.LENGTH_LONG).show();
                Intent goinfo = new Intent(MemberInfoEditActivity.this, MemberInfoActivity.class);
                goinfo.putExtra("object", member_info_object);
                startActivity(goinfo);
                finish();
            }
        });

        personimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 2 sends the picked image to the upload branch of onActivityResult.
                Intent intent = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 2);
            }
        });

        ImageButton ibtnbirth = (ImageButton)findViewById(R.id.info_edit_birth_btn);
        ibtnbirth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both date buttons show their fragment under the tag "datePicker"; each fragment
                // writes only into its own field.
                DialogFragment newFragment = new DatePickerFragment_birth();
                newFragment.show(getFragmentManager(), "datePicker");
            }

        });

        ImageButton ibtnregister = (ImageButton)findViewById(R.id.info_edit_register_btn);
        ibtnregister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = new DatePickerFragment_register();
                newFragment.show(getFragmentManager(), "datePicker");
            }

        });

    }





    /**
     * Binds data_list entries to R.layout.item rows, each row showing a postcode and an address.
     */
    public class DataListAdapter extends BaseAdapter {
        private Context context;

        public DataListAdapter( Context context ) {
            this.context = context ;
        }

        // Adapter에 사용되는 데이터의 개수를 리턴. : 필수 구현
        @Override
        public int getCount() {
            return data_list.size() ;
        }

        // position에 위치한 데이터를 화면에 출력하는데 사용될 View를 리턴. : 필수 구현
        @Override
        public View getView( final int position, View convertView, ViewGroup parent ) {
            // Captured final for use inside the listener; the same entry is read again below as
            // item_data.
            final Element item = data_list.get(position);

            // "item" Layout을 inflate하여 convertView 참조 획득.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item, parent, false);
            }



            TextView item_address = (TextView)convertView.findViewById(R.id.item_address);
            TextView item_date = (TextView)convertView.findViewById(R.id.accInfo);

            View.OnClickListener listener = new View.OnClickListener(){

                @Override
                public void onClick(View v) {

                    switch(v.getId()){
                        case R.id.accInfo:

                            mDialog = createDialog();
                            mDialog.show();
                            break;

                    }


                }

                // Dismisses only a dialog that exists and is showing, so a null or already closed
                // dialog is left alone.
                private void setDismiss(Dialog dialog){

                    if(dialog != null && dialog.isShowing())
                        dialog.dismiss();

                }

                // setCancelable(false) means back or an outside tap cannot close this dialog; only
                // its buttons can.
                private AlertDialog createDialog(){

                    AlertDialog.Builder builder = new AlertDialog.Builder(context_);
                    builder.setTitle("우편번호,주소 선택 확인");
                    builder.setMessage("확인");
                    builder.setCancelable(false);
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Relies on mDialog having been set by the click handler just before
                            // show, so it is the dialog being displayed.
                            AlertDialog alertDialog = mDialog;
                            setDismiss(alertDialog);

                        }
                    });



                    return builder.create();

                }


            };

            item_address.setOnClickListener(listener);

            Element item_data = data_list.get(position);
            String PostCode = item_data.getChildText("postcd");
            String Address = item_data.getChildText("address");


            item_date.setText(PostCode);
            item_address.setText(Address);

            return convertView ;
        }


        @Override
        public long getItemId( int position ) {
            // Row ids are plain positions and change if data_list is reordered.
            return position ;
        }

        @Override
        public Object getItem( int position ) {
            return data_list.get( position ) ;
        }

    }

    /**
     * Reloads the member by church code and PER_NUM from SearchPersonNumber.php and reopens the
     * info screen with the fresh record, replacing this one; called after a successful edit.
     */
    public void UpdateUserInfo(){
        AsyncHttpClient client = new AsyncHttpClient(false,80,443);
        client.addHeader("content-type", "application/x-www-form-urlencoded");

        RequestParams params = new RequestParams();

        params.add("churchcode", ch_code);
        params.add("personcode", member_info_object.getChildText("PER_NUM"));

        params.setContentEncoding("UTF-8");
        client.get(getResources().getString(R.string.server_url) + "/SearchPersonNumber.php",
                params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        SAXBuilder sb;
                        Document doc;
                        try{

                            sb = new SAXBuilder();
                            doc = sb.build(new StringReader(new String(responseBody, "UTF-8")));
                            Element root = doc.getRootElement();

                            // No root means nothing to show; the screen stays as it is.
                            if(root == null) return;

                            // The root's first child is taken as the member record, so the
                            // response must contain at least one child element.
                            List<Element> items = root.getChildren();

                            Intent main = new Intent(MemberInfoEditActivity.this, MemberInfoActivity.class);

                            //intent에 EXTRA 추가

                            main.putExtra("object", items.get(0));
                            startActivity(main);
                            finish();

                        }catch(UnsupportedEncodingException e){
                            // Parse and encoding errors are only logged, leaving this screen open.
                            e.printStackTrace();
                        } catch (JDOMException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onRetry(int retryNo) {
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                        // A failed reload closes this screen without opening the info screen,
                        // returning to whatever lies beneath it in the back stack.
                        finish();
                    }
                });
    }


    /**
     * Date picker that opens on today's date and writes the chosen date as year-month-day with
     * two-digit month and day into the registration-day field of the host MemberInfoEditActivity.
     */
    public static class DatePickerFragment_register extends DialogFragment implements DatePickerDialog.OnDateSetListener {


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog( getActivity(), this, year, month, day );
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // 사용자가 지정한 년, 월, 일 데이터를 받아서 처리

            MemberInfoEditActivity activity = (MemberInfoEditActivity) getActivity();

            String year_s = String.valueOf(year);
            String month_s1;
            String month_s2;

            // The listener's month is zero-based, so month+1 is the calendar month, and a leading
            // zero is added by default: month 2 gives "03".
            month_s1 = String.valueOf(month+1);
            month_s2 = "0" + month_s1;

            // Months 9 to 11 already have two digits once incremented, so the zero is dropped:
            // month 10 gives "11".
            if (month>8 && month<12)
            {

                month_s1 = String.valueOf(month+1);
                month_s2 = month_s1;

            }

            String day_s1 = String.valueOf(day);
            // Day 5 gives "05"; from day 10 on the value is used as is, so 23 stays "23".
            String day_s2 = "0" + day_s1;

            if(day > 9){
                day_s1 = String.valueOf(day);
                day_s2 = day_s1;
            }

            // The host must be a MemberInfoEditActivity, since the cast and the field lookup both
            // run against the current activity.
            TextView datetext = (TextView) activity.findViewById(R.id.memberinfo_edit_residay);

            datetext.setText(year_s+"-"+month_s2+"-"+day_s2);

        }
    }

    /**
     * Same formatting and defaults as the registration picker, but the result goes into the
     * birthday field.
     */
    public static class DatePickerFragment_birth extends DialogFragment implements DatePickerDialog.OnDateSetListener {


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog( getActivity(), this, year, month, day );
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // 사용자가 지정한 년, 월, 일 데이터를 받아서 처리

            MemberInfoEditActivity activity = (MemberInfoEditActivity) getActivity();

            String year_s = String.valueOf(year);
            String month_s1;
            String month_s2;

            month_s1 = String.valueOf(month+1);
            // Zero-based month plus one, zero-padded by default: month 0 gives "01".
            month_s2 = "0" + month_s1;

            if (month>8 && month<12)
            {

                month_s1 = String.valueOf(month+1);
                month_s2 = month_s1;

            }

            String day_s1 = String.valueOf(day);
            String day_s2 = "0" + day_s1;

            // Only days 10 and above skip the leading zero, e.g. 9 gives "09" and 10 gives "10".
            if(day > 9){
                day_s1 = String.valueOf(day);
                day_s2 = day_s1;
            }

            TextView datetext = (TextView) activity.findViewById(R.id.memberinfo_edit_birth);

            datetext.setText(year_s+"-"+month_s2+"-"+day_s2);

        }
    }



    /**
     * Looks up the file path stored in the MediaStore DATA column for a content URI; it returns
     * null when the query yields no cursor, no rows or no such column, so callers must handle
     * null.
     */
    public String getRealPathFromURI(Context ctx, Uri URI){
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = null;
        try {

            cursor = ctx.getContentResolver().query(URI, proj, null, null, null);
            if (cursor == null || !cursor.moveToFirst() || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0) return null;

            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

            cursor.moveToFirst();

            // Also records the path in the static imgUrl before returning the same value.
            imgUrl=cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

            return cursor.getString(column_index);

        } finally {

            // finally closes the cursor on every exit, including the early null return.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);

        // Without result data nothing below runs, including a cancelled pick.
        if(data==null)  {
            return;
        }

        // Only a successful pick for request code 2 starts an upload.
        if (resultCode == RESULT_OK && requestCode == 2)
        {

            Uri file_uri = data.getData(); //image path

            filemanagerstring = file_uri.getPath();

            File file_ = new File(file_uri.getPath());

            String original_file_name = null;

            try {
                original_file_name = file_.getCanonicalPath();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A real path is needed because BitmapFactory.decodeFile reads from a file path, not
            // from a content URI.
            String strpath = getRealPathFromURI(getApplicationContext(), file_uri);
            if (strpath == null) {
                Toast.makeText(context_, "사진 업데이트 실패", Toast.LENGTH_LONG).show();
                return;
            }

            // Keeps the last path segment, e.g. "/storage/emulated/0/DCIM/a.jpg" gives "a.jpg",
            // and the uploaded copy is then named "_a.jpg".
            String fileName = strpath.substring(strpath.lastIndexOf("/") + 1);

            //create client instance
            AsyncHttpClient client = new AsyncHttpClient(false,80,443);

            //RequestParams: add form parameter, and input streams
            final RequestParams params = new RequestParams();

            params.add("churchcode", ch_code);

            Bitmap orgimgBitmap = null;

            //JPG 파일 사이즈 줄이기 위해서
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize 8 keeps one pixel in eight along each side, so a 4000x3000 photo
            // decodes to 500x375, one sixty-fourth of the pixels.
            options.inSampleSize = 8;
            orgimgBitmap = BitmapFactory.decodeFile(strpath, options);

            FileOutputStream fos = null;
            File resized_file;

            // The resized copy goes into the app's external files directory; both upload callbacks
            // delete it afterwards.
            File path = getExternalFilesDir(null);
            resized_file = new File(path, "_" + fileName);
            try {
                fos = new FileOutputStream(resized_file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // A failed decode or an output file that cannot be opened aborts with a failure toast
            // before anything is sent.
            if (orgimgBitmap == null || fos == null) {
                Toast.makeText(context_, "사진 업데이트 실패", Toast.LENGTH_LONG).show();
                return;
            }
            // Quality 100 is the highest JPEG setting; the size reduction comes from the
            // downsampling, not from compression.
            orgimgBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                // Attached as the multipart file field "userfile"; if the file cannot be found the
                // error is only logged.
                params.put("userfile",resized_file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // Final copies let the callbacks build the stored image path and delete the temporary
            // file.
            final String resize_file_name = "_"+fileName;
            final File thefile = resized_file;

            AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler(){

                @Override
                public void onStart() {

                }

                @Override
                public void onRetry(int retryNo) {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
                    thefile.delete();
                    ImageView personimage = (ImageView)findViewById(R.id.member_photo_edit_name);

                    String result = null;
                    try {
                        result = new String(responseBody, "UTF-8");
                        // A body equal to " fail!", leading space included and ignoring case,
                        // means the upload was rejected; any other body is treated as success.
                        if(result.compareToIgnoreCase(" fail!") !=0)
                        {
                            // The first two characters of the response are dropped and the rest
                            // used as the directory part, so the stored path becomes
                            // photo_server_url plus that part plus "_" and the file name.
                            String imgsrc = result.substring(2);
                            member_info_object.getChild("FaceImagePath").setText(getResources().getString(R.string.photo_server_url)
                                    + imgsrc + resize_file_name);

                            String strImagePath = member_info_object.getChildText("FaceImagePath");
                            AsyncHttpClient client = new AsyncHttpClient(false,80,443);

                            //RequestParams: add form parameter, and input streams
                            RequestParams params = new RequestParams();

                            // The second request stores the new path for this member, along with
                            // the current longitude and latitude from gps and an empty
                            // currentdate.
                            params.add("churchcode", ch_code);
                            params.add("personcode", member_info_object.getChildText("PER_NUM"));
                            params.add("currentdate", "");
                            params.add("imagepath",strImagePath);
                            params.add("long", String.valueOf(gps.getLongitude()));
                            params.add("lat", String.valueOf(gps.getLatitude()));

                            AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler(){
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                                    Toast.makeText(getApplicationContext(), "네트워크 연결 실패", Toast.LENGTH_SHORT).show();
                                }
                            };

                            // Posted without waiting: the image view is reloaded right after,
                            // whether or not this save succeeds, and only a failure shows the
                            // network toast.
                            client.post(getResources().getString(R.string.server_url) + "/PersonFaceUpdate.php", params, handler);

                            Glide.with(context_).load(strImagePath).thumbnail(0.1f).error(R.drawable.no_image).into(personimage);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                    Toast.makeText(context_, "Step10", Toast.LENGTH_LONG).show();
                    // The temporary copy is removed on failure as well, so no resized files pile
                    // up in the app directory.
                    thefile.delete();
                    Toast.makeText(context_, "사진 업데이트 실패", Toast.LENGTH_LONG).show();
                }
            };

            //upload to server using asynchttpclient
            client.post(getResources().getString(R.string.photo_server_url) + "/upload.php", params, handler);
        }

        // Request code 1 results carry res1 and res2 extras, which replace both address views;
        // this runs for any resultCode once data is non-null, and confirm later sends the second
        // view's text.
        if (requestCode == 1)
        {
            Bundle bundle2 = data.getExtras();

            String result1 = bundle2.getString("res1");
            String result2 = bundle2.getString("res2");
            TextView t1 = (TextView)findViewById(R.id.memberinfo_edit_add1);
            t1.setText(result1);
            TextView t2 = (TextView)findViewById(R.id.memberinfo_edit_add2);
            t2.setText(result2);

        }
    }


    /**
     * Background loader that fills an ImageView from a URL, checking ImageCache before
     * downloading.
     */
    private class DoImageLoad extends AsyncTask {
        String  image_url ;
        public ImageView img_view ;

        public DoImageLoad( ImageView img_view ) {
            super() ;
            this.img_view = img_view ;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute() ;
        }

        @Override
        protected Object doInBackground( Object... data ) {
            // data[0] must be the URL string passed to execute.
            image_url = (String)data[ 0 ] ;
            Bitmap container = ImageCache.getImage(image_url);

            // On a cache miss the image is downloaded, and if that fails the no_image drawable is
            // used; either bitmap is cached under the URL, so later loads of the same URL return
            // it without a new download.
            if( container == null ) {
                container = ImageDownLoad( image_url ) ;
                if( container == null ) {
                    container = BitmapFactory.decodeResource(getResources(), R.drawable.no_image);
                }
                ImageCache.setImage( image_url, container);
            }

            return( container ) ;
        }

        @Override
        protected void onProgressUpdate( Object... object ) {
        }

        @Override
        protected void onCancelled() {
            super.onCancelled() ;
        }

        @Override
        protected void onPostExecute( Object object ) {
            // Runs on the main thread, which makes setting the bitmap on the view allowed here.
            img_view.setImageBitmap((Bitmap)object);
        }
    }

    /**
     * Opens the URL, decodes the stream into a Bitmap and closes the stream; any exception, such
     * as a malformed URL or network error, yields null.
     */
    public Bitmap ImageDownLoad( String url ) {
        try {
            URL imgUrl = new URL( url ) ;
            URLConnection conn = imgUrl.openConnection() ;

            conn.connect() ;
            BufferedInputStream bufis = new BufferedInputStream( conn.getInputStream() ) ;
            Bitmap bitmap = BitmapFactory.decodeStream(bufis) ;

            bufis.close() ;
            return( bitmap ) ;
        }
        catch( Exception err ) {
            return( null ) ;
        }
    }
    /**
     * Reads the ORIENTATION column from the first row for a MediaStore image URI and returns it;
     * the result is 0 when the query gives no cursor, no rows or a null value.
     */
    public int getOrientation(Uri selectedImage) {
        int orientation = 0;
        final String[] projection = new String[]{MediaStore.Images.ImageColumns.ORIENTATION};
        final Cursor cursor = getContentResolver().query(selectedImage, projection, null, null, null);
        if(cursor != null) {
            final int orientationColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
            if(cursor.moveToFirst()) {
                if(!cursor.isNull(orientationColumnIndex)) {
                    orientation = cursor.getInt(orientationColumnIndex);
                }
            }
            // Closed whenever a cursor was returned, whether or not a row was found.
            cursor.close();
        }
        return orientation;
    }


}
