/*
 * Wraps the MySQL attendance DAO so callers get its JSON result, or null when the DAO call throws.
 */
package so.registroasistencia.services;

import org.json.JSONObject;

import so.registroasistencia.dao.AsistenciaDAO;
import so.registroasistencia.dao.DAOFactory;

public class AsistenciaService {

	
	/**
	 * Each service instance builds its own factory and DAO.
	 */
	DAOFactory factory = DAOFactory.getDAOFactory(DAOFactory.MYSQL);
	AsistenciaDAO dao = factory.getAsistenciaDAO();
	
	public JSONObject registrarAsistencia(JSONObject datos){
		
		JSONObject obj = null;
		
		try {
			obj = dao.registrarAsistencia(datos);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
		
	}
}
