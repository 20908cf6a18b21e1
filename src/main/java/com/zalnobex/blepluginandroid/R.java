package com.zalnobex.blepluginandroid;

public final class R {
    /* We don't want this class to be instantiated. */
    private R() {}
}
