import com.fenriria.booster.Pathway;
import com.fenriria.core.pmo.HeaderTopMessage;
import com.fenriria.core.pmo.PathwayEmbeddedMessage;
import com.fenriria.core.pmo.PathwayMessage;
import com.fenriria.core.pmo.PathwayMessageField;
import com.fenriria.core.pmo.TopMessage;
import com.fenriria.core.topic.IDETopicEvent;
import com.fenriria.plugin.ProcessType;
import com.fenriria.smon.LogFtp;
import com.fenriria.smon.SmonMessage;
import com.fenriria.smon.SmonPBO;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

/**
 * Does the host's part: starts the stand-in engine as JVM_ENGINE or IPM_ENGINE, loads SmonPBO as
 * service "smon" (and, with IPM_ENGINE, as "ipm" too), and delivers one message a line of standard
 * input on session 1: "topic NAME", or a message number followed by "; field=value" pairs.
 */
public class SmonHost {

	public static void main(String[] args) throws Exception {
		// args[0] must be exactly JVM_ENGINE or IPM_ENGINE. Any other name makes valueOf throw
		// IllegalArgumentException.
		Pathway engine = Pathway.start(ProcessType.valueOf(args[0]));
		engine.register("smon", new SmonPBO());
		if (engine.getProcessType() == ProcessType.IPM_ENGINE) {
			engine.register("ipm", new SmonPBO());
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		int trace = 0;
		// Reading stops at end of input, and only then is session 1 closed.
		for (String line; (line = in.readLine()) != null;) {
			if (line.isBlank()) {
				continue;
			}
			// substring(6) drops "topic ", so "topic  x " gives topic "x".
			PathwayMessage msg = line.startsWith("topic ")
					? new PathwayMessage(new IDETopicEvent(line.substring(6).trim()))
					: new PathwayMessage(decode(line));
			msg.setSessionID(1);
			// The pre-increment numbers the first line TR-1.
			msg.setTraceNumber("TR-" + ++trace);
			// Lines always go to "smon", even when "ipm" is registered.
			engine.deliver("smon", msg);
		}
		engine.closeSession(1);
	}

	/** The PMO that accepts the line's message number, its fields set and padded as the engine's decoder hands them over. */
	private static TopMessage decode(String line) throws Exception {
		String[] parts = line.split(";");
		String msgNo = parts[0].trim();
		TopMessage pmo = null;
		// If both messages accept the number, the later one, LogFtp, wins.
		for (TopMessage candidate : new TopMessage[] {new SmonMessage(), new LogFtp()}) {
			for (String accepted : candidate.getAcceptableMsg()) {
				if (accepted.trim().equals(msgNo)) {
					pmo = candidate;
				}
			}
		}
		if (pmo == null) {
			throw new IllegalArgumentException("no message accepts " + msgNo);
		}
		// The PMO needs a public field "header" that holds a HeaderTopMessage.
		HeaderTopMessage header = (HeaderTopMessage) pmo.getClass().getField("header").get(pmo);
		header.setMsgNo(msgNo);
		for (int i = 1; i < parts.length; i++) {
			// The limit of 2 keeps any further '=' in the value. A pair without '=' fails at
			// pair[1].
			String[] pair = parts[i].split("=", 2);
			String name = pair[0].trim();
			Object target = name.startsWith("header.") ? header : pmo;
			// A name without a dot gives indexOf -1, so substring(0) keeps the whole name.
			// "header.msgNo" gives "msgNo".
			Field field = target.getClass().getField(name.substring(name.indexOf('.') + 1));
			Class<?> type = field.getType();
			String value = pair[1].trim();
			// Only short, int and long are converted. Any other field type gets the raw String.
			field.set(target, type == short.class ? Short.valueOf(value) : type == int.class ? Integer.valueOf(value)
					: type == long.class ? Long.valueOf(value) : value);
		}
		// Padding runs after the fields are set, so the given values are padded too.
		pad(pmo);
		return pmo;
	}

	private static void pad(Object message) throws IllegalAccessException {
		for (Field field : message.getClass().getFields()) {
			PathwayMessageField format = field.getAnnotation(PathwayMessageField.class);
			if (field.isAnnotationPresent(PathwayEmbeddedMessage.class)) {
				pad(field.get(message));
			} else if (format != null && format.length() > 0 && field.getType() == String.class) {
				Object value = field.get(message);
				// With length 4, "P1" becomes "P1  " and null becomes four spaces. A longer value
				// is left uncut.
				field.set(message, String.format("%-" + format.length() + "s", value == null ? "" : value));
			}
		}
	}
}
