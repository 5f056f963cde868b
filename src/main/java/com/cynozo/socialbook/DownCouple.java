package com.cynozo.socialbook;

import java.net.URL;

// pairs a list index with a URL
public class DownCouple {
	int index;
	URL mUrl;
	
	/**
	 * No checks are made; a null URL is stored as given.
	 */
	public DownCouple(int i, URL url) {
		index = i;
		mUrl = url;
	}
	
	public int getIndex(){
		return index;
	}
	
	public URL getUrl(){
		return mUrl;
	}
}
