package com.weltefen.utiles;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Clase que se encarga de la gestión de los bloques de publicidad
 * 
 */
public final class Publicidad implements PublicidadDelegate {

	
	/**
	 * Delegado que se encarga de recibir las notificaciones de los cambios producidos en el valor de la clase
	 */
	private PublicidadDelegate	delegate;
	
	/**
	 * Indicador para la visualización de la publicidad de tipo 'días' en los días actuales antes de los bloques con el
	 * resto de días
	 */
	private boolean				dias_actual_antes;
	
	/**
	 * Indicador para la visualizacíon de la publicidad de tipo 'días' en los días actuales después de los bloques con el
	 * resto de días
	 */
	private boolean				dias_actual_despues;
	
	/**
	 * Indicador para la visualizacíon de la publicidad de tipo 'días' en el primer día antes de los bloques con el
	 * resto de días operativos
	 */
	private boolean				dias_operaciones_antes;
	
	/**
	 * Indicador para la visualizacíon de la publicidad de tipo 'días' en el primer día después de los bloques con el
	 * resto de días operativos
	 */
	private boolean				dias_operaciones_despues;
	
	/**
	 * Arreglo con el listado de días donde aparecerá el bloque de la publicidad. No se supone que todos deben aparecer,
	 * solo algunos o ninguno. Los valores pueden ser cualquiera de los añadidos en el xml de petición
	 */
	private ArrayList<Integer>	dias_bloques;
	
	/**
	 * Arreglo con el listado de horas donde aprecerá el bloque de publicidad de horas. No se supone que todos deben
	 * aparecer, solo algunos o ninguno
	 */
	private ArrayList<Integer>	dias_horas_bloques;
	
	/**
	 * Instancia estatica de la aplicación al ser la misma durante toda la ejecución de la aplicación. La asignada en
	 * el constructor que se supone es único y se debe de actualizar a través del método 'actualizada'
	 */
	private static Publicidad		instancia						= null;
	
	/**
	 * Always true here, so cargar reads the database whenever one is given and actualizar always
	 * starts a download.
	 */
	public static final boolean isActiva() {
		/** En el caso de estar activa, se cargarán las opciones desde la base de datos y se realizará la comprobación de
		 * dichas opciones */
		return true;
	}
	public static final boolean isDebug() {
		/** Indicador del modo de depuración, siempre desactivado */
		return false;
	}
	
	/**
	 * Constructor normal de la clase con el que se debe de obtener una instancia válida durante toda la ejecución del
	 * programa. El argumento utilizado es para obtener el acceso a la base de datos donde se guarda la configuración.
	 * 
	 * @param contexto
	 *            . Contexto necesario para abrir la base de datos
	 */
	public Publicidad(Context contexto) {
		/* Abrir la base de datos, cargar las opciones y cerrarla */
		SQLiteDatabase bd = DB.iniciar(contexto);
		cargar(bd);
		if (bd != null)
			bd.close();
	}
	
	/**
	 * Leaves the database open, so closing it is up to the caller. The Context constructor closes
	 * its own.
	 */
	public Publicidad(SQLiteDatabase bd) {
		/* Cargar la configuración desde la base de datos ya abierta */
		cargar(bd);
	}
	
