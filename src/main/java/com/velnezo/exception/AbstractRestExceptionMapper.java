/*
 * Turns any exception escaping a REST resource into a response whose status depends on the kind of
 * exception and whose body is an ErrorEntity. Subclasses decide what counts as not found, and that
 * check runs before every other case; dev mode, read once from the Spring environment in the
 * constructor, decides whether the body carries a stack trace.
 */
package com.velnezo.exception;

import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.velnezo.exception.DetailedException.ErrorHolder;
import com.velnezo.util.MwfPropertyUtils;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.core.env.Environment;

@Slf4j
public abstract class AbstractRestExceptionMapper implements ExceptionMapper<Exception> {

  @Context
  protected Request request;
  protected boolean isDevMode = false;

  public AbstractRestExceptionMapper(Environment environment) {
    isDevMode = MwfPropertyUtils.getInstance().isDevMode(environment);
  }

  @Override
  public Response toResponse(Exception e) {
    Status status = INTERNAL_SERVER_ERROR;
    if (isNotFoundException(e)) {
      log.error("Page not found exception", e);
      status = NOT_FOUND;

    } else if (e instanceof WebApplicationException) {
      WebApplicationException webEx = (WebApplicationException) e;
      // Reuses the status the exception already carries; Status.fromStatusCode returns null for a
      // code with no enum constant, and the response then falls back to 500.
      status = Optional.ofNullable(Status.fromStatusCode(webEx.getResponse().getStatus())).orElse(status);
      // Only a 500 is logged together with the exception's stack trace; other statuses log just
      // the code and the response.
      if (webEx.getResponse().getStatus() == INTERNAL_SERVER_ERROR.getStatusCode()) {
        log.error("Server Error in REST: " + webEx.getResponse().getStatus() + ": " + webEx.getResponse(), e);
      } else {
        log.error("REST response: {}: {}", webEx.getResponse().getStatus(), webEx.getResponse());
      }

    } else if (e instanceof DetailedException) {
      log.error("Detailed exception thrown by REST service: " + e.getMessage(), e);
      status = BAD_REQUEST;

    } else {
      log.error("Uncaught exception thrown by REST service: " + e.getMessage(), e);
      status = INTERNAL_SERVER_ERROR;
    }

    return buildResponse(status, new ErrorEntity(e, isDevMode));
  }

  protected Response buildResponse(Status status, Object entity) {
    return Response.status(status).entity(entity).build();
  }

  protected abstract boolean isNotFoundException(Exception e);

  @Data
  @JsonAutoDetect
  public static class ErrorEntity {
    private String message;
    private Set<ErrorHolder> errors;
    private String[] stackTrace;

    /**
     * The message is always copied; stack lines are added only in dev mode and cut to the first
     * 50, so 120 lines become 50 while 10 stay 10. Errors are set only for a DetailedException,
     * and any field not set stays null.
     */
    public ErrorEntity(final Exception e, final boolean printStackTrace) {
      this.message = e.getMessage();
      if (printStackTrace) {
        stackTrace = ExceptionUtils.getStackFrames(e);
        stackTrace = Arrays.copyOf(stackTrace, Math.min(stackTrace.length, 50));
      }
      if (e instanceof DetailedException) {
        errors = ((DetailedException) e).getErrors();
      }
    }
  }

}
