/*
 * Contract for a sink that takes one log message with its priority, tag, text and throwable.
 */
package de.brilaro.cewesofort.filialfinder.autoCompleteCitySearch;

/**
 * Receives log messages.
 */
public interface LogNode {
  void println(int priority, String tag, String msg, Throwable tr);
}
