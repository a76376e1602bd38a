/*
 * Handles any HTTP method: parses the json request parameter, has a new service record the
 * attendance, and writes the returned JSON back.
 */
package so.registroasistencia.servlets;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import so.registroasistencia.services.AsistenciaService;

@WebServlet("/AsistenciaServlet")
public class AsistenciaServlet extends HttpServlet {

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		String jsonString = request.getParameter("json");
		
		// A json parameter that does not parse makes this constructor throw before the service is
		// called.
		JSONObject json = new JSONObject(jsonString);
		
		AsistenciaService srv = new AsistenciaService();
		
		//Obtener datos
		JSONObject rs = srv.registrarAsistencia(json);
		
		
		response.setContentType("application/json");
		PrintWriter out = response.getWriter();
		// When the service returned null, println writes the text null as the body.
		out.println(rs);
	}

}
