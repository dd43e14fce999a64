/*
 * Builds one X509TrustManager out of several and accepts a certificate chain as soon as any member
 * accepts it. getTrustManagers collects the platform's default trust managers first and those made
 * from the given key store after, then wraps them in a single-element array ready for an
 * SSLContext. Both check methods try the members in that order and report a failure only when
 * every member rejects.
 */
package com.raltatia.ui.security;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a chain when any of its trust managers does: the system's own, or those of the extra
 * key store. The bundled certificate is so added to the system's, not used alone.
 */
public class CompositeX509TrustManager implements X509TrustManager {

    private final List<X509TrustManager> mTrustManagers;

    public CompositeX509TrustManager(List<X509TrustManager> trustManagers) {
        mTrustManagers = trustManagers;
    }

    /**
     * The system's trust managers and those of extraCAs, joined into one.
     */
    public static TrustManager[] getTrustManagers(KeyStore extraCAs) throws KeyStoreException, NoSuchAlgorithmException {
        List<X509TrustManager> trustManagers = new ArrayList<>();
        // A null key store makes the factory use the platform's default trust store, so these
        // managers come first and are tried before the extra ones.
        addTrustManagers(trustManagers, null);
        addTrustManagers(trustManagers, extraCAs);
        return new TrustManager[]{new CompositeX509TrustManager(trustManagers)};
    }

    private static void addTrustManagers(List<X509TrustManager> trustManagers, KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        // Any manager that is not an X509TrustManager is skipped, since the composite calls only
        // X509 methods.
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                trustManagers.add((X509TrustManager) trustManager);
            }
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        CertificateException last = null;
        for (X509TrustManager trustManager : mTrustManagers) {
            try {
                trustManager.checkClientTrusted(chain, authType);
                // The first acceptance ends the check; later managers are not asked.
                return;
            } catch (CertificateException e) {
                last = e;
            }
        }
        // Only the last manager's exception is rethrown and earlier ones are dropped. With an
        // empty list there is none, so a fresh exception is thrown instead.
        throw last != null ? last : new CertificateException("No trust manager");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        CertificateException last = null;
        for (X509TrustManager trustManager : mTrustManagers) {
            try {
                trustManager.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                last = e;
            }
        }
        // Same rule as for client chains: the last failure, or a new exception when the list is
        // empty.
        throw last != null ? last : new CertificateException("No trust manager");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // The union of every member's issuers, in member order; a certificate held by two stores
        // appears twice.
        List<X509Certificate> issuers = new ArrayList<>();
        for (X509TrustManager trustManager : mTrustManagers) {
            for (X509Certificate certificate : trustManager.getAcceptedIssuers()) {
                issuers.add(certificate);
            }
        }
        return issuers.toArray(new X509Certificate[0]);
    }
}
