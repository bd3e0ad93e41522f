/*
 * Shows one contact from the shared callDatabase: its name and a list of its numbers, each with a
 * star that marks it as a favourite or not. Tapping a row calls the number through
 * Keypad.callToNumber, and the long-press menu calls or deletes it. setAdapter reloads the numbers
 * and replaces both list and adapter, so list keeps indexing the rows on screen, which the click
 * and menu handlers rely on. Deleting a contact's last number asks to delete the whole contact, in
 * the database and on the device via PhoneDevice, and then closes the screen. The options menu
 * reopens TabWidget or opens an add-credit page in the browser.
 */
package com.lorbera.call2.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbera.call2.R;
import com.lorbera.call2.core.TabWidget;
import com.lorbera.call2.tabs.Keypad;

import java.util.ArrayList;

public class ContactDetails extends Activity
{	  
    private ArrayList<RowModel> list;
    private NumbersAdapter n_adapter;
    /**
     * Starts empty and is replaced on each setAdapter call by rows of title, number and id.
     */
    private ArrayList<String[]> number_list_from_db = new ArrayList<String[]>();
    private ListView lv;
    private String contactId;
    protected static LocalActivityManager mLocalActivityManager;
    private String name;
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contactdetails);
		
		// contactId must be a numeric string; it is parsed here and in every setAdapter call.
		contactId = getIntent().getExtras().getString("contactId");
		
		// The database is opened just for each use and closed right after, a pattern kept
		// throughout this class.
		TabWidget.callDatabase.open();
		name = TabWidget.callDatabase.getContactName(Integer.parseInt(contactId));
		TabWidget.callDatabase.close();
		
		TextView contactName = (TextView) findViewById(R.id.contactDetails);
		contactName.setText(name);
		
		lv = (ListView) findViewById(R.id.mylistContactDetails);	
		
		setAdapter();
		
		// Rebuilds the rows setAdapter just loaded; list and the adapter must share one ArrayList,
		// because the handlers look up rows in list by the clicked position.
		list = new ArrayList<RowModel>();
		for (String[] s : number_list_from_db)
		{
			list.add(new RowModel(s));
		}	
								
		n_adapter = new NumbersAdapter(this, R.layout.contactdetailsitem, list);
		
		lv.setAdapter(n_adapter);		
		
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setTextFilterEnabled(true);
		lv.setClickable(true);
		lv.setEnabled(true);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				Keypad.callToNumber(list.get(position).number, ContactDetails.this, ContactDetails.this, false);
			}
		});		
		
		lv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{	
			public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo)
			{
				// Item ids 1 and 2 are the ones onContextItemSelected switches on.
				menu.add(0, 1 , 0 , ContactDetails.this.getResources().getString(R.string.call_number));
				menu.add(0, 2 , 0 , ContactDetails.this.getResources().getString(R.string.delete_number));				
			}		
		});
	
	}
	
	private void addCredit()
	{
		String accountNumber = getSharedPreferences("Call 2 preferences", MODE_PRIVATE).getString("account_number", "");
		
		// The stored account number, or an empty string when none is saved, is appended as the acc
		// query parameter.
		String addCreditUrl = "https://www.voipshop.example/iphone/trans_choice.cfm?acc="+accountNumber;
		
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(addCreditUrl));
        startActivity(intent);
	}
		
    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		// onPrepareOptionsMenu runs each time the menu opens, so clearing first keeps the items
		// from piling up.
		menu.clear();
		inflater.inflate(R.menu.contextmenu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Log.i("ITEM", "Item: " + item.getItemId());
		
		switch (item.getItemId())
		{
			case R.id.contextMenuText1:
			{
				Intent intent = new Intent(ContactDetails.this, TabWidget.class);
				intent.putExtra("menu_call", true);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ContactDetails.this.startActivity(intent);
				break;
			}
			case R.id.contextMenuText2:
			{
				addCredit();
				break;
			}
		}
		
		return true;
	}
    
    public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		final RowModel row = list.get(menuInfo.position);

		switch (item.getItemId())
		{
			case 1:
			{
				Keypad.callToNumber(row.number, ContactDetails.this, ContactDetails.this, false);
				break;
			}
			case 2:
			{
				
				TabWidget.callDatabase.open();
				// Gives a contact id when row is that contact's last number and -1 otherwise; this
				// id is what the dialog deletes.
				final int contId = TabWidget.callDatabase.checkIsLastNumber(row.id);
				
				// deleting the last number asks whether to delete the whole contact
				if (contId != -1)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getResources().getString(R.string.message_delete_contact))
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.message_delete), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							// show() does not wait for an answer, so the database was already
							// closed after the dialog appeared and must be opened again here.
							TabWidget.callDatabase.open();
							TabWidget.callDatabase.deleteContact(contId);
							TabWidget.callDatabase.close();
							PhoneDevice.deleteContact(name);
							dialog.dismiss();
							finish();
						}
					})
					
					.setNegativeButton(getResources().getString(R.string.message_cancel), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.cancel();
						}
					});
					
					AlertDialog alert = builder.create();
					alert.show();
				} 
				else
				{	
					// row.id arrives as a string from the row array and is parsed here; a
					// non-numeric id throws.
					TabWidget.callDatabase.deleteContactNumber(Integer.parseInt(row.id));
					PhoneDevice.deleteNumberFromContact(name, row.number);
				}
				TabWidget.callDatabase.close();
				// Runs before any dialog is answered, so while the dialog is up the number is
				// still listed; confirming closes the screen instead.
				setAdapter();
				break;
			}
            default:
                    return super.onContextItemSelected(item);
		}
		return true;
	}

