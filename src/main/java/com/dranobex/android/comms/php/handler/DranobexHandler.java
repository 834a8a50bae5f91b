package com.dranobex.android.comms.php.handler;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the SAX handlers: forwards element events and collects text into the buffer while a
 * subclass has set one.
 */
public abstract class DranobexHandler extends DefaultHandler
{
	protected StringBuilder buffer;
	protected Object listener;

	protected DranobexHandler(Object listener)
	{
		this.listener = listener;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		onStartElement(uri, localName, qName, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		onEndElement(uri, localName, qName);
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		if (buffer != null)
			buffer.append(ch, start, length);
	}

	protected abstract void onStartElement(String uri, String localName, String qName, Attributes attributes);

	protected abstract void onEndElement(String uri, String localName, String qName);
}
