/*
 * FingerprintSensor always passes 0 as moduleTag; errorCode carries the system error or help code,
 * or 0.
 */
package fingerprint;

/**
 * Receives the outcome of FingerprintSensor.authenticate. A fatal failure ends the attempt; after a
 * non-fatal one the sensor keeps listening.
 */
public interface FingerprintListener {

    void onSuccess(int moduleTag);

    void onFailure(FingerprintResult result, boolean fatal, CharSequence message, int moduleTag, int errorCode);
}
