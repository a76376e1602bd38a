/*
 * MariaDB-backed factory: getAsistenciaDAO builds a new AsistenciaMysqlDAO on every call, and
 * obtenerConexion opens a new connection to the named database on localhost.
 */
package so.registroasistencia.mysqlDAO;

import java.sql.Connection;
import java.sql.DriverManager;

import so.registroasistencia.dao.AsistenciaDAO;
import so.registroasistencia.dao.DAOFactory;

public class MysqlDAOFactory extends DAOFactory {

	// El usuario lo crea src/main/resources/academianew.sql
	public static Connection obtenerConexion(String base) throws Exception {
		// Loads the MariaDB driver class before DriverManager is asked for a connection.
		Class.forName("org.mariadb.jdbc.Driver");
		return DriverManager.getConnection("jdbc:mariadb://localhost:3306/" + base, "academia", "academia");
	}

	@Override
	public AsistenciaDAO getAsistenciaDAO() {
		return new AsistenciaMysqlDAO();
	}
}
