package com.weltefen.utiles;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.CacheRequest;

/**
 * Petición de caché que guarda el cuerpo en memoria.
 * 
 */
public class CCCacheRequest extends CacheRequest {

  /**
   * Body of request.
   */
  final ByteArrayOutputStream body = new ByteArrayOutputStream();

  @Override
  public OutputStream getBody() {
    // Every call returns the same stream, so all writes accumulate in body.
    return body;
  }

  @Override
  public void abort() {
  }

}
