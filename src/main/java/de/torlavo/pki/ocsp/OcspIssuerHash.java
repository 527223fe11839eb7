package de.torlavo.pki.ocsp;

import java.util.Arrays;

/**
 * Pair of the issuer name hash and issuer key hash of a certificate identifier.
 * Two pairs are equal when both hashes hold the same bytes.
 */
public class OcspIssuerHash
{
    /**
     * Hash of the issuer's distinguished name.
     */
    private final byte[] issuerNameHash;

    /**
     * Hash of the issuer's public key.
     */
    private final byte[] issuerKeyHash;

    /**
     * Creates a new pair of issuer hashes.
     *
     * @param issuerNameHash
     *      hash of the issuer's distinguished name
     * @param issuerKeyHash
     *      hash of the issuer's public key
     */
    public OcspIssuerHash(byte[] issuerNameHash, byte[] issuerKeyHash)
    {
        this.issuerNameHash = issuerNameHash;
        this.issuerKeyHash = issuerKeyHash;
    }

    /**
     * Compares both hashes byte by byte.
     *
     * @param obj
     *      object to compare with
     * @return <code>true</code> in case both hashes are equal
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof OcspIssuerHash))
        {
            return false;
        }
        OcspIssuerHash other = (OcspIssuerHash) obj;
        return Arrays.equals(issuerNameHash, other.issuerNameHash)
            && Arrays.equals(issuerKeyHash, other.issuerKeyHash);
    }

    /**
     * Computes a hash code from both hashes, matching {@link #equals(Object)}.
     *
     * @return hash code
     */
    @Override
    public int hashCode()
    {
        return 31 * Arrays.hashCode(issuerNameHash) + Arrays.hashCode(issuerKeyHash);
    }
}
