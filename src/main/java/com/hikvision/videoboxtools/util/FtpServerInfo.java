/*
 * Extends ServerInfo with FTP login details and a root directory plus a work directory name. These
 * are combined into the paths used for uploads.
 */
package com.hikvision.videoboxtools.util;

import java.io.File;

public class FtpServerInfo extends ServerInfo{
	public String userName = Constants.BOX_FTP_DEFAULT_USER;
	public String pwd = Constants.BOX_FTP_DEFAULT__PWD;
	public String  ftpRooDirPath = "/sdcard/DCIM";
	public String workDirName = "";
	
	
	public FtpServerInfo() {
		super();
		// This sets the standard FTP port 21 in place of whatever ServerInfo sets.
		PORT = 21;
	}
	public String getFtpWorkDirPath(){
		// Trimming applies only to the ends of the joined path.
		return (ftpRooDirPath + File.separator + workDirName).trim();
	}
	
	public String getFtpWorkDirParentPath() {
		return ftpRooDirPath.trim();
	}
	
	public void setFtpServerInfo(FtpServerInfo fs) {
		super.setServerInfo(fs);
		if (fs != null ) {
				this.userName = fs.userName;
				this.pwd = fs.pwd;
				this.ftpRooDirPath = fs.ftpRooDirPath;
				this.workDirName = fs.workDirName;
		}
	}
	public boolean equals(FtpServerInfo fs) {
		// This overload matches on deviceID and IP only and does not override Object.equals.
		return fs.deviceID.equals(deviceID)&&fs.IP.equals(IP);
	}
	
	public void setUserAndPwd(String userName,String pwd) {
		this.userName = userName;
		this.pwd = pwd;
	}
	
	public void setRootDirPath(String ftpRootDirPath) {
		ftpRooDirPath = ftpRootDirPath	;
	}
	
	public void setWorkDirName(String workDirName) {
		this.workDirName = workDirName;
		// Spaces become underscores, so a null name throws here.
		this.workDirName = workDirName.replace(" ", "_");
	}
	
	@Override
	public boolean checkServerInfo() {
		return true;
	}
	
	@Override
	public void reset() {
		super.reset();
	}
}
