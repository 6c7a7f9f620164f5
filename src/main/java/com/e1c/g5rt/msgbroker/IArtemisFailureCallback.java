package com.e1c.g5rt.msgbroker;

import com.e1c.annotations.Nullable;

/**
 * Коллбек для уведомления о том, что встроенный сервер упал
 */
public interface IArtemisFailureCallback {
  /**
   * Коллбек, который должен вызвать {@link ArtemisEmbeddedServer}, когда произошло критическое падение ActiveMQ.
   */
  void onArtemisFailed(@Nullable String message);
}
