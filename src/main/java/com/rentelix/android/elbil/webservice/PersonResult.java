/*
 * Gson wrapper that unwraps a Person from the "getPersonResult" key.
 */
package com.rentelix.android.elbil.webservice;

import com.rentelix.android.elbil.domain.Person;
import com.google.gson.annotations.SerializedName;

public class PersonResult {
    @SerializedName("getPersonResult")
    public Person person;
}
