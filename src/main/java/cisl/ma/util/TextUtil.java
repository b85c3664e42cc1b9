/*
 * Static helpers for form validation, distance formatting and parsing of compound
 * "id:user-distance" mission strings, plus the server base address used by the network code.
 * validationTest and validationPassword chain the regex checks and return the first failing
 * message, or the literal "pass".
 */
package cisl.ma.util;

import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.regex.Pattern;

public class TextUtil {

	/**
	 * Base URL including the context path. HttpUtil.toServer uses it as the default server prefix.
	 */
	public static final String httpAddress = "http://203.0.113.10:8080/MICRO_AID";

	
	// 实现text为空的判断
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isEmpty(TextView view) {
		// Also true for a null view or text. Only zero length counts as empty, so whitespace does
		// not.
		return view == null || view.getText() == null
				|| view.getText().toString() == null
				|| view.getText().toString().length() == 0;
	}

	// 判断电话号码的正确性
    public static boolean isPhoneNumberValid(String string){
        // Accepts an optional prefix of 0, 86 or 17951, then exactly 11 digits beginning with one
        // of the listed three-digit groups.
        String regex="^(0|86|17951)?(13[0-9]|15[012356789]|17[678]|18[0-9]|14[57])[0-9]{8}$";
        Pattern p= Pattern.compile(regex);
        return p.matcher(string).matches();
    }

    public static boolean isPasswordValid(String string){
        // Accepts 6 to 16 ASCII letters or digits, nothing else.
        String regex="^[0-9a-zA-Z]{6,16}$";
        Pattern p= Pattern.compile(regex);
        return p.matcher(string).matches();
    }

    // 判断用户昵称，2~6位中英文、数字、下划线组成
    public static boolean isNickNameValid(String string) {
    	String regex = "^[a-zA-Z0-9_\u4e00-\u9fa5]{2,6}$";
        Pattern p= Pattern.compile(regex);
        return p.matcher(string).matches();
    }

    public static boolean isEmailValid(String string){
        // Accepts leading and trailing whitespace around the address.
        String regex="^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$";
        Pattern p= Pattern.compile(regex);
        return p.matcher(string).matches();
    }
    
    public static String validationTest(String password1, String password2, String phone, String nickName, String choiceString){
		// Checks run in this order and the first failure wins, e.g. a bad phone is reported even
		// when the passwords also differ. A null phone, password1 or nickName throws once its
		// check is reached.
		if (!isPhoneNumberValid(phone)) {
			return "不是正确的手机号!";
		}
		if (!password1.equals(password2)) {
			return "两次输入的密码不一致！";
		}
		if (!isPasswordValid(password1)) {
			return "密码应由6-16位的英文、数字组成!";
		}
		if (!isNickNameValid(nickName)) {
			return "昵称应由2-6位中英文、数字、下划线组成!";
		}
		if (choiceString == null || choiceString.equals("")) {
			return "请选择帮助内容!";
		}
		return "pass";
	}
    
    public static String validationPassword(String password1, String password2){
		
		if (!password1.equals(password2)) {
			return "两次输入的密码不一致！";
		}
		if (!isPasswordValid(password1)) {
			return "密码应由6-16位的英文、数字组成！";
		}
		return "pass";
	}
    
    // 格式化距离，保留一位小数
    public static String formatDistance(double distance){
		// Example: 3.14159 gives "3.1", 0 gives "0.0", 12345.67 gives "12345.7". Rounding uses
		// DecimalFormat's default half-even mode.
		DecimalFormat df = new DecimalFormat("#####0.0"); 
		return df.format(distance);
    }
    
    // 判断字符串中“:”与“-”之间的ID是否为当前用户ID
    public static boolean judgeSame(String string, int userID){
    	// Takes the text between the first ':' and the first '-'; e.g. "12:7-3.5" with userID 7 is
    	// true. A missing separator, or a '-' before the ':', makes substring throw.
    	int flg = string.indexOf(":");
    	int middle = string.indexOf("-");
    	String id = string.substring(flg + 1, middle);
    	return id.equals(userID + "");
    }
    
    // 从字符串中“:”之前的部分获取missionID
    public static int getMissionID(String string){
    	int flg = string.indexOf(":");
    	// Example: "12:7-3.5" gives 12. Without a ':', substring throws.
    	String missionId = string.substring(0, flg);
    	return Integer.parseInt(missionId);
    }
    
	//获取具体任务的距离，用于传递
	public static String getMissionDistance(String string){
		int flg = string.indexOf("-");
		// Everything after the first '-' is parsed, so "12:7-3.5" gives "3.5". With no '-', the
		// whole string is parsed.
		String missiondDistance = string.substring(flg + 1, string.length());
		return formatDistance(Double.parseDouble(missiondDistance));
	}
	
	public static String getGender(String gender){
		// Null or empty becomes empty, F and M map to Chinese labels, and any other code is
		// returned unchanged.
		if(null==gender || gender.isEmpty()){
			gender = "";
		}
		else if(gender.equals("F")){
			gender = "女";
		}
		else if(gender.equals("M")){
			gender = "男";
		}
		return gender;
	}
}
