package de.torlavo.pki.ocsp;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Parses OCSP responses. Each response includes certificate identifiers to match
 * the corresponding request.
 * <p>
 * Each response includes a signature of a responder that is identified either by an
 * X.500 name or a hash of the responder's public key.
 * <p>
 * To ensure the response's signature is verified correctly, the corresponding
 * responder certificate needs to be validated. This is done by the verifier.
 *
 * @see "RFC2560 - X.509 Internet Public Key Infrastructure Online Certificate Status Protocol - OCSP"
 */
public class OcspResponseParser
{
    /**
     * Reference to the logging instance.
     */
    private static Logger log = Logger.getLogger(OcspResponseParser.class);

    /**
     * OCSP response as received.
     */
    private OCSPResp response = null;

    /**
     * Basic OCSP response to process.
     */
    private BasicOCSPResp basicResponse = null;

    /**
     * Responder certificate used to sign the current OCSP response.
     */
    private X509CertificateHolder responderCertificate = null;

    /**
     * List of single responses contained in the current response.
     */
    private List<SingleResp> singleResponses = Collections.emptyList();

    /**
     * Parses the provided OCSP response.
     *
     * @param ocspResponse
     *      OCSP response as received
     * @return inner OCSP basic response
     */
    public BasicOCSPResp parseResponse(OCSPResp ocspResponse)
    {
        // Order matters: the single responses and the responder certificate are both read from the
        // basic response, so it must be extracted first. If a step throws, fields assigned earlier
        // hold the new values and later ones keep those of the previous parse.
        this.response = ocspResponse;
        this.basicResponse = extractResponse(this.response);
        this.singleResponses = extractSingleResponses(this.basicResponse);
        this.responderCertificate = extractResponderCertificate(this.basicResponse);
        return this.basicResponse;
    }

    /**
     * Gets the received OCSP response.
     *
     * @return OCSP response as received
     */
    public OCSPResp getResponse()
    {
        return this.response;
    }

    /**
     * Gets the encapsulated basic OCSP response.
     *
     * @return OCSP basic response
     */
    public BasicOCSPResp getBasicResponse()
    {
        return this.basicResponse;
    }

    /**
     * Gets the list of single response contained in the basic OCSP response.
     *
     * @return list of single OCSP responses
     */
    public List<SingleResp> getSingleResponses()
    {
        // Before the first parse this is an empty list.
        return Collections.unmodifiableList(this.singleResponses);
    }

    /**
     * Returns the single OCSP response identified by the given
     * certificate identifier. If the list of single responses
     * does not contain this certificate identifier, <code>null</code>
     * is returned.
     *
     * @param certificateID
     *      certificate identifier to look for
     * @return single response found for the identifier
     */
    public SingleResp getSingleResponse(CertificateID certificateID)
    {
        BigInteger certificateSerial = certificateID.getSerialNumber();
        // Unlike the request parser, matching compares the serial and the two issuer hashes rather
        // than the whole CertificateID.
        OcspIssuerHash certificateIssuer = new OcspIssuerHash(
            certificateID.getIssuerNameHash(), certificateID.getIssuerKeyHash());
        log.trace("Searching for single OCSP response with serial: " + certificateSerial);
        for (SingleResp singleResponse : singleResponses)
        {
            CertificateID certID = singleResponse.getCertID();
            BigInteger certSerial = certID.getSerialNumber();
            log.trace("Comparing to single OCSP response with serial: " + certID.getSerialNumber());
            // The serial is checked first. Serials are unique only per issuer, so the issuer
            // hashes must match as well.
            if (certSerial.equals(certificateSerial))
            {
                OcspIssuerHash certIssuer = new OcspIssuerHash(
                    certID.getIssuerNameHash(), certID.getIssuerKeyHash());
                if (certIssuer.equals(certificateIssuer))
                {
                    log.trace("Found matching single OCSP response: " + singleResponse);
                    return singleResponse;
                }
            }
        }
        // Returns null when nothing matches, including when the response holds no single
        // responses.
        return null;
    }

    /**
     * Gets the certificate used to sign the OCSP response. This can be used to
     * validate its status.
     *
     * @return certificate used to build the response signature
     */
    public X509CertificateHolder getResponderCertificate()
    {
        return this.responderCertificate;
    }

