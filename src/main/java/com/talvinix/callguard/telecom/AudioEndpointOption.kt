/*
 * A selectable audio route with its id, display label and endpoint type.
 */
package com.talvinix.callguard.telecom

data class AudioEndpointOption(
    val id: String,
    val label: String,
    val endpointType: Int,
)
