/*
 * Pairs a form's messages with its field list; both stay null until set.
 */
package com.torsania.khenshin.automaton.dto;

public class FormDTO {
	private MessagesDTO messages;
	private FieldsDTO fields;
	
	public MessagesDTO getMessages() {
		return messages;
	}
	public void setMessages(MessagesDTO messages) {
		this.messages = messages;
	}
	public FieldsDTO getFields() {
		return fields;
	}
	public void setFields(FieldsDTO fields) {
		this.fields = fields;
	}
}
