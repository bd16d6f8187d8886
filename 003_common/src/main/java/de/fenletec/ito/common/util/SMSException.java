/*
 * Exception for a failed SMS operation that copies the error code, description and resolution from
 * the SMS object when it is built.
 */
package de.fenletec.ito.common.util;

import com.simplewire.sms.SMS;

public class SMSException extends Exception
{
	String errorCode = null;
	String errorDescription = null;
	String errorResolution = null;
	
	public SMSException(SMS sms)
	{
		this(sms,null,null);
	}

	public SMSException(SMS sms,String message)
	{
		this(sms,message,null);
	}

	 public SMSException(SMS sms,Throwable cause)
	 {
		 this(sms,null,cause);
	 }
	
	public SMSException(SMS sms,String message,Throwable cause)
	{
	     super(message,cause);

	     errorCode = sms.getErrorCode();
	     errorDescription = sms.getErrorDesc();
	     errorResolution = sms.getErrorResolution();
	}
	
    /**
     * The message given to the constructor is not used here; the text comes from the copied code
     * and description only.
     */
    public String getMessage()
    {
		 return "ErrorCode:"+errorCode+" ErrorMessage:"+errorDescription;
    }
}
