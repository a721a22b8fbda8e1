package com.github.druk.rxdnssd;

import android.content.Context;

/**
 * Stand-in for rxdnssd's binding to the system's DNS-SD daemon; it works as RxDnssdCommon does.
 */
public class RxDnssdBindable extends RxDnssdCommon {

    public RxDnssdBindable(Context context) {
    }
}
