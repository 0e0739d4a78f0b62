/*
 * Stand-in for the band SDK's OnServerCallbackListener: told, on the main thread, when the
 * firmware server has answered (or could not be reached) after Updates.accessServerersionStatus.
 */
package com.yc.pedometer.sdk;

public interface OnServerCallbackListener {
	void OnServerCallback(int code);
}
