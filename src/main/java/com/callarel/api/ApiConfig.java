/*
 * Maps each Endpoint to a Route that holds a path template, an HTTP method and a cache lifetime in
 * milliseconds. The static initializer fills the map once, when the class loads. The three lookup
 * methods read from that map, and Route.getUrl prefixes the current baseUrl, so a change to
 * baseUrl affects every URL built after it. ApiCache uses getTimeout to decide whether a stored
 * response is still fresh.
 */
package com.callarel.api;

import java.util.HashMap;

import com.callarel.app.DeviceInfo;

public class ApiConfig {

    /**
     * Route.getUrl reads this field on every call rather than copying it into each Route.
     */
    public static String baseUrl = "http://api2.backend.example:15097";
    public static String hostPort = "api2.backend.example:15097";
    public static String host = "api2.backend.example";

    private static final HashMap<Endpoint, Route> endpoints = new HashMap<Endpoint, Route>();

    public enum Endpoint {
        MomentShow, MomentActivityShow, MomentFeeds, UserDetail, UserStory, UserOpera, UserFollow, UserFollowed, UserSet, MomentList, MomentFeatured, MomentRemove, MomentFollowing, MomentBrief,
        LikeAdd, CommentRemove, MomentShare, SignupWithVendor, UserShow, UserBrief, CoverSet, FeaturedList, Feeds, Signup, ApkUpdate, Location, RelationSuggest, RelationSet, RelationGet, ActivityAdd, ActivityUpdate, ActivityRemove, ActivityCheck,
        MomentUpdate, MomentNearby, MomentRecent, MomentCategory, MomentSearch, MomentFollowingLike, CommentList, CommentAdd, LikeList, MomentInvite, FriendList, ActivityFilters, FriendsSearch, Relationships,
        DeviceBind, DeviceUnbind,FriendsRecommendation,
        Notifications,NotificationsLatest,NotificationReadAll,
        NotificationRead,NotificationReport,
        WEATHER;
    }

    /**
     * The endpoint must have a Route in the map. For constants without one, such as FeaturedList,
     * Location and MomentRecent, endpoints.get returns null, and these lookups then throw
     * NullPointerException.
     */
    public static long getTimeout(Endpoint name) {
        return endpoints.get(name).getTimeout();
    }

    public static String getMethod(Endpoint name) {
        return endpoints.get(name).getMethod();
    }

    public static String getUrl(Endpoint name) {
        return endpoints.get(name).getUrl();
    }

