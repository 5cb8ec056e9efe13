/*
 * Base for tutor events: holds a timestamp string and an optional Date, offers parsing helpers
 * that turn bad numeric text into zero, and orders events by Date so that dated events come first.
 */
package cl.LMS;

import cl.utilities.Logging.Logger;

import java.util.Date;

/*
Superclass of Tutor-*-event-structs.

  timestamp_d: the event's timestamp as a string.
  date_time_d: the event's date, if known; used for ordering.
  */
public class TutorEvent implements Comparable {
    public String timestamp_d;
    public Date date_time_d = null;

    protected TutorEvent(String timestamp) {
	timestamp_d = timestamp;
    }
    /**
     * The string form of the date becomes the timestamp, while the string constructor leaves
     * date_time_d null, which places such events after dated ones when sorted.
     */
    protected TutorEvent(Date date_time) {
	date_time_d = date_time;
	timestamp_d = date_time.toString();
    }

    public String getTimestamp() {return timestamp_d;}

    public String toString() {
	return "timestamp: " + timestamp_d;
    }

    //-----------------------------




    //conversion helpers: null or unparsable input yields 0
    protected int convert_to_int(String int_str) {
	if (int_str == null) {
	    return 0;
	}
        int int_val=0;
	// Any parse failure, such as "12a" or an overflowing value, is logged and leaves 0, so a
	// returned 0 does not show whether the text was valid.
	try {
	    int_val = Integer.parseInt(int_str);
	} catch (Exception e) {
	    Logger.log("-----  Unable to convert-to-int: " + int_str);
	}
	return int_val;
    }

    protected long convert_to_long(String long_str) {
	if (long_str == null) {
	    return 0;
	}
        long long_val=0;
	try {
	    long_val = Long.parseLong(long_str);
	} catch (Exception e) {
	    Logger.log("-----  Unable to convert-to-long: " + long_str);
	}
	return long_val;
    }

    protected float convert_to_float(String float_str) {
	if (float_str == null) {
	    return 0f;
	}
        float float_val=0;
	try {
	    float_val = (new Float(float_str)).floatValue();
	} catch (Exception e) {
	    Logger.log("-----  Unable to convert-to-float: " + float_str);
	}
	return float_val;
    }

    //events with a date sort before events without one
    public int compareTo(Object other_tutor_event) {
	// A non-TutorEvent argument fails this cast with ClassCastException.
	TutorEvent other_event = (TutorEvent)other_tutor_event;

	if ((date_time_d != null) && (other_event.date_time_d != null)) {
	    if (date_time_d.before(other_event.date_time_d)) {
		return -1; 
			
	    } else if (date_time_d.after(other_event.date_time_d)) {
		return 1; 
			
	    } else {
		return 0; 
	    }
	} else if ((date_time_d != null) && (other_event.date_time_d == null)) {
	    return -1;
	} else if ((date_time_d == null) && (other_event.date_time_d != null)) {
	    return 1;
	}
	// Two undated events compare equal, so a stable sort keeps their input order.
	return 0;
    }
    
}
