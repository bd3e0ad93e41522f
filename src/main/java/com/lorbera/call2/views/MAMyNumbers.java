package com.lorbera.call2.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lorbera.call2.R;
import com.lorbera.call2.core.TabWidget;

/**
 * Lists the user's own numbers from the call database. At most one of them is marked as current;
 * its _id is kept under "currentNumberId" in the "Call 2 preferences" store.
 */
public class MAMyNumbers extends Activity {
    
    // Adapter for the cursor
    private CursorAdapter numberAdapter;
    
    // Used for tracking the last selected number
    private RadioButton oldSelected;    
    
    // Stores the id of the current number
    private int current_number;    
    
    // The button for adding a new number
    private Button addNewButton;
    
    private Cursor numberCursor;
    
    private TelephonyManager telephonyManager;
    
    private String userNumber;
    
    public boolean listIsEmpty = true;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mynumbers);
        
        // Get the user phone number
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // This can be null or empty on devices that do not report the line number. It is only
        // passed on to AddNumber as an extra.
        userNumber = telephonyManager.getLine1Number();
        
        ListView lv = (ListView) findViewById(R.id.mylist);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setTextFilterEnabled(true);       
        lv.setClickable(true);
        lv.setEnabled(true);
        
        // Opening the database connection
        TabWidget.callDatabase.open(); 
        
        // Loading my numbers from the database
        numberCursor = TabWidget.callDatabase.fetchUserNumbers();
        // The activity manages this cursor's lifecycle. onResume still requeries it explicitly
        // through the adapter.
        startManagingCursor(numberCursor);
        numberAdapter = new NumbersCursorAdapter(this, numberCursor);
        lv.setAdapter(numberAdapter);
        
        // Getting the number of the entries to check if the list is empty
        Log.i(getClass().getSimpleName(), "On Create. Cursor " + numberCursor.getCount());
        // After setAdapter the list count equals the cursor's row count.
        if(lv.getCount() > 0)
        {
        	listIsEmpty = false;
        	Log.i(getClass().getSimpleName(), "On Create. The list is NOT empty " + lv.getCount());
        }
        else
        {
        	// With no numbers left, the stored selection is dropped so it cannot point at a
        	// deleted row.
        	SharedPreferences namePref = getSharedPreferences("Call 2 preferences", MODE_PRIVATE);
        	if (namePref.contains("currentNumberId")) {
    			SharedPreferences.Editor ed = namePref.edit(); //Nothing saved in the prefs, when the list is empty
    			ed.remove("currentNumberId");
    			ed.commit();
    		}
        }
        
        // Setting OnItemClickListener for the list
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Firing the intent for the ModifyNumber activity
				Intent in = new Intent(MAMyNumbers.this,
						ModifyNumber.class);
				
				// Reusing the activity if it is already in the stack
				in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// For a CursorAdapter the id is the row's _id column. It is narrowed to int
				// because ModifyNumber receives it as "numberId".
				in.putExtra("numberId", (int) id);
				startActivity(in);
			}
		});

        // Adding the callbacks to the BUTTONS
      
        addNewButton = (Button) findViewById(R.id.buttonAddNew);

        addNewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Firing the intent for the AddNumber activity
                Intent i = new Intent(MAMyNumbers.this, AddNumber.class);

                // Not keeping the new activity in the history stack
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                // Adding information to the intent, that it is from the MY tab
                i.putExtra("my_namber", "yes");
                // Extra keys are matched by exact string, so they stay spelled as they are.
                i.putExtra("detault_number", userNumber);
                // Starting the activity
                startActivity(i);
            }
        });
        
        

    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Requering the numberCursor to avoid a possible values' outdating
        Log.i(getClass().getSimpleName(), "On Resume. Before REQUERY. The list is  " + numberCursor.getCount());
        // The adapter's cursor is numberCursor, so both log lines show its count. This picks up
        // rows added or changed in AddNumber or ModifyNumber.
        numberAdapter.getCursor().requery();
        Log.i(getClass().getSimpleName(), "On Resume. After REQUERY. The list is  " + numberCursor.getCount());
    }
    
    

    /**
     * 
     * Adding a credit through web browser
     */
    private void addCredit() {

        SharedPreferences settings = getSharedPreferences("Call 2 preferences", MODE_PRIVATE);
        String accountNumber = settings.getString("account_number", "");
        // The account number is appended as stored. If none is saved, the acc parameter is empty.
        String addCreditUrl = new StringBuilder("https://www.phone-credit.example/iphone/trans_choice.cfm?acc=").
            append(accountNumber).toString();
        
        Intent intent = new Intent(
                android.content.Intent.ACTION_VIEW, Uri
                        .parse(addCreditUrl));
        startActivity(intent);

    }
    
    /**
     * Handling the pressing the MENU button. Creating a MENU.
     * 
     * @param menu
     * @return boolean
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // This method runs every time the menu opens. Clearing first keeps items from being added
        // again on each open.
        menu.clear();
        menuInflater.inflate(R.menu.contextmenu, menu);
        return true;
    }

    /**
     * Handling the pressing the MENU button.
     * 
     * @param item
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("ITEM", "Item: " + item.getItemId());
        Intent intent;
        // Unknown item ids are still reported as handled.
        switch (item.getItemId()) {
        case R.id.contextMenuText1: {
            intent = new Intent(this, TabWidget.class);
            intent.putExtra("menu_call", true);
            // Returns to an existing TabWidget and closes the activities above it instead of
            // stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            break;
        }
        
        case R.id.contextMenuText2: {
            addCredit();
            break;
        }

        }
        return true;
    }

    
    
    /**
     * 
     * Class for a cursor adapter for this ListView
     *
     */
    protected class NumbersCursorAdapter extends CursorAdapter {

        /**
         * Binds each row to a title, a number and a radio button. Only one button in the list
         * should appear checked.
         */
        private LayoutInflater rInflater;

        /**
         * 
         * Constructor
         * 
         * @param context
         * @param c
         */
        public NumbersCursorAdapter(Context context, Cursor c) {
            super(context, c);
            rInflater = LayoutInflater.from(context);

        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            TextView title = (TextView) view.findViewById(R.id.title);
            TextView number = (TextView) view.findViewById(R.id.number);

            int numberId = cursor.getInt(cursor
                    .getColumnIndex("_id"));
            String titleStr = cursor.getString(cursor
                    .getColumnIndex("title"));
            String numberStr = cursor.getString(cursor
                    .getColumnIndex("number"));

            title.setText(titleStr);
            number.setText(numberStr);

            // Using SharedPreferences to find the selected number
            SharedPreferences numberPref = getSharedPreferences("Call 2 preferences", MODE_PRIVATE);
            // This is read again for every bound row, so a click elsewhere shows up the next time
            // a row is rebound. A missing key gives 0, which is compared like any other id.
            current_number = numberPref.getInt("currentNumberId", 0);
            
            // Creating the radio button and setting its state depending on
            // some previously saved value
            final RadioButton rb = (RadioButton) view
                    .findViewById(R.id.radioButton1);

            // Setting the checked state of the button depending on the user pref
            
          
            if (current_number == numberId) {
                // The ListView recycles row views, so a button may still carry another row's
                // state. Both branches are needed to reset it on every bind.
                rb.setChecked(true);
                oldSelected = rb;
            } else {
                rb.setChecked(false);
            }

            // Checking if there is only one element in the list to check the
            // button automatically
            if (numberAdapter.getCount() == 1) {
                // A single number is always selected and saved as current, even if the stored id
                // pointed elsewhere.
                rb.setChecked(true);
                oldSelected = rb;
                current_number = numberId;
                // Storing the selected number in the SharedPreferences
        	    SharedPreferences namePref = getSharedPreferences("Call 2 preferences", MODE_PRIVATE);
        	    SharedPreferences.Editor ed = namePref.edit();
        	    ed.putInt("currentNumberId", current_number);
        	    ed.commit();
            }

            // Setting the id of the name in the tag so it can be used later.
            rb.setTag(Integer.valueOf(numberId));

            // A new listener replaces the one left from the row this view showed before.
            rb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Storing the selected number in the SharedPreferences
            	    SharedPreferences namePref = getSharedPreferences("Call 2 preferences", MODE_PRIVATE);
            	    SharedPreferences.Editor ed = namePref.edit();
            	    ed.putInt("currentNumberId",  Integer.parseInt(rb.getTag().toString()));
                    ed.commit();
                    
                    rb.setChecked(true);
                    
                    // oldSelected is null when no bound row matched the stored id. Clicking the
                    // already checked button leaves it checked.
                    if (oldSelected != null) {
                        if (oldSelected != rb) {
                            oldSelected.setChecked(false);
                        }
                    }
                    oldSelected = rb;

                }
            });

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated without a parent; the list attaches the view itself.
            return rInflater.inflate(R.layout.mynumbers_item, null);
        }

    }

}