/**
 * Callers must assign lv first, because the rebuilt adapter is installed on it at the end.
 */
public void setAdapter()
{
	TabWidget.callDatabase.open();
	number_list_from_db = TabWidget.callDatabase.getContactNumbers(Integer.parseInt(contactId));
	TabWidget.callDatabase.close();
	
	list = new ArrayList<RowModel>();
	for (String[] s : number_list_from_db)
	{
		list.add(new RowModel(s));
	}	
							
	n_adapter = new NumbersAdapter(this, R.layout.contactdetailsitem, list);
    lv.setAdapter(n_adapter);
	
}
	
	class NumbersAdapter extends ArrayAdapter<RowModel>
	{
		private ArrayList<RowModel> items;
			
		public NumbersAdapter(Context context, int textViewResourceId, ArrayList<RowModel> items)
		{
			super(context, textViewResourceId, items);
			this.items = items;
		}
		
		/**
		 * Reuses convertView when given, fills in title and number, and sets the star from
		 * isFavourite each time a row is drawn, opening the database once per row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{	 
			View v = convertView;
            final RowModel row = items.get(position);
            if (v == null)
            {
                LayoutInflater vi = (LayoutInflater) ContactDetails.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.contactdetailsitem, null);
            }
            if (row != null)
            {
            	TextView title = (TextView) v.findViewById(R.id.contactDetailsTitle);
            	TextView number = (TextView) v.findViewById(R.id.contactDetailsNumber);

                if (title != null)
                {
                	title.setText(row.title);
                }
                if(number != null)
                {
                	number.setText(row.number);
                }
            }
			
			Button b = (Button) v.findViewById(R.id.image_star);
			// The tag carries this row's number, and each call sets a new listener, so a recycled
			// view toggles the number it currently shows.
			b.setTag(row.number);
			b.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					TabWidget.callDatabase.open();
					// Checks the current state first, then flips the favourite and the star image
					// together.
					if(TabWidget.callDatabase.isFavourite(b.getTag().toString()))
					{
						TabWidget.callDatabase.removeFromFavourites(b.getTag().toString());
						b.setBackgroundResource(R.drawable.star_off);	
					}
					else 
					{
						TabWidget.callDatabase.addToFavourites(b.getTag().toString());
						b.setBackgroundResource(R.drawable.star_on);
					}
					TabWidget.callDatabase.close();					
				}
			});
			TabWidget.callDatabase.open();
			if(TabWidget.callDatabase.isFavourite(row.number))
			{
				b.setBackgroundResource(R.drawable.star_on);		
			}
			else
			{
				b.setBackgroundResource(R.drawable.star_off);
			}
			TabWidget.callDatabase.close();	
						
			return v;
		}
	}
	
	/**
	 * One number row, built from an array of title, number and id in that order; the array needs
	 * at least three entries.
	 */
	class RowModel
	{
		public String title;
		public String number;	
		public String id;
		
		RowModel(String[] val)
		{
			title = val[0];
			number = val[1];
			id = val[2];			
		}
	}
}
