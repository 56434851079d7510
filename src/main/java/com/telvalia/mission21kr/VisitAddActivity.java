/*
 * Shows one member's details and a form for recording a visit to that member, who arrives as an
 * XML Element in the "object" extra. While the screen is created, the member's address is geocoded
 * through the Google Geocoding XML API into gpsThere, and GpsInfo supplies gpsHere; the map tab
 * uses both to build a driving route. The OK button posts the form to the server's insert script,
 * opens the visit list, and can also open an SMS compose screen. DatePickerFragment writes the
 * chosen date back into year_, month_, day_ and the date field, and four tab buttons pass the same
 * Element to sibling screens.
 */
package com.telvalia.mission21kr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class VisitAddActivity extends Activity{
	/**
	 * The member record received from the launching intent, read through getChildText for fields
	 * such as NAME, ADDRESS and KYOGU and forwarded unchanged to every screen opened from here.
	 */
	private Element member_info_object;
	private GpsInfo gps;
	/**
	 * Both hold "lat,lng" text. gpsHere is set only if GpsInfo has a location during onCreate, and
	 * gpsThere only after a geocoding response with a result, so either can stay null;
	 * existDaumMap checks for that.
	 */
	private String gpsHere, gpsThere;
	/**
	 * Rows shown by MyArrayAdapter, which reads its count and items from this list rather than
	 * from the adapter's own storage.
	 */
	private ArrayList<Element> result_list;
	private MyArrayAdapter m_adapter;
	private String ch_code;
	// 작성할 항목들의 변수
	private String simDate, simName, simPastor, simSub, simMemo,simGyo;

	/**
	 * Zero-padded parts of the visit date, set to today in onCreate and overwritten by
	 * DatePickerFragment.onDateSet.
	 */
	String year_, month_, day_;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visit_add);
		
		((ImageButton) findViewById(R.id.toMain)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		});

		
		Bundle bundle = getIntent().getExtras();
		// If the intent has no extras, getExtras returns null and this line throws
		// NullPointerException; if only the "object" extra is absent, the later getChildText calls
		// throw instead.
		member_info_object = (Element)bundle.get("object");
		
		gps = new GpsInfo(VisitAddActivity.this);
		
		if(gps.isGetLocation()){
			// For example, latitude 37.5 and longitude 127.0 become "37.5,127.0", the format the
			// route URI expects.
			gpsHere = gps.getLatitude()+","+gps.getLongitude();
		}
		String here = member_info_object.getChildText("ADDRESS");
		
		AsyncHttpClient client = new AsyncHttpClient(); // 비동기 실행을 위한 인스턴스 생성
		
		String encodeLoc;
		try {
			// The address is URL-encoded as UTF-8 so that Korean characters and spaces survive in
			// the query string.
			encodeLoc = URLEncoder.encode(here, "UTF-8");
			// The request is asynchronous, so the map tab can be tapped before gpsThere is filled
			// in.
			client.get("https://maps.googleapis.com/maps/api/geocode/xml?sensor=false&language=ko&address="+encodeLoc, 
					new AsyncHttpResponseHandler(){
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							try {
								
								// This uses the same rule as the map tab: an address of 10
								// characters or fewer counts as absent, and the response is
								// ignored.
								if(member_info_object.getChildText("ADDRESS").length()>10){
									String text = new String(responseBody, "UTF-8");
									SAXBuilder builder = new SAXBuilder();
									Document document = builder.build(new StringReader(text));
									Element rootNode = document.getRootElement();
									
									// Only the first result element is used; when the response has
									// none, gpsThere stays null.
									Element result = rootNode.getChild("result");
									if(result!=null){
										Element location = result.getChild("geometry").getChild("location");
										String latitude = location.getChildText("lat"); //위도
										String longitude = location.getChildText("lng");
										// For example, lat 37.56 and lng 126.97 give
										// "37.56,126.97", the same shape as gpsHere.
										gpsThere = latitude+","+longitude;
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
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							
						}
		});
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		Button b1 = (Button) findViewById(R.id.tabButton1);
		b1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(VisitAddActivity.this, MemberInfoActivity.class);
				intent.putExtra ("object", member_info_object);
				startActivity(intent);
				// Finishing makes a tab switch replace this screen instead of stacking it under
				// the new one.
				finish();
			}
		});
		Button b2 = (Button) findViewById(R.id.tabButton2);
		// Marks the visit tab as the current one with a purple fill, a 15-pixel corner radius and
		// a 1-pixel white border.
		GradientDrawable shape2 = new GradientDrawable();
	    shape2.setColor(0xff9761bf);
	    shape2.setCornerRadius(15.0f);
	    shape2.setStroke(1, 0xffffffff);
	    b2.setBackground(shape2);
		b2.setOnClickListener(new View.OnClickListener() {
	 		public void onClick(View v) {
	 			Intent intent = new Intent(VisitAddActivity.this, VisitActivity.class);
				intent.putExtra ("object", member_info_object);
				startActivity(intent);
	 			finish();
	 		}
	 	});
		Button b3 = (Button) findViewById(R.id.tabButton3);
		b3.setOnClickListener(new View.OnClickListener() {
	 		public void onClick(View v) {
	 			Intent intent = new Intent(VisitAddActivity.this, AttendActivity.class);
	 			intent.putExtra ("object", member_info_object);
	 			startActivity(intent);
	 			finish();
	 		}
	 	});
		Button b5 = (Button) findViewById(R.id.tabButton5);
		b5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the same more-than-10-characters rule as the geocoding callback, so both
				// agree on which addresses count as usable.
				if(member_info_object.getChildText("ADDRESS").length()>10){
					existDaumMap();
				}else{
					//there is no address here                        
					AlertDialog.Builder builder = new AlertDialog.Builder(VisitAddActivity.this);
	                builder.setTitle("주소 오류")
	                       .setMessage("주소를 다시 확인해주세요.")
	                       .setNeutralButton("확인", new DialogInterface.OnClickListener() {
	                           public void onClick(DialogInterface dialog, int id) {
	                           }
	                       });
	                // Create the AlertDialog
	                AlertDialog dialog = builder.create();
	                dialog.show();
				}
			}
			public void existDaumMap(){                        
                    final PackageManager pm = getPackageManager();
                    try {
                    	// getPackageInfo throws NameNotFoundException for a package that is not
                    	// installed, so the catch below is the not-installed path.
                    	if(pm.getPackageInfo("net.daum.android.map", PackageManager.GET_SIGNATURES) != null){
                            // Both coordinates are needed for the route; without either one the
                            // user gets a toast and can retry once GPS or geocoding has finished.
                            if (gpsHere == null || gpsThere == null) { // 현재 위치나 주소 좌표를 아직 모름
                                Toast.makeText(getApplicationContext(), "위치를 확인하지 못했습니다. 잠시 후 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            // Requests a car route from the current position (sp) to the member's
                            // address (ep), for example sp=37.5,127.0&ep=37.56,126.97.
                            intent.setData(Uri.parse("daummaps://route?sp="+gpsHere+"&ep="+gpsThere+"&by=CAR"));
                            startActivity(intent);
                    	}
                    } catch (PackageManager.NameNotFoundException e) {
                            // 다음 맵이 없을경우
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            // Opens the app's store listing so the user can install it.
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=net.daum.android.map"));
                            startActivity(intent);
                    }
            }
	 	});
		
		Button b4 = (Button) findViewById(R.id.tabButton4);
		b4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(VisitAddActivity.this, Pic_View_Person.class);
				intent.putExtra ("object", member_info_object);
				startActivity(intent);
				finish();
			}
		});
		
		// 사람 붙어있는 기본 정보 부착임
		result_list = new ArrayList<Element>();
		m_adapter = new MyArrayAdapter(getApplicationContext());
		
		ImageView face = (ImageView) findViewById(R.id.member_photo_name);
        String facePath = member_info_object.getChildText("FaceImagePath");
        // Glide loads the photo asynchronously, first showing a thumbnail at 10% size, and shows
        // no_image if loading fails.
        Glide.with(this)
                .load(facePath)
                .thumbnail(0.1f)
                .error(R.drawable.no_image)
                .into(face);

        ((TextView) findViewById(R.id.memberinfo_name)).setText(member_info_object.getChildText("NAME"));
		
		((TextView) findViewById(R.id.memberinfo_singub)).setText(member_info_object.getChildText("SINGUB"));
		((TextView) findViewById(R.id.memberinfo_jikbun)).setText(member_info_object.getChildText("JIKBUN"));
		((TextView) findViewById(R.id.memberinfo_kyogu)).setText(member_info_object.getChildText("KYOGU"));
		((TextView) findViewById(R.id.memberinfo_guyuk)).setText(member_info_object.getChildText("GUYUK"));
		
		//--여기까지 위에 부분 부착임
		
		
		

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

		SimpleDateFormat dateformat1 = new SimpleDateFormat("yyyy");
		SimpleDateFormat dateformat2 = new SimpleDateFormat("MM");
		SimpleDateFormat dateformat3 = new SimpleDateFormat("dd");
		// Seeds the date parts with today's date so they hold a value even if the picker is never
		// opened.
		year_ = dateformat1.format(Calendar.getInstance().getTime());
		month_ = dateformat2.format(Calendar.getInstance().getTime());
		day_ = dateformat3.format(Calendar.getInstance().getTime());

		// 날짜 부분 디폴트값으로 넣기 위함
		TextView date = (TextView) findViewById(R.id.date);
		// Prefills the field with today's date in yyyy-MM-dd, the same format onDateSet writes, so
		// sbdate has one format either way.
		date.setText(dateFormat.format(Calendar.getInstance().getTime()));
		ImageButton date_btn = (ImageButton) findViewById(R.id.datebtn);
		date_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogFragment newFragment = new DatePickerFragment();
				// The fragment is shown with the framework FragmentManager because
				// DatePickerFragment extends android.app.DialogFragment.
				newFragment.show(getFragmentManager(), "datePicker");
			}
		});

		
		
		// 확인 버튼 눌렀을때
		Button ok = (Button) findViewById(R.id.add_ok);

		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				TextView ddate = (TextView) findViewById(R.id.date);
				TextView name = (TextView) findViewById(R.id.name);
				TextView subject = (TextView) findViewById(R.id.subject);
				TextView memo = (TextView) findViewById(R.id.memo);

				// Values are read from the screen at click time; simPastor takes its text from the
				// name field.
				simDate = ddate.getText().toString();
				simName = name.getText().toString();
				simPastor = name.getText().toString();
				simSub = subject.getText().toString();
				simMemo = memo.getText().toString();
				simGyo = member_info_object.getChildText("KYOGU");
				
				// addContents returns before the server answers, so the list screen started next
				// does not wait for the save to finish.
				addContents(simDate,simName,simPastor,simSub,simMemo, simGyo);
				
				Intent intent = new Intent(VisitAddActivity.this, VisitActivity.class);
				intent.putExtra ("object", member_info_object);
				startActivity(intent);
				
				CheckBox sms_send = (CheckBox) findViewById(R.id.checkBox);
				if (sms_send.isChecked()) {
					
					Intent smsIntent = new Intent(Intent.ACTION_VIEW);
					// Java string concatenation prints any missing member field as "null" in the
					// message body.
					smsIntent.putExtra("sms_body", "[심방보고]"
														+"   "+"성도 이름 : "
														+member_info_object.getChildText("NAME")+" "
														+"성도 연락처 : "
														+member_info_object.getChildText("HAND_PHONE")+" "
														+"신급/직분 : "
														+member_info_object.getChildText("SINGUB")+"/"
														+member_info_object.getChildText("JIKBUN")+" "
														+"교구/구역 : "
														+member_info_object.getChildText("KYOGU")+"/"
														+member_info_object.getChildText("GUYUK")+" "
														+"심방일자 : "
														+simDate+" "
														+"심방목사 : "
														+simPastor+" "
														+"심방주제 : "
														+simSub+" "
														+"심방내용 : "
														+simMemo
													);
					// This type targets the messaging app; if no activity handles it, the catch
					// below shows a toast instead of the app crashing.
					smsIntent.setType("vnd.android-dir/mms-sms");

					try {
						startActivity(smsIntent);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), "문자 앱을 찾을 수 없습니다.", Toast.LENGTH_SHORT).show();
					}
				}
				// --이거는 문자 발송하고 싶으면 체크하고 하라고 한거

			}

		});

		// 취소 버튼 눌렀을때
		Button cancel = (Button) findViewById(R.id.add_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Toast.makeText(getApplicationContext(), "취소되었습니다.", Toast.LENGTH_SHORT).show();

				// Nothing is sent on cancel; the activity just closes.
				finish();
			}
		});

		// Sends a request when the screen opens; the response is used only to refresh the adapter.
		updateContents();
		
	}
	
	/**
	 * Posts the visit as a form to server_url + "/SimbangInsert.php". sbcode, sbname and sbgyogu
	 * come from the member record, and churchcode comes from the "ccode" entry in PREF1, which is
	 * the empty string if it was never stored.
	 */
	void addContents(String sbdate, String sbname, String sbpastor, String sbsubject, String sbmemo, String gyogu){
		// Uses explicit ports, 80 for HTTP and 443 for HTTPS.
		AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
		
		// 헤더부터 설정
		client.addHeader("content-type", "application/x-www-form-urlencoded");
	
		// 파라미터 보내야해
		RequestParams params = new RequestParams();
		params.add("sbdate",sbdate);
		params.add("sbpastor",sbpastor);		
		params.add("sbcode",member_info_object.getChildText("FAMILY_CODE"));
		params.add("sbname",member_info_object.getChildText("NAME"));
		params.add("sbgyogu",member_info_object.getChildText("KYOGU"));
		params.add("sbsubject",sbsubject);
		params.add("sbmemo",sbmemo);
		SharedPreferences pref1 = getApplicationContext().getSharedPreferences("PREF1", MODE_PRIVATE);
		ch_code = pref1.getString("ccode", "");		
		params.add("churchcode",ch_code);
		
		params.setContentEncoding("UTF-8");
		// ㄴ 파라미터에 한글 들어가면 이렇게 해야하는

		client.post(getResources().getString(R.string.server_url)+"/SimbangInsert.php", params, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				// called before request is started

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					String text = new String(responseBody, "UTF-8");
					// processResult does not parse the body; it only refreshes the adapter.
					processResult(text);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				Toast.makeText(getApplicationContext(), "저장되었습니다.", Toast.LENGTH_SHORT).show();
				// On success, finishing removes this form from the back stack, beneath the list
				// screen that the OK click already opened.
				finish();
			}

			@Override
			public void onRetry(int retryNo) {
				// called when request is retried
			}

		
			 @Override 
			 public void onFailure(int statusCode, Header[] headers,
			 byte[] responseBody, Throwable error) {
				// On failure, only the toast appears, and this form stays in the back stack.
				Toast.makeText(getApplicationContext(), "네트워크 연결 실패", Toast.LENGTH_SHORT).show();
			 } 

		});
		

		
	}
	
	
	/**
	 * Posts churchcode from PREF1 and a fixed personcode of "1" to SearchAttendance.php; the
	 * response only triggers an adapter refresh.
	 */
	void updateContents() {
 
		AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
 
		// 헤더부터 설정
		client.addHeader("content-type", "application/x-www-form-urlencoded");

		// 파라미터 보내야해
		RequestParams params = new RequestParams();
		SharedPreferences pref = getApplicationContext().getSharedPreferences("PREF1", MODE_PRIVATE);
		ch_code = pref.getString("ccode", "");		
		params.add("churchcode",ch_code);
		params.add("personcode","1"); // php 성도고유값으로 연결시켜야 함
		params.setContentEncoding("UTF-8");
		// ㄴ 파라미터에 한글 들어가면 이렇게 해야하는

		client.post(getResources().getString(R.string.server_url)+"/SearchAttendance.php", params, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				// called before request is started

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					String text = new String(responseBody, "UTF-8");
					processResult(text);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onRetry(int retryNo) {
				// called when request is retried
			}

			// 요거는 실패한 경우
			 @Override 
			 public void onFailure(int statusCode, Header[] headers,
			 byte[] responseBody, Throwable error) {
			 } 

		});
	}
	
	/**
	 * The result argument is not read; the method only tells the adapter to redraw from
	 * result_list.
	 */
	void processResult(String result) {
		m_adapter.notifyDataSetChanged();

	}

	/**
	 * Because getCount and getView read the outer result_list, changes to that list show up only
	 * after notifyDataSetChanged is called.
	 */
	class MyArrayAdapter extends ArrayAdapter {
		public MyArrayAdapter(Context context) {
			super(context, R.layout.activity_attend_list_item);
		}

		public int getCount() {
			return result_list.size();
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = parent.getContext();
			// A recycled convertView is reused as is; every field is set below, so old text from a
			// previous row is overwritten.
			if (null == convertView) {
				 LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				 convertView = inflater.inflate(R.layout.activity_attend_list_item, parent, false);
			}
			TextView tv_name = (TextView) convertView.findViewById(R.id.listitem);
			Element obj = result_list.get(position);
			String name = obj.getChildText("NAME");
			tv_name.setText(name);
			
			TextView tv_singub = (TextView) convertView.findViewById(R.id.listitem_singub);
			String singub = obj.getChildText("SINGUB");
			tv_singub.setText(singub);
			TextView tv_jikbun = (TextView) convertView.findViewById(R.id.listitem_jikbun);
			String jikbun = obj.getChildText("JIKBUN");
			tv_jikbun.setText(jikbun);
			TextView tv_kyogu = (TextView) convertView.findViewById(R.id.listitem_kyogu);
			String kyogu = obj.getChildText("KYOGU");
			tv_kyogu.setText(kyogu);
			TextView tv_guyuk = (TextView) convertView.findViewById(R.id.listitem_guyuk);
			String guyuk = obj.getChildText("GUYUK");
			tv_guyuk.setText(guyuk);
			
			return convertView;
		}
	}

	// 오늘날짜를 받아다가 날짜 형식을 만듬
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			// Calendar months are 0-based, matching what DatePickerDialog expects.
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		/**
		 * Casts the host to VisitAddActivity, so the fragment works only while it is attached to
		 * this activity.
		 */
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// Do something with the date chosen by the user

			VisitAddActivity activity = (VisitAddActivity) getActivity();
			activity.year_ = String.valueOf(year);
			// The month is 0-based. For example, March arrives as 2, becomes 3 and is padded to
			// "03"; day 5 becomes "05", keeping the yyyy-MM-dd shape.
			int temp_month = month + 1;
			if (temp_month < 10) {
				activity.month_ = "0" + String.valueOf(temp_month);
			} else {
				activity.month_ = String.valueOf(temp_month);
			}
			if (day < 10) {
				activity.day_ = "0" + String.valueOf(day);
			} else {
				activity.day_ = String.valueOf(day);
			}

			TextView show_date = (TextView) activity.findViewById(R.id.date);
			// Only the field is updated here; the OK handler reads the date from it when clicked.
			show_date.setText(activity.year_ + "-" + activity.month_ + "-" + activity.day_);


		}
	}
}
