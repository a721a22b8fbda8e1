package com.github.druk.rxdnssd;

import rx.Observable;

/**
 * Stand-in for the rxdnssd library (its real one reaches the phone's mDNS daemon through native
 * code): DNS-SD discovery as Rx streams.
 */
public interface RxDnssd {

    Observable<BonjourService> browse(String regType, String domain);

    Observable.Transformer<BonjourService, BonjourService> resolve();

    Observable.Transformer<BonjourService, BonjourService> queryRecords();
}
