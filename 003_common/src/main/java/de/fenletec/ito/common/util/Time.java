/*
 * Holds a time of day as hours, minutes, seconds and milliseconds, and converts it between a
 * calendar, an HH:MM:SS[.mmm] string and a packed HHMMSSmmm integer. For such values the Integer
 * constructor reverses intValue, and compareTo compares times through intValue. The fields are
 * plain settable ints without range checks.
 */
package de.fenletec.ito.common.util;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.GregorianCalendar;

public class Time implements Comparable, Serializable
{
	public static final DecimalFormat df00 = new DecimalFormat("00");
	public static final DecimalFormat df000 = new DecimalFormat("000");
	
	int hours = 0;
	int minutes = 0;
	int seconds = 0;
	int millis = 0;
	
	public Time(GregorianCalendar cal)
	{
		hours = cal.get(GregorianCalendar.HOUR_OF_DAY);
		minutes = cal.get(GregorianCalendar.MINUTE);
		seconds = cal.get(GregorianCalendar.SECOND);
		millis = cal.get(GregorianCalendar.MILLISECOND);
	}
	
	/**
	 * The value is padded to nine digits and separators are inserted counting from the right. For
	 * example, 93000000 becomes 093000000, then 09:30:00.000, which parses to 9:30 with millis 0.
	 */
	public Time(Integer timeInteger)
	{
		String t = timeInteger.toString();
		while(t.length() < 9) t = "0"+t;
		
		int j = 0;
		StringBuffer b = new StringBuffer();
		int len = t.length();
		for(int i = len; i > 0; i--)
		{
			 if(i == len-3) b.insert(0,".");
			 if(i == len-5) b.insert(0,":");
			 if(i == len-7) b.insert(0,":");
			 b.insert(0,t.substring(i-1,i)); 	
		}
		fromString(b.toString());
	}
	
	public Time(String timeString)
	{
		fromString(timeString);
	}
	
	/**
	 * Hours, minutes and seconds are read from fixed positions 0-1, 3-4 and 6-7, and the
	 * characters between them are not checked. A string shorter than eight characters makes
	 * substring throw StringIndexOutOfBoundsException, which passes through unchanged.
	 */
	private void fromString(String timeString)
		throws IllegalArgumentException
	{
		try
		{
			hours = Integer.parseInt(timeString.substring(0,2));
			minutes = Integer.parseInt(timeString.substring(3,5));
			seconds = Integer.parseInt(timeString.substring(6,8));
		}
		catch(NumberFormatException ex)
		{
			 throw new IllegalArgumentException(ex.getMessage());
		}


		// Millis are optional: any failure, including a string that ends after the seconds, such
		// as 12:00:00 or 12:00:00.5, gives 0.
		try
		{
			millis = Integer.parseInt(timeString.substring(9,12));
		}
		catch(Exception ex)
		{
			millis = 0;
		}
	 }

	
	public Time(int hours,int minutes,int seconds)
	{
		this(hours,minutes,seconds,0);
	}
	
	public Time(int hours,int minutes,int seconds,int millis)
	{
		this.hours = hours;
		this.minutes = minutes;
		this.seconds = seconds;
		this.millis = millis;
	}
	
	public String toString()
	{
		String s = df00.format(hours)+":"+df00.format(minutes)+":"+df00.format(seconds);
		// Zero millis are left out, so 12:00:00 stays short while 5 millis give 12:00:00.005.
		if(millis == 0)
			return s;
		else
			return s+"."+df000.format(millis);
	}
	
	public int getHours() { return hours; }
	
	public int getMinutes() { return minutes; }

	public int getSeconds() { return seconds; }
	
	public int getMillis() { return millis; }
	
	public void setHours(int hours) { this.hours = hours; }
	
	public void setMinutes(int minutes) { this.minutes = minutes; }

	public void setSeconds(int seconds) { this.seconds = seconds; }
	
	public void setMillis(int millis) { this.millis = millis; }
	
	public boolean equals(Object obj)
	{
		if(obj instanceof Time == false) return false;
			
		Time time = (Time)obj;
		return time.hours == hours && time.minutes == minutes && time.seconds == seconds && time.millis == millis;
	}
	
	public int hashCode()
	{
		// equal times give the same milliseconds of the day, without going through the shared
		// formats that intValue uses
		return ((hours * 60 + minutes) * 60 + seconds) * 1000 + millis;
	}
	
	public Object clone()
	{
		Time time = new Time(hours,minutes,seconds,millis);
		return time;
	}
	
	/**
	 * 12:34:56.789 packs to 123456789. The largest valid time, 23:59:59.999, gives 235959999,
	 * which fits in an int.
	 */
	public int intValue()
	{
		return Integer.parseInt(df00.format(hours)+df00.format(minutes)+df00.format(seconds)+df000.format(millis));
	}
	
	/**
	 * The result is the other time's value minus this one's, so a later time gives a negative
	 * result. Objects that are not Time instances compare as 0.
	 */
	public int compareTo(Object o)
    {
    	if(o instanceof Time)
    	{
    		Time t = (Time)o;
    		return t.intValue() - this.intValue();
    	}
    	else
    		return 0; 
    }
}
