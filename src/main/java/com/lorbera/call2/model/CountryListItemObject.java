package com.lorbera.call2.model;

/**
 * An object of the class representing a single country item of a sectioned country list.
 * <p>
 * The {@link #_name} field represents the name of a country.
 * 
 * @see com.lorbera.call2.model
 */
public class CountryListItemObject implements SectionListItemInterface {
	private String _name;

	public CountryListItemObject(String countryName) {
		_name = countryName;
	}

	/**
	 * Gets the name of a country.
	 * @return the country name
	 */
	public String getName() {
		return _name;
	}

	@Override
	public String getLabel() {
		// Needs a non-null, non-empty name; the label is its first character, so grouping is
		// case-sensitive.
		return Character.toString(_name.charAt(0));
	}

	@Override
	public int compareTo(Object arg) {
		// Only other CountryListItemObject instances may be compared; anything else throws
		// ClassCastException.
		CountryListItemObject otherItem = (CountryListItemObject) arg;
		return _name.compareTo(otherItem.getName());
	}
	
	@Override
	public String toString() {
		return _name;
	}
}
