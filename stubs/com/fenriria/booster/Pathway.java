// Stand-in for the host engine that loads the SMON plug-in; not the engine itself.
package com.fenriria.booster;

import com.fenriria.core.pbo.AbstractPBO;
import com.fenriria.core.pmo.PathwayEmbeddedMessage;
import com.fenriria.core.pmo.PathwayMessage;
import com.fenriria.core.pmo.PathwayMessageHandler;
import com.fenriria.core.topic.IDETopicEvent;
import com.fenriria.core.topic.ServerViewModel;
import com.fenriria.filter.SessionEventListsner;
import com.fenriria.plugin.ProcessType;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSession;

/**
 * The engine: it holds services by name, delivers messages to them, keeps the sessions and the
 * process table, and prints what is sent back. getSPI() and getAPI() both answer the running engine.
 */
public class Pathway {

	private static Pathway engine;

	private final ProcessType processType;
	private final Map<String, AbstractPBO> services = new LinkedHashMap<>();
	private final Map<String, Long> activity = new HashMap<>();
	private final Map<Long, IoSession> sessions = new HashMap<>();
	private final List<SessionEventListsner> listeners = new ArrayList<>();
	/** The process table: state by "gcd:pcd". */
	public final Map<String, String> processes = new TreeMap<>();
	/** What was replied to the sessions, in order. */
	public final List<PathwayMessage> sent = new ArrayList<>();
	/** Each process state change told to the explorers: "gcd:pcd state". */
	public final List<String> changes = new ArrayList<>();

	private Pathway(ProcessType processType) {
		this.processType = processType;
	}

	public static Pathway start(ProcessType processType) {
		engine = new Pathway(processType);
		return engine;
	}

	public static Pathway getSPI() {
		return engine;
	}

	public static Pathway getAPI() {
		return engine;
	}

	public ProcessType getProcessType() {
		return processType;
	}

	public void register(String service, AbstractPBO pbo) {
		services.put(service, pbo);
	}

	/** Calls the service's handler for the message number, else its onMessage. */
	public void deliver(String service, PathwayMessage msg) throws IOException {
		AbstractPBO pbo = services.get(service);
		if (pbo == null) {
			throw new IOException("no service " + service);
		}
		activity.merge(service, 1L, Long::sum);
		try {
			for (Method method : pbo.getClass().getMethods()) {
				PathwayMessageHandler handler = method.getAnnotation(PathwayMessageHandler.class);
				if (handler != null && Arrays.asList(handler.messageNo()).contains(msg.getMsgNo())) {
					method.invoke(pbo, msg);
					return;
				}
			}
			pbo.onMessage(msg);
		} catch (InvocationTargetException e) {
			e.getCause().printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public long getMessageActivity(String service) {
		return activity.getOrDefault(service, 0L);
	}

	public IoSession getSession(long sessionID) {
		return sessions.computeIfAbsent(sessionID, id -> new DummySession());
	}

	public IoSession getSession(PathwayMessage msg) {
		return getSession(msg.getSessionID());
	}

	/** The stand-in has one server, this engine, whatever its name. */
	public Pathway getTcpServer(String name) {
		return this;
	}

	public void addSessionListener(SessionEventListsner listener) {
		listeners.add(listener);
	}

	public void closeSession(long sessionID) {
		IoSession session = getSession(sessionID);
		try {
			for (SessionEventListsner listener : listeners) {
				listener.sessionClosed(session);
			}
			for (AbstractPBO pbo : services.values()) {
				pbo.sessionClosed(session);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		sessions.remove(sessionID);
	}

	public void pathReply(PathwayMessage msg) {
		print("REPLY", msg);
		sent.add(msg);
	}

	public void pathReply(long sessionID, PathwayMessage msg) {
		msg.setSessionID(sessionID);
		pathReply(msg);
	}

	public void callNoWait(String service, PathwayMessage msg) throws IOException {
		print("CALL " + service, msg);
		deliver(service, msg);
	}

	/** Delivers the message and answers what the service replied meanwhile. */
	public Object syncCall(String service, PathwayMessage msg, int timeout) throws IOException {
		int before = sent.size();
		deliver(service, msg);
		if (sent.size() == before) {
			throw new IOException("no reply from " + service);
		}
		return sent.remove(sent.size() - 1);
	}

	public void processStateChanged(String key) {
		change(key + " " + processes.get(key));
	}

	public void processStateChangedIPM(String command, String key, String arg) {
		processes.put(key, command);
		change(key + " " + command + " " + arg);
	}

	public ServerViewModel getAllProcessesStatusFromIPM() {
		return new ServerViewModel(processes);
	}

	private void change(String line) {
		System.out.println("STATE " + line);
		changes.add(line);
	}

	private static void print(String what, PathwayMessage msg) {
		Object body = msg.getUnit() == PathwayMessage.UNIT.PMO ? msg.getPMO() : msg.getObjMessage();
		String text;
		if (body instanceof IDETopicEvent) {
			IDETopicEvent event = (IDETopicEvent) body;
			text = "topic " + event.getTopic() + " " + fields(event.getSubscribe());
		} else {
			text = msg.getMsgNo() + " " + fields(body);
		}
		System.out.println(what + " " + msg.getTraceNumber() + " " + text);
	}

	/** An object's public fields, the header's within; byte arrays as text. */
	private static String fields(Object o) {
		Field[] all = o == null ? new Field[0] : Arrays.stream(o.getClass().getFields())
				.filter(field -> !Modifier.isStatic(field.getModifiers())).toArray(Field[]::new);
		if (all.length == 0) {
			return String.valueOf(o);
		}
		StringJoiner out = new StringJoiner(", ", "{", "}");
		try {
			for (Field field : all) {
				Object value = field.get(o);
				if (value instanceof byte[]) {
					value = new String((byte[]) value);
				} else if (field.isAnnotationPresent(PathwayEmbeddedMessage.class)) {
					value = fields(value);
				}
				out.add(field.getName() + "=" + value);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return out.toString();
	}
}
