/*
 * Registers a student's attendance for the current day in MySQL, keyed by the DNI in the request
 * JSON, and returns a ResponseHelper turned into JSON. The public method first calls the private
 * helper, which makes sure today's attendance rows exist, using its own connection. Only then does
 * it open a non-autocommit connection and run a chain of lookups: student code, today's attendance
 * row inside the class window, pension status or an active permission, the stored-procedure
 * registration, and the student's name and cycle for the reply. Each branch sets a status and a
 * message. A commit happens only after a successful registration and name lookup.
 */
package so.registroasistencia.mysqlDAO;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;

import so.registroasistencia.dao.AsistenciaDAO;
import so.registroasistencia.utilities.GeneralVariables;
import so.registroasistencia.utilities.ResponseHelper;

public class AsistenciaMysqlDAO implements AsistenciaDAO {

	/**
	 * Takes the DNI from the key dniEstudiante. A missing key throws inside the try, so the caller
	 * gets an error message rather than an exception.
	 */
	@Override
	public JSONObject registrarAsistencia(JSONObject datos) throws Exception {
		JSONArray lista = new JSONArray();
		JSONObject data = new JSONObject();
		JSONObject obj;
		Connection con = null;
		PreparedStatement pst = null;
		CallableStatement cst = null;
		ResultSet rSet = null;
		// One response object is filled along whichever branch runs and is turned into JSON at the
		// end.
		ResponseHelper response = new ResponseHelper();
		String sql = "";

		try {
			// If today has no attendance rows and none can be generated, or the helper fails, the
			// request stops here with the no-classes message.
			if (validarAsistenciasDiarias()) {
				int rs = 0;
				con = MysqlDAOFactory.obtenerConexion(GeneralVariables.nameDB);
				// Auto-commit is off, so the registration call becomes permanent only at an
				// explicit commit.
				con.setAutoCommit(false);

				// IFNULL turns an unknown DNI into -1, so the query returns one row. A DNI that
				// matches several students makes the subquery fail, and the request ends in the
				// catch block.
				sql = "SELECT IFNULL( " + "\t( " + "\tSELECT codestudiante " + "\tFROM estudiante "
						+ "\tWHERE\tdni = ? " + "\t), -1 )";

				pst = con.prepareStatement(sql);
				pst.setString(1, datos.getString("dniEstudiante"));
				rSet = pst.executeQuery();
				rSet.next();
				int codigoEstudiante = rSet.getInt(1);

				if (codigoEstudiante != -1) {

					// Finds today's attendance rows whose window is open now, from one hour before
					// hora_ingreso up to hora_salida. For example, ingreso 08:00 and salida 10:00
					// accept 07:00 to 10:00. The second column is the attendance code while
					// estado_asistencia is 0, otherwise -1.
					sql = " SELECT a.codigo_aula, IF(a.estado_asistencia = 0, a.codigo_asistencia, -1) "
							+ "  FROM asistencias AS a " + " WHERE a.codigo_estudiante = ? "
							+ " AND a.fecha_asistencia = DATE(NOW()) " + " AND TIME(NOW()) "
							+ "  BETWEEN TIMEDIFF(a.hora_ingreso, '01:00') " + "  AND a.hora_salida ";

					pst = con.prepareStatement(sql);
					pst.setInt(1, codigoEstudiante);
					rSet = pst.executeQuery();
					while (rSet.next()) {
						obj = new JSONObject();
						obj.put("codigoAula", rSet.getInt(1));
						obj.put("codigoAsistencia", rSet.getInt(2));
						lista.put(obj);
					}
					// Two or more open windows at the same moment mean overlapping classes, which
					// cannot be resolved here.
					if (lista.length() > 1) {
						response.setStatus(false);
						response.setMessage(" Tiene un cruce en sus clases.\n "
								+ " Para registrar su asistencia, acerquese a la secretaria de su sede. ");
					} else if (lista.length() == 1) {
						int codigoAsistencia = lista.getJSONObject(0).getInt("codigoAsistencia");
						int codigoAula = lista.getJSONObject(0).getInt("codigoAula");
						// codigoAsistencia es -1 cuando la asistencia ya fue marcada
						if (codigoAsistencia != -1) {

							// validarPension receives the classroom and student codes. The first
							// column of its first result row is read as the payment state, and 1
							// lets registration go ahead directly.
							pst = con.prepareStatement("{call validarPension(?, ?, @rs)}");
							pst.setInt(1, codigoAula);
							pst.setInt(2, codigoEstudiante);
							rSet = pst.executeQuery();
							rSet.next();
							int estadoPago = rSet.getInt(1);

							if (estadoPago == 1) {
								pst = con.prepareStatement("{call registrarAsistencia(?)}");
								pst.setInt(1, codigoEstudiante);
								// Exactly one affected row counts as success. Any other count
								// falls through to the generic error message without a commit.
								rs = pst.executeUpdate();
								if (rs == 1) {

									// Fetches the full name and a cycle label for the reply.
									// CONCAT_WS skips NULLs, so a grado of NORMAL drops out of the
									// label instead of leaving an extra space.
									sql = " SELECT " + "\tCONCAT_WS(' ',e.nombres,e.paterno,e.materno), "
											+ "\tCONCAT_WS(' ',n.nivel,IF(g.grado = 'NORMAL',NULL,g.grado),c.ciclo,t.turno) "
											+ "FROM " + "\testudiante AS e "
											+ "INNER JOIN matricula AS m ON m.cod_estud_matri = e.codestudiante "
											+ "INNER JOIN aula AS a ON a.codAula = m.codAula "
											+ "INNER JOIN academia_grado AS g ON g.idgrado = a.codTipoGrado "
											+ "INNER JOIN academia_nivel AS n ON a.codNivel = n.idnivel "
											+ "INNER JOIN academia_ciclo AS c ON c.idciclo = a.codGrado "
											+ "INNER JOIN academia_turno AS t ON t.idturno = a.codTurno "
											+ "WHERE " + "\te.codestudiante = ? " + "AND a.codAula = ? ";

									pst = con.prepareStatement(sql);
									pst.setInt(1, codigoEstudiante);
									pst.setInt(2, codigoAula);
									rSet = pst.executeQuery();
									if (rSet.next()) {
										data.put("nombreEstudiante", rSet.getString(1));
										data.put("nombreCiclo", rSet.getString(2));
										response.setData(data);
										response.setStatus(true);
										response.setMessage("Asistencia registrada correctamente");
										con.commit();
									} else {
										response.setStatus(false);
										response.setMessage("Ocurrio un error al registrar la asistencia");
									}
								} else {
									response.setStatus(false);
									response.setMessage("Ocurrio un error al registrar la asistencia");
								}
							} else {

								// An unpaid student may still register if an active permission
								// (estado_registro 1) covers today's date. IFNULL yields -1 when
								// none does, and two overlapping active permissions make the
								// subquery fail.
								sql = " SELECT  IFNULL( " + "\t\t( "
										+ "\t\tSELECT p.codigo_permiso " + "\t\tFROM permisos AS p "
										+ "\t\tWHERE p.codigo_estudiante = ?"
										+ "\t\t\tAND p.estado_registro = 1 " + "\t\tAND DATE(NOW()) "
										+ "\t\tBETWEEN DATE(p.fecha_inicio_permiso) "
										+ "\t\tAND DATE(p.fecha_fin_permiso) " + "\t\t), -1)";
								pst = con.prepareStatement(sql);
								pst.setInt(1, codigoEstudiante);
								rSet = pst.executeQuery();
								rSet.next();
								rs = rSet.getInt(1);
								if (rs == -1) {
									response.setStatus(false);
									response.setMessage(" No est\u00e1 al d\u00eda en sus pensiones.");
								} else {
									// Runs the same registration, detail lookup and commit as the
									// paid path.
									pst = con.prepareStatement("{call registrarAsistencia(?)}");
									pst.setInt(1, codigoEstudiante);
									rs = pst.executeUpdate();
									if (rs == 1) {

										sql = " SELECT " + "\tCONCAT_WS(' ',e.nombres,e.paterno,e.materno), "
												+ "\tCONCAT_WS(' ',n.nivel,IF(g.grado = 'NORMAL',NULL,g.grado),c.ciclo,t.turno) "
												+ "FROM " + "\testudiante AS e "
												+ "INNER JOIN matricula AS m ON m.cod_estud_matri = e.codestudiante "
												+ "INNER JOIN aula AS a ON a.codAula = m.codAula "
												+ "INNER JOIN academia_grado AS g ON g.idgrado = a.codTipoGrado "
												+ "INNER JOIN academia_nivel AS n ON a.codNivel = n.idnivel "
												+ "INNER JOIN academia_ciclo AS c ON c.idciclo = a.codGrado "
												+ "INNER JOIN academia_turno AS t ON t.idturno = a.codTurno "
												+ "WHERE " + "\te.codestudiante = ? "
												+ "AND a.codAula = ? ";

										pst = con.prepareStatement(sql);
										pst.setInt(1, codigoEstudiante);
										pst.setInt(2, codigoAula);
										rSet = pst.executeQuery();
										if (rSet.next()) {
											data.put("nombreEstudiante", rSet.getString(1));
											data.put("nombreCiclo", rSet.getString(2));
											response.setData(data);
											response.setStatus(true);
											response.setMessage("Asistencia registrada correctamente");
											con.commit();
										} else {
											response.setStatus(false);
											response.setMessage("Ocurrio un error al registrar la asistencia");
										}
									} else {
										response.setStatus(false);
										response.setMessage("Ocurrio un error al registrar la asistencia");
									}
								}
							}
						} else {

							// Already marked: the names are still returned, with status false and
							// aditional true, so a caller can tell this case apart from a failure.
							sql = " SELECT " + "\tCONCAT_WS(' ',e.nombres,e.paterno,e.materno), "
									+ "\tCONCAT_WS(' ',n.nivel,IF(g.grado = 'NORMAL',NULL,g.grado),c.ciclo,t.turno) "
									+ "FROM " + "\testudiante AS e "
									+ "INNER JOIN matricula AS m ON m.cod_estud_matri = e.codestudiante "
									+ "INNER JOIN aula AS a ON a.codAula = m.codAula "
									+ "INNER JOIN academia_grado AS g ON g.idgrado = a.codTipoGrado "
									+ "INNER JOIN academia_nivel AS n ON a.codNivel = n.idnivel "
									+ "INNER JOIN academia_ciclo AS c ON c.idciclo = a.codGrado "
									+ "INNER JOIN academia_turno AS t ON t.idturno = a.codTurno " + "WHERE "
									+ "\te.codestudiante = ? " + "AND a.codAula = ? ";

							pst = con.prepareStatement(sql);
							pst.setInt(1, codigoEstudiante);
							pst.setInt(2, codigoAula);
							rSet = pst.executeQuery();
							if (rSet.next()) {
								data.put("nombreEstudiante", rSet.getString(1));
								data.put("nombreCiclo", rSet.getString(2));
								response.setData(data);
								response.setStatus(false);
								response.setAditional(true);
								response.setMessage("Su asistencia ya ha sido registrada");
							} else {
								response.setStatus(false);
								response.setMessage("Ocurrio un error al registrar la asistencia");
							}
						}
					} else {

						// No open window was found. This first counts enrolments in classrooms
						// whose date range includes today, limited to the listed codSede values,
						// to separate students with no current enrolment from those who are early
						// or late.
						sql = "\tSELECT " + "\t\tCOUNT(*) " + "\tFROM " + "\t\testudiante AS e "
								+ "\tINNER JOIN matricula AS m ON m.cod_estud_matri = e.codestudiante "
								+ "\tINNER JOIN aula AS a ON a.codAula = m.codAula "
								+ "\tAND DATE(NOW()) BETWEEN a.fechaInicio " + "\tAND a.fechaTermino "
								+ "\tAND a.codSede IN (49, 29, 20, 18) " + "\tWHERE e.codestudiante = ? ";
						pst = con.prepareStatement(sql);
						pst.setInt(1, codigoEstudiante);
						rSet = pst.executeQuery();
						rSet.next();
						rs = rSet.getInt(1);
						if (rs >= 1) {
							// Any attendance row today means the student has a class but is
							// outside its window; none means no class today.
							sql = " SELECT COUNT(*) " + "  FROM asistencias AS a " + " WHERE a.codigo_estudiante = ? "
									+ " AND a.fecha_asistencia = DATE(NOW()) ";
							pst = con.prepareStatement(sql);
							pst.setInt(1, codigoEstudiante);
							rSet = pst.executeQuery();
							rSet.next();
							rs = rSet.getInt(1);
							if (rs >= 1) {
								response.setStatus(false);
								response.setMessage("Debe marcar asistencia hasta 1 hora antes de su clase");
							} else {
								response.setStatus(false);
								response.setMessage("No tiene clases el d\u00eda de hoy");
							}
						} else {
							response.setStatus(false);
							response.setMessage("No est\u00e1 matriculado en ning\u00fan ciclo vigente");
						}
					}

				} else {
					response.setStatus(false);
					// An unknown DNI gets the same message as a student without a current
					// enrolment.
					response.setMessage("No est\u00e1 matriculado en ning\u00fan ciclo vigente");
				}

			} else {
				response.setStatus(false);
				response.setMessage("No hay clases hoy");
			}

		} catch (Exception e) {
			e.printStackTrace();
			response.setStatus(false);
			response.setMessage("Error --->" + e.getMessage());
		} finally {
			// A failure while closing overrides the response with an error status, even after a
			// commit.
			try {
				if (rSet != null)
					rSet.close();
				if (pst != null)
					pst.close();
				if (con != null)
					con.close();
			} catch (Exception e) {
				e.printStackTrace();
				response.setStatus(false);
				response.setMessage("Error --->" + e.getMessage());
			}
		}
		// org.json builds the result from ResponseHelper's getters.
		return new JSONObject(response);
	}

