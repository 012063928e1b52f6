// Stand-in for Google Play services' web image (play-services-base), which works only through Google
// Play services on a phone: an image URL.
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {

    private final Uri url;

    public WebImage(Uri url) {
        this.url = url;
    }

    public Uri getUrl() {
        return url;
    }
}
