/*
 * Header of monitor messages, holding a four-character right-padded message number, a
 * forty-character service name that names a folder, and a ten-character date. msgNo serves
 * directly as the message number. Accepted numbers are S001 to S005, INIT and four blanks.
 */
package com.fenriria.smon;

import com.fenriria.core.pmo.HeaderTopMessage;
import com.fenriria.core.pmo.PathwayMessageField;

public class SmonHeader  extends HeaderTopMessage {

    @PathwayMessageField(length=4, pad="right", comment="전문번호")
    public String msgNo;

    @PathwayMessageField(length=40, comment="요청자가 set하는 서비스명(=폴더)")
    public String serviceName;

    @PathwayMessageField(length=10, comment="전문발생일 yyyy-MM-dd")
    public String msgDate;
    
    @Override
	public String getMsgNo() {
		return this.msgNo;
	}

	@Override
	public void setMsgNo(String msgNo) {
		this.msgNo = msgNo;
	} 

	public SmonHeader(){
    	// The four-space entry accepts a header whose message number is entirely blank padding.
    	String[] cmd = {"S001", "S002", "S003", "S004", "S005", "INIT", "    "};
    	this.setAcceptableMsg(cmd);
    }
}