	// Genera las asistencias del dia si aun no existen; devuelve si hay asistencias para hoy
	private boolean validarAsistenciasDiarias() {
		Connection con = null;
		PreparedStatement pst = null;
		ResultSet rSet = null;
		boolean result = false;
		int rs = 0;
		String sql = "";
		ResponseHelper response = new ResponseHelper();

		try {
			con = MysqlDAOFactory.obtenerConexion(GeneralVariables.nameDB);
			// Any row dated today means generation has already run for the day.
			sql = " select count(*) from asistencias where fecha_asistencia =  DATE(NOW()) ";
			pst = con.prepareStatement(sql);
			rSet = pst.executeQuery();
			if (rSet.next()) {
				result = rSet.getInt(1) >= 1;
			}

			if (!result) {
				// Otherwise asks generarAsistencias to create today's rows; success requires at
				// least one affected row.
				pst = con.prepareCall("{call generarAsistencias()}");
				rs = pst.executeUpdate();
				result = rs >= 1;
			}

		} catch (Exception e) {
			// Errors are only printed. The local response object is discarded, so the caller sees
			// false.
			e.printStackTrace();
			response.setStatus(false);
			response.setMessage("Error --->" + e.getMessage());
		} finally {
			try {
				if (rSet != null)
					rSet.close();
				if (pst != null)
					pst.close();
				if (con != null)
					con.close();
			} catch (Exception e) {
				e.printStackTrace();
				response.setStatus(false);
				response.setMessage("Error --->" + e.getMessage());
			}
		}
		return result;
	}

}
