package de.torlavo.pki.ocsp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.Req;

/**
 * Parses OCSP requests.
 *
 * @see "RFC2560 - X.509 Internet Public Key Infrastructure Online Certificate Status Protocol - OCSP"
 */
public class OcspRequestParser
{
    /**
     * Reference to the logging instance.
     */
    private static Logger log = Logger.getLogger(OcspRequestParser.class);

    /**
     * Current request to process.
     */
    private OCSPReq request = null;

    /**
     * List of single requests contained in the current request.
     */
    private List<Req> singleRequests = Collections.emptyList();

    /**
     * Parses the given request.
     *
     * @param ocspRequest
     *      OCSP request as received
     * @return <code>true</code> in case the request is signed
     */
    public boolean parseRequest(OCSPReq ocspRequest)
    {
        // Each call replaces the previous request and its single requests, so one instance holds
        // only the most recently parsed request. A null argument fails with NullPointerException
        // while extracting.
        this.request = ocspRequest;
        singleRequests = extractSingleRequests(this.request);
        return this.request.isSigned();
    }

    /**
     * Returns the list of single requests contained in the OCSP
     * request. Each request uses a certificate identifier which
     * identifies the certificate to check its status for.
     *
     * @return list of single OCSP requests
     */
    public List<Req> getSingleRequests()
    {
        // Before the first parse this is an empty list.
        return Collections.unmodifiableList(singleRequests);
    }

    /**
     * Returns the single OCSP request identified by the given
     * certificate identifier. If the list of single requests
     * does not contain this certificate identifier, <code>null</code>
     * is returned.
     *
     * @param certificateID
     *      certificate identifier to look for
     * @return single request found for the identifier
     */
    public Req getSingleRequest(CertificateID certificateID)
    {
        for (Req singleRequest : singleRequests)
        {
            // The whole CertificateID is compared. If IDs repeat, the first matching entry wins.
            if (singleRequest.getCertID().equals(certificateID))
            {
                return singleRequest;
            }
        }
        return null;
    }

    /**
     * Extracts all contained single requests.
     *
     * @param ocspRequest
     *      OCSP request
     * @return list of single requests
     */
    private List<Req> extractSingleRequests(OCSPReq ocspRequest)
    {
        log.trace("Extracting single requests ...");
        Req[] requests = ocspRequest.getRequestList();
        // Copies the requests into a list sized to their count. A request with no entries gives an
        // empty list.
        List<Req> singleRequests = new ArrayList<Req>(requests.length);
        for (Req request : requests)
        {
            singleRequests.add(request);
        }
        log.trace("Extracted single requests: " + singleRequests);
        return singleRequests;
    }
}
