package de.torlavo.pki.ocsp;

import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

/**
 * Validates OCSP responses. Similar to parsing responses, also includes
 * certificate identifiers to match the corresponding request.
 * <p>
 * In addition, each response includes a signature of a responder that is
 * identified either by an X.500 name or a hash of the responder's public
 * key.
 * <p>
 * To validate the response's signature, the corresponding responder
 * certificate needs to be validated. This is done using an implementation of
 * the {@link IOcspCertificateValidator} interface.
 */
public class OcspResponseValidator extends OcspResponseParser
{
    /**
     * Reference to the logging instance.
     */
    private static Logger log = Logger.getLogger(OcspResponseValidator.class);

    /**
     * Validator instance to run certificate verifications.
     */
    private final IOcspCertificateValidator certificateValidator;

    /**
     * Creates a new validator which uses the supplied certificate validator
     * to verify the responder certificate's status.
     *
     * @param certificateValidator
     *      certificate validator to run verifications with
     */
    public OcspResponseValidator(IOcspCertificateValidator certificateValidator)
    {
        this.certificateValidator = certificateValidator;
    }

    /**
     * Validates the given OCSP response. This includes parsing the response
     * to enable accessing its contained information.
     *
     * @param ocspResponse
     *      OCSP response as received
     * @return <code>true</code> in case the response is valid
     * @see #parseResponse(OCSPResp)
     */
    public boolean validateResponse(OCSPResp ocspResponse)
    {
        // parseResponse throws a RuntimeException for a missing body, a non-basic response or a
        // missing responder certificate. Those cases never return false.
        BasicOCSPResp basicResponse = parseResponse(ocspResponse);
        X509CertificateHolder responderCert = getResponderCertificate();

        log.trace("Converting responder certificate ...");
        X509Certificate responderCertObj;
        try
        {
            JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
            // Conversion needs the provider registered as "BC".
            converter = converter.setProvider("BC");
            responderCertObj = converter.getCertificate(responderCert);
        }
        catch (CertificateException e)
        {
            log.error("Unable to convert responder certificate.", e);
            throw new RuntimeException(e);
        }

        log.trace("Validating responder certificate ...");
        // The responder certificate's own status is checked before its key is used. In Bouncy
        // Castle GOOD is the null reference, so a validator returning null passes, and any
        // non-null status, such as revoked or unknown, throws.
        CertificateStatus responderCertStatus = certificateValidator.validateCertificate(responderCertObj);
        if (responderCertStatus != CertificateStatus.GOOD)
        {
            log.error("Responder certificate is not valid: " + responderCertStatus);
            throw new RuntimeException("Responder certificate is not valid.");
        }

        log.trace("Validating responder certificate key usage ...");
        // The responder certificate must carry the OCSP signing extended key usage. A certificate
        // without that extension fails here.
        if (!hasExtendedKeyUsage(responderCertObj))
        {
            log.error("Responder certificate does not have OCSP key usage.");
            throw new RuntimeException("Responder certificate is not valid.");
        }

        log.trace("Validating OCSP response signature ...");
        try
        {
            // Only a bad signature returns false. Every earlier failure throws.
            return validateResponse(basicResponse, responderCert);
        }
        catch (OperatorCreationException e)
        {
            log.error("Unable to setup ContentVerifierProvider.", e);
            throw new RuntimeException(e);
        }
        catch (OCSPException e)
        {
            log.error("Unable to validate OCSP response.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Validates the basic OCSP response by verifying the response using
     * the supplied responder certificate. This must be a validated one.
     *
     * @param basicResponse
     *      OCSP basic response to validate
     * @param responderCert
     *      (pre-validated) responder certificate
     * @return <code>true</code> in case the signature is valid
     * @throws OperatorCreationException
     *      In case a provider is not configured for the JCA algorithms
     * @throws OCSPException
     *      in case the signature contained in the response is broken
     * @see "RFC2560 '3.2 Signed Responses'"
     */
    private boolean validateResponse(BasicOCSPResp basicResponse, X509CertificateHolder responderCert)
            throws OperatorCreationException, OCSPException
    {
        log.trace("Validating OCSP response using responder certificate ...");
        JcaContentVerifierProviderBuilder providerBuilder = new JcaContentVerifierProviderBuilder();
        providerBuilder = providerBuilder.setProvider("BC");
        // The verifier is built from the responder certificate's public key. The signature
        // algorithm comes from the response itself.
        ContentVerifierProvider verifier = providerBuilder.build(
            responderCert.getSubjectPublicKeyInfo());
        boolean valid = basicResponse.isSignatureValid(verifier);
        log.trace("Validated OCSP response using responder certificate: " + valid);
        return valid;
    }

    /**
     * Checks, if the certificate's extended key usage is set to OCSP signing.
     */
    private boolean hasExtendedKeyUsage(X509Certificate cert)
    {
        // Extended key usage OID for OCSP signing.
        String ocspKeyUsage = KeyPurposeId.id_kp_OCSPSigning.getId();
        List<String> keyUsages;
        try
        {
            // This returns null when the certificate has no extended key usage extension. An
            // extension that cannot be parsed is treated as missing.
            keyUsages = cert.getExtendedKeyUsage();
        }
        catch (CertificateParsingException e)
        {
            return false;
        }
        if (keyUsages != null && keyUsages.contains(ocspKeyUsage))
        {
            return true;
        }
        return false;
    }
}
