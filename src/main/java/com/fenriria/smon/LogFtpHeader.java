/*
 * Fixed-width header of the log transfer message, made of a six-character command, a
 * thirty-character filename and a three-character status, followed by the file size and the block
 * size. getMsgNo exposes the trimmed command as the message number, and setMsgNo writes it back.
 * The constructor accepts the five commands also held in allMessage.
 */
package com.fenriria.smon;

import com.fenriria.core.pmo.HeaderTopMessage;
import com.fenriria.core.pmo.PathwayMessageField;

import java.util.Arrays;
import java.util.List;

/**
 * 로그엊기위한 파일전송 헤더 메세지
 */
public class LogFtpHeader  extends HeaderTopMessage {
    
    /**
     * 전송 명령어
     */
    @PathwayMessageField(length=6, comment="송수신 명령 - [hskget, hskput, get, put, ack]")
    public String command;
    
    /**
     * 파일명
     */
    @PathwayMessageField(length=30, comment="파일명")
    public String filename;
    
    /**
     * 상태값 - 000:정상, 001:해당파일없음
     */
    @PathwayMessageField(length=3, comment="상태 : 000:정상, 001:해당파일없음")
    public String status;
    
    
    /**
     * 파일의 크기 - (Bytes 수)
     */
    @PathwayMessageField(comment="파일 크기 Bytes 수 - long 숫자")
    public long fileSize;
    
    /**
     * 전송 Bytes (송수신 bytes)
     */
    @PathwayMessageField(comment="하나의 블럭으로 전송되는 Bytes 수( 블럭단위로 전송)")
    public int bytesOfBlock;
    
    private List<String> allMessage = Arrays.asList("hskget", "hskput", "get", "put", "ack");
    
    public LogFtpHeader(){
    	
    	String[] cmd = {"hskget", "hskput", "get", "put", "ack"};
        this.acceptableMsg = cmd;
    }
    
    @Override
    public String getMsgNo() {
        // Trimming turns a padded "get   " into "get" for message number comparison.
        return this.command.trim();        
    }
    
	@Override
	public void setMsgNo(String msgNo) {
		// The value is stored as given, without trimming or padding.
		this.command = msgNo;		
	}	
}
