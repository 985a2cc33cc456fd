/*
 * Builds the server endpoint URLs as static strings. Each one is derived from a single base URL,
 * which the offerdose.baseurl system property can override before this class loads. Older
 * endpoints hang directly off BaseUrl, and the "mm" endpoints hang off BaseUrl_newapis.
 */
package com.gr.offerdose.beans;

public class WebApis {
	/**
	 * The default applies only when the property is unset. The value is read once, at class
	 * initialisation, so setting the property later changes nothing.
	 */
	public static String BaseUrl = System.getProperty("offerdose.baseurl", "https://offers.example/mobapp/");
	/**
	 * Relies on BaseUrl ending in a slash: ".../mobapp/" becomes ".../mobapp/new_apis/".
	 * Reassigning BaseUrl at runtime does not update this or any other derived string, because
	 * each was concatenated once.
	 */
	public static String BaseUrl_newapis = BaseUrl + "new_apis/";
	public static String Login = BaseUrl + "registration.php";
	public static String Pref_cat = BaseUrl + "categories.php";
	public static String Pref_reg = BaseUrl + "regions.php";
	public static String Pref_save = BaseUrl + "user_preferences.php";
	public static String search = BaseUrl + "search_offers.php";
	public static String individual_offer = BaseUrl + "individual_offer.php";
	public static String individual_offer_new = BaseUrl
			+ "individual_offer_new.php";
	public static String add_favourite = BaseUrl + "add_favourite.php";
	public static String store_search = BaseUrl + "search_stores.php";
	public static String individual_store = BaseUrl + "get_offers_based_on_stores.php";
	public static String search_individual_store = BaseUrl + "search_individual_store.php";
	public static String delete_favourite = BaseUrl + "delete_favourite.php";
	public static String user_details = BaseUrl + "user_details.php";
	public static String update_profile = BaseUrl + "update_profile.php";
	public static String notifications = BaseUrl + "notifications.php";
	public static String background_sync = BaseUrl + "background_sync.php";
	public static String category_preferences = BaseUrl + "category_preferences.php";
	public static String received_noti = BaseUrl+ "iGotNotification.php";
	// New apis
	public static String sortby_pref = BaseUrl_newapis+"my_preferences_mm.php";
	public static String offers_lv = BaseUrl_newapis+"get_offers_mm.php";
	public static String stores_sort_pref = BaseUrl_newapis + "get_stores_based_on_preferences_mm.php";
	//Maps
	public static String get_maps = BaseUrl_newapis + "get_stores_mm.php";
	public static String ind_cat = BaseUrl_newapis + "get_offers_based_on_category_mm.php";
	public static String my_favourites_list = BaseUrl_newapis + "my_favourites_list_mm.php";
	public static String get_stores = BaseUrl_newapis + "stores_near_by_mm.php";
}
