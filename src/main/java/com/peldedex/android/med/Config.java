/*
 * Holds app-wide settings: a fixed time zone, the cache directory name, and explore-screen
 * category keys with their string resources.
 */
package com.peldedex.android.med;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class Config {

	public static final TimeZone TIMEZONE = TimeZone.getTimeZone("Africa/Nairobi");
	
	public static String DATA_CACHE_DIR = "data_cache";

	static {
		// The display-order map is filled only when Config itself is initialized, so code that
		// reads Tags alone may find it empty; SUB_TOPIC gets no order.
		Tags.CATEGORY_DISPLAY_ORDERS.put("TYPE", 0);
		Tags.CATEGORY_DISPLAY_ORDERS.put("TOPIC", 1);
		Tags.CATEGORY_DISPLAY_ORDERS.put("ACCOUNT", 2);
	}
	
	public interface Tags {
		
		String[] EXPLORE_CATEGORIES 					= new String[] {"TYPE", "ACCOUNT" ,"TOPIC", "SUB_TOPIC"};
		int[] EXPLORE_CATEGORY_ALL_STRING				= {R.string.all_categories, R.string.all_accounts, R.string.all_topics, R.string.all_sub_topics};
		int[] EXPLORE_CATEGORY_TITLE					= {R.string.view_by_type, R.string.view_by_accounts, R.string.view_by_topic, R.string.view_by_sub_topic};
		int[] EXPLORE_CATEGORY_TRANSFER_STRING			= {R.string.transfer_from, R.string.transfer_to};
		Map<String, Integer> CATEGORY_DISPLAY_ORDERS    = new HashMap<>();
	}
	
}
