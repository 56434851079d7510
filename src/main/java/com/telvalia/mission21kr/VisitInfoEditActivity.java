/*
 * Shows and edits one pastoral visit record for the member whose XML element arrives in the
 * launching intent, then saves it to the server. onCreate wires the tab buttons, each of which
 * passes the same member element on to another screen. It also prefills the four visit fields from
 * intent extras and starts two background requests: a geocode lookup of the member's address, and
 * a visit-info fetch in updateContents. The geocode result (gpsThere) and the device position
 * (gpsHere) are shared with the route button, which works only once both are set. Saving posts the
 * edited fields, reopens the view screen with the new values and can open an SMS report.
 */
package com.telvalia.mission21kr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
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
import java.util.Calendar;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Holds the member element, the values it was opened with, the edited values captured on save, and
 * the two "lat,lng" strings used for routing.
 */
public class VisitInfoEditActivity extends Activity {

	private Element root, member_info_object;
	private String ch_code;
	private String visit_day, visit_pastor, visit_subject, visit_memo;
	private String new_visit_day, new_visit_pastor, new_visit_subject,
			new_visit_memo;
	private GpsInfo gps;
	private String gpsThere;
	private String gpsHere;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visit_info_edit);

		final ImageButton toMain = (ImageButton) findViewById(R.id.toMain);
		toMain.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),MainActivity.class);
				// NEW_TASK together with CLEAR_TASK makes MainActivity the only activity in a
				// fresh task, so Back does not return to this screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		});

		SharedPreferences pref1;
		pref1 = getApplicationContext().getSharedPreferences("PREF1",MODE_PRIVATE);
		// An empty default means that when no code was stored, an empty church code is sent in
		// every request below.
		ch_code = pref1.getString("ccode", "");

		final Intent intent = getIntent();
		// The member element must be present under "object"; every label, the photo, both requests
		// and all tab intents read from it.
		member_info_object = (Element) intent.getExtras().get("object");
		gps = new GpsInfo(this);
		if (gps.isGetLocation()) {
			// Stays null when GpsInfo reports no location, and the route button then shows a toast
			// instead of routing.
			gpsHere = gps.getLatitude() + "," + gps.getLongitude();
		}

		String address = member_info_object.getChildText("ADDRESS");
		String google_url = "";
		try {
			// The address is URL-encoded so that spaces and non-ASCII characters survive as a
			// query parameter of the geocoding request.
			address = URLEncoder.encode(address, "UTF-8");

			google_url = "https://maps.googleapis.com/maps/api/geocode/xml?"
					+ "sensor=false&language=ko&address=" + address;
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(google_url, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					// called when response HTTP status is "200 OK"
					try {
						// Uses the same threshold as the route button: an address of 10 characters
						// or fewer, e.g. 3 characters, skips parsing, so gpsThere stays null.
						if (member_info_object.getChildText("ADDRESS").length() > 10) {
							String line = new String(responseBody, "UTF-8");
							SAXBuilder mSaxBuilder = new SAXBuilder();
							// external entities in the response are never loaded
							mSaxBuilder.setEntityResolver(new EntityResolver() {
								@Override
								public InputSource resolveEntity(String publicId, String systemId) {
									return new InputSource(new StringReader(""));
								}
							});
							StringReader sReader;
							sReader = new StringReader(line);
							org.jdom2.Document mDocument;
							mDocument = mSaxBuilder.build(sReader);
							// Only the first result element is read; when the response has none,
							// gpsThere keeps its previous value, which is null on first load.
							Element e = mDocument.getRootElement().getChild("result");
							if (e != null) {
								Element geo = e.getChild("geometry");
								e = geo.getChild("location");
								String lat = e.getChildText("lat");
								String lng = e.getChildText("lng");
								// Stored in the same "lat,lng" form as gpsHere so both can be
								// dropped straight into the route URL.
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

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
				}
			});

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		final Button tabButton1 = (Button) findViewById(R.id.tabButton1);
		tabButton1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent1 = new Intent(VisitInfoEditActivity.this,
						MemberInfoActivity.class);
				intent1.putExtra("object", member_info_object);
				startActivity(intent1);
				finish();
			}
		});

		final Button tabButton2 = (Button) findViewById(R.id.tabButton2);
		// Only this tab gets the filled, rounded background, which marks it as the current tab.
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(0xFF9761BF);
		shape.setCornerRadius(15);
		shape.setStroke(1, Color.WHITE);
		tabButton2.setBackground(shape);
		tabButton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent2 = new Intent(VisitInfoEditActivity.this,
						VisitActivity.class);
				intent2.putExtra("object", member_info_object);
				startActivity(intent2);
				finish();
			}
		});

		final Button tabButton3 = (Button) findViewById(R.id.tabButton3);
		tabButton3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent3 = new Intent(VisitInfoEditActivity.this,
						AttendActivity.class);
				intent3.putExtra("object", member_info_object);
				startActivity(intent3);
				finish();
			}
		});

		final Button tabButton5 = (Button) findViewById(R.id.tabButton5);
		tabButton5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Addresses of 10 characters or fewer are treated as unusable and show an alert
				// rather than trying to route.
				if (member_info_object.getChildText("ADDRESS").length() > 10) {
					existDaumMap();
				} else {
					AlertDialog.Builder alert = new AlertDialog.Builder(
							VisitInfoEditActivity.this);

					alert.setTitle("주소 오류").setMessage("주소를 다시 확인해주세요.")
							.setNeutralButton("확인", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});

					AlertDialog alertDialog = alert.create();

					alertDialog.show();
				}
			}

			// Decides between launching the map app's route and opening its store page by asking
			// PackageManager for that package.
			public void existDaumMap() {
				PackageManager pm = getPackageManager();
				boolean isExist = true;
				String strURL = null;
				try {
					PackageInfo info = pm.getPackageInfo("net.daum.android.map",
							PackageManager.GET_SIGNATURES);
					if (info != null) {
						isExist = true;
					}
				} catch (PackageManager.NameNotFoundException e) {
					// Only a NameNotFoundException from the lookup switches to the store branch.
					isExist = false;
				}

				if (isExist) {
					if (gpsHere == null || gpsThere == null) { // 현재 위치나 주소 좌표를 아직 모름
						Toast.makeText(getApplicationContext(), "위치를 확인하지 못했습니다. 잠시 후 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
						return;
					}
					Intent sendMap = new Intent();
					sendMap.setAction(Intent.ACTION_VIEW);
					// Builds a car route from the device position (sp) to the geocoded address
					// (ep), both as "lat,lng".
					strURL = "daummaps://route?sp=" + gpsHere + "&ep="
							+ gpsThere + "&by=CAR";
					sendMap.setData(Uri.parse(strURL));
					startActivity(sendMap);
				} else {
					Intent sendMap = new Intent();
					sendMap.setAction(Intent.ACTION_VIEW);
					// When the map app is not installed, its store page is opened instead.
					strURL = "https://play.google.com/store/apps/details?id=net.daum.android.map";
					sendMap.setData(Uri.parse(strURL));
					startActivity(sendMap);
				}
			}
		});

		final Button tabButton4 = (Button) findViewById(R.id.tabButton4);
		tabButton4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent4 = new Intent(VisitInfoEditActivity.this,
						Pic_View_Person.class);
				intent4.putExtra("object", member_info_object);
				startActivity(intent4);
				finish();
			}
		});

		// The four extras are read once here; they only prefill the fields, and the save handler
		// reads the fields again.
		visit_day = (String) intent.getExtras().get("visit_day");
		visit_pastor = (String) intent.getExtras().get("visit_pastor");
		visit_subject = (String) intent.getExtras().get("visit_subject");
		visit_memo = (String) intent.getExtras().get("visit_memo");

		ImageView iv2 = (ImageView) findViewById(R.id.member_photo_name);
		String url2 = member_info_object.getChildText("FaceImagePath");
		// A 10% thumbnail loads first, and the no_image drawable replaces the photo when loading
		// fails.
		Glide.with(this).load(url2).thumbnail(0.1f)
				.error(R.drawable.no_image).into(iv2);

		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy");
		SimpleDateFormat sdf3 = new SimpleDateFormat("MM");
		SimpleDateFormat sdf4 = new SimpleDateFormat("dd");
		// Defaults the date parts to today, zero-padded by the patterns (e.g. month 3 gives "03");
		// the picker later overwrites them.
		year_ = sdf2.format(Calendar.getInstance().getTime());
		month_ = sdf3.format(Calendar.getInstance().getTime());
		day_ = sdf4.format(Calendar.getInstance().getTime());

		ImageButton datebtn = (ImageButton) findViewById(R.id.datebtn);
		datebtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The picker fragment writes the chosen date straight into the visit_day field of
				// this activity.
				DialogFragment newFragment = new DatePickerFragment();
				newFragment.show(getFragmentManager(), "datePicker");
			}
		});

		TextView member_name = (TextView) findViewById(R.id.memberinfo_name);
		member_name.setText(member_info_object.getChildText("NAME"));

		TextView member_singub = (TextView) findViewById(R.id.memberinfo_singub);
		member_singub.setText(member_info_object.getChildText("SINGUB"));

		TextView member_jikbun = (TextView) findViewById(R.id.memberinfo_jikbun);
		member_jikbun.setText(member_info_object.getChildText("JIKBUN"));

		TextView member_kyogu = (TextView) findViewById(R.id.memberinfo_kyogu);
		member_kyogu.setText(member_info_object.getChildText("KYOGU"));

		TextView member_guyuk = (TextView) findViewById(R.id.memberinfo_guyuk);
		member_guyuk.setText(member_info_object.getChildText("GUYUK"));
		final EditText et_visit_day = (EditText) findViewById(R.id.visit_day);
		et_visit_day.setText(visit_day);
		final EditText et_visit_pastor = (EditText) findViewById(R.id.visit_pastor);
		et_visit_pastor.setText(visit_pastor);
		final EditText et_visit_subject = (EditText) findViewById(R.id.visit_subject);
		et_visit_subject.setText(visit_subject);
		final EditText et_visit_memo = (EditText) findViewById(R.id.visit_memo);
		et_visit_memo.setText(visit_memo);

		// All four fields are made editable, since this screen shares its field ids with the
		// read-only visit view.
		et_visit_day.setEnabled(true);
		et_visit_pastor.setEnabled(true);
		et_visit_subject.setEnabled(true);
		et_visit_memo.setEnabled(true);

		final Button edit_save = (Button) findViewById(R.id.edit_save);
		edit_save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Port 80 is used for HTTP and 443 for HTTPS requests.
				AsyncHttpClient client = new AsyncHttpClient(80,443);

				client.addHeader("content-type",
						"application/x-www-form-urlencoded");

				final EditText et_visit_day = (EditText) findViewById(R.id.visit_day);
				final EditText et_visit_pastor = (EditText) findViewById(R.id.visit_pastor);
				final EditText et_visit_subject = (EditText) findViewById(R.id.visit_subject);
				final EditText et_visit_memo = (EditText) findViewById(R.id.visit_memo);

				// The edited values are kept in fields so that the response callback can forward
				// them after this click handler returns.
				new_visit_day = et_visit_day.getText().toString();
				new_visit_pastor = et_visit_pastor.getText().toString();
				new_visit_subject = et_visit_subject.getText().toString();
				new_visit_memo = et_visit_memo.getText().toString();

				RequestParams params = new RequestParams();
				SharedPreferences pref1;
				pref1 = getApplicationContext().getSharedPreferences("PREF1",
						MODE_PRIVATE);
				// The church code is read from preferences again at save time, so a value changed
				// since onCreate is the one sent.
				ch_code = pref1.getString("ccode", "");
				params.add("churchcode", ch_code);
				// The record id comes from the launching intent's "id" extra and selects which
				// visit the server updates.
				params.add("selectcode",getIntent().getExtras().getString("id"));
				params.add("sbdate", new_visit_day);
				params.add("sbpastor", new_visit_pastor);
				params.add("sbsubject", new_visit_subject);
				params.add("sbmemo", new_visit_memo);
				params.setContentEncoding("UTF-8");
				// The form is posted as UTF-8 so that Korean text in the fields reaches the server
				// intact.
				client.post(getResources().getString(R.string.server_url)
						+ "/SimbangUpdate.php", params,
						new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode,
									Header[] headers, byte[] responseBody) {
								// called when response HTTP status is "200 OK"
								Intent intent5 = new Intent(
										VisitInfoEditActivity.this,
										VisitInfoActivity.class);
								// The view screen is reopened with the saved values and the same
								// id, so it can open this editor again for the same record.
								intent5.putExtra("object", member_info_object);
								intent5.putExtra("visit_day", new_visit_day);
								intent5.putExtra("visit_pastor",new_visit_pastor);
								intent5.putExtra("visit_subject",new_visit_subject);
								intent5.putExtra("visit_memo", new_visit_memo);
								intent5.putExtra("id",getIntent().getExtras().getString("id"));
								startActivity(intent5);

								Toast.makeText(getApplicationContext(),
										"정보수정이 완료되었습니다.", Toast.LENGTH_LONG).show();

								finish();

								// The checkbox is read after finish(); its view still exists
								// because finish() does not destroy the activity right away.
								CheckBox cb = (CheckBox) findViewById(R.id.checkBox);

								if (cb.isChecked() == true) {
									Intent sendIntent = new Intent(
											Intent.ACTION_VIEW);
									// The SMS body joins the member's name, phone, rank, district
									// fields and the newly saved visit values into one line.
									sendIntent
											.putExtra(
													"sms_body",
													"[심방보고]   성도 이름 : "
															+ member_info_object.getChildText("NAME")
															+ " 성도 연락처 : "
															+ member_info_object.getChildText("HAND_PHONE")
															+ " 신급/직분 : "
															+ member_info_object.getChildText("SINGUB")
															+ "/"
															+ member_info_object.getChildText("JIKBUN")
															+ " 교구/구역 : "
															+ member_info_object.getChildText("KYOGU")
															+ "/"
															+ member_info_object.getChildText("GUYUK")
															+ " 심방일자 : "
															+ new_visit_day
															+ " 심방목사 : "
															+ new_visit_pastor
															+ " 심방주제 : "
															+ new_visit_subject
															+ " 심방내용 : "
															+ new_visit_memo);
									// The recipient is the member's HAND_PHONE number from the
									// member element.
									sendIntent.putExtra("address",
											member_info_object
													.getChildText("HAND_PHONE"));
									sendIntent.setType("vnd.android-dir/mms-sms");

									try {
										// A device with no app for this SMS intent throws
										// ActivityNotFoundException, which is caught and reported
										// with a toast.
										startActivity(sendIntent);
									} catch (ActivityNotFoundException e) {
										Toast.makeText(getApplicationContext(), "문자 앱을 찾을 수 없습니다.", Toast.LENGTH_SHORT).show();
									}
								}
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] responseBody,
									Throwable error) {
								// On failure the activity stays open with the user's edits still
								// in the fields.
								Toast.makeText(getApplicationContext(),
										"저장이 실패하였습니다.", Toast.LENGTH_LONG)
										.show();
							}
						});
			}
		});

		final Button edit_cancel = (Button) findViewById(R.id.edit_cancel);
		edit_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "취소되었습니다.",
						Toast.LENGTH_LONG).show();
				// Cancel leaves without sending anything, so the record keeps its old values on
				// the server.
				finish();
			}
		});
		updateContents();
	}

	/**
	 * Posts the church code and the member's FAMILY_CODE, decodes the reply as UTF-8 and hands the
	 * text to processResult.
	 */
	void updateContents() {
		AsyncHttpClient client = new AsyncHttpClient(80,443);

		client.addHeader("content-type", "application/x-www-form-urlencoded");

		RequestParams params = new RequestParams();

		params.add("churchcode", ch_code);
		params.add("familycode", member_info_object.getChildText("FAMILY_CODE"));
		params.setContentEncoding("UTF-8");

		client.post(getResources().getString(R.string.server_url)
				+ "/getSimbangInfo.php", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// called when response HTTP status is "200 OK"
						try {
							String result = new String(responseBody, "UTF-8");
							// Runs only on a 2xx reply; a failed request reaches onFailure, which
							// does nothing.
							processResult(result);

						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
					}

					@Override
					public void onRetry(int retryNo) {
						// called when request is retried
					}
				});
	}

	void processResult(String result) {
	}

	/**
	 * Package-private so that the static picker fragment can write them through its host activity.
	 */
	String year_;
	String month_;
	String day_;

	/**
	 * Static, so the system can recreate the fragment with its no-argument constructor; it reaches
	 * the activity only through getActivity().
	 */
	public static class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// The dialog always opens at today's date, not at the date already in the field.
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		public void onDateSet(DatePicker view, int year, int month, int day) {
		
			// Assumes the host is a VisitInfoEditActivity; any other host would make this cast
			// throw.
			VisitInfoEditActivity activity = (VisitInfoEditActivity) getActivity();
			activity.year_ = String.valueOf(year);
			// DatePicker months are zero-based, so index 2 becomes 3 and is then padded to "03"; a
			// day of 5 likewise becomes "05".
			month = month + 1;
			
			if (month < 10) {
				activity.month_ = "0" + String.valueOf(month);
			} else {
				activity.month_ = String.valueOf(month);
			}
			
			if (day < 10) {
				activity.day_ = "0" + String.valueOf(day);
			} else {
				activity.day_ = String.valueOf(day);
			}

			TextView tv = (TextView) activity.findViewById(R.id.visit_day);
			// Writes the date as year-month-day with padded parts, e.g. year, "03" and "05" joined
			// by hyphens.
			tv.setText(activity.year_ + "-"
					+ activity.month_ + "-"
					+ activity.day_);
		}
	}
}
