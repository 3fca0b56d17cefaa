package com.dorretec.firebase.analytics;

public final class R {
    private R() {}
}
