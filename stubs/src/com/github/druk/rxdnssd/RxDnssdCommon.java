package com.github.druk.rxdnssd;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.exceptions.Exceptions;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Stand-in for rxdnssd (the real library reaches the phone's mDNS daemon through native code). It
 * does DNS-SD for real over unicast DNS: every question goes to the responder named by the system
 * property dnssd.responder (host:port, default 127.0.0.1:5353). The streams emit off the main
 * thread; browse's stream stays open after its answers, as a real browse does.
 */
public abstract class RxDnssdCommon implements RxDnssd {

    @Override
    public Observable<BonjourService> browse(final String regType, final String domain) {
        return Observable.defer(new Func0<Observable<BonjourService>>() {
            @Override
            public Observable<BonjourService> call() {
                List<BonjourService> found = new ArrayList<>();
                try {
                    // Asks the responder once, when the stream is subscribed, so a service that
                    // appears or goes away later is never reported; the library's browse keeps
                    // reporting services as they come and go.
                    for (Record record : query(Name.fromString(regType + "." + domain), Type.PTR)) {
                        Name instance = ((PTRRecord) record).getTarget();
                        byte[] label = instance.getLabel(0);
                        found.add(new BonjourService(instance, new String(label, 1, label[0] & 0xff, StandardCharsets.UTF_8)));
                    }
                } catch (IOException e) {
                    // Nobody answered: like an mDNS browse, the stream just finds nothing.
                }
                return Observable.from(found).concatWith(Observable.<BonjourService>never());
            }
        }).subscribeOn(Schedulers.io());
    }

    @Override
    public Observable.Transformer<BonjourService, BonjourService> resolve() {
        return transformer(new Func1<BonjourService, BonjourService>() {
            @Override
            public BonjourService call(BonjourService service) {
                try {
                    for (Record record : query(service.fullName, Type.SRV)) {
                        service.hostname = ((SRVRecord) record).getTarget();
                        service.port = ((SRVRecord) record).getPort();
                    }
                    for (Record record : query(service.fullName, Type.TXT)) {
                        for (byte[] bytes : ((TXTRecord) record).getStringsAsByteArrays()) {
                            String entry = new String(bytes, StandardCharsets.UTF_8);
                            int equals = entry.indexOf('=');
                            service.txtRecords.put(equals < 0 ? entry : entry.substring(0, equals), equals < 0 ? "" : entry.substring(equals + 1));
                        }
                    }
                } catch (IOException e) {
                    throw Exceptions.propagate(e);
                }
                return service;
            }
        });
    }

    @Override
    public Observable.Transformer<BonjourService, BonjourService> queryRecords() {
        return transformer(new Func1<BonjourService, BonjourService>() {
            @Override
            public BonjourService call(BonjourService service) {
                try {
                    for (Record record : query(service.hostname, Type.A)) {
                        // Made from the bytes alone, so the address carries no host name.
                        service.inet4Address = (Inet4Address) InetAddress.getByAddress(((ARecord) record).getAddress().getAddress());
                    }
                    for (Record record : query(service.hostname, Type.AAAA)) {
                        service.inet6Address = (Inet6Address) InetAddress.getByAddress(((AAAARecord) record).getAddress().getAddress());
                    }
                } catch (IOException e) {
                    throw Exceptions.propagate(e);
                }
                return service;
            }
        });
    }

    private static Observable.Transformer<BonjourService, BonjourService> transformer(final Func1<BonjourService, BonjourService> step) {
        return new Observable.Transformer<BonjourService, BonjourService>() {
            @Override
            public Observable<BonjourService> call(Observable<BonjourService> services) {
                return services.map(step);
            }
        };
    }

    private static List<Record> query(Name name, int type) throws IOException {
        String[] responder = System.getProperty("dnssd.responder", "127.0.0.1:5353").split(":");
        SimpleResolver resolver = new SimpleResolver(responder[0]);
        resolver.setPort(Integer.parseInt(responder[1]));
        resolver.setTimeout(Duration.ofSeconds(2));
        return resolver.send(Message.newQuery(Record.newRecord(name, type, DClass.IN))).getSection(Section.ANSWER);
    }
}
