// Stand-in for the host engine that loads the SMON plug-in; not the engine itself.
package com.fenriria.core.pmo;

import java.lang.reflect.Field;

/** A message handed between the engine, its services and the sessions: a PMO or any object. */
public class PathwayMessage {

	public enum UNIT { PMO, OBJECT }

	private final UNIT unit;
	private final String msgNo;
	private final Object objMessage;
	private TopMessage pmo;
	private String traceNumber;
	private long sessionID;

	public PathwayMessage(TopMessage pmo) {
		this(null, pmo);
	}

	public PathwayMessage(String msgNo, TopMessage pmo) {
		this.unit = UNIT.PMO;
		this.msgNo = msgNo;
		this.objMessage = null;
		this.pmo = pmo;
	}

	public PathwayMessage(Object objMessage) {
		this.unit = UNIT.OBJECT;
		this.msgNo = null;
		this.objMessage = objMessage;
	}

	/** The number given, else the one of the PMO's header. */
	public String getMsgNo() {
		if (msgNo != null || pmo == null) {
			return msgNo;
		}
		try {
			for (Field field : pmo.getClass().getFields()) {
				if (field.isAnnotationPresent(PathwayEmbeddedMessage.class)) {
					return ((HeaderTopMessage) field.get(pmo)).getMsgNo();
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return null;
	}

	public UNIT getUnit() {
		return unit;
	}

	public Object getObjMessage() {
		return objMessage;
	}

	public TopMessage getPMO() {
		return pmo;
	}

	public void setPMO(TopMessage pmo) {
		this.pmo = pmo;
	}

	public String getTraceNumber() {
		return traceNumber;
	}

	public void setTraceNumber(String traceNumber) {
		this.traceNumber = traceNumber;
	}

	public long getSessionID() {
		return sessionID;
	}

	public void setSessionID(long sessionID) {
		this.sessionID = sessionID;
	}
}
