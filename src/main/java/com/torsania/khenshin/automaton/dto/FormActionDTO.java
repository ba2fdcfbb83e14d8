/*
 * Describes a form action: a form reference, optional code for using the form values, and a flag
 * for remembering values.
 */
package com.torsania.khenshin.automaton.dto;

public class FormActionDTO {
	private String form;
	private String useFormValuesCode;
	private Boolean rememberValues;
	
	public String getForm() {
		return form;
	}
	public void setForm(String form) {
		this.form = form;
	}
	public String getUseFormValuesCode() {
		return useFormValuesCode;
	}
	public void setUseFormValuesCode(String useFormValuesCode) {
		this.useFormValuesCode = useFormValuesCode;
	}
	public Boolean getRememberValues() {
		// A missing flag reads as false, so callers can unbox the result directly.
		return rememberValues != null ? rememberValues : false;
	}
	public void setRememberValues(Boolean rememberValues) {
		this.rememberValues = rememberValues;
	}
}
