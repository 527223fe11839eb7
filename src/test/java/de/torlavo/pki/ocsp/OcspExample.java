package de.torlavo.pki.ocsp;

import java.security.PublicKey;
import java.util.Date;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;

/**
 * Example caller of the library: asks for the status of two certificates, plays the
 * responder's part, which answers the first good and the second revoked, then checks
 * and prints each answer, and finally builds a tryLater response.
 */
public class OcspExample
{
    /**
     * Runs the example.
     *
     * @param args
     *      not used
     * @throws Exception
     *      In case any step fails
     */
    public static void main(String[] args) throws Exception
    {
        OcspTestPki pki = new OcspTestPki();
        PublicKey caKey = new JcaX509CertificateConverter().setProvider("BC").getCertificate(pki.ca).getPublicKey();
        // The caller's own certificate validator: GOOD only for a certificate signed by the CA.
        IOcspCertificateValidator certificateValidator = certificate ->
        {
            try
            {
                certificate.verify(caKey);
                return CertificateStatus.GOOD;
            }
            catch (Exception e)
            {
                return new UnknownStatus();
            }
        };
        OcspRequestBuilder requestBuilder = new OcspRequestBuilder(CertificateID.HASH_SHA1);

        for (X509CertificateHolder subject : new X509CertificateHolder[]{pki.subject1, pki.subject2})
        {
            OCSPReq request = requestBuilder.buildRequest(subject, pki.ca);
            OCSPResp response = respond(pki, request);

            OcspResponseValidator validator = new OcspResponseValidator(certificateValidator);
            boolean valid = validator.validateResponse(response);
            CertificateID id = request.getRequestList()[0].getCertID();
            Object status = validator.getSingleResponse(id).getCertStatus();
            String statusText = status == CertificateStatus.GOOD ? "good" : "unknown";
            if (status instanceof RevokedStatus)
            {
                int reason = ((RevokedStatus) status).getRevocationReason();
                statusText = "revoked " + OcspProtocol.revocationReasonString[reason];
            }
            System.out.println("serial " + id.getSerialNumber() + ": response valid " + valid + ", status " + statusText);
        }

        OCSPResp tryLater = new OcspResponseBuilder().buildEmptyResponse(OCSPRespBuilder.TRY_LATER);
        System.out.println("status-only response: " + OcspProtocol.responseStatusStrings[tryLater.getStatus()]);
    }

    /**
     * Plays the responder: answers each single request of the request, the second
     * subject revoked (keyCompromise) and any other good.
     *
     * @param pki
     *      certificates and responder key
     * @param request
     *      OCSP request as received
     * @return signed OCSP response
     * @throws Exception
     *      In case the response cannot be signed
     */
    private static OCSPResp respond(OcspTestPki pki, OCSPReq request) throws Exception
    {
        OcspRequestParser parser = new OcspRequestParser();
        parser.parseRequest(request);
        BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(pki.responder.getSubject()));
        for (Req single : parser.getSingleRequests())
        {
            CertificateID id = single.getCertID();
            boolean revoked = id.getSerialNumber().equals(pki.subject2.getSerialNumber());
            builder.addResponse(id, revoked ? new RevokedStatus(new Date(), CRLReason.keyCompromise) : CertificateStatus.GOOD);
        }
        return pki.respond(builder, pki.responder);
    }
}
