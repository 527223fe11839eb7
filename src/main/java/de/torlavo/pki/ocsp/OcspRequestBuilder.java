package de.torlavo.pki.ocsp;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Builds OCSP requests to check the status of X.509 certificates.
 * <p>
 * The builder can be configured with an algorithm identifier to use
 * for the issuer name and public key hashes that are part of the
 * request. Each request also includes a random nonce value.
 * <p>
 * In order to check the status of a certificate, a certificate
 * identifier is required. This identifier contains hashes of the
 * subject certificate's issuer's certificate name and public key.
 * Alternatively, these hashes can be built using the subject and
 * issuer certificate.
 */
public class OcspRequestBuilder
{
    /**
     * Identifies the algorithm used to build the certificate identifier.
     */
    private final AlgorithmIdentifier algorithm;

    /**
     * Shared persistent instance to provide a random nonce to identify
     * request-response pairs.
     */
    private final SecureRandom random;

    /**
     * Creates new request builder with the given algorithm.
     *
     * @param algorithm
     *      Identifies the algorithm used to build certificate identifiers
     */
    public OcspRequestBuilder(AlgorithmIdentifier algorithm)
    {
        this.algorithm = algorithm;
        // One SecureRandom per builder, seeded once and reused, so every request from this builder
        // draws its nonce from the same generator.
        this.random = new SecureRandom();
    }

    /**
     * Builds an OCSP request to retrieve status of the subject certificate.
     * Uses builder's instance provider for hash calculations.
     *
     * @param subjectCert
     *      X.509 certificate to check status for
     * @param issuerCert
     *      X.509 issuer certificate of the subject certificate
     * @return OCSP request
     * @throws OCSPException
     *      In case of a general protocol related error
     * @throws OperatorCreationException
     *      In case a provider is not configured for the JCA algorithms
     */
    public OCSPReq buildRequest(X509CertificateHolder subjectCert, X509CertificateHolder issuerCert)
            throws OCSPException, OperatorCreationException
    {
        // A new digest calculator is made for each call. It uses the provider registered as "BC",
        // and fails with OperatorCreationException if no such provider is available.
        DigestCalculator digestCalculator = createRequestDigestCalculator();
        BigInteger subjectSerial = subjectCert.getSerialNumber();
        // The ID holds hashes of the issuer's name and public key made with the configured
        // algorithm. The subject certificate adds only its serial number.
        CertificateID requestCertificateID = new CertificateID(digestCalculator, issuerCert, subjectSerial);
        return buildRequest(requestCertificateID);
    }

    /**
     * Builds an OCSP request to retrieve status of the given certificate.
     *
     * @param requestCertificateID
     *      certificate identifier to ask for
     * @return OCSP request
     * @throws OCSPException
     *      In case of a general protocol related error
     */
    public OCSPReq buildRequest(CertificateID requestCertificateID) throws OCSPException
    {
        // Each call draws a new nonce, so two requests for the same certificate differ and a
        // response can be paired with its request.
        Extensions requestExtensions = buildExtensions();
        return buildRequest(requestCertificateID, requestExtensions);
    }

    /**
     * Builds an OCSP request to retrieve status of the given certificate with the given
     * list of extensions.
     *
     * @param requestCertificateID
     *      certificate identifier to ask for
     * @param requestExtensions
     *      extensions to include the request
     * @return OCSP request
     * @throws OCSPException
     *      In case of a general protocol related error
     */
    public OCSPReq buildRequest(CertificateID requestCertificateID, Extensions requestExtensions) throws OCSPException
    {
        OCSPReqBuilder ocspReqBuilder = new OCSPReqBuilder();
        ocspReqBuilder.addRequest(requestCertificateID);
        // This overload adds no nonce of its own. The caller's extensions are sent as given.
        ocspReqBuilder.setRequestExtensions(requestExtensions);
        // No signer is set, so the request is built unsigned.
        return ocspReqBuilder.build();
    }

    /**
     * Generates default extensions for requests including a nonce value to identify the
     * request-response pairs.
     *
     * @return request extensions
     */
    private Extensions buildExtensions()
    {
        // 32 random bytes, which is 256 bits of nonce.
        byte[] nonceBytes = new byte[32];
        this.random.nextBytes(nonceBytes);
        DEROctetString nonce = new DEROctetString(nonceBytes);
        // Marked non-critical so that responders without nonce support may ignore the extension
        // instead of rejecting the request.
        Extension extension = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, nonce);
        return new Extensions(extension);
    }

    /**
     * Generate a {@link DigestCalculator} using the BC provider.
     *
     * @return digest calculator
     * @throws OperatorCreationException
     *      In case a provider is not configured for the JCA algorithms
     */
    private DigestCalculator createRequestDigestCalculator() throws OperatorCreationException
    {
        // Setup BC provider to calculate hashes
        JcaDigestCalculatorProviderBuilder providerBuilder = new JcaDigestCalculatorProviderBuilder();
        providerBuilder = providerBuilder.setProvider("BC");
        DigestCalculatorProvider digestCalcProv = providerBuilder.build();
        // Uses the algorithm given at construction. If the provider does not support it, this
        // throws OperatorCreationException.
        return digestCalcProv.get(algorithm);
    }
}
