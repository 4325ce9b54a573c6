/*
 * Smack packet extension that writes one element holding plain text: new CustomElement("note",
 * "hi") serializes as <note>hi</note>, with no namespace and the text inserted unescaped.
 */
package com.cyvivex.yifangdong.ui.chat;

import org.jivesoftware.smack.packet.PacketExtension;

public class CustomElement implements PacketExtension
{

    private String elementName;
    private String text;

    public CustomElement(String elementName,String text)
    {
       super();
       this.elementName = elementName;
       this.text = text;
    }

    @Override
    public String getElementName()
    {
       return elementName;
    }

    @Override
    public String getNamespace()
    {
       return null;
    }

    @Override
    public CharSequence toXML()
    {
        return "<" + this.elementName + ">" + text + "</" + this.elementName + ">";
    }

}
