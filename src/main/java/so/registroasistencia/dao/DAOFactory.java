/*
 * Abstract factory for the attendance DAO; getDAOFactory returns a MysqlDAOFactory for the MYSQL
 * code and null for any other code.
 */
package so.registroasistencia.dao;

import so.registroasistencia.mysqlDAO.MysqlDAOFactory;

public abstract class DAOFactory {

	public static final int MYSQL = 2;

	public abstract AsistenciaDAO getAsistenciaDAO();

	public static DAOFactory getDAOFactory(int factory) {
		switch (factory) {
		case MYSQL:
			return new MysqlDAOFactory();
		default:
			return null;
		}
	}
}
