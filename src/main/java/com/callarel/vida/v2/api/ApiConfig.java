/*
 * Maps each ApiType to an endpoint record holding the full request URL template, the HTTP method
 * and a cache lifetime in milliseconds; the static block fills the map once when the class loads.
 * RequestExecutor formats the URL template with String.format, and ApiRequestTask looks up the
 * method. ResponseCache reads the lifetime to decide whether a stored GET response may be reused.
 * Only the static block writes to the private map, so after class loading every lookup reads an
 * unchanging table.
 */
package com.callarel.vida.v2.api;

import com.callarel.app.DeviceInfo;

import java.util.HashMap;

public class ApiConfig {
	
	/**
	 * Keys for the endpoint table. A constant resolves only if the static block registered it;
	 * otherwise the getters below get null from the map and throw.
	 */
	public static enum ApiType{
		SignupWithVendors,
		Signup,
		UserBrief,
		UserSet,
		UserFollow,
		UserFollowed,
		UserOpera,
		MomentFeatured,
		HomeFeeds,
		UserDetail,
		HomeStory,
		HomeEvent,
		HomeFollowing,
		HomeFollower,
		TagList,
		TagSearch,
		TagShow,
		TagAdd,
		TagRemove,
		MomentShare,
		UserFeatured,
		UserProfile,
		MomentBrief,
		MomentsNearby,
		MomentShow,
		MomentActivityShow,
		LikeAdd,
		ActivityRemove,
		ActivityUpdate,
		Task,
		Poi,
		MomentUpdate,
		MomentSort,
		PoiList,
		ApkUpdate,
		ActivityFilters,
		TagRecommend,
		CommentList,
		CommentAdd,
		CommentRemove,
		LikeList,
		Notifications,
		NotificationsLatest,
		NotificationReadAll,
		NotificationRead,
		NotificationReport,
		ExtraApi,
		DoubanAuth,
		FriendsRecommendation,
		FriendsSearch,
		RelationSet,
		Relationships,
		UserInvite;
	}
	
	/**
	 * Value record for one endpoint. The url field already carries the server prefix, so callers
	 * never join host and path themselves.
	 */
	private static class EndpointInfo{
		private String url;
		private String method;
		private long timeout;
		
		public EndpointInfo(String url, String method) {
			// cached responses stay fresh for one day
			this(url, method, 86400000L);
		}
		
		/**
		 * ResponseCache.getIfFresh compares the timeout against a cached entry's age. For example,
		 * under 86400000 an entry written 3600000 ms ago is still served.
		 */
		public EndpointInfo(String url, String method, long timeout) {
			super();
			// The path is appended to a fixed scheme, host and port, so an empty path, as for
			// ExtraApi, yields only the server root.
			this.url = "http://api2.photoapp.example:15097" + url;
			this.method = method;
			this.timeout = timeout;
		}
		public String getUrl() {
			return url;
		}
		public String getMethod() {
			return method;
		}
		
		public long getTimeout() {
			return timeout;
		}
	}
	
	/**
	 * Only the static initializer below writes here. The request threads afterwards only read the
	 * map.
	 */
	private final static HashMap<ApiType, EndpointInfo> endpoints = new HashMap<ApiType, EndpointInfo>();
	
