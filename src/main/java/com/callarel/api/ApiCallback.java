package com.callarel.api;

/**
 * the interface to deliver the response of the api service  
 *
 */
public interface ApiCallback {
	/**
	 * handle a success response
	 */
    public void onSuccess(ApiConfig.Endpoint api, JsonResponse respond);
    /**
     * handle a response of which status code is larger than the success code  
     */
    public void onStatusResponse(ApiConfig.Endpoint api, int statusCode, JsonResponse respond);
    /**
     * handle a failed request
     */
    public void onError(ApiConfig.Endpoint api, String error);
}
