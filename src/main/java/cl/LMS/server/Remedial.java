package cl.LMS.server;

import cl.common.CL_Problem;
import cl.common.CL_ProblemSet;
import cl.common.CL_ProblemSkill;
import cl.common.CL_Section;
import cl.common.CL_SectionSkill;
import cl.common.CL_SectionSubskill;
import cl.common.CL_SelectionAlgorithm;
import cl.common.CL_Skill;
import cl.common.CL_StudentSkill;
import cl.common.CL_StudentStatus;
import cl.common.CL_Subskill;
import cl.common.ProblemType;
import cl.utilities.Logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** 
 * Description: determines a problem to return to the user based on a weighted match
 *              to those skills the student has not mastered yet.
 * <p>
 * Determines which problem among the problem set has a weighted match with the student's least mastered
 * skills.  A problem among the problem set is chosen which has not yet been attempted too often by the
 * student and which most closely matches the student's least mastered skills.
 * <p>
 * At Runtime:
 * <pre>
 *  For each problem within the Problem Set, the Match Function is computed for the student's
 *  Current Section and the problem being considered:
 *
 *                         |r_skill|_s / |skill_count|_p + 1
 *        mtch_func(s,p) = ---------------------------------
 *                                       a + 1
 * 
 *  where
 *      |skill_count|_p = the total skill_count of the problem
 *      |r_skill|_s     = the weighted skill_count of the student's remediated skills
 *      a               = the number of attempts already made on the problem by this student
 * 
 *  The problem with the highest match is chosen.  If two or more
 *  problems receive the same weighting (above 1.0), one of them is picked at random.
 * </pre>
 * <p>
 * The weighted skill_count of the remediated skills is summed over the remediated section skills.
 * Each section skill is weighted by its skill count in the problem times (95 - known percentage),
 * where the known percentage of the student's skill is capped at 95.
 * <p>
 * Restrictions
 * <pre>
 * For a problem to be considered, its weighted r_skill count must be > 0 and it must have
 * been attempted fewer times than the problem set's repeat count.
 * </pre>
 *
 */
public class Remedial extends CL_SelectionAlgorithm {
  /**
   * Sets only the description text; remedial selection keeps no other per-instance state.
   */
  public Remedial() {
    description_d = "Remedial Description";
  }
  

