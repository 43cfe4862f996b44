/*
 * Stand-in for the app's backend (HTTP, port 35000) and chat server (port 5222):
 * a user account as the replacement keeps it in memory.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.List;

public class User {
	public String mobile;
	public String user_id;
	public String uname;
	public String email = "";
	public String pwd;
	public List<String> plates = new ArrayList<String>();
	public double balance;
	public double virtual_balance;
	public String grade = "1";
	public boolean online;
	/** the spot the app sent with "refresh": address text, longitude, latitude */
	public String location, longitude, latitude;
}
