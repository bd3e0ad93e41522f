package com.lorbera.call2.views;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.lorbera.call2.core.TabWidget;

import java.util.ArrayList;

public class PhoneDevice {
	public PhoneDevice() {
	}
		
	/**
	 * Matches a plus sign followed by one or more digits and nothing else, e.g. "+48123456789"
	 * matches while "48123" and "+48 123" do not.
	 */
	public static String phoneNumberReg = "^\\+[0-9]+$";
	
	/**
	 * Method which add contact to native addressbook.
	 * 
	 * @param firstName - First name of contact who will be add to native addressbook.
	 * @param lastName - Last name of contact who will be add to native addressbook.
	 * @param number - Number which will be add to native addressbook.
	 */	
	public static void addContact (String firstName, String lastName, String number, String numType) {
		// TabWidget.tabHost must already be set, since its context supplies the content resolver.
		ContentResolver cr = TabWidget.tabHost.getContext().getContentResolver();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		int type;
		// Taken before anything is added, so it is 0, the index of the RawContacts insert. Both
		// back references below resolve to that row's new id, so this must stay ahead of the first
		// add.
		int rawContactInsertIndex = ops.size();
		// The match is case-sensitive and numType must not be null. "Home" gives Phone.TYPE_HOME,
		// "Mobile" gives Phone.TYPE_MOBILE, and any other text gives Phone.TYPE_WORK.
		if(numType.equals("Home"))
			type = Phone.TYPE_HOME;
		else if(numType.equals("Mobile"))
			type = Phone.TYPE_MOBILE;
		else
			type = Phone.TYPE_WORK;
		try {
			// A null account type and name make a local raw contact that is not tied to any sync
			// account.
			ops.add(ContentProviderOperation
					.newInsert(RawContacts.CONTENT_URI)
					.withValue(RawContacts.ACCOUNT_TYPE, null)
					.withValue(RawContacts.ACCOUNT_NAME, null)
					.build());
			// The display name is first and last name joined by one space, e.g. "Ann" and "Lee"
			// give "Ann Lee". Name lookups in the other methods only find this contact when given
			// exactly that string.
			ops.add(ContentProviderOperation
					.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(StructuredName.RAW_CONTACT_ID,
							rawContactInsertIndex)
							.withValue(StructuredName.MIMETYPE,
									StructuredName.CONTENT_ITEM_TYPE)
									.withValue(StructuredName.DISPLAY_NAME, firstName + " " + lastName).build());
			ops.add(ContentProviderOperation
					.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(Phone.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(StructuredName.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.NUMBER, number).withValue(Phone.TYPE, type).build());
			// The three inserts are applied together. A failure is only logged and never reaches
			// the caller.
			ContentProviderResult[] res = cr.applyBatch(ContactsContract.AUTHORITY, ops);
			Log.i("Adding New Contact", "RawcontInsertIndex: " + rawContactInsertIndex + " resolver " + res.toString() + " name " + firstName + " " + lastName);
		} catch (RemoteException e) {
			Log.e("ERROR", "Error: " + e.getMessage());
		} catch (OperationApplicationException e) {
			Log.e("ERROR", "Error: " + e.getMessage());
		}
	}
	
	/**
	 * Method which add another phone number to existing contact.
	 * 
	 * @param contactName - Contact name of contact who already exists in native addressbook to whom will be added another one number.
	 * @param number - Number to add to existing contact.
	 */	
	public static void addPhoneToContact(String contactName, String number, String numType){
		int type;
		if(numType.equals("Home"))
			type = Phone.TYPE_HOME;
		else if(numType.equals("Mobile"))
			type = Phone.TYPE_MOBILE;
		else
			type = Phone.TYPE_WORK;
		try {
			ContentResolver cr = TabWidget.tabHost.getContext().getContentResolver();
			// Only the first row matching the display name is used, so with duplicate names the
			// first row returned decides the contact.
			Cursor c = cr.query(Phone.CONTENT_URI, null, Phone.DISPLAY_NAME + "=?", new String[]{ contactName }, null);
			c.moveToNext();
			if(c.getCount() > 0){
				// The number goes to this raw contact, even when the contact aggregates several
				// raw contacts.
				String rawContactId = c.getString(c.getColumnIndex(Phone.RAW_CONTACT_ID));
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				ContentValues contentValues = new ContentValues();
				contentValues.put(Phone.RAW_CONTACT_ID, rawContactId);
				contentValues.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
				contentValues.put(Phone.NUMBER, number);
				contentValues.put(Phone.TYPE, type);
				ops.add(ContentProviderOperation
						.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
						.withValues(contentValues)
						.build());

				ContentProviderResult[] cpr = cr.applyBatch(ContactsContract.AUTHORITY, ops);
				if(cpr != null)
					Log.i("Adding Phone Number", cpr.toString() + " Phone " + number + " Name " + contactName);
			}
			c.close();
		} catch (RemoteException e) {
			Log.e("ERROR", "Error: " + e.getMessage());
		} catch (OperationApplicationException e) {
			Log.e("ERROR", "Error: " + e.getMessage());
		}
	}
	
	/**
	 * Method which delete from native addressbook contact and all of its phone numbers.
	 * 
	 * @param phoneContactName - Contact name of contact who will be deleted from native addressbook.
	 */		
	public static void deleteContact(String phoneContactName){
		try{
			ContentResolver cr = TabWidget.tabHost.getContext().getContentResolver();
			Cursor c = cr.query(Phone.CONTENT_URI, null, Phone.DISPLAY_NAME + "=?", new String[]{ phoneContactName }, null);
			c.moveToNext();
			if(c.getCount() == 0){
				Log.w("Warning", "Contact doesn't exist in phone contacts");
			}
			else{
				// Selecting by CONTACT_ID removes every data row of the contact, across all its
				// raw contacts: name, numbers and any other kinds.
				String contactId = c.getString(c.getColumnIndex(Phone.CONTACT_ID));
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				ops.add(ContentProviderOperation
						.newDelete(android.provider.ContactsContract.Data.CONTENT_URI)
						.withSelection(Phone.CONTACT_ID + "=?", new String[]{ contactId }).build());  
				ContentProviderResult[] cpr = cr.applyBatch(ContactsContract.AUTHORITY, ops);
				Log.i("Delete Contact Success", "Number row " + cpr.toString() + " id " + contactId);
			}
			c.close();
		} catch (RemoteException e) {
			Log.e("ERROR", "" + e.getMessage());
		} catch (OperationApplicationException e) {
			Log.e("ERROR", "" + e.getMessage());
		}
	}
	
	/**
	 * Method which delete exact number for contact.
	 * 
	 * @param phoneContactName - Contact name of contact who will be deleted.
	 * @param number - Exact number for contact which should be deleted from native addressbook.
	 */		
	public static void deleteNumberFromContact(String phoneContactName, String number){
		try{
			ContentResolver cr = TabWidget.tabHost.getContext().getContentResolver();
			Cursor c = cr.query(Phone.CONTENT_URI, null, Phone.DISPLAY_NAME + "=?", new String[]{ phoneContactName }, null);
			c.moveToNext();
			if(c.getCount() == 0){
				Log.w("Warning", "Contact doesn't exist in phone contacts");
			}
			else{
				String contactId = c.getString(c.getColumnIndex(Phone.CONTACT_ID));
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				ops.add(ContentProviderOperation
						.newDelete(android.provider.ContactsContract.Data.CONTENT_URI)
						.withSelection(Phone.CONTACT_ID + "=? AND " + Phone.NUMBER + "=?", new String[]{ contactId, number })
						.build());
				ContentProviderResult[] cpr = cr.applyBatch(ContactsContract.AUTHORITY, ops);
				Log.i("Delete Number Success", "Number row " + cpr.toString() + " id " + contactId);
			}
			c.close();
		} catch (RemoteException e) {
			Log.e("ERROR", "" + e.getMessage());
		} catch (OperationApplicationException e) {
			Log.e("ERROR", "" + e.getMessage());
		}
	}
	
}
