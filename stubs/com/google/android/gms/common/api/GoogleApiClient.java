// Stands in for Play services' GoogleApiClient (com.google.android.gms.common.api); the SDK only names
// the type and hands out null.
package com.google.android.gms.common.api;

/**
 * Empty here, while the Play services class declares connection methods.
 */
public abstract class GoogleApiClient {
}
