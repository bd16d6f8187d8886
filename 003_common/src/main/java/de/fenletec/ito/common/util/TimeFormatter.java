/*
 * Lets a JFormattedTextField edit Time values, parsing input with the Time string constructor and
 * showing values through their toString.
 */
package de.fenletec.ito.common.util;

import java.text.ParseException;

import javax.swing.JFormattedTextField;

public class TimeFormatter extends javax.swing.JFormattedTextField.AbstractFormatter
{
	public Object stringToValue(String text)
		throws java.text.ParseException
	{
		try
		{
			return new Time(text);
		}
		catch(Exception ex)
		{
			// Any failure, such as a too short or non-numeric string, becomes a ParseException at
			// offset 0, which the text field treats as an invalid edit.
			throw new java.text.ParseException(text,0);
		}
	}
	public String valueToString(Object value)
		throws java.text.ParseException
	{
		// an empty field holds no time
		return value == null ? "" : value.toString();
	}
	
	/**
	 * Gives a new TimeFormatter to each field that asks for a formatter.
	 */
	public static JFormattedTextField.AbstractFormatterFactory getFactory()
	{
		return new JFormattedTextField.AbstractFormatterFactory()
		{
			public JFormattedTextField.AbstractFormatter getFormatter(javax.swing.JFormattedTextField f) {
				return new TimeFormatter();
			}
		};
	}
}
