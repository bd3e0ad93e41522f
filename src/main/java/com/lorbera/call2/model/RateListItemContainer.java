package com.lorbera.call2.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class RateListItemContainer<T extends SectionListItemInterface> {
	
	ArrayList<T> objects = new ArrayList<T>();

	/**
	 * Adds an object to the {@link #objects} container.
	 * @param c the object to add
	 */
	public void addData(T c) {
		this.objects.add(c);
	}
	
	/**
	 * Sorts the stored objects and groups them by their labels.
	 * @return a map from each label to the sorted objects carrying it
	 */
	public Map<String,ArrayList<T>> getSortedData() {
		// Sorting is required: groups start only when the label changes, so unsorted A, B, A would
		// keep only the last A.
		Collections.sort(objects);
		
		Map<String,ArrayList<T>> results = 
			new TreeMap<String,ArrayList<T>>();
        ArrayList<T> contacts = null;
        String currletter = null;
        
        for(T c : objects) {
            // The first item always opens a group, since currletter starts null.
            if(!c.getLabel().equals(currletter)) {
                contacts = new ArrayList<T>();
                currletter = c.getLabel();
                results.put(currletter,contacts);
            }
            contacts.add(c);
        }
		
		return results;
	}
}
