/*
 * Integration tests that reset and seed the configured MariaDB database, then drive
 * AsistenciaServlet through mocked request and response objects and check the JSON it writes.
 * limpiar runs before each test: it empties ten tables in a fixed order and inserts two students
 * plus one grade, level, cycle and shift row. Each test then adds classrooms, enrolments, fees or
 * permits through ejecutar, calls registrar with a DNI, and compares status and message. A
 * reachable database with this schema and user is required.
 */
package so.registroasistencia.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.Statement;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import so.registroasistencia.mysqlDAO.MysqlDAOFactory;
import so.registroasistencia.utilities.GeneralVariables;

public class AsistenciaServletTest {

	// Aula %d de la sede 49, vigente hasta dentro de %d dias, que empieza en %d minutos y dura dos horas
	private static final String AULA = "INSERT INTO aula VALUES (%d, 49, 1, 1, 1, 1, DATE(NOW()) - INTERVAL 30 DAY, "
			+ "DATE(NOW()) + INTERVAL %d DAY, ADDTIME(CURTIME(), SEC_TO_TIME(%d * 60)), ADDTIME(CURTIME(), SEC_TO_TIME(%<d * 60 + 7200)))";
	private static final String REGISTRADA = "Asistencia registrada correctamente";

	/**
	 * Runs the statements in order on one connection and statement and closes both afterwards; the
	 * first failing statement throws and skips the rest.
	 */
	private static void ejecutar(String... sentencias) throws Exception {
		try (Connection con = MysqlDAOFactory.obtenerConexion(GeneralVariables.nameDB); Statement st = con.createStatement()) {
			for (String sql : sentencias)
				st.executeUpdate(sql);
		}
	}

	/**
	 * Sends {"dniEstudiante": dni} as the json parameter through service(), captures everything
	 * the servlet writes, and parses it as one JSON object.
	 */
	private static JSONObject registrar(String dni) throws Exception {
		HttpServletRequest request = mock(HttpServletRequest.class);
		HttpServletResponse response = mock(HttpServletResponse.class);
		StringWriter out = new StringWriter();
		when(request.getParameter("json")).thenReturn(new JSONObject().put("dniEstudiante", dni).toString());
		when(response.getWriter()).thenReturn(new PrintWriter(out));
		new AsistenciaServlet().service(request, response);
		return new JSONObject(out.toString());
	}

	private static void assertRespuesta(boolean status, String message, JSONObject rs) {
		// The whole response is the assertion message, so a mismatch prints the full JSON.
		assertEquals(rs.toString(), message, rs.getString("message"));
		assertEquals(status, rs.getBoolean("status"));
	}

	@Before
	public void limpiar() throws Exception {
		ejecutar("DELETE FROM asistencias", "DELETE FROM matricula", "DELETE FROM aula", "DELETE FROM pensiones",
				"DELETE FROM permisos", "DELETE FROM estudiante", "DELETE FROM academia_grado", "DELETE FROM academia_nivel",
				"DELETE FROM academia_ciclo", "DELETE FROM academia_turno",
				"INSERT INTO estudiante VALUES (1, '11111111', 'Ana', 'Rojas', 'Paz'), (2, '22222222', 'Luis', 'Soto', 'Vega')",
				"INSERT INTO academia_grado VALUES (1, 'NORMAL')", "INSERT INTO academia_nivel VALUES (1, 'PRE')",
				"INSERT INTO academia_ciclo VALUES (1, 'ANUAL')", "INSERT INTO academia_turno VALUES (1, 'TARDE')");
	}