  /**
   * Remedial selection depends on the student's current skills and attempts, so it only works at
   * pickNextProblem time; this entry point just logs the unit-file error and always returns null.
   */
  public List precompile(List problem_list, CL_ProblemSet problem_set, CL_Problem problem) {
    Logger.log(" ");
    Logger.log("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    Logger.log("                     INTERNAL ERROR in UNIT FILE \n");
    Logger.log("   REMEDIAL problem sets should have 'runtime' as the execution point,");
    Logger.log("   NOT 'precompile'  ");
    Logger.log("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    Logger.log(" ");
    return null;
  }


  /**
   * Returns null either when the student has done as many problems from this set as the set's
   * problem count, or when no problem scores above 0.
   */
  public CL_Problem pickNextProblem(List problem_list, CL_ProblemSet problem_set, CL_StudentStatus student_status) {
    Logger.log("advance", "REMEDIAL: PickNextProblem");

    // We will return this on both an error and normal condition
    CL_Problem problem = null;
    
    // We are going to loop through the list of DONE problems
    List <CL_Problem> student_done_list = student_status.getDoneProblems();
    // A null done list skips the completion check; getAttempts then counts 0 attempts for every
    // problem.
    if(student_done_list!=null) {
      if (Logger.LoggingOn) {
        Logger.log("advance", "STUDENT'S DONE LIST size is: " + student_done_list.size());
        Logger.log("advance", "Problem set problem-count is: " + problem_set.getProblemCount());
      }
      // Unlike curriculum, remediated sections may use a problem set on which to remediate students,
      // so we need to determine whether the student has finished enough of this problem set
      if(problemCountCompleted(problem_set, student_done_list)) {
        Logger.log("advance", "remedial: student has done enough problems");
        return problem;
      }
    }

    // A repeat count of 0 is raised to 1 inside getBestSkillMatch.
    problem = getBestSkillMatch(student_status, problem_set.getRepeatProblemCount(), problem_list, student_done_list);
    // If the problem is not null, we have the next problem
    return problem;
   } // method


  /**
   * Returns best skill_count match problem
   * @param repeat_problem_count
   * @return CL_Problem the problem
   */
  private CL_Problem getBestSkillMatch(CL_StudentStatus student_status, int repeat_problem_count, List <CL_Problem> problem_list, List <CL_Problem> student_done_list) {
    Logger.log("advance", "REMEDIAL: getBestSkillMatch");
    // Goal: To find a problem which meets the maximum match function 
    //       equivalently: the maximum weighted weight function. If there should be a tie,
    //       then one of the tied problems is picked at random
    float best_match        = 0.0f;       
    float mtch_func_value    = 0.0f;       // temp match value
    
    // The list stays null until some problem scores strictly above the starting best_match of 0,
    // so null is returned when every problem scores 0.
    List <CL_Problem> best_match_problem_list = null;
    CL_Problem best_match_problem             = null;
    CL_Problem problem                        = null;
    Iterator it = problem_list.iterator();

    
    // With 0, every problem would hit attempts >= 0 and score 0, so nothing could be picked; 1
    // lets each unattempted problem be offered once.
    if(repeat_problem_count==0) { // CURRICULUM PROBLEM!!
      Logger.log("CURRICULUM PROBLEM!!  repeat_problem should be at least 1");
      repeat_problem_count = 1;
    }
    
    // Iterate over Problem Set List
    while(it.hasNext()) {     
      problem =((CL_Problem)it.next());

     if(Logger.LoggingOn) {
       Logger.log("advance", "REMEDIAL: Current problem is: " + problem.getId().toString());
       Logger.log("advance", "MAX ATTEMPTS ALLOWED is : " + repeat_problem_count);
     }
     
      // Match computation...
      mtch_func_value = computeMatchValue(student_status, repeat_problem_count, problem, student_done_list);
      if(Logger.LoggingOn) {
        Logger.log("advance", "REMEDIAL:*******current match value is: " + mtch_func_value);
      }
      // A strictly higher value discards all earlier candidates and starts a new list holding only
      // this problem.
      if(mtch_func_value>best_match) {     
        // Restart the best match problem list
        if(Logger.LoggingOn) {
          Logger.log("advance", "REMEDIAL: Creating new best match list: adding problem : " + problem.getId().toString());
        }
        best_match_problem_list = new ArrayList <CL_Problem>();
        best_match = mtch_func_value;
        best_match_problem_list.add( problem);
        if(Logger.LoggingOn) {
         Logger.log("advance", "REMEDIAL: Best Match is: "+best_match);
        }          
      
      } 
      else if(mtch_func_value==best_match) {
        // Ties are shared only above 1.0; at or below it the first problem that reached the value
        // stays the sole candidate, so list order decides. A best_match above 1.0 also means the
        // list already exists.
        if(best_match>1.0f) { // don't add problem just because it has not been done 
          if(Logger.LoggingOn) {
            Logger.log("advance", "REMEDIAL: adding problem to best match list : " + problem.getId().toString());
          }
          best_match_problem_list.add(problem);
        }
      }
    }

    // Take the best problem
    if(best_match_problem_list!=null) {
      // randomPick returns the only entry directly, or a uniform pick among tied problems.
      best_match_problem = randomPick(best_match_problem_list);
    }
    else {
      best_match_problem = null;
    }
    
    if(best_match_problem!=null) {
      if(Logger.LoggingOn) {
        Logger.log("advance", "REMEDIAL: Selected Problem: " + best_match_problem.getId().toString());
      }
    }

    return best_match_problem; 

 }





 // Helper Functions for getBestSkillMatch

  private float computeMatchValue(CL_StudentStatus student_status, int repeat_problem_count, CL_Problem problem, List <CL_Problem> student_done_list) {
    /**
    * mtch_func = (r_skill_count / total_skill_count + 1) / (attempts + 1)
    */
    float     mtch_func ;       // function computed per "problem"
    int       problem_tot_skill_count;
    int       attempts;
    int       r_tot_skill_count;   // total skill count of the student's r_skills
    List <CL_StudentSkill> student_skill_list = student_status.getStudentSkills();
    
//  For the student's current section:
//      Compute the weighted count of the problem skills specified for the current section. Specifically,
//      for each problem skill, if the problem skill is also within the r_skills, compute its weighted 
//      problem skill. Accumulate the r_total.
    CL_Section current_section = student_status.getCurrentSection();
    if(Logger.LoggingOn) {
      Logger.log("advance", "Remedial.computeMatchValue :  current section is " + current_section.getId());
    }
    // Only section skills flagged as remediated contribute; a student with no remediated skills
    // gives 0 here, which scores the problem 0.
    r_tot_skill_count = computeRemediatedSkillCount(current_section, student_skill_list, problem);

    // Compute the weighted skill sets of the problem and other data needed
    problem_tot_skill_count = computeTotalSkillCount(problem);   
    // Attempts on an equivalence set include attempts on each member problem.
    attempts                = getAttempts(problem, student_done_list);


    // Compute the function
    if(attempts>=repeat_problem_count) {
       // A problem at the repeat limit scores 0 however well its skills match, which keeps it from
       // ever being chosen.
       Logger.log("advance", "problem already attempted max times");
       mtch_func = 0.0f; // signal problem attempted too many times already
    } else if(r_tot_skill_count==0) {
      // A problem with an empty skill list yields 0 here and stops before the division below.
      mtch_func = 0.0f;
    } else {
    // Example: r_tot 220, total skill count 3, one attempt: (220/3 + 1)/(1 + 1) = (73.33 + 1)/2 =
    // 37.17. An unattempted problem always scores above 1.0 here, since r_tot > 0.
    mtch_func = ((float)r_tot_skill_count/(float)problem_tot_skill_count + 1.0f)/((float)attempts + 1.0f);
  }
        
    if(Logger.LoggingOn) {
      Logger.log("advance","REMEDIAL: match <" + mtch_func + "> = ((r_skill_count <" + r_tot_skill_count + ">/total_skill_count <"+ problem_tot_skill_count + ">) + 1)/(attempts <" + attempts + "> + 1)");
    }
    return mtch_func;
  }
  
  // Compute the skill weight for a section skill for the specific student
  private int computeStudentSkillWeight(CL_StudentSkill student_skill, CL_SectionSkill section_skill, CL_Problem problem) {
    /*
    *  weight = (skill count of the section skill within the problem) * (c - known percentage)
    *  where the known percentage of the student skill is capped at c
    */
    int subskill_count = 0;
    int skill_weight   = 0;
    int p              = 0;
    int c              = 95;     // upper cap for the known percentage

    // pKnown is a fraction; it becomes a truncated percentage, e.g. 0.407 -> 40. Anything at 0.95
    // or above is capped to 95 and gives weight 0, so a mastered skill contributes nothing.
    p = (int) (student_skill.getPKnown() * 100);
    // Take the minimum weight
    if(p> c) {
      p=c;
    }
    // Sums the problem's skill counts on subskills of this section skill. Example: counts 1 and 1
    // with p = 40 give 2 * (95 - 40) = 110.
    subskill_count += computeSkillCount(section_skill, problem);
    skill_weight = subskill_count*(c - p);
    return skill_weight;
  }

  /**
   * Denominator of the match function: the sum of all the problem's skill counts, across every
   * section; an empty list gives 0.
   */
  private int computeTotalSkillCount(CL_Problem problem) {
    // The Problem skill-counts are summed over all skills in the problem
    List <CL_ProblemSkill> problem_skill_list = problem.getProblemSkills();
    int skill_count = 0;
    int total_count = 0;
    for (CL_ProblemSkill p : problem_skill_list) {
      skill_count = p.getSkillCount();
      total_count += skill_count;
    }
    return total_count;
  }

  private int computeRemediatedSkillCount(CL_Section section, List <CL_StudentSkill> student_skill_list, CL_Problem problem) {
    /**
    * For the student's current section:
    *      Build list of the student's r_skills from the section skills to be remediated.
    *      Compute the weighted count of the problem skills specified for the current section. Specifically,
    *      for each problem skill, if the problem skill is also within the r_skills, compute its weighted 
    *      problem skill. Accumulate the r_total.
    */
    int r_tot_skill_count=0;
    // A section with no skills makes every problem score 0, so no problem can be picked.
    List <CL_SectionSkill> section_skill_list = section.getSectionSkills();      
    if(section_skill_list == null || section_skill_list.isEmpty()){
      Logger.log("advance", "REMEDIAL: Section: " + section.getId().toString() + " SKILL LIST IS EMPTY or NULL");
      return 0;
    }
    int r_sec_skill_count;
    int student_skill_weight;
    List <CL_Subskill> r_skill_list = null;
    for (CL_SectionSkill c_s : section_skill_list) {
      r_skill_list = getRemediatedSubSkillList(c_s);     // only r_skills are considered
      if(r_skill_list!=null) {
        // A section skill the student has no skill record for adds no weight.
        CL_StudentSkill student_skill_temp = getCurrentStudentSkill(c_s.getSkill(), student_skill_list);
        student_skill_weight = student_skill_temp == null ? 0 : computeStudentSkillWeight(student_skill_temp, c_s, problem);
        // The problem's skill list is the same for every section skill, so an empty one is
        // detected on the first remediated section skill, while the total is still 0.
        List <CL_ProblemSkill> problem_skill_list = problem.getProblemSkills();
        // Perhaps problem is mal-set up, no skills ??
        if(problem_skill_list ==null || problem_skill_list.isEmpty()){
          Logger.log("advance", "REMEDIAL: Problem: " + problem.getId().toString() + " SKILL LIST IS EMPTY or NULL");
          return 0;
        }

        // Compute problem-skill's count from r_skilllist (its weight)
        for (CL_ProblemSkill p_s : problem_skill_list) {
          // Membership uses the list's contains (equals), while computeSkillCount matches
          // subskills with isEquivalent. Each matching problem skill adds weight * count, e.g. 110
          // * 1 for two subskills gives 220.
          if(r_skill_list.contains(p_s.getSubskill())) { // problem skill is part of r_skill list
            r_sec_skill_count = student_skill_weight*p_s.getSkillCount();
            r_tot_skill_count += r_sec_skill_count;
          }
        }
      }
    }
    return  r_tot_skill_count;
  }

  /**
   * Get a count of the number of times the current problem has been attempted in the
   *  student's done problem list.
   * @param problem
   * @param student_done_list
   * @return
   */
  private int getAttempts(CL_Problem problem, List <CL_Problem> student_done_list) {
    int attempts = 0;    
    Logger.log("advance", "getAttempts for problem: " + problem.getId().toString());
    // If the current problem is an equivalent set, then we need to count all attempts on
    // each component problem within the set
    if(problem.getProblemType() == ProblemType.EQUIV_SET){
      Logger.log("advance", "getAttempts: Current problem is EQUIV_SET");
      for (CL_Problem next_problem : (List <CL_Problem>) problem.getEquivalentProblemSet()) {
        attempts += getAttempts(next_problem, student_done_list);
        Logger.log("advance", "Equivalent set attempts (so far) = " + attempts);
      }
    }
    
    // Every done-list entry equivalent to this problem adds one, so repeated entries each count.
    // For an equivalence set this adds to the members' totals.
    if(student_done_list!=null) {
      for (CL_Problem p : student_done_list) {
        if(problem.isEquivalent(p)) {
          Logger.log("advance", "Found problem: attempts (so far) = " + attempts);
          attempts++;
        }
      }
    }
    Logger.log("advance", "In Remedial: getAttempts: attempts is: " + attempts);
    return attempts;
  }

  /**
   * Get a list of subskills from this section skill (if not remediated, null is returned)
   * @param section_skill
   * @return List of subskills
   */
  private List <CL_Subskill> getRemediatedSubSkillList(CL_SectionSkill section_skill) {
    List <CL_Subskill> r_skill_list = null;
    // Null means the section skill is not remediated. A remediated skill with no subskills gives
    // an empty list, which still computes a weight but matches no problem skill.
    if(section_skill.getRemediated()) { // I.e., this section-skill is to be remediated
      r_skill_list = new ArrayList <CL_Subskill>();
      List <CL_SectionSubskill> c_s_list = section_skill.getSectionSubskills();
      for (CL_SectionSubskill s : c_s_list) {
        r_skill_list.add(s.getSubskill());
      }
    }
    return r_skill_list;
  }

  /**
   * Compute the skill count for a section skill as it is contained in the problem (as expected if
   * the problem is a remedial solution for the section skill)
   * @param section_skill
   * @param problem
   * @return
   */
  private int computeSkillCount(CL_SectionSkill section_skill, CL_Problem problem) {
    // Counts all subskills of the section skill found in the problem, weighted by each problem
    // skill's count.
    int skill_count = 0;
    
    List <CL_ProblemSkill> problem_skill_list = problem.getProblemSkills();
    for (CL_ProblemSkill p : problem_skill_list) {
      if(subskillInSectionSkill(section_skill, p.getSubskill())) {
        skill_count += p.getSkillCount();
      }
    }
    return skill_count;
  }

  /**
   * Get student skill from the list for the specified skill
   * (null if none matches).
   * @param skill
   * @param student_skill_list
   * @return student skill object
   */
  private CL_StudentSkill getCurrentStudentSkill(CL_Skill skill, List <CL_StudentSkill> student_skill_list) {
    CL_StudentSkill current_skill = null;

    Iterator it = student_skill_list.iterator();
    while(it.hasNext()) {
      current_skill = (CL_StudentSkill) it.next();
      if(skill.isEquivalent(current_skill.getSkill())) {
        return current_skill;
      }
    }
    return null;
  }

  /**
   * Look up problem subskill in section skill subskillList (equivalent test)
   * @param section_skill
   * @param subskill
   * @return whether subskill was found
   */
  private boolean subskillInSectionSkill(CL_SectionSkill section_skill, CL_Subskill subskill) {
    List <CL_SectionSubskill> section_subskill_list = section_skill.getSectionSubskills();
    for (CL_SectionSubskill sub : section_subskill_list) {
      if(sub.getSubskill().isEquivalent(subskill)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns a random pick from the list or null if the list is empty;
   * @param best_match_problem_list
   * @return problem randomly picked from the best_match_problem list (or null)
   */
  private CL_Problem randomPick(List <CL_Problem> best_match_problem_list) {
    CL_Problem temp_problem = null;
    int list_size = best_match_problem_list.size();
    if(list_size==1) { 
        temp_problem = best_match_problem_list.get(0);
    } else if(list_size>1) {
        // nextInt(list_size) returns 0 .. list_size-1, so every tied problem is equally likely.
        java.util.Random r = new java.util.Random();
        int choice = r.nextInt(list_size);
        temp_problem = best_match_problem_list.get(choice);
    }
    return temp_problem; 
  }

  /**
   * Whether student has completed enough problems of the problem set (needed for stopping during remediation)
   * @param problem_set
   * @param student_done_list
   * @return whether the count of done problems from this set equals the problem set problem count
   */
  private boolean problemCountCompleted(CL_ProblemSet problem_set, List <CL_Problem> student_done_list) {
    // Expand the problems list to take account of equivalent problem sets
    List <CL_Problem> problem_list = expandProblemList(problem_set.getProblemList());
    // Done problems are matched to the set with contains (equals), and each repeat of a problem in
    // the done list adds to the count.
    int count = 0;
    for(CL_Problem p : student_done_list) {
      // only count the student has done problems from that problem set
      if(problem_list.contains(p)) {
        count += 1;
      }
    }
    if(Logger.LoggingOn) {
      Logger.log("advance", "STUDENT'S DONE LIST size FOR THIS PROBLEM SET is: " + count);
      Logger.log("advance", "Problem set problem-count is: " + problem_set.getProblemCount());
    }
    // Only an exact match with getProblemCount() reports completion.
    if(count==problem_set.getProblemCount()){
      return true;
    }
    return false;
  }

  /**
   * Adds the members of each equivalence set to the list passed in, not to a copy, and returns
   * that same list. The set entries themselves stay, and nested sets are expanded one level only.
   */
  private List <CL_Problem> expandProblemList(List <CL_Problem> problem_list) {
    Iterator it = problem_list.iterator();
    List <CL_Problem>temp_list = new ArrayList <CL_Problem>();
    CL_Problem problem;
    while(it.hasNext()) {
      problem = ((CL_Problem)it.next());
      if(problem.getProblemType() == ProblemType.EQUIV_SET){
        for (CL_Problem next_problem : (List <CL_Problem>) problem.getEquivalentProblemSet()) {
          temp_list.add(next_problem);           
        } // for current  equivalent problem
      } // if problem.getProblemType()==Equi
    } // while
    // Members are appended after the loop so the list is not changed while it is being iterated.
    problem_list.addAll(temp_list);
    return problem_list;
  }
  

} //class