	/**
	 * Método que se encargará de cargar la configuración de la base de datos y fijar la dirección al mismo objeto
	 * actual
	 */
	private final void cargar(SQLiteDatabase bd) {
		/* Asignar la instancia actual */
		setDelegate(this);
		// Every construction replaces the shared instance and sets itself as delegate. A new
		// object therefore becomes the one getInstancia returns, even before any download.
		setInstancia(this);
		
		/* Si la base de datos está disponible y la publicidad está activa, leer sus valores */
		if ((bd != null) && isActiva()) {
			/* Leer las opciones de publicidad */
			Cursor cursor = bd.rawQuery("SELECT id,valor FROM publicidad", new String[] {});
			if (cursor.moveToFirst()) {
				
				do {
					
					/* Columna con el identificador de la opción */
					// Only ids 1 to 4 are read and any other id is skipped. A flag becomes true
					// only when its valor is exactly 1, and a missing row leaves it false.
					int opcion = cursor.getInt(cursor.getColumnIndex("id"));
					switch (opcion) {
					case 1:
						
						setDiasActualAntes(cursor.getInt(cursor.getColumnIndex("valor")) == 1);
						break;
					
					case 2:
						
						setDiasActualDespues(cursor.getInt(cursor.getColumnIndex("valor")) == 1);
						break;
					
					case 3:
						
						setDiasOperacionesAntes(cursor.getInt(cursor.getColumnIndex("valor")) == 1);
						break;
					
					case 4:
						
						setDiasOperacionesDespues(cursor.getInt(cursor.getColumnIndex("valor")) == 1);
						break;
					
					}
				
				} while (cursor.moveToNext());
				
			}
			
			/* Cerrar el cursor */
			cursor.close();
			
			/* Introducir los valores de los bloques de días de la petición */
			ArrayList<Integer> nuevo = new ArrayList<Integer>();
			// Rows with id 1 hold the day blocks and rows with id 2 hold the hour blocks, and
			// guardar writes them under the same ids. The list comes back sorted ascending and is
			// empty, never null, when there are no rows.
			cursor = bd.rawQuery("SELECT valor FROM publicidad_bloque WHERE id=1 ORDER BY valor ASC", new String[] {});
			if (cursor.moveToFirst())
				
				do
					nuevo.add(cursor.getInt(cursor.getColumnIndex("valor")));
				while (cursor.moveToNext());
			cursor.close();
			setDiasBloques(nuevo);
			
			ArrayList<Integer> nuevo2 = new ArrayList<Integer>();
			cursor = bd.rawQuery("SELECT valor FROM publicidad_bloque WHERE id=2 ORDER BY valor ASC", new String[] {});
			if (cursor.moveToFirst())
				
				do
					nuevo2.add(cursor.getInt(cursor.getColumnIndex("valor")));
				while (cursor.moveToNext());
			cursor.close();
			setDiasHorasBloques(nuevo2);
			
		} else { /* Iniciar los valores por defecto */
			// Only reached when bd is null, since isActiva always returns true. All flags then
			// start false and both lists start empty.
			if (bd != null)
				bd.close();
			setDiasActualAntes(false);
			setDiasActualDespues(false);
			setDiasOperacionesAntes(false);
			setDiasOperacionesDespues(false);
			setDiasBloques(new ArrayList<Integer>());
			setDiasHorasBloques(new ArrayList<Integer>());
		}
		
	}
	
	/**
	 * Método que guarda la configuración actual en la base de datos local
	 */
	public final void guardar(Context contexto) {
		/* Abrir la base de datos y guardar */
		SQLiteDatabase bd = DB.iniciar(contexto);
		if (bd != null) {
			guardar(bd);
			bd.close();
		}
	}
	
	/**
	 * Método que guarda la configuración actual en la base de datos local
	 */
	public final void guardar(SQLiteDatabase bd) {		
		/* Guardar los valores en la base de datos */
		ContentValues valores = new ContentValues();
		// update only changes existing rows, so rows with ids 1 to 4 must already be in the
		// publicidad table or the flag is not stored.
		valores.put("valor", (isDiasActualAntes() ? 1 : 0));
		bd.update("publicidad", valores, "id=1", new String[] {});
		
		ContentValues valores2 = new ContentValues();
		valores2.put("valor", (isDiasActualDespues() ? 1 : 0));
		bd.update("publicidad", valores2, "id=2", new String[] {});
		
		ContentValues valores3 = new ContentValues();
		valores3.put("valor", (isDiasOperacionesAntes() ? 1 : 0));
		bd.update("publicidad", valores3, "id=3", new String[] {});
		
		ContentValues valores4 = new ContentValues();
		valores4.put("valor", (isDiasOperacionesDespues() ? 1 : 0));
		bd.update("publicidad", valores4, "id=4", new String[] {});
		
		/* Limpiar los bloques de la base de datos */
		bd.delete("publicidad_bloque", "id=1", new String[] {});
		// Each id is deleted before reinserting so the table holds exactly the current list. An
		// empty list leaves no rows for that id, and a null list throws.
		for (Integer valor : getDiasBloques()) {
			ContentValues valores5 = new ContentValues();
			valores5.put("id", 1);
			valores5.put("valor", valor);
			bd.insert("publicidad_bloque", null, valores5);
		}
		bd.delete("publicidad_bloque", "id=2", new String[] {});
		for (Integer valor : getDiasHorasBloques()) {
			ContentValues valores6 = new ContentValues();
			valores6.put("id", 2);
			valores6.put("valor", valor);
			bd.insert("publicidad_bloque", null, valores6);
		}
	}
	
	/**
	 * Método que se encarga de lanzar la actualización de la configuración de publicidad desde la URL indicada
	 */
	public final void actualizar(String URL) {
		if (isActiva()) {
			/* Generar la consulta en otro hilo */
			Comprobar comprobar = new Comprobar(this);
			// AsyncTask.execute must be called from the main thread, and an AsyncTask runs only
			// once, so a new Comprobar is built on every call.
			comprobar.execute(new String[] { URL });
		}
	}

	
	/**
	 * Tarea que descarga la configuración de publicidad en un hilo independiente y, al terminar, notifica al delegado
	 * de la instancia
	 */
	private final class Comprobar extends AsyncTask<String, Void, Boolean> {
		