	@Test
	public void registraAlEstudianteYSoloUnaVez() throws Exception {
		// Student 1 is enrolled in classroom 1, which starts in 30 minutes, so registration
		// succeeds; nombreCiclo joins the level, cycle and shift names with spaces.
		ejecutar(String.format(AULA, 1, 30, 30), "INSERT INTO matricula VALUES (1, 1, 1)");
		JSONObject rs = registrar("11111111");
		assertRespuesta(true, REGISTRADA, rs);
		assertEquals("Ana Rojas Paz", rs.getJSONObject("data").getString("nombreEstudiante"));
		assertEquals("PRE ANUAL TARDE", rs.getJSONObject("data").getString("nombreCiclo"));

		// A second call on the same day is rejected and flagged with aditional.
		rs = registrar("11111111");
		assertRespuesta(false, "Su asistencia ya ha sido registrada", rs);
		assertTrue(rs.getBoolean("aditional"));
	}

	@Test
	public void pensionVencidaSoloConPermiso() throws Exception {
		// A fee dated yesterday blocks registration on its own.
		ejecutar(String.format(AULA, 1, 30, 30), "INSERT INTO matricula VALUES (1, 1, 1)",
				"INSERT INTO pensiones VALUES (1, 1, 1, DATE(NOW()) - INTERVAL 1 DAY, 0)");
		assertRespuesta(false, " No est\u00e1 al d\u00eda en sus pensiones.", registrar("11111111"));

		// A permit running from yesterday to tomorrow lets the same student register despite the
		// fee.
		ejecutar("INSERT INTO permisos VALUES (1, 1, 1, NOW() - INTERVAL 1 DAY, NOW() + INTERVAL 1 DAY)");
		assertRespuesta(true, REGISTRADA, registrar("11111111"));
	}

	@Test
	public void cruceDeClases() throws Exception {
		// Classrooms start 30 and 45 minutes from now and last two hours each, so they overlap;
		// enrolment rows put student 1 in both.
		ejecutar(String.format(AULA, 1, 30, 30), String.format(AULA, 2, 30, 45), "INSERT INTO matricula VALUES (1, 1, 1), (2, 1, 2)");
		assertTrue(registrar("11111111").getString("message").startsWith(" Tiene un cruce en sus clases."));
	}

	@Test
	public void claseMasDeUnaHoraDespues() throws Exception {
		// Starting 180 minutes ahead falls outside the one-hour window.
		ejecutar(String.format(AULA, 1, 30, 180), "INSERT INTO matricula VALUES (1, 1, 1)");
		assertRespuesta(false, "Debe marcar asistencia hasta 1 hora antes de su clase", registrar("11111111"));
	}

	@Test
	public void matriculadoSinAsistenciaHoy() throws Exception {
		// Same classroom setup as the success test; only these pre-seeded attendance rows change
		// the outcome.
		ejecutar(String.format(AULA, 1, 30, 30), "INSERT INTO matricula VALUES (1, 1, 1)",
				"INSERT INTO asistencias VALUES (1, 2, 1, DATE(NOW()), CURTIME(), CURTIME(), 0), "
						+ "(2, 1, 1, DATE(NOW()) - INTERVAL 1 DAY, CURTIME(), CURTIME(), 1)");
		assertRespuesta(false, "No tiene clases el d\u00eda de hoy", registrar("11111111"));
	}

	@Test
	public void sinClasesNiCicloVigente() throws Exception {
		// A validity end of one day ago leaves no class today.
		ejecutar(String.format(AULA, 1, -1, 30), "INSERT INTO matricula VALUES (1, 1, 1)");
		assertRespuesta(false, "No hay clases hoy", registrar("11111111"));

		// A valid classroom 2 is added, but its enrolment belongs to student 2, so student 1 has
		// no current cycle.
		ejecutar(String.format(AULA, 2, 30, 30), "INSERT INTO matricula VALUES (2, 2, 2)");
		assertRespuesta(false, "No est\u00e1 matriculado en ning\u00fan ciclo vigente", registrar("11111111"));
		// An empty DNI gets the same message.
		assertRespuesta(false, "No est\u00e1 matriculado en ning\u00fan ciclo vigente", registrar(""));
	}
}
