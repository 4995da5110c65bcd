package com.au.talrevio.tiqbiz.networking;

/**
 * How DefaultCallback reads a response body: as a JSON object, as text, or written to a file.
 */
public enum ReturnDataType {
    JSON,
    STRING,
    BINARY
}
