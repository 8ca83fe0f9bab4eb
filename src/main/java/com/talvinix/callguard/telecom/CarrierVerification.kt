/*
 * Four possible results of carrier verification, represented as plain enum constants.
 */
package com.talvinix.callguard.telecom

enum class CarrierVerification {
    PASSED,
    FAILED,
    NOT_VERIFIED,
    UNAVAILABLE
}
