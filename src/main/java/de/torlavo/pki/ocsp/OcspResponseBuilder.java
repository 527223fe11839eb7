package de.torlavo.pki.ocsp;

import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;

/**
 * Generates OCSP responses for the status of X.509 certificates.
 */
public class OcspResponseBuilder
{
    /**
     * Creates an empty OCSP response with the given status as defined in
     * RFC2560 '4.2.1. ASN.1 Specification of the OCSP Response'
     *
     * @param responseStatus
     *      status of the response to generate
     * @return empty OCSP response
     * @throws  OCSPException
     *      In case of a general protocol related error
     */
    public OCSPResp buildEmptyResponse(int responseStatus) throws OCSPException
    {
        OCSPRespBuilder responseBuilder = new OCSPRespBuilder();
        // The null response object means only the status is encoded, with no response body. This
        // suits error statuses such as 1 (malformedRequest) or 3 (tryLater).
        return responseBuilder.build(responseStatus, null);
    }
}
