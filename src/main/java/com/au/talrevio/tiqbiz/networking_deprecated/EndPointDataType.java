/*
 * Tells ConnectToEndPointTask how to parse a body: not at all, as a JSON array, or as XML.
 */
package com.au.talrevio.tiqbiz.networking_deprecated;

public enum EndPointDataType {
    NONE,
    JSON,
    XML
}
