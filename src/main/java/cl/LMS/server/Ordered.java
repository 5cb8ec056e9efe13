/*
 * Selection algorithm for problem sets kept in their given order. precompile hands the problem
 * list back unchanged, while pickNextProblem only logs an internal-error banner and returns null,
 * because ordered sets are expected to be resolved at precompile time rather than at runtime.
 */
package cl.LMS.server;

import cl.common.CL_Problem;
import cl.common.CL_ProblemSet;
import cl.common.CL_SelectionAlgorithm;
import cl.common.CL_StudentStatus;
import cl.utilities.Logging.Logger;

import java.util.List;

public class  Ordered  extends  CL_SelectionAlgorithm  
{
     public  Ordered()
     {
	description_d = "Ordered Description";
     }


     public  List  precompile(List  problems, CL_ProblemSet  set, CL_Problem current_problem ) 
     {
	return problems;
     }
   

     /**
      * Always returns null after logging, so a caller that reaches this at runtime gets no next
      * problem.
      */
     public  CL_Problem  pickNextProblem( List  problems, CL_ProblemSet  pset_templet, CL_StudentStatus  student_status )
     {
	// picking problems :

	Logger.log(" " );
	Logger.log("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	Logger.log("                   INTERNAL ERROR in UNIT FILE " + "\n");
	Logger.log("   ORDERED problem sets should have 'precompile' as the execution point,");
	Logger.log("   NOT 'runtime'  ");
	Logger.log("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	Logger.log(" " );

	return( null );
    }
 
}       /* class  Ordered  */
