package com.github.druk.rxdnssd;

/**
 * Stand-in for rxdnssd's embedded DNS-SD daemon; it works as RxDnssdCommon does.
 */
public class RxDnssdEmbedded extends RxDnssdCommon {
}
