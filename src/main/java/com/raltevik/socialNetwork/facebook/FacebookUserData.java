package com.raltevik.socialNetwork.facebook;

/**
 * One Facebook user as FacebookAdapter hands it to native code; fields the graph answer lacks stay
 * null (installed stays false).
 */
public class FacebookUserData {
	public String id;
	public String link;
	public String firstName;
	public String lastName;
	public String pictureUrl;
	public String gender;
	public String birthday;
	public String locale;
	/**
	 * A primitive, so it is never null and defaults to false.
	 */
	public boolean installed;
}
