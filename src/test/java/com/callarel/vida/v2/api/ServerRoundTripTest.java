package com.callarel.vida.v2.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.callarel.api.ApiCallback;
import com.callarel.api.ApiConfig.Endpoint;
import com.callarel.api.ApiManager;
import com.callarel.api.JsonResponse;
import com.callarel.vida.net.HttpManager;
import com.callarel.vida.net.MultipartRequests;
import com.callarel.vida.upload.BasicAuthHelper;
import com.callarel.vida.v2.auth.AuthUtil;
import com.callarel.vida.v2.config.SessionStore;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** What the app's request classes send to its server comes back in the next reads (against the stand-in in stubs/). */
@RunWith(RobolectricTestRunner.class)
public class ServerRoundTripTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    /** Sends the request through RequestExecutor as the screens do; returns {status, body}. */
    private static Object[] send(ApiConfig.ApiType api, RequestParams params, Object... args) throws Exception {
        final Object[] out = new Object[2];
        RequestExecutor.getInstance().requestApi(api, params, new ResponseHandler() {
            @Override
            public void onSuccess(int status, String result) {
                out[0] = status;
                out[1] = result;
            }

            @Override
            public void onError(int status) {
                out[0] = status;
            }
        }, ApiRequestTask.CachePolicy.NoCache, null, args);
        await(out);
        return out;
    }

    private static void await(Object[] out) throws InterruptedException {
        for (int i = 0; out[0] == null && i < 1000; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static JSONObject data(Object[] response) {
        return JsonResponse.parse((String) response[1]).optJSONObject("data");
    }

    private static RequestParams params(String... kv) {
        RequestParams p = new RequestParams();
        for (int i = 0; i < kv.length; i += 2) p.add(kv[i], kv[i + 1]);
        return p;
    }

    /** Signs up as SignupActivity does and keeps the session as the app does. */
    private static JSONObject signUp(String name) throws Exception {
        JSONObject user = data(send(ApiConfig.ApiType.Signup, params("name", name, "uuid", name + "-device")));
        AuthUtil.saveUser(user);
        return user;
    }

    @Test
    public void signupFollowAndCommentComeBackInTheNextReads() throws Exception {
        SessionStore.clearSession();
        Object[] guest = send(ApiConfig.ApiType.CommentAdd, params("type", "Activity", "type_id", "1", "content", "hi"));
        assertEquals(401, guest[0]);
        assertNull(guest[1]);

        JSONObject alice = signUp("alice");
        // a photo of alice's, sent as MomentUploadTask sends one
        List<byte[]> files = new ArrayList<byte[]>();
        files.add(Files.readAllBytes(Paths.get("src/main/res/drawable/app_icon.png")));
        HttpPost post = MultipartRequests.buildPost(com.callarel.api.ApiConfig.getUrl(Endpoint.ActivityAdd), "", files,
                List.of("photo"), List.of("image"), List.of("image/jpeg"), List.of());
        BasicAuthHelper.addAuthHeader(post);
        int photoId = JsonResponse.parse(EntityUtils.toString(HttpManager.getInstance().execute(post).getEntity()))
                .getObject("data").optInt("id");

        JSONObject bob = signUp("bob");
        assertEquals("bob", data(send(ApiConfig.ApiType.UserBrief, null)).optString("name"));
        send(ApiConfig.ApiType.UserSet, params("status", "follow"), alice.optInt("id"));
        JSONObject followers = data(send(ApiConfig.ApiType.UserFollowed, params("page", "1"), alice.optInt("id")));
        assertEquals(bob.optInt("id"), followers.optJSONArray("users").optJSONObject(0).optInt("id"));

        send(ApiConfig.ApiType.CommentAdd, params("type", "Activity", "type_id", "" + photoId, "content", "Nice light"));
        JSONObject comment = JsonResponse.parse((String) send(ApiConfig.ApiType.CommentList,
                params("type", "Activity", "type_id", "" + photoId))[1]).optJSONArray("data").optJSONObject(0);
        assertEquals("Nice light", comment.optString("content"));
        assertEquals("bob", comment.optJSONObject("user").optString("name"));
    }

    /** Requests through ApiManager as the receivers and camera do; returns the parsed body. */
    private static JsonResponse request(Endpoint api, com.callarel.api.RequestParams params) throws Exception {
        final Object[] out = new Object[2];
        ApiManager.getInstance().request(api, params, new ApiCallback() {
            public void onSuccess(Endpoint e, JsonResponse r) {
                out[1] = r;
                out[0] = 200;
            }

            public void onStatusResponse(Endpoint e, int status, JsonResponse r) {
                out[0] = status;
            }

            public void onError(Endpoint e, String error) {
                out[0] = -1;
            }
        });
        await(out);
        assertEquals(200, out[0]);
        return (JsonResponse) out[1];
    }

    @Test
    public void othersFollowsReachTheNotificationsUntilReadAll() throws Exception {
        JSONObject carol = signUp("carol");
        signUp("dave");
        send(ApiConfig.ApiType.UserSet, params("status", "follow"), carol.optInt("id"));

        SessionStore.saveCredentials(carol.optString("token"), carol.optString("secret"));
        JsonResponse notes = request(Endpoint.Notifications, null).getObject("data");
        assertEquals(1, notes.optInt("unread_count"));
        assertEquals("dave followed you", notes.getObjectList("notifications").get(0).optString("message"));

        com.callarel.api.RequestParams all = new com.callarel.api.RequestParams();
        all.add("all", "true");
        request(Endpoint.NotificationReadAll, all);
        assertEquals(0, request(Endpoint.Notifications, null).getObject("data").optInt("unread_count"));
    }
}
