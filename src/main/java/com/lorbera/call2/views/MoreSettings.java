/*
 * Settings screen for the account currency, the low-credit warning level and one checkbox, all
 * saved in the shared preferences file. Choosing a currency shows a progress dialog and starts an
 * AsyncRefreshTask. That task sends the currency code to the server, reloads the balance, recent
 * calls and rates for that currency, and saves the currency's index and sign. When it finishes,
 * the credit-warning choices are rebuilt in the new currency's steps and the earlier warning
 * position is kept. The currency spinner's positions must line up with sendItems and with
 * DetailsContactView.valutes, because one saved index selects from all three.
 */
package com.lorbera.call2.views;

import android.app.Activity;
import android.app.Dialog;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.lorbera.call2.GuiUtils;
import com.lorbera.call2.R;
import com.lorbera.call2.core.DataRequest;
import com.lorbera.call2.core.TabWidget;
import com.lorbera.call2.model.AccountBalanceResult;
import com.lorbera.call2.model.Rate;
import com.lorbera.call2.model.TableCallRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MoreSettings extends Activity implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {

    private Dialog dialog;
    private CheckBox check2;
    private SharedPreferences settings;
    private Spinner spinner, spinnerCredit;
    /**
     * Currency codes sent to the server, indexed by the currency spinner's position. The spinner
     * labels must follow the same order.
     */
    public static final String[] sendItems = {"USD", "EUR", "GBP", "AUD", "CAD", "INR", "ZAR"};
    /**
     * Thresholds for credit-warning positions 0 to 5. createStringCreditWarning replaces them to
     * fit the saved currency, and position 0 always means off.
     */
    public static int[] creditItemsValue = {0, 1, 2, 3, 4, 5};
    /**
     * Labels for the credit spinner, changed in place by createStringCreditWarning. Both adapters
     * built from it therefore share one array.
     */
    public String[] creditItems;
    private String warningOff;
    /**
     * The credit-warning position, kept in memory so it can be restored after the spinner's
     * adapter is replaced.
     */
    private int selectedCredits = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.moresettings);
        warningOff = getResources().getString(R.string.credit_warning_off);
        // Slots 1 to 5 are placeholders until createStringCreditWarning fills them.
        creditItems = new String[]{warningOff, " ", " ", " ", " ", " "};
        String[] items = {getString(R.string.spinner_MoreSettings_USD), getString(R.string.spinner_MoreSettings_EUR), getString(R.string.spinner_MoreSettings_GBP), getString(R.string.spinner_MoreSettings_AUD), getString(R.string.spinner_MoreSettings_CAD), getString(R.string.spinner_MoreSettings_INR), getString(R.string.spinner_MoreSettings_ZAR)};

        spinner = (Spinner) findViewById(R.id.spinnerMoreSettings);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        settings = getSharedPreferences("Call 2 preferences", MODE_PRIVATE);
        // The saved position is applied before the listener is attached, so restoring it does not
        // itself start a refresh.
        final int current_position = settings.getInt("currencyspinner", 0);
        spinner.setSelection(current_position, false);
        spinner.setOnItemSelectedListener(this);

        spinnerCredit = (Spinner) findViewById(R.id.credit_warning_more_settings);

        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, createStringCreditWarning());
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCredit.setAdapter(adapter1);
        selectedCredits = settings.getInt("credit_warning", 0);
        spinnerCredit.setSelection(selectedCredits);
        spinnerCredit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                    @Override
                                                    public void onItemSelected(AdapterView<?> parent, View view,
                                                                               int position, long id) {
                                                        SharedPreferences.Editor edit = settings.edit();
                                                        selectedCredits = position;
                                                        // For an ArrayAdapter the item id equals the
                                                        // position, so the saved value is the position,
                                                        // between 0 and 5.
                                                        edit.putInt("credit_warning", (int) spinnerCredit.getSelectedItemId());
                                                        edit.commit();
                                                    }

                                                    @Override
                                                    public void onNothingSelected(AdapterView<?> parent) {
                                                    }
                                                }
        );

        // The stored value defaults to true. The listener is attached before setChecked, so a
        // change from the layout's initial state writes the same value back.
        final Boolean isChecked2 = settings.getBoolean("check2", true);
        check2 = (CheckBox) findViewById(R.id.checkBox2MoreSettings);
        check2.setOnCheckedChangeListener(this);
        check2.setChecked(isChecked2);
    }

    /**
     * Builds the credit labels from the saved currency index. Labels 1 to 5 are a space, that
     * index's sign from DetailsContactView.valutes and the threshold. For example, index 6 gives
     * thresholds 10 to 50.
     */
    public String[] createStringCreditWarning() {
        int valute = settings.getInt("currencyspinner", 0);
        // Index 5 steps by 50 and index 6 by 10. Every other currency steps by 1.
        if (valute == 5) {
            creditItemsValue = new int[]{0, 50, 100, 150, 200, 250};
        } else if (valute == 6) {
            creditItemsValue = new int[]{0, 10, 20, 30, 40, 50};
        } else {
            creditItemsValue = new int[]{0, 1, 2, 3, 4, 5};
        }
        for (int i = 1; i < 6; i++) {
            creditItems[i] = " " + DetailsContactView.valutes[valute] + creditItemsValue[i];
        }
        return creditItems;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        switch (id) {
            case R.id.checkBox2MoreSettings:
                SharedPreferences.Editor edit = settings.edit();
                // Only one checkbox is handled, and its state is saved immediately with commit.
                edit.putBoolean("check2", check2.isChecked());
                edit.commit();
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Every currency selection starts a new refresh. The dialog field holds only the latest
        // dialog, and each task dismisses whatever it holds when it finishes.
        dialog = ProgressDialog.show(MoreSettings.this, "", getResources().getString(R.string.message_updating_balance), true);
        new AsyncRefreshTask().execute(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Opens in the browser a credit page for the account number stored in preferences.
     */
    private void addCredit() {
        SharedPreferences prefs = getSharedPreferences("Call 2 preferences", MODE_PRIVATE);
        String accountNum = prefs.getString("account_number", "");
        final String url = "https://www.voiceservice.example/iphone/trans_choice.cfm?acc=" + accountNum;
        final Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(myIntent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Cleared and inflated again each time, so the items appear only once.
        menu.clear();
        inflater.inflate(R.menu.contextmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("ITEM", "Item: " + item.getItemId());
        switch (item.getItemId()) {
            case R.id.contextMenuText1:
                Intent intent = new Intent(this, TabWidget.class);
                intent.putExtra("menu_call", true);
                // Returns to an existing TabWidget, marked as opened from the call menu item.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;

            case R.id.contextMenuText2:
                addCredit();
                break;
        }
        return true;
    }

    /**
     * Does all the network and database work for a currency change in one background pass. Only
     * onPostExecute touches the views.
     */
    class AsyncRefreshTask extends AsyncTask<Integer, String, Integer> {
        /** The server's reason when it refused the currency, else null. */
        private String error;

        @Override
        protected Integer doInBackground(Integer... value) {
            long lDateTime = new Date().getTime();
            DataRequest req = new DataRequest();
            // The server is given the currency code, an empty string and the stored password
            // twice, in that order.
            String accountNumber = settings.getString("account_number", "");
            String password = settings.getString("Password", "");
            if (!req.updateSettings(accountNumber, sendItems[value[0]], "", password, password)) {
                Log.e("Update Settings", "Update settings failed");
                error = req.getErrorMessage() != null ? req.getErrorMessage() : getString(R.string.message_something_wrong);
                // the currency the server keeps stays the app's
                value[0] = settings.getInt("currencyspinner", 0);
            }
            DataRequest req1 = new DataRequest();
            AccountBalanceResult balanceData = req1.checkBalance(accountNumber);
            // If the balance request fails, a balance of 0 is stored.
            double balanceNumber = 0;
            if (balanceData != null) {
                balanceNumber = balanceData.getM_Balance();
            }
            SharedPreferences.Editor edit = settings.edit();
            edit.putInt("currencyspinner", value[0]);
            edit.putFloat("Balance", (float) balanceNumber);
            // The stored currency entry is removed, while the index and sign are replaced with
            // values for the currency now in effect.
            edit.remove("currency");
            edit.putString("rates_sign", DetailsContactView.valutes[value[0]]);
            edit.commit();
            Log.i("Settings", "Currency: " + value[0] + " value: " + sendItems[value[0]]);
            DataRequest request = new DataRequest();
            // Recent call records are fetched over a date range wide enough to cover any record,
            // with the argument 25. They are then written to the shared call database.
            ArrayList<TableCallRecord> list = request.getCallRecords(accountNumber, "2000-10-10", "3000-10-10", 25);
            TabWidget.callDatabase.open();
            TabWidget.callDatabase.updateRecentSettings(list);
            String aNumber = settings.getString("oldNumber", "");
            DataRequest data = new DataRequest();
            List<Rate> ratesList = data.getRates(accountNumber, aNumber);
            try {
                // Existing rates are deleted before the null check, so a failed rates request
                // leaves the table empty.
                TabWidget.callDatabase.deleteAllRates();
                if (ratesList != null) {

                    TabWidget.callDatabase.insertRate(ratesList);
                    TabWidget.callDatabase.close();
                } else {
                    Log.e("ERROR", "Error removing rates");
                }
            } catch (Exception e) {
                Log.e(getClass().getName(), "Error while inserting the rate entry to the database ", e);
            }
            // The elapsed milliseconds of the whole refresh are only logged.
            long lDateTime2 = new Date().getTime();
            Log.i("Times", "Time refresh settings: " + (lDateTime2 - lDateTime));
            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            if (dialog != null) {
                dialog.dismiss();
            }
            // Rebuilt after every refresh, because the saved currency, and so the thresholds and
            // sign, may have changed.
            ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(MoreSettings.this, android.R.layout.simple_spinner_item, createStringCreditWarning());
            adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerCredit.setAdapter(adapter1);
            // A new adapter resets the spinner's selection, so the position remembered in
            // selectedCredits is applied again.
            spinnerCredit.setSelection(selectedCredits, true);
            Log.e("INFO", "sel: " + selectedCredits);
            if (error != null) {
                GuiUtils.showErrorDialog(MoreSettings.this, error);
            }
        }
    }
}
