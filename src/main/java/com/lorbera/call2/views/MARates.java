package com.lorbera.call2.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorbera.call2.GuiUtils;
import com.lorbera.call2.R;
import com.lorbera.call2.core.DataRequest;
import com.lorbera.call2.core.TabWidget;
import com.lorbera.call2.model.CountryListItemObject;
import com.lorbera.call2.model.Rate;
import com.lorbera.call2.model.RateListItemContainer;
import com.lorbera.call2.model.SectionListItemInterface;
import com.lorbera.call2.model.SeparatedListAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Country rate list, indexed by first letter. Rates come from the database cache when the same
 * number was used last time and the cache holds more than one rate. Otherwise they come from the
 * backend, which also rewrites the cache.
 */
public class MARates extends Activity {

    private ArrayList<String> countryDetails;
    private ArrayList<String> countryRateDetails;
    private List<Rate> ratesList;
    private ListView listView;
    private String accountNumber;
    
    /**
     * Static, so it outlives this activity. If an intent has no "currentNumber", the value from an
     * earlier instance, or null, is used.
     */
    private static String ANumber;
    private RateListItemContainer<CountryListItemObject> countries;
    private ProgressDialog dialog;
    private String error;
    private Bundle extras;
    /**
     * Points at the most recently created instance. The refresh menu item acts through it.
     */
    public static MARates myself;
    private SharedPreferences settings;
    
