package com.dorretec.photopicker;

public final class R {
    private R() {}
}
