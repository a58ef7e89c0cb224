/*
 * Collects metric events in insertion order, each tagged with a MetricName and carrying an int,
 * long or string value. Timed and interval events take a System.nanoTime start, convert it through
 * TimeUtils and store the result.
 */
package com.amazon.device.ads;

import java.util.Vector;

class EventLog {
	/**
	 * Vector methods are synchronized, so single adds from different threads do not corrupt the
	 * list.
	 */
	protected Vector<Event> events;

    static class Event {
        public final MetricsReporter.MetricName type;
        public Event(MetricsReporter.MetricName type) {
            this.type = type;
        }
    }

    /**
     * Has the same shape as TimedEvent, so readers can tell the two apart only by their class.
     */
    static class IntervalEvent extends Event {
        public final long value;
        public IntervalEvent(MetricsReporter.MetricName type, long value) {
            super(type);
            this.value = value;
        }
    }

    static class IntEvent extends Event {
        public final int value;
        public IntEvent(MetricsReporter.MetricName type, int value) {
            super(type);
            this.value = value;
        }
    }

    static class LongEvent extends Event {
        public final long value;
        public LongEvent(MetricsReporter.MetricName type, long value) {
            super(type);
            this.value = value;
        }
    }

    static class StringEvent extends Event {
        public final String value;
        public StringEvent(MetricsReporter.MetricName type, String value) {
            super(type);
            this.value = value;
        }
    }

    static class TimedEvent extends Event {
        public final long value;
        public TimedEvent(MetricsReporter.MetricName type, long value) {
            super(type);
            this.value = value;
        }
    }

	/**
	 * Create an empty event log.
	 */
	public EventLog() {
		// The capacity of 60 only presizes the Vector, which still grows past it.
		events = new Vector<Event>(60);
	}

	/**
	 * @return Collection of events from the metrics
	 */
	public Vector<Event> getEvents() {
		// Returns the live Vector, not a copy, so callers see later additions and can modify the
		// log.
		return events;
	}

	public void addIntEvent(MetricsReporter.MetricName name) {
		// Works as a counter that always records 1. Repeated calls append separate entries and are
		// never summed here.
		events.add(new IntEvent(name, 1));
	}

	public boolean isEmpty() {
		return events.size() == 0;
	}

	public void addLongEvent(MetricsReporter.MetricName name, long value) {
		events.add(new LongEvent(name, value));
	}

	public void addStringEvent(MetricsReporter.MetricName name, String value) {
		events.add(new StringEvent(name, value));
	}

    public void addCurrentTimeEvent(MetricsReporter.MetricName name) {
        // Passes the current nanoTime reading as the start for addTimedEvent.
        addTimedEvent(name, System.nanoTime());
    }

	public void addTimedEvent(MetricsReporter.MetricName name, long startTime) {
		// The start must be a System.nanoTime value, because TimeUtils converts it before storage.
		long timeNS = TimeUtils.fromNanoTime(startTime);
		events.add(new TimedEvent(name, timeNS));
	}

    public void addCurrentIntervalEvent(MetricsReporter.MetricName name) {
        addIntervalEvent(name, System.nanoTime());
    }

	public void addIntervalEvent(MetricsReporter.MetricName name, long startTime) {
		long timeNS = TimeUtils.fromNanoTime(startTime);
		// Uses the same conversion as addTimedEvent, but the result is wrapped in an IntervalEvent
		// instead.
		events.add(new IntervalEvent(name, timeNS));
	}
}
