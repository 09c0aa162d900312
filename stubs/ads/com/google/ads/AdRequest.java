// Stand-in for the AdMob SDK (com.google.ads), which no registry serves: a request for one ad.
package com.google.ads;

public class AdRequest {
	/**
	 * Only NO_FILL here; AdMob's enum also has INVALID_REQUEST, NETWORK_ERROR and INTERNAL_ERROR.
	 */
	public enum ErrorCode {
		NO_FILL
	}
}
