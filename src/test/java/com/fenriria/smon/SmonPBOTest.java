/*
 * Tests SmonPBO against the in-memory Pathway engine. Each test starts the engine as JVM_ENGINE or
 * IPM_ENGINE and registers SmonPBO under one or more service names. It then delivers messages to
 * the "smon" service and checks the engine's public sent replies, processes table and changes
 * list. Log files live in a fresh temporary folder, published as the "log.dir" system property
 * before any engine starts, and the log tests expect SmonPBO to read files from there.
 */
package com.fenriria.smon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fenriria.booster.Pathway;
import com.fenriria.core.pmo.PathwayMessage;
import com.fenriria.core.pmo.TopMessage;
import com.fenriria.core.topic.IDETopicEvent;
import com.fenriria.core.topic.ServerViewModel;
import com.fenriria.plugin.ProcessType;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SmonPBOTest {

	/**
	 * JUnit creates this folder anew before each test and deletes it afterwards, so log files and
	 * transfers never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Pathway engine;
	private File logDir;

	@Before
	public void logDir() throws Exception {
		// Runs before every test, so "log.dir" is already set when start() builds the engine. The
		// property is JVM-wide and is simply overwritten by the next test's folder.
		logDir = tmp.newFolder("logs");
		System.setProperty("log.dir", logDir.getPath());
	}

	/**
	 * Pathway.start replaces the static engine that getSPI and getAPI answer, so a second call
	 * inside a test drops the earlier sent, processes and changes. Each service name gets its own
	 * SmonPBO instance.
	 */
	private void start(ProcessType type, String... services) {
		engine = Pathway.start(type);
		for (String service : services) {
			engine.register(service, new SmonPBO());
		}
	}

	private PathwayMessage send(long sessionID, TopMessage pmo) throws Exception {
		return send(sessionID, new PathwayMessage(pmo));
	}

	/**
	 * Always delivers to "smon" and returns the same object, so tests can read fields the handler
	 * rewrote in place. The stub's deliver prints handler exceptions instead of throwing them, so
	 * a failing handler shows only as a failed assertion.
	 */
	private PathwayMessage send(long sessionID, PathwayMessage msg) throws Exception {
		msg.setSessionID(sessionID);
		msg.setTraceNumber("TR-1 ");
		engine.deliver("smon", msg);
		return msg;
	}

	/**
	 * Trailing spaces mimic the padding a decoded message carries, which lets the tests see that
	 * the code under test trims values such as "G1" and "P1".
	 */
	private static SmonMessage smon(String msgNo, String command, String pcd, String direction) {
		SmonMessage msg = new SmonMessage();
		msg.header.msgNo = msgNo;
		msg.header.serviceName = "smon ";
		msg.command = command;
		msg.gcd = "G1 ";
		msg.pcd = pcd + " ";
		msg.direction = direction + " ";
		msg.arg = "exit 0 ";
		return msg;
	}

	private IDETopicEvent explorerView() throws Exception {
		send(1, new PathwayMessage(new IDETopicEvent("requestServerViewDataEvent")));
		// Takes the most recent reply, so it relies on the topic request having just produced one;
		// with no replies at all, get(-1) throws.
		return (IDETopicEvent) engine.sent.get(engine.sent.size() - 1).getObjMessage();
	}

	@Test
	public void explorerViewOnJvmEngineHoldsTheProcessStates() throws Exception {
		start(ProcessType.JVM_ENGINE, "smon");
		send(1, smon("    ", "start", "P1", "request"));
		ServerViewModel model = (ServerViewModel) explorerView().getSubscribe();
		assertEquals("JVM_SMON_ENGINE", model.enginProcessType);
		assertEquals("running", model.states.get("G1:P1"));
	}

	@Test
	public void explorerViewOnIpmEngineAsksIpmAndIsRepliedWithoutIt() throws Exception {
		// With an "ipm" service registered, the view's states come from the process table and the
		// type reads IPM_SMON_ENGINE.
		start(ProcessType.IPM_ENGINE, "smon", "ipm");
		send(1, smon("    ", "start", "P1", "request"));
		ServerViewModel model = (ServerViewModel) explorerView().getSubscribe();
		assertEquals("IPM_SMON_ENGINE", model.enginProcessType);
		assertEquals("running", model.states.get("G1:P1"));

		// A fresh engine has no "ipm" service, and the stub's deliver throws IOException for it.
		// The view is still answered exactly once, now with a null subscribe.
		start(ProcessType.IPM_ENGINE, "smon");
		assertNull(explorerView().getSubscribe());
		assertEquals(1, engine.sent.size());
	}

	@Test
	public void processCommandsOnJvmEngine() throws Exception {
		start(ProcessType.JVM_ENGINE, "smon");
		send(1, smon("    ", "start", "P1", "request"));
		send(1, smon("    ", "stop", "P1", "request"));
		assertEquals("stopped", engine.processes.get("G1:P1"));
		// Only the stop is recorded as a change, not the preceding start.
		assertEquals(List.of("G1:P1 stopped"), engine.changes);

		// A stop for an unknown process and a start whose direction is not "request" must add no
		// change line and leave G1:P1 stopped.
		send(1, smon("    ", "stop", "n/a", "request"));
		send(1, smon("    ", "start", "P1", "other"));
		assertEquals(List.of("G1:P1 stopped"), engine.changes);
		assertEquals("stopped", engine.processes.get("G1:P1"));
	}

	@Test
	public void processCommandsOnIpmEngineRunThroughS003() throws Exception {
		start(ProcessType.IPM_ENGINE, "smon", "ipm");
		SmonMessage start = smon("    ", "start", "P1", "request");
		send(1, start);
		assertEquals("running", engine.processes.get("G1:P1"));
		// On the IPM engine the request is rewritten in place into its reply: arg gets the result
		// text (spelled as the code expects) and direction becomes " reply".
		assertEquals("start sucessed", start.arg);
		assertEquals(" reply", start.direction);

		SmonMessage kill = smon("S003", "kill", "P2", "request");
		engine.deliver("ipm", new PathwayMessage(kill));
		// The kill reaches "ipm" directly, and the IOException text from the stub ProcessCommand
		// ends up in arg; the process table gains no G1:P2 entry.
		assertEquals("unknown command kill", kill.arg);
		assertNull(engine.processes.get("G1:P2"));
	}

	@Test
	public void stateReports() throws Exception {
		start(ProcessType.JVM_ENGINE, "smon");
		send(1, smon("    ", "start", "P1", "request"));
		send(1, smon("    ", "", "P1", "report"));
		// A report with an empty command only republishes the current table state ("running"),
		// through processStateChanged.
		assertEquals(List.of("G1:P1 running"), engine.changes);

		start(ProcessType.IPM_ENGINE, "smon");
		send(7, smon("INIT", "stopped", "P1", "report"));
		// An INIT report marks session 7 as the IPM connector. processStateChangedIPM then stores
		// the command as the state and logs it with the trimmed arg.
		assertEquals("true", engine.getSession(7).getAttribute("isIPMConnector"));
		assertEquals("stopped", engine.processes.get("G1:P1"));
		assertEquals(List.of("G1:P1 stopped exit 0"), engine.changes);
	}

	@Test
	public void messageActivityIsRepliedAsTopic() throws Exception {
		start(ProcessType.JVM_ENGINE, "smon");
		send(1, smon("S004", "", "", ""));
		send(1, smon("S001", "", "", ""));
		// Index 0 is the S004 echo. The stub counts deliveries per service, and two deliveries to
		// "smon" make the activity subscribe 2L.
		PathwayMessage reply = engine.sent.get(1);
		IDETopicEvent event = (IDETopicEvent) reply.getObjMessage();
		assertEquals("replyMessageActivity", event.getTopic());
		assertEquals("TR-PushData", reply.getTraceNumber());
		assertEquals(1, reply.getSessionID());
		assertEquals(2L, event.getSubscribe());
	}

	@Test
	public void echoRepliesTheSameMessage() throws Exception {
		start(ProcessType.JVM_ENGINE, "smon");
		PathwayMessage echo = send(3, smon("S004", "", "", ""));
		// PathwayMessage does not override equals, so this checks that the very object sent is the
		// single reply.
		assertEquals(List.of(echo), engine.sent);
	}

	private File log(String folder, String name, String modified) throws Exception {
		File file = new File(logDir, folder + File.separator + name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), name.getBytes());
		// The modification time is set to noon (hour 12) of the given day, in the default time
		// zone.
		file.setLastModified(new SimpleDateFormat("yyyy-MM-dd HH").parse(modified + " 12").getTime());
		return file;
	}

	@Test
	public void monthlyLogCalendarCountsFilesPerDay() throws Exception {
		log("core", "core.log", "2026-12-03");
		log("core", "core.log.2026-12-01", "2026-12-20");
		log("core", "core.log.2026-11-30", "2026-11-30");
		log("sys", "sys.log.2026-12-05", "2026-12-06");
		log("sys", "sys.log.1", "2026-12-04");
		start(ProcessType.JVM_ENGINE, "smon");
		SmonMessage request = smon("S005", "2026 12", "", "");
		send(1, request);

		// Each of the 31 days gets six characters, and this test expects core files in column 1
		// and sys files in column 5. Dated names count on the date in the name:
		// core.log.2026-12-01 lands on day 1, and sys.log.2026-12-05 on day 5 despite its 12-06
		// time. Undated names count on their modification day: core.log on day 3, sys.log.1 on day
		// 4. The November file falls outside the month.
		char[] expected = "000000".repeat(31).toCharArray();
		expected[1] = '1';
		expected[2 * 6 + 1] = '1';
		expected[3 * 6 + 5] = '1';
		expected[4 * 6 + 5] = '1';
		assertEquals(new String(expected), request.arg);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()), request.header.msgDate);
		assertSame(request, engine.sent.get(0).getPMO());
	}

	private LogFtp ftp(long sessionID, String command, String filename) throws Exception {
		LogFtp msg = new LogFtp();
		msg.header.command = command + " ";
		msg.header.filename = filename;
		msg.header.bytesOfBlock = 1024;
		send(sessionID, msg);
		// Returns the PMO of the latest reply, which need not be the object that was sent.
		return (LogFtp) engine.sent.get(engine.sent.size() - 1).getPMO();
	}

	@Test
	public void logFileIsSentBlockByBlock() throws Exception {
		byte[] content = new byte[2500];
		// The file holds 1500 zero bytes followed by 1000 'x' bytes, so a lost or misplaced block
		// changes the comparison.
		Arrays.fill(content, 1500, 2500, (byte) 'x');
		Files.write(new File(logDir, "app.log").toPath(), content);
		Files.write(new File(logDir.getParentFile(), "secret.txt").toPath(), content);
		start(ProcessType.JVM_ENGINE, "smon");

		// The trailing space in the filename must be trimmed for the file to be found.
		LogFtp ack = ftp(1, "hskget", "app.log ");
		assertEquals("ack", ack.header.command);
		assertEquals("000", ack.header.status);
		assertEquals(2500, ack.header.fileSize);
		byte[] received = new byte[0];
		// With 1024-byte blocks, 2500 bytes arrive as 1024 + 1024 + 452, and a fourth get answers
		// "002".
		for (int size : new int[] {1024, 1024, 452}) {
			LogFtp block = ftp(1, "get", "");
			assertEquals("000", block.header.status);
			assertEquals(size, block.transBytes);
			received = Arrays.copyOf(received, received.length + size);
			System.arraycopy(block.transByteArray, 0, received, received.length - size, size);
		}
		assertArrayEquals(content, received);
		assertEquals("002", ftp(1, "get", "").header.status);

		// A missing file and a path leaving the log folder are both refused with "001" and size 0.
		for (String refused : new String[] {"missing.log", "../secret.txt"}) {
			ack = ftp(1, "hskget", refused);
			assertEquals("001", ack.header.status);
			assertEquals(0, ack.header.fileSize);
		}
		// Session 2 never sent hskget, so its get finds no open transfer.
		assertEquals("002", ftp(2, "get", "").header.status);
		assertTrue(engine.getSession(1).getAttribute("ftpBusiness") instanceof LogFtpBusiness);

		// Closing a session closes its own open transfer, and only its own.
		ftp(3, "hskget", "app.log ");
		LogFtpBusiness business = (LogFtpBusiness) engine.getSession(3).getAttribute("ftpBusiness");
		engine.closeSession(1);
		LogFtp get = new LogFtp();
		get.header.command = "get";
		assertEquals("000", business.makeReplyMessage(new PathwayMessage(get)).header.status);
		engine.closeSession(3);
		// The command is set again before reusing the same message, since replies can carry
		// another command, like the "ack" above.
		get.header.command = "get";
		assertEquals("002", business.makeReplyMessage(new PathwayMessage(get)).header.status);
	}
}
