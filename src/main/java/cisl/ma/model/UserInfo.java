/*
 * Holds one ranking entry as plain fields. Its rank is stored as given rather than derived from
 * the score. SelfRankingUserListAdapter shows the rank, nickname and score.
 */
package cisl.ma.model;

public class UserInfo {

    private int userID;
    private String nickName;
    private int rank;// 排名
    private int score;// 积分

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

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
