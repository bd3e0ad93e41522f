/*
 * Shows contacts in one list that switches between all contacts, backed by a database cursor, and
 * favourites, backed by an in-memory list sorted by name. Whether favouritesButton is selected is
 * the flag every handler checks to know which adapter is live. Typing in the search field filters
 * the live adapter. Tapping a row opens contact details, calls the number, or, when the screen was
 * started with an "only_name" extra, returns the contact id. A long press deletes a contact or
 * removes a favourite. The database is reached through TabWidget.callDatabase, which is opened in
 * onResume and onClick and closed in onDestroy.
 */
package com.lorbera.call2.tabs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbera.call2.R;
import com.lorbera.call2.core.TabWidget;
import com.lorbera.call2.views.AllContacts;
import com.lorbera.call2.views.ContactDetails;
import com.lorbera.call2.views.CreateContact;
import com.lorbera.call2.views.PhoneDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Locale;

public class Contacts extends Activity implements View.OnClickListener {

	private ImageButton btnAddContacts;
	private Button all_contactsButton, favouritesButton;

	private ListView lv;
	private EditText etext;
	private Dialog dialog;
	/**
	 * Search text captured when the add dialog opens; the dialog's buttons read it later, so it
	 * holds the field's text at that moment, not at click time.
	 */
	private String sText;

	private Cursor contactCursor;

	/**
	 * Backing data for the favourites view. getFavouriteList assigns a new list here, the
	 * favourites filter refills it in place, and FavouriteListAdapter.getView reads its rows from
	 * it by position.
	 */
	private ArrayList<dataFavouriteSort> lista = new ArrayList<Contacts.dataFavouriteSort>();
	private Contacts.FavouriteListAdapter listaAdapter;
	private CursorAdapter contactAdapter;

	/**
	 * Set to the newest instance in onCreate.
	 */
	public static Contacts myself;

