/*
 * Declares the operation that registers a student's attendance from JSON input.
 */
package so.registroasistencia.dao;

import org.json.JSONObject;

public interface AsistenciaDAO {
	
	JSONObject registrarAsistencia(JSONObject obj) throws Exception;
}
