// Stand-in for Google Play services' Plus Person: the two profile members the app reads. Not the real library.
package com.google.android.gms.plus.model.people;

public interface Person {
    String getDisplayName();

    String getUrl();
}
