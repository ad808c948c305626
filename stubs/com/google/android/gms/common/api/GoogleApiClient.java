// Plain stand-in for Play services' GoogleApiClient: a type only, nothing makes one.
package com.google.android.gms.common.api;

/**
 * No members here; Play services' class declares connect, disconnect and more.
 */
public abstract class GoogleApiClient {
}
