/*
 * Fetches rows for a date range from a server, lists them, and opens a detail screen for a tapped
 * row. onCreate reads a code from shared preferences, wires the range buttons and loads the
 * current Sunday-to-Saturday week. updateContents posts the range and remembers it, so onResume
 * can repeat the last query. processResult parses the XML reply into result_list, which the
 * adapter reads directly. open_visit_info posts a second query keyed by the row's sb_code and
 * starts VisitActivity with the reply's first child. CalenderUtil builds the yyyy-MM-dd range
 * pairs that the buttons send.
 */
package com.telvalia.mission21kr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ibm.icu.util.ChineseCalendar;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.InputSource;

public class SimbangActivity extends Activity {
    /**
     * Root of the most recently parsed reply. processResult and the open_visit_info callback both
     * overwrite it, so it only reflects whichever reply was parsed last.
     */
    private Element root;
    /**
     * Backing data for the list. The adapter's getCount and getView read this list instead of the
     * ArrayAdapter's own storage, so the adapter must be notified after every change.
     */
    private ArrayList<Element> result_list;
    private MyArrayAdapter m_adapter;
    /**
     * Read from preferences key "ccode" in onCreate, with an empty-string fallback, and sent as
     * churchcode in both requests.
     */
    private String ch_code;
    /**
     * The last range passed to updateContents, kept so onResume can replay the same query.
     */
    private String latest_keyword1;
    private String latest_keyword2;
    /**
     * Set to this in onCreate; clear_button_color casts it back to Activity to look up views.
     */
    private Context context;
    /**
     * Static helpers that return two-element lists, [from, to], as yyyy-MM-dd strings; each _lunar
     * variant passes its pair through to_lunar.
     */
    public static class CalenderUtil {
        /**
         * Parses by fixed character positions: 0-3 year, 5-6 month, 8-9 day. The input must
         * therefore be zero-padded yyyy-MM-dd; a short or unpadded string makes parseInt or
         * substring throw.
         */
        public static ArrayList<Integer> to_num_exp (String date_tmp)
        {
            ArrayList<Integer> date = new ArrayList<Integer>();
            date.add(Integer.parseInt(date_tmp.substring(0, 4)));
            date.add(Integer.parseInt(date_tmp.substring(5, 7)));
            date.add(Integer.parseInt(date_tmp.substring(8, 10)));
            return date;
        }
        /**
         * For each input date, sets Y/M/D on a reused Calendar, copies that instant into an ICU
         * ChineseCalendar and reads back year, month and day. Output parts are not zero-padded, so
         * these strings cannot be fed back into to_num_exp.
         */
        public static ArrayList<String> to_lunar (ArrayList<String> arr_solar)
        {
            ArrayList<String> a_day = new ArrayList<String>();
            ChineseCalendar kr_date = new ChineseCalendar();
            // Created once from the current time; only the date fields are reset per item, so the
            // current time of day carries into every instant.
            Calendar date = Calendar.getInstance();
            for (int i=0; i < arr_solar.size(); i++)
            {
                ArrayList<Integer> date_tmp = to_num_exp(arr_solar.get(i));
                date.set(Calendar.YEAR, date_tmp.get(0));
                // Calendar.MONTH is zero-based, so the parsed month is shifted down by one.
                date.set(Calendar.MONTH, date_tmp.get(1)-1);
                date.set(Calendar.DATE, date_tmp.get(2));
                kr_date.setTimeInMillis(date.getTimeInMillis());

                String year = String.valueOf(kr_date.get(ChineseCalendar.EXTENDED_YEAR)-2637);
                String month = String.valueOf(kr_date.get(ChineseCalendar.MONTH)+1);
                String day = String.valueOf(kr_date.get(ChineseCalendar.DAY_OF_MONTH));

                a_day.add(year+"-"+month+"-"+day);
            }
            return a_day;
        }
        /**
         * Both entries come from the same day, so both lunar strings are equal.
         */
        public static ArrayList<String> get_Today_lunar ()
        {
            return CalenderUtil.to_lunar(get_Today());
        }

