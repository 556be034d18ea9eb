package app.log;

/**
 * Created by Logger.enqueue for each message whose module passes the level filter.
 */
class LogEntry {
	LogEntry(int module, String message)
	{
	}
}
