/*
 * Checked exception whose only content is the message passed in.
 */
package com.torsania.khenshin;

public class NotificationParameterMissingException extends Exception {
	
	public NotificationParameterMissingException(String message){
		super(message);
	}

}
