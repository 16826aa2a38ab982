/*
 * Round-trips command and response lines through the parsers. Quotes, commas and brackets survive
 * inside values, array parameters become indexed keys, and empty or null values drop out. A
 * response line carries a numeric status, an optional message and parameters. Only the
 * newline-capable parser carries a newline, and malformed lines throw PieException.
 */
package com.lormelia.pie.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.lormelia.pie.core.ApiConstructedCommand;
import com.lormelia.pie.core.ApiConstructedResponse;
import com.lormelia.pie.core.ApiParsedCommand;
import com.lormelia.pie.core.ApiParsedResponse;
import com.lormelia.pie.core.PieException;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The line protocol every connection rests on: commands and replies written and read back.
 */
public class ApiParserTest {

    @Test
    public void commandRoundTripKeepsQuotesAndIndexes() throws Exception {
        Map params = new HashMap();
        params.put("text", "say \"hi\", then (go)");
        // The array becomes program[0] and program[2]; the null element and the empty value are
        // dropped, so text plus two indexes gives the count of 3.
        params.put("program", new String[] { "one", null, "three" });
        params.put("empty", "");
        String line = new ApiConstructedCommand("call test-service1a", params).getCommandLine(ApiParser.QUOTE);

        ApiParsedCommand parsed = new ApiParsedCommand(line, ApiParser.QUOTE);
        assertEquals("call test-service1a", parsed.getCommand());
        assertEquals("say \"hi\", then (go)", parsed.getParameters().get("text"));
        assertEquals("one", parsed.getParameters().get("program[0]"));
        assertEquals("three", parsed.getParameters().get("program[2]"));
        assertEquals(3, parsed.getParameters().size());
    }

    @Test
    public void responseLineCarriesStatusMessageAndParameters() throws Exception {
        ApiConstructedResponse error = new ApiConstructedResponse(-1, "Connection Down");
        ApiParsedResponse parsed = new ApiParsedResponse(error.getResponseLine(ApiParser.QUOTE), ApiParser.QUOTE);
        assertEquals(-1, parsed.getErrorCode());
        assertEquals("Connection Down", parsed.getErrorMessage());
        // An error reply built with only a code and a message carries no parameters.
        assertEquals(0, parsed.getResponseParams().size());

        // An unquoted 3 reads back as the string "3", and none= with nothing after it reads as
        // null.
        parsed = new ApiParsedResponse("status=0 (upper=\"ABC\",length=3,none=)", ApiParser.QUOTE);
        assertNull(parsed.getErrorMessage());
        assertEquals("ABC", parsed.getResponseParams().get("upper"));
        assertEquals("3", parsed.getResponseParams().get("length"));
        assertNull(parsed.getResponseParams().get("none"));
    }

    @Test
    public void newlinesTravelOnlyThroughTheAdminParser() throws Exception {
        ApiParser admin = new DoubleQuoteNewLineApiParser();
        String line = new ApiConstructedResponse(2, "line one\nline two").getResponseLine(admin);
        assertEquals("line one\nline two", new ApiParsedResponse(line, admin).getErrorMessage());
        try {
            ApiParser.QUOTE.escapeString("line one\nline two");
            fail("the plain parser refuses a newline");
        } catch (ApiParseException expected) {
        }
    }

    @Test
    public void malformedLinesAreRefused() {
        // In order: a non-numeric status, a key other than status, parameters missing their comma,
        // and an empty line.
        String[] bad = { "status=x", "result=0", "status=0 (a=\"1\" b=\"2\")", "" };
        for (int i = 0; i < bad.length; i++) {
            try {
                new ApiParsedResponse(bad[i], ApiParser.QUOTE);
                fail("accepted: " + bad[i]);
            } catch (PieException expected) {
            }
        }
    }
}
