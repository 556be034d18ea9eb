package app.util;

public class StringUtil {
	public static String quote(String value)
	{
		// Wraps in single quotes and doubles embedded quotes, e.g. O'Neil becomes 'O''Neil'; null
		// gives the bare word null.
		return value!=null?"'" + (value.contains("'")?value.replace("'", "''"):value) + "'":"null";
	}

	public static String stackTraceToString(Throwable throwable)
	{
	    String stackTrace = "";
	    StackTraceElement[] stackElements = throwable.getStackTrace();
	    stackTrace = "Exception Details : " + "\n\t\t" + throwable.toString() + "\n\n";
	    stackTrace += "--------- Stack trace ---------\n";
	    for (int i = 0; i < stackElements.length; i++) {
	        stackTrace += "    " + stackElements[i].toString() + "\n";
	    }
	    stackTrace += "-------------------------------\n\n";

	    stackTrace += "--------- Cause ---------\n\n";
	    // Only the immediate cause is written; deeper causes in the chain are left out.
	    Throwable cause = throwable.getCause();
	    if(cause != null) {
	        stackTrace += cause.toString() + "\n\n";
	        stackElements = cause.getStackTrace();
	        for (int i = 0; i < stackElements.length; i++) {
	            stackTrace += "    " + stackElements[i].toString() + "\n";
	        }
	    }
	    stackTrace += "-------------------------------\n\n";

	    return stackTrace;
	}
	
	/**
	 * Keeps the first ten digits, so 1700000000123 becomes 1700000000; values of ten digits or
	 * fewer pass through unchanged.
	 */
	public static long toSeconds(long datetime)
	{
		String str = Long.toString(datetime);
		if(str.length() > 10)
			return Long.valueOf(str.substring(0, 10)); 
		return datetime;
	}
}
