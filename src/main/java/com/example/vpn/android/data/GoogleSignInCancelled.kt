package com.example.vpn.android.data

/** Thrown when the user cancels Google sign-in. */
class GoogleSignInCancelled : Exception()
