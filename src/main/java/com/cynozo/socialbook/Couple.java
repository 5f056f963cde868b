/*
 * Pairs a Long key with a String label and a selection flag.
 */
package com.cynozo.socialbook;

public class Couple {
	Long key;
	String value;
	boolean selected = false;
	
	public Couple(Long k, String v){
		key = k;
		value = v;
	}
	
	public boolean isSelected(){
		return selected;
	}
	
	public void select(boolean b){
		selected = b;
	}
	
	public String getValue(){
		return value;
	}
	
	public Long getKey(){
		return key;
	}
	
	@Override
	public String toString() {
		// Joins the two with no separator, so key 42 and value "Ann" give "42Ann".
		return key + value;
	}
}
