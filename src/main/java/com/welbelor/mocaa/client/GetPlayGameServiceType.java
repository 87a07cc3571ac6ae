/*
 * Stored by name in the SDK preferences, so renaming a constant makes a stored value read back as
 * Null.
 */
package com.welbelor.mocaa.client;

/**
 * Whether the player uses Play Games: Using after a sign-in, UserCanceled after a cancelled one,
 * NotUsing after a sign-out, Null when unknown.
 */
public enum GetPlayGameServiceType {
    Null,
    Using,
    UserCanceled,
    NotUsing
}
