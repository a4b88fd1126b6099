package com.ixranix.visiontraining;

/**
 * Expected SHA-256 signature hash, as uppercase hex.
 */
public final class Sig {
    /**
     * 64 uppercase hex characters encode the 32-byte SHA-256 digest.
     */
    public static final String SHA256 = "82380302A95CD1220AC5CCF75ED79B7380EA128556CD2564BA10ED8158667B54";
}
