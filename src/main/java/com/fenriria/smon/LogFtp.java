package com.fenriria.smon;

import com.fenriria.core.pmo.PathwayEmbeddedMessage;
import com.fenriria.core.pmo.PathwayMessageField;
import com.fenriria.core.pmo.TopMessage;
import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * 로그엊기위한 파일 전송 메세지
 * 명령어 [hskget, hskput, get, put, ack]
 */
@XStreamAlias("Log Calander FTP Message")
public class LogFtp extends TopMessage {
    
    /**
     * 파일 전송을 위한 명령어
     */
    @PathwayEmbeddedMessage
    public LogFtpHeader header;
    
    /**
     * 전송 블록 번호
     */    
    @PathwayMessageField(comment="전송 블럭 번호")
    public short transBlockNumber;
    /**
     * 전송 Bytes 수 - int 숫자
     */    
    @PathwayMessageField(comment="전송 Bytes 수 - int 숫자")    
    public int transBytes;
    
    /**
     * 동적길이를 갖는 송수신 Bytes (길이는 transBytes)
     */    
    @PathwayMessageField(depends="transBytes",comment="동적길이를 갖는 송수신 Bytes  -> transBytes 필드값 참조됩니다")
    public byte[] transByteArray;

    
    /**
     * Every message starts with a fresh header, so fields such as header.command can be read after
     * decoding without a null check.
     */
    public LogFtp(){
        header = new LogFtpHeader();
        
        // Only these commands are accepted. The list matches the one in LogFtpHeader, so a new
        // command must be added in both places.
        String[] cmd = {"hskget", "hskput", "get", "put", "ack"};            
        this.setAcceptableMsg(cmd);        
    }
}
