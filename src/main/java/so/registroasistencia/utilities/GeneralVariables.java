/*
 * Holds the database name as a shared constant.
 */
package so.registroasistencia.utilities;

public class GeneralVariables {
	
	public static final String nameDB = "academianew";
		
}
