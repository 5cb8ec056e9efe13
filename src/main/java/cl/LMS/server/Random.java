package cl.LMS.server;

import cl.common.CL_Problem;
import cl.common.CL_ProblemSet;
import cl.common.CL_SelectionAlgorithm;
import cl.common.CL_StudentStatus;
import cl.utilities.Logging.Logger;

import java.util.Collections;
import java.util.List;

/**
 * Random problem selection algorithm--it shuffles the candidate problems at
 * precompile time and keeps as many as the problem set asks for.
 */
public class Random extends CL_SelectionAlgorithm {

    public Random() {
        super();
        description_d = "Random Description";
    }
    
    /**
     * Compiles the algorithm based on the current problem set and the previous
     * problem, and returns a list of CL_Problems which can be asked at runtime.
     *
     * This shuffles the candidate list and truncates at however many
     * problems need to be asked.
     */
	@Override
    public List precompile(List current_problems, CL_ProblemSet problem_set, 
                           CL_Problem previous_problem) {
        // Returns at most problem_count problems. If the set asks for more than are available, it
        // returns all of them.
        int problem_count = problem_set.getProblemCount();
        
        if (problem_count > current_problems.size())
            problem_count = current_problems.size();

        // Permute the elements in the list
        try {
            // Collections.shuffle permutes the caller's list in place, and the list returned below
            // is a view of that same list.
            Collections.shuffle(current_problems);
        }
        catch (Exception e) {
            Logger.log(e);
            return null;
        }
       
        // If the previous problem is in the current problems list, move it to the front
        if (previous_problem != null) {
            int index = current_problems.indexOf(previous_problem);
            // An index of 0 is already at the front and -1 means the problem is absent, so only a
            // positive index needs a swap. The previous problem then is always included in the
            // result.
            if (index > 0)
                Collections.swap(current_problems, 0, index);
        }

        // Finally, crop out the first "n" where "n" is the total number of problems
        // specified in the problem set, then return it.
        return current_problems.subList(0, problem_count);
    }
	
	/**
	 * Not supported at runtime; random problem sets are selected at precompile
	 * time.  Logs an internal error.
	 * 
	 *   @return  always null
	 */
	@Override
    public CL_Problem pickNextProblem(List candidates, CL_ProblemSet problem_set,
                                      CL_StudentStatus student_status) {
	    Logger.log(" ");
	    Logger.log("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	    Logger.log("                     INTERNAL ERROR in UNIT FILE \n");
	    Logger.log("   RANDOM problem sets should have 'precompile' as the execution point,");
	    Logger.log("   NOT 'runtime'  ");
	    Logger.log("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	    Logger.log(" ");
		// Callers receive null, so runtime selection with this algorithm yields no problem.
		return null;
	}

}
