/*
 * Holds one action as described by the input data: a name, a label, two flags, up to four
 * sub-action descriptions and its tests. Only the two Boolean getters add logic. They turn a
 * missing value into false, so callers can unbox them without a null check.
 */
package com.torsania.khenshin.automaton.dto;

public class ActionDTO {
	// data
	private String name;
	private String label;
	/**
	 * Stays null when the input omits it; read it through getTestImmediatly rather than the field.
	 */
	private Boolean testImmediatly;
	private Boolean notifyPreTransaction;
	
	// actions
	private JsActionDTO jsAction;
	private URLActionDTO urlAction;
	private FormActionDTO formAction;
	private AlertErrorActionDTO alertErrorAction;	
	
	private TestsDTO tests;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	
	public Boolean getTestImmediatly() {
		// A null flag reads as false; for example, input with no testImmediatly yields false,
		// never null.
		return testImmediatly != null ? testImmediatly : false;
	}
	public void setTestImmediatly(Boolean testImmediatly) {
		this.testImmediatly = testImmediatly;
	}
	public Boolean getNotifyPreTransaction() {
		// Same null-to-false rule as getTestImmediatly.
		return notifyPreTransaction != null ? notifyPreTransaction : false;
	}
	public void setNotifyPreTransaction(Boolean notifyPreTransaction) {
		this.notifyPreTransaction = notifyPreTransaction;
	}
	
	public JsActionDTO getJsAction() {
		return jsAction;
	}
	public void setJsAction(JsActionDTO jsAction) {
		this.jsAction = jsAction;
	}
	public URLActionDTO getURLAction() {
		return urlAction;
	}
	public void setURLAction(URLActionDTO urlAction) {
		this.urlAction = urlAction;
	}	
	public FormActionDTO getFormAction() {
		return formAction;
	}
	public void setFormAction(FormActionDTO formAction) {
		this.formAction = formAction;
	}
	public AlertErrorActionDTO getAlertErrorAction() {
		return alertErrorAction;
	}
	public void setAlertErrorAction(AlertErrorActionDTO alertErrorAction) {
		this.alertErrorAction = alertErrorAction;
	}
	public TestsDTO getTests() {
		return tests;
	}
	public void setTests(TestsDTO tests) {
		this.tests = tests;
	}
}
