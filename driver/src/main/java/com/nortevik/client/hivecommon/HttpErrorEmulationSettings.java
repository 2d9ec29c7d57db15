package com.nortevik.client.hivecommon;

import com.nortevik.client.jdbc42.internal.apache.http.HttpResponse;
import com.nortevik.client.jdbc42.internal.apache.http.HttpVersion;
import com.nortevik.client.jdbc42.internal.apache.http.entity.ContentType;
import com.nortevik.client.jdbc42.internal.apache.http.entity.StringEntity;
import com.nortevik.client.jdbc42.internal.apache.http.message.BasicHttpResponse;

import java.io.IOException;

/**
 * An HTTP error the HTTP transport answers with instead of sending the request (testing only,
 * EnableHttpErrorTesting and HttpEmulatedError).
 */
public class HttpErrorEmulationSettings {
    /** The header the server puts its error message in. */
    private static final String ERROR_MESSAGE_HEADER = "X-Thriftserver-Error-Message";

    private final int m_httpCode;
    private final String m_errorMessage;

    /**
     * @param httpCode the HTTP status code to answer with
     * @param errorMessage the server error message to put in the response, or null for none
     */
    public HttpErrorEmulationSettings(int httpCode, String errorMessage) {
        m_httpCode = httpCode;
        m_errorMessage = errorMessage;
    }

    /**
     * @return a new response with the emulated status, the error message header (if any) and a body
     * @throws IOException if the response cannot be built
     */
    public HttpResponse populateEmulatedHttpResponse() throws IOException {
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, m_httpCode, "Emulated HTTP error");
        String body = "Emulated HTTP error " + m_httpCode;
        if (null != m_errorMessage) {
            response.addHeader(ERROR_MESSAGE_HEADER, m_errorMessage);
            body = m_errorMessage;
        }
        response.setEntity(new StringEntity(body, ContentType.TEXT_PLAIN));
        return response;
    }
}
