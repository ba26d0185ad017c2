/*
 * Declares an interface for label and value pairs. Labels are Strings and values are Objects. They
 * are read back as Pair entries, as a Set of labels, or as a List of values for one label.
 */
package tv.danmaku.org.apache.commons.lang3.exception;

import java.util.List;
import java.util.Set;

import tv.danmaku.org.apache.commons.lang3.tuple.Pair;

public abstract interface ExceptionContext
{
  /**
   * The add and set methods both return ExceptionContext, so calls can be chained on each result.
   */
  public abstract ExceptionContext addContextValue(String label, Object value);

  public abstract List<Pair<String, Object>> getContextEntries();

  public abstract Set<String> getContextLabels();

  public abstract List<Object> getContextValues(String label);

  public abstract Object getFirstContextValue(String label);

  public abstract String getFormattedExceptionMessage(String baseMessage);

  public abstract ExceptionContext setContextValue(String label, Object value);
}
