/*
 * Holds one protocol event: a type string, a long time offset parsed from text, and a Properties
 * map of string attributes that callers fill through addProperty and read back through getProperty
 * or the shared getProperties map.
 */
package cl.LMS;

import java.util.Properties;

public class LMS_ResearchProtocol {
  String protocol_event_type_d;
  long time_delta_d;
  Properties property_set_d;

  public LMS_ResearchProtocol (String protocol_event_type, String time_delta_string)
  {
    time_delta_d = 0;
    property_set_d = new Properties ();
    protocol_event_type_d = protocol_event_type;

    // A null or unparsable delta string falls back to 0, so "12x" gives 0 rather than failing
    // construction.
    try {
      time_delta_d = new Long (time_delta_string).longValue ();
    } catch (Exception e) {
      time_delta_d = 0;
    }
  }

  public String getEventType ()
  {
    return protocol_event_type_d;
  }

  public void setEventType(String new_type) {
    protocol_event_type_d = new_type;
  }

  public long getDelta ()
  {
    return time_delta_d;
  }

  public Properties getProperties ()
  {
    return property_set_d;
  }

  public void addProperty(String attribute, String value)
  {
    property_set_d.put (attribute, value);
  }

  public Object getProperty(String attribute)
  {
    return property_set_d.get (attribute);
  }
}
