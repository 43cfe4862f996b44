/*
 * Builds Smack Message packets for chat and order traffic. Each chat builder addresses the sender
 * by the stored phone number, the relay as "test_server" and the recipient by the given id, and
 * qualifies all three with AddJID. The builders differ only in category (text, image or voice) and
 * whether an order id goes to the constructor. sendOrder uses a shorter constructor with the order
 * action and a "/server" resource on the relay address.
 */
package com.ixrarel.Chat;

import android.content.Context;

import com.ixrarel.util.SettingsUtils;

import org.jivesoftware.smack.packet.Message;

public class MsgUtil {
	
	
	public static Message getChatText(Context cxt,String msg,String to)
	{
		Message message= new Message(Message.From_Type.server,AddJID(SettingsUtils.getPhoneNumber(cxt)),AddJID("test_server"), AddJID(to), Message.Action.chat,Message.Category.text);
		message.setBody(msg);
		
		return message;
	}
	
	public static Message getChatImage(Context cxt,String body,String to)
	{
		Message message= new Message(Message.From_Type.server,AddJID(SettingsUtils.getPhoneNumber(cxt)),AddJID("test_server"), AddJID(to), Message.Action.chat,Message.Category.image);
		message.setBody(body);
		
		return message;
	}
	
	public static Message getChatVoice(Context cxt,String body,String to)
	{
		Message message= new Message(Message.From_Type.server,AddJID(SettingsUtils.getPhoneNumber(cxt)),AddJID("test_server"), AddJID(to), Message.Action.chat,Message.Category.voice);
		message.setBody(body);
		
		return message;
	}
	/**
	 * Same as the two-argument text builder, but the order id passed to the constructor ties the
	 * chat to that order.
	 */
	public static Message getChatText(Context cxt,String msg,String to,String order_id)
	{
		Message message= new Message(Message.From_Type.server,AddJID(SettingsUtils.getPhoneNumber(cxt)),AddJID("test_server"), AddJID(to), Message.Action.chat,Message.Category.text,order_id);
		message.setBody(msg);
		
		return message;
	}
	
	public static Message getChatImage(Context cxt,String body,String to,String order_id)
	{
		Message message= new Message(Message.From_Type.server,AddJID(SettingsUtils.getPhoneNumber(cxt)),AddJID("test_server"), AddJID(to), Message.Action.chat,Message.Category.image,order_id);
		message.setBody(body);
		
		return message;
	}
	
	public static Message getChatVoice(Context cxt,String body,String to,String order_id)
	{
		Message message= new Message(Message.From_Type.server,AddJID(SettingsUtils.getPhoneNumber(cxt)),AddJID("test_server"),AddJID(to), Message.Action.chat,Message.Category.voice,order_id);
		message.setBody(body);
		
		return message;
	}
	
	public static String AddJID(String uid) {
		return uid + "@" + ChatCommand.serverIP;
	}
	
	public static Message sendOrder(Context cxt,String body)
	{
		Message message=new Message(AddJID(SettingsUtils.getPhoneNumber(cxt)),(AddJID("test_server")+"/server"),Message.Action.order);
		message.setBody(body);
		return message;
	}
}