        /**
         * From and to are the same day, formatted from the same instant, so the query covers a
         * single date.
         */
        public static ArrayList<String> get_Today ()
        {
            ArrayList<String> a_day = new ArrayList<String>();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Calendar from_day = Calendar.getInstance();
            String from = dateFormat.format(from_day.getTime());
            String to = dateFormat.format(from_day.getTime());
            a_day.add(from);
            a_day.add(to);
            return a_day;
        }
        /**
         * Covers today through six days ahead, seven days inclusive; adding 0 to from_day leaves
         * it at today.
         */
        public static ArrayList<String> get_NextWeek ()
        {
            ArrayList<String> a_day = new ArrayList<String>();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Calendar from_day = Calendar.getInstance();
            from_day.add(Calendar.DATE, 0);
            String from = dateFormat.format(from_day.getTime());
            Calendar to_day = Calendar.getInstance();
            to_day.add(Calendar.DATE, 6);
            String to = dateFormat.format(to_day.getTime());
            a_day.add(from);
            a_day.add(to);
            return a_day;
        }
        public static ArrayList<String> get_NextWeek_lunar ()
        {
            return CalenderUtil.to_lunar(get_NextWeek());
        }
        public static ArrayList<String> get_ThisWeek_lunar ()
        {
            return CalenderUtil.to_lunar(get_ThisWeek());
        }

        /**
         * Gives the Sunday-first week that contains today. With Sunday as the first day, setting
         * DAY_OF_WEEK moves back to that week's Sunday for from and forward to its Saturday for
         * to. For example, on a Wednesday, from is three days earlier and to is three days later.
         */
        public static ArrayList<String> get_ThisWeek ()
        {
            ArrayList<String> a_day = new ArrayList<String>();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Calendar from_day = Calendar.getInstance();
            from_day.setFirstDayOfWeek(Calendar.SUNDAY);
            from_day.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            String from = dateFormat.format(from_day.getTime());
            Calendar to_day = Calendar.getInstance();
            to_day.setFirstDayOfWeek(Calendar.SUNDAY);
            to_day.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
            String to = dateFormat.format(to_day.getTime());
            a_day.add(from);
            a_day.add(to);
            return a_day;
        }

        public static ArrayList<String> get_ThisMonth_lunar ()
        {
            return CalenderUtil.to_lunar(get_ThisMonth());
        }

        /**
         * Moves to day 1 before asking for the actual minimum and maximum, so the bounds are those
         * of the current month. For example, February of a leap year yields 29. last_day is never
         * below 28, so it needs no padding to stay two digits.
         */
        public static ArrayList<String> get_ThisMonth ()
        {
            ArrayList<String> a_day = new ArrayList<String>();
            Calendar now_calender = Calendar.getInstance();
            int now_year = now_calender.get(Calendar.YEAR);
            int now_month = now_calender.get(Calendar.MONTH);
            now_calender.set(Calendar.YEAR,now_year);
            now_calender.set(Calendar.MONTH,now_month);
            now_calender.set(Calendar.DAY_OF_MONTH, 1);
            String first_day= String.format("%02d", now_calender.getActualMinimum(Calendar.DATE));
            String last_day=String.valueOf(now_calender.getActualMaximum(Calendar.DATE));
            String month=String.format("%02d", now_month+1);
            String from = String.valueOf(now_year) + "-" + month + "-" + first_day;
            String to = String.valueOf(now_year) + "-" + month + "-" + last_day;
            a_day.add(from);
            a_day.add(to);
            return a_day;
        }
        public static ArrayList<String> get_ThisQuarter_lunar()
        {
            return CalenderUtil.to_lunar(get_ThisQuarter());
        }

        /**
         * Maps the zero-based month to its quarter. The four conditions are disjoint and cover 0
         * through 11, so the list always has exactly two entries. For example, month 4 selects
         * "-04-01" to "-06-30".
         */
        public static ArrayList<String> get_ThisQuarter()
        {
            ArrayList<String> a_day = new ArrayList<String>();
            Calendar now_calender = Calendar.getInstance();
            int now_year = now_calender.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based (January == 0)
            int now_month = now_calender.get(Calendar.MONTH);
            if(now_month==0||now_month==1||now_month==2)
            {
                a_day.add(String.valueOf(now_year)+"-01-01");
                a_day.add(String.valueOf(now_year)+"-03-31");
            }
            if(now_month==3||now_month==4||now_month==5)
            {
                a_day.add(String.valueOf(now_year)+"-04-01");
                a_day.add(String.valueOf(now_year)+"-06-30");
            }
            if(now_month==6||now_month==7||now_month==8)
            {
                a_day.add(String.valueOf(now_year)+"-07-01");
                a_day.add(String.valueOf(now_year)+"-09-30");
            }
            if(now_month==9||now_month==10||now_month==11)
            {
                a_day.add(String.valueOf(now_year)+"-10-01");
                a_day.add(String.valueOf(now_year)+"-12-31");
            }
            return a_day;
        }
        public static ArrayList<String> get_fiQuarter_lunar ()
        {
            return CalenderUtil.to_lunar(get_fiQuarter());
        }

