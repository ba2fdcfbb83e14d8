/*
 * Checked exception that carries no message or state of its own.
 */
package com.torsania.khenshin;

public class TaskParserException extends Exception {

	private static final long serialVersionUID = 1L;
}
