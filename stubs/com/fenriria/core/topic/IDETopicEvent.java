// Stand-in for the host engine that loads the SMON plug-in; not the engine itself.
package com.fenriria.core.topic;

/** A topic sent to the explorers, with what it subscribes. */
public class IDETopicEvent {

	private final String topic;
	private Object subscribe;

	public IDETopicEvent(String topic) {
		this.topic = topic;
	}

	public String getTopic() {
		return topic;
	}

	public Object getSubscribe() {
		return subscribe;
	}

	public void setSubscribe(Object subscribe) {
		this.subscribe = subscribe;
	}
}
