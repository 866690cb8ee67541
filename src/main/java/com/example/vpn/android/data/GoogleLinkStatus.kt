package com.example.vpn.android.data

/** Whether Google is linked to the account, and the linked [email] if known. */
data class GoogleLinkStatus(val linked: Boolean, val email: String?)
