/*
 * Mutable holder for one response: a success flag, a message, an optional JSON payload and an
 * extra flag, with no validation in any setter.
 */
package so.registroasistencia.utilities;

import org.json.JSONObject;

public class ResponseHelper {

	private boolean status;
	private String message;
	private JSONObject data;
	/**
	 * In the servlet's JSON output, a field of this name is true when the student's attendance had
	 * already been registered that day.
	 */
	private boolean aditional;

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public JSONObject getData() {
		return data;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	public boolean isAditional() {
		return aditional;
	}

	public void setAditional(boolean aditional) {
		this.aditional = aditional;
	}
}
