package app.log;

import app.util.BitUtil;
import app.util.StringUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Logger implements Runnable {
	static int logLevel;
	static BlockingQueue<LogEntry> queue = new LinkedBlockingQueue<LogEntry>();
	private static boolean disabled = false;

	public static void logException(Exception ex)
	{
		ex.printStackTrace();
		// The stack trace always goes to stderr; the text is queued only when bit 1 is set in
		// logLevel.
		Logger.log((byte) 1, StringUtil.stackTraceToString(ex));
	}

	public static void log(byte module, String message) {
		enqueue(module, message);
	}

	/**
	 * A null message is only echoed to stderr. Otherwise it is dropped when logging is disabled or
	 * its module bit is clear.
	 */
	public static void enqueue(byte module,	String message)
	{
		if(message == null)
		{
			String msg = "\nNULL passed to Logger. Module=" + module + "\n";
			System.err.println(msg);
			return;
		}
    	try {
    		if(disabled)
    			return;
    		// only modules whose bit is set in logLevel are queued
    		if(!BitUtil.isBitSet(logLevel, module))
    			return;
    		LogEntry entry = new LogEntry(module, message);
			// The queue has no set capacity, so put rarely waits; if interrupted, the entry is
			// lost and only reported.
			queue.put(entry);
		} catch (InterruptedException e) {
			System.err.println("Logger: Error while processing Log data");
			e.printStackTrace();
		}
	}
	public static void trace(byte module, String message) {
			enqueue(module, message);
	}

	@Override
	public void run() {
	}
}