		/**
		 * Objeto Publicidad sobre el que se ejecutó la operación
		 */
		private Publicidad	publicidad;
		
		/**
		 * Constructor sobrecargado con los datos de la publicidad
		 */
		public Comprobar(Publicidad publicidad) {
			this.publicidad = publicidad;
		}
		
		@Override
		protected Boolean doInBackground(String... datos) {
			
			/* Obtener la URL a consultar */
			String URLconsulta = datos[0];
			// The query string is appended with '?', so the URL passed in is expected to carry
			// none of its own.
			URLconsulta += "?tipo=6&plataforma=1";

			Node Principal = PeticionURL.peticionXMLInterpretada(URLconsulta);
			
			// Returns true whenever the root node arrives, even if it has no 'dias' or 'horas'
			// children. Returns false only when the request gave null.
			if (Principal != null) {
					
				/* Recorrer los nodos hijos del nodo principal */
				Principal = Principal.getFirstChild();
					while (Principal != null) {
						
						if (Principal.getNodeName().compareTo("dias")==0) {							
							Node nodoSecundario = Principal.getFirstChild();
							while (nodoSecundario != null) {
								if (nodoSecundario.getNodeName().compareTo("actual")==0) {
									NamedNodeMap argumentos = nodoSecundario.getAttributes();
									// The fields of the live object are changed here on the
									// background thread, before onPostExecute runs. Only the value
									// 1 means true. A missing attribute or a non-numeric value
									// throws and ends the task.
									publicidad.setDiasActualAntes(Integer.parseInt(argumentos.getNamedItem("antes").getNodeValue())==1);
									publicidad.setDiasActualDespues(Integer.parseInt(argumentos.getNamedItem("despues").getNodeValue())==1);
								} else if (nodoSecundario.getNodeName().compareTo("operaciones")==0) {							
									NamedNodeMap argumentos = nodoSecundario.getAttributes();
									publicidad.setDiasOperacionesAntes(Integer.parseInt(argumentos.getNamedItem("antes").getNodeValue())==1);
									publicidad.setDiasOperacionesDespues(Integer.parseInt(argumentos.getNamedItem("despues").getNodeValue())==1);
								} else if (nodoSecundario.getNodeName().compareTo("bloques")==0) {
									// A 'bloques' node replaces the whole day block list in
									// document order. These values are not sorted the way they are
									// when read from the database.
									ArrayList<Integer> nuevos = new ArrayList<Integer>();
									Node nodoTercero = nodoSecundario.getFirstChild();
									while (nodoTercero != null) {
										// Only elements carry a value; text between them is skipped
										if (nodoTercero.getNodeType() == Node.ELEMENT_NODE)
											nuevos.add(Integer.parseInt(nodoTercero.getAttributes().getNamedItem("value").getNodeValue()));									
										/* Adelantar el puntero al siguiente nodo */
										try {
											nodoTercero = nodoTercero.getNextSibling();
										} catch (IndexOutOfBoundsException exception) {
											nodoTercero = null;
										}
									
									}							
									publicidad.setDiasBloques(nuevos);						
								}								
								/* Adelantar el puntero al siguiente nodo */
								try {
									nodoSecundario = nodoSecundario.getNextSibling();
								} catch (IndexOutOfBoundsException exception) {
									nodoSecundario = null;
								}
							
							}							
						} else if (Principal.getNodeName().compareTo("horas")==0) {							
							// Hour blocks come from a top-level 'horas' node, not from inside
							// 'dias'. Each child element needs a numeric 'value' attribute.
							ArrayList<Integer> nuevos = new ArrayList<Integer>();
							Node nodoSecundario = Principal.getFirstChild();
							while (nodoSecundario != null) {
								if (nodoSecundario.getNodeType() == Node.ELEMENT_NODE)
									nuevos.add(Integer.parseInt(nodoSecundario.getAttributes().getNamedItem("value").getNodeValue()));									
								/* Adelantar el puntero al siguiente nodo */
								try {
									nodoSecundario = nodoSecundario.getNextSibling();
								} catch (IndexOutOfBoundsException exception) {
									nodoSecundario = null;
								}
							
							}							
							publicidad.setDiasHorasBloques(nuevos);			
						}
						
						/* Adelantar el puntero al siguiente nodo */
						try {
							Principal = Principal.getNextSibling();
						} catch (IndexOutOfBoundsException exception) {
							Principal = null;
						}
					}
					
				
				return true;
				
			}
			
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean resultado) {
			/* Notificar al delegado de que se terminó de actualizar el valor de la publicidad */
			publicidad.getDelegate().actualizada(publicidad, resultado);
			super.onPostExecute(resultado);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	/**
	 * Método estático que devuelve la referencia a la instancia
	 */
	public final static Publicidad getInstancia() {
		return instancia;
	}
	
	/**
	 * Método que cambia la instancia actual
	 * 
	 * @param nuevo
	 *            . Objeto nuevo con el que debe de cambiarse la instancia
	 */
	public final static void setInstancia(Publicidad nuevo) {
		instancia = nuevo;
	}
	/**
	 * Método con el que se inicializará la instancia. Si no estaba inicializada la instancia, se creará una nueva. Si
	 * ya estaba inicializada, no se hace nada
	 * 
	 * @param contexto
	 *            . Contexto necesario para abrir la base de datos
	 */
	public final static void inicializar(Context contexto) {
		/* En el caso de no ser la instancia creada, se creará una nueva */
		Publicidad instancia = getInstancia();
		if (instancia == null)
			setInstancia(new Publicidad(contexto));
	}
	
	/**
	 * Método estático que devuelve la referencia a la instancia. Si no existiera previamente se creará con el contexto
	 * proporcionado. Si el contexto no estuviera bien, podría lanzarse una excepción
	 * 
	 * @param contexto
	 *            . Contexto necesario para la inicialización del objeto de la instancia
	 */
	public final static Publicidad getInstancia(Context contexto) {
		// Creates the instance on first use with the given context; later calls ignore the
		// context.
		if (getInstancia() == null)
			inicializar(contexto);
		return getInstancia();
	}
	
	/**
	 * Devuelve el valor de los días actuales para la publicidad de arriba de los bloques
	 */
	public final boolean isDiasActualAntes() {
		return dias_actual_antes;
	}
	
	/**
	 * Cambia el valor de los días actuales para la publicidad de arriba de los bloques
	 */
	private final void setDiasActualAntes(boolean dias_actual_antes) {
		this.dias_actual_antes = dias_actual_antes;
	}
	
	/**
	 * Devuelve el valor de los días actuales para la publicidad de abajo de los bloques
	 */
	public final boolean isDiasActualDespues() {
		return dias_actual_despues;
	}
	
	/**
	 * Cambia el valor de los días actuales para la publicidad de abajo de los bloques
	 */
	private final void setDiasActualDespues(boolean dias_actual_despues) {
		this.dias_actual_despues = dias_actual_despues;
	}
	
	/**
	 * Devuelve el valor de los días operaciones para la publicidad de arriba de los bloques
	 */
	public final boolean isDiasOperacionesAntes() {
		return dias_operaciones_antes;
	}
	
	/**
	 * Cambia el valor de los días operaciones para la publicidad de arriba de los bloques
	 */
	private final void setDiasOperacionesAntes(boolean dias_operaciones_antes) {
		this.dias_operaciones_antes = dias_operaciones_antes;
	}
	
	/**
	 * Devuelve el valor de los días operaciones para la publicidad de abajo de los bloques
	 */
	public final boolean isDiasOperacionesDespues() {
		return dias_operaciones_despues;
	}
	
	/**
	 * Cambia el valor de los días operaciones para la publicidad de abajo de los bloques
	 */
	private final void setDiasOperacionesDespues(boolean dias_operaciones_despues) {
		this.dias_operaciones_despues = dias_operaciones_despues;
	}
	
	/**
	 * Método que devuelve el listado de días donde aparecerán los bloques de publicidad
	 */
	public final ArrayList<Integer> getDiasBloques() {
		return dias_bloques;
	}
	
	/**
	 * Método que cambia el listado de días donde aparecerán los bloques de publicidad
	 */
	private final void setDiasBloques(ArrayList<Integer> bloques) {
		this.dias_bloques = bloques;
	}
	
	/**
	 * Devuelve el delegado que recibe las notificaciones sobre las actualizaciones de la instancia
	 */
	public final PublicidadDelegate getDelegate() {
		return delegate;
	}
	
	/**
	 * Cambia el delegado que recibe las notificaciones sobre las actualizaciones de la instancia
	 */
	public final void setDelegate(PublicidadDelegate delegate) {
		this.delegate = delegate;
	}	
	@Override
	public final void actualizada(Publicidad publicidad,
			boolean actualizada) {
		/* Solo se reemplaza la instancia si la actualización fue exitosa */
		if (actualizada)
			setInstancia(publicidad);
	}
	
	/**
	 * Hour block list, stored under id 2 in publicidad_bloque; it is never null after
	 * construction.
	 */
	public final ArrayList<Integer> getDiasHorasBloques() {
		return dias_horas_bloques;
	}
	
	/**
	 * Public, unlike the other setters. guardar writes whatever list is set here, so it must not
	 * be null.
	 */
	public final void setDiasHorasBloques(ArrayList<Integer> dias_horas_bloques) {
		this.dias_horas_bloques = dias_horas_bloques;
	}
	
	
}
