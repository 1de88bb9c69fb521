/*
 * Base callback for API requests that moves results from worker threads to the main thread. Worker
 * code calls dispatchResult or dispatchStatus, which post a message carrying the status and body.
 * On the main thread, the status picks onSuccess or onError, and onComplete runs after either one.
 */
package com.callarel.vida.v2.api;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.callarel.util.MessageUtils;
import com.callarel.vida.R;

public class ResponseHandler {
	
	private Handler handler;
	
	public ResponseHandler(){
		handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// Any status below 500 goes to onSuccess, including 4xx codes sent through
				// dispatchStatus, which arrive with a null result. 500 and above, such as the 600
				// that ApiRequestTask dispatches, go to onError.
				if(msg.arg1 < 500)
					onSuccess(msg.arg1, (String)msg.obj);
				else
					onError(msg.arg1);
				onComplete();

				return true;
			}
		});
	}
	
	void dispatchStatus(int status){
		dispatchResult(status, null);
	}
	
	void dispatchResult(int status, String result){
		 Message msg = handler.obtainMessage();
		 msg.arg1 = status;
		 msg.obj = result;
		 handler.sendMessage(msg);
	}
	
	public void onStart(){}
	
	public void onSuccess(int status, String result){}
	
	public void onError(int status){
		// Only a status of exactly 500 shows the server-error toast. 600 and every other code show
		// the network-error toast.
		if(status == 500){
			MessageUtils.showToast(R.string.server_error);
		}else{
			MessageUtils.showToast(R.string.network_error);
		}
	}
	
	public void onComplete(){}
}