	//Letters popup
	/** The relative layout where the stuff is put */
	private RelativeLayout rlLetter;
	private TextView tvLetter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_rates);
        MARates.myself = this;
        
        initializeValues();
        
        if (extras.containsKey("currentNumber")) {
            MARates.ANumber = extras.getString("currentNumber");
            Log.i("number", "The current number is: " + MARates.ANumber);
        }

        // Must run after ANumber is set, because loadList compares it with the saved "oldNumber".
        loadList();     
        
        /**
 		 * Setting up the onScrollListener for the indexed list
 		 */
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
 			// Last visible position when the scroll state last changed. onScroll compares it with
 			// the current one to tell the scroll direction.
 			private int lastVisibleItemVar;

 			@Override
 			public void onScrollStateChanged(AbsListView view, int scrollState) {
 				lastVisibleItemVar = view.getLastVisiblePosition();

 				// Showing the letter only while the list is being scrolled
 				if (scrollState == SCROLL_STATE_FLING
 						|| scrollState == SCROLL_STATE_TOUCH_SCROLL) {

 					// Turn on the letter
 					rlLetter.setVisibility(View.VISIBLE);

 				} else {
 					// Idle state hides the letter. Only touch scrolling and flinging show it.
 					rlLetter.setVisibility(View.INVISIBLE);
 				}
 			}

 			@Override
 			public void onScroll(AbsListView view, int firstVisibleItem,
 					int visibleItemCount, int totalItemCount) {

 				// If there are items in the list
 				if (totalItemCount > 0) {
 					// Updating the letter only while it is shown
 					if (rlLetter.getVisibility() == View.VISIBLE) {
 						// Global positions (all the items)
 						int firstVisibleItemMy = view.getFirstVisiblePosition();
 						int lastVisibleItem = view.getLastVisiblePosition();
 						Log.i("MARates", "Global: " + lastVisibleItemVar + ", local: " + lastVisibleItem);
 						// If this is true the user scrolls down
 						if (lastVisibleItemVar < lastVisibleItem) {
 							// Scrolling down shows the letter of the bottom visible item;
 							// scrolling up shows that of the top one.
 							tvLetter.setText(view.getItemAtPosition(lastVisibleItem).toString().charAt(0) + "");
 						}
 						// If this is true the user scrolls up
 						else if (lastVisibleItemVar > lastVisibleItem) {
 							tvLetter.setText(view.getItemAtPosition(firstVisibleItemMy).toString().charAt(0) + "");
 						}
 					}
 				}
 			}
 		});
        
        /**
		 * Setting an item click listener to the list
		 */
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				Object object = parent.getItemAtPosition(position);

				// The clicked item's text is the country name; it is matched against every rate's
				// destination: the country itself and its "country-operator" entries.
				String country = object.toString();
				String currentCountry;
				String currentRate;

				// After a failed refresh there is no list to look in, and the details come empty.
				if (ratesList != null)
				for (Rate rate : ratesList) {

					if(rate.getM_Destination().equals(country) || rate.getM_Destination().startsWith(country + "-"))
					{										
						currentCountry = rate.getM_Destination();
						currentRate = rate.getM_Rate();						
						Log.i("Country info", currentCountry + "   " + currentRate + "\n");
						
						//Formatting the destination into operator name and country
						if (currentCountry.contains("-")) {
							// Only text after the first '-' is kept. For example, "Country-Mobile"
							// gives "Mobile" and "A-B-C" gives "B-C".
							int startPosition = currentCountry.indexOf("-");
							startPosition = startPosition + 1;
							String operatorMy = currentCountry.substring(startPosition);
							
							// Adding the operator to the list
							countryDetails.add(operatorMy);
							// Adding the operator rate to the list
							countryRateDetails.add(String.valueOf(currentRate));
						}
						else
						{
							// Adding the operator to the list ONLY if it is useful here
							if(currentCountry.compareTo(country) == 0)
							{
								// Adding the operator to the list
								countryDetails.add("Standard");								
								// Adding the operator rate to the list
								countryRateDetails.add(String.valueOf(currentRate));
							}														
						}
					}
				}

				Intent i = new Intent(MARates.this, MARatesDetails.class);
				
				// Putting the country in the intent for the other activity
				i.putExtra("country", country);
				// Putting the created array list with the 'operators' in the intent for the other activity
				i.putStringArrayListExtra("operators", countryDetails);
				// Putting the created rates with the 'operators' in the intent for the other activity
				i.putStringArrayListExtra("rates", countryRateDetails);

				startActivity(i);
				
				// Cleaning the lists with operators and operator rates, so that the right data can be pass to the next activity
				countryDetails.clear();
				// The same two lists are reused on every click. They are emptied after the start,
				// because clearing before it would send empty lists.
				countryRateDetails.clear();

			}
		});

    }
    
    /**
     * Initializing some values at loading the Activity
     */
    private void initializeValues() {
    	
        listView = (ListView) findViewById(R.id.checkRatesList);
        countryDetails = new ArrayList<String>();
        countryRateDetails = new ArrayList<String>();
        settings = getSharedPreferences("Call 2 preferences",
                MODE_PRIVATE);
        accountNumber = settings.getString("account_number", "");
        extras = getIntent().getExtras();        
        
        //Layout for the letter
		rlLetter = (RelativeLayout) findViewById(R.id.rlCheckRatesLetter);
		tvLetter = (TextView) findViewById(R.id.tvCheckRatesLetter);
		
    }
    
    /**
     * Picks the cache or the backend, then saves ANumber as "oldNumber" for the next comparison. A
     * null ANumber never equals the saved value, so it always fetches from the backend.
     */
    private void loadList()
    {
    	
    	/*
         * If the number is the same as the last one, the rate list is loaded
         * from the database when it holds rates; otherwise it is read again from THE BACKEND
         */
        if (settings.contains("oldNumber")) {
			if (settings.getString("oldNumber", "").equals(
					ANumber)) {
				TabWidget.callDatabase.open();
				// A cache of one rate or fewer is treated as empty and fetched again.
				ratesList = TabWidget.callDatabase.fetchRates();
				TabWidget.callDatabase.close();
				//Loading from the database only if it holds more than one rate
				if(ratesList.size() > 1)
				{
					new AsyncLoadRatesFromDbTask().execute();
				}
				else
				{
					countries = new RateListItemContainer<CountryListItemObject>();
					// Showing the progress dialog
					dialog = ProgressDialog
							.show(MARates.this, 
									getResources().getString(R.string.loading_rates_title), 
									getResources().getString(R.string.loading_rates), true, false);
					// Unlike refresh, this loading dialog can be cancelled.
					dialog.setCancelable(true);
					new AsyncLoadRatesTask().execute();
					// Required for storing the currency sign
					SharedPreferences.Editor ed = settings.edit();
					//Writing the currency sign
					ed.putString("rates_sign", DetailsContactView.valutes[settings.getInt(
					"currencyspinner", 0)]);
					ed.commit();
				}
			}
			else {
				countries = new RateListItemContainer<CountryListItemObject>();
				// Showing the progress dialog
				dialog = ProgressDialog
						.show(MARates.this, 
								getResources().getString(R.string.loading_rates_title), 
								getResources().getString(R.string.loading_rates), true, false);
				dialog.setCancelable(true);
				new AsyncLoadRatesTask().execute();
				// Required for storing the currency sign
				SharedPreferences.Editor ed = settings.edit();
				//Writing the currency sign
				ed.putString("rates_sign", DetailsContactView.valutes[settings.getInt(
				"currencyspinner", 0)]);
				ed.commit();
			}
        } else {
			countries = new RateListItemContainer<CountryListItemObject>();
			// Showing the progress dialog
			dialog = ProgressDialog.show(MARates.this, 
					getResources().getString(R.string.loading_rates_title), 
					getResources().getString(R.string.loading_rates), true, false);
			dialog.setCancelable(true);
			new AsyncLoadRatesTask().execute();
			// Required for storing the currency sign
			SharedPreferences.Editor ed = settings.edit();
			//Writing the currency sign
			ed.putString("rates_sign", DetailsContactView.valutes[settings.getInt(
					"currencyspinner", 0)]);
			ed.commit();
		}
        //Remembering the old number
        SharedPreferences.Editor ed = settings.edit();
        // Passing null to putString removes the key, so a null ANumber takes the no-"oldNumber"
        // path next time.
        ed.putString("oldNumber", MARates.ANumber);
        ed.commit();
    }

    
    
    
    
    
    
    
    /**
     * Adds one section per map key, each with its own ArrayAdapter. Sections appear in the map's
     * iteration order.
     */
    private SeparatedListAdapter getRatesListAdapter(Activity act, int layoutId,
            int countryTextViewId,
            Map<String, ArrayList<CountryListItemObject>> listItems) {

        Iterator<Map.Entry<String, ArrayList<CountryListItemObject>>> it = listItems
                .entrySet().iterator();
        SeparatedListAdapter adapter = new SeparatedListAdapter(act);

        ArrayList<CountryListItemObject> curList = new ArrayList<CountryListItemObject>();

        String curLetter = "";
        while (it.hasNext()) {
            Map.Entry<String, ArrayList<CountryListItemObject>> pairs = it.next();
            curList = pairs.getValue();
            curLetter = pairs.getKey();
            ArrayAdapter<CountryListItemObject> curAdapter = new ArrayAdapter<CountryListItemObject>(
                    act, layoutId, countryTextViewId, curList);
            adapter.addSection(curLetter, curAdapter);
        }

        return adapter;
    }
    
    /**
     * Always reloads from the backend, ignoring the cache. This dialog cannot be cancelled.
     */
    public void refresh() {
        dialog = ProgressDialog.show(this,getResources().getString(R.string.loading_rates_title),
            getResources().getString(R.string.loading_rates), true, false);
        new AsyncLoadRatesTask().execute();
        // Required for storing the currency sign
		SharedPreferences.Editor ed = settings.edit();
		//Writing the currency sign
		ed.putString("rates_sign", DetailsContactView.valutes[settings.getInt(
		"currencyspinner", 0)]);
		ed.commit();
    }
    
    /**
     * Rebuilds the country list from the cached rates in the background. No dialog is shown for
     * this path.
     */
    public class AsyncLoadRatesFromDbTask extends
	AsyncTask<String, Integer, Boolean> {

    	
    	@Override
    	protected Boolean doInBackground(String... params) {
    		
    		boolean isOK = false;
    		
    		countries = new RateListItemContainer<CountryListItemObject>();
    		
    		// Fetching the rates from the database
    		TabWidget.callDatabase.open();
    		ratesList = TabWidget.callDatabase.fetchRates();
    		TabWidget.callDatabase.close();
    		
    		//Checking if the number of rates is ok
    		if(ratesList != null)
			{
				// Destinations with '-' are operator entries. Skipping them lists each country
				// once, through its plain entry.
				for(Rate rate : ratesList) {
					
					if(! rate.getM_Destination().contains("-"))
					{
						countries.addData(new CountryListItemObject(rate.getM_Destination()));
					}
				}
			    isOK = true;
			}
			else
			{
				// error is set only on this path. onPostExecute shows it when the result is false.
				error = getResources().getString(R.string.error);
				Log.e("ERROR", error);
				if(ratesList != null)
				{
					publishProgress(0);
				}
			}
			
			if(isOK)
			{
				Log.i(getClass().getName(), "Successfully fetched the rates list from the database");
			}
			
    	return isOK;
    	}
    	
    	@Override
		protected void onProgressUpdate(Integer... values) {
		}
    	
    	@Override
		protected void onPostExecute(Boolean result) {
			// No dialog is shown on the cache path, so this may be null or a dialog from an
			// earlier load.
			if (dialog != null) {
				dialog.dismiss();
			}

			if (result) {
				// Making the list adapter
				listView.setAdapter(getRatesListAdapter(MARates.this, 
						R.layout.check_rates_list_row, R.id.tvCountry, countries.getSortedData()));
				
			} else {
			
				GuiUtils.showErrorDialog(MARates.this, error);
			}

		}
    	
    }

    /**
     * 
     * Async task class for loading the rates from the backend
     * 
     */
    public class AsyncLoadRatesTask extends
            AsyncTask<String, Integer, Boolean> {

        /**
         * Fetches rates for the account and ANumber, then replaces the whole cache. The result is
         * false when the fetch returns null or any step throws.
         */
        @Override
        protected Boolean doInBackground(String... params) {

            boolean isOK = false;

            long timeNow = new Date().getTime();
            
            DataRequest data = new DataRequest();
            
            countries = new RateListItemContainer<CountryListItemObject>();
                        
            ratesList = data.getRates(accountNumber, ANumber);
            
            long lDateAfter = new Date().getTime();

            Log.i("TIME SENDING FOR RATES", "Time " + (lDateAfter - timeNow));
            

            try {
            	
            	timeNow = new Date().getTime();
            	
            	// Opening the database connection
            	TabWidget.callDatabase.open(); 
                // Delete all existing rates
            	TabWidget.callDatabase.deleteAllRates();
        		
				if(ratesList != null)
				{
					for(Rate rate : ratesList) {
						
						if(! rate.getM_Destination().contains("-"))
						{
							countries.addData(new CountryListItemObject(rate.getM_Destination()));
						}
					}
														
					// The whole list is cached, operator entries included, so the detail lookup in
					// onItemClick can find them later.
					TabWidget.callDatabase.insertRate(ratesList);
					TabWidget.callDatabase.close();
				    
					lDateAfter = new Date().getTime();
					Log.i("TIME ADDING RATES TO DATABASE", "Time " + (lDateAfter - timeNow));
				    isOK = true;
				}
				else
				{
					Log.e("ERROR", "Error adding rates into database");
				}
			
        } catch (Exception e) {
            Log.e(getClass().getName(), "Error while inserting the rate entry to the database ", e);
        }

        // Updating the UI with some message
        if (!isOK) {
            error = getResources().getString(R.string.error);
            publishProgress(0);
        }
            return isOK;
        }
        

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (dialog != null) {
                dialog.dismiss();
            }
            Log.i("Rates", "Before result. After dialog.");
            if (result) {               
            	listView.setAdapter(getRatesListAdapter(MARates.this, 
						R.layout.check_rates_list_row, R.id.tvCountry, countries.getSortedData()));
            } else {
            	//In case of an error message dialog
                GuiUtils.showErrorDialog(MARates.this, error);
            }
        }
    }

    
    private void addCredit() {
    	
        SharedPreferences settings = 
            getSharedPreferences("Call 2 preferences", MODE_PRIVATE);
        String accountNumber =
            settings.getString("account_number", "");
        String addCreditUrl = new StringBuilder("https://www.phone-credit.example/iphone/trans_choice.cfm?acc=").
                append(accountNumber).toString();
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
              Uri.parse(addCreditUrl));
        startActivity(intent);

    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        // to avoid having the same menu items appearing on the menu list when
        // menu button is clicked
        menu.clear();
        menuInflater.inflate(R.menu.contextmenurates, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Log.i("ITEM", "Item: " + item.getItemId());
        Intent intent;
        switch (item.getItemId())
        {

        case R.id.MenuText1:
        {
            intent = new Intent(this, TabWidget.class);
            intent.putExtra("menu_call", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            break;
        }
        case R.id.MenuText2:
        {
            addCredit();
            break;
        }
        case R.id.MenuText3:
        {
        	// Refreshes the most recently created instance.
        	myself.refresh();
            break;
        }

        }
        return true;
    }


	@Override
	protected void onResume() {
		TabWidget.saveId = 1;
		super.onResume();
	}
    
    /**
     * Generic form of getRatesListAdapter. The ArrayAdapter gets no text view id here, so the root
     * of the row layout has to be a TextView.
     */
    public <T extends SectionListItemInterface> SeparatedListAdapter makeAdapter(
	        Map<String, ArrayList<T>> listItems) {

		        Iterator<Map.Entry<String, ArrayList<T>>> it = listItems.entrySet().iterator();
		        SeparatedListAdapter adapter = new SeparatedListAdapter(this);
		
		        ArrayList<T> curList = new ArrayList<T>();
		
		        String curLetter = "";
		        while (it.hasNext()) {
		            Map.Entry<String, ArrayList<T>> pairs =  it.next();
		            curList = pairs.getValue();
		            curLetter = pairs.getKey();
		            ArrayAdapter<T> curAdapter = new ArrayAdapter<T>(
		                    this, 
		                    R.layout.check_rates_list_row,
		                    curList);
		            adapter.addSection(curLetter, curAdapter);
		        }
		
		        return adapter;
	    }
}
