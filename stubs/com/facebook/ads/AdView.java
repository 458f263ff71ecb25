// Stand-in for Facebook Audience Network (an ad service that cannot be had here): only what the app calls.
// There is no ad network here, so a load given a listener reports an error to it.
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdView extends LinearLayout implements Ad {

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void loadAd() {
    }

    public void loadAd(LoadConfig config) {
        if (config.listener != null) {
            config.listener.onError(this, new AdError("No ad network"));
        }
    }

    public LoadConfig buildLoadAdConfig() {
        return new LoadConfig();
    }

    public void destroy() {
    }

    public static class LoadConfig {
        private AdListener listener;

        public LoadConfig withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public LoadConfig build() {
            return this;
        }
    }
}
