/*
 * Searches the device's CA certificate store for a certificate whose subject common name exactly
 * matches one of the requested names. getCertificate returns that certificate and isCertExist
 * reports whether one exists. Both run the same scan over the store's aliases and stop at the
 * first match. Both log and swallow any failure, and return null or false when the list is null,
 * nothing matches or the store cannot be read. Neither method keeps state between calls.
 */
package app.passpoint.nai;

import app.util.Logger;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class CertificateChecker {
    private static String TAG = "SMC.CertificateInfo";

    /**
     * When several certificates match, the order in which the store yields aliases decides which
     * one is returned. Within one certificate, names are tried in caList order.
     */
    public static X509Certificate getCertificate(String[] caList) {
        if (caList == null) {
            Logger.error(TAG, "no ca specified");
            return null;
        }

        try {
            // Loading this platform store with a null stream and a null password opens it without
            // a file or a password.
            KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
            if (keyStore != null) {
                keyStore.load(null, null);

                Enumeration aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = (String) aliases.nextElement();
                    X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);

                    String subjectDn = cert.getSubjectDN().getName();

                    // The contains test is only a prefilter. For example, the name "Root CA"
                    // passes for both "CN=Root CA,O=X" and "CN=Root CA 2,O=X", and the CN
                    // comparison below rejects the second.
                    for (String name : caList) {
                        if (subjectDn.contains(name)) {
                            // the CN of the subject must equal the requested CA name
                            String[] keywords = subjectDn.split(",");
                            for (String part : keywords) {
                                // Any comma-separated part holding "CN=" is examined, in the order
                                // the parts appear in the DN.
                                if (part.contains("CN=")) {
                                    String[] substring = part.split("=");
                                    // Only a part with exactly one "=" yields a value. For
                                    // example, " CN=Root CA" splits into " CN" and "Root CA",
                                    // while "CN=a=b" (three pieces) and a bare "CN=" (one piece)
                                    // give null and are skipped.
                                    String caName = substring.length == 2 ? substring[1] : null;

                                    // The comparison is exact and case-sensitive, and a hit
                                    // returns at once without looking at the remaining aliases.
                                    if (caName != null && caName.equals(name)) {
                                        Logger.info(TAG ,caName, "is installed");
                                        return cert;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            Logger.error(TAG, "IOException:" ,e.getMessage());
        } catch (KeyStoreException e) {
            Logger.error(TAG, "KeyStoreException:", e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Logger.error(TAG, "NoSuchAlgorithmException:", e.getMessage());
        } catch (CertificateException e) {
            Logger.error(TAG, "CertificateException:", e.getMessage());
        } catch (Exception e) {
            // This broad catch also takes runtime errors raised inside the loop, such as a failed
            // cast to X509Certificate, so the caller gets null instead of an exception.
            Logger.error(TAG, "Exception:", e.getMessage());
        }


        return null;
    }

    /**
     * Repeats the scan in getCertificate but returns only a yes or no. The two methods share no
     * code, so the matching rule lives in both places.
     */
    public static boolean isCertExist(String[] caList) {
        if (caList == null) {
            Logger.error(TAG, "no ca specified");
            return false;
        }

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
            if (keyStore != null) {
                keyStore.load(null, null);

                Enumeration aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = (String) aliases.nextElement();
                    X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);

                    String subjectDn = cert.getSubjectDN().getName();

                    for (String name : caList) {
                        if (subjectDn.contains(name)) {
                            // the CN of the subject must equal the requested CA name
                            String[] keywords = subjectDn.split(",");
                            for (String part : keywords) {
                                if (part.contains("CN=")) {
                                    String[] substring = part.split("=");
                                    String caName = substring.length == 2 ? substring[1] : null;

                                    if (caName != null && caName.equals(name)) {
                                        Logger.info(TAG ,caName, "is installed");
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            Logger.error(TAG, "IOException:" ,e.getMessage());
        } catch (KeyStoreException e) {
            Logger.error(TAG, "KeyStoreException:", e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Logger.error(TAG, "NoSuchAlgorithmException:", e.getMessage());
        } catch (CertificateException e) {
            Logger.error(TAG, "CertificateException:", e.getMessage());
        } catch (Exception e) {
            Logger.error(TAG, "Exception:", e.getMessage());
        }


        return false;
    }
}
