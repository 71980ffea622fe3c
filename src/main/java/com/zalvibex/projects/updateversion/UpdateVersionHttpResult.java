package com.zalvibex.projects.updateversion;

/**
 *
 * @see  UpdateVersionAsync
 * @see  UpdateVersionHttpClientRequest
 *
 */
public class UpdateVersionHttpResult {
    /**
     * Stays 0 when the request failed before any response arrived.
     */
    public  int statusCode;
    /**
     * The response body; null when no body was read.
     */
    public  String body;
}
