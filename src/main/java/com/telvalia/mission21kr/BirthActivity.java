/*
 * Shows church members whose birthdays fall today, in the next seven days or in the current month,
 * using XML fetched from the server. Each range button calls updateContents. It uses CalenderUtil
 * to turn the solar range and its lunar equivalent into month-day keywords and posts them. The
 * reply goes to processResult, which refills result_list. MyArrayAdapter reads that same list
 * directly, so rows change only after processResult replaces its contents and calls
 * notifyDataSetChanged. Tapping a row opens MemberInfoActivity with that row's XML element.
 */
package com.telvalia.mission21kr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.ibm.icu.util.ChineseCalendar;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class BirthActivity extends Activity {
	/**
	 * Rows from the last reply, one XML element per person, sorted by NAME. The adapter and the
	 * item click handler both index into it by position, so any change must be followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<Element> result_list;
	/**
	 * Root of the last parsed reply; in this class it is only read inside processResult.
	 */
	private Element root;
	private MyArrayAdapter m_adapter;
	/**
	 * Church code read from PREF1 under ccode in onCreate and sent as churchcode with every
	 * search. It is an empty string when nothing is stored.
	 */
	String ch_code;
	/**
	 * Range selectors for updateContents; any other value makes it return without sending a
	 * request.
	 */
	final int BIRTH_MONTH = 0;
	final int BIRTH_WEEK = 1;
	final int BIRTH_DAY = 2;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_birth);

		ImageButton toMain = (ImageButton) findViewById(R.id.toMain);
		toMain.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				// NEW_TASK together with CLEAR_TASK discards the current back stack, so
				// MainActivity becomes the only activity in a new task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		});

		SharedPreferences pref = getApplicationContext().getSharedPreferences("PREF1", MODE_PRIVATE);
		ch_code = pref.getString("ccode", "");

		// Must exist before the adapter is attached, because MyArrayAdapter.getCount reads its
		// size as soon as the ListView asks for rows.
		result_list = new ArrayList<Element>();

		m_adapter = new MyArrayAdapter(getApplicationContext());
		ListView m_vlist_view = (ListView) findViewById(R.id.birth_search_resuls_list);
		m_vlist_view.setAdapter(m_adapter);
		m_vlist_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position lines up with result_list because the adapter draws rows from this
				// same list in the same order.
				Element indiv = result_list.get(position);

				Intent intent = new Intent(BirthActivity.this, MemberInfoActivity.class);
				// The whole element for the tapped person is passed under the key object, rather
				// than its fields one by one.
				intent.putExtra("object", indiv);
				startActivity(intent);
			}
		});
		// Highlight drawable shared by all three button handlers. Only one button shows it at a
		// time, because clear_button_color repaints the others first.
		GradientDrawable gdDefault = new GradientDrawable();
		gdDefault.setColor(0xFF9761BF);

		// Looks up the same view as next_week_btn below. The week button starts highlighted and
		// the seven-day search runs once at startup.
		Button default_btn = (Button) findViewById(R.id.birth_week);
		updateContents(BIRTH_WEEK);
		// Clearing must come before the highlight is set; in the reverse order the selected button
		// would be repainted dark as well.
		clear_button_color();
		default_btn.setBackground(gdDefault);

		Button today_btn = (Button) findViewById(R.id.birth_today);
		today_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This only queues the request, so the highlight changes at once and the rows
				// change later, when the reply arrives.
				updateContents(BIRTH_DAY);
				clear_button_color();
				v.setBackground(gdDefault);
			}
		});
		Button next_week_btn = (Button) findViewById(R.id.birth_week);
		next_week_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateContents(BIRTH_WEEK);
				clear_button_color();
				v.setBackground(gdDefault);
			}
		});
		Button month_btn = (Button) findViewById(R.id.birth_month);
		month_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateContents(BIRTH_MONTH);
				clear_button_color();
				v.setBackground(gdDefault);
			}
		});

	}

	/**
	 * Repaints every Button that is a direct child of btnGroup with the unselected dark color,
	 * giving each one its own new drawable. Buttons nested deeper in the layout are not reached.
	 */
	public void clear_button_color() {
		ArrayList<Button> BTToggle = new ArrayList<Button>();

		LinearLayout myLinearLayout = (LinearLayout) findViewById(R.id.btnGroup);
		for (int i = 0; i < myLinearLayout.getChildCount(); i++) {
			if (myLinearLayout.getChildAt(i) instanceof Button) {
				BTToggle.add((Button) myLinearLayout.getChildAt(i));
			}
		}
		for (int i = 0; i < BTToggle.size(); i++) {
			GradientDrawable gdDefault = new GradientDrawable();
			gdDefault.setColor(0xFF482D62);
			BTToggle.get(i).setBackground(gdDefault);
		}
	}

	/**
	 * Builds date ranges as two-element lists holding a from string and a to string, and converts
	 * such lists to lunar dates. updateContents reduces these strings to month-day form before
	 * sending them.
	 */
	public static class CalenderUtil {
		/**
		 * Reduces a year-month-day string to MM-DD. It accepts two forms at fixed positions: a
		 * two-digit month and day, or the one-digit month with two-digit day that get_ThisMonth
		 * produces. A '-' at index 6 marks the short form. Month 3, day 15 in the short form gives
		 * 03-15; month 11, day 30 gives 11-30. The year is read but not returned.
		 */
		public static String to_month_day_expression(String tarStr) {
			ArrayList<String> sub_list = new ArrayList<String>();

			sub_list.add(tarStr.substring(0, 4));

			if (tarStr.substring(6, 7).compareToIgnoreCase("-") == 0) {
				sub_list.add("0" + tarStr.substring(5, 6));
				sub_list.add(tarStr.substring(7, 9));
			} else {
				sub_list.add(tarStr.substring(5, 7));
				sub_list.add(tarStr.substring(8, 10));
			}

			return sub_list.get(1) + "-" + sub_list.get(2);

		}

		/**
		 * Converts each solar string, in either layout accepted by to_month_day_expression, to a
		 * zero-padded lunar year-month-day string, keeping input order. orgsolar is reused for
		 * every entry and keeps the current time of day; only its year, month and date are
		 * overwritten. An entry in neither layout throws from substring or parseInt.
		 */
		public static ArrayList<String> to_lunar(ArrayList<String> tar_list) {
			ArrayList<String> result = new ArrayList<String>();

			ChineseCalendar cal = new ChineseCalendar();
			Calendar orgsolar = Calendar.getInstance();

			for (int i = 0; i < tar_list.size(); i++) {
				orgsolar.set(Calendar.YEAR, Integer.parseInt(tar_list.get(i).substring(0, 4)));

				if (tar_list.get(i).substring(6, 7).compareToIgnoreCase("-") == 0) {
					// Calendar.MONTH is zero-based, hence the minus one here; the lunar month gets
					// the matching plus one below.
					orgsolar.set(Calendar.MONTH, Integer.parseInt(tar_list.get(i).substring(5, 6)) - 1);
					orgsolar.set(Calendar.DATE, Integer.parseInt(tar_list.get(i).substring(7, 9)));
				} else {
					orgsolar.set(Calendar.MONTH, Integer.parseInt(tar_list.get(i).substring(5, 7)) - 1);
					orgsolar.set(Calendar.DATE, Integer.parseInt(tar_list.get(i).substring(8, 10)));
				}

				// Passing the instant, rather than fields, lets ChineseCalendar compute its own
				// year, month and day for the same moment.
				cal.setTimeInMillis(orgsolar.getTimeInMillis());

				// Chinese extended year minus 2637 gives the Gregorian year number
				int year = cal.get(ChineseCalendar.EXTENDED_YEAR) - 2637;
				int month = cal.get(Calendar.MONTH) + 1;

				int day = cal.get(Calendar.DAY_OF_MONTH);

				String year_s = String.valueOf(year);
				// Padding to two digits keeps the output in the long layout that
				// to_month_day_expression parses.
				String month_s = (month < 10) ? "0" + String.valueOf(month) : String.valueOf(month);
				String day_s = (day < 10) ? "0" + String.valueOf(day) : String.valueOf(day);

				result.add(year_s + "-" + month_s + "-" + day_s);
			}
			return result;
		}

		public static ArrayList<String> get_Today_lunar() {
			ArrayList<String> today = get_Today();

			ArrayList<String> result = to_lunar(today);

			return result;
		}

		/**
		 * Formats today twice, so the from and to of this range are the same day.
		 */
		public static ArrayList<String> get_Today() {
			ArrayList<String> result = new ArrayList<String>();

			SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

			Calendar current = Calendar.getInstance();
			String strFrom = mSimpleDateFormat.format(current.getTime());
			String strTo = mSimpleDateFormat.format(current.getTime());
			result.add(strFrom);
			result.add(strTo);

			return result;
		}

		/**
		 * Today through six days later, seven days inclusive. When today is day 28 of a 30-day
		 * month, the to date rolls over to day 4 of the next month.
		 */
		public static ArrayList<String> get_NextWeek() {
			ArrayList<String> result = new ArrayList<String>();

			SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

			Calendar current = Calendar.getInstance();
			current.add(Calendar.DATE, 0);
			String strFrom = mSimpleDateFormat.format(current.getTime());

			Calendar current2 = Calendar.getInstance();
			current2.add(Calendar.DATE, 6);
			String strTo = mSimpleDateFormat.format(current2.getTime());
			result.add(strFrom);
			result.add(strTo);

			return result;
		}

		public static ArrayList<String> get_NextWeek_lunar() {
			ArrayList<String> week = get_NextWeek();

			ArrayList<String> result = to_lunar(week);

			return result;
		}

		public static ArrayList<String> get_ThisWeek_lunar() {
			ArrayList<String> week = get_ThisWeek();

			ArrayList<String> result = to_lunar(week);

			return result;
		}

		/**
		 * Sunday through Saturday of the current week. Setting Sunday as the first day makes the
		 * DAY_OF_WEEK sets move within that Sunday-based week, not a week defined by the locale.
		 */
		public static ArrayList<String> get_ThisWeek() {
			ArrayList<String> result = new ArrayList<String>();

			SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

			Calendar current = Calendar.getInstance();
			current.setFirstDayOfWeek(Calendar.SUNDAY);
			current.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY); // Sunday
																// of
																// this
																// week
			String strFrom = mSimpleDateFormat.format(current.getTime());

			Calendar current2 = Calendar.getInstance();
			current2.setFirstDayOfWeek(Calendar.SUNDAY);
			current2.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY); // Saturday
																	// of this
																	// week
			String strTo = mSimpleDateFormat.format(current2.getTime());

			result.add(strFrom);
			result.add(strTo);

			return result;
		}

		public static ArrayList<String> get_ThisMonth_lunar() {
			ArrayList<String> week = get_ThisMonth();

			ArrayList<String> result = to_lunar(week);

			return result;
		}

		/**
		 * The whole current month. Unlike the other builders, the month is not zero-padded. The
		 * from day is 01 via %02d, and the to day is the last day of the month from
		 * getActualMaximum. For month 4 this gives year-4-01 and year-4-30, the short layout that
		 * to_month_day_expression handles.
		 */
		public static ArrayList<String> get_ThisMonth() {
			ArrayList<String> result = new ArrayList<String>();

			Calendar current = Calendar.getInstance();
			int current_year = current.get(Calendar.YEAR);
			int current_month = current.get(Calendar.MONTH);

			current.set(Calendar.YEAR, current_year);
			current.set(Calendar.MONTH, current_month);
			// Pinning the calendar to day 1 makes the actual minimum and maximum below refer to
			// the current month.
			current.set(Calendar.DATE, 1);
			String strFrom = String.format("%02d", current.getActualMinimum(Calendar.DATE));
			String strTo = String.valueOf(current.getActualMaximum(Calendar.DATE));

			String strFrom_tot = String.valueOf(current_year) + "-" + String.valueOf(current_month + 1) + "-" + strFrom;
			String strTo_tot = String.valueOf(current_year) + "-" + String.valueOf(current_month + 1) + "-" + strTo;

			result.add(strFrom_tot);
			result.add(strTo_tot);

			return result;
		}

		public static ArrayList<String> get_ThisQuarter_lunar() {

			ArrayList<String> quat = get_ThisQuarter();

			ArrayList<String> result = to_lunar(quat);

			return result;

		}

		/**
		 * Fixed start and end of the calendar quarter holding today. Exactly one of the four month
		 * tests matches, so the list always has two entries.
		 */
		public static ArrayList<String> get_ThisQuarter() {
			ArrayList<String> result = new ArrayList<String>();
			Calendar current = Calendar.getInstance();

			int current_year = current.get(Calendar.YEAR);
			int month = current.get(Calendar.MONTH) + 1;

			if (month == 1 || month == 2 || month == 3) {
				String strFrom_tot = String.valueOf(current_year) + "-01-01";
				String strTo_tot = String.valueOf(current_year) + "-03-31";

				result.add(strFrom_tot);
				result.add(strTo_tot);
			}

			if (month == 4 || month == 5 || month == 6) {
				String strFrom_tot = String.valueOf(current_year) + "-04-01";
				String strTo_tot = String.valueOf(current_year) + "-06-30";

				result.add(strFrom_tot);
				result.add(strTo_tot);
			}

			if (month == 7 || month == 8 || month == 9) {
				String strFrom_tot = String.valueOf(current_year) + "-07-01";
				String strTo_tot = String.valueOf(current_year) + "-09-30";

				result.add(strFrom_tot);
				result.add(strTo_tot);
			}

			if (month == 10 || month == 11 || month == 12) {
				String strFrom_tot = String.valueOf(current_year) + "-10-01";
				String strTo_tot = String.valueOf(current_year) + "-12-31";

				result.add(strFrom_tot);
				result.add(strTo_tot);
			}

			return result;
		}

		/**
		 * get_fiQuarter, get_seQuarter, get_thQuarter and get_foQuarter return the first to fourth
		 * quarter of the current year, whatever today's month is. Each _lunar variant passes its
		 * pair through to_lunar.
		 */
		public static ArrayList<String> get_fiQuarter_lunar() {

			ArrayList<String> quat = get_fiQuarter();

			ArrayList<String> result = to_lunar(quat);

			return result;

		}

		public static ArrayList<String> get_fiQuarter() {
			ArrayList<String> result = new ArrayList<String>();

			Calendar current = Calendar.getInstance();

			int current_year = current.get(Calendar.YEAR);

			String strFrom_tot = String.valueOf(current_year) + "-01-01";
			String strTo_tot = String.valueOf(current_year) + "-03-31";

			result.add(strFrom_tot);
			result.add(strTo_tot);
			return result;
		}

		public static ArrayList<String> get_seQuarter_lunar() {

			ArrayList<String> quat = get_seQuarter();

			ArrayList<String> result = to_lunar(quat);

			return result;

		}

		public static ArrayList<String> get_seQuarter() {
			ArrayList<String> result = new ArrayList<String>();

			Calendar current = Calendar.getInstance();

			int current_year = current.get(Calendar.YEAR);
			String strFrom_tot = String.valueOf(current_year) + "-04-01";
			String strTo_tot = String.valueOf(current_year) + "-06-30";

			result.add(strFrom_tot);
			result.add(strTo_tot);
			return result;
		}

		public static ArrayList<String> get_thQuarter_lunar() {

			ArrayList<String> quat = get_thQuarter();

			ArrayList<String> result = to_lunar(quat);

			return result;

		}

		public static ArrayList<String> get_thQuarter() {
			ArrayList<String> result = new ArrayList<String>();

			Calendar current = Calendar.getInstance();

			int current_year = current.get(Calendar.YEAR);
			String strFrom_tot = String.valueOf(current_year) + "-07-01";
			String strTo_tot = String.valueOf(current_year) + "-09-30";

			result.add(strFrom_tot);
			result.add(strTo_tot);
			return result;
		}

		public static ArrayList<String> get_foQuarter_lunar() {

			ArrayList<String> quat = get_foQuarter();

			ArrayList<String> result = to_lunar(quat);

			return result;

		}

		public static ArrayList<String> get_foQuarter() {
			ArrayList<String> result = new ArrayList<String>();

			Calendar current = Calendar.getInstance();

			int current_year = current.get(Calendar.YEAR);
			String strFrom_tot = String.valueOf(current_year) + "-10-01";
			String strTo_tot = String.valueOf(current_year) + "-12-31";

			result.add(strFrom_tot);
			result.add(strTo_tot);
			return result;
		}
	}

	/**
	 * Sends one birthday search for the chosen range and returns at once; the reply is handled in
	 * onSuccess. The solar range and its lunar equivalent are both reduced to month-day, so
	 * matching ignores the year. keyword1 and keyword2 carry the solar from and to; keyword3 and
	 * keyword4 carry the lunar ones.
	 */
	void updateContents(int state) {
		// The two port arguments are the standard HTTP and HTTPS ports.
		AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
		client.addHeader("content-type", "application/x-www-form-urlencoded");

		RequestParams params = new RequestParams();
		params.add("churchcode", ch_code);

		params.setContentEncoding("UTF-8");
		params.add("gbcode", "13");

		// The endpoint is built from the server_url string resource.
		String url = getResources().getString(R.string.server_url) + "/SearchPersonDate.php";

		ArrayList<String> solar_to_use = null;
		ArrayList<String> lunar_to_use = null;

		if (state == BIRTH_DAY) {
			solar_to_use = CalenderUtil.get_Today();
			lunar_to_use = CalenderUtil.get_Today_lunar();

		} else if (state == BIRTH_WEEK) {
			solar_to_use = CalenderUtil.get_NextWeek();
			lunar_to_use = CalenderUtil.get_NextWeek_lunar();

		} else if (state == BIRTH_MONTH) {
			solar_to_use = CalenderUtil.get_ThisMonth();
			lunar_to_use = CalenderUtil.get_ThisMonth_lunar();
		} else {
			// For an unknown state no request is sent and the list keeps its current rows.
			return;
		}

		params.add("keyword1", CalenderUtil.to_month_day_expression(solar_to_use.get(0)));
		params.add("keyword2", CalenderUtil.to_month_day_expression(solar_to_use.get(1)));

		params.add("keyword3", CalenderUtil.to_month_day_expression(lunar_to_use.get(0)));
		params.add("keyword4", CalenderUtil.to_month_day_expression(lunar_to_use.get(1)));

		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					String responseData = new String(responseBody, "UTF-8");
					processResult(responseData);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onRetry(int retryNo) {
				// called when request is retried
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

			}
		});

	}

	/**
	 * Parses the XML reply and replaces result_list with every child of the root element, sorted
	 * in ascending String order of each child's NAME text. It then refreshes the list and the
	 * count label. The comparator expects each row to have a NAME child. If parsing throws,
	 * result_list is left as it was and a toast is shown.
	 */
	void processResult(String strxml) {
		SAXBuilder builder;
		try {
			builder = new SAXBuilder();
			Document doc = builder.build(new StringReader(strxml));
			root = doc.getRootElement();
			if (root == null)
				return;
			// The list is cleared only after a successful parse, so a malformed reply leaves the
			// earlier rows on screen.
			result_list.clear();
			for (int i = 0; i < root.getChildren().size(); i++)
				result_list.add(root.getChildren().get(i));
			Collections.sort(result_list, new Comparator<Element>() {
				public int compare(Element obj1, Element obj2) {// 오름차순
					return obj1.getChildText("NAME").compareTo(obj2.getChildText("NAME"));
				}
			});

			m_adapter.notifyDataSetChanged();

			// getCount returns result_list.size(), so this is the number of parsed rows.
			String people_num = Integer.toString(m_adapter.getCount());
			TextView result_summary = (TextView) findViewById(R.id.birth_text01);
			result_summary.setText("검색결과: " + people_num + " 명");

		} catch (JDOMException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "네트워크 연결 실패", Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "네트워크 연결 실패", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Holds no items of its own: getCount and getView read the outer result_list. That is why
	 * notifyDataSetChanged, called after the list changes, is what makes the ListView redraw.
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
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			// Inflates only when no recycled view is given. Every field is refilled below, because
			// a recycled row still shows the previous person.
			if (view == null) {
				LayoutInflater Inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = Inflater.inflate(R.layout.activity_search_list_item, parent, false);
			}

			TextView member_id = (TextView) view.findViewById(R.id.listitem_pernum);
			TextView member_name = (TextView) view.findViewById(R.id.listitem);
			TextView member_singub = (TextView) view.findViewById(R.id.listitem_singub);
			TextView member_jikbun = (TextView) view.findViewById(R.id.listitem_jikbun);
			TextView member_kyogu = (TextView) view.findViewById(R.id.listitem_kyogu);
			TextView member_guyuk = (TextView) view.findViewById(R.id.listitem_guyuk);
			TextView member_birth = (TextView) view.findViewById(R.id.listitem_birth);

			Element indiv = result_list.get(position);
			String person_id = indiv.getChildText("PER_NUM");
			String person_name = indiv.getChildText("NAME");
			String person_singub = indiv.getChildText("SINGUB");
			String person_jikbun = indiv.getChildText("JIKBUN");
			String person_kyogu = indiv.getChildText("KYOGU");

			String person_guyuk = indiv.getChildText("GUYUK");
			String person_birth = indiv.getChildText("BIRTHDAY");

			member_id.setText(person_id);
			member_name.setText(person_name);
			member_singub.setText(person_singub);
			member_jikbun.setText(person_jikbun);
			member_kyogu.setText(person_kyogu);
			member_guyuk.setText(person_guyuk);
			member_birth.setText(person_birth);

			ImageView member_photo = (ImageView) view.findViewById(R.id.member_photo);

			String URLstr = indiv.getChildText("FaceImagePath");
			// Glide shows a tenth-size thumbnail first and falls back to no_image if loading
			// fails. mContext is the application context passed in from onCreate.
			Glide.with(mContext).load(URLstr).thumbnail(0.1f).error(R.drawable.no_image).into(member_photo);

			return view;
		}

	}

	/**
	 * Loads one bitmap in the background for a single ImageView. The URL comes from the first
	 * execute argument and is looked up in ImageCache; on a null it is downloaded. If the download
	 * also gives null, the no_image resource is used instead. Either result is then cached, so a
	 * URL that failed afterwards gets the placeholder from the cache.
	 */
	private class DoImageLoad extends AsyncTask {
		public ImageView img_view;
		String image_url;

		public DoImageLoad(ImageView view) {
			this.img_view = view;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params) {
			image_url = (String) params[0];
			Bitmap temp_image = ImageCache.getImage(image_url);
			if (temp_image == null) {
				temp_image = ImageDownLoad(image_url);
				if (temp_image == null) {
					temp_image = BitmapFactory.decodeResource(getResources(), R.drawable.no_image);
				}
				ImageCache.setImage(image_url, temp_image);
			}
			return temp_image;
		}

		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onProgressUpdate(Object... params) {
		}

		/**
		 * Runs on the UI thread, which is why the bitmap is set here rather than in
		 * doInBackground.
		 */
		protected void onPostExecute(Object result) {
			Bitmap temp_image = (Bitmap) result;
			img_view.setImageBitmap(temp_image);
		}
	}

	/**
	 * Downloads and decodes an image with a plain URLConnection, blocking the calling thread, so
	 * it belongs off the main thread as in doInBackground. Any exception gives null, and
	 * decodeStream can also return null for data it cannot decode.
	 */
	public Bitmap ImageDownLoad(String strImageURL) {
		Bitmap bm = null;

		try {
			URL aURL = new URL(strImageURL);
			URLConnection conn = aURL.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			bm = BitmapFactory.decodeStream(bis);
			bis.close();
		} catch (Exception e) {
			return null;
		}

		return bm;
	}

}
