/*
 * Holds the fixed English messages the node agent logs, one enum constant per event. Constants
 * whose text holds %s placeholders are filled through params, which hands the given strings to
 * String.format. toString returns the raw template, so logging a constant directly prints its text
 * with any placeholder left unfilled.
 */
package com.esri.arcgis.portal;

public enum NodeAgentLogCode {
	STARTING_PROCESS_MONITOR("Starting the process monitor."),
	PROCESS_MON_FAILED_TO_START("The process monitor failed to start: %s"),
	STOPPING_PROCESS_MON("Stopping the process monitor."),
	PROCESS_MON_FAILED_TO_STOP("The process monitor failed to stop: %s"),
	STOPPING_WEB_SERVER("Stopping the web server."),
	STOPPING_DATABASE("Stopping the database."),
	STOP_ELASTIC_INSTANCE("Stopping the index server."),
	STOPPED_ELASTIC_INSTANCE("Stopped the index server."),
	ALL_PROCESSES_HAVE_BEEN_STOPPED("All processes have been stopped."),
	STARTING_WEB_SERVER("Starting the web server."),
	STARTED_WEBSERVER("Started the web server."),
	STARTING_WATCHDOG_THREAD_RUN("The watchdog thread is running."),
	KILLING_PROCESSES_MARKED_FOR_TERMINATION("Killing the processes marked for termination."),
	KILLING_PROCESS("Killing the process %s."),
	KILLED_ALL_PROCESSES_MARKED_FOR_TERMINATION("Killed the processes marked for termination."),
	ERROR_DURING_KILL_ROUTINE("Killing the processes marked for termination failed: %s"),
	DB_SERVER_FOUND_STOPPED("The database server was found stopped; starting it."),
	UPDATING_TOKEN_SHARED_KEY_IN_SHARING_API_TO_MATCH_TOKEN_CONFIGURATION("Updating the token shared key to match the token configuration."),
	WAL_EXCEEDED_MAX_SIZE("The WAL archive has reached its maximum size of %s MB."),
	ERROR_CHECKING_DB_STATUS("Checking the database status failed: %s"),
	SKIPPING_DB_CHECK("No site exists yet; skipping the database check."),
	WEB_SEVER_FOUND_STOPPED("The web server was found stopped; starting it."),
	ERROR_CHECKING_WEB_SERVER_STATUS("Checking the web server status failed: %s"),
	STOPPING_WATCHDOG_THREAD("Stopping the watchdog thread."),
	NODE_AGENT_OUT_OF_MEM("The node agent ran out of memory."),
	PROC_MONITOR_WATCHDOG_THREAD_ERROR("The watchdog thread failed: %s"),
	START_ELASTIC_INSTANCE("Starting the index server."),
	STARTED_ELASTIC_INSTANCE("Started the index server."),
	ELASTIC_CONNECTION_SUCCESS("Connected to the index server."),
	ELASTIC_CONNECTION_FAILURE("Could not connect to the index server."),
	ELASTIC_INDEX_TEST_SUCCESS("The index server holds the expected indices."),
	ELASTIC_INDEX_TEST_FAILURE("The index server lacks expected indices."),
	PAUSING_PROCESS_MONITOR_PLUGIN("Pausing the process monitor."),
	RESUMING_PROCESS_MONITOR_PLUGIN("Resuming the process monitor."),
	TERMINATING_NODE_AGENT_PROCESS("Terminating the node agent process."),
	STOPPING_NODE_AGENT("Stopping the node agent."),
	NODE_AGENT_STOPPED("The node agent has stopped.");

	/**
	 * The message template, fixed per constant; a template with %s expects one value per
	 * placeholder when passed through params.
	 */
	private final String message;

	NodeAgentLogCode(String message) {
		this.message = message;
	}

	/**
	 * Fills the placeholders in order, e.g. PROCESS_MON_FAILED_TO_START.params("timeout") gives
	 * "The process monitor failed to start: timeout". Extra values are ignored, and fewer values
	 * than placeholders make String.format throw MissingFormatArgumentException.
	 */
	public String params(String... values) {
		return String.format(message, (Object[]) values);
	}

	@Override
	public String toString() {
		return message;
	}
}
