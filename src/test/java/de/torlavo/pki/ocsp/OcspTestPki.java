package de.torlavo.pki.ocsp;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test PKI made with fresh keys: a CA, an OCSP responder certificate with the
 * OCSP-signing extended key usage, one for the same key without it, and two
 * subject certificates. Shared by the tests and the example; it registers the
 * Bouncy Castle provider as "BC", as a caller of the library does.
 */
public class OcspTestPki
{
    /**
     * Key pair of the CA.
     */
    public final KeyPair caKeys;

    /**
     * Key pair of the OCSP responder.
     */
    public final KeyPair responderKeys;

    /**
     * Self-signed CA certificate.
     */
    public final X509CertificateHolder ca;

    /**
     * Responder certificate with the OCSP-signing extended key usage.
     */
    public final X509CertificateHolder responder;

    /**
     * Responder certificate for the same key without any extended key usage.
     */
    public final X509CertificateHolder responderWithoutOcspSigning;

    /**
     * First subject certificate, serial 100.
     */
    public final X509CertificateHolder subject1;

    /**
     * Second subject certificate, serial 200.
     */
    public final X509CertificateHolder subject2;

    /**
     * Registers the Bouncy Castle provider and makes all keys and certificates.
     *
     * @throws Exception
     *      In case a key or certificate cannot be made
     */
    public OcspTestPki() throws Exception
    {
        Security.addProvider(new BouncyCastleProvider());
        caKeys = newKeyPair();
        responderKeys = newKeyPair();
        ca = issue("CN=Test CA", caKeys, BigInteger.ONE, null);
        responder = issue("CN=Test Responder", responderKeys, BigInteger.valueOf(2), KeyPurposeId.id_kp_OCSPSigning);
        responderWithoutOcspSigning = issue("CN=Plain Responder", responderKeys, BigInteger.valueOf(3), null);
        subject1 = issue("CN=Subject One", newKeyPair(), BigInteger.valueOf(100), null);
        subject2 = issue("CN=Subject Two", newKeyPair(), BigInteger.valueOf(200), null);
    }

    /**
     * Makes a fresh 2048 bit RSA key pair.
     *
     * @return key pair
     * @throws Exception
     *      In case RSA is not available
     */
    private static KeyPair newKeyPair() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "BC");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * Issues a certificate signed by the CA key, or self-signed for the CA itself.
     *
     * @param subject
     *      distinguished name of the subject
     * @param subjectKeys
     *      subject's key pair
     * @param serial
     *      serial number
     * @param usage
     *      extended key usage to add, or <code>null</code> for none
     * @return certificate
     * @throws Exception
     *      In case the certificate cannot be made
     */
    private X509CertificateHolder issue(String subject, KeyPair subjectKeys, BigInteger serial, KeyPurposeId usage)
            throws Exception
    {
        X500Name issuer = ca == null ? new X500Name(subject) : ca.getSubject();
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, serial,
            new Date(now - 60000L), new Date(now + 86400000L), new X500Name(subject), subjectKeys.getPublic());
        if (usage != null)
        {
            builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(usage));
        }
        return builder.build(signer(caKeys.getPrivate()));
    }

    /**
     * Creates a SHA256withRSA signer for the given key.
     *
     * @param key
     *      private key to sign with
     * @return content signer
     * @throws Exception
     *      In case the signer cannot be made
     */
    public static ContentSigner signer(PrivateKey key) throws Exception
    {
        return new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(key);
    }

    /**
     * Gets the SHA-1 certificate ID that a request built by the library asks for.
     *
     * @param subject
     *      subject certificate
     * @param issuer
     *      issuer certificate
     * @return certificate ID
     * @throws Exception
     *      In case the request cannot be built
     */
    public CertificateID certificateID(X509CertificateHolder subject, X509CertificateHolder issuer) throws Exception
    {
        return new OcspRequestBuilder(CertificateID.HASH_SHA1).buildRequest(subject, issuer)
            .getRequestList()[0].getCertID();
    }

    /**
     * Signs the given basic response with the responder's key, as a responder
     * would, and wraps it in a successful OCSP response.
     *
     * @param builder
     *      basic response builder holding the single responses
     * @param chain
     *      certificates to include in the response
     * @return successful OCSP response
     * @throws Exception
     *      In case the response cannot be signed
     */
    public OCSPResp respond(BasicOCSPRespBuilder builder, X509CertificateHolder... chain) throws Exception
    {
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
            builder.build(signer(responderKeys.getPrivate()), chain, new Date()));
    }
}
