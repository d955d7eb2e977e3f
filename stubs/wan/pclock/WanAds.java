/*
 * Stand-in for the ad banner service, which is not part of this project: it shows no ad and loads
 * nothing. It only lets the screens that create a banner run.
 */
package wan.pclock;

import android.app.Activity;

public class WanAds {
	final Activity activity;
	final int type;

	public WanAds(Activity activity) {
		this(activity, 0);
	}

	public WanAds(Activity activity, int type) {
		this.activity = activity;
		this.type = type;
	}

	public void loadAd(Activity activity) {
	}

	public void pauseAd() {
	}

	public void resumeAd() {
	}

	public void destroyAd() {
	}
}
