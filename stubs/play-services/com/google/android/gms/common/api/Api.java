// Stand-in for Google Play services' Api: a marker type for GoogleApiClient.Builder.addApi. Not the real library.
package com.google.android.gms.common.api;

public final class Api {
}
