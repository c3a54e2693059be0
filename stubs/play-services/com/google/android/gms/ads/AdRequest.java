// Stand-in for Google Play services' ads AdRequest: an empty request made by a Builder. Not the real library.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