	static{
		// RequestExecutor.requestUrl uses ExtraApi only for its method and default lifetime. It
		// passes its own url instead of this one.
		endpoints.put(ApiType.ExtraApi, new EndpointInfo("", "GET"));
		// GET paths end in '?' so that ApiRequestTask.executeGet can append
		// RequestParams.toQueryString() directly. For example, '/user/brief?' plus 'page=2' gives
		// '/user/brief?page=2'.
		endpoints.put(ApiType.SignupWithVendors, new EndpointInfo("/account/signup_with_vendors?", "POST")); 
		endpoints.put(ApiType.Signup, new EndpointInfo("/account/signup?", "POST")); 
		endpoints.put(ApiType.UserBrief, new EndpointInfo("/user/brief?", "GET")); 
		// Paths containing %d are String.format templates, and the caller must pass a matching
		// integral argument through RequestExecutor.requestApi. For example, 42 turns
		// '/relationships/%d?' into '/relationships/42?'.
		endpoints.put(ApiType.UserSet, new EndpointInfo("/relationships/%d?", "PUT")); 
		endpoints.put(ApiType.UserFollow, new EndpointInfo("/users/%d/following?","GET")); 
		endpoints.put(ApiType.UserFollowed, new EndpointInfo("/users/%d/followers?","GET")); 
		endpoints.put(ApiType.UserOpera, new EndpointInfo("/users/%d/likes_and_comments?","GET"));
		endpoints.put(ApiType.HomeFeeds, new EndpointInfo("/feeds?", "GET")); 
		endpoints.put(ApiType.UserDetail, new EndpointInfo("/users/%d/brief?", "GET")); 
		endpoints.put(ApiType.HomeStory, new EndpointInfo("/users/%d/moments?", "GET")); 
		endpoints.put(ApiType.HomeEvent, new EndpointInfo("/users/%d/likes_and_comments?", "GET")); 
		endpoints.put(ApiType.HomeFollowing, new EndpointInfo("/users/%d/following?", "GET")); 
		endpoints.put(ApiType.HomeFollower, new EndpointInfo("/users/%d/followers?", "GET")); 
		endpoints.put(ApiType.UserFeatured, new EndpointInfo("/users/featured?", "GET"));
		endpoints.put(ApiType.UserProfile, new EndpointInfo("/users/%d?", "PUT"));
		endpoints.put(ApiType.MomentFeatured, new EndpointInfo("/moment/list_featured?", "GET")); 
		endpoints.put(ApiType.MomentShare, new EndpointInfo("/moment/share?", "POST")); 
		endpoints.put(ApiType.MomentsNearby, new EndpointInfo("/moments/nearby?", "GET")); 
		endpoints.put(ApiType.TagList, new EndpointInfo("/tag/list?", "GET")); 
		endpoints.put(ApiType.TagSearch, new EndpointInfo("/tag/search?", "GET")); 
		endpoints.put(ApiType.TagShow, new EndpointInfo("/tag/show/%d?", "GET")); 
		endpoints.put(ApiType.TagAdd, new EndpointInfo("/subscription/add?", "POST")); 
		endpoints.put(ApiType.TagRemove, new EndpointInfo("/subscription/remove?", "POST")); 
		endpoints.put(ApiType.MomentBrief, new EndpointInfo("/moment/list_for_selection?", "GET")); 
		endpoints.put(ApiType.MomentShow, new EndpointInfo("/moment/show/%d?", "GET"));
		endpoints.put(ApiType.MomentActivityShow, new EndpointInfo("/moment/show?", "GET"));
		endpoints.put(ApiType.LikeAdd, new EndpointInfo("/like/add?", "POST")); 
		endpoints.put(ApiType.ActivityRemove, new EndpointInfo("/activities/remove?", "POST")); 
		endpoints.put(ApiType.ActivityUpdate, new EndpointInfo("/activities/update?", "POST"));
		// Notifications and NotificationsLatest share the same path and method, as do the two read
		// types below. The table itself does not tell them apart.
		endpoints.put(ApiType.Notifications, new EndpointInfo("/notifications?", "GET")); 
		endpoints.put(ApiType.NotificationsLatest, new EndpointInfo("/notifications?", "GET")); 
		endpoints.put(ApiType.NotificationReadAll, new EndpointInfo("/notifications/read", "PUT")); 
		endpoints.put(ApiType.NotificationRead, new EndpointInfo("/notifications/read", "PUT")); 
		endpoints.put(ApiType.NotificationReport, new EndpointInfo("/notification/report", "POST")); 
		endpoints.put(ApiType.Task, new EndpointInfo("/moment/search?", "GET")); 
		endpoints.put(ApiType.Poi, new EndpointInfo("/poi/show/%d?", "GET")); 
		endpoints.put(ApiType.LikeList, new EndpointInfo("/like/list?", "GET"));
		// LikeAdd was already put above. HashMap keeps this later value, so the stored URL is
		// '/like/add' without the trailing '?'.
		endpoints.put(ApiType.LikeAdd, new EndpointInfo("/like/add", "POST")); 
		// POST and PUT paths may omit the '?' because executePost sends params in the body and
		// never appends them to the URL.
		endpoints.put(ApiType.CommentAdd, new EndpointInfo("/comment/add", "POST")); 
		endpoints.put(ApiType.CommentList, new EndpointInfo("/comment/list?", "GET")); 
		endpoints.put(ApiType.CommentRemove, new EndpointInfo("/comment/remove", "POST")); 
		endpoints.put(ApiType.MomentUpdate, new EndpointInfo("/moment/update?", "POST")); 
		endpoints.put(ApiType.MomentSort, new EndpointInfo("/moment/sort?", "POST"));
		endpoints.put(ApiType.PoiList, new EndpointInfo("/poi/list?", "GET"));
		endpoints.put(ApiType.FriendsRecommendation, new EndpointInfo("/friends/recommendation", "GET"));
		endpoints.put(ApiType.FriendsSearch, new EndpointInfo("/friends/search", "POST"));
		endpoints.put(ApiType.RelationSet, new EndpointInfo("/user/set_relation", "POST"));
		endpoints.put(ApiType.Relationships, new EndpointInfo("/relationships", "POST"));
		endpoints.put(ApiType.UserInvite, new EndpointInfo("/user/invite_friends", "POST"));
		
		// This path already holds fixed query fields and ends with '&', so appended params
		// continue the same query string. The %d fills ver from the caller's format argument.
		endpoints.put(ApiType.ApkUpdate, new EndpointInfo("/version?ver=%d&platform=android&", "GET"));

		endpoints.put(ApiType.TagRecommend, new EndpointInfo("/tag/list_for_selection?", "GET")); 
		
		// DeviceInfo.debugMode is read once, at class load, to pick the filter URL. Changing the
		// flag later does not change the stored entry.
		if(DeviceInfo.debugMode){
			endpoints.put(ApiType.ActivityFilters, new EndpointInfo("/activity_filter/list?debug_filter=1&filter_version=1&", "GET")); 
		}else{
			endpoints.put(ApiType.ActivityFilters, new EndpointInfo("/activity_filter/list?filter_version=1&", "GET")); 			
		}
	}
	
	
	/**
	 * Each getter reads straight from the map, so an ApiType with no entry throws
	 * NullPointerException instead of returning null.
	 */
	public static String getMethod(ApiType name){
		return endpoints.get(name).getMethod();
	}
	
	public static String getUrl(ApiType name){
		return endpoints.get(name).getUrl();
	}

	public static long getTimeout(ApiType api) {
		return endpoints.get(api).getTimeout();
	}
}
