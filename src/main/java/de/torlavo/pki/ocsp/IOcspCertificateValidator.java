package de.torlavo.pki.ocsp;

import java.security.cert.Certificate;

import org.bouncycastle.cert.ocsp.CertificateStatus;

/**
 * Minimal interface to validate certificates.
 */
public interface IOcspCertificateValidator
{
    /**
     * Validates the provided X.509 certificate and returns its status. The status code
     * uses {@link CertificateStatus}.
     *
     * @param certificate
     *      X.509 certificate
     * @return Certificate's status
     */
    CertificateStatus validateCertificate(Certificate certificate);
}
