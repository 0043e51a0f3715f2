// Stand-in for Firebase's InstanceIdResult (the SDK needs Google Play services): the token only.
package com.google.firebase.iid;

/**
 * Firebase's InstanceIdResult also declares getId, which this lacks.
 */
public interface InstanceIdResult {
    String getToken();
}
