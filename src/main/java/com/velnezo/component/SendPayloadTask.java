/*
 * Sends a string payload to a webhook URL over HTTP, either as a JSON POST body or appended as the
 * last path segment of a DELETE, and returns the response status code, or 0 when nothing was sent
 * or the attempt failed. When built with a MessageAudit and its service, each completed request or
 * failure is saved to that audit, carrying the response body for status 300 and above or the
 * caught exception. run() is the executor entry point and swallows every exception.
 */
package com.velnezo.component;

import com.velnezo.model.MessageAudit;
import com.velnezo.service.MessageAuditService;
import com.velnezo.util.HttpUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

@Slf4j
public class SendPayloadTask implements Runnable {

    private String payloadToSend;
    private String webhookUrl;
    private MessageAudit messageAudit;
    private MessageAuditService messageAuditService;

    /**
     * Without audit objects every saveAudit call returns early.
     */
    public SendPayloadTask(String payloadToSend, String webhookUrl) {
        this.payloadToSend = payloadToSend;
        this.webhookUrl = webhookUrl;
    }

    public SendPayloadTask(String payloadToSend, String webhookUrl, MessageAudit messageAudit, MessageAuditService messageAuditService) {
        this.payloadToSend = payloadToSend;
        this.webhookUrl = webhookUrl;
        this.messageAudit = messageAudit;
        this.messageAuditService = messageAuditService;
    }

    @Override
    public void run() {
        try {
            // Failures inside sendMessage are already logged and audited when rethrow is off, so
            // this catch only sees exceptions that escape it, such as from saving the audit.
            sendMessage(false);
        } catch (Exception ignored) {

        }
    }

    /**
     * Void overload that always uses POST and discards the status code.
     */
    public void sendMessage(boolean rethrowExceptions) throws IOException, URISyntaxException {
        sendMessage(rethrowExceptions, Method.POST);
    }

    public int sendMessage(boolean rethrowExceptions, Method method) throws IOException, URISyntaxException {
        try {

            URI uri = new URI(webhookUrl);
            try (CloseableHttpClient client = HttpUtils.createHttpClient(uri)) {
                // Any method other than POST builds a DELETE.
                HttpUriRequest request = Method.POST.equals(method) ? setupPostMethod(webhookUrl) : setupDeleteMethod(webhookUrl);
                log.debug("Url: " + request.getURI().toString());
                // An empty resolved URI returns 0 before any request and without saving an audit.
                if (request.getURI().toString().length() == 0) {
                    log.error("Url was not configured, won't try to send notification");
                    return 0;
                }
                CloseableHttpResponse response = client.execute(request); //execute request
                log.debug(">>>>>>>>>>>> Request was sent");

                HttpEntity entity = response.getEntity();
                String content = EntityUtils.toString(entity); //get response body
                log.debug("-------- Response --------\n");
                log.debug("Status code: " + response.getStatusLine().getStatusCode());
                log.debug("Response content: ");
                log.debug(content);

                // Status 400 or above is logged with the body, 429 with an extra rate-limit note;
                // the status is still returned rather than thrown.
                if (response.getStatusLine().getStatusCode() >= HttpStatus.SC_BAD_REQUEST) {
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_TOO_MANY_REQUESTS) {
                        log.warn("Rate limited: too many requests.");
                    }
                    log.warn("Error response");
                    log.warn(content);
                }
                // Statuses of 300 and above store the body as the audit error; below 300 the audit
                // is saved without an error.
                saveAudit(response.getStatusLine().getStatusCode() >= HttpStatus.SC_MULTIPLE_CHOICES ? content : null);

                return response.getStatusLine().getStatusCode();
            }
        } catch (Exception e) {
            // With rethrow on, the exception goes to the caller and no audit is saved.
            if (rethrowExceptions) {
                throw e;
            }

            saveAudit(e);

            log.error("Error (URISyntaxException) using API: " + e.getMessage(), e);
        }

        return 0;
    }

    private void saveAudit(String error) {
        if (messageAudit == null || messageAuditService == null) {
            return;
        }

        if (error != null) {
            messageAudit.setError(error);
        }
        messageAuditService.save(messageAudit);
    }

    private void saveAudit(Exception e) {
        if (messageAudit == null || messageAuditService == null) {
            return;
        }

        if (e != null) {
            messageAudit.setException(e);
        }
        messageAuditService.save(messageAudit);
    }

    private HttpPost setupPostMethod(String webhookUrl) throws URISyntaxException {
        HttpPost result = new HttpPost(new URI(webhookUrl));
        result.addHeader("Content-Type", "application/json");
        result.setEntity(new ByteArrayEntity(payloadToSend.getBytes(StandardCharsets.UTF_8)));
        log.debug("Headers: " + result.getEntity().toString());
        return result;
    }

    private HttpRequestBase setupDeleteMethod(String webhookUrl) throws URISyntaxException {
        // The payload is concatenated as a path segment, e.g. base/hook and payload 42 give
        // base/hook/42; characters illegal in a URI make the URI constructor throw
        // URISyntaxException.
        HttpDelete result = new HttpDelete(new URI(webhookUrl + "/" + payloadToSend));
        result.addHeader("Content-Type", "application/json");

        return result;
    }

    public enum Method {
        POST,
        DELETE
    }
}
