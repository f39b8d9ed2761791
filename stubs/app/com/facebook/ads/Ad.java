// Stand-in for the ad service's SDK (not served here): no ad ever fills, so every ad path runs as with no ad.
package com.facebook.ads;

public interface Ad {
    void loadAd();

    void destroy();
}
