package com.lorbera.call2.views;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.lorbera.call2.StartingScreen;

/**
 * Handles tel: URIs from other applications. It stores the number under "call_number" in
 * preferences and hands over to StartingScreen with the call flag set.
 */
public class Call2CallNumber extends Activity {

    private Intent intent;
    private SharedPreferences preferences;
    private boolean callFromCall2;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeValues();

        // detect how the activity was started (from a tel: link of another application or not)
        Intent i = getIntent();
        Uri data = i.getData();
        if (data != null) {
            // The check uses contains, so any scheme with "tel" in its name takes this path.
            if (data.getScheme().contains("tel")) {
                // "%2B" is the URI-encoded "+". substring(7) drops the 7 characters of "tel:%2B",
                // and the "+" is added back: "tel:%2B4412" becomes "+4412".
                if (data.toString().startsWith("tel:%2B")) {
                    // retrieve the phone number received from other application with the right format
                    final String telephoneNumber = data.toString();
                    Log.i(getClass().getSimpleName(),
                            "phone number: " + "+" + telephoneNumber.substring(7));

                    // write the phone number in shared preferences
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("call_number", "+" + Uri.decode(telephoneNumber.substring(7)));
                    // commit writes synchronously, so StartingScreen can read "call_number" as
                    // soon as it starts.
                    editor.commit();

                    Log.i(getClass().getSimpleName(),
                            "phone number preferences: " + preferences.getString("call_number", null));

                    // mark the call as coming from another application
                    callFromCall2 = true;

                    // both cases start the StartingScreen with the call flag
                    if (preferences.contains("Username") && preferences.contains("Password")) {
                        intent = new Intent(this, StartingScreen.class);
                        intent.putExtra("start from keypadKlass", callFromCall2);
                        // finish before startActivity still launches StartingScreen, and this
                        // screen leaves no back-stack entry.
                        finish();
                        startActivity(intent);
                    } else {
                        intent = new Intent(this, StartingScreen.class);
                        intent.putExtra("start from keypadKlass", callFromCall2);
                        finish();
                        startActivity(intent);
                    }
                } else {
                    // retrieve the phone number received from other application with the right format
                    final String telephoneNumber = data.toString();
                    // substring(4) drops "tel:" only. The rest is stored decoded, so "tel:0123%20456"
                    // gives "0123 456".
                    Log.i(getClass().getSimpleName(),
                            "phone number: " + telephoneNumber.substring(4));

                    // write the phone number in shared preferences
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("call_number", Uri.decode(telephoneNumber.substring(4)));
                    editor.commit();

                    Log.i(getClass().getSimpleName(),
                            "phone number preferences: " + preferences.getString("call_number", null));

                    // mark the call as coming from another application
                    callFromCall2 = true;

                    // both cases start the StartingScreen with the call flag
                    if (preferences.contains("Username") && preferences.contains("Password")) {            
                        intent = new Intent(this, StartingScreen.class);
                        intent.putExtra("start from keypadKlass", callFromCall2);
                        finish();
                        startActivity(intent);
                    } else {
                        intent = new Intent(this, StartingScreen.class);
                        intent.putExtra("start from keypadKlass", callFromCall2);
                        finish();
                        startActivity(intent);
                    }
                }
            } else {
                // No tel data: nothing is stored and nothing is started.
                callFromCall2 = false;
            }
        } else {
            callFromCall2 = false;
        }
    }

    private void initializeValues() {
        // The preference file name must match the one the other screens use, or "call_number"
        // would not be seen.
        preferences = getSharedPreferences("Call 2 preferences", MODE_PRIVATE);
    }
}
