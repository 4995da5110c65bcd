// Stand-in for a Google Play services API handle (the services need the Play services app on a
// device): it names an API that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
}
