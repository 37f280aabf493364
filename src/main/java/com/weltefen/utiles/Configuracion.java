package com.weltefen.utiles;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Contiene la información de configuración del usuario y de la publicación, a fin de poder tenerla a mano en
 * cualquier momento la aplicación, sin depender de estar en ninguna clase concreta. También contiene los
 * métodos que permiten cargarlos desde la base de datos y guardarlos en ella.
 * 
 */
public final class Configuracion {

  /**
   * Si estoy en Debug. Afecta a otros componentes de forma similar: Analytics, etc.
   */
  public static final boolean DEBUG = false;

  /**
   * Código de versión de la aplicación.
   */
  public static final int VERSION_CODE = 69;

  /**
   * Código de versión anterior.
   */
  public static int VERSION_CODE_OLD = VERSION_CODE;

  /**
   * Nombre de la base de datos.
   */
  public static final String BBDD = "prediccion.db";

  /**
   * Si debe mostrar las gráficas alternativas.
   */
  private static boolean graficas = true;

  /**
   * Si debe mostrar la snsación térmica.
   */
  private static boolean sensacion_termica = false;

  /**
   * Variable a tener en cuenta para saber cuándo se debe o no se debe opinar.
   */
  private static int opinar = 0;

  /**
   * Si se ha cargado. Para saber el estado de cargada.
   */
  private static boolean cargada = false;

  /**
   * Inicia las variables.
   * 
   * @param contexto
   *          El activity desde donde se llama.
   */
  public final static void cargar(final Activity contexto) {
    // Succeeds at most once per process; if DB.iniciar returns null, cargada stays false and the
    // next call tries again.
    if (!isCargada()) {
      SQLiteDatabase db = DB.iniciar(contexto);
      if (db != null) {
        // Si se deben mostrar las gráficas alternativas
        Cursor c = db.rawQuery("SELECT valor FROM configuracion WHERE id=5", new String[] { });
        if (c.moveToFirst()) {
          // Only a stored 1 means true; any other value reads as false.
          setMostrarGraficas(c.getInt(c.getColumnIndex("valor")) == 1);
        }
        c.close();

        // Si se debe mostrar la sensación térmica
        c = db.rawQuery("SELECT valor FROM configuracion WHERE id=6", new String[] { });
        if (c.moveToFirst()) {
          setMostrarSensacionTermica(c.getInt(c.getColumnIndex("valor")) == 1);
        }
        c.close();

        // Variable de cuándo opinar
        c = db.rawQuery("SELECT valor FROM configuracion WHERE id=7", new String[] { });
        if (c.moveToFirst()) {
          setOpinar(c.getInt(c.getColumnIndex("valor")));
        }
        c.close();

        // This handle is closed first; cambiarOpinar opens and closes its own.
        db.close();
        // Incrementa el contador de opinar mientras no sea negativo
        if (getOpinar() >= 0) {
          cambiarOpinar(getOpinar() + 1, contexto);
        }
        setCargada(true);
      }
    }
  }

  /**
   * Guarda las variables en la base de datos.
   * 
   * @param contexto
   *          El activity.
   */
  public final static void guardar(final Activity contexto) {
    // Saving is skipped until cargar has succeeded, so defaults never overwrite stored values.
    if (isCargada()) {
      SQLiteDatabase db = DB.iniciar(contexto);
      if (db != null) {
        // Si se deben mostrar las gráficas alternativas
        ContentValues valor = new ContentValues();
        valor.put("valor", isMostrarGraficas() ? 1 : 0);
        // update only changes an existing row; if row 5 or 6 is missing, nothing is inserted.
        // opinar is not written here but by cambiarOpinar.
        db.update("configuracion", valor, "id=5", new String[] { });
        // Si se debe mostrar la sensación térmica
        ContentValues valor2 = new ContentValues();
        valor2.put("valor", isMostrarSensacionTermica() ? 1 : 0);
        db.update("configuracion", valor2, "id=6", new String[] { });
        db.close();
      }
    }
  }

  /**
   * @return the graficas
   */
  public final static boolean isMostrarGraficas() {
    return graficas;
  }

  /**
   * @param graficas
   *          the graficas to set
   */
  public final static void setMostrarGraficas(final boolean graficas) {
    Configuracion.graficas = graficas;
  }

  /**
   * @return the sensacion térmica
   */
  public final static boolean isMostrarSensacionTermica() {
    return sensacion_termica;
  }

  /**
   * @param sensacion_termica
   *          the sensacion_termica to set
   */
  public final static void setMostrarSensacionTermica(final boolean sensacion_termica) {
    Configuracion.sensacion_termica = sensacion_termica;
  }

  /**
   * @return the cargada
   */
  public final static boolean isCargada() {
    return cargada;
  }

  /**
   * @param cargada
   *          the cargada to set
   */
  public final static void setCargada(final boolean cargada) {
    Configuracion.cargada = cargada;
  }

  /**
   * @return the opinar
   */
  public final static int getOpinar() {
    return opinar;
  }

  /**
   * @param valor
   *          the opinar to set
   */
  public final static void setOpinar(final int valor) {
    Configuracion.opinar = valor;
  }

  /**
   * Cambia el valor de la variable de opinar.
   * 
   * @param valor
   *          the opinar to set
   * @param contexto
   *          donde se llama
   */
  public final static void cambiarOpinar(final int valor, final Context contexto) {
    // The in-memory value changes even when the database cannot be opened, so the stored value may
    // lag behind it.
    setOpinar(valor);
    SQLiteDatabase db = DB.iniciar(contexto);
    if (db != null) {
      // Guarda el valor de opinar
      ContentValues val = new ContentValues();
      val.put("valor", getOpinar());
      db.update("configuracion", val, "id=7", new String[] { });
      db.close();
    }
  }
}
