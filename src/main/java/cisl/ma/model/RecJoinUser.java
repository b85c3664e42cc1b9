/*
 * Holds one user for the group lists: ID, nickname, user name, a choosed flag, and a joined flag.
 * The two group list adapters read the nickname, the user name and choosed. Each adapter gives
 * choosed its own mark text.
 */
package cisl.ma.model;

public class RecJoinUser {

    private int userID;
    private String nickName;
    private String userName;// 手机号
    private boolean choosed;// 邀请页面：是否选中；群组页面：是否为创建者
    private boolean joined;

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean isChoosed() {
        return choosed;
    }

    public void setChoosed(boolean choosed) {
        this.choosed = choosed;
    }

    public void setJoined(boolean joined) {
        this.joined = joined;
    }
}
