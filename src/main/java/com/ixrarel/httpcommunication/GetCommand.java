/*
 * Builds the server URLs and the JSON request strings the app sends, one static method per request
 * type, each by appending fixed key text and argument values into a StringBuilder. Every body
 * carries a "type" key naming the action, plus that action's fields, all written as quoted
 * strings. Free-text values such as passwords, tokens, names and plate numbers go through
 * StringHelper.jsonEscape. Mobile numbers, ids, coordinates and fees are appended as given, so
 * they must not contain quotes or backslashes if the result is to stay valid JSON.
 */
package com.ixrarel.httpcommunication;

import com.ixrarel.Chat.ChatCommand;
import com.ixrarel.util.StringHelper;

public class GetCommand {
	/**
	 * Most page and request URLs share the host ChatCommand.serverIP on port 35000 under the
	 * QuickTyre path.
	 */
	public static final String AgreeUrl = "http://" + ChatCommand.serverIP + ":35000/QuickTyre/agreement.html";
	public static final String PriceUrl = "http://" + ChatCommand.serverIP + ":35000/QuickTyre/price.html";
	public static final String NewsUrl = "http://" + ChatCommand.serverIP + ":35000/QuickTyre/news.html";
	public static final String NoticeUrl = "http://" + ChatCommand.serverIP + ":35000/QuickTyre/notice.html";
	public static final String ScoreUrl = "http://www.score.example/";
	public  static final String RequestUrl = "http://" + ChatCommand.serverIP + ":35000/QuickTyre/user/userAction.php";
	public  static final String NotifyUrl = ChatCommand.serverIP + ":35000/QuickTyre/alipay/topup_notify_url.php";
	/**
	 * Three distinct result codes: 0 for failed, 1 for success and -1 for empty.
	 */
	public static final int failed = 0;
	public static final int success = 1;
	public static final int empty = -1;
	
