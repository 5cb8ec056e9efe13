/*
 * Rolls a unit's section statistics up into unit totals, per-problem averages and a completion
 * flag. Sections are added in the order the student worked them. summarizeStats first decides
 * completion from the section count and the last section's sequence. It then summarizes each
 * section and folds its figures in, clearing completion if any section was neither promoted nor
 * graduated.
 */
package cl.LMS.server;

import cl.common.CL_Unit;
import cl.utilities.Logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

class UnitStats extends BaseStats
{
   CL_Unit  unit_d;
   int      sequence_d;
   List     section_stats_d;
   boolean  bad_data_d;
   boolean  relocation_happened_d;
   
   int total_time_d;
   int total_problems_d;
   int avg_time_per_problem_d=0;
   boolean is_completed_d = false;
   int helps_d;
   int errors_d;
   
   public UnitStats(CL_Unit u, int seq)
   {
      if (Logger.LoggingOn)
         Logger.log("report","NEW UNIT:  "+u.getId().toString() + "  "+seq);
      
      unit_d           = u;
      // Stored one-based, like SectionStats.sequence_d.
      sequence_d       = seq+1;
      section_stats_d  = new ArrayList();
      bad_data_d       = false;
      relocation_happened_d = false;
      total_time_d     = 0;
      total_problems_d = 0;
      avg_time_per_problem_d = 0;
      is_completed_d = false;
      helps_d = 0;
      errors_d = 0;
   }

   public void addSectionStats(SectionStats s)
   {
      section_stats_d.add(s);
   }

   public final void setRelocated()
   {
      relocation_happened_d = true;
   }

   public void summarizeStats()
   {
      int help_sum=0, error_sum=0;
      int n_sections = unit_d.getSectionCount();
      // The unit counts as completed when all sections are present, or when the last one added has
      // sequence_d equal to the section count, e.g. 4 sections with stats for only 2 where the
      // last has sequence_d 4. With no sections added and a section count of 0, it also counts as
      // completed.
      int n_done = section_stats_d.size();

      // CHECK IS UNIT COMPLETED?
      if (n_done == n_sections)
      {
         // did student do all of the sections linked to this unit?
         is_completed_d = true;
      }
      else if (n_done>0)
      {
         SectionStats ss = (SectionStats)section_stats_d.get(n_done-1);
         // did student do the last section linked to this unit?
         if (ss.sequence_d == n_sections)
            is_completed_d = true;
      }
         
      // accumlate info from each section
      ListIterator it = section_stats_d.listIterator();
      while (it.hasNext())
      {
         SectionStats ss = (SectionStats)it.next();
         
         // Each section is summarized here before its fields are read. Section totals accumulate
         // on every call, so a section already summarized elsewhere would be counted twice.
         ss.summarizeStats();
         total_time_d += ss.total_time_d;
         total_problems_d += ss.p_count_d;
         // Rebuilds sums from truncated averages, so remainders drop out: 7 hints over 3 problems
         // gives an average of 2 and adds only 6 here.
         help_sum += ss.avg_help_d * ss.p_count_d;
         error_sum += ss.avg_errors_d * ss.p_count_d;
         
         // if student was neither promoted nor graduated, this unit is incomplete
         if (!ss.promoted_d && !ss.graduated_d)
           is_completed_d = false;
      }
      
      // Guards the divisions; with no counted problems all averages stay 0.
      if (total_problems_d > 0)
      {
         avg_time_per_problem_d = total_time_d/total_problems_d;
         helps_d = help_sum/total_problems_d;
         errors_d = error_sum/total_problems_d;
      }
      
      if (Logger.LoggingOn)
         Logger.log("report", this);
   }
   
   
   // DEBUG
   
   public String toString()
   {
      StringBuffer info = new StringBuffer();
      info
         .append("Unit Stats:  ")
         .append(unit_d.getUnitName()).append("  ")
         .append(unit_d.getId().toString()).append("\n")
         .append("   total problems:  ").append( total_problems_d).append("\n")
         .append("   total time:  ").append(millis2HHMMSS(total_time_d) ).append("\n")
         .append("   avg time per problem : ").append( millis2HHMMSS(avg_time_per_problem_d) ).append("\n")
         .append("   avg HELP : ").append(helps_d)
         .append("    avg ERROR : ").append(errors_d)
         .append("\n")
         .append("   relocation happened?  ").append(relocation_happened_d).append("\n");
            
      return info.toString();
   }
   
}
