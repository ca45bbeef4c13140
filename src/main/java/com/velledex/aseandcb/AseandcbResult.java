/*
 * Carries a finished charge back to its caller as four strings: reference, status, amount and
 * operator.
 */
package com.velledex.aseandcb;

/** Implemented by the game's Activity that calls TuneDCBPay: it is handed the charge's outcome. */
public interface AseandcbResult {
    void AseandcbChargingResult(String referenceCode, String chargingStatusCode, String amount, String operator);
}
