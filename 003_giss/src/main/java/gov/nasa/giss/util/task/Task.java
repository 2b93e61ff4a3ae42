package gov.nasa.giss.util.task;

import java.lang.invoke.MethodHandles;

import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A named piece of work run off the event thread. beginTask runs in a worker thread; once it
 * returns (or the task is cancelled), finishTask runs on the event thread. Start it with
 * execute().
 */
public abstract class Task extends SwingWorker<Object, Void> {
	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private final String name_;

	public Task(String name) {
		name_ = name;
	}

	/** The work itself, run in a worker thread. */
	protected abstract Object beginTask();

	/** Run on the event thread after beginTask is over or the task was cancelled. */
	protected abstract void finishTask();

	/**
	 * True from execute() until finishTask has run.
	 */
	public boolean isBusy() {
		return getState() == StateValue.STARTED || (getState() == StateValue.DONE && !finished_);
	}

	private volatile boolean finished_ = false;

	@Override
	protected final Object doInBackground() {
		LOGGER.debug("Task begins: {}", name_);
		try {
			return beginTask();
		} catch (RuntimeException exc) {
			LOGGER.error("Task {} failed: {}", name_, exc.toString());
			throw exc;
		}
	}

	@Override
	protected final void done() {
		try {
			finishTask();
		} finally {
			finished_ = true;
			LOGGER.debug("Task done: {}", name_);
		}
	}
}
