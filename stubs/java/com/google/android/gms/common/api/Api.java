/*
 * Stand-in for Google Play services (not served by the registries this project uses): only the
 * members the app calls. An API that a GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

public final class Api {
}
