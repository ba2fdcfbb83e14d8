/*
 * A list of form fields with one typed add method for each field kind. Every method appends to the
 * end, so fields keep the order of the calls even when their kinds are mixed. The typed signatures
 * only limit what each method accepts.
 */
package com.torsania.khenshin.automaton.dto;

import java.util.ArrayList;

public class FieldsDTO extends ArrayList<FormFieldDTO>{
	private static final long serialVersionUID = 1L;

	public void addText(TextFieldDTO field){
		add(field);
	}
	public void addRut(RutFieldDTO field){
		add(field);
	}
	public void addCoordinates(CoordinatesFieldDTO field){
		add(field);
	}
	public void addSelect(SelectFieldDTO field){
		add(field);
	}
	public void addImageChallenge(ImageChallengeDTO field){
		add(field);
	}
	public void addImageKeyboard(ImageKeyboardDTO field){
		add(field);
	}
	public void addMapSelect(MapSelectFieldDTO field){
		add(field);
	}
	public void addImageMapSelect(ImageMapSelectFieldDTO field){
		add(field);
	}
	public void addCreditCard(CreditCardFieldDTO field){
		add(field);
	}
	public void addWebpayCreditCard(WebpayCreditCardFieldDTO field){
		add(field);
	}
	public void addWebpayDebitCard(WebpayDebitCardFieldDTO field){
		add(field);
	}
}