    /**
     * Extracts the basic OCSP response from the response object.
     *
     * @param ocspResponse
     *      OCSP response as received
     * @return inner OCSP basic response
     */
    private BasicOCSPResp extractResponse(OCSPResp ocspResponse)
    {
        log.trace("Extracting basic OCSP response ...");
        Object response = null;
        try
        {
            response = ocspResponse.getResponseObject();
        }
        catch (OCSPException e)
        {
            log.error("No inner OCSP response available.", e);
            // Wrapped in an unchecked exception so that parseResponse declares no checked
            // exceptions.
            throw new RuntimeException(e);
        }

        // There is no inner object when the response carries no body, as with non-successful
        // statuses like tryLater.
        if (response == null)
        {
            log.error("No inner OCSP response available.");
            throw new RuntimeException("No inner OCSP response available.");
        }
        else if (!(response instanceof BasicOCSPResp))
        {
            log.error("No basic OCSP response received.");
            throw new RuntimeException("No basic OCSP response received.");
        }

        BasicOCSPResp basicResponse;
        try
        {
            basicResponse = (BasicOCSPResp) response;
        }
        catch (ClassCastException e)
        {
            log.error("No basic OCSP response received.", e);
            throw new RuntimeException(e);
        }
        log.trace("Extracted basic OCSP response: " + basicResponse);
        return basicResponse;
    }

    /**
     * Extracts responses contained in the basic OCSP response.
     *
     * @param basicResponse
     *      OCSP basic response to extract responses from
     * @return list of single responses
     */
    private List<SingleResp> extractSingleResponses(BasicOCSPResp basicResponse)
    {
        log.trace("Extracting single responses ...");
        SingleResp[] responses = basicResponse.getResponses();
        List<SingleResp> singleResponses = new ArrayList<SingleResp>(responses.length);
        for (SingleResp response : responses)
        {
            singleResponses.add(response);
        }
        log.trace("Extracted single responses: " + singleResponses);
        return singleResponses;
    }

    /**
     * Extracts the responder certificate matching the responder ID
     * found in the basic OCSP response.
     *
     * @param basicResponse
     *      OCSP basic response to extract responder certificate from
     * @return responder certificate used for signing the response
     */
    private X509CertificateHolder extractResponderCertificate(BasicOCSPResp basicResponse)
    {
        log.trace("Extracting responder certificate ...");
        RespID responderID = basicResponse.getResponderId();
        X509CertificateHolder responderCert = null;
        // The responder must include its own certificate. If the list is empty, the loop does
        // nothing and the lookup ends in the exception below.
        for (X509CertificateHolder cert : basicResponse.getCerts())
        {
            RespID certResponderID = null;
            ASN1TaggedObject tag = (ASN1TaggedObject) responderID.toASN1Object().toASN1Primitive();
            // Tag 1: responder identified by name, tag 2: by key hash
            switch (tag.getTagNo())
            {
                // By-name IDs match on the certificate's subject DN.
                case 1:
                    certResponderID = new RespID(cert.getSubject());
                    break;
                case 2:
                    try
                    {
                        // By-key IDs are built by hashing each candidate certificate's public key.
                        certResponderID = new RespID(cert.getSubjectPublicKeyInfo(), createResponderDigestCalculator());
                    }
                    catch (OperatorCreationException e)
                    {
                        log.error("Unable to setup DigestCalculator.", e);
                        // A certificate whose ID cannot be built is skipped instead of failing the
                        // whole lookup.
                        continue;
                    }
                    catch (OCSPException e)
                    {
                        log.error("Unable to generate ResponderID.", e);
                        continue;
                    }
                    break;
                default:
                    log.debug("Unsupported ResponderID format '" + tag + "' found.");
                    // An unknown tag skips every certificate, so the lookup ends in the exception
                    // below.
                    continue;
            }
            // certResponderID is never null here: every case that leaves it unset continues the loop.
            if (certResponderID.equals(responderID))
            {
                responderCert = cert;
                log.trace("Found certificate matching to responderID.");
                // The first matching certificate wins.
                break;
            }
        }

        if (responderCert == null)
        {
            log.error("OCSP response does not contain matching responder certificate in supported format.");
            throw new RuntimeException("Unable to find matching responder certificate in supported format.");
        }
        log.trace("Extracted responder certificate: " + responderCert);
        return responderCert;
    }

    /**
     * Generate a {@link DigestCalculator} using the BC provider. This is used for
     * building responder identifiers of the key hash form.
     *
     * @return digest calculator
     * @throws OperatorCreationException
     *      In case a provider is not configured for the JCA algorithms
     */
    private DigestCalculator createResponderDigestCalculator() throws OperatorCreationException
    {
        // Setup BC provider to calculate hashes
        JcaDigestCalculatorProviderBuilder providerBuilder = new JcaDigestCalculatorProviderBuilder();
        providerBuilder = providerBuilder.setProvider("BC");
        DigestCalculatorProvider digestCalcProv = providerBuilder.build();
        // SHA-1 is fixed because the key-hash responder ID is defined as the SHA-1 hash of the
        // responder's public key.
        return digestCalcProv.get(RespID.HASH_SHA1);
    }
}
