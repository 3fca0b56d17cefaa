package com.dorretec.billing;

public final class R {
    private R() {
    }
}