    static {
        // Templates may hold format placeholders (%d, %s, %f), and many end in ? or &, which
        // leaves room for more query parameters after the fixed ones. Routes built without a
        // timeout get the one-day default.
        endpoints.put(Endpoint.MomentShow, new Route("/moment/show/%d?", "GET"));
        endpoints.put(Endpoint.MomentActivityShow, new Route("/moment/show?activity_id=%d", "GET"));
        endpoints.put(Endpoint.MomentFeeds, new Route("/feeds?", "GET"));
        endpoints.put(Endpoint.UserDetail, new Route("/users/%d/brief?", "GET"));
        endpoints.put(Endpoint.UserStory, new Route("/users/%d/moments?", "GET"));
        endpoints.put(Endpoint.UserOpera, new Route("/users/%d/likes_and_comments?", "GET"));
        endpoints.put(Endpoint.UserFollow, new Route("/users/%d/following?", "GET"));
        endpoints.put(Endpoint.UserFollowed, new Route("/users/%d/followers?", "GET"));
        endpoints.put(Endpoint.UserSet, new Route("/relationships/%d?", "PUT"));
        endpoints.put(Endpoint.MomentList, new Route("/moment/list?attender=%d&", "GET"));
        endpoints.put(Endpoint.MomentFeatured, new Route("/moment/list_featured?", "GET"));
        endpoints.put(Endpoint.MomentFollowing, new Route("/moment/list_following?", "GET"));
        endpoints.put(Endpoint.MomentSearch, new Route("/moment/search?", "GET"));
        endpoints.put(Endpoint.MomentCategory, new Route("/moment/list_categories?", "GET"));
        endpoints.put(Endpoint.MomentNearby, new Route("/moment/list_nearby?", "GET"));
        endpoints.put(Endpoint.UserShow, new Route("/user/show/%d?", "GET"));
        endpoints.put(Endpoint.MomentInvite, new Route("/user/invite_friends", "POST"));
        endpoints.put(Endpoint.MomentRemove, new Route("/moment/remove", "POST"));
        endpoints.put(Endpoint.MomentShare, new Route("/moment/share", "POST"));
        endpoints.put(Endpoint.LikeAdd, new Route("/like/add", "POST"));
        endpoints.put(Endpoint.CommentRemove, new Route("/comment/remove", "POST"));
        endpoints.put(Endpoint.ApkUpdate, new Route("/version?ver=%d&platform=android&", "GET"));
        endpoints.put(Endpoint.CoverSet, new Route("/account/set_cover", "POST"));
        endpoints.put(Endpoint.ActivityAdd, new Route("/activities/add", "POST"));
        endpoints.put(Endpoint.ActivityUpdate, new Route("/activities/update", "POST"));
        endpoints.put(Endpoint.ActivityRemove, new Route("/activities/remove", "POST"));
        endpoints.put(Endpoint.ActivityCheck, new Route("/activities/check", "POST"));
        endpoints.put(Endpoint.MomentUpdate, new Route("/moment/update", "POST"));
        endpoints.put(Endpoint.LikeList, new Route("/like/list?", "GET"));
        // LikeAdd and CommentRemove are put a second time with the same path and method. HashMap
        // keeps only the later Route, so the result does not change.
        endpoints.put(Endpoint.LikeAdd, new Route("/like/add", "POST"));
        endpoints.put(Endpoint.CommentAdd, new Route("/comment/add", "POST"));
        endpoints.put(Endpoint.CommentList, new Route("/comment/list?", "GET"));
        endpoints.put(Endpoint.CommentRemove, new Route("/comment/remove", "POST"));
        endpoints.put(Endpoint.FriendList, new Route("/account/daemon?", "GET"));
        endpoints.put(Endpoint.Signup, new Route("/account/signup", "POST"));
        endpoints.put(Endpoint.SignupWithVendor, new Route("/account/signup_with_vendors", "POST"));
        endpoints.put(Endpoint.UserBrief, new Route("/user/brief?", "GET"));
        endpoints.put(Endpoint.FriendsSearch, new Route("/friends/search", "POST"));
        endpoints.put(Endpoint.RelationSuggest, new Route("/user/relationships/%d?type=suggest_follow&", "GET"));
        endpoints.put(Endpoint.RelationSet, new Route("/user/set_relation", "POST"));
        endpoints.put(Endpoint.RelationGet, new Route("/user/relationships?id=%d&", "GET"));
        endpoints.put(Endpoint.Relationships, new Route("/relationships", "POST"));
        endpoints.put(Endpoint.DeviceBind, new Route("/user/bind_device", "POST"));
        endpoints.put(Endpoint.DeviceUnbind, new Route("/user/unbind_device", "POST"));
        // 30 * 60 * 1000 = 1,800,000 ms, so this endpoint's cached responses expire after 30
        // minutes instead of a day.
        endpoints.put(Endpoint.MomentBrief, new Route("/moment/list_for_selection?no_activity_filters=1&", "GET", 30 * 60 * 1000));
        endpoints.put(Endpoint.Feeds, new Route("/notification/list?", "GET"));
        endpoints.put(Endpoint.MomentFollowingLike, new Route("/moment/list_following_liked?", "GET"));
        endpoints.put(Endpoint.FriendsRecommendation, new Route("/friends/recommendation","GET"));
        endpoints.put(Endpoint.Notifications, new Route("/notifications?", "GET"));
        // Shares path, method and default timeout with Notifications; only the map key differs.
        endpoints.put(Endpoint.NotificationsLatest,new Route("/notifications?","GET"));
        endpoints.put(Endpoint.NotificationReadAll,new Route("/notifications/read","PUT"));
        endpoints.put(Endpoint.NotificationRead,new Route("/notifications/read","PUT"));
        endpoints.put(Endpoint.NotificationReport,new Route("/notification/report","POST"));
        // debugMode is read once, when the class initializes, so changing it later does not change
        // this Route. The debug branch adds debug_filter=1 and keeps the one-day default. The
        // other branch uses 12 * 60 * 60 * 1000 = 43,200,000 ms, or twelve hours.
        if (DeviceInfo.debugMode) {
            endpoints.put(Endpoint.ActivityFilters, new Route("/activity_filter/list?debug_filter=1&filter_version=1&", "GET"));
        } else {
            endpoints.put(Endpoint.ActivityFilters, new Route("/activity_filter/list?filter_version=1&", "GET", 12 * 60 * 60 * 1000));
        }

        endpoints.put(Endpoint.WEATHER, new Route("/weathers?location=%s&lat=%f&lng=%f", "GET"));


    }

    /**
     * The constructors are the only place the fields are set, and the getters only read them.
     */
    public static class Route {
        private String url;
        private String method;
        private long timeout;

        public Route(String url, String method) {
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. The int product fits before it is
            // widened to long.
            this(url, method, 24 * 60 * 60 * 1000);
        }

        public Route(String url, String method, long timeout) {
            this.url = url;
            this.method = method;
            this.timeout = timeout;
        }

        public String getUrl() {
            // The URL is built on each call, so its placeholders are still unfilled and it
            // reflects baseUrl at call time.
            return baseUrl + url;
        }

        public String getMethod() {
            return method;
        }

        public long getTimeout() {
            return timeout;
        }
    }
}
