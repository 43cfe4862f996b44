/*
 * Builds JSON request strings for order actions by plain string concatenation. In sendOrder only
 * the plate, nickname and address pass through jsonEscape; the other values are inserted exactly
 * as given. serverIP also serves as the domain for chat addresses.
 */
package com.ixrarel.Chat;

import android.content.Context;

import com.ixrarel.util.SettingsUtils;
import com.ixrarel.util.StringHelper;

public class ChatCommand {

	 /**
	  * Read once at class load from a system property, with a built-in fallback address.
	  */
	 public static final String serverIP = System.getProperty("kuaijie.server", "203.0.113.10");  //服务器ip地址

	public static String sendOrder(Context cxt,String type, String time, String place,String longitude,String latitude,String car)
	{
		String s="";
		 //json字符串
		s="{\"action\":\""+type
				+"\",\"pnumber\":\""+StringHelper.jsonEscape(car)
				+"\",\"mobile\":\""+SettingsUtils.getPhoneNumber(cxt)
				+"\",\"user_id\":\""+SettingsUtils.getUserId(cxt)
				+"\",\"user_name\":\""+StringHelper.jsonEscape(SettingsUtils.getNickName(cxt))
				+"\",\"longitude\":\""+longitude
				+"\",\"latitude\":\""+latitude
				+"\",\"address\":\""+StringHelper.jsonEscape(place)
				+"\",\"time\":\""+time+"\"}";
		return s;
	}

	public static String confirmOrder(String order_id,String type)
	{
		String s="";
		 //json字符串
		s="{\"action\":\""+type+"\",\"order_id\":\""+order_id+"\"}";
		return s;
	}

}