        /**
         * Always returns January to March of the current year, whatever today's date is.
         */
        public static ArrayList<String> get_fiQuarter()
        {
            ArrayList<String> a_day = new ArrayList<String>();
            Calendar now_calender = Calendar.getInstance();
            int now_year = now_calender.get(Calendar.YEAR);
            a_day.add(String.valueOf(now_year)+"-01-01");
            a_day.add(String.valueOf(now_year)+"-03-31");
            return a_day;
        }
        public static ArrayList<String> get_seQuarter_lunar ()
        {
            return CalenderUtil.to_lunar(get_seQuarter());
        }

        /**
         * Always April to June of the current year.
         */
        public static ArrayList<String> get_seQuarter()
        {
            ArrayList<String> a_day = new ArrayList<String>();
            Calendar now_calender = Calendar.getInstance();
            int now_year = now_calender.get(Calendar.YEAR);
            a_day.add(String.valueOf(now_year)+"-04-01");
            a_day.add(String.valueOf(now_year)+"-06-30");
            return a_day;
        }
        public static ArrayList<String> get_thQuarter_lunar ()
        {
            return CalenderUtil.to_lunar(get_thQuarter());
        }

        /**
         * Always July to September of the current year.
         */
        public static ArrayList<String> get_thQuarter()
        {
            ArrayList<String> a_day = new ArrayList<String>();
            Calendar now_calender = Calendar.getInstance();
            int now_year = now_calender.get(Calendar.YEAR);
            a_day.add(String.valueOf(now_year)+"-07-01");
            a_day.add(String.valueOf(now_year)+"-09-30");
            return a_day;
        }
        public static ArrayList<String> get_foQuarter_lunar ()
        {
            return CalenderUtil.to_lunar(get_foQuarter());
        }

        /**
         * Always October to December of the current year.
         */
        public static ArrayList<String> get_foQuarter()
        {
            ArrayList<String> a_day = new ArrayList<String>();
            Calendar now_calender = Calendar.getInstance();
            int now_year = now_calender.get(Calendar.YEAR);
            a_day.add(String.valueOf(now_year)+"-10-01");
            a_day.add(String.valueOf(now_year)+"-12-31");
            return a_day;
        }
    }

