// Stand-in for Google Play services' Plus sign-in: nobody is signed in, so the person and account name are null. Not the real library.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {

    public static final Api API = new Api();

    private Plus() {
    }

    public static final class PeopleApi {
        private PeopleApi() {
        }

        public static Person getCurrentPerson(GoogleApiClient client) {
            return null;
        }
    }

    public static final class AccountApi {
        private AccountApi() {
        }

        public static String getAccountName(GoogleApiClient client) {
            return null;
        }
    }
}
