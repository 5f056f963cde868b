/*
 * Holds a Long ID, a Bitmap and a name; the two-argument constructor leaves the name null, and the
 * empty constructor leaves all three fields null.
 */
package com.cynozo.socialbook;

import android.graphics.Bitmap;

public class PhotoCouple {
	private Long ID;
	private Bitmap photo;
	private String name;

	public PhotoCouple(Long id, String n, Bitmap b) {
		photo=b;
		name=n;
		ID=id;
	}
	
	public PhotoCouple(Long id, Bitmap b) {
		ID=id;
		photo=b;
	}
	
	public PhotoCouple(){ 
	}

	public Long getID() {
		return ID;
	}

	public Bitmap getPhoto() {
		return photo;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString(){
		return "picture: " + photo + "name: " + name;
	}
}