    /**
     * ch_code, result_list and m_adapter are all set before the first updateContents call, because
     * the request reads ch_code and the asynchronous reply writes into result_list and notifies
     * m_adapter.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visit_main);
        context = this;

        ImageButton toMain = (ImageButton) findViewById(R.id.toMain);
        toMain.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                // Clearing the task leaves MainActivity as the only activity, instead of stacking
                // it on top of this one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        result_list = new ArrayList<Element>();
        // The constructor registers no items; the displayed rows come entirely from result_list
        // through the overridden methods.
        m_adapter = new MyArrayAdapter(getApplicationContext());
        ListView m_ListView = (ListView) findViewById(R.id.listView);
        m_ListView.setAdapter(m_adapter);
        m_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open_visit_info(position);
            }
        });

        SharedPreferences pref = getApplicationContext().getSharedPreferences("PREF1", MODE_PRIVATE);
        ch_code = pref.getString("ccode", "");
        // One drawable, in the highlight colour, is shared as the background of whichever button
        // is selected. clear_button_color gives every other button its own drawable in a darker
        // colour.
        GradientDrawable gdDefault = new GradientDrawable();
        gdDefault.setColor(0xFF9761BF);
        Button button_tweek = (Button) findViewById(R.id.tweek);
        // The initial load is the current week. get_ThisWeek is called twice, and each call
        // recomputes from the current time.
        updateContents(CalenderUtil.get_ThisWeek().get(0), CalenderUtil.get_ThisWeek().get(1));
        clear_button_color();
        // The highlight must follow clear_button_color, which resets every button in both groups,
        // including this one.
        button_tweek.setBackground(gdDefault);

        Button button_fibunki = (Button) findViewById(R.id.fibunki);
        // Each range button below follows the same pattern: query its range, reset all button
        // colours, then highlight the pressed view.
        button_fibunki.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateContents(CalenderUtil.get_fiQuarter().get(0), CalenderUtil.get_fiQuarter().get(1));
                clear_button_color();
                v.setBackground(gdDefault);
            }
        });
        Button button_sebunki= (Button) findViewById(R.id.sebunki);
        button_sebunki.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateContents(CalenderUtil.get_seQuarter().get(0), CalenderUtil.get_seQuarter().get(1));
                clear_button_color();
                v.setBackground(gdDefault);
            }
        });
        Button button_thbunki= (Button) findViewById(R.id.thbunki);
        button_thbunki.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateContents(CalenderUtil.get_thQuarter().get(0), CalenderUtil.get_thQuarter().get(1));
                clear_button_color();
                v.setBackground(gdDefault);
            }
        });
        Button button_fobunki= (Button) findViewById(R.id.fobunki);
        button_fobunki.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateContents(CalenderUtil.get_foQuarter().get(0), CalenderUtil.get_foQuarter().get(1));
                clear_button_color();
                v.setBackground(gdDefault);
            }
        });
        Button button_tday= (Button) findViewById(R.id.tday);
        button_tday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateContents(CalenderUtil.get_Today().get(0), CalenderUtil.get_Today().get(1));
                clear_button_color();
                v.setBackground(gdDefault);
            }
        });
        // Looks up the same button again to attach its click handler, which repeats the initial
        // week query.
        button_tweek= (Button) findViewById(R.id.tweek);
        button_tweek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateContents(CalenderUtil.get_ThisWeek().get(0), CalenderUtil.get_ThisWeek().get(1));
                clear_button_color();
                v.setBackground(gdDefault);
            }
        });
        Button button_tmonth= (Button) findViewById(R.id.tmonth);
        button_tmonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateContents(CalenderUtil.get_ThisMonth().get(0), CalenderUtil.get_ThisMonth().get(1));
                clear_button_color();
                v.setBackground(gdDefault);
            }
        });

    }

    /**
     * Collects only the direct Button children of btnGroup1 and btnGroup2, so nested buttons are
     * not reset. ImageButton is not a Button subclass, so image buttons are also skipped. Each
     * collected button gets a fresh drawable in the unselected colour.
     */
    public void clear_button_color()
    {
        ArrayList<Button> btnList = new ArrayList<Button>();
        LinearLayout ll = (LinearLayout) ((Activity)context).findViewById(R.id.btnGroup1);
        for (int i =0; i < ll.getChildCount(); i++) {
            View v = ll.getChildAt(i);
            if (v instanceof Button)
                btnList.add((Button)v);
        }
        LinearLayout ll2 = (LinearLayout) ((Activity)context).findViewById(R.id.btnGroup2);
        for (int i =0; i < ll2.getChildCount(); i++) {
            View v = ll2.getChildAt(i);
            if (v instanceof Button)
                btnList.add((Button)v);
        }
        for (int i =0; i< btnList.size(); i++) {
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(0xFF482D62);
            btnList.get(i).setBackground(gradientDrawable);
        }

    }

    /**
     * Replays the last range so the list refreshes when returning from VisitActivity. On first
     * launch, onCreate has already sent the same query, so it is requested twice.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateContents(latest_keyword1, latest_keyword2);
    }

    /**
     * Reads result_list directly, so notifyDataSetChanged after result_list changes makes the
     * ListView re-query count and rows.
     */
    class MyArrayAdapter extends ArrayAdapter {
        public MyArrayAdapter(Context context) {
            super(context, R.layout.activity_visit_list_item);
        }

