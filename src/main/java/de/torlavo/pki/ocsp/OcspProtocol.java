package de.torlavo.pki.ocsp;

/**
 * Provides basic definitions used in the OCSP protocol.
 */
public class OcspProtocol
{
    /* ResponseStatus. */
    public final static String[] responseStatusStrings = new String[]{
        "successful",           //0      Response has valid confirmations
        "malformedRequest",     //1      Illegal confirmation request
        "internalError",        //2      Internal error in issuer
        "tryLater",             //3      Try again later
        "<invalid value>",      //4      (This value is never used)
        "sigRequired",          //5      Must sign the request
        "unauthorized"          //6      Request unauthorized
    };

    /* CRLReason */
    public final static String[] revocationReasonString = new String[]{
        "unspecified",          //0
        "keyCompromise",        //1
        "cACompromise",         //2
        "affiliationChanged",   //3
        "superseded",           //4
        "cessationOfOperation", //5
        "certificateHold",      //6
        "#illegal value#",      //7
        "removeFromCRL",        //8
        "privilegeWithdrawn",   //9
        "aACompromise"          //10
    };
}
