/*
 * Tests the contacts tab against both the phone's contact provider and the app's
 * TabWidget.callDatabase. start() adds three phone entries, one name with two numbers and another
 * name with one, then opens tab 2 and keeps Contacts.myself and its list. contextItem builds a
 * menu item whose menu info carries a chosen position and row id, so the tests call
 * onContextItemSelected directly instead of long-pressing. phoneRows counts provider rows by
 * display name to check what reached the phone.
 */
package com.lorbera.call2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorbera.call2.core.TabWidget;
import com.lorbera.call2.host.Host;
import com.lorbera.call2.tabs.Contacts;
import com.lorbera.call2.tabs.Keypad;
import com.lorbera.call2.views.AddToContact;
import com.lorbera.call2.views.AllContacts;
import com.lorbera.call2.views.ContactDetails;
import com.lorbera.call2.views.CreateContact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The contacts tab, contact details, and new contacts and numbers. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	private Contacts contacts;
	private ListView list;

	@Before
	public void start() {
		Host.phone();
		Host.phoneContact("Ann Lee", "+441111", 2);
		Host.phoneContact("Ann Lee", "+442222", 3);
		Host.phoneContact("Bob", "+443333", 1);
		Host.start().getTabHost().setCurrentTab(2);
		contacts = Contacts.myself;
		list = (ListView) contacts.findViewById(R.id.mylist7);
	}

	private static RoboMenuItem contextItem(int id, int position, long rowId) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// A null target view is enough here because the handlers use only the position and
				// the id.
				return new AdapterView.AdapterContextMenuInfo(null, position, rowId);
			}
		};
	}

	private static int phoneRows(String name) {
		// Counts the provider's phone rows whose display name equals name exactly.
		Cursor c = Host.app().getContentResolver().query(Phone.CONTENT_URI, null, Phone.DISPLAY_NAME + "=?", new String[] { name }, null);
		return c.getCount();
	}

	private static void click(ListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		// The item view and id both come from the adapter, so the click listener gets the same
		// values a real tap would.
		list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
	}

	private void search(String text) {
		Host.type(contacts, R.id.searchContact1, text);
	}

	@Test
	@Config(qualifiers = "en")
	public void theListSearchesByNameAndByDigits() {
		// Two rows, not three: the two phone entries that share a name appear as one contact.
		assertEquals(2, list.getAdapter().getCount());
		search("Bo");
		Host.waitFor(() -> list.getAdapter().getCount() == 1);
		// Column 1 holds the name shown in the row; a digit search matches the second number of
		// the two-number contact, whose row shows "Ann" there.
		assertEquals("Bob", ((Cursor) list.getAdapter().getItem(0)).getString(1));
		search("+4422");
		Host.waitFor(() -> list.getAdapter().getCount() == 1 && ((Cursor) list.getAdapter().getItem(0)).getString(1).equals("Ann"));
		search("Zed");
		Host.waitFor(() -> list.getAdapter().getCount() == 0);
	}

	@Test
	public void theStarMakesAFavouriteThatTheFavouritesListShowsFiltersAndRemoves() {
		click(list, 0);
		ContactDetails details = Host.next(ContactDetails.class);
		ListView numbers = (ListView) details.findViewById(R.id.mylistContactDetails);
		// The star on the second number row marks that number, +442222, as a favourite.
		numbers.getAdapter().getView(1, null, numbers).findViewById(R.id.image_star).performClick();

		contacts.findViewById(R.id.tabButtonFavourites).performClick();
		// The favourites list holds dataFavouriteSort items with the number and the full name, and
		// the search box filters it too.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("+442222", ((Contacts.dataFavouriteSort) list.getAdapter().getItem(0)).number);
		assertEquals("Ann Lee", ((Contacts.dataFavouriteSort) list.getAdapter().getItem(0)).name);
		search("Bob");
		Host.waitFor(() -> list.getAdapter().getCount() == 0);
		search("An");
		Host.waitFor(() -> list.getAdapter().getCount() == 1);

		// Menu item 2 at position 0 removes the favourite from both the list and the database.
		contacts.onContextItemSelected(contextItem(2, 0, 0));
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(!TabWidget.callDatabase.isFavourite("+442222"));
	}

	@Test
	public void deletingAContactKeptInTwoPhoneEntriesDeletesBothOnThePhone() {
		// Menu item 1 deletes the contact by its row id, which removes both phone entries of that
		// name and leaves the other contact.
		contacts.onContextItemSelected(contextItem(1, 0, list.getAdapter().getItemId(0)));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(0, phoneRows("Ann Lee"));
		assertEquals(1, phoneRows("Bob"));
	}

	@Test
	public void aSingleNameContactIsCreatedInTheAppAndOnThePhoneAndDeletedFromBoth() {
		// Searching a number that is not in the list lets the add button create a contact for it;
		// only a first name is typed.
		search("+445555");
		contacts.findViewById(R.id.searchAddContact).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonKeypadCreateContact).performClick();
		CreateContact create = Host.next(CreateContact.class);
		Host.type(create, R.id.createContactFirstName, "Yves");
		create.findViewById(R.id.buttonCreateContact).performClick();

		assertEquals(1, phoneRows("Yves"));
		int id = TabWidget.callDatabase.findContactNumber("+445555");
		assertEquals("Yves", TabWidget.callDatabase.getContactName(id));
		contacts.onContextItemSelected(contextItem(1, 0, id));
		// findContactNumber gives 0 once no contact holds the number.
		assertEquals(0, TabWidget.callDatabase.findContactNumber("+445555"));
		assertEquals(0, phoneRows("Yves"));
	}

	@Test
	public void aNumberDialledOnTheKeypadIsAddedToASingleNameContactInTheAppAndOnThePhone() {
		// The number is typed on the keypad, then added to the second entry of AllContacts, the
		// single-number contact, which then has two phone rows.
		TabWidget.tabHost.setCurrentTab(3);
		Keypad.phoneNumber.setText("+446666");
		TabWidget.myself.getLocalActivityManager().getActivity(Host.app().getString(R.string.tab_Keypad))
				.findViewById(R.id.buttonKeypadAddID).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.buttonKeypadAddNumber).performClick();
		AllContacts all = Host.next(AllContacts.class);
		click((ListView) all.findViewById(R.id.mylist3), 1);
		AddToContact add = Host.next(AddToContact.class);
		add.findViewById(R.id.buttonSaveRecentAddToContact).performClick();

		assertEquals(2, phoneRows("Bob"));
		assertEquals("Bob", TabWidget.callDatabase.getContactName(TabWidget.callDatabase.findContactNumber("+446666")));
	}

	@Test
	public void deletingTheLastNumberAsksThenDeletesTheContact() {
		// Position 1 is the contact with only one number, so deleting that number asks first.
		click(list, 1);
		ContactDetails details = Host.next(ContactDetails.class);
		details.onContextItemSelected(contextItem(2, 0, 0));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(details.getString(R.string.message_delete_contact), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the confirm button; then the details screen finishes and the
		// contact is gone from the database and the phone.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(details.isFinishing());
		assertEquals(0, TabWidget.callDatabase.findContactNumber("+443333"));
		assertEquals(0, phoneRows("Bob"));
	}

	@Test
	public void deletingANumberKeptInTheContactsSecondPhoneEntryKeepsTheContact() {
		click(list, 0);
		ContactDetails details = Host.next(ContactDetails.class);
		// Deleting the second number of a two-number contact leaves one number row, one phone
		// entry and the contact itself.
		details.onContextItemSelected(contextItem(2, 1, 0));

		ListView numbers = (ListView) details.findViewById(R.id.mylistContactDetails);
		assertEquals(1, numbers.getAdapter().getCount());
		assertEquals(1, phoneRows("Ann Lee"));
		assertEquals(0, TabWidget.callDatabase.findContactNumber("+442222"));
	}
}
