/*
 * Checks that an answer whose Meta._code is 500 passes isValidFormResponse but fails both the
 * weather check and the admin check.
 */
package com.obvavik.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JsonResponseParserTest {

    @Test
    public void aServerErrorCodeCountsAsAnsweredForFormsOnly() {
        String answer = "{\"Meta\":{\"_code\":500}}";
        assertTrue(JsonResponseParser.isValidFormResponse(answer));
        assertFalse(JsonResponseParser.isWeatherResponse(answer));
        assertFalse(JsonResponseParser.isAdminResponse(answer));
    }
}