	/**
	 * For mobile "m1", this returns {"type":"getToken" , "mobile":"m1"}; the spaces around the
	 * comma do not affect JSON parsing.
	 */
	public static String getToken(String mobileStr)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("{\"type\":\"getToken\" , \"mobile\":\"").append(mobileStr).append("\"}");
		return sb.toString();
	}
	/**
	 * Both the password and the token are escaped, but the mobile number is appended raw.
	 */
	public final static String register(String mobileStr,String pwdStr,String tokenStr) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"type\":\"register\",\"mobile\":\"").append(mobileStr).append("\",\"pwd\":\"").append(StringHelper.jsonEscape(pwdStr)).append("\",\"token\":\"").append(StringHelper.jsonEscape(tokenStr)).append("\"}");
		return sb.toString();
	}
	/**
	 * Sends the mobile number and the escaped password, with no token, under the type login_pwd.
	 */
	public final static String login_pwd(String mobileStr,String pwdStr) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"type\":\"login_pwd\",\"mobile\":\"").append(mobileStr).append("\",\"pwd\":\"").append(StringHelper.jsonEscape(pwdStr)).append("\"}");
		return sb.toString();
	}
	
	/**
	 * The old and new passwords are each escaped on their own and sent as oldPwd and newPwd.
	 */
	public final static String modifyPwd(String mobileStr,String oldPwd,String newPwd) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"type\":\"modifyPwd\",\"mobile\":\"").append(mobileStr).append("\",\"oldPwd\":\"").append(StringHelper.jsonEscape(oldPwd)).append("\",\"newPwd\":\"").append(StringHelper.jsonEscape(newPwd)).append("\"}");
		return sb.toString();
	}
	
	/**
	 * This is the token-based login; the three-argument overload below adds one more key.
	 */
	public final static String login(String mobileStr,String tokenStr) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"type\":\"login\",\"mobile\":\"").append(mobileStr).append("\",\"token\":\"").append(StringHelper.jsonEscape(tokenStr)).append("\"}");
		return sb.toString();
	}

	/**
	 * Identical to the two-argument login, except that loginTime is appended, unescaped, under the
	 * key "resource".
	 */
	public final static String login(String mobileStr,String tokenStr,String loginTime) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"type\":\"login\",\"mobile\":\"").append(mobileStr).append("\",\"token\":\"").append(StringHelper.jsonEscape(tokenStr)).append("\",\"resource\":\"").append(loginTime).append("\"}");
		return sb.toString();
	}
	
	public static String logOut(String mobileStr)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("{\"type\":\"logout\" , \"mobile\":\"").append(mobileStr).append("\"}");
		return sb.toString();
	}
	
	/**
	 * Longitude and latitude are passed as strings and written inside quotes, so the server
	 * receives text, not JSON numbers.
	 */
	public final static String getNearby(String mobileStr,String longitudeStr,String latitudeStr) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"type\":\"getNearby\",\"mobile\":\"").append(mobileStr).append("\",\"longitude\":\"").append(longitudeStr).append("\",\"latitude\":\"").append(latitudeStr).append("\"}");
		return sb.toString();
	}
	
	/**
	 * The carid argument is sent under the key communityId; only the plate number is escaped.
	 */
	public final static String addPlate(String mobileStr,String plateStr,String carid) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"type\":\"addPlate\",\"mobile\":\"").append(mobileStr).append("\",\"pnumber\":\"").append(StringHelper.jsonEscape(plateStr)).append("\",\"communityId\":\"").append(carid).append("\"}");
		return sb.toString();
	}

	public final static String deletePlate(String mobileStr,String plateStr) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"type\":\"deletePlate\",\"mobile\":\"").append(mobileStr).append("\",\"pnumber\":\"").append(StringHelper.jsonEscape(plateStr)).append("\"}");
		return sb.toString();
	}
	
	/**
	 * Uses type "refresh". The location text is escaped, while the coordinates are appended raw.
	 */
	public final static String refreshPosition(String mobileStr,String locationStr,String longitudeStr,String latitudeStr) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"type\":\"refresh\",\"mobile\":\"").append(mobileStr).append("\",\"location\":\"").append(StringHelper.jsonEscape(locationStr)).append("\",\"longitude\":\"").append(longitudeStr).append("\",\"latitude\":\"").append(latitudeStr).append("\"}");
		return sb.toString();
	}
	
	/**
	 * Uses type "modify" and sends the name under the key uname, with both name and email escaped.
	 */
	public final static String modifyUserInfo(String mobileStr,String nameStr,String emailStr) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"type\":\"modify\",\"mobile\":\"").append(mobileStr).append("\",\"uname\":\"").append(StringHelper.jsonEscape(nameStr)).append("\",\"email\":\"").append(StringHelper.jsonEscape(emailStr)).append("\"}");
		return sb.toString();
	}
	
	public final static String queryUserInfo(String mobileStr) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"type\":\"query\",\"mobile\":\"").append(mobileStr).append("\"}");
		return sb.toString();
	}
	
	public final static String getHistoryRecord(String mobileStr) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"type\":\"history\",\"mobile\":\"").append(mobileStr).append("\"}");
		return sb.toString();
	}

	/**
	 * The int arguments are quoted, so page 2 with num 10 gives "pageIndex":"2","pageSize":"10".
	 */
	public final static String getHistoryRecord(String mobileStr,int page,int num) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"type\":\"history\",\"mobile\":\"").append(mobileStr).append("\",\"pageIndex\":\"").append(page).append("\",\"pageSize\":\"").append(num).append("\"}");
		return sb.toString();
	}

	
	/**
	 * The key here is service_id, whereas getServerInfo below uses the shorter key sid.
	 */
	public final static String getServiceInfo(String serviceID) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"type\":\"getService\",\"service_id\":\"").append(serviceID).append("\"}");
		return sb.toString();		
	}

	
	public final static String getServerInfo(String serverID) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"type\":\"getServer\",\"sid\":\"").append(serverID).append("\"}");
		return sb.toString();		
	}
	
	/**
	 * The comment argument is sent under comment_type, and it is not escaped.
	 */
	public final static String comment(String serviceID,String comment) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"type\":\"comment\",\"service_id\":\"").append(serviceID).append("\",\"comment_type\":\"").append(comment).append("\"}");
		return sb.toString();		
	}
	
	/**
	 * Both charge and activate use type "topup". This one fixes topup_type to "alipay" and escapes
	 * the amount.
	 */
	public final static String charge(String userId,String amount) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"type\":\"topup\",\"uid\":\"").append(userId).append("\",\"topup_type\":\"alipay\",\"amount\":\"").append(StringHelper.jsonEscape(amount)).append("\"}");
		return sb.toString();		
	}
	
	/**
	 * Uses topup_type "topup_code" and sends the escaped code under a key of the same name.
	 */
	public final static String activate(String userId,String code) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"type\":\"topup\",\"uid\":\"").append(userId).append("\",\"topup_type\":\"topup_code\",\"topup_code\":\"").append(StringHelper.jsonEscape(code)).append("\"}");
		return sb.toString();		
	}
	
	/**
	 * The fee string is appended without escaping.
	 */
	public final static String pay(String userId,String orderId,String amount) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"type\":\"pay\",\"uid\":\"").append(userId).append("\",\"order_id\":\"").append(orderId).append("\",\"fee\":\"").append(amount).append("\"}");
		return sb.toString();		
	}
	
	/**
	 * The Double goes through StringBuilder.append(Object), so 10 becomes "10.0" and a null amount
	 * becomes the text "null" inside quotes.
	 */
	public final static String new_pay(String userId,String orderId,Double amount) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"type\":\"new_pay\",\"uid\":\"").append(userId).append("\",\"order_id\":\"").append(orderId).append("\",\"fee\":\"").append(amount).append("\"}");
		return sb.toString();		
	}
	
	/**
	 * The device field is always the literal "android"; the channel and push ids are appended raw.
	 */
	public final static String setOffLine(String userId,String channel_id,String push_user_id) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"type\":\"setOffLine\",\"uid\":\"").append(userId).append("\",\"channel_id\":\"").append(channel_id).append("\",\"push_user_id\":\"");
		sb.append(push_user_id).append("\",\"device\":\"android\"}");
		return sb.toString();	
	}
	
	public static String setOnLine(String userId){
		StringBuilder sb = new StringBuilder();
		sb.append("{\"type\":\"setOnLine\" , \"uid\":\"").append(userId).append("\"}");
		return sb.toString();
	}
	
	/**
	 * A constant body with app_id fixed to "1".
	 */
	public static String upGrade(){
		return "{\"type\":\"upgrade\",\"app_id\":\"1\"}";
	}
	
	public final static String feedBack(String userId,String title,String content) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"type\":\"faq\",\"uid\":\"").append(userId).append("\",\"title\":\"").append(StringHelper.jsonEscape(title)).append("\",\"content\":\"");
		sb.append(StringHelper.jsonEscape(content)).append("\"}");
		return sb.toString();	
	}

	public final static String getChargeDescription() {
		return "{\"type\":\"topupDes\"}";
	}
	
	public final static String getNotice() {
		return "{\"type\":\"getNotice\"}";
	}
	
	
}
