package com.sollevel.events;

import java.util.Map;

/**
 * Event carrying the selected home country and region(s).
 */
public class OMTravelPreferenceHomeCountryRegionsSelectedEvent extends OMTravelPreferenceEvent {

	/**
	 * Neither field is assigned in this class, so both getters return null unless something
	 * outside sets them.
	 */
	private String homeCountry;
	/**
	 * Maps each region to whether it is selected.
	 */
	private Map<String, Boolean> regionsSelectedMap;

	public OMTravelPreferenceHomeCountryRegionsSelectedEvent(String homeCountry, Map<String, Boolean> regionsSelectedMap) {
		this.homeCountry = homeCountry;
		this.regionsSelectedMap = regionsSelectedMap;
	}
	
	/**
	 * Return a string representing the user's selected home country.
	 * @return String
	 */
	public String getHomeCountry() {
		return homeCountry;
	}
	
	/**
	 * Return a map representing the regions selected.
	 * @return Map<String, Boolean>
	 */
	public Map<String, Boolean> getRegionsSelectedMap() {
		return regionsSelectedMap;
	}
}
