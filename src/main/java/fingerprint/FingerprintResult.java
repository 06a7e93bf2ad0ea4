package fingerprint;

/**
 * Why an authentication attempt failed.
 */
public enum FingerprintResult {
    /** A finger was read but not recognised. */
    AUTHENTICATION_FAILED,
    /** The sensor asks for another try (dirty, too fast, partial). */
    SENSOR_FAILED,
    /** Too many attempts: the sensor is locked for a while. */
    LOCKED_OUT,
    /** Any other error that ends the attempt. */
    UNKNOWN
}
