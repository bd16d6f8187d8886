/*
 * Prepares one SMS from a sender, a recipient, a text and optional proxy settings. submit sends it
 * and turns a false result from the library into an SMSException that carries the library's error
 * details.
 */
package de.fenletec.ito.common.util;

import com.simplewire.sms.SMS;

public class SimpleSMS
{
	public static final int DEFAULT_PROXY_TYPE = 0;
	
	SMS	sms = null;
	String _destinationAddress;
	String _sourceAddress;
	String _messageText;
	
	/**
	 * Uses proxy type 0, port 8080 and no proxy server or credentials.
	 */
	public SimpleSMS(String sourceAddress,String destinationAddress,String messageText)
	{
		this(DEFAULT_PROXY_TYPE,null,8080,null,null,sourceAddress,destinationAddress,messageText);
	}
	
	public SimpleSMS(int proxyType,String proxyServer,int proxyPort, String proxyUser,String proxyPassword
		,String sourceAddress,String destinationAddress,String messageText)
	{
		sms = new SMS();
		_destinationAddress = destinationAddress;
		_sourceAddress = sourceAddress;
		_messageText = messageText;
		
		sms.setDestinationAddr(destinationAddress);
		sms.setSourceAddr(sourceAddress);
		sms.setMsgText(messageText);
		sms.setProxyType(proxyType);
		sms.setProxyServer(proxyServer);
		sms.setProxyPort(proxyPort);
		sms.setProxyUsername(proxyUser);
		sms.setProxyPassword(proxyPassword);
	}
	
	public void setDebug(boolean value)
	{
		sms.setDebugMode(value);
	}
	
	/**
	 * Can be called more than once on the same SMS object, since nothing here resets or guards it.
	 */
	public void submit()
		throws SMSException
	{
      if ( !sms.submit() )
      {
       		throw new SMSException(sms,"SMS Submit failed");
      }
	}
	
	public String getTo() { return _destinationAddress; }
	
	public String toString()
	{
		// The parts are joined without separators, so sender a, recipient b and text Hi give
		// FROM:aTO:bHi.
		StringBuffer buffer = new StringBuffer("FROM:"+_sourceAddress);
		buffer.append("TO:"+_destinationAddress);
		buffer.append(_messageText);
		return buffer.toString();
	}
}
