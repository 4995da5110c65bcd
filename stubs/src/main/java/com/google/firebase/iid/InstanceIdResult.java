// Stand-in for Firebase's instance id result (instance ids need Google's servers and the Play
// services app): it carries the registration token.
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
