/*
 * Gathers friend candidates from three sources and reports each through FriendsCallback as a list
 * of maps. For a linked vendor site, cached friends come from FriendDatabase. If that cache is
 * empty, a FriendsSyncTask runs first and then re-queries and searches. The cached ids are posted
 * to the FriendsSearch API, and the users it returns become maps holding "user" and type 1.
 * Recommendations use the same map shape. Phone contacts become maps holding "data1",
 * "display_name" and type 0, so the "type" key separates contacts from app users.
 */
package com.callarel.vida.v2.auth;

import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.callarel.vida.VidaApp;
import com.callarel.vida.v2.api.ApiConfig;
import com.callarel.vida.v2.api.RequestExecutor;
import com.callarel.vida.v2.api.RequestParams;
import com.callarel.vida.v2.api.ResponseHandler;
import com.callarel.vida.v2.config.SessionStore;
import com.callarel.vida.v2.friendcache.FriendDatabase;
import com.callarel.vida.v2.friendcache.FriendSyncTask;
import com.callarel.vida.v2.model.Friend;
import com.callarel.vida.v2.model.JsonHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FriendsUtil {
	
	/**
	 * Returns false without calling the handler when the qq-weibo vendor is not linked.
	 */
	static public boolean loadQqWeiboFriends(FriendsCallback handler) {
		boolean loaded = false;
		if(SessionStore.hasVendor("qq-weibo")) {
			loaded = true;
			
			FriendDatabase db = new FriendDatabase();
			db.open();
			List<Friend> list = db.queryBySite("qq-weibo");
			// An empty cache starts a sync with type 3, whose completion re-queries and searches.
			// Otherwise the search starts at once. The database is closed here while the sync is
			// still running, because the task opens its own FriendDatabase.
			if(list.size() == 0)
				new FriendsSyncTask(handler, 3).execute("qq-weibo");
			else
				searchFriends("qq-weibo", list, handler);
			db.close();
		}
		
		return loaded;
	}
	
	static public boolean loadWeiboerFriends(FriendsCallback handler) {
		boolean loaded = false;
		
		if(SessionStore.hasVendor("weiboer")) {
			loaded = true;
			
			FriendDatabase db = new FriendDatabase();
			db.open();
			List<Friend> list = db.queryBySite("weiboer");
			// Same flow as the qq-weibo loader, using type 2 for the weiboer site.
			if(list.size() == 0)
				new FriendsSyncTask(handler, 2).execute("weiboer");
			else
				searchFriends("weiboer", list, handler);
			db.close();
		}
		
		return loaded;
	}
	
	/**
	 * The whole ids list is sent under the array key "friend_ids[]", and callers pass the
	 * List<Friend> read from FriendDatabase.
	 */
	public static <T> void searchFriends(String site, List<T> ids, final FriendsCallback handler) {
		RequestParams param = new RequestParams();
		param.add("from", site);
		param.add("friend_ids[]", ids);
		ResponseHandler searchHandler = new ResponseHandler() {
			
			@Override
			public void onSuccess(int code, String res) {
				super.onSuccess(code, res);

				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				JSONObject data = JsonHelper.parseObject(res);
				JSONObject payload = JsonHelper.getObject(data, "data");
				List<JSONObject> users = JsonHelper.getObjectList(payload, "users");
				// Each returned user becomes a map with the parsed Friend under "user" and type 1,
				// the shape shared with loadRecommendations.
				for(JSONObject obj : users) {
					Map<String, Object> item = new HashMap<String, Object>();
					Friend friend = Friend.fromVida(obj);
					item.put("user", friend);
					item.put("type", 1);
					
					list.add(item);
				}
				
				handler.onResult(list);
			}
			
			@Override
			public void onError(int code) {
				super.onError(code);
				
				handler.onError();
			}
			
			@Override
			public void onStart() {
				super.onStart();
				
				handler.onStart();
			}
			
		};
		// The request runs with the application instance as context, and its onStart, onSuccess
		// and onError are relayed to the handler.
		RequestExecutor.getInstance().requestApi(ApiConfig.ApiType.FriendsSearch, param, searchHandler, VidaApp.getInstance());
	}

	public static void loadRecommendations(final FriendsCallback handler) {
		ResponseHandler recommendationHandler = new ResponseHandler() {
			
			@Override
			public void onSuccess(int code, String res) {
				super.onSuccess(code, res);
				
				List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
				JSONObject data = JsonHelper.parseObject(res);
				JSONObject payload = JsonHelper.getObject(data, "data");
				List<JSONObject> users = JsonHelper.getObjectList(payload, "users");
				for(JSONObject obj : users) {
					Map<String, Object> item = new HashMap<String, Object>();
					Friend user = Friend.fromVida(obj);
					item.put("user", user);
					item.put("type", 1);
					
					list.add(item);
				}
				
				handler.onResult(list);
			}
			
			@Override
			public void onError(int code) {
				super.onError(code);
				
				handler.onError();
			}
			
			@Override
			public void onStart() {
				super.onStart();
				
				handler.onStart();
			}

		};
		// Recommendations take no request parameters, so null is passed.
		RequestExecutor.getInstance().requestApi(ApiConfig.ApiType.FriendsRecommendation, null, recommendationHandler, VidaApp.getInstance());
	}

	public static void loadContacts(final FriendsCallback handler) {
		new ContactsLoadTask(handler).execute();
	}
	
	/**
	 * Reads phone contacts off the UI thread. onStart fires in onPreExecute and the result arrives
	 * in onPostExecute, so both run on the UI thread.
	 */
	static private class ContactsLoadTask extends AsyncTask<Void, Void, List<Map<String, Object>>> {
		
		private String[] projection = new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER};
		
		private FriendsCallback callback;
		
		public ContactsLoadTask(FriendsCallback handler) {
			this.callback = handler;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			callback.onStart();
		}

		@Override
		protected List<Map<String, Object>> doInBackground(Void... params) {
			List<Map<String, Object>> list = null;
			
			Cursor cur = VidaApp.getInstance().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);
			// A null cursor leaves the list null, and that null is handed to onResult. This path
			// never calls onError.
			if(cur != null) {
				list = new ArrayList<Map<String,Object>>();
				
				while(cur.moveToNext()) {
					Map<String, Object> item = new HashMap<String, Object>();
					
					// The phone number is stored under "data1" and the name under "display_name".
					item.put("data1", cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
					item.put("display_name", cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
					item.put("type", 0);
					
					list.add(item);
				}
				
				cur.close();
			}
			
			return list;
		}
		
		@Override
		protected void onPostExecute(List<Map<String, Object>> result) {
			deliverResult(result);
		}
		
		protected void deliverResult(List<Map<String, Object>> result) {
			callback.onResult(result);
		}
		
	}
	
	/**
	 * The type chooses which site is re-queried after the sync: 2 for weiboer, 3 for qq-weibo. Any
	 * other value searches nothing, so the callback gets no result.
	 */
	static class FriendsSyncTask extends FriendSyncTask {
		
		private int type;
		private FriendsCallback callback;
		
		public FriendsSyncTask(FriendsCallback handler, int type) {
			super();
			
			this.callback = handler;
			this.type = type;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			applyResult(result);
		}
		
		protected void applyResult(Void result) {
			// The base class's post-execute step runs before the cache is read again.
			super.onPostExecute(result);
			
			FriendDatabase db = new FriendDatabase();
			db.open();
			List<Friend> list;
			
			switch(type) {
				case 2: // Weiboer friends list
					list = db.queryBySite("weiboer");
					searchFriends("weiboer", list, callback);
					break;
					
				case 3: // QQ Weibo friends list
					list = db.queryBySite("qq-weibo");
					searchFriends("qq-weibo", list, callback);
					break;
			}
			
			db.close();
		}
		
	}
	
	/**
	 * The handler gets onStart first, then onResult or onError.
	 */
	public static interface FriendsCallback {
		
		void onStart();
		
		void onResult(List<Map<String, Object>> list);
		
		void onError();
	}
	
}
