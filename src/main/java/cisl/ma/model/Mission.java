/*
 * Plain mutable bean for one mission. The list page fills the ID, creator, title, distance,
 * publicity text and status from each JSON row, then reads them back to choose and start the
 * detail screen.
 */
package cisl.ma.model;

public class Mission {

    private int missionID;
    private String missionTitle;
    /**
     * Taken from the server's distance field. TextUtil.formatDistance renders it with one decimal
     * before it is passed to the view screen.
     */
    private double distance;
    /**
     * Filled from the JSON key publicity by the list page.
     */
    private String missionObject;
    /**
     * Compared with the logged-in user's ID to decide whether a tap opens the edit screen.
     */
    private int fromUserId;
    private int toUserId;

    private String missionLocation;
    private String missionType;
    private String startDate;// 开始时间
    private String endDate;// 截止时间
    private String leftTime;
    private String missionDescription;// 描述信息
    /**
     * Compared by exact text against 未接受 and 未认领; any other value leads to the view screen.
     */
    private String statusInfo;//任务当前状态
    
    public int getMissionBonus() {
		return missionBonus;
	}

	public void setMissionBonus(int missionBonus) {
		this.missionBonus = missionBonus;
	}

	/**
	 * Declared after its accessors; it stays 0 until set.
	 */
	private int missionBonus;

    public Mission(){}
    
    /**
     * Argument order is missionID, fromUserId, title, distance, object. Status and the other
     * strings stay null, and toUserId and missionBonus stay 0.
     */
    public Mission(int missionID, int fromUserId ,String missionTitle, double distance, String missionObjcet) {
        super();
        this.missionID = missionID;
        this.missionTitle = missionTitle;
        this.distance = distance;
        this.missionObject = missionObjcet;
        this.fromUserId = fromUserId ;
    }

    public int getMissionID() {
        return missionID;
    }

    public void setMissionID(int missionID) {
        this.missionID = missionID;
    }

    public String getMissionTitle() {
        return missionTitle;
    }

    public void setMissionTitle(String missionTitle) {
        this.missionTitle = missionTitle;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getMissionObject() {
        return missionObject;
    }

    public void setMissionObject(String missionObject) {
        this.missionObject = missionObject;
    }

    public String getStatusInfo() {
        return statusInfo;
    }

    public void setStatusInfo(String statusInfo) {
        this.statusInfo = statusInfo;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getLeftTime() {
        return leftTime;
    }

    public void setLeftTime(String leftTime) {
        this.leftTime = leftTime;
    }

    public String getMissionDescription() {
        return missionDescription;
    }

    public void setMissionDescription(String description) {
        this.missionDescription = description;
    }
    
    public int getFromUserId() {
    	return fromUserId;
    }
    
    public void setFromUserId(int ID) {
    	this.fromUserId = ID;
    }
    
    public int getToUserId() {
    	return toUserId;
    }
    
    public void setToUserId(int ID) {
    	this.toUserId = ID;
    }

	public String getMissionLocation() {
		return missionLocation;
	}

	public void setMissionLocation(String missionLocation) {
		this.missionLocation = missionLocation;
	}

	public String getMissionType() {
		return missionType;
	}

	public void setMissionType(String missionType) {
		this.missionType = missionType;
	}
}
