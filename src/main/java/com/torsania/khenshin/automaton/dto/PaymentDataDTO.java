/*
 * Holds payment details: a currency, subject, amount, external id, and the retry and developer
 * flags, which default to false. The setters store their values as given, with no parsing or
 * checks.
 */
package com.torsania.khenshin.automaton.dto;

public class PaymentDataDTO {
	private CurrencyDTO currency;
	private boolean retryEnabled;
	private String subject;
	/**
	 * Kept as a String, so any numeric formatting or parsing happens elsewhere.
	 */
	private String amount;
	private boolean developer;
	private String externalId;

	public boolean isDeveloper() {
		return developer;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public void setDeveloper(boolean developer) {
		this.developer = developer;
	}

	public CurrencyDTO getCurrency() {
		return currency;
	}

	public void setCurrency(CurrencyDTO currency) {
		this.currency = currency;
	}

	public boolean isRetryEnabled() {
		return retryEnabled;
	}

	public void setRetryEnabled(boolean retryEnabled) {
		this.retryEnabled = retryEnabled;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}
}
