/*
 * Serves log files to a client in blocks. makeReplyMessage dispatches on the trimmed header
 * command. "hskget" resolves the file under the log.dir system property, opens a stream and
 * answers with the file size and a status. Each later "get" reads the next block of at most
 * bytesOfBlock bytes from that same stream. The filename, block size and open stream are instance
 * state shared between these calls, so get only returns data after a successful hskget, and the
 * constructor registers this object as a session listener so the stream can be closed when its
 * session ends.
 */
package com.fenriria.smon;

import com.fenriria.booster.Pathway;
import com.fenriria.core.pmo.PathwayMessage;
import com.fenriria.filter.SessionEventListsner;
import com.fenriria.sdk.utils.Constants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.mina.core.session.IoSession;

/**
 * LOG 정보를 가지고 오기 위한 비지니스 로직
 */
public class LogFtpBusiness extends SessionEventListsner {
    
	private String filename;
	private int bytesOfBlock;
	private InputStream input = null;
	
	public LogFtpBusiness(){
		Pathway.getSPI().addSessionListener(this);
	}
	
	
    /**
     * Returns null for any command other than "hskget" or "get", including "hskput", "put" and
     * "ack", which the message type also accepts.
     */
    public LogFtp makeReplyMessage( PathwayMessage pwyMessage){
        LogFtp ftpMsg = (LogFtp)pwyMessage.getPMO();
        // The command field is six characters wide, so trimming lets "get" match even when
        // trailing spaces pad it.
        String msgNo = ftpMsg.header.command.trim();
        LogFtp replyMsg = null;
        if(msgNo.equals("hskget"))
            replyMsg = hskget(pwyMessage);
        else if(msgNo.equals("get"))
            replyMsg = get(pwyMessage);
            
        return replyMsg;                
    }
    
    /**
     * 파일이 있는지 없는지를 판단한다
     * 1. 파일은 log.dir 아래 dump, core 또는 최상위 폴더에서 찾는다
     * 2. 대상 파일이 있으면 status값은 "000" 파일이 없으면 status값은 "001"
     */
    private LogFtp hskget(PathwayMessage pwyMessage){
        File logFile;
        
        LogFtp recvftpMsg = (LogFtp)pwyMessage.getPMO();
        // The filename and block size are kept for the get calls that follow.
        this.filename = recvftpMsg.header.filename;
        this.bytesOfBlock = recvftpMsg.header.bytesOfBlock;
        
        
        String logHomeFolder = System.getProperty("log.dir");
        
        // For example, "dump_01.log" resolves to log.dir/dump/dump_01.log, while "app.log" gets an
        // empty sub folder and so lies directly under log.dir.
        String subFolder = filename.startsWith("dump")? "dump":filename.startsWith("core")? "core":"";

        
        logFile = new File(logHomeFolder + Constants.FILE_SEPARATOR + subFolder + Constants.FILE_SEPARATOR + filename.trim());
        
        // The check compares canonical paths, so a name with ".." or a link that resolves outside
        // log.dir fails and no stream is opened.
        boolean inLogFolder = isUnderFolder(new File(logHomeFolder + Constants.FILE_SEPARATOR), logFile);
               
        // Closing first keeps at most one file open per business object, even if hskget is
        // repeated.
        closeInput();
        if (inLogFolder) {
	        try {
	        	// The stream stays open across messages and is read block by block by get(). Each
	        	// hskget closes the previous one first.
	        	input = new BufferedInputStream(new FileInputStream(logFile));
	        	// available() gives the bytes not yet read, which is the whole file length right
	        	// after opening.
	        	System.out.println(" Init Offset : " + input.available());
	        } catch (FileNotFoundException fnfe) {
	        	input = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
        } else {
        	input = null;
        }
        
        // Both conditions must hold; a missing file or one outside the folder gets fileSize 0 and
        // status "001".
        boolean found = inLogFolder && logFile.exists();
        // The received message object is reused as the reply, with its command overwritten.
        recvftpMsg.header.command = "ack";
        recvftpMsg.header.fileSize = found?logFile.length():0; //파일의 크기를 담는다 
        recvftpMsg.header.status = found?"000":"001"; //파일이 없으면 status는 "001"
        
        
        return recvftpMsg;
    }

    private static boolean isUnderFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Adding the separator before the prefix test stops a sibling such as "/var/logs2"
            // from matching the base "/var/logs".
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            return filePath.startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    private LogFtp get(PathwayMessage pwyMessage){
        LogFtp recvftpMsg = (LogFtp)pwyMessage.getPMO();
        
        recvftpMsg.header.command = "ack";
        // transBytes is reset so that every failure reply carries zero bytes.
        recvftpMsg.transBytes = 0;
        
        // 열린 파일이 없으면 읽기 실패로 응답한다
        if (input == null) {
        	recvftpMsg.header.status = "002";
        	return recvftpMsg;
        }
                
        try {
        	System.out.println(" Bef Offset : " + input.available());
        	// With bytesOfBlock 1024, 5000 bytes left gives a 1024-byte block and 300 left gives a
        	// final 300-byte block.
        	recvftpMsg.transBytes = input.available() >= this.bytesOfBlock ? this.bytesOfBlock : input.available();
    		recvftpMsg.transByteArray = new byte[recvftpMsg.transBytes];
    		int readbytes = input.read(recvftpMsg.transByteArray);
    		// At end of file available() is 0, so the array is empty and read returns 0, which
    		// turns into status "002" and tells the client there is no more data.
    		recvftpMsg.header.status = readbytes > 0 ?"000":"002";
		} catch (IOException e) {
			e.printStackTrace();			
			recvftpMsg.header.status = "002";
		}
		
        
        return recvftpMsg;
    }
    
	public void sessionCreated(IoSession session) throws Exception {
		
	}

	/**
	 * The engine tells every listener of every closed session, so only this business's own session
	 * closes its stream.
	 */
	public void sessionClosed(IoSession session) throws Exception {
		// This relies on the session attribute "ftpBusiness" holding this same instance.
		if (session.getAttribute("ftpBusiness") == this) {
			closeInput();
		}
	}

	private void closeInput() {
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Setting input to null makes a later get answer "002" instead of reading a closed
			// stream.
			input = null;
		}
	}
}