	/**
	 * True when the screen starts with a non-null "only_name" extra. A row tap then returns the
	 * contact id instead of opening details, and the add and tab buttons are hidden.
	 */
	private boolean onlyName = false;
	/**
	 * Set by addContact from sText; decides whether the create-contact button passes sText on as
	 * the number.
	 */
	private boolean isNumber = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contacts);
		myself = this;

		/** log the currency code of the default locale, when its country has one **/
		String symbol = "";
		try {
			symbol = Currency.getInstance(Locale.getDefault())
					.getCurrencyCode();
		} catch (IllegalArgumentException | NullPointerException e) {
			// the locale names no country, or one without a currency
		}
		// When either exception is caught, symbol keeps its empty value and the logged text is a
		// single space.
		Log.e("SYMBOL", symbol + " ");

		Bundle b = getIntent().getExtras();
		if (b != null) {
			// Only presence matters: any non-null value, even an empty string, turns on pick mode.
			if (b.getString("only_name") != null)
				onlyName = true;
		}
		// load view elements
		lv = (ListView) findViewById(R.id.mylist7);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// filter list while writting the name/number
		lv.setTextFilterEnabled(true);
		lv.setClickable(false);
		lv.setEnabled(true);
		etext = (EditText) findViewById(R.id.searchContact1);

		// load buttons
		all_contactsButton = (Button) findViewById(R.id.tabButtonAllContacts);
		all_contactsButton.setSelected(true);
		favouritesButton = (Button) findViewById(R.id.tabButtonFavourites);

		all_contactsButton.setOnClickListener(this);
		favouritesButton.setOnClickListener(this);

		// define onClick method when an item from the list is clicked
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

				/**
				 * if we selected the contact to be added(from contact details)
				 */
				if (onlyName == true) {
					Intent in = new Intent();
					// id is the cursor row id, narrowed to int and sent as a string with result
					// code 10.
					in.putExtra("contactId", Integer.toString((int) id));
					setResult(10, in);
					// close the All contacts view
					finish();
				} else if (favouritesButton.isSelected()) {
					/** make call immediately **/

					Keypad.callToNumber(listaAdapter.getItem(position).number,
							null, null, false);

				} else {
					// show contact details

					Intent in = new Intent(getParent(), ContactDetails.class);
					// Built on getParent(), the activity this one is embedded in; the dialog and
					// the other intents here do the same.
					in.putExtra("contactId", Integer.toString((int) id));
					startActivity(in);
				}
			}
		});

		// on item selected(long click) show the option of delete contact or
		// remove from favourites(depending if we selected a contact or
		// favourites)
		lv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {

				if (favouritesButton.isSelected()) {
					// Item ids 2 and 1 are the keys that onContextItemSelected switches on, so a
					// change to one must be made in both places.
					menu.add(0, 2, 0, getResources().getString(
							R.string.communicate_remove_from_contact));
				} else {
					menu.add(0, 1, 0, getResources().getString(
							R.string.communicate_delete_contact));
				}
			}
		});

		/**
		 * When modyfing the text we filter the shown list.
		 */
		etext.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// With favourites, an empty field rebuilds the list from the database instead of
				// filtering it. Nothing is filtered until a tab has created its adapter.
				if (favouritesButton.isSelected()) {
					if (listaAdapter != null) {
						if (s.length() > 0) {
							filterListFavourite(s.toString());
						} else {
							Log.w("empty", "end");

							listaAdapter = new FavouriteListAdapter(
									Contacts.this,
									R.layout.recentsallcontactsitem,
									getFavouriteList());

							lv.setAdapter(listaAdapter);
						}
					}
				} else {
					if (contactAdapter != null) {
						// The cursor list filters on every change, including a change to empty,
						// where filterQueryProvider falls back to all contacts.
						filterList(s.toString());
					}
				}
			}
		});

		btnAddContacts = (ImageButton) findViewById(R.id.searchAddContact);
		btnAddContacts.setOnClickListener(this);

		if (onlyName == true) {
			btnAddContacts.setVisibility(View.GONE);
			favouritesButton.setVisibility(View.GONE);
			all_contactsButton.setVisibility(View.GONE);
		}
		/**
		 * set view as selected to all and no selected to favourites
		 */
		all_contactsButton.setSelected(true);
		favouritesButton.setSelected(false);

	}

	// delete contact and/or remove from favourite
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.id is the row id in the cursor list and info.position is the row index in
		// favourites; each case uses the value its own adapter supplies.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case 1: // delete contact
			// The name is read before the row is deleted, then trimmed and passed to
			// PhoneDevice.deleteContact after the list reloads.
			String name = TabWidget.callDatabase.getContactName((int) info.id);
			TabWidget.callDatabase.deleteContact((int) info.id);
			// The list is rebuilt from a fresh cursor, not filtered, so search text no longer
			// limits the rows shown.
			contactCursor = TabWidget.callDatabase.fetchContacts();
			startManagingCursor(contactCursor);
			contactAdapter = new ContactsCursorAdapter(this, contactCursor);
			lv.setAdapter(contactAdapter);
			PhoneDevice.deleteContact(name.trim());
			return true;
		case 2: // delete from favourite
			String number = listaAdapter.getItem(info.position).number;
			// Removing by number and then rebuilding with getFavouriteList shows the remaining
			// favourites, sorted again by name.
			TabWidget.callDatabase.removeFromFavourites(number);

			listaAdapter = new FavouriteListAdapter(Contacts.this,
					R.layout.recentsallcontactsitem, getFavouriteList());
			lv.setAdapter(listaAdapter);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Call the filter when searching contact by name, number, start with number
	 */
	private FilterQueryProvider filterQueryProvider = new FilterQueryProvider() {

		@Override
		public Cursor runQuery(CharSequence constraint) {
			Cursor c = null;
			// Examples: "+4471" and "0123" match the pattern and search numbers; "Ann" or "12a" go
			// to the name search; null or "" returns every contact.
			if ((constraint != null) && (constraint.length() != 0)) {
				if (constraint.toString().matches("[0-9+]{1,}")) {
					// A number search yields contact_id values. They are collected, the
					// intermediate cursor is closed, and getContactFromList turns the ids into a
					// contact cursor.
					c = TabWidget.callDatabase.searchNumbers(constraint);

					ArrayList<String> list = new ArrayList<String>();
					int idx = c.getColumnIndex("contact_id");
					while (c.moveToNext()) {
						list.add(c.getString(idx));
					}
					c.close();
					c = TabWidget.callDatabase.getContactFromList(list);
				} else {
					c = TabWidget.callDatabase.searchContacts(constraint);
				}
			} else {
				c = TabWidget.callDatabase.fetchContacts();
			}
			return c;
		}

	};

	/**
	 * Call the filter when searching contact by name/number, start with number,
	 * but we have favourites
	 */
	private void filterListFavourite(CharSequence constraint) {
		// Runs the adapter's filterFinder. Results reach the list through publishResults, so this
		// listener has nothing to do.
		listaAdapter.getFilter().filter(constraint,
				new Filter.FilterListener() {

					@Override
					public void onFilterComplete(int count) {

					}
				});
	}

	private void filterList(CharSequence constraint) {

		// The old cursor is captured first because the adapter swaps in the provider's cursor when
		// filtering finishes.
		final Cursor oldCursor = contactAdapter.getCursor();
		contactAdapter.setFilterQueryProvider(filterQueryProvider);

		contactAdapter.getFilter().filter(constraint,
				new Filter.FilterListener() {
					public void onFilterComplete(int count) {
						stopManagingCursor(oldCursor); // Stop managing the old
														// cursor
						Cursor newCursor = contactAdapter.getCursor();
						startManagingCursor(newCursor); // Start managing the
														// new cursor

						if ((oldCursor != null) && (!oldCursor.isClosed())) {
							// Closed only after the new cursor is in place. The null and isClosed
							// checks cover an adapter with no cursor and a cursor that is already
							// closed.
							oldCursor.close();
						}
					}
				});

	}

	/**
	 * For each fav_number from fetchFavourites(null), looks up its contact with
	 * getContactByNumber, skips numbers with no match, then sorts by name. Always assigns a new
	 * list to lista and returns it; the list is empty when the cursor is null or has no rows.
	 */
	private ArrayList<dataFavouriteSort> getFavouriteList() {
		lista = new ArrayList<Contacts.dataFavouriteSort>();
		Cursor favourite = TabWidget.callDatabase.fetchFavourites(null);
		if (favourite == null)
			return lista;
		if (favourite.getCount() == 0) {
			favourite.close();
			return lista;
		}

		int favNrId = favourite.getColumnIndex("fav_number");
		String nr;

		while (favourite.moveToNext()) {
			nr = favourite.getString(favNrId);
			dataFavouriteSort fav = TabWidget.callDatabase.getContactByNumber(
					nr, null);
			if (fav == null)
				continue;

			lista.add(fav);
		}

		// sort alphabetical
		Collections.sort(lista, new dataFavouriteSort());

		if (favourite != null) {
			favourite.close();
		}
		return lista;
	}

	@Override
	protected void onResume() {
		super.onResume();
		TabWidget.needBack = false;
		// Reopened on each resume because onDestroy closes it.
		TabWidget.callDatabase.open();

		// Clearing the text fires afterTextChanged, which resets the live adapter before the list
		// is reloaded below.
		etext.setText("");

		/**
		 * depending what we selected(contact or favourite) load the specific
		 * contacts
		 */
		if (favouritesButton.isSelected()) {
			listaAdapter = new FavouriteListAdapter(Contacts.this,
					R.layout.recentsallcontactsitem, getFavouriteList());
			lv.setAdapter(listaAdapter);
		} else {
			contactCursor = TabWidget.callDatabase.fetchContacts();
			startManagingCursor(contactCursor);
			contactAdapter = new ContactsCursorAdapter(this, contactCursor);
			contactAdapter.notifyDataSetChanged();
			lv.setAdapter(contactAdapter);
		}
	}

	@Override
	protected void onDestroy() {
		TabWidget.callDatabase.close();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Opened on every click, before any case touches the database.
		TabWidget.callDatabase.open();
		switch (v.getId()) {
		case R.id.tabButtonAllContacts:
			// The text is cleared while the old tab is still selected, so the text watcher runs
			// against that tab.
			etext.setText("");

			all_contactsButton.setSelected(true);
			favouritesButton.setSelected(false);

			contactCursor = TabWidget.callDatabase.fetchContacts();
			startManagingCursor(contactCursor);
			contactAdapter = new ContactsCursorAdapter(this, contactCursor);
			lv.setAdapter(contactAdapter);
			break;

		case R.id.tabButtonFavourites:
			etext.setText("");

			favouritesButton.setSelected(true);
			all_contactsButton.setSelected(false);

			listaAdapter = new FavouriteListAdapter(Contacts.this,
					R.layout.recentsallcontactsitem, getFavouriteList());
			lv.setAdapter(listaAdapter);
			break;

		case R.id.searchAddContact:
			addContact();

			break;

		// The dialog buttons share this listener; addContact registers them.
		case R.id.buttonKeypadCreateContact:
			Intent i = new Intent(getParent(), CreateContact.class);
			// isNumber and sText were both set when the dialog opened.
			if (isNumber) {
				i.putExtra("number", sText);
			} else {
				i.putExtra("number", "");
			}
			i.putExtra("from", "contact");

			// FLAG_ACTIVITY_NO_HISTORY keeps the started screen off the back stack once the user
			// leaves it.
			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

			startActivity(i);
			dialog.dismiss();

			break;
		case R.id.buttonKeypadAddNumber:
			// This case always sends sText, but its button is visible only when sText is made of
			// digits and plus signs.
			Intent inte = new Intent(getParent(), AllContacts.class);
			inte.putExtra("number", sText);
			inte.putExtra("from", "contact");
			inte.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(inte);
			dialog.dismiss();
			break;
		}
	}

	/**
	 * Opens the add dialog on the host activity for the current search text. Text of digits and
	 * plus signs shows both buttons and the number; any other text, including empty text, shows
	 * only the create-contact button.
	 */
	private void addContact() {
		sText = etext.getText().toString();

		dialog = new Dialog(getParent());
		dialog.setContentView(R.layout.keypadadd);
		dialog.setTitle(getResources()
				.getString(R.string.communicate_add_number));
		dialog.setCancelable(true);
		dialog.setOwnerActivity(getParent());

		Button createContactButton = (Button) dialog
				.findViewById(R.id.buttonKeypadCreateContact);
		Button addToContactButton = (Button) dialog
				.findViewById(R.id.buttonKeypadAddNumber);

		// The pattern needs at least one character, so empty text takes the else branch; "+123"
		// counts as a number, "12 34" does not.
		if (sText.matches("[0-9+]{1,}")) {
			isNumber = true;
			addToContactButton.setVisibility(Button.VISIBLE);
			TextView textNumber = (TextView) dialog
					.findViewById(R.id.textViewKeypadNumber);
			textNumber.setText(sText);
		} else {
			isNumber = false;
			addToContactButton.setVisibility(Button.GONE);

		}

		dialog.show();

		// Both dialog buttons route back to onClick, which switches on their ids.
		createContactButton.setOnClickListener(this);
		addToContactButton.setOnClickListener(this);
	}

	/**
	 * data to store from contact to be used on favourite list
	 */
	public class dataFavouriteSort implements Comparator<dataFavouriteSort> {
		public String name = "";
		public String number = "";
		/**
		 * Label shown in the tab column unless the creator sets another.
		 */
		public String title = "Home";

		public int compare(dataFavouriteSort first, dataFavouriteSort second) {
			return first.name.compareTo(second.name);
		}
	}

	/**
	 * define what data to use for the list view (adapter)
	 */
	protected class ContactsCursorAdapter extends CursorAdapter {

		private LayoutInflater cInflater;

		/**
		 * Every row comes from recentsallcontactsitem, inflated in newView without a parent.
		 */
		public ContactsCursorAdapter(Context context, Cursor c) {
			super(context, c);
			cInflater = LayoutInflater.from(context);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			TextView firstname = (TextView) view
					.findViewById(R.id.recentsAllFirstName);
			TextView lastname = (TextView) view
					.findViewById(R.id.recentsAllLastName);

			// Row views are reused, so the last-name text is cleared before each bind.
			lastname.setText("");

			// The favourites branch expects number, title and contact_id columns and fetches each
			// row's name from the database; the other branch reads firstname and lastname.
			if (favouritesButton.isSelected()) {
				int numberIndex = cursor.getColumnIndex("number");
				int tabIndex = cursor.getColumnIndex("title");
				int contId = cursor.getColumnIndex("contact_id");
				String contactName = TabWidget.callDatabase
						.getContactName(cursor.getInt(contId));
				firstname.setText(contactName);

				// The same two variables are pointed at the tab and number views, which are then
				// made visible.
				firstname = (TextView) view.findViewById(R.id.recentsTab);
				lastname = (TextView) view.findViewById(R.id.recentsNumber);
				firstname.setVisibility(View.VISIBLE);
				lastname.setVisibility(View.VISIBLE);
				firstname.setText(cursor.getString(tabIndex));
				lastname.setText(cursor.getString(numberIndex));
			} else {
				int firstNameIndex = cursor.getColumnIndex("firstname");
				int lastNameIndex = cursor.getColumnIndex("lastname");
				firstname.setText(cursor.getString(firstNameIndex));
				lastname.setText(cursor.getString(lastNameIndex));
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return cInflater.inflate(R.layout.recentsallcontactsitem, null);
		}
	}

	/** FavouriteListAdapter Class **/
	private class FavouriteListAdapter extends ArrayAdapter<dataFavouriteSort> {
		private LayoutInflater rInflater;

		public FavouriteListAdapter(Context context, int textViewResourceId,
				ArrayList<dataFavouriteSort> objects) {
			super(context, textViewResourceId, objects);
			rInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int pos, View contView, ViewGroup group) {

			// A fresh row is inflated for every position, and contView is not reused.
			View view = rInflater.inflate(R.layout.recentsallcontactsitem,
					group, false);

			if (lista == null) {
				view = null;
			} else {

				// Rows come from lista, not from the adapter's own items; a position past the end
				// of lista returns the blank inflated row.
				if (pos < lista.size()) {
					TextView firstname = (TextView) view
							.findViewById(R.id.recentsAllFirstName);
					TextView lastname = (TextView) view
							.findViewById(R.id.recentsAllLastName);

					lastname.setText("");
					firstname.setText(lista.get(pos).name);

					TextView tabView = (TextView) view
							.findViewById(R.id.recentsTab);
					TextView numberView = (TextView) view
							.findViewById(R.id.recentsNumber);
					tabView.setVisibility(View.VISIBLE);
					numberView.setVisibility(View.VISIBLE);
					tabView.setText(lista.get(pos).title);
					numberView.setText(lista.get(pos).number);

				}
			}
			return view;
		}

		@Override
		public Filter getFilter() {
			// Created once per adapter and reused for later filters.
			if (filter == null)
				filter = new filterFinder();
			return filter;
		}

		private Filter filter;

		private class filterFinder extends Filter {

			/**
			 * Invoked in a worker thread to filter the data according to the
			 * constraint.
			 */
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// values holds the matching favourites; publishResults puts them in lista in place
				// and asks the list to redraw.
				FilterResults result = new FilterResults();

				// An empty constraint rebuilds lista directly and leaves values null, so
				// publishResults only redraws.
				if ((constraint == null) || (constraint.length() == 0)) {
					synchronized (this) {
						lista = getFavouriteList();
					}
				} else {
					Cursor c;
					// For a number constraint, fetchFavourites narrows the rows by the typed
					// digits, and each number is looked up with no name constraint.
					if (constraint.toString().matches("[0-9+]{1,}")) {
						synchronized (this) {
							result.count = 0;
							// The rows are gathered apart from lista, which publishResults refills
							// on the UI thread.
							ArrayList<dataFavouriteSort> found = new ArrayList<Contacts.dataFavouriteSort>();
							result.values = found;
							c = TabWidget.callDatabase
									.fetchFavourites(constraint.toString());
							// A null or empty cursor leaves the favourites list empty with count 0.
							if (c == null)
								return result;
							if (c.getCount() == 0) {
								c.close();
								return result;
							}

							int favNrId = c.getColumnIndex("fav_number");
							String nr;

							while (c.moveToNext()) {
								nr = c.getString(favNrId);
								dataFavouriteSort fav = TabWidget.callDatabase
										.getContactByNumber(nr, null);
								if (fav == null)
									continue;

								found.add(fav);

							}
							c.close();
							result.count = found.size();
							// sort alphabetical
							Collections.sort(found, new dataFavouriteSort());
						}

					} else {
						synchronized (this) {
							result.count = 0;
							ArrayList<dataFavouriteSort> found = new ArrayList<Contacts.dataFavouriteSort>();
							result.values = found;
							c = TabWidget.callDatabase.fetchFavourites(null);
							if (c == null)
								return result;
							if (c.getCount() == 0) {
								c.close();
								return result;
							}

							int favNrId = c.getColumnIndex("fav_number");
							String nr;

							while (c.moveToNext()) {
								nr = c.getString(favNrId);
								// For a text constraint, all favourites are fetched and
								// getContactByNumber receives the text; a null result drops that
								// number from the results.
								dataFavouriteSort fav = TabWidget.callDatabase
										.getContactByNumber(nr, constraint
												.toString());
								if (fav == null)
									continue;

								found.add(fav);
							}
							c.close();
							result.count = found.size();

							// sort alphabetical
							Collections.sort(found, new dataFavouriteSort());
						}
					}
				}

				return result;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Only the adapter still shown takes the results, so a late filter does not
				// overwrite the list rebuilt after the text was cleared.
				if (results.values != null && listaAdapter == FavouriteListAdapter.this) {
					lista.clear();
					lista.addAll((ArrayList<dataFavouriteSort>) results.values);
				}
				FavouriteListAdapter.this.notifyDataSetChanged();
			}
		}
	}/** END CLASS **/

}
