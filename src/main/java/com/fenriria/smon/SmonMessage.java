/*
 * Monitor message body that follows an embedded SmonHeader. It carries fixed-width fields for a
 * ten-character command, a twenty-character group code, a twenty-character process code, a
 * seven-character direction and a 180-character argument string. The constructor creates the
 * header and accepts the same message numbers as the header.
 */
package com.fenriria.smon;

import com.fenriria.core.pmo.PathwayEmbeddedMessage;
import com.fenriria.core.pmo.PathwayMessageField;
import com.fenriria.core.pmo.TopMessage;
import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("Smon Message")
public class SmonMessage extends TopMessage {
	@PathwayEmbeddedMessage 
	public SmonHeader header;
	
	@PathwayMessageField(length=10, comment="명령어")
	public String command;
	
	@PathwayMessageField(length=20, comment="그룹코드")
	public String gcd;
	
	@PathwayMessageField(length=20, comment="프로세그 코드")
	public String pcd;

	@PathwayMessageField(length=7, comment="direction")
	public String direction;
	
	@PathwayMessageField(length=180, comment="Argments")
	public String arg;

	public SmonMessage() {
		header = new SmonHeader();
		
    	// This list matches the one SmonHeader's constructor sets, including INIT and the blank "
    	// " entry.
    	String[] cmd = {"S001", "S002", "S003", "S004", "S005","INIT", "    "};            
        this.setAcceptableMsg(cmd);
    }
}
