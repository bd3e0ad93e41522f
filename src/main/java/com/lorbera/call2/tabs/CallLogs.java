/*
 * Shows recent calls in one of three pages chosen by buttons at the top: the app's own call
 * records (Call2), the handset's system call log, or a per-number frequency ranking built from the
 * app's records. The static sPage keeps the chosen page across instances. onResume rebuilds that
 * page, and onClick switches only when a different page is picked. Each page sets the button
 * selection and replaces the list adapter. Tapping a row calls the number shown in it, and each
 * row's button opens DetailsContactView with extras that depend on the page.
 */
package com.lorbera.call2.tabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbera.call2.R;
import com.lorbera.call2.core.TabWidget;
import com.lorbera.call2.views.DetailsContactView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class CallLogs extends Activity implements View.OnClickListener {
	private ListView lv;
	/**
	 * Rows for the Handset and Frequent pages. FrequentAdapter reads this field directly by
	 * position, so it must stay the same list object that was handed to the adapter.
	 */
	private ArrayList<frequentData> topList;
	/**
	 * Set by getHandset from the system call log and by getCall2 from the app database.
	 */
	private Cursor recentCursor;
	/**
	 * Only getCall2 assigns this, so it stays null until the Call2 page has been shown once.
	 */
	private CursorAdapter recentAdapter;
	private ArrayAdapter <frequentData> topAdapter;
	/**
	 * Columns requested from the system call log by getHandset.
	 */
	private final String[] projectionHandset = {
			android.provider.CallLog.Calls._ID, 
			android.provider.CallLog.Calls.CACHED_NAME, 
			android.provider.CallLog.Calls.DATE, 
			android.provider.CallLog.Calls.DURATION, 
			android.provider.CallLog.Calls.NUMBER };
	// Variables telling which page is currently active
	public static String sPage = "Call2";
	
	// Buttons at the top
	private Button call2Button;
	private Button frequentButton;
	private Button handsetButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById below, or the lookups return null.
		setContentView(R.layout.recents);
		
		// Find the list view by ID
		lv = (ListView) findViewById(R.id.mylist2);
		
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setTextFilterEnabled(true);
		lv.setClickable(false);
		lv.setEnabled(true);
		// Set onItemClickListener. Call the phone number shown in the clicked row.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView <?> parent, View view,
					int position, long id) {
				
				// The number is read from the row's view rather than from adapter data, so this
				// works for both adapters, since both fill numberRecents.
				TextView tv = (TextView) view.findViewById(R.id.numberRecents);
				String phonenumber = tv.getText().toString();
				
				Keypad.callToNumber(phonenumber, null, null, true);
			}
		});
		
		// Set click listeners
		call2Button = (Button) findViewById(R.id.tabButtonCall2);
		// All three page buttons share this activity's onClick.
		call2Button.setOnClickListener(this);

		handsetButton = (Button) findViewById(R.id.tabButtonHandset);
		handsetButton.setOnClickListener(this);
		
		frequentButton = (Button) findViewById(R.id.tabButtonFrequent);
		frequentButton.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		TabWidget.needBack = false;
		
		// The page is rebuilt on every resume. Any sPage value other than "Call2" or "Handset"
		// falls through to the Frequent page.
		if (sPage.equals("Call2")) 
			getCall2();
		else if (sPage.equals("Handset"))
			getHandset();
		else
			getFrequent();

		// To be certain that the list view is updated, notifyDataSetChanged.
		if(recentAdapter != null){
			synchronized (recentAdapter) {
				recentAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Builds one row per distinct number from all app call records, counting occurrences and
	 * summing cost. It then sorts the rows by count, highest first, and keeps 25. Each record is
	 * matched against the list by a linear search.
	 */
	private void getFrequent() {
		TabWidget.callDatabase.open();
		
		sPage = "Frequent";
		topList = new ArrayList <frequentData>();
		frequentButton.setSelected(true);
		handsetButton.setSelected(false);
		call2Button.setSelected(false);

		// Find the top 25 numbers in recent calls
		Cursor c1 = TabWidget.callDatabase.fetchCalls();
		// Ties the cursor's lifecycle to this activity.
		startManagingCursor(c1);

		// Get necessary columns' indexes
		int idKey = c1.getColumnIndex("_id");
		int numberKey = c1.getColumnIndex("number");
		int dateKey = c1.getColumnIndex("date");
		int durationKey = c1.getColumnIndex("duration");
		int costKey = c1.getColumnIndex("cost");

		while (c1.moveToNext()) {
			frequentData fd = new frequentData();

			fd.number = c1.getString(numberKey);
			fd.id = c1.getString(idKey);
			fd.cost = c1.getFloat(costKey);
			
			// A result of 0 means no contact matches the number, so the unknown-name string is
			// used.
			int contId = TabWidget.callDatabase.findContactNumber(fd.number);
			if (contId == 0)
				fd.name = getResources().getString(R.string.communicate_unknown);
			else {
				Cursor c = TabWidget.callDatabase.contactCursor(contId);
				c.moveToNext();
				
				String firstname = c.getString(
						c.getColumnIndex("firstname")); 
				String lastname = c.getString(
						c.getColumnIndex("lastname"));
				c.close();
				// The contact's name is shown as first name, then a space, then last name.
				fd.name = firstname + " " + lastname;
			}

			// If the top list contains the number already, add one the
			// counter
			// If not, add number and set counter to 1
			int l = 0;
			int idx = -1;
			for (frequentData d : topList) {
				if (d.number.equals(fd.number)) {
					// A repeated number updates the existing entry. For example, three records
					// with costs 0.5, 1.0 and 0.25 end as count 3 and cost 1.75. The entry keeps
					// the id of the first record the cursor returned.
					topList.get(l).count++;
					topList.get(l).cost += fd.cost;
					idx = l;
					break;
				}
				++l;
			}
			if (idx == -1) {
				// Date and duration are set only for a number's first record, so later records for
				// the same number never change them.
				fd.date = c1.getString(dateKey);
				fd.duration = c1.getString(durationKey);
				topList.add(fd);
			}
		}
		Log.d("LIST", "List size: " + topList.size() + " " + c1.getCount());
		
		// Sort the list by the occurrence
		Collections.sort(topList, new frequentData());

		// Trim the list to 25 entries
		if (topList.size() > 25) {
			// Drops from the tail, which holds the least frequent numbers after the sort.
			while (topList.size() > 25)
				topList.remove(topList.size() - 1);
		}

		// Update the adapter
		topAdapter = new FrequentAdapter(this, topList, false, true);
		lv.setAdapter(topAdapter);
	}
	
	/**
	 * Lists up to 25 entries from the system call log in its default sort order, which is newest
	 * first.
	 */
	private void getHandset() {
		sPage = "Handset";
        handsetButton.setSelected(true);
        frequentButton.setSelected(false);
        call2Button.setSelected(false);

        // Get recent calls from handsets logs
        recentCursor = getContentResolver().query(
                CallLog.Calls.CONTENT_URI, projectionHandset, null, null,
                CallLog.Calls.DEFAULT_SORT_ORDER);
        
        startManagingCursor(recentCursor);
        Log.d("SIZE", "Size: " + recentCursor.getCount() + " Column count: " + recentCursor.getColumnCount());

        topList = new ArrayList <frequentData>();
        
        int id = recentCursor.getColumnIndex(CallLog.Calls._ID);
        int date = recentCursor.getColumnIndex(CallLog.Calls.DATE);
        int number = recentCursor.getColumnIndex(CallLog.Calls.NUMBER);
        int duration = recentCursor.getColumnIndex(CallLog.Calls.DURATION);
        
        while ( recentCursor.moveToNext() ) {

            // Create new frequentData
            frequentData f = new frequentData();
            f.id = recentCursor.getString(id);
            f.number = recentCursor.getString(number);
            // The name comes from the app's database lookup, not from the log's cached name
            // column.
            f.name = TabWidget.callDatabase.getNameByNumber(f.number);
            f.date = recentCursor.getString(date);
            f.duration = recentCursor.getString(duration);
            
            // Check if number is hidden
            if (f.number.equals("-1") || f.number.equals("-2"))
            	f.number = "";
            
            // Put new data to the list
            topList.add(f);
            // Stops once 25 rows are collected, even if the log holds more.
            if (topList.size() >= 25)
            	break;
        }

        // Update the adapter
        topAdapter = new FrequentAdapter(this, topList, true, false);
        lv.setAdapter(topAdapter);
	}
	
	/**
	 * Closes the cursor of the adapter being replaced before fetching a new one. It runs on every
	 * resume of this page.
	 */
	private void getCall2(){
        sPage = "Call2";
        call2Button.setSelected(true);
        handsetButton.setSelected(false);
        frequentButton.setSelected(false);

        // Get last 25 calls from call2; the cursor of the page shown before is closed first
        if (recentAdapter != null)
        	recentAdapter.getCursor().close();
        recentCursor = TabWidget.callDatabase.fetchCalls("25");

        // Update the adapter
        recentAdapter = new RecentsCursorAdapter(this, recentCursor);
        lv.setAdapter(recentAdapter);
	}

	/**
	 * An inner class, so the field initializer can call the enclosing activity's getResources().
	 * It is also its own comparator, which is why the sort creates a throwaway instance.
	 */
	class frequentData implements Comparator<frequentData> {
		/**
		 * Starts at 1 because a new entry stands for its first occurrence.
		 */
		public int count = 1;
		public String id = "0";
		public String name = getResources().getString(
				R.string.communicate_unknown);
		public String number = "";
		public String date = "";
		public float cost = 0f;
		public String duration = "";

		public frequentData() {

		}

		/*
		 * Inverted compare by call count, so that sorting puts the most
		 * frequent numbers first. Overrides Comparator.compare().
		 */
	    @Override
	    public int compare(frequentData first, frequentData second) {
	        // if the count is the same, return 0, else return 1 if first is smaller
	        // or -1 if second is smaller
	        return (first.count < second.count ? 1 : (first.count > second.count ? -1 : 0));
	    }
	}


	/**
	 * Binds app call records to rows. The cursor must supply the _id, number and date columns.
	 */
	protected class RecentsCursorAdapter extends CursorAdapter {
		private LayoutInflater rInflater;

		public RecentsCursorAdapter(Context context, Cursor c) {
			super(context, c);
			rInflater = LayoutInflater.from(context);
		}

		@Override
		public void bindView(View view, Context context, final Cursor cursor) {
			
			// Buttons
			Button rb = (Button) view.findViewById(R.id.buttonRecents);

			// TextViews
			TextView nameView = (TextView) view.findViewById(R.id.nameRecents);
			TextView numberView = (TextView) view
					.findViewById(R.id.numberRecents);

			// Set button tag
			final int _id = cursor.getInt(cursor.getColumnIndex("_id"));
			rb.setTag(_id);
			
			String number = cursor.getString(cursor.getColumnIndex("number"));
	        
	        int contactId = TabWidget.callDatabase.findContactNumber(number);
	        if (contactId == 0) {
	        	nameView.setText(getResources().getString(R.string.communicate_unknown));
	        	numberView.setText(number);
	        } else if (contactId != 0) {
	        	Cursor contactCur = TabWidget.callDatabase.contactCursor(contactId);
	        
	        	// A null contact cursor leaves both name and number blank.
	        	if (contactCur == null){
	        		nameView.setText("");
	        		numberView.setText("");
	        		Log.e("CURSOR", "Cursor is empty or contact doesn't exist in database");
	        		// The row still gets its date, time and button listener below.
	        	} else {
	        	
	        	contactCur.moveToNext();
	        	
	        	String firstname = contactCur.getString(
	        			contactCur.getColumnIndex("firstname")); 
	        	String lastname = contactCur.getString(
	        			contactCur.getColumnIndex("lastname"));
	        	contactCur.close();
	        	String contactName = firstname + " " + lastname;
	        	nameView.setText(contactName);
	        	numberView.setText(number);
	        	}
	        } 

			// TextViews
			TextView textDate = (TextView) view
					.findViewById(R.id.recents_item_date);
			TextView textDuration = (TextView) view
					.findViewById(R.id.recents_item_duration);

			String date = cursor.getString(cursor
					.getColumnIndex("date"));
			// The date is a millisecond count stored as a string. A null date becomes 0, but the
			// fixed fallback texts below are shown instead.
			long d = date == null ? 0 : Long.parseLong(date);
			Date dates = new Date(d);
			// For calculating date
			if (date != null) {
				DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
				// The recents_item_duration view receives the calendar date, and recents_item_date
				// receives the time of day.
				textDuration.setText(dateFormat.format(dates.getTime()));
			} else
				textDuration.setText("01/01/2001");

			// For calculating time
			if (date != null) {
				DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
				textDate.setText(dateFormat.format(dates.getTime()));
			} else
				textDate.setText("00:00:00");

			// Button listener
			rb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent i = new Intent(getParent(),
							DetailsContactView.class);
					i.putExtra("number_id", Integer.toString(_id));
					// FLAG_ACTIVITY_NO_HISTORY keeps the details screen out of the back stack once
					// it is left.
					i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(i);
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return rInflater.inflate(R.layout.recents_item, null);
		}
	}

	/**
	 * handset chooses which extras the row button sends. noAddingCont adds the no_adding extra.
	 */
	protected class FrequentAdapter extends ArrayAdapter <frequentData> {
		private LayoutInflater rInflater;
		private boolean handset = false;
		private boolean noAddingCont = false;

		public FrequentAdapter(Context context, ArrayList <frequentData> items,
				boolean isHandset, boolean noAdding) {
			super(context, R.layout.recents_item, items);
			rInflater = LayoutInflater.from(context);
			handset = isHandset;
			noAddingCont = noAdding;
		}

		@Override
		public View getView(final int pos, View globview, ViewGroup group) {
			// Inflates a new view on every call instead of reusing globview, so each row's button
			// gets a listener bound to its own position.
			View view = rInflater.inflate(R.layout.recents_item, group, false);
			
			// TextViews
			TextView nameView = (TextView) view
					.findViewById(R.id.nameRecents);
			TextView numberView = (TextView) view
					.findViewById(R.id.numberRecents);
			TextView durationView = (TextView) view
					.findViewById(R.id.recents_item_duration);
			TextView dateView = (TextView) view
					.findViewById(R.id.recents_item_date);
			final Button rb = (Button) view
					.findViewById(R.id.buttonRecents);
			
			// Get data
			String number = topList.get(pos).number;
			String name = topList.get(pos).name;
			String date = topList.get(pos).date;
			// An empty date is read as 0 and left to the length check below.
			long d = date == null || date.length() == 0 ? 0 : Long.parseLong(date);
			Date dates = new Date(d);
			
			// For calculating time
			if (date != null) {
				DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
				dateView.setText(dateFormat.format(dates.getTime()));
			} else 
				dateView.setText("00:00:00");
			
			// For calculating date
			if (date != null) {
				// A date of five characters or fewer, including an empty one, leaves the layout's
				// text in this view.
				if (date.length() > 5)
				{
					DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
					durationView.setText(dateFormat.format(dates.getTime()));
				}
			} else 
				durationView.setText("1/1/11");
			// Handset names come from getNameByNumber and may be null or empty, so the
			// unknown-name string replaces them.
			if (name == null || name.length() < 1)
				name = getResources().getString(
						R.string.communicate_unknown);
			nameView.setText(name);
			numberView.setText(number);
			
			// Set button tag
			rb.setTag(pos);
			
			// Button listener
			rb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent i = new Intent(getParent(),
							DetailsContactView.class);
					
					// Parses the tag back into an index into topList.
					final int id = Integer.parseInt(rb.getTag().toString());
					Log.d("ID", "ID: " + topList.get(id).id);
					
					if (handset){
						i.putExtra("contact_top", "yes");
						i.putExtra("id", topList.get(id).id);
						i.putExtra("date", topList.get(id).date);
						i.putExtra("name", topList.get(id).name);
						i.putExtra("number", topList.get(id).number);
						i.putExtra("duration", topList.get(id).duration);
					} else
						i.putExtra("number_id", topList.get(id).id);
					
					if (noAddingCont)
						i.putExtra("no_adding", "yes");
					i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(i);
				}
			});
			
			return view;
		}
	}

	/**
	 * Clicking the button of the page already shown does nothing. Only onResume reloads the
	 * current page.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.tabButtonCall2:
			if (!sPage.equals("Call2"))
		        getCall2();
			break;

		case R.id.tabButtonHandset:
			if (!sPage.equals("Handset"))
		        getHandset();
			break;

		case R.id.tabButtonFrequent:
			if (!sPage.equals("Frequent"))
				getFrequent();
			break;
		}
	}
}
