package de.torlavo.pki.ocsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests building and parsing OCSP requests.
 */
public class OcspRequestTest
{
    /**
     * Certificates shared by all tests.
     */
    private static OcspTestPki pki;

    /**
     * Builder hashing with SHA-256, which differs from the SHA-1 default of many responders.
     */
    private final OcspRequestBuilder builder =
        new OcspRequestBuilder(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256));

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
     * A request from subject and issuer asks for the subject's serial with the issuer's hashes in
     * the configured algorithm, is unsigned and carries a fresh non-critical nonce.
     *
     * @throws Exception
     *      In case of an unexpected error
     */
    @Test
    public void buildsUnsignedRequestWithFreshNonce() throws Exception
    {
        OCSPReq request = builder.buildRequest(pki.subject1, pki.ca);

        assertEquals(1, request.getRequestList().length);
        CertificateID id = request.getRequestList()[0].getCertID();
        assertEquals(pki.subject1.getSerialNumber(), id.getSerialNumber());
        assertEquals(NISTObjectIdentifiers.id_sha256, id.getHashAlgOID());
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        assertArrayEquals(sha256.digest(pki.ca.getSubject().getEncoded()), id.getIssuerNameHash());
        assertArrayEquals(sha256.digest(pki.ca.getSubjectPublicKeyInfo().getPublicKeyData().getBytes()),
            id.getIssuerKeyHash());
        assertFalse(request.isSigned());
        Extension nonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        assertNotNull(nonce);
        assertFalse(nonce.isCritical());

        Extension otherNonce = builder.buildRequest(id).getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        assertFalse(nonce.getExtnValue().equals(otherNonce.getExtnValue()));
    }

    /**
     * The overload with the caller's extensions sends them as given and adds no nonce.
     *
     * @throws Exception
     *      In case of an unexpected error
     */
    @Test
    public void sendsCallerExtensionsWithoutNonce() throws Exception
    {
        CertificateID id = pki.certificateID(pki.subject1, pki.ca);
        Extensions own = new Extensions(new Extension(Extension.reasonCode, false, new DEROctetString(new byte[]{1})));

        OCSPReq request = builder.buildRequest(id, own);

        assertEquals(1, request.getExtensionOIDs().size());
        assertEquals(own.getExtension(Extension.reasonCode), request.getExtension(Extension.reasonCode));
        assertNull(request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce));
    }

    /**
     * The parser tells signed from unsigned requests, lists every single request and finds each
     * by its certificate ID, giving null for one not asked.
     *
     * @throws Exception
     *      In case of an unexpected error
     */
    @Test
    public void parsesRequestsAndFindsSingleRequests() throws Exception
    {
        CertificateID id1 = pki.certificateID(pki.subject1, pki.ca);
        CertificateID id2 = pki.certificateID(pki.subject2, pki.ca);
        CertificateID notAsked = pki.certificateID(pki.responder, pki.ca);
        OCSPReqBuilder reqBuilder = new OCSPReqBuilder().addRequest(id1).addRequest(id2);
        OcspRequestParser parser = new OcspRequestParser();

        assertFalse(parser.parseRequest(reqBuilder.build()));
        assertEquals(2, parser.getSingleRequests().size());
        assertSame(parser.getSingleRequests().get(0), parser.getSingleRequest(id1));
        assertSame(parser.getSingleRequests().get(1), parser.getSingleRequest(id2));
        assertNull(parser.getSingleRequest(notAsked));

        reqBuilder.setRequestorName(pki.responder.getSubject());
        OCSPReq signed = reqBuilder.build(OcspTestPki.signer(pki.responderKeys.getPrivate()),
            new X509CertificateHolder[]{pki.responder});
        assertTrue(parser.parseRequest(signed));
    }
}
