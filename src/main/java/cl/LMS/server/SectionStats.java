/*
 * Collects one section's problem events and student-skill events, then condenses the problems into
 * totals and per-problem averages. Events are appended as they arrive. summarizeStats walks the
 * problem list once: it skips problems whose status is "Skip", keeps times in milliseconds, and
 * marks the section as having bad data when a time is out of range or a problem reports a data
 * issue. UnitStats calls summarizeStats and then reads p_count_d, total_time_d and the averages
 * directly, so these package fields must hold summarized values before a unit rolls them up.
 */
package cl.LMS.server;

import cl.LMS.LMS_Constants;
import cl.LMS.ProblemEvent;
import cl.LMS.StudentSkillEvent;
import cl.common.CL_Section;
import cl.utilities.Logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

class SectionStats extends BaseStats
{
   CL_Section  section_d;
   /**
    * One-based position: the section's sequence number plus one, so sequence number 0 is stored as
    * 1. UnitStats compares it with the unit's section count to spot the last section.
    */
   int         sequence_d;
   List        problem_stats_d;
   /**
    * Milliseconds per counted problem, truncated by integer division. It stays 0 until
    * summarizeStats runs, and also when no problem counts.
    */
   int         avg_time_d;
   int         total_time_d;
   int         avg_help_d;
   int         avg_errors_d;
   boolean     bad_data_d;
   
   /**
    * Counts only problems that summarizeStats did not skip, so it can be smaller than
    * problem_stats_d.size().
    */
   int         p_count_d;  // problem count
   boolean     relocation_happened_d;
   
   boolean     promoted_d;
   boolean     graduated_d;
   
   /**
    * Holds every skill event added, whichever of the two lists below it also lands in.
    */
   List        skills_d;
   List        mastered_skills_list_d;
   List        unmastered_skills_list_d;
   
   // INITIALIZATION
   
   public SectionStats(CL_Section s)
   {
      if (Logger.LoggingOn)
         Logger.log("report", "NEW SECTION " + s.getId().toString() + "  " + s.getSequenceNumber());
      
      section_d            = s;
      sequence_d           = s.getSequenceNumber() + 1;
      problem_stats_d      = new ArrayList();
      
      p_count_d            = 0;
      avg_time_d           = 0;
      total_time_d         = 0;
      avg_help_d           = 0;
      avg_errors_d         = 0;
      bad_data_d           = false;
      relocation_happened_d  = false; 
      promoted_d           = false;
      graduated_d          = false;
      
      skills_d             = new ArrayList();
      mastered_skills_list_d   = new ArrayList();
      unmastered_skills_list_d = new ArrayList();
   }

   
   // ACCESS
   
   public final String getFormattedAvgTime()
   {
      return millis2HHMMSS( avg_time_d );
   }
   
   public final String getFormattedTotalTime()
   {
      return millis2HHMMSS( total_time_d );
   }
   
   public final void setPromoted()
   {
      promoted_d = true;
   }
   
   public final void setGraduated()
   {
      graduated_d = true;
   }
   
   
   public void addProblemStats(ProblemEvent p)
   {
      problem_stats_d.add( p );
   }
   
   public void addStudentSkill(StudentSkillEvent ss)
   {
      skills_d.add( ss );
      
      // Scales pKnow to a whole percentage by truncation, e.g. 0.954 becomes 95. A value exactly
      // at SKILL_THRESHOLD counts as mastered.
      int understanding = (int)(ss.getPKnow() * 100);
      if (understanding >= LMS_Constants.SKILL_THRESHOLD)
         mastered_skills_list_d.add( ss );
      else
         unmastered_skills_list_d.add( ss );
   }

   
   public final void setRelocated()
   {
      relocation_happened_d = true;
   }


   public int getTotalSkillCount()
   {
      return skills_d.size();
   }
   
   
   public int getMasteredSkillCount()
   {
      return mastered_skills_list_d.size();
   }

   
   // ACTION
   
   public void summarizeStats()
   {
      // walk thru problem stats and calc aggregates
      ListIterator it = problem_stats_d.listIterator();
      // Totals are added onto the fields rather than reset, so this runs once, after every problem
      // has been added. A second call would count the same problems again.
      int help_sum=0;
      int error_sum=0;
      
      while (it.hasNext())
      {
         ProblemEvent p = (ProblemEvent)it.next();
         if (Logger.LoggingOn)
            Logger.log("report", "Accumulating problem stats " + p.toString() );

         // A skipped problem adds nothing to time, help, errors or the count.
         if (p.status_d.equals("Skip"))  continue; // skip skipped problems

         // Accepts 0 up to but not including 21,600,000 ms (six hours). A negative or longer time
         // is left out of the total, but the problem still adds to p_count_d and to the help and
         // error sums, which lowers the average time.
         if (p.total_time_d >= 0 &&
             p.total_time_d < (6*60*60*1000)) // six hr max solve
            total_time_d += p.total_time_d;
         else
            bad_data_d = true;
         
         help_sum += p.total_hints_d;
         error_sum += p.total_errors_d;
         
         if (p.data_issue_d) bad_data_d = true;
         
         p_count_d++;
      }
      
      // Guards the divisions: with no counted problems the averages stay 0. Integer division
      // truncates, e.g. 7 hints over 3 problems gives avg_help_d 2.
      if (p_count_d > 0)
      {
         avg_time_d = total_time_d/p_count_d;
         avg_help_d = help_sum/p_count_d;
         avg_errors_d = error_sum/p_count_d;
      }
      
      if (Logger.LoggingOn)
         Logger.log( "report", this );
   }
   
   
   public List getMasteredSkills()
   {
      return mastered_skills_list_d;
   }
   
   public List getUnmasteredSkills()
   {
      return unmastered_skills_list_d;
   }


   // DEBUG
   
   public String toString()
   {
      StringBuffer info = new StringBuffer();
      info
         .append("Section Stats:  ")
         .append(section_d.getSectionName()).append("  ")
         .append(section_d.getId().toString()).append("\n")
         .append("   n problems:  ").append(p_count_d).append("\n")
         .append("   total time:  ").append( millis2HHMMSS(total_time_d) ).append("\n")
         .append("   avg time:    ").append( millis2HHMMSS(avg_time_d) ).append("\n")
         .append("   avg help:    ").append( avg_help_d ).append("\n")
         .append("   avg errors:  ").append( avg_errors_d ).append("\n")
         .append("   relocation happened?  ").append(relocation_happened_d).append("\n")
         .append("   promoted?  ").append(promoted_d).append("\n")
         .append("   section skill count ").append(getTotalSkillCount()).append("\n")
         .append("   mastered skills ").append(getMasteredSkillCount()).append("\n");
            
      return info.toString();
   }
   
}
