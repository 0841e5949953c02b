/*
 * Mutable holder for a coordinator's answer to begin or enlist: the parsed payload, the HTTP
 * status code and the values of the transaction token header. Fields that are never set stay null,
 * or 0 for the status code.
 */
package com.oracle.microtx.xa.coordinator;

import java.util.List;

import oracle.tmm.jta.pojo.TcsEnlistedResponsePayload;

public class CoordinatorEnlistResponse {

	private TcsEnlistedResponsePayload tcsEnlistedResponsePayload;
	private int httpStatusCode;
	private List<String> transactionTokenHeader;

	public TcsEnlistedResponsePayload getTcsEnlistedResponsePayload() {
		return tcsEnlistedResponsePayload;
	}

	public void setTcsEnlistedResponsePayload(TcsEnlistedResponsePayload tcsEnlistedResponsePayload) {
		this.tcsEnlistedResponsePayload = tcsEnlistedResponsePayload;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}

	public void setHttpStatusCode(int httpStatusCode) {
		this.httpStatusCode = httpStatusCode;
	}

	public List<String> getTransactionTokenHeader() {
		return transactionTokenHeader;
	}

	/**
	 * The list is stored as given, and the getter returns that same list.
	 */
	public void setTransactionTokenHeader(List<String> transactionTokenHeader) {
		this.transactionTokenHeader = transactionTokenHeader;
	}
}