        @Override
        public int getCount() {
            return result_list.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Reuses a recycled row view when one is given and inflates a new one only otherwise.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.activity_visit_list_item, parent, false);
            }
            Element e = result_list.get(position);
            TextView tv;
            tv = (TextView) v.findViewById(R.id.visit_item_1);
            // Drops the first two characters of sb_date, so a yyyy-MM-dd value shows as yy-MM-dd.
            // A row without an sb_date child yields null here, and substring then throws.
            tv.setText(e.getChildText("sb_date").substring(2));
            tv = (TextView) v.findViewById(R.id.visit_item_4);
            tv.setText(e.getChildText("sb_name"));
            tv = (TextView) v.findViewById(R.id.visit_item_2);
            tv.setText(e.getChildText("sb_pastor"));
            tv = (TextView) v.findViewById(R.id.visit_item_3);
            tv.setText(e.getChildText("sb_subject"));
            return v;
        }
    }

    /**
     * Posts gbcode "9" with the tapped row's sb_code as the keyword. If the reply parses and has
     * at least one child, it starts VisitActivity with that first child as the Serializable
     * "object" extra, plus the row's own fields. Failures, parse errors and empty replies all
     * leave the screen unchanged.
     */
    public void open_visit_info (int position)
    {
        // Declared final so the response callback can read the tapped row after this method
        // returns.
        final Element e = result_list.get(position);
        // Arguments are the fake-SSL flag off, HTTP port 80 and HTTPS port 443.
        AsyncHttpClient client = new AsyncHttpClient(false,80,443);
        client.addHeader("content-type", "application/x-www-form-urlencoded");
        RequestParams params = new RequestParams();
        params.add("churchcode", ch_code);
        params.add("gbcode", "9");
        params.add("keyword", e.getChildText("sb_code"));
        params.setContentEncoding("UTF-8");
        client.post(getResources().getString(R.string.server_url)+"/SearchPersonField.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {}

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    String res_str = new String(response, "UTF-8");
                    SAXBuilder builder = new SAXBuilder();
                    // never load external entities or DTDs
                    builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                    Document doc = builder.build(new StringReader(res_str));
                    // Overwrites the shared root, so it no longer holds the list reply that
                    // processResult parsed.
                    root = doc.getRootElement();
                    if (root == null)
                        return;
                    if (root.getChildren().size() == 0)
                        return;
                    Intent i = new Intent(SimbangActivity.this, VisitActivity.class);
                    // Only the first child is forwarded; any further children in the reply are
                    // ignored.
                    i.putExtra("object", root.getChildren().get(0));
                    i.putExtra("visit_day", e.getChildText("sb_date"));
                    i.putExtra("visit_name", e.getChildText("sb_name"));
                    i.putExtra("visit_pastor", e.getChildText("sb_pastor"));
                    i.putExtra("visit_subject", e.getChildText("sb_subject"));
                    i.putExtra("visit_code", e.getChildText("sb_code"));
                    startActivity(i);
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                } catch (JDOMException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {}

            @Override
            public void onRetry(int retryNo) {}

        });
    }

    /**
     * Stores the range before sending, so onResume replays it even if this request fails. keyword1
     * is the start and keyword2 the end of the range. If requests overlap, whichever reply arrives
     * last fills the list. On failure nothing changes, so the previous rows stay visible.
     */
    void updateContents(String keyword1, String keyword2) {
        latest_keyword1 = keyword1;
        latest_keyword2 = keyword2;

        AsyncHttpClient client = new AsyncHttpClient(false,80,443);
        client.addHeader("content-type", "application/x-www-form-urlencoded");
        RequestParams params = new RequestParams();
        params.add("churchcode", ch_code);
        params.add("gbcode", "26");
        params.add("keyword1", keyword1);
        params.add("keyword2", keyword2);
        params.setContentEncoding("UTF-8");
        // The handler is created on the UI thread, so its callbacks run there, which processResult
        // relies on to update views.
        client.post(getResources().getString(R.string.server_url)+"/SearchPersonDate.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {}

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    String res_str = new String(response, "UTF-8");
                    processResult(res_str);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {}

            @Override
            public void onRetry(int retryNo) {}

        });
    }

    /**
     * Clears result_list before parsing, so a parse error leaves the list empty; the catch blocks
     * notify the adapter and show a toast. On success, every child of the root becomes a row
     * regardless of its element name, and the result_num label shows the row count.
     */
    void processResult (String res) {
        result_list.clear();
        try {
            SAXBuilder builder = new SAXBuilder();
            // never load external entities or DTDs
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Document doc = builder.build(new StringReader(res));
            root = doc.getRootElement();
            if (root == null)
                return;

            // Each child element is added in document order, which sets the order of the rows
            // shown.
            for (int i = 0; i < root.getChildren().size(); i++) {
                result_list.add(root.getChildren().get(i));
            }
            TextView tv = (TextView) findViewById(R.id.result_num);
            // The count is taken after all children are added, so it matches the adapter's
            // getCount.
            tv.setText("검색결과 ("+String.valueOf(result_list.size())+"명 )");
            m_adapter.notifyDataSetChanged();
        } catch (JDOMException e) {
            e.printStackTrace();
            m_adapter.notifyDataSetChanged();
            Toast.makeText(getApplicationContext(), "네트워크 연결 실패", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            m_adapter.notifyDataSetChanged();
            Toast.makeText(getApplicationContext(), "네트워크 연결 실패", Toast.LENGTH_SHORT).show();
        }
    }
}
