/*
 * Gives every backend call one static method that fixes the field names and their order, and sends
 * all of them through post. post builds a URL-encoded form, sends it with 30-second connect and
 * read timeouts, and reads the whole reply as UTF-8 text. The five paged list calls share the
 * field list that page builds. Each call blocks until the reply is read, so it belongs on a
 * background thread, as AlaramService uses it.
 */
package com.gr.offerdose.services;

import android.util.Log;

import com.gr.offerdose.beans.WebApis;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Web client of the offers backend. Each method posts its arguments as form fields to its WebApis
 * address and returns the reply body, or null when the call fails.
 */
public class Services {

	public static String setLoginDetails(String email, String platform, String gcm_id, String language,
			String latitude, String longitude) {
		// Fields go as alternating names and values, and this order is the order of the pairs in
		// the form body.
		return post(WebApis.Login, "email", email, "platform", platform, "gcm_id", gcm_id,
				"language", language, "latitude", latitude, "longitude", longitude);
	}

	public static String setPref_Cat(String user_id) {
		return post(WebApis.Pref_cat, "user_id", user_id);
	}

	public static String setPref_Reg(String user_id) {
		return post(WebApis.Pref_reg, "user_id", user_id);
	}

	public static String setUser_Preferences(String preferences) {
		return post(WebApis.Pref_save, "preferences", preferences);
	}

	public static String getUserDetails(String user_id) {
		return post(WebApis.user_details, "user_id", user_id);
	}

	public static String setProfile(String user_id, String price, String distance, String language,
			String manual, String geofence) {
		return post(WebApis.update_profile, "user_id", user_id, "price", price, "distance", distance,
				"language", language, "manual", manual, "geofence", geofence);
	}

	public static String setOffers_lv(String user_id, String latitude, String longitude, String min, String max) {
		// min and max are passed through as given; the caller chooses the paging window.
		return post(WebApis.offers_lv, page(user_id, latitude, longitude, min, max));
	}

	public static String setSortby_Pref_mm(String user_id, String latitude, String longitude, String min,
			String max) {
		return post(WebApis.sortby_pref, page(user_id, latitude, longitude, min, max));
	}

	public static String setSearch(String user_id, String latitude, String longitude, String keyword) {
		return post(WebApis.search, "user_id", user_id, "latitude", latitude, "longitude", longitude,
				"keyword", keyword);
	}

	public static String setMaps(String user_id, String latitude, String longitude) {
		return post(WebApis.get_maps, "user_id", user_id, "latitude", latitude, "longitude", longitude);
	}

	public static String setIndOfrDetails(String user_id, String min, String max, String offer_id) {
		return post(WebApis.individual_offer, "user_id", user_id, "min", min, "max", max, "offer_id", offer_id);
	}

	public static String setIndOfrDetails_new(String user_id, String min, String max, String offer_id) {
		return post(WebApis.individual_offer_new, "user_id", user_id, "min", min, "max", max, "offer_id",
				offer_id);
	}

	public static String SetFav(String user_id, String offer_id) {
		return post(WebApis.add_favourite, "user_id", user_id, "offer_id", offer_id);
	}

	public static String SetFavorites(String user_id, String latitude, String longitude, String min, String max) {
		return post(WebApis.my_favourites_list, page(user_id, latitude, longitude, min, max));
	}

	public static String DelFav(String user_id, String fav_id) {
		return post(WebApis.delete_favourite, "user_id", user_id, "fav_id", fav_id);
	}

	public static String setStoresbypref(String user_id, String latitude, String longitude, String min,
			String max) {
		return post(WebApis.stores_sort_pref, page(user_id, latitude, longitude, min, max));
	}

	public static String setStores(String user_id, String latitude, String longitude, String min, String max) {
		return post(WebApis.get_stores, page(user_id, latitude, longitude, min, max));
	}

	public static String setStore_Search(String user_id, String latitude, String longitude, String keyword) {
		return post(WebApis.store_search, "user_id", user_id, "latitude", latitude, "longitude", longitude,
				"keyword", keyword);
	}

	public static String setInd_Store(String user_id, String latitude, String longitude, String store_id) {
		return post(WebApis.individual_store, "user_id", user_id, "latitude", latitude, "longitude",
				longitude, "store_id", store_id);
	}

	public static String SetSearch_IndStore(String user_id, String latitude, String longitude, String keyword,
			String store_id) {
		return post(WebApis.search_individual_store, "user_id", user_id, "latitude", latitude, "longitude",
				longitude, "keyword", keyword, "store_id", store_id);
	}

	public static String setInd_cat(String user_id, String category_id, String latitude, String longitude,
			String state, String min, String max) {
		return post(WebApis.ind_cat, "user_id", user_id, "category_id", category_id, "latitude", latitude,
				"longitude", longitude, "state", state, "min", min, "max", max);
	}

	public static String SetNotifications(String user_id, String latitude, String longitude) {
		return post(WebApis.notifications, "user_id", user_id, "latitude", latitude, "longitude", longitude);
	}

	public static String setGot_Notification(String user_id) {
		return post(WebApis.received_noti, "user_id", user_id);
	}

	public static String setBackground_sync(String user_id, String latitude, String longitude) {
		return post(WebApis.background_sync, "user_id", user_id, "latitude", latitude, "longitude", longitude);
	}

	/**
	 * Builds the same five pairs for every paged list, so offers, favourites and both store lists
	 * send forms of the same shape.
	 */
	private static String[] page(String user_id, String latitude, String longitude, String min, String max) {
		return new String[] { "user_id", user_id, "latitude", latitude, "longitude", longitude, "min", min,
				"max", max };
	}

	/**
	 * Posts the name/value pairs as a form. A null value goes as an empty one.
	 */
	private static String post(String address, String... fields) {
		try {
			StringBuilder form = new StringBuilder();
			// Steps two entries at a time, pairing each name with the next entry. With an odd
			// count, the last name has no value, so fields[i + 1] throws and the catch below
			// returns null.
			for (int i = 0; i < fields.length; i += 2) {
				// The ampersand goes before every pair but the first, so a one-pair form is just
				// "user_id=7".
				if (i > 0) {
					form.append('&');
				}
				// Only values are encoded, not names; the value "a b&c" is sent as "a+b%26c".
				String value = fields[i + 1] == null ? "" : fields[i + 1];
				form.append(fields[i]).append('=').append(URLEncoder.encode(value, "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			// setDoOutput makes the request carry a body. That body must be written before
			// getInputStream, which sends the request and waits for the reply.
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = conn.getOutputStream();
			os.write(form.toString().getBytes("UTF-8"));
			os.close();
			// An HTTP status of 400 or more makes getInputStream throw, so error replies also end
			// in null rather than returning their body.
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies in 4096-byte chunks until read returns -1. The whole reply is held before
			// decoding, so a multi-byte character split across two chunks still decodes correctly.
			for (int n; (n = is.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			is.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			Log.e("Services", address + " : " + e);
			return null;
		}
	}
}
