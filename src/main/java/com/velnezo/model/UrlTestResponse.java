/*
 * Models the result of testing a URL: a success or failure status, an optional HTTP response code,
 * an error message and the test command. Jackson maps it and skips unknown JSON properties.
 */
package com.velnezo.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class UrlTestResponse {
	private Status status;
	private Integer httpResponseCode;
	private String error;
	private String testCommand;

	public UrlTestResponse(Status status) {
		this.status = status;
	}

	/**
	 * Constructors chain through this(status), so any field a constructor does not take stays
	 * null.
	 */
	public UrlTestResponse(Status status, Integer httpResponseCode) {
		this(status);
		this.httpResponseCode = httpResponseCode;
	}

	public UrlTestResponse(Status status, Integer httpResponseCode, String error) {
		this(status, httpResponseCode);
		this.error = error;
	}

	public UrlTestResponse(Status status, String error) {
		this(status);
		this.error = error;
	}


	public enum Status {
		SUCCESS,
		FAILED
	}
}
