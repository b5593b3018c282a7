/*
 * A JUnit rule that starts two MockWebServer instances before each test and points the JVM's proxy
 * and trust-store system properties at them. After the test it clears those properties and stops
 * the servers. The pages server answers each CONNECT with a tunnel upgraded to TLS under a freshly
 * generated certificate, then serves the current page field for every request inside it. The
 * covers server returns the same PNG bytes for every request. Tests set page before fetching, then
 * read the recorded requests through nextPagePath or the server fields.
 */
package com.fendator.bilibiliconverfetch.ui;

import static org.junit.Assert.assertEquals;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

/**
 * Serves the video page and the cover from this machine, through the JVM's own proxy settings:
 * {@link #pages} is an HTTPS tunnel proxy holding a certificate for www.bilibili.com, and
 * {@link #covers} a plain HTTP proxy that answers every image request with wx_qr.png.
 */
public class LocalWeb extends ExternalResource {
    /**
     * Holds every property that before sets, so that after can clear all of them.
     */
    private static final String[] PROPERTIES = {"https.proxyHost", "https.proxyPort", "http.proxyHost",
            "http.proxyPort", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword",
            "javax.net.ssl.trustStoreType"};
    public final MockWebServer pages = new MockWebServer();
    public final MockWebServer covers = new MockWebServer();
    /**
     * This field is volatile because tests write it on their own thread while the pages dispatcher
     * reads it on the server's thread.
     */
    public volatile String page = "<html><body></body></html>";

    @Override
    protected void before() throws Throwable {
        // A self-signed certificate for the page host, trusted through the temporary store written
        // below.
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("www.bilibili.com").build();
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // Loading with a null stream creates an empty store to hold the certificate entry.
        trusted.load(null, null);
        trusted.setCertificateEntry("page", certificate.certificate());
        File trustStore = File.createTempFile("trust", ".p12");
        trustStore.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(trustStore)) {
            trusted.store(out, "secret".toCharArray());
        }
        // The true flag makes the server act as a tunnel proxy, expecting a CONNECT before TLS
        // starts.
        pages.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
                .sslSocketFactory(), true);
        pages.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // CONNECT gets the upgrade policy, so TLS begins on the same socket; every later
                // request receives the page text as it is at that moment.
                return request.getMethod().equals("CONNECT") ? peek() : new MockResponse().setBody(page);
            }

            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
        // The path is relative to the working directory, so tests must run from the project root.
        final byte[] cover = Files.readAllBytes(Paths.get("src/main/res/drawable/wx_qr.png"));
        covers.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(new Buffer().write(cover));
            }
        });
        pages.start();
        covers.start();
        // Clients that honor the standard JVM proxy properties send HTTPS traffic to pages and
        // plain HTTP traffic to covers.
        System.setProperty("https.proxyHost", pages.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(pages.getPort()));
        System.setProperty("http.proxyHost", covers.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(covers.getPort()));
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @Override
    protected void after() {
        // Properties are cleared before shutdown, so they are reset even if stopping a server
        // throws.
        for (String property : PROPERTIES) {
            System.clearProperty(property);
        }
        try {
            pages.shutdown();
            covers.shutdown();
        } catch (Exception ignored) {
        }
    }

    /** The path of the next page request, after the CONNECT that opened its tunnel. */
    public String nextPagePath() throws InterruptedException {
        // takeRequest blocks until a request arrives; the first must be the CONNECT to port 443,
        // and the second is the GET sent inside the tunnel.
        assertEquals("CONNECT www.bilibili.com:443 HTTP/1.1", pages.takeRequest().getRequestLine());
        return pages.takeRequest().getPath();
    }
}
