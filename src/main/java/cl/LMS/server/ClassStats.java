/*
 * Combines many students' UnitStats for one unit into class totals for a report. The constructor
 * zeroes the sums and sets fastest and slowest to -1, meaning no student has completed the unit
 * yet. accumulate adds every student to the totals but updates fastest and slowest only from
 * completed units. The getters divide the totals by the counts, and they return placeholders when
 * there is nothing to divide by.
 */
package cl.LMS.server;

import cl.common.CL_Unit;
import cl.utilities.Logging.Logger;

class ClassStats
  extends BaseStats
{
  CL_Unit		unit_d;

  int                   sequence_d;
  int			total_time_d;
  int			fastest_time_d;
  int			slowest_time_d;
  int			count_d;
  int			total_problems_d;

//===========================================================================
public
ClassStats ( CL_Unit unit, int sequence )
{
  super();

  unit_d = unit;
  sequence_d = sequence;
  // -1 marks "no completed student yet"; the fastest and slowest getters show "   n/a   " while
  // the value is still negative.
  fastest_time_d = -1;
  slowest_time_d = -1;
  count_d = 0;
  total_time_d = 0;
  total_problems_d = 0;
}

//==========================================================================
public final String
getFormattedAvgTime()
{
  if (count_d > 0)
  {
    // Integer division truncates: a total of 10000 over 3 students averages 3333.
    return millis2HHMMSS(total_time_d / count_d);
  }
  else
  {
    return "0";
  }
}

public final String getFormattedFastestTime()
{
  if (fastest_time_d < 0)
  {
    return "   n/a   ";
  }
  else
  {
    return millis2HHMMSS(fastest_time_d);
  }
}

public final String getFormattedSlowestTime()
{
  if (slowest_time_d < 0)
  {
    return "   n/a   ";
  }
  else
  {
    return millis2HHMMSS(slowest_time_d);
  }
}

public final int getAvgProblemsPerStudent()
{
  // Truncates as well: 7 problems over 2 students gives 3.
  if (count_d > 0 && total_problems_d > 0)
  {
    return total_problems_d / count_d;
  }
  else
    return 0;
}

public final String getFormattedAvgTimePerProblem()
{
  if (count_d > 0 && total_problems_d > 0)
  {
    return millis2HHMMSS(total_time_d / total_problems_d);
  }
  else
  {
    return "   n/a   ";
  }
}

//===========================================================================
public void
accumulate ( UnitStats unit_stats )
{
  // build the class slow/fast only on those students who completed the unit;
  // totals include every student.

  if (unit_stats.is_completed_d == true)
  {
    // Because slowest starts at -1, the first completed student with a time of zero or more always
    // replaces it.
    if (unit_stats.total_time_d > slowest_time_d)
    {
      slowest_time_d = unit_stats.total_time_d;
    }

    // The negative check lets the first completed student set fastest, since -1 would otherwise
    // win every comparison.
    if ((fastest_time_d < 0) ||
        (unit_stats.total_time_d < fastest_time_d))
    {
      fastest_time_d = unit_stats.total_time_d;
    }
    if (Logger.LoggingOn) Logger.log("report","Unit " + unit_stats.unit_d.getId() + " completed !");

  } else if (Logger.LoggingOn) Logger.log("report","Unit " + unit_stats.unit_d.getId() + " was **NOT** completed");

  // The totals include students who did not complete the unit, so the averages cover everyone
  // while fastest and slowest cover only those who completed it.
  total_time_d += unit_stats.total_time_d;
  total_problems_d += unit_stats.total_problems_d;

  count_d++;
}

//===========================================================================
public String
toString()
{
  int  avg_time = 0;
  int  avg_problems = 0;
  int  avg_time_per_problem = 0;
  // With students but zero problems, all three averages stay 0, so the average time per student
  // prints as zero too.
  if (count_d > 0 &&  total_problems_d > 0)
  {
    // avoid division by zero
    avg_time = total_time_d / count_d;
    avg_problems = total_problems_d / count_d;
    avg_time_per_problem = total_time_d / total_problems_d ;
  }

  StringBuffer tmp = new StringBuffer();

  tmp.append( "ClassStats for unit " );
  tmp.append( unit_d.getUnitName());
  tmp.append( "\n*** student count        : " );
  tmp.append( count_d );
  tmp.append( "\n*** total problem count  : " );
  tmp.append( total_problems_d );
  tmp.append( "\n*** avg problems/student : " );
  tmp.append( avg_problems );
  tmp.append( "\n*** avg time per student : " );
  tmp.append( millis2HHMMSS(avg_time));
  tmp.append( "\n*** fastest time         : ");
  // Unlike the getters, the raw values go straight to millis2HHMMSS, so -1 is passed through when
  // no student completed the unit.
  tmp.append( millis2HHMMSS(fastest_time_d));
  tmp.append( "\n**  slowest time         : " );
  tmp.append( millis2HHMMSS(slowest_time_d));
  tmp.append( "\n**  total time/total problems : "     );
  tmp.append( millis2HHMMSS(avg_time_per_problem ));

  return tmp.toString();
}

}
