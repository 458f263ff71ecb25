// Stand-in for Facebook Audience Network (an ad service that cannot be had here): only what the app calls.
package com.facebook.ads;

public interface Ad {
}
