/*
 * Holds one notification as plain fields with getters and setters. It carries its own ID and
 * title, the mission it refers to by ID and title, the group name, a time kept as text, and the
 * publisher's ID, nickname and mission status. SelfNotificationListAdapter builds a row from the
 * title, nickname, mission title, group name, time and status. Unset strings stay null and appear
 * as the text null in that row.
 */
package cisl.ma.model;

public class MyNotification {

    private int notificationID;
    private String title;
    private String missionTitle;
    private String groupName;
    /**
     * The mission this notification is about, distinct from notificationID.
     */
    private int missionID;
    /**
     * Stored and shown as text, so its format is whatever the setter was given.
     */
    private String time;
    private int userID;// 任务发布者ID
    private String status;// 任务当前状态
    private String nickName;// 任务发布者昵称

    public int getNotificationID() {
        return notificationID;
    }

    public void setNotificationID(int notificationID) {
        this.notificationID = notificationID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMissionTitle() {
        return missionTitle;
    }

    public void setMissionTitle(String missionTitle) {
        this.missionTitle = missionTitle;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getMissionID() {
        return missionID;
    }

    public void setMissionID(int missionID) {
        this.missionID = missionID;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
}
