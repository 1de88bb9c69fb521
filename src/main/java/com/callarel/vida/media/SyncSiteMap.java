/*
 * Static lookup tables for sync sites, keyed by short site strings. When the class loads, each key
 * is mapped to an icon resource and to a display name read from app resources. Five keys also have
 * fixed positions 0 to 4; siteKeys, getSiteKey and getSiteIndex must keep the same order. Two more
 * keys have an icon and a name but no position.
 */
package com.callarel.vida.media;

import com.callarel.vida.R;
import com.callarel.vida.VidaApp;

import java.util.HashMap;
import java.util.Map;

public class SyncSiteMap {

	public static Map<String, Integer> iconsBySite = new HashMap<>();
	public static Map<String, String> namesBySite = new HashMap<>();
	static {
		iconsBySite.put("weiboer", R.drawable.icon_sync_sina);
		iconsBySite.put("qq-weibo", R.drawable.icon_sync_tencent);
		iconsBySite.put("renren", R.drawable.icon_sync_renren);
		iconsBySite.put("kaixin001", R.drawable.icon_sync_kaixin);
		iconsBySite.put("douban", R.drawable.icon_sync_douban);
		iconsBySite.put("weixin", R.drawable.icon_sync_weixin);
		// Two keys share one icon resource.
		iconsBySite.put("timeline", R.drawable.icon_sync_weixin);
		
		// Names are resolved once, at class load, so the VidaApp instance must already exist then,
		// and later resource changes don't reach these strings.
		namesBySite.put("weiboer", VidaApp.getInstance().getString(R.string.weibo));
		namesBySite.put("qq-weibo", VidaApp.getInstance().getString(R.string.qq));
		namesBySite.put("renren", VidaApp.getInstance().getString(R.string.renren));
		namesBySite.put("kaixin001", VidaApp.getInstance().getString(R.string.kaixin));
		namesBySite.put("douban", VidaApp.getInstance().getString(R.string.douban));
		namesBySite.put("weixin", VidaApp.getInstance().getString(R.string.weixin));
		namesBySite.put("timeline", VidaApp.getInstance().getString(R.string.timeline));
	}

	/**
	 * This order defines the indices; keep it in step with getSiteKey and getSiteIndex.
	 */
	public static String[] siteKeys = new String[] {"weiboer", "qq-weibo",
		"renren", "kaixin001", "douban"};
	
	/**
	 * Returns null for a key that isn't in the table.
	 */
	public static String getSiteName(String id) {
		return namesBySite.get(id);
	}
	/**
	 * Any index outside 0 to 4 falls back to the first key, so getSiteKey(7) returns "weiboer".
	 */
	public static String getSiteKey(int index) {
		switch (index) {
		case 0:
			return "weiboer";
		case 1:
			return "qq-weibo";
		case 2:
			return "renren";
		case 3:
			return  "kaixin001";
		case 4:
			return "douban";
		}
		return "weiboer";
	}

	/**
	 * Unknown or null input also gives 0, so by index it can't be told apart from the first key.
	 */
	public static int getSiteIndex(String site) {
		if ("weiboer".equals(site)) {
			return 0; 
		} else if ("qq-weibo".equals(site)) {
			return 1;
		} else if ("renren".equals(site)) {
			return 2;
		} else if ("kaixin001".equals(site)) {
			return 3;
		} else if ("douban".equals(site)) {
			return 4;
		} else return 0;
	}

}
