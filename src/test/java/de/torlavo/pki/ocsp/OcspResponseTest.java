package de.torlavo.pki.ocsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.ResponseData;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests building, parsing and validating OCSP responses, and the names of their statuses.
 */
public class OcspResponseTest
{
    /**
     * Certificates shared by all tests.
     */
    private static OcspTestPki pki;

    /**
     * Makes the certificates.
     *
     * @throws Exception
     *      In case they cannot be made
     */
    @BeforeClass
    public static void setUp() throws Exception
    {
        pki = new OcspTestPki();
    }

    /**
     * A tryLater response carries only its status, so parsing it throws.
     *
     * @throws Exception
     *      In case of an unexpected error
     */
    @Test
    public void buildsStatusOnlyResponse() throws Exception
    {
        OCSPResp response = new OcspResponseBuilder().buildEmptyResponse(OCSPRespBuilder.TRY_LATER);

        assertEquals("tryLater", OcspProtocol.responseStatusStrings[response.getStatus()]);
        assertNull(response.getResponseObject());
        RuntimeException e = assertThrows(RuntimeException.class,
            () -> new OcspResponseParser().parseResponse(response));
        assertEquals("No inner OCSP response available.", e.getMessage());
    }

    /**
     * Each subject's answer is found by its ID, none for another serial or issuer, and the
     * responder certificate by the name in the responder ID.
     *
     * @throws Exception
     *      In case of an unexpected error
     */
    @Test
    public void parsesResponseByResponderName() throws Exception
    {
        OcspResponseParser parser = new OcspResponseParser();
        assertNotNull(parser.parseResponse(goodAndRevoked(byName(pki.responder), pki.ca, pki.responder)));

        assertEquals(2, parser.getSingleResponses().size());
        SingleResp good = parser.getSingleResponse(pki.certificateID(pki.subject1, pki.ca));
        assertNotNull(good);
        assertEquals(CertificateStatus.GOOD, good.getCertStatus());
        SingleResp revoked = parser.getSingleResponse(pki.certificateID(pki.subject2, pki.ca));
        int reason = ((RevokedStatus) revoked.getCertStatus()).getRevocationReason();
        assertEquals("keyCompromise", OcspProtocol.revocationReasonString[reason]);
        assertNull(parser.getSingleResponse(pki.certificateID(pki.responder, pki.ca)));
        assertNull(parser.getSingleResponse(pki.certificateID(pki.subject1, pki.responder)));
        assertEquals(pki.responder, parser.getResponderCertificate());
    }

    /**
     * The responder certificate is found by the key hash in the responder ID, and a response
     * without it throws.
     *
     * @throws Exception
     *      In case of an unexpected error
     */
    @Test
    public void findsResponderCertificateByKeyHashOrThrows() throws Exception
    {
        BasicOCSPRespBuilder byKey = new BasicOCSPRespBuilder(pki.responder.getSubjectPublicKeyInfo(),
            new JcaDigestCalculatorProviderBuilder().setProvider("BC").build().get(RespID.HASH_SHA1));
        OcspResponseParser parser = new OcspResponseParser();

        parser.parseResponse(goodAndRevoked(byKey, pki.ca, pki.responder));
        assertEquals(pki.responder, parser.getResponderCertificate());

        OCSPResp withoutResponder = goodAndRevoked(byName(pki.responder), pki.ca);
        RuntimeException e = assertThrows(RuntimeException.class, () -> parser.parseResponse(withoutResponder));
        assertEquals("Unable to find matching responder certificate in supported format.", e.getMessage());
    }

    /**
     * A response signed by a good responder is valid; once its signed data is altered it is not.
     *
     * @throws Exception
     *      In case of an unexpected error
     */
    @Test
    public void validatesSignature() throws Exception
    {
        OCSPResp response = goodAndRevoked(byName(pki.responder), pki.responder);
        OcspResponseValidator validator = new OcspResponseValidator(certificate -> CertificateStatus.GOOD);
        assertTrue(validator.validateResponse(response));

        BasicOCSPResponse signed = BasicOCSPResponse.getInstance(
            ((BasicOCSPResp) response.getResponseObject()).getEncoded());
        ResponseData data = signed.getTbsResponseData();
        ResponseData altered = new ResponseData(data.getResponderID(), new ASN1GeneralizedTime(new Date(0)),
            data.getResponses(), data.getResponseExtensions());
        OCSPResp forged = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, new BasicOCSPResp(
            new BasicOCSPResponse(altered, signed.getSignatureAlgorithm(), signed.getSignature(), signed.getCerts())));
        assertFalse(validator.validateResponse(forged));
    }

    /**
     * A responder certificate that the caller's validator answers revoked for, or that lacks the
     * OCSP-signing key usage, makes validation throw.
     *
     * @throws Exception
     *      In case of an unexpected error
     */
    @Test
    public void rejectsInvalidResponderCertificate() throws Exception
    {
        OCSPResp response = goodAndRevoked(byName(pki.responder), pki.responder);
        OcspResponseValidator revokedResponder = new OcspResponseValidator(
            certificate -> new RevokedStatus(new Date(), CRLReason.keyCompromise));
        assertThrows(RuntimeException.class, () -> revokedResponder.validateResponse(response));

        OCSPResp plain = goodAndRevoked(byName(pki.responderWithoutOcspSigning), pki.responderWithoutOcspSigning);
        OcspResponseValidator validator = new OcspResponseValidator(certificate -> CertificateStatus.GOOD);
        RuntimeException e = assertThrows(RuntimeException.class, () -> validator.validateResponse(plain));
        assertEquals("Responder certificate is not valid.", e.getMessage());
    }

    /**
     * Creates a basic response builder whose responder ID is the certificate's subject name.
     *
     * @param responder
     *      responder certificate
     * @return basic response builder
     */
    private static BasicOCSPRespBuilder byName(X509CertificateHolder responder)
    {
        return new BasicOCSPRespBuilder(new RespID(responder.getSubject()));
    }

    /**
     * Answers subject 1 good and subject 2 revoked (keyCompromise), signed by the responder key.
     *
     * @param builder
     *      basic response builder with the responder ID
     * @param chain
     *      certificates to include
     * @return signed response
     * @throws Exception
     *      In case of an unexpected error
     */
    private static OCSPResp goodAndRevoked(BasicOCSPRespBuilder builder, X509CertificateHolder... chain)
            throws Exception
    {
        builder.addResponse(pki.certificateID(pki.subject1, pki.ca), CertificateStatus.GOOD);
        builder.addResponse(pki.certificateID(pki.subject2, pki.ca),
            new RevokedStatus(new Date(), CRLReason.keyCompromise));
        return pki.respond(builder, chain);
    }
}
