/*
 * Lists contacts from the shared callDatabase and lets the user pick one to receive the phone
 * number passed in as "number". Typing in the search field filters the list: the adapter's filter
 * calls getContactsList, which returns either the full list or a searchContacts cursor, and the
 * adapter swaps that cursor in. A tap forwards the number, the row id and the row's display name
 * to AddToContact. The first cursor is managed by the activity; later ones belong to the adapter,
 * which closes each one when it is replaced and the last one in onDestroy.
 */
package com.lorbera.call2.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbera.call2.R;
import com.lorbera.call2.core.TabWidget;

public class AllContacts extends Activity
{
	private ContactsCursorAdapter contactAdapter;
	private Cursor contactCursor;
	private ListView lv; 

	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Extras are required; without them this line throws before any view is set.
		final String number = getIntent().getExtras().getString("number");
		
		setContentView(R.layout.recentsallcontacts);
		
		lv = (ListView) findViewById(R.id.mylist3);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setTextFilterEnabled(true);
		lv.setClickable(false);
		lv.setEnabled(true);

		TabWidget.callDatabase.open();
		contactCursor = TabWidget.callDatabase.fetchContacts();		
		// Managed so the activity deactivates and requeries it with its own lifecycle, until the
		// first edit in the search field releases it.
		startManagingCursor(contactCursor);
		
		contactAdapter = new ContactsCursorAdapter(AllContacts.this, contactCursor);
		lv.setAdapter(contactAdapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent in = new Intent(AllContacts.this, AddToContact.class);
				in.putExtra("number", number);
				in.putExtra("from", getIntent().getExtras().getString("from"));
				// id is the row's _id value, which CursorAdapter needs in its cursor; AddToContact
				// parses this string back to an int.
				in.putExtra("contactId", Integer.toString((int) id));
				// The tag is the trimmed full name set in bindView.
				in.putExtra("phoneName", view.getTag().toString());
				// NO_HISTORY keeps AddToContact out of the back stack once the user leaves it.
				in.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);		
				startActivity(in);
			}
		});
				
		EditText etext = (EditText) findViewById(R.id.searchContact2);
		etext.addTextChangedListener(new TextWatcher()
		{
		    public void onTextChanged(CharSequence s, int start, int before, int count)
		    {
		    	
		    }
		    
		    public void beforeTextChanged(CharSequence s, int start, int count, int after)
		    {
		    	
		    }
		    
		    public void afterTextChanged(Editable s)
		    {
		    	// Each edit reruns the filter. The adapter hands the text to the
		    	// FilterQueryProvider below and swaps in the returned cursor, closing the old one,
		    	// so the first cursor is no longer left to the activity to requery.
		    	stopManagingCursor(contactCursor);
		    	contactAdapter.getFilter().filter(s.toString());
		    }
		});
		
		contactAdapter.setFilterQueryProvider(new FilterQueryProvider()
		{
			public Cursor runQuery(CharSequence constraint)
			{
				return getContactsList(constraint);
			}
		});		
	}	

	protected class ContactsCursorAdapter extends CursorAdapter
	{
		private LayoutInflater cInflater;
		/**
		 * Column positions are read once from the first cursor and reused for every filtered
		 * cursor, so searchContacts must return firstname and lastname at the same positions.
		 */
		private int firstNameIndex;
		private int lastNameIndex;
			
		public ContactsCursorAdapter(Context context, Cursor c)
		{
			super(context, c);
			
			firstNameIndex = c.getColumnIndex("firstname");
			lastNameIndex = c.getColumnIndex("lastname");
			
			cInflater = LayoutInflater.from(context);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			TextView firstname = (TextView) view.findViewById(R.id.recentsAllFirstName);
			TextView lastname = (TextView) view.findViewById(R.id.recentsAllLastName);
			
			firstname.setText(cursor.getString(firstNameIndex));
			lastname.setText(cursor.getString(lastNameIndex));
			
			// Example tag: "Ann" and "Lee" give "Ann Lee". An empty last name gives "Ann".
			view.setTag((firstname.getText().toString() + " " + lastname.getText().toString()).trim());
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{	
			return cInflater.inflate(R.layout.recentsallcontactsitem, null);
		} 		
	}

	public Cursor getContactsList(CharSequence constraint)
	{
		Cursor cursor;
		// Null or empty text, as when the search field is cleared, returns a fresh full list and
		// records it in contactCursor.
		if (constraint == null || constraint.length() == 0)
		{
			contactCursor = TabWidget.callDatabase.fetchContacts();
			cursor = contactCursor;
		} 
		else 
		{
			cursor = TabWidget.callDatabase.searchContacts(constraint);	
		}
		return cursor;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Requeries whichever cursor the adapter holds now, full or filtered, so the list picks up
		// changes made while the activity was away.
		contactAdapter.getCursor().requery();
	}

	@Override
	protected void onDestroy()
	{
		// Closes the cursor the adapter holds last, which no one else closes.
		contactAdapter.changeCursor(null);
		super.onDestroy();
	}
	
}
