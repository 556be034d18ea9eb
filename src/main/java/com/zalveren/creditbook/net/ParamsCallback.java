/*
 * Receives handleParams output: error 0 or -1 plus five strings.
 */
package com.zalveren.creditbook.net;

public interface ParamsCallback {
	public void onResult(int result,String param1,String param2,String param3,String param4,String param5);
}
