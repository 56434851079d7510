/*
 * Shows the attendance records of one date for one prayer name, using XML fetched from the server,
 * and lets the user change the date, switch the prayer name, open a person's details, add
 * attendance and delete the checked records. onCreate reads the church code from preferences,
 * wires the views and asks for the prayer-name list. onResume, the search button and date changes
 * call updateContents, whose response goes to processResult. processResult fills result_list and
 * then filters it into the parallel display_list and check_list that the list adapter reads. The
 * date is kept as the shared strings year_, month_ and day_, and the selected prayer name as
 * pray_name.
 */
package com.telvalia.mission21kr;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class AttendSearchActivity extends FragmentActivity implements AdapterView.OnItemSelectedListener{

    /**
     * Church code stored under "ccode" in the "PREF1" preferences, or an empty string when none is
     * stored; it is sent as churchcode on the search, prayer-list and person requests.
     */
    private String ch_code;
    /**
     * Every child of the last parsed search response, unfiltered, so a spinner change can filter
     * again without a new request.
     */
    private ArrayList<Element> result_list;
    /**
     * Rows of result_list whose PrayName matches pray_name; the adapter's count and rows come from
     * here.
     */
    private ArrayList<Element> display_list;
    private ArrayList<String> pray_list ;
    /**
     * Parallel to display_list: index i holds the checkbox state of display_list row i, so both
     * lists are always cleared and filled together.
     */
    private ArrayList<Boolean> check_list;

    public AttendSearchActivity context;

    private ArrayAdapter<String> adapter_prayname;
    /**
     * Selected prayer name, used both as the filter and as the prayname parameter; it stays null
     * until the prayer list loads or the spinner reports a selection.
     */
    private String pray_name;

    private MyArrayAdapter m_adapter;
    /**
     * Number of delete requests still waiting for a response; a batch adds its size and each
     * response subtracts one.
     */
    private int deleting;

    /**
     * Zero-padded parts of the selected date, joined as year-month-day for display and requests,
     * e.g. month 3 and day 7 are held as "03" and "07".
     */
    String year_ ;
    String month_;
    String day_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendsearch);

        ImageButton toMain = (ImageButton) findViewById(R.id.toMain);
        toMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                // These flags start MainActivity in a fresh task and drop this activity's back
                // stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        context = this;
        SharedPreferences pref = getApplicationContext().getSharedPreferences("PREF1",MODE_PRIVATE);
        ch_code = pref.getString("ccode","");

        result_list = new ArrayList<Element>();
        display_list = new ArrayList<Element>();
        pray_list = new ArrayList<String>();
        check_list = new ArrayList<Boolean>();

        // The adapter holds no data of its own; its count and rows come from display_list and
        // check_list.
        m_adapter = new MyArrayAdapter(getApplicationContext());

        ListView list  = (ListView)findViewById(R.id.search_resuls_list_name);
        list.setAdapter(m_adapter);

        Calendar c = Calendar.getInstance();
        SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat df2 = new SimpleDateFormat("yyyy");
        SimpleDateFormat df3 = new SimpleDateFormat("MM");
        SimpleDateFormat df4 = new SimpleDateFormat("dd");

        // Same zero-padded form that DatePickerFragment.onDateSet writes, so both sources build
        // identical request strings.
        year_ = df2.format(c.getTime());
        month_ = df3.format(c.getTime());
        day_ = df4.format(c.getTime());
        ((TextView)findViewById(R.id.display_date)).setText(df1.format(c.getTime()));

        ImageButton datebtn = (ImageButton)findViewById(R.id.datebtn);
        datebtn.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The picked date comes back through DatePickerFragment.onDateSet, which writes
                // this activity's date fields and searches again.
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(AttendSearchActivity.this.getFragmentManager(), "datePicker");
            }
        });

        Button searchbtn = (Button)findViewById(R.id.attend_search_btn);
        searchbtn.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                updateContents();
            }
        });

        Button addBtn = (Button)findViewById(R.id.addBtn);
        addBtn.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {

                // Hands the selected date and prayer name to GroupActivity; pray_name is null if
                // the prayer list has not loaded yet.
                Intent intent = new Intent(AttendSearchActivity.this, GroupActivity.class);
                intent.putExtra("AddAttendType", "");
                intent.putExtra("attendday", year_ +"-" + month_ +"-" + day_);
                intent.putExtra("prayname", pray_name);
                startActivity(intent);
            }
        });

        Button delBtn = (Button)findViewById(R.id.delBtn);
        delBtn.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v)
            {
                // Checked positions are gathered first because the RecIDs must be read from
                // display_list now, before any delete response can reload the list.
                ArrayList<Integer> toDelete = new ArrayList<Integer>();
                for(int i=0;i<check_list.size();i++)
                {
                    if(check_list.get(i) == true)
                    {
                        toDelete.add(i);
                    }
                }
                // the last request to finish refreshes the list
                deleting += toDelete.size();
                // Each checked row sends its own request. For example, with rows 1 and 4 checked,
                // deleting rises by 2, two POSTs go out, and whichever response arrives second
                // brings the counter to zero and reloads.
                for(int i=0;i<toDelete.size();i++) {
                    attend_for_checked_user(display_list.get(toDelete.get(i)).getChildText("RecID"), i == toDelete.size()-1);
                }
                // The checkboxes are cleared at once, without waiting for the delete responses.
                deselect_all();
            }
        });

        // The spinner adapter wraps pray_list itself, so updatePrayList refills that list and then
        // notifies the adapter.
        adapter_prayname = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,pray_list);
        Spinner spinnerother = (Spinner) findViewById(R.id.spinas01);
        spinnerother.setAdapter(adapter_prayname);
        spinnerother.setOnItemSelectedListener(this);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void  onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions map straight onto display_list because the adapter's rows come from
                // it.
                Element el = display_list.get(position);
                openAttendActivity(el.getChildText("Per_num"));
            }
        });

        // Asynchronous; the first search from onResume may run before this response arrives, while
        // pray_name is still null.
        updatePrayList();

        // Recomputed from the same Calendar instance, so these match the values set above.
        year_  = df2.format(c.getTime());
        month_ = df3.format(c.getTime());
        day_ = df4.format(c.getTime());

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after onCreate on first start as well, and reloads the list when the user returns
        // from GroupActivity or AttendActivity.
        updateContents();
    }

    /**
     * Posts one record id as selectcode to AttendanceDelete.php and ignores the response body;
     * success and failure both count down deleting, so the list reloads even when some deletes
     * fail.
     */
    void attend_for_checked_user(final String record_index,final boolean isLast)
    {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("PREF1",MODE_PRIVATE);
        String ch_code = pref.getString("ccode","");
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.addHeader("content-type", "application/x-www-form-urlencoded");

        RequestParams params = new RequestParams();

        params.add("selectcode", record_index);

        params.setContentEncoding("UTF-8");

        client.post(getResources().getString(R.string.server_url) + "/AttendanceDelete.php", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The handler was created on the main thread, so its callbacks run there and the
                // counter is not changed concurrently.
                if(--deleting == 0) {
                    updateContents();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(getApplicationContext(), "네트워크 연결 실패", Toast.LENGTH_SHORT).show();
                // Each failed request shows its own network-failure toast.
                if(--deleting == 0) updateContents();
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    /**
     * Looks up the person by church and person number and opens AttendActivity with the first
     * child of the response root; an empty response or a failed request opens nothing.
     */
    void openAttendActivity(String person_num)
    {
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.addHeader("content-type", "application/x-www-form-urlencoded");
        RequestParams params = new RequestParams();

        params.add("churchcode", ch_code);
        params.add("personcode", person_num);
        params.setContentEncoding("UTF-8");

        client.get(getResources().getString(R.string.server_url) + "/SearchPersonNumber.php", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    org.jdom2.Document jdomDoc = null;
                    org.jdom2.Element root = null;

                    SAXBuilder saxBuilder = new SAXBuilder();
                    String responseString = new String(responseBody, "UTF-8");
                    jdomDoc = saxBuilder.build(new StringReader(responseString));
                    root = jdomDoc.getRootElement();

                    // A root with no children means no matching person, so nothing opens.
                    if (root == null || root.getChildren().isEmpty())
                        return;

                    final Intent intent = new Intent(AttendSearchActivity.this,AttendActivity.class);
                    // The JDOM Element travels as a Serializable extra, so AttendActivity receives
                    // a copy of it.
                    intent.putExtra("object", root.getChildren().get(0));
                    startActivity(intent);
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

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }


    /**
     * Loads the prayer names for this church into pray_list, taking the CodeSValue text of each
     * child of the response root.
     */
    void updatePrayList()
    {
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.addHeader("content-type", "application/x-www-form-urlencoded");
        RequestParams params = new RequestParams();

        params.add("churchcode", ch_code);
        params.setContentEncoding("UTF-8");

        client.get(getResources().getString(R.string.server_url) + "/getPrayList.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {

                    org.jdom2.Element list = null;

                    SAXBuilder saxBuilder = new SAXBuilder();

                    list = saxBuilder.build(new StringReader(new String(responseBody, "UTF-8"))).getRootElement();
                    if (list == null)
                        return;

                    // Cleared before refilling so that repeated calls do not duplicate entries.
                    pray_list.clear();
                    for(int i=0;i<list.getChildren().size();i++)
                    {
                        Element el = list.getChildren().get(i);
                        String s = el.getChildText("CodeSValue");
                        // Children without a CodeSValue element are skipped.
                        if(s!=null)
                            pray_list.add(s);
                    }
                    // The first name becomes the default filter; an empty response leaves
                    // pray_name unchanged.
                    if(pray_list.size()>0)
                        pray_name = pray_list.get(0);
                    adapter_prayname.notifyDataSetChanged();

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

            @Override
            public void onStart() {
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }
    /**
     * Requests the attendance list for the selected date and prayer name and shows the date at
     * once, before the response arrives.
     */
    void updateContents()
    {
        String search_val = year_ +"-" + month_ +"-" + day_;
        ((TextView)findViewById(R.id.display_date)).setText(search_val);

        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.addHeader("content-type","application/x-www-form-urlencoded");
        RequestParams params = new RequestParams();
        params.add("churchcode", ch_code);
        // The same date string goes in both keyword1 and keyword2.
        params.add("keyword1", search_val);
        params.add("keyword2", search_val);
        params.add("prayname",pray_name);
        params.setContentEncoding("UTF-8");
        client.post(getResources().getString(R.string.server_url) + "/SearchAttendList.php",params,new AsyncHttpResponseHandler(){
            @Override
            public void onStart()
            {
            }
                @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
                try {
                    // Response bytes are decoded as UTF-8 before parsing.
                    processResult(new String(responseBody, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){

            }
            @Override
            public void onRetry(int retryNo){

            }
        });
    }


    /**
     * Parses the XML, replaces result_list with the root's children, refilters into display_list
     * and check_list by pray_name, then redraws.
     */
    void processResult(String str_data)
    {
        org.jdom2.Element indata = null;
        SAXBuilder saxBuilder = new SAXBuilder();
        try{
            indata = saxBuilder.build(new StringReader(str_data)).getRootElement();
            if(indata==null)return;
            // Lists are cleared only after a successful parse, so a malformed response leaves the
            // previous results on screen.
            result_list.clear();

            for(int i=0;i<indata.getChildren().size();i++)
            {
                result_list.add(indata.getChildren().get(i));
            }

            display_list.clear();
            check_list.clear();

            for(int i=0;i<result_list.size();i++)
            {
                // Exact match on PrayName; rows for other prayer names stay in result_list but are
                // hidden.
                if(result_list.get(i).getChildText("PrayName").equals(pray_name))
                {
                    display_list.add( result_list.get(i));
                    // Added in step with display_list to keep the two lists index-aligned.
                    check_list.add(false);
                }
            }

            refresh();


        }
        catch(JDOMException e)
        {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // A position of -1 means no selection, so the filter is left as it was.
        if(pos == -1 ) return;

        // Changing the prayer name refilters the cached result_list locally, with no new request;
        // the compareTo test matches exactly like equals in processResult.
        pray_name = pray_list.get(pos);


        display_list.clear();
        check_list.clear();
        for(int i=0;i<result_list.size();i++)
        {
            if(result_list.get(i).getChildText("PrayName").compareTo(pray_name)==0)
            {
                display_list.add( result_list.get(i));
                check_list.add(false);
            }
        }
        refresh();

    }
    public void onNothingSelected(AdapterView<?> parent) {
        //Another interface callback
    }


    /**
     * Notifies the adapter and switches between the no-data header and the header that shows the
     * selected date and prayer name.
     */
    void refresh()
    {
        m_adapter.notifyDataSetChanged();
        if(display_list.size()==0)
        {
            ((LinearLayout)findViewById(R.id.header_no_data)).setVisibility(View.VISIBLE);
            ((LinearLayout)findViewById(R.id.header)).setVisibility(View.GONE);
        }
        else
        {
            ((LinearLayout)findViewById(R.id.header_no_data)).setVisibility(View.GONE);
            LinearLayout header = ((LinearLayout)findViewById(R.id.header));
            header.setVisibility(View.VISIBLE);
            ((TextView)header.findViewById(R.id.header_date)).setText(year_ +"-" + month_ +"-" + day_);
            ((TextView)header.findViewById(R.id.header_pray)).setText(pray_name);
        }

    }

    /**
     * getCount reads display_list, so the empty internal list of the superclass is never used;
     * getView inflates activity_attend_search_list_item rather than the layout passed to the
     * constructor.
     */
    class MyArrayAdapter extends ArrayAdapter {

        public MyArrayAdapter(Context context) {
            super(context, R.layout.activity_search_list_item);
        }

        public int getCount() {
            return display_list.size();
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row is reused and only its contents are rebound.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(
                        R.layout.activity_attend_search_list_item, parent, false);

            }
            TextView text_name = (TextView) convertView.findViewById(R.id.attend_item_name);
            TextView text_pray_name = (TextView) convertView.findViewById(R.id.attend_item_prayname);
            TextView text_date = (TextView) convertView.findViewById(R.id.attend_item_date);
            final CheckBox chkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
            // State comes from check_list because a recycled row still shows the checkbox state of
            // the row it last displayed.
            chkbox.setChecked(check_list.get(position));
            // A new listener is set on each bind so it captures the row's current position.
            chkbox.setOnClickListener(new CheckBox.OnClickListener() {
                public void onClick(View v) {
                    // Flips the stored flag, then mirrors it onto the box so the view and
                    // check_list agree.
                    check_list.set(position,!check_list.get(position));
                    chkbox.setChecked(check_list.get(position));
                }
            });
            Element el = display_list.get(position);

            text_name.setText(el.getChildText("Per_name"));
            text_pray_name.setText(el.getChildText("PrayName"));
            text_date.setText(el.getChildText("attendDay"));

            return convertView;
        }
    }

    /**
     * Sets every flag in check_list to false and reattaches a new adapter so the visible rows
     * redraw unchecked; with an empty check_list nothing is done.
     */
    public void deselect_all()
    {
        ListView list  = (ListView)findViewById(R.id.search_resuls_list_name);
        for(int i=0;i<check_list.size();i++)
        {
            check_list.set(i,false);
            m_adapter = new MyArrayAdapter(getApplicationContext());
            list.setAdapter(m_adapter);
        }
    }
    /**
     * Date dialog whose result is written into the hosting activity's fields, so the host must be
     * an AttendSearchActivity.
     */
    public static class DatePickerFragment extends DialogFragment implements
            DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            // The dialog always opens on today's date, not on the date currently selected.
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            AttendSearchActivity context =(AttendSearchActivity)getActivity();
            context.year_ = String.valueOf(year);
            // DatePicker months start at 0, so 1 is added before padding: March arrives as 2,
            // becomes 3 and is stored as "03"; day 7 becomes "07", while day 15 stays "15".
            month=month + 1;
            if(month<10)
            {
                context.month_ = "0"+String.valueOf(month);
            }
            else
            {
                context.month_ = String.valueOf(month);
            }
            if(day<10)
            {
                context.day_ = "0"+String.valueOf(day);
            }
            else
            {
                context.day_ = String.valueOf(day);
            }

            // Searches again for the new date with the current prayer name.
            context.updateContents();

        }
    }

}
