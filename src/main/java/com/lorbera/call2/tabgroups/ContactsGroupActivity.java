/*
 * Starts the Contacts activity through the inherited startChildActivity as soon as this group is
 * created, after the base setup runs.
 */
package com.lorbera.call2.tabgroups;

import android.content.Intent;
import android.os.Bundle;

import com.lorbera.call2.core.MyActivityGroup;
import com.lorbera.call2.tabs.Contacts;

public class ContactsGroupActivity extends MyActivityGroup {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startChildActivity(new Intent(this, Contacts.class));
    }
}
