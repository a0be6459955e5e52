/*
 * Dispatches Pathway messages for process monitoring, and the behaviour depends on whether the
 * running process type is the JVM engine or the IPM engine. Object-unit messages carrying an
 * IDETopicEvent are filled with a ServerViewModel and sent back to the sender. PMO-unit messages
 * are classified by direction and command, then executed locally, forwarded to "ipm" as S003, or
 * applied as process state changes through the SPI. Annotated handlers answer individual message
 * numbers, such as the S002 status snapshot that the IPM engine's synchronous call waits for. Log
 * calendar traffic keeps one LogFtpBusiness per IoSession.
 */
package com.fenriria.smon;

import com.fenriria.booster.Pathway;
import com.fenriria.core.pbo.AbstractPBO;
import com.fenriria.core.pmo.PathwayMessage;
import com.fenriria.core.pmo.PathwayMessageHandler;
import com.fenriria.core.topic.IDETopicEvent;
import com.fenriria.core.topic.ServerViewModel;
import com.fenriria.pathlog.CoreLog;
import com.fenriria.plugin.ProcessType;
import com.fenriria.process.ProcessCommand;
import com.fenriria.sdk.utils.Constants;
import com.fenriria.sdk.utils.DateUtils;
import com.fenriria.sdk.utils.HexDump;
import com.fenriria.sdk.utils.VMUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Scanner;

import org.apache.mina.core.session.IoSession;

public class SmonPBO extends AbstractPBO {


