package com.lorbera.call2.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbera.call2.R;
import com.lorbera.call2.core.TabWidget;
import com.lorbera.call2.model.Rate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Shows the rates of a country's operators and gives the user access to
 * recharging credit
 * 
 * 
 */
public class MARatesDetails extends Activity {

	/**
	 * Contains operators
	 */
	private ArrayList<String> countryOperators;

	/**
	 * Contains rates
	 */
	private ArrayList<String> countryRates;

	/**
	 * Intent extras
	 */
	private Bundle extras;

	/**
	 * Represents title
	 */
	private TextView tvTitle; // display title of activity

	/**
	 * Shows list
	 */
	private ListView listView;

	/**
	 * Shared preferences to settings which are saved in local storage
	 */
	private SharedPreferences settings;

	/**
	 * Contains results
	 */
	private ArrayList<Rate> ratesResult;

	/**
	 * Represents title
	 */
	private String title;

	/**
	 * Represents money sign
	 */
	private String moneySign;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_rates_details);
		initializeValues();

		// When "rates_sign" has never been saved the sign falls back to "$". A stored empty string
		// is kept as it is.
		if (settings.contains("rates_sign"))
			moneySign = settings.getString("rates_sign", "");
		else
			moneySign = "$";

		// With no extras, or with any of the three keys missing, the title stays unset and both
		// lists stay empty, so the list shows no rows.
		if (extras != null) {
			if (extras.containsKey("operators") && extras.containsKey("rates")
					&& extras.containsKey("country")) {
				title = extras.getString("country");
				tvTitle.setText(title);

				for (String operator : extras.getStringArrayList("operators"))
					countryOperators.add(operator);

				for (String rate : extras.getStringArrayList("rates"))
					countryRates.add(rate);
			}
		}

		// The list is sorted before the adapter gets it. The adapter holds this same list object,
		// so rows appear in sorted order.
		ratesResult = getRates();
		Collections.sort(ratesResult, new CustomComparator());
		listView.setAdapter(new RatesAdapter(this, ratesResult, moneySign));
		// Set to 1 during creation. onResume, which always follows onCreate, sets it back to 0.
		TabWidget.saveId = 1;

	}

	@Override
	protected void onResume() {
		// The value is changed before super.onResume() runs.
		TabWidget.saveId = 0;
		super.onResume();
	}

	/**
	 * Initializes values
	 */
	private void initializeValues() {
		tvTitle = (TextView) findViewById(R.id.myCheckRatesDetailsTitle);
		listView = (ListView) findViewById(R.id.checkRatesDetailsList);
		countryOperators = new ArrayList<String>();
		countryRates = new ArrayList<String>();
		extras = getIntent().getExtras();
		settings = getSharedPreferences("Call 2 preferences", MODE_PRIVATE);
	}

	/**
	 * Returns list of rates which consist of operator and his rate
	 * 
	 * @return list of rates
	 */
	private ArrayList<Rate> getRates() {
		ArrayList<Rate> rates = new ArrayList<Rate>();
		// Operators and rates are paired by index. countryRates must have at least as many entries
		// as countryOperators.
		for (int i = 0; i < countryOperators.size(); i++)
			rates.add(new Rate(countryOperators.get(i), countryRates.get(i)));
		return rates;
	}
	

	/**
	 * To top up the balance hyperlink is used. This method extracts account
	 * number from shared preferences and displays addCredit panel in web
	 * browser.
	 */
	private void addCredit() {
		String accountNumber = getSharedPreferences("Call 2 preferences", MODE_PRIVATE)
				.getString("account_number", "");
		// The saved account number is appended unencoded. If none is saved, the URL ends in "acc="
		// with nothing after it.
		String url = "https://www.phoneco.example/iphone/trans_choice.cfm?acc="
				+ accountNumber;
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// This runs every time the menu is shown. Clearing first keeps the inflated items from
		// being added again on each opening.
		menu.clear();
		inflater.inflate(R.menu.contextmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.i("ITEM", "Item: " + item.getItemId());

		switch (item.getItemId()) {

		case R.id.contextMenuText1:
			Intent i = new Intent(this, TabWidget.class);
			i.putExtra("menu_call", true);
			// If TabWidget is already in the task, the activities above it are finished and it is
			// brought forward instead of a new copy being stacked.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
	
			break;
		case R.id.contextMenuText2:
			addCredit();
			break;
		}

		// Returns true for every item, including ids matched by neither case.
		return true;
	}

	/**
	 * Class adapter to show rates
	 * 
	 * 
	 */
	private class RatesAdapter extends BaseAdapter {
		/**
		 * Contains rates list items
		 */
		private ArrayList<Rate> mRatesArrayList;

		/**
		 * Represents Layout Inflater
		 */
		private LayoutInflater mInflater;

		/**
		 * Represents money sign
		 */
		private String mMoneySign;

		/**
		 * Initializes objects
		 * 
		 * @param context
		 *            Represents context
		 * @param ratesArrayList
		 *            Contains rates which is shown in list
		 * @param moneySign
		 *            Represents money sign
		 */
		public RatesAdapter(final Context context,
				final ArrayList<Rate> ratesArrayList, final String moneySign) {
			mRatesArrayList = ratesArrayList;
			mInflater = LayoutInflater.from(context);
			mMoneySign = moneySign;
		}

		@Override
		public int getCount() {
			return mRatesArrayList.size();
		}

		@Override
		public Object getItem(final int position) {
			return mRatesArrayList.get(position);
		}

		@Override
		public long getItemId(final int position) {
			// The row id is simply the position in the sorted list.
			return position;
		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {
			ViewHolder holder;
			View localConvertView = convertView;

			if (convertView == null) {
				// Inflating with a null parent means the row gets no layout params from the
				// ListView.
				localConvertView = mInflater.inflate(
						R.layout.check_rates_details_list_row, null);
				holder = new ViewHolder();
				holder.txtOperator = (TextView) localConvertView
						.findViewById(R.id.tvCountryOperator);
				holder.txtRate = (TextView) localConvertView
						.findViewById(R.id.tvCountryRate);
				holder.txtMoneySign = (TextView) localConvertView
						.findViewById(R.id.tvCurrency);
				// The holder is attached only when a row is first inflated. Recycled rows get it
				// back from the tag.
				localConvertView.setTag(holder);
			} else
				holder = (ViewHolder) localConvertView.getTag();

			holder.txtOperator.setText(mRatesArrayList.get(position)
					.getM_Destination());
			holder.txtRate.setText(mRatesArrayList.get(position).getM_Rate());
			holder.txtMoneySign.setText(mMoneySign);
			return localConvertView;
		}

		/**
		 * Stores views
		 * 
		 * 
		 */
		private class ViewHolder {
			TextView txtOperator;
			TextView txtRate;
			TextView txtMoneySign;
		}
	}

	/**
	 * Sorts Rates in alphabetical order according to Destination.
	 */
	private class CustomComparator implements Comparator<Rate> {
		@Override
		public int compare(final Rate r1, final Rate r2) {
			// String.compareTo orders by character code, so it is case-sensitive and uppercase
			// names sort before lowercase ones. A null destination throws.
			return r1.getM_Destination().compareTo(r2.getM_Destination());
		}
	}
}
