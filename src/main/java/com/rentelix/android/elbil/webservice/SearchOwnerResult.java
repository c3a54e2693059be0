/*
 * Gson wrapper that unwraps a Person from the "searchOwnerResult" key.
 */
package com.rentelix.android.elbil.webservice;

import com.rentelix.android.elbil.domain.Person;
import com.google.gson.annotations.SerializedName;

public class SearchOwnerResult {
    @SerializedName("searchOwnerResult")
    public Person person;
}