	/**
	 * Only OBJECT and PMO units are handled and any other unit is ignored. An OBJECT message is
	 * always replied to, even when its payload is not an IDETopicEvent or no model was attached.
	 */
	public void onMessage(PathwayMessage pMessage) {

		if(pMessage.getUnit() == PathwayMessage.UNIT.OBJECT){

			if(pMessage.getObjMessage() instanceof IDETopicEvent) {
				// Explorer View 초기화 요청에 대해 ProcessType에 해당되는 SMON만 응답함
				replyAllProcessesStates(pMessage.getTraceNumber(), (IDETopicEvent)pMessage.getObjMessage());
			}
			// Logs the hex form of a fixed label, not the message content.
			CoreLog.debug(String.format("SMON<-RECV %s [%s", pMessage.getTraceNumber(), HexDump.toHexString("NCC Explorer View initialization")));

			try{
				// Sends back the same message object, which now carries the subscribed model when
				// replyAllProcessesStates attached one.
				Pathway.getAPI().pathReply(pMessage);
				CoreLog.debug(String.format("SMON->SEND %s [%s", pMessage.getTraceNumber(), HexDump.toHexString("NCC Explorer View initialization")));
			}catch (Exception e){
				e.printStackTrace();
			}

		} else if(pMessage.getUnit() == PathwayMessage.UNIT.PMO) {
			try {
				// Exceptions from command handling are printed and not rethrown, so one bad
				// message does not stop the dispatcher.
				replyCommandAction(pMessage);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * ServerViewModel에서 요청된 Start, Stop, Restart 또는 상태 보고를 수신하면
	 * JVM/IPM 엔진 종류에 따라 처리한다.
	 * @param pMessage
	 * @throws Exception
	 */
	private void replyCommandAction(PathwayMessage pMessage) throws Exception {

		final long sessionID = pMessage.getSessionID();
		final String traceNumber = pMessage.getTraceNumber();

		final SmonMessage recvMsg = (SmonMessage)pMessage.getPMO();
		// Trimmed values are used for every comparison below, so padded fields such as "stop "
		// still match.
		final String command = recvMsg.command.trim();

		String pcd = recvMsg.pcd.trim();

		// For example, a JVM engine receiving direction "request" with command "stop" gets 1. A
		// command like "status" gets -1 and falls to the default log.
		switch(branchBiz(recvMsg.direction.trim(), command)) {
		case 1: // case 1) JVM 엔진: 요청된 명령을 직접 수행
			ProcessCommand.serverViewCommand(traceNumber, recvMsg);
			
			/**
			 * 프로세스 상태를 갱신한다.
			 * pcd 가 n/a 가 아니고 stop 명령일 때만 갱신한다.
			 */
			if( !pcd.equals("n/a") && command.equals("stop")) {
				// The state key is gcd and pcd joined by a colon, e.g. gcd "G1" and pcd "P1" give
				// "G1:P1".
				Pathway.getSPI().processStateChanged(recvMsg.gcd.trim() + ":" + recvMsg.pcd.trim());
			}
			break;

		case 2: // case 2) IPM 엔진: 요청된 명령을 S003으로 IPM에 전달
			CoreLog.debug("1. 수신 from EXP : " + recvMsg.gcd + "  " + recvMsg.pcd + "  " + recvMsg.command);

			CoreLog.debug(String.format("SMON<-RECV %s [%s", pMessage.getTraceNumber(), recvMsg.gcd + "  " + recvMsg.pcd + "  " + recvMsg.command));

			// Rewrites the received PMO in place, so the forwarded message reaches an S003 handler
			// with the original gcd, pcd and command.
			recvMsg.header.msgNo =  "S003";

			PathwayMessage newPwyMsg = new PathwayMessage(recvMsg);
			// Keeps the caller's trace number so the forwarded request stays tied to the original
			// one.
			newPwyMsg.setTraceNumber(traceNumber);

			// callNoWait does not block this thread for an IPM answer.
			Pathway.getAPI().callNoWait("ipm", newPwyMsg);

			CoreLog.debug("2. 송신 to IPM : callNoWait, " + recvMsg.command.trim() +recvMsg.gcd.trim() + ":" + recvMsg.pcd.trim());

			break;

		case 3: // case 3) JVM 엔진: 보고된 프로세스 상태 반영
			CoreLog.debug("SMON --> EXP :  IMP로 부터 응답된 " + traceNumber.trim() +"을 EXP로 송신(응답) 합니다.");

			Pathway.getSPI().processStateChanged(recvMsg.gcd.trim() + ":" + recvMsg.pcd.trim());

			break;

		case 4: // case 4) IPM 엔진: IPM에서 보고된 프로세스 상태 반영
			/**
			 * IPM 에서 실행된 프로세스 상태를 Engine 보낸다.
			 */
			String context = String.format("%s %s(%s)", recvMsg.gcd.trim() + ":" + recvMsg.pcd.trim(), recvMsg.command.trim(), traceNumber.trim());
			// The line number is read from a fresh Throwable's top stack frame, which points to
			// this log call.
			CoreLog.debug(String.format("%s at %s(hashCode->%d, lineNumber->%d)", 
					"ENG<-IPM : " + context, getClass().getName(), hashCode(), new Throwable().getStackTrace()[0].getLineNumber()));

			// INIT 메시지를 보낸 세션을 IPM 연결로 표시한다.
			if(recvMsg.header.getMsgNo().equals("INIT")) {
				// The session is looked up by the message's session ID on the "IPM:SMON" TCP
				// server, and the attribute stays on it for later use.
				IoSession session = Pathway.getSPI().getTcpServer("IPM:SMON").getSession(sessionID);
				session.setAttribute("isIPMConnector", "true");
			}
				
			// Passes the command, the "gcd:pcd" key and the trimmed arg to the SPI, so the
			// IPM-reported result is applied on this engine.
			Pathway.getSPI().processStateChangedIPM(recvMsg.command.trim(),recvMsg.gcd.trim() + ":" + recvMsg.pcd.trim(), recvMsg.arg.trim());

			CoreLog.debug(String.format("%s at %s(hashCode->%d, lineNumber->%d)", 
					"ENG->EXP : " + context, getClass().getName(), hashCode(), new Throwable().getStackTrace()[0].getLineNumber()));
			break;
		default:
			CoreLog.debug("수신 전문 미처리 되었습니다."); break;
		}
	}

	/**
	 * - case 1) JVM 엔진, request : start, stop, restart
	 * - case 2) IPM 엔진, request : start, stop, restart
	 * - case 3) JVM 엔진, report
	 * - case 4) IPM 엔진, report
	 * @param direction
	 * @param cmd
	 * @return 분기 번호, 해당 없으면 -1
	 */
	private int branchBiz(String direction, String cmd) {
		// Stays -1 unless one of the four process-type and direction pairs matches. Only "request"
		// also checks that the command is start, stop or restart.
		int ret = -1;
		
		// JVM Engine
		if(Pathway.getSPI().getProcessType() == ProcessType.JVM_ENGINE && direction.equals("request")) {
			// command
			if(cmd.equals("start") || cmd.equals("stop") || cmd.equals("restart")) {
				if(direction.trim().equals("request")) {
					ret =  1; 
				}
			}
		} 
		// IPM Engine
		else if(Pathway.getSPI().getProcessType() == ProcessType.IPM_ENGINE && direction.trim().equals("request")) {
			// command
			if(cmd.equals("start") || cmd.equals("stop") || cmd.equals("restart")) {
				if(direction.trim().equals("request")) {
					ret = 2; 
				}
			}
		} 
		else if(Pathway.getSPI().getProcessType() == ProcessType.JVM_ENGINE && direction.trim().equals("report")) {
			// A report is accepted for any command.
			ret = 3;
		} 
		else if(Pathway.getSPI().getProcessType() == ProcessType.IPM_ENGINE && direction.trim().equals("report")) {
			ret = 4;
		}

		return ret;
	}

	/**
	 * 등록된 프로세스들의 상태 정보(ServerViewModel)를 토픽 이벤트에 담는다.
	 * IPM 엔진인 경우 IPM에 S002로 동기 요청하여 얻는다.
	 * @param traceNumber
	 * @param recvObject
	 */
	private void replyAllProcessesStates(String traceNumber, IDETopicEvent recvObject) {

		final String topic = recvObject.getTopic();

		// Only the "requestServerViewDataEvent" topic is answered. Other topics leave the event
		// untouched, and onMessage still replies with it.
		if(topic.equals("requestServerViewDataEvent") && (Pathway.getSPI().getProcessType() == ProcessType.JVM_ENGINE)) {
			ServerViewModel smodel = VMUtils.getServerViewModel();
			// The type label tells the receiver which engine built the model.
			smodel.enginProcessType = "JVM_SMON_ENGINE";

			recvObject.setSubscribe(smodel);
		} else if(topic.equals("requestServerViewDataEvent") && (Pathway.getSPI().getProcessType() == ProcessType.IPM_ENGINE)) {

			//IPM과 동기 요청
			SmonMessage requestPMO = new SmonMessage();
			requestPMO.header.msgNo = "S002";
			requestPMO.header.serviceName = "smon";
			PathwayMessage newPwyMsg = new PathwayMessage("S002", requestPMO);
			newPwyMsg.setTraceNumber(traceNumber);

			try {
				// Blocks for up to 5000 ms waiting for the IPM S002 answer, which
				// onMessageAllProcessStatusRequest produces on the IPM side.
				PathwayMessage ret = (PathwayMessage)Pathway.getAPI().syncCall("ipm", newPwyMsg, 5000);

				// The reply's object payload must be a ServerViewModel, or the cast throws and the
				// catch below handles it.
				ServerViewModel smodel = (ServerViewModel)ret.getObjMessage();
				smodel.enginProcessType = "IPM_SMON_ENGINE";
				recvObject.setSubscribe(smodel);

			}catch(Exception e) {
				CoreLog.info("Explorer Loading 시 요청된 프로세스 상태얻기 실패( IPM 구동 상태 확인요) : IPM syncCall -> " + e.getLocalizedMessage());
				// On timeout or error, no model is attached, so the caller's reply carries the
				// event without data.
				return;
			}
		}
	}

	/**
	 * IPM의 모든 프로세스 상태 정보를 요청한 세션에 응답한다.
	 */
	@PathwayMessageHandler(messageNo = "S002")
	public void onMessageAllProcessStatusRequest(PathwayMessage recvMsg) {

		CoreLog.debug("NetStar(PlugIn in IPM Mode) > S002 수신(Engine 에서 모든 프로세스의 정보를 요청하였습니다.");
		try {
			// Copying the request's trace number lets the waiting syncCall pair this reply with
			// its request.
			PathwayMessage pmsg = new PathwayMessage(Pathway.getSPI().getAllProcessesStatusFromIPM());
			pmsg.setTraceNumber(recvMsg.getTraceNumber());

			Pathway.getAPI().pathReply(recvMsg.getSessionID(), pmsg);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * IPM 모드에서 요청된 프로세스 명령을 수행하고 결과를 arg에 담는다.
	 * @param recvMsg
	 */
	@PathwayMessageHandler(messageNo = "S003")
	public void onMessageStartCommandIPM(PathwayMessage recvMsg) {

		final SmonMessage recvPMO = (SmonMessage)recvMsg.getPMO();

		// Direction is set before the command runs, so it is changed whether the command succeeds
		// or fails.
		recvPMO.direction = " reply";
		try {
			ProcessCommand.serverViewCommandIPM(recvMsg.getTraceNumber(), recvPMO);
			// On success, arg holds the command followed by " sucessed". An IOException replaces
			// it with the exception message, and other exceptions propagate to the caller.
			recvPMO.arg = recvPMO.command + " sucessed";
		} catch (IOException e) {
			recvPMO.arg = e.getLocalizedMessage();
		}
	}

	/**
	 * 수신한 메시지를 그대로 응답한다.
	 * @param recvMsg
	 */
	@PathwayMessageHandler(messageNo = "S004")
	public void onMessageRequestMonitorVal(PathwayMessage recvMsg) {

		CoreLog.debug("S004 수신");

		try {
			// Echoes the received message unchanged to the requesting session.
			Pathway.getAPI().pathReply(recvMsg.getSessionID(), recvMsg);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	private boolean isRequestMonthLogFile(File logFile, String reqYYYYMM){

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
		// Compares the file's last-modified month, formatted as "yyyy-MM", with the requested
		// month string.
		String fileLogDate = sdf.format(logFile.lastModified());
		return fileLogDate.equals(reqYYYYMM);
	}

	private String getEqualsFilesDay(String originalName, File[] files, String yyyyMMdd){

		int ret = 0;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		for(File file : files){
			String fileLogDate;
			// 파일 이름에 한글만 없다면 길이가 같다. A name too short to hold a date after the plain name also
			// takes its modification date.
			if(file.getName().getBytes().length == originalName.length() || file.getName().length() < originalName.length() + 11){
				fileLogDate = sdf.format(file.lastModified());
			}else{
				fileLogDate = file.getName().substring(originalName.length() + 1, originalName.length() + 11);
			}

			if(fileLogDate.equals(yyyyMMdd)){
				++ret;
			}
		}

		// The count is zero-padded to two digits, e.g. 3 becomes "03". A count over 99 would give
		// three characters and shift the fixed-width matrix.
		return String.format("%02d", ret);
	}

	private File[] getFiles(File dir, final String reqYYYYMM){
		// Keeps only non-directory entries whose modification month equals the requested one.
		// Files named with a date outside that month are therefore dropped before day counting.
		File[] files = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				if (file.isDirectory()){
					return false;
				}
				if (isRequestMonthLogFile(file, reqYYYYMM)) {
					return true;
				}
				return false;
			}
		});
		// 디렉터리가 없으면 listFiles가 null을 돌려준다.
		return files != null ? files : new File[0];
	}

	@PathwayMessageHandler(messageNo = "S005")
	public void onMessageRequestMonthlyLogFiles(PathwayMessage recvMsg) {

		CoreLog.debug("S005 수신 : " + "NCB(NetStar Control Box) 로그 달력으로 부터 로그 파일 Table 정보를 요청받았습니다.");

		SmonMessage recvPMO = (SmonMessage)recvMsg.getPMO();
		// The command must hold the year and the month as two whitespace-separated integers, or
		// nextInt throws.
		Scanner s = new Scanner(recvPMO.command.trim());

		int reqYYYY = s.nextInt();
		int reqMM = s.nextInt();
		String reqYYYYMM = String.format("%04d-%02d", reqYYYY, reqMM);
		// Each log type has its own subdirectory under the log.dir system property.
		File coreDir = new File(System.getProperty("log.dir")+Constants.FILE_SEPARATOR+"core");
		File dumpDir = new File(System.getProperty("log.dir")+Constants.FILE_SEPARATOR+"dump");
		File sysDir = new File(System.getProperty("log.dir")+Constants.FILE_SEPARATOR+"sys");

		File[] coreFiles = getFiles(coreDir, reqYYYYMM);
		File[] dumpFiles = getFiles(dumpDir, reqYYYYMM);
		File[] sysFiles = getFiles(sysDir, reqYYYYMM);

		StringBuffer logMatrix = new StringBuffer();
		// Days 1 to 31 are always produced for every month. Each day appends core, dump and sys
		// counts of two digits each, giving 186 characters when every count is below 100.
		for(int k = 1 ; k < 32 ; ++k){
			String reqYYYYMMdd = String.format("%04d-%02d-%02d", reqYYYY, reqMM, k);

			logMatrix.append(getEqualsFilesDay("core.log", coreFiles, reqYYYYMMdd));
			logMatrix.append(getEqualsFilesDay("dump.log", dumpFiles, reqYYYYMMdd));
			logMatrix.append(getEqualsFilesDay("sys.log", sysFiles, reqYYYYMMdd));
		}

		recvPMO.arg = logMatrix.toString();
		recvPMO.header.msgDate = DateUtils.getToday("yyyy-MM-dd");
		try {
			// The received message is returned to its session, with the matrix in arg and today's
			// date in the header.
			Pathway.getAPI().pathReply(recvMsg.getSessionID(), recvMsg);
			CoreLog.debug("S005 응답 : NCB(NetStar Control Box) 로그 달력으로 로그파일 Table 정보를 보냈습니다.");
		}catch(Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 요청된 서비스의 메시지 처리량 정보를 replyMessageActivity 토픽으로 응답한다.
	 * @param pMessage
	 */
	@PathwayMessageHandler(messageNo = "S001")
	public void onMessageActivityRequest(PathwayMessage pMessage) {
		System.out.println("smon : S001 수신");
		SmonMessage recv = (SmonMessage)pMessage.getPMO();
		IDETopicEvent topic = new IDETopicEvent("replyMessageActivity");

		// Activity is looked up by the trimmed service name from the request header.
		topic.setSubscribe(Pathway.getSPI().getMessageActivity(recv.header.serviceName .trim()));

		PathwayMessage pmsg = new PathwayMessage(topic);
		// Setting the requester's session ID makes pathReply deliver this new message only to that
		// session.
		pmsg.setSessionID(pMessage.getSessionID());
		pmsg.setTraceNumber("TR-PushData");
		// 요청한 세션에만 응답하도록 pathReply를 사용한다.
		try{
			Pathway.getAPI().pathReply(pmsg);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 로그 캘린더 로그 송수신에 대한 메시지를 처리한다.
	 * @param pwyMessage
	 * @throws Exception
	 */
	@PathwayMessageHandler(messageNo = {"hskget", "hskput", "get", "put", "ack"})
	public void onMessageLogCalander(PathwayMessage pwyMessage) throws Exception {

		/**
		 * session에 따른 비즈니스를 생성한다.
		 */
		IoSession session = Pathway.getSPI().getSession(pwyMessage);
		// One LogFtpBusiness is created on a session's first calendar message and reused for later
		// ones, so transfer state carries across the session's messages.
		if (session.getAttribute("ftpBusiness") == null) {
			session.setAttribute("ftpBusiness", new LogFtpBusiness());
		}

		System.out.println(pwyMessage.getMsgNo());
		LogFtpBusiness business = (LogFtpBusiness) session.getAttribute("ftpBusiness");
		// A null result means this message needs no answer.
		LogFtp replyFtp = business.makeReplyMessage(pwyMessage);

		// return  data가 없는 message는 더 이상 reply하지 않는다
		if (replyFtp != null) {
			try {
				// The reply reuses the incoming message, swapping only its PMO for the business
				// result.
				pwyMessage.setPMO(replyFtp);
				Pathway.getAPI().pathReply(pwyMessage);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Only prints a line, and the session's ftpBusiness attribute is not touched here.
	 */
	public void sessionClosed(IoSession session) throws Exception {
		System.out.println( " 여기 옵니까? sessionClosed  ---------------------------------");
	}
}
