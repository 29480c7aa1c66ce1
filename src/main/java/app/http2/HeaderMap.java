/*
 * Collects HTTP header values under their names, keeping every value added for a name in insertion
 * order, and hands out read-only snapshots of the whole set. Writers and readers synchronize on
 * the instance, so the per-name ArrayLists, which are not thread-safe themselves, are only touched
 * under that lock.
 */
package app.http2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class HeaderMap
    implements Serializable
{
  private final ConcurrentMap<String, List<String>> headers = new ConcurrentHashMap<>();
  
  /**
   * Appends rather than replaces: adding Accept=a and then Accept=b leaves [a, b] under Accept,
   * and duplicate values are kept.
   */
  public synchronized void addHeader(String name, String value) {
    List<String> values = this.headers.get(name);
    if (values != null) {
      values.add(value);
    } else {
      values = new ArrayList<>();
      values.add(value);
      this.headers.put(name, values);
    } 
  }

  /**
   * Copies each list so later addHeader calls do not show through the snapshot, and both the map
   * and its lists reject modification.
   */
  public synchronized Map<String, List<String>> getHeaders() {
    Map<String, List<String>> map = new HashMap<>();
    Set<Map.Entry<String, List<String>>> entrySet = this.headers.entrySet();
    for (Map.Entry<String, List<String>> entry : entrySet) {
      List<String> list = new ArrayList<>();
      list.addAll(entry.getValue());
      map.put(entry.getKey(), Collections.unmodifiableList(list));
    } 
    return Collections.unmodifiableMap(map);
  }

  @Override
  public synchronized String toString() {
    StringBuffer sb = new StringBuffer();
    Map<String, List<String>> map = getHeaders();
    Set<Map.Entry<String, List<String>>> entrySet = map.entrySet();
    for (Map.Entry<String, List<String>> entry : entrySet) {
      List<String> list = entry.getValue();
      for (String element : list)
        sb.append(entry.getKey() + "=" + element + "\n"); 
    } 
    return sb.toString();
  }
}
